/*
 * Drives MonitorActivity through Launch.start against an HTTP server the test runs in-process,
 * bound to the host and port of the app's serverName string. Each test sets reply before starting
 * the activity, because the activity sends its request while starting. It then checks the recorded
 * query, toasts, the WebView URL, which panel holds the screen, and the views filled from the
 * reply. serve runs before each test and stop after it, so every test gets a fresh server on the
 * same port.
 */
package com.welmetec.notecode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** MonitorActivity, started as the app starts it, against a server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class MonitorActivityTest {

    static final String VIEWER = "https://docs.google.com/viewer?embedded=true&url=";

    HttpServer server;
    /** The server's answer; null answers 500 with no body. */
    String reply;
    /**
     * Raw query string of the latest request, kept by the handler so a test can check how the
     * scanned code was encoded.
     */
    String query;

    /**
     * Builds a status 1 reply with two document URLs and one company, using single quotes that are
     * swapped for double quotes at the end. Any value passed in therefore must not contain an
     * apostrophe, and imgBase64 is inserted without escaping.
     */
    static String reply(String imgBase64) {
        return ("{'status':'1','statusComp':'1',"
                + "'urlMas':{'1':{'url':'http://docs.test/a.pdf'},'2':{'url':'http://docs.test/b.pdf'}},"
                + "'compMas':{'1':{'name':'Acme','descr':'Paper','imgBase64':'" + imgBase64 + "',"
                + "'tel':'+100','adress':'Main st','site':'acme.test','mail':'a@acme.test',"
                + "'insta':'i.test/acme','vkont':'v.test/acme','faceb':''}}}").replace('\'', '"');
    }

    @Before
    public void serve() throws Exception {
        // Reading the address from R.string.serverName lets the activity's own request reach this
        // server with no change to the app.
        URI serverName = URI.create(RuntimeEnvironment.getApplication().getString(R.string.serverName));
        server = HttpServer.create(new InetSocketAddress(serverName.getHost(), serverName.getPort()), 0);
        server.createContext("/notecode.php", exchange -> {
            query = exchange.getRequestURI().getRawQuery();
            byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            // A null reply gives status 500 with length -1, which means no body. Otherwise the
            // status is 200 and the length is the UTF-8 byte count, which is not the character
            // count once non-ASCII text appears.
            exchange.sendResponseHeaders(reply == null ? 500 : 200, reply == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Stopping with no delay frees the port at once, so the next test's serve can bind it
        // again.
        server.stop(0);
    }

    @Test
    public void statusOneOpensFirstDocument() {
        reply = reply("");
        // The code "a b&c" checks the encoding: the space must arrive as + and the & as %26, so
        // the code cannot split the query.
        MonitorActivity activity = Launch.start("a b&c");

        assertEquals("request=openInterfaceCode&code=a+b%26c", query);
        // Launch.start gives up after 10 seconds even if the dialog still shows, so this check
        // proves the reply was handled rather than timed out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(VIEWER + "http%3A%2F%2Fdocs.test%2Fa.pdf", shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("webView1", Launch.screen(activity));
    }

    @Test
    public void documentsMenuOpensPickedDocument() {
        reply = reply("");
        MonitorActivity activity = Launch.start("1");

        activity.btnOpenDocuments.performClick();
        // The documents menu is a popup whose content is a ListView with one row per urlMas entry;
        // clicking position 1 should load the second URL.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Документ №1", list.getAdapter().getItem(0).toString());
        assertEquals("Документ №2", list.getAdapter().getItem(1).toString());
        list.performItemClick(null, 1, 1);

        assertEquals(VIEWER + "http%3A%2F%2Fdocs.test%2Fb.pdf", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void companyButtonFillsCompanyPanel() throws Exception {
        // The path is relative to the working directory, so the test must run from the project
        // root; the width check below expects the logo file to be 24 pixels wide.
        reply = reply(java.util.Base64.getEncoder().encodeToString(
                Files.readAllBytes(Paths.get("stubs/logo.png"))));
        MonitorActivity activity = Launch.start("1");

        activity.btnOpenCompany.performClick();

        // Opening the company panel collapses the WebView to height 0 while LL_1 takes the full
        // height.
        assertEquals(0, activity.webView.getLayoutParams().height);
        assertEquals("LL_1", Launch.screen(activity));
        assertEquals("Acme", activity.nameComp.getText().toString());
        assertEquals("Paper", activity.descComp.getText().toString());
        assertEquals(24, ((BitmapDrawable) activity.imgComp.getDrawable()).getBitmap().getWidth());
        assertEquals("Тел: +100", activity.telComp.getText().toString());
        assertEquals("Адрес: Main st", activity.adressComp.getText().toString());
        assertEquals("Сайт: acme.test", activity.siteComp.getText().toString());
        assertEquals("Почта: a@acme.test", activity.mailComp.getText().toString());
        assertEquals("Открыть INSTAGRAM", activity.instaComp.getText().toString());
        assertEquals("Открыть VKONTAKTE", activity.vkontComp.getText().toString());
        assertEquals("", activity.facebComp.getText().toString());
    }

    @Test
    public void companyContactsStartCallBrowserAndMail() {
        reply = reply("");
        MonitorActivity activity = Launch.start("1");
        // Granting CALL_PHONE first makes the phone click start ACTION_CALL directly;
        // phoneWithoutCallPermissionAsksForIt covers the other branch.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.btnOpenCompany.performClick();

        activity.telComp.performClick();
        // getNextStartedActivity removes each intent as it reads it, so each click is matched with
        // its own intent, in order.
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+100", call.getDataString());

        activity.vkontComp.performClick();
        assertEquals("http://v.test/acme", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.mailComp.performClick();
        // Mail goes through a chooser whose title is Send Email, with the mailto intent carried in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals("Send Email", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:a@acme.test", mail.getDataString());
    }

    @Test
    public void statusZeroShowsNotRegisteredPanelWhoseLinkCloses() {
        reply = "{\"status\":\"0\",\"statusComp\":\"0\"}";
        MonitorActivity activity = Launch.start("1");

        assertEquals("Компания не зарегистрирована в системе", ShadowToast.getTextOfLatestToast());
        assertEquals("LL_2", Launch.screen(activity));
        activity.tvCloseActivity.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noReplyOrNotJsonChangesNoScreenAndButtonsOnlyToast() {
        // Covers a 500 with no body and an HTML body. Each pass starts a new activity, so
        // getLatestDialog and the toasts refer to that pass's activity.
        for (String answer : new String[] {null, "<html>"}) {
            reply = answer;
            MonitorActivity activity = Launch.start("1");

            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertEquals("none", Launch.screen(activity));
            assertNull(shadowOf(activity.webView).getLastLoadedUrl());
            activity.btnOpenDocuments.performClick();
            assertEquals("Документы отсутствуют!", ShadowToast.getTextOfLatestToast());
            activity.btnOpenCompany.performClick();
            assertEquals("Данные по компании отсутствуют!", ShadowToast.getTextOfLatestToast());
            assertEquals("none", Launch.screen(activity));
        }
    }

    @Test
    public void logoOf800CharactersOrFewerKeepsLayoutImage() {
        // A 12-character logo string should leave imgComp with a ColorDrawable, not a bitmap
        // decoded from the string.
        reply = reply("iVBORw0KGgo=");
        MonitorActivity activity = Launch.start("1");

        activity.btnOpenCompany.performClick();

        assertTrue(activity.imgComp.getDrawable() instanceof ColorDrawable);
    }

    @Test
    public void phoneWithoutCallPermissionAsksForIt() {
        reply = reply("");
        MonitorActivity activity = Launch.start("1");
        activity.btnOpenCompany.performClick();

        activity.telComp.performClick();

        // No permission is granted in this test, so the click should request CALL_PHONE with
        // request code 3 instead of placing a call.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        assertEquals(3, request.requestCode);
    }
}
