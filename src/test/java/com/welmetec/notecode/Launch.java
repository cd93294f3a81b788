package com.welmetec.notecode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.vision.barcode.Barcode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start. Its host, here Robolectric, starts MonitorActivity as the scanning screen does,
 * with the scan of the code in the Intent, and this prints what the screen shows once the reply has
 * been handled. Run it, with the server stand-in up: mvn -q test -Dtest=Launch -Dcode=CODE
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        MonitorActivity activity = start(System.getProperty("code", ""));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("WebView URL: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("screen: " + screen(activity));
    }

    /** Starts MonitorActivity with a scanned code and idles the main looper until its dialog goes. */
    static MonitorActivity start(String code) {
        Barcode barcode = new Barcode();
        barcode.displayValue = code;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MonitorActivity.class)
                .putExtra("Barcode", barcode);
        MonitorActivity activity = Robolectric.buildActivity(MonitorActivity.class, intent).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        long end = System.currentTimeMillis() + 10_000;
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return activity;
    }

    /** Which of webView1, LL_1 and LL_2 has the screen: the one at full height, or none. */
    static String screen(MonitorActivity activity) {
        View[] views = {activity.webView, activity.ll_1, activity.ll_2};
        for (View view : views) {
            if (view.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
                return activity.getResources().getResourceEntryName(view.getId());
            }
        }
        return "none";
    }
}
