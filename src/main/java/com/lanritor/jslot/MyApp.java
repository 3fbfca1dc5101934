/*
 * Starts the Adjust SDK when the app process starts and keeps its global callback parameters
 * matched to the attribution values held in Prefs. handleDeeplink saves the tracker_id,
 * affiliateCode and click_id query values of a deep link to Prefs. It then rebuilds the Adjust
 * parameters from Prefs, not from the link, so values stored earlier survive a link that lacks
 * them. Deferred deep links from Adjust and links opened by WelcomeActivity both go through
 * handleDeeplink.
 */
package com.lanritor.jslot;

import android.app.Application;
import android.content.Context;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeferredDeeplinkResponseListener;
import com.lanritor.jslot.utils.Prefs;

public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Both listeners are set on this config before Adjust.initSdk receives it below.
        AdjustConfig config = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);

        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {

            }
        });

        // The deferred link's values are stored. Returning false tells Adjust not to open the link
        // itself.
        config.setOnDeferredDeeplinkResponseListener(new OnDeferredDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                handleDeeplink(getApplicationContext(), deeplink);
                return false;
            }
        });

        Adjust.initSdk(config);
        // Runs after initSdk so that values stored in earlier sessions are attached to the SDK
        // right after start-up.
        primeGlobalCallbackParams(this);
    }

    /**
     * Only non-empty values overwrite what is stored, so a link without a parameter keeps the
     * earlier value. The callback parameters are rebuilt even when nothing was saved.
     */
    public static void handleDeeplink(Context ctx, Uri deeplink) {
        if (deeplink == null || ctx == null) return;
        String trackerId = deeplink.getQueryParameter("tracker_id");
        if (trackerId != null && !trackerId.isEmpty()) {
            Prefs.saveTrackerId(ctx, trackerId);
        }
        String affiliate = deeplink.getQueryParameter("affiliateCode");
        if (affiliate != null && !affiliate.isEmpty()) {
            Prefs.saveAffiliate(ctx, affiliate);
        }
        String clickId = deeplink.getQueryParameter("click_id");
        if (clickId != null && !clickId.isEmpty()) {
            Prefs.saveClickId(ctx, clickId);
        }
        updateGlobalCallbackParams(ctx);
    }

    /**
     * The remove call is repeated inside updateGlobalCallbackParams, so this has the same effect
     * as calling that method alone.
     */
    private static void primeGlobalCallbackParams(Context ctx) {
        Adjust.removeGlobalCallbackParameters();
        updateGlobalCallbackParams(ctx);
    }

    /**
     * Clearing first makes each call leave exactly the set now in Prefs, with no stale key. For
     * example, stored tracker "t1" and no click id give tracker_id=t1 plus affiliate_code only.
     */
    private static void updateGlobalCallbackParams(Context ctx) {
        if (ctx == null) return;
        // Rebuild global callback parameters from prefs
        Adjust.removeGlobalCallbackParameters();
        String trackerId = Prefs.getTrackerId(ctx);
        if (trackerId != null && !trackerId.isEmpty()) {
            Adjust.addGlobalCallbackParameter("tracker_id", trackerId);
        }
        // Because of the default, affiliate_code is added even before any link has supplied one.
        // Note that the Adjust key is affiliate_code, while the link parameter is affiliateCode.
        String affiliate = Prefs.getAffiliateOrDefault(ctx, "adsgle");
        if (affiliate != null && !affiliate.isEmpty()) {
            Adjust.addGlobalCallbackParameter("affiliate_code", affiliate);
        }
        String clickId = Prefs.getClickId(ctx);
        if (clickId != null && !clickId.isEmpty()) {
            Adjust.addGlobalCallbackParameter("click_id", clickId);
        }
    }
}
