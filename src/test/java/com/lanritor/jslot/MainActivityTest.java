/*
 * Tests MainActivity as WelcomeActivity launches it: it loads the URL it was handed with tracker,
 * click and Adjust identifiers appended, rewrites the user agent, and registers the bridge. A
 * second deep link arriving at the running activity is saved and the page reloaded. The launch
 * helper runs WelcomeActivity first so MainActivity gets exactly the intent the app would give it.
 */
package com.lanritor.jslot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.lanritor.jslot.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** WelcomeActivity's launch, then MainActivity from the intent it starts. */
    private static Intent launch(Intent intent) {
        // A null intent builds WelcomeActivity with a default intent, the plain launch without a
        // deep link.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        return shadowOf(welcome).getNextStartedActivity();
    }

    @Test
    public void loadsEnrichedUrlWithAppUserAgentAndBridge() {
        Prefs.saveTrackerId(RuntimeEnvironment.getApplication(), "t1");
        // The default agent holds a wv token and a non-ASCII character so both rewrites show: wv
        // becomes xx-xx and the character is written as its six-character backslash-u escape.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) Chrome/1 \u00e9");
        WebView web = Robolectric.buildActivity(MainActivity.class, launch(null)).setup().get().mWebView;

        // gps_adid and adid are empty because no advertising id has arrived at first load;
        // click_id is empty because none was saved.
        assertEquals("https://www.app-portal.example/m/register?affiliateCode=adsgle&tracker_id=t1"
                + "&click_id=&ad_app_token=YOUR_ADJUST_APP_TOKEN&gps_adid=&adid=", shadowOf(web).getLastLoadedUrl());
        String userAgent = web.getSettings().getUserAgentString();
        // Only the prefix is compared, because a UUID follows it.
        assertTrue(userAgent, userAgent.startsWith("Mozilla/5.0 (Linux; Android 15; xx-xx) Chrome/1 \\u00e9/"
                + Build.BRAND + " AppShellVer:1.0 UUID/"));
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof JSAndroid);
    }

    @Test
    public void newDeepLinkIsSavedAndPageReloadedFromNewUrl() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch(null)).setup();
        Uri link = Uri.parse("jslot://open?tracker_id=t2&affiliateCode=a2&click_id=c2");
        // The link goes through WelcomeActivity first, and the MainActivity intent it starts is
        // delivered to the running activity as a new intent.
        main.newIntent(launch(new Intent(Intent.ACTION_VIEW, link)));
        assertEquals("https://www.app-portal.example/m/register?affiliateCode=a2&tracker_id=t2&click_id=c2"
                + "&ad_app_token=YOUR_ADJUST_APP_TOKEN&gps_adid=&adid=", shadowOf(main.get().mWebView).getLastLoadedUrl());

        // This intent carries both a link and a u extra: the link's tracker_id is saved, and the
        // page is loaded from the extra with stored ids appended, keeping click id and affiliate
        // code from the earlier link; more parameters follow, so only the prefix is checked.
        main.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jslot://open?tracker_id=t3"))
                .putExtra("u", "https://www.app-portal.example/m/home"));
        assertEquals("t3", Prefs.getTrackerId(main.get()));
        assertTrue(shadowOf(main.get().mWebView).getLastLoadedUrl()
                .startsWith("https://www.app-portal.example/m/home?tracker_id=t3&click_id=c2&affiliateCode=a2&"));
    }
}
