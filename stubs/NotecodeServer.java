// Stands in for the app's server, which is not part of this project: answers
// notecode.php?request=openInterfaceCode&code=<code> from the codes listed in stubs/codes.tsv, on
// the address that serverName in src/main/res/values/strings.xml names.
// Start it from the project's root: java stubs/NotecodeServer.java

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotecodeServer {

    static final String[] COMPANY_FIELDS =
            {"name", "descr", "tel", "adress", "site", "mail", "insta", "vkont", "faceb"};

    public static void main(String[] args) throws Exception {
        String strings = Files.readString(Path.of("src/main/res/values/strings.xml"));
        Matcher m = Pattern.compile("name=\"serverName\">([^<]*)<").matcher(strings);
        m.find();
        URI serverName = URI.create(m.group(1));

        HttpServer server = HttpServer.create(
                new InetSocketAddress(serverName.getHost(), serverName.getPort()), 0);
        server.createContext("/notecode.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            int status = 404;
            byte[] body = new byte[0];
            if ("openInterfaceCode".equals(query.get("request"))) {
                status = 200;
                body = reply(query.getOrDefault("code", "")).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Listening on " + serverName);
    }

    /** The reply for one code, read afresh from codes.tsv so that edits show at once. */
    static String reply(String code) throws java.io.IOException {
        for (String line : Files.readAllLines(Path.of("stubs/codes.tsv"))) {
            String[] col = line.split("\t", -1);
            if (line.startsWith("#") || !col[0].equals(code)) {
                continue;
            }
            StringBuilder urls = new StringBuilder();
            String[] docs = col[1].trim().split(" +");
            for (int i = 0; i < docs.length; i++) {
                urls.append(i == 0 ? "" : ",").append(quote(String.valueOf(i + 1)))
                        .append(":{\"url\":").append(quote(docs[i])).append('}');
            }
            StringBuilder company = new StringBuilder();
            for (int i = 0; i < COMPANY_FIELDS.length; i++) {
                company.append(quote(COMPANY_FIELDS[i])).append(':').append(quote(col[i + 2])).append(',');
            }
            String logo = Base64.getEncoder().encodeToString(
                    Files.readAllBytes(Path.of("stubs", col[11])));
            return "{\"status\":\"1\",\"statusComp\":\"1\",\"urlMas\":{" + urls
                    + "},\"compMas\":{\"1\":{" + company + "\"imgBase64\":" + quote(logo) + "}}}";
        }
        return "{\"status\":\"0\",\"statusComp\":\"0\"}";
    }

    /** A JSON string; all but printable ASCII is escaped, so the reply reads alike in any charset. */
    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            out.append(c < 0x20 || c > 0x7e || c == '"' || c == '\\'
                    ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }
}
