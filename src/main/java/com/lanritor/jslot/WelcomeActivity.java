/*
 * Launch screen that records any deep link on the launching intent, builds the start URL from
 * Prefs and passes it to MainActivity in the "u" extra, then finishes itself. The deep link is
 * handled before the URL is built, so values from the link are already saved and appear in that
 * URL. Registered users go to the home address and everyone else to the register address.
 */
package com.lanritor.jslot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustDeeplink;
import com.lanritor.jslot.utils.Prefs;

public class WelcomeActivity extends Activity {
    private static final String REGISTER_BASE = "https://www.app-portal.example/m/register";
    private static final String HOME_BASE = "https://www.app-portal.example/m/home";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Handle deep link if launched from one
        Intent launchIntent = getIntent();
        // This must run before buildTargetUrl, or a link's tracker and click IDs would be missing
        // from the first URL.
        handleIntentDeeplink(launchIntent);

        String targetUrl = buildTargetUrl();
        Intent mainIntent = new Intent(WelcomeActivity.this, MainActivity.class);
        mainIntent.putExtra("u", targetUrl);
        startActivity(mainIntent);
        // Finishing removes this screen from the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    /**
     * A link arriving later is recorded and set as the current intent, but unlike in onCreate no
     * page is opened.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntentDeeplink(intent);
    }

    private void handleIntentDeeplink(Intent intent) {
        // Intents with no data URI, such as a plain launcher tap, are ignored.
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;

        // Feed deep link to Adjust so it can compute attribution
        Adjust.processDeeplink(new AdjustDeeplink(data), getApplicationContext());
        // Also persist params locally & update callback params
        MyApp.handleDeeplink(this, data);
    }

    /**
     * affiliateCode is always appended, while tracker_id and click_id are appended only when
     * non-empty. Example: a registered user with tracker "t1" and no click ID gets
     * HOME_BASE?affiliateCode=…&tracker_id=t1.
     */
    private String buildTargetUrl() {
        boolean isRegistered = Prefs.isRegistered(this);
        String affiliate = Prefs.getAffiliateOrDefault(this, "adsgle");
        // A null affiliate becomes an empty string, so the affiliateCode key is still sent.
        if (affiliate == null) affiliate = "";
        String trackerId = Prefs.getTrackerId(this);
        String clickId = Prefs.getClickId(this);

        Uri.Builder builder = Uri.parse(isRegistered ? HOME_BASE : REGISTER_BASE)
                .buildUpon();
        builder.appendQueryParameter("affiliateCode", affiliate);
        if (trackerId != null && !trackerId.isEmpty()) {
            builder.appendQueryParameter("tracker_id", trackerId);
        }
        if (clickId != null && !clickId.isEmpty()) {
            builder.appendQueryParameter("click_id", clickId);
        }
        return builder.build().toString();
    }
}
