/*
 * Shows what the server knows about a scanned code. The barcode value is sent to the server in a
 * background GET. The JSON reply then either opens the first listed document in the web view
 * through an online PDF viewer, or reports that the company is not registered. The reply is kept
 * in result and parsed again on demand: status picks the documents view or the not-registered
 * panel, statusComp gates the company card, urlMas feeds the documents popup and compMas fills the
 * card. Both buttons read the status fields, which stay "0" until the reply arrives, so taps
 * before then only show a toast.
 */
package com.welmetec.notecode;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.vision.barcode.Barcode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorActivity extends Activity {


    final int DIALOG_EXIT = 1;
    private ProgressDialog dialog;
    private static final String TAG = "BarcodeMain";

    TextView tvCloseActivity,imgBase64, nameComp, descComp, telComp,adressComp,
            siteComp,mailComp, instaComp,vkontComp,facebComp;


    /**
     * stBarcode holds the scanned value sent to the server; result keeps the raw JSON reply so
     * openCompanyInfo can parse it later without another request.
     */
    String stBarcode,result;
    Barcode barcode;
    String str_query;

    Button btnOpenDocuments, btnOpenCompany;

    WebView webView;
    /**
     * Document links sit at indices from 1, as numbered in the reply, and slot 0 stays null. The
     * array is assigned only when status is "1", which is also what lets the documents button open
     * the popup.
     */
    String[] urlMas;

    /**
     * Both status fields start at "0", so the buttons refuse to act until selectStartApp has
     * stored the server's values.
     */
    String statusResultStr = "0";
    String statusCompStr = "0";
    String SERVER_NAME;
    String SERVER_DELITEL;
    ImageView imgComp;
    LinearLayout ll_1,ll_2;

    /**
     * Contact values live in fields because the click listeners read them when tapped, not when
     * the listener is set.
     */
    String siteCompStr, mailCompStr, instaCompStr, vkontCompStr, facebCompStr;
    String telCompStr;

    /**
     * Request code passed along with the call-permission request.
     */
    static final private int MY_PERMISSIONS_REQUEST_CALL_PHONE = 3; // Свое значение по желанию

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);

        SERVER_NAME = this.getResources().getString(R.string.serverName);
        SERVER_DELITEL = this.getResources().getString(R.string.serverDelitel);

        webView = findViewById(R.id.webView1);

        ll_1 = findViewById(R.id.LL_1);
        ll_2 = findViewById(R.id.LL_2);

        btnOpenDocuments = findViewById(R.id.button6);
        btnOpenCompany = findViewById(R.id.button7);

        imgComp = findViewById(R.id.imageView);
        nameComp = findViewById(R.id.textView1);
        descComp = findViewById(R.id.textView4);
        telComp = findViewById(R.id.textView6);
        adressComp = findViewById(R.id.textView7);
        siteComp = findViewById(R.id.textView8);
        mailComp = findViewById(R.id.textView8_1);
        instaComp = findViewById(R.id.textView9);
        vkontComp = findViewById(R.id.textView10);
        facebComp = findViewById(R.id.textView11);

        tvCloseActivity = findViewById(R.id.textView14);

        // Получить данные и взять значение кода
        stBarcode = ((Barcode) getIntent().getParcelableExtra("Barcode")).displayValue;

        startMainApp();

    }


    public void startMainApp(){

        // Starts the request first; the button listeners below only look at state that the reply
        // fills in later.
        openInterfaceCode(stBarcode);


        btnOpenDocuments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(statusResultStr.equals("1")){

                    showPopupMenu(v);

                }

                // Всплывающая подсказка кнопки
                else {

                    toastInfo("Документы отсутствуют!");

                }
            }
        });


        btnOpenCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(statusCompStr.equals("1")) {

                    // A height of 0 collapses the document viewer so the company card laid out by
                    // openCompanyInfo takes the screen.
                    LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                           LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    webView.setLayoutParams(mLayoutParams);

                    openCompanyInfo();

                } else {
                    toastInfo("Данные по компании отсутствуют!");
                }
            }
        });




    }

    public void openInterfaceCode(String stBarcode){


            // Задаем в переменную запроса строку
        str_query = SERVER_NAME + "/notecode.php?request=openInterfaceCode&code="+ encodedUrl(stBarcode);
        // The background task reads str_query when it runs, so the query has to be set before
        // downLoad starts it.
        downLoad();
    }




    /**
     * Fills the company card from the compMas object of the stored reply. Entries are keyed "1",
     * "2" and so on up to the object's length, and each entry overwrites the card. Empty strings
     * leave what an earlier entry set, and any JSON error ends the loop silently, keeping whatever
     * was already shown.
     */
    public void openCompanyInfo(){

        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // ll_1 holds the company card and is stretched to full screen before it is filled.
        ll_1.setLayoutParams(mLayoutParams);



        Log.d(TAG, "result=" + result);
        try {
            // Convert String to json object
            JSONObject json = new JSONObject(result);

            // compMas
            String compMasStr = json.getString("compMas");

            JSONObject compMasJson = new JSONObject(compMasStr);


            // Перебираем ассоциативный массив compMasJson
            for (int i = 1; i <= compMasJson.length(); i++) {

                // Each value is read as a string and parsed again, so an entry works whether it
                // arrives as a nested object or as JSON text.
                JSONObject jo_inside = new JSONObject(compMasJson.getString(String.valueOf(i)));

                if (!jo_inside.getString("name").equals("")) {
                    nameComp.setText(jo_inside.getString("name"));
                }
                if (!jo_inside.getString("descr").equals("")) {
                    descComp.setText(jo_inside.getString("descr"));
                }


                String imgBase64Str = jo_inside.getString("imgBase64");

                // Image strings of 800 characters or fewer are skipped and the image view keeps
                // its current picture.
                if (imgBase64Str.length() > 800) {

                    imgComp.setImageBitmap(convertBase64StringToBitmap(imgBase64Str));

                }

                // telCompStr is replaced for every entry, even when empty, so the listener dials
                // the number from the last entry read.
                telCompStr = jo_inside.getString("tel");
                if (!telCompStr.equals("")) {
                    telComp.setText("Тел: " + telCompStr);
                    telComp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                             openPhone(telCompStr);
                        }
                    });
                }


                if (!jo_inside.getString("adress").equals("")) {
                    adressComp.setText("Адрес: " + jo_inside.getString("adress"));
                }



                // These fields are also replaced on every entry, so each listener opens the value
                // from the last entry read.
                siteCompStr = jo_inside.getString("site");
                mailCompStr = jo_inside.getString("mail");
                instaCompStr = jo_inside.getString("insta");
                vkontCompStr = jo_inside.getString("vkont");
                facebCompStr = jo_inside.getString("faceb");

                if (!siteCompStr.equals("")) {
                    siteComp.setText("Сайт: " + siteCompStr);
                    siteComp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            openURL(siteCompStr);
                        }
                    });
                }
                if (!mailCompStr.equals("")) {
                    mailComp.setText("Почта: " + mailCompStr);
                    mailComp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                           openSendEMail(mailCompStr);
                        }
                    });
                }
                if (!instaCompStr.equals("")) {
                    instaComp.setText("Открыть INSTAGRAM");
                    instaComp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openURL(instaCompStr);
                        }
                    });
                }
                if (!vkontCompStr.equals("")) {
                    vkontComp.setText("Открыть VKONTAKTE");
                    vkontComp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openURL(vkontCompStr);
                        }
                    });
                }
                if (!facebCompStr.equals("")) {
                    facebComp.setText("Открыть FACEBOOK");
                    facebComp.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openURL(facebCompStr);
                        }
                    });
                }

            }
        }
        catch (JSONException e) {


        }

    }




    /**
     * Runs on the main thread with the reply body, or with an empty string when the request
     * failed. A status of "0" shows the not-registered panel, and "1" loads the document list and
     * opens its first link. Any other value, including the empty string a parse failure returns,
     * changes nothing on screen.
     */
    public void selectStartApp(String result){

        this.result = result;

        // Прочитать статус
        statusResultStr = JSONParserStatus(result);

        if(statusResultStr.equals("0")) {

            notInterface();
        }

        if(statusResultStr.equals("1")) {

            // Распарсить URL
            urlMas = JSONParserURL(result);
            // Index 1 is the first link because JSONParserURL fills the array starting at 1.
            openPdf(urlMas[1]);
        }

    }



    // Парсим JSON
    public String JSONParserStatus(String result){

        // Returns "" when the reply is not valid JSON or lacks status. statusComp is read only
        // after status, so when either key is missing statusCompStr keeps its previous value.
        String strVar = "";

        try {
            // Convert String to json object
            JSONObject json = new JSONObject(result);

            // status
            strVar = json.getString("status");

            statusCompStr = json.getString("statusComp");



        } catch (JSONException e) {

            e.printStackTrace();
        }

        Log.d(TAG, "statusStr="+strVar);

        return strVar;
    }


    public String[] JSONParserURL(String result){

        // Room for 100 slots; links go to indices 1 to n and slot 0 stays null, so showPopupMenu
        // skips it.
        String[] masURL = new String[100];


        try {
            // Convert String to json object
            JSONObject json = new JSONObject(result);

            // urlMas
            String urlMasStr = json.getString("urlMas");

            JSONObject urlMasJson = new JSONObject(urlMasStr);

            // Перебираем ассоциативный массив urlMasJson
            for (int i = 1; i <= urlMasJson.length(); i++) {

                JSONObject urlJson = new JSONObject(urlMasJson.getString(String.valueOf(i)));

                masURL[i] = urlJson.getString("url");

                Log.d(TAG, "url="+masURL[i]);
            }

        } catch (JSONException e) {

        }


        return masURL;
    }



    /**
     * Shown when the server reports the code as unknown: the close text ends the activity, and
     * ll_2 is stretched to fill the screen.
     */
    public void notInterface(){



        tvCloseActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        toastInfo("Компания не зарегистрирована в системе");

        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        ll_2.setLayoutParams(mLayoutParams);


    }



    /**
     * Adds one menu entry per non-null link and uses the array index as both item id and order, so
     * the id maps straight back to urlMas. With links at 1 and 2 the menu shows Документ №1 and
     * №2, and choosing the second opens urlMas[2].
     */
    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        for(int i=0; i<urlMas.length; i++) {

            if(urlMas[i] != null) {

                popup.getMenu().add(Menu.NONE, i, i, "Документ №" + i);
            }

        }


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                openPdf(urlMas[item.getItemId()]);


                return true;
            }
        });

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {

            }
        });
        popup.show();
    }




    /**
     * Each call reapplies the settings and client, so it can be used both for the first document
     * and for later picks from the popup.
     */
    public void openPdf(String urlVar){


        // конвертирую pdf в html с помощью google view js
        String googleViewPdf = "https://docs.google.com/viewer?embedded=true&url=";
        // The document address is passed to the viewer as its url parameter, encoded so that its own
        // query stays in it. The viewer page needs JavaScript, enabled below.
        String PdfURL = googleViewPdf + Uri.encode(urlVar);
        // включаю возможность увеличивать
        webView.getSettings().setBuiltInZoomControls(true);
        // убирает кнопки увеличения
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.loadUrl(PdfURL);
        // Keeps links followed inside the viewer page in this web view instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                view.loadUrl(url);
                return false;
            }
        });

        Log.d(TAG, "openPdf URL="+PdfURL);

        LinearLayout.LayoutParams mLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Full size so the viewer takes the screen; the company button sets it back to height 0.
        webView.setLayoutParams(mLayoutParams);
    }


    /**
     * ACTION_SENDTO with a mailto: address limits the chooser to apps that handle mail addresses;
     * the subject line is filled in ahead.
     */
    public void openSendEMail(String mail) {

        Intent sendEmail = new Intent(Intent.ACTION_SENDTO);
        sendEmail.setType("text/plain");
        sendEmail.setData(Uri.parse("mailto:"+mail));
        sendEmail.putExtra(Intent.EXTRA_EMAIL, mail);
        sendEmail.putExtra(Intent.EXTRA_SUBJECT, "Отправка через приложение SampleApp");
        sendEmail.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(Intent.createChooser(sendEmail, "Send Email"));
    }

    /**
     * ACTION_CALL dials right away and needs CALL_PHONE at runtime. When the permission is
     * missing, this tap only asks for it and starts no call; a later tap, after the permission is
     * granted, does.
     */
    public void openPhone(String tel){

       final Intent callIntent = new Intent(Intent.ACTION_CALL);

        callIntent.setData(Uri.parse("tel:"+tel));

        // Проверяем да или нет
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // Если доступ не получен, то выводим запрос доступа к звонкам
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_REQUEST_CALL_PHONE);

        } else {

            //easy. the premission has already been granted
            try {
                // Open screen call
                startActivity(callIntent);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
    }






    /**
     * Starts the request, then shows the blocking dialog. onPostExecute cannot run before dialog
     * is assigned, because that callback is posted to the main thread, which stays in this method
     * until it returns.
     */
    public void downLoad() {
        // Start LongOperation
        new Task().execute();

        dialog = ProgressDialog.show(this, getString(R.string.dialogTitleMessage2),
                getString(R.string.dialogMessage), true);
    }

    /**
     * Runs the request off the main thread and passes the body to selectStartApp on the main
     * thread. Any failure, including a non-success HTTP status, becomes an empty string, which
     * selectStartApp treats as neither status.
     */
    class Task extends AsyncTask<Void, Void, String> {

        String responseString = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... unused) {

            try {
                responseString = doGet(str_query);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "ОШИБКА ЗАПРОСА");
                responseString = "";
            }

            return responseString;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String responseString) {
            super.onPostExecute(responseString);

            // Errors while dismissing are shown in a toast and logged, and the reply is still
            // handled below.
            try {

                if (dialog.isShowing()) {

                    dialog.dismiss();
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }

            selectStartApp(responseString);
        }

    }


    /**
     * Web view client that keeps links in the view and, after each page, clears history and cache
     * and frees memory; load errors are only logged.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            view.loadUrl(url);

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(webView, url);
            Log.d(TAG, "WebViewClient: Выполнено успешно!");
            Log.d(TAG, "WebViewClient: URL:"+url);

            view.clearHistory();
            view.clearCache(true);
            view.freeMemory();
        }


        @Override
        public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "ОШИБКА ПРИ ЗАПРОСЕ httppost");
            Log.d(TAG, "WebViewClient: Страница не загружена!");

        }

    }



    /**
     * Blocking GET that returns the body with its line breaks removed, since readLine drops them:
     * a two-line reply "{" and "}" comes back as "{}". getInputStream throws for error statuses,
     * so callers get an exception instead of an error page. It must not run on the main thread.
     */
    public static String doGet(String urlStr) throws Exception {

        Log.d(TAG, "----url:"+urlStr);
        URL url = new URL(urlStr);
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setRequestMethod("GET");

        con.setRequestProperty("User-Agent", "Mozilla/5.0" );
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        con.setRequestProperty("Content-Type", "application/json");

        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String inputLine;
        StringBuffer response = new StringBuffer();

        try {
            while ((inputLine = reader.readLine()) != null) {
                response.append(inputLine);
            }
        } finally {
            // Closing the reader and disconnecting in finally releases the connection even if
            // reading fails halfway.
            reader.close();
            con.disconnect();
        }
        Log.d(TAG, "Response string: "+response.toString());

        return response.toString();
    }


    public void openURL(String urlVar){

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("http://"+urlVar));
        startActivity(intent);
    }


    /**
     * Base64.DEFAULT accepts line breaks in the input. Malformed Base64 throws
     * IllegalArgumentException, and bytes that are not an image make decodeByteArray return null.
     */
    public static Bitmap convertBase64StringToBitmap(String encodedImage) {

        byte[] decodedString = Base64.decode(encodedImage.getBytes(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }


    /**
     * Form-encodes the code for the query string with UTF-8, so "A 1&2" becomes "A+1%262". The
     * result stays "" only if UTF-8 is reported as unsupported.
     */
    public String encodedUrl(String url){

        String result = "";

        try {
            result=  URLEncoder.encode(url,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;

    }




    public void toastInfo(String strVar){
        // Show toast info
        Toast.makeText(this, strVar, Toast.LENGTH_LONG).show();
    }






}
