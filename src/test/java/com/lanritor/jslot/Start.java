package com.lanritor.jslot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as Android would: the application MyApp, then WelcomeActivity from
 * a launcher intent, or from a VIEW intent with the deep link given as -Dlink=...; follows each
 * activity started and prints it with the URL its web view loaded. It asserts nothing, so the
 * default test run leaves it out: mvn -B -ntp test -Dtest=Start [-Dlink=jslot://open?...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        System.out.println("Application " + RuntimeEnvironment.getApplication().getClass().getSimpleName());
        String link = System.getProperty("link");
        Intent intent = link == null || link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        while (intent != null) {
            Class<? extends Activity> activityClass =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            WebView webView = activity.findViewById(R.id.webview);
            System.out.println("Opened " + activityClass.getSimpleName()
                    + (webView == null ? "" : ", web view loaded " + shadowOf(webView).getLastLoadedUrl()));
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
