/*
 * Opened with no extra, SettingActivity loads its own register URL with empty ids and the default
 * affiliate code, and its toolbar up arrow finishes it.
 */
package com.lanritor.jslot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void toolbarUpArrowClosesItAndItLoadsItsOwnRegisterFallback() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("https://www.app-portal.example/m/register?tracker_id=&click_id=&affiliateCode=adsgle"
                + "&ad_app_token=YOUR_ADJUST_APP_TOKEN&gps_adid=&adid=", shadowOf(setting.mWebView).getLastLoadedUrl());

        assertTrue((setting.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // android.R.id.home is the menu item id the action bar gives its up arrow.
        shadowOf(setting).clickMenuItem(android.R.id.home);
        assertTrue(setting.isFinishing());
    }
}
