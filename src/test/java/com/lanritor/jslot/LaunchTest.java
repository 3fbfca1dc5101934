/*
 * Covers the path from process start to the first page: MyApp's onCreate setting up Adjust with
 * stored ids as global callback parameters, WelcomeActivity turning a deep link into saved ids and
 * a register URL for MainActivity, and the Prefs getters falling back to defaults. Stored values
 * flow from Prefs into both the Adjust parameters and the URL query, so each test saves or passes
 * ids first and then checks where they end up.
 */
package com.lanritor.jslot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustDeeplink;
import com.lanritor.jslot.utils.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Robolectric creates a fresh application for each test; the cast fails if the manifest names
     * another class.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @Test
    public void appStartInitialisesAdjustAndItsGlobalParameters() {
        Prefs.saveTrackerId(app, "t1");
        Prefs.saveClickId(app, "c1");
        try (MockedStatic<Adjust> adjust = mockStatic(Adjust.class)) {
            // onCreate is called again by hand inside the mock, because the run Robolectric made
            // before the mock existed could not be captured.
            app.onCreate();
            ArgumentCaptor<AdjustConfig> config = ArgumentCaptor.forClass(AdjustConfig.class);
            adjust.verify(() -> Adjust.initSdk(config.capture()));
            assertEquals("YOUR_ADJUST_APP_TOKEN", config.getValue().getAppToken());
            assertEquals(AdjustConfig.ENVIRONMENT_PRODUCTION, config.getValue().getEnvironment());
            assertNotNull(config.getValue().getOnAttributionChangedListener());
            // Ids saved before onCreate become global parameters; with no affiliate saved, the
            // default adsgle is used.
            adjust.verify(() -> Adjust.addGlobalCallbackParameter("tracker_id", "t1"));
            adjust.verify(() -> Adjust.addGlobalCallbackParameter("affiliate_code", "adsgle"));
            adjust.verify(() -> Adjust.addGlobalCallbackParameter("click_id", "c1"));

            // The deep-link listener must return false, which tells Adjust not to open the link
            // itself, and must store the link's affiliateCode and re-register affiliate_code with
            // it.
            assertFalse(config.getValue().getOnDeeplinkResponseListener()
                    .launchReceivedDeeplink(Uri.parse("jslot://open?affiliateCode=a2")));
            assertEquals("a2", Prefs.getAffiliateOrDefault(app, "adsgle"));
            adjust.verify(() -> Adjust.addGlobalCallbackParameter("affiliate_code", "a2"));
        }
    }

    @Test
    public void deepLinkIsSavedHandedToAdjustAndOpensMainWithRegisterUrl() {
        Uri link = Uri.parse("jslot://open?tracker_id=t1&affiliateCode=a1&click_id=c1");
        try (MockedStatic<Adjust> adjust = mockStatic(Adjust.class)) {
            // An ACTION_VIEW intent with the link as its data is how the deep link reaches
            // WelcomeActivity.
            WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                    new Intent(Intent.ACTION_VIEW, link)).setup().get();
            ArgumentCaptor<AdjustDeeplink> deeplink = ArgumentCaptor.forClass(AdjustDeeplink.class);
            // any() matches the second argument, whose value is not checked.
            adjust.verify(() -> Adjust.processDeeplink(deeplink.capture(), any()));
            assertEquals(link, deeplink.getValue().getUrl());
            adjust.verify(() -> Adjust.addGlobalCallbackParameter("click_id", "c1"));

            Intent main = shadowOf(welcome).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // Query order is affiliateCode, tracker_id, click_id; reordering them in
            // WelcomeActivity breaks this exact comparison.
            assertEquals("https://www.app-portal.example/m/register?affiliateCode=a1&tracker_id=t1&click_id=c1",
                    main.getStringExtra("u"));
            // WelcomeActivity finishes after handing off, so it is not left under MainActivity.
            assertTrue(welcome.isFinishing());
        }
    }

    @Test
    public void prefsFallBackToDefaultsForNullAndUnset() {
        // With nothing saved and no deep link, the register URL carries only the default affiliate
        // code.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("https://www.app-portal.example/m/register?affiliateCode=adsgle",
                shadowOf(welcome).getNextStartedActivity().getStringExtra("u"));

        // Saving null behaves like never saving: the affiliate getter gives the default and the
        // click id reads back empty.
        Prefs.saveAffiliate(app, null);
        assertEquals("adsgle", Prefs.getAffiliateOrDefault(app, "adsgle"));
        Prefs.saveClickId(app, null);
        assertEquals("", Prefs.getClickId(app));
        // Each Prefs call here accepts a null Context: the setter does nothing and the getters
        // give false, an empty string or the given default.
        Prefs.setRegistered(null, true);
        assertFalse(Prefs.isRegistered(null));
        assertEquals("", Prefs.getTrackerId(null));
        assertEquals("d", Prefs.getAffiliateOrDefault(null, "d"));
    }
}
