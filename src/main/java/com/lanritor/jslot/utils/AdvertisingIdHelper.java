/*
 * Resolves a device identifier on a background thread and reports it through a callback,
 * preferring the advertising ID and falling back to ANDROID_ID. All requests share one
 * single-thread executor, so concurrent fetchId calls are queued and handled one after another.
 * Callbacks run on that executor thread, not on the caller's thread.
 */
package com.lanritor.jslot.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdvertisingIdHelper {

    private static final String TAG = "AdvertisingIdHelper";
    /**
     * Static and never shut down in this class, so its one worker thread serves every request for
     * the life of the process.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();

    /**
     * isGaid is true only when the advertising ID was returned; limitAdTracking carries that ID's
     * opt-out flag and is false on every fallback path.
     */
    public interface Callback {
        void onResult(String id,
                      boolean isGaid,
                      boolean limitAdTracking);

        void onError(Throwable t);
    }

    // Resolves the advertising ID off the main thread, falling back to ANDROID_ID.
    public static void fetchId(Context context,
                               Callback cb) {

        // The application context is captured so the queued task does not hold on to the caller's
        // context, such as an Activity.
        Context app = context.getApplicationContext();

        EXEC.execute(() -> {
            try {
                String gaid = null;
                boolean lat = false;

                AdvertisingIdClient.Info info =
                        AdvertisingIdClient.getAdvertisingIdInfo(app);

                if (info != null) {
                    gaid = info.getId();
                    lat  = info.isLimitAdTrackingEnabled();
                }
                // An empty or all-zero advertising ID is treated as unusable, so the code falls
                // through to the ANDROID_ID branch instead of returning it.
                if (gaid != null &&
                        !gaid.isEmpty() &&
                        !isAllZeros(gaid)) {

                    Log.d(TAG, "GAID = " + gaid + " (LAT=" + lat + ")");
                    cb.onResult(gaid, true, lat);
                    return;
                }

                String androidId =
                        Settings.Secure.getString(app.getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                // Build.SERIAL is used only when ANDROID_ID is missing, and the "unknown-" prefix
                // marks the value as neither kind of ID.
                if (androidId == null || androidId.isEmpty()) {
                    androidId = "unknown-" + Build.SERIAL;
                }

                Log.d(TAG, "ANDROID_ID = " + androidId);
                cb.onResult(androidId, false, false);

            } catch (Throwable ex) {
                // Any throwable lands here, including one thrown from the callback's own onResult.
                // The retry reads ANDROID_ID alone and uses the literal "unknown" instead of
                // Build.SERIAL.
                Log.e(TAG, "Failed to get GAID, fallback ANDROID_ID", ex);
                try {
                    String fallback =
                            Settings.Secure.getString(app.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                    cb.onResult(
                            (fallback == null || fallback.isEmpty()) ? "unknown" : fallback,
                            false,
                            false);
                } catch (Throwable t2) {
                    // Reached only if reading ANDROID_ID or delivering the fallback result also
                    // throws.
                    cb.onError(t2);
                }
            }
        });
    }
    /**
     * Hyphens are removed before each character is checked, so an empty string or one made only of
     * hyphens also counts as all zeros.
     */
    private static boolean isAllZeros(String gaid) {
        String s = gaid.replace("-", "");
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != '0') return false;
        }
        return true;
    }
}
