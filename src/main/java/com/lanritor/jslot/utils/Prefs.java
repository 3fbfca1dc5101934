/*
 * Persists a registration flag, an affiliate code, a tracker ID and a click ID in one private
 * SharedPreferences file. Every method tolerates a null Context by skipping the write or returning
 * a default. Every write uses apply(), so the disk write happens asynchronously while later reads
 * see the new in-memory value.
 */
package com.lanritor.jslot.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private static final String PREFS_NAME = "casado_prefs";
    private static final String KEY_IS_REGISTERED = "is_registered";
    private static final String KEY_AFFILIATE = "affiliate_code";
    private static final String KEY_TRACKER_ID = "tracker_id";
    private static final String KEY_CLICK_ID = "click_id";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void setRegistered(Context context, boolean registered) {
        if (context == null) return;
        getPrefs(context).edit().putBoolean(KEY_IS_REGISTERED, registered).apply();
    }

    public static boolean isRegistered(Context context) {
        if (context == null) return false;
        return getPrefs(context).getBoolean(KEY_IS_REGISTERED, false);
    }

    public static void saveAffiliate(Context context, String affiliate) {
        if (context == null) return;
        // Null is stored as an empty string, which getAffiliateOrDefault then treats the same as a
        // value that was never saved.
        getPrefs(context).edit().putString(KEY_AFFILIATE, affiliate == null ? "" : affiliate).apply();
    }

    public static String getAffiliateOrDefault(Context context, String defaultAff) {
        if (context == null) return defaultAff;
        String aff = getPrefs(context).getString(KEY_AFFILIATE, null);
        // For example, a saved "abc" comes back unchanged, while a missing or empty entry returns
        // defaultAff.
        return (aff == null || aff.isEmpty()) ? defaultAff : aff;
    }

    public static void saveClickId(Context context, String clickId) {
        if (context == null) return;
        // Null becomes an empty string, so getClickId cannot tell a cleared ID from one never
        // saved.
        getPrefs(context).edit().putString(KEY_CLICK_ID, clickId == null ? "" : clickId).apply();
    }

    public static String getClickId(Context context) {
        if (context == null) return "";
        return getPrefs(context).getString(KEY_CLICK_ID, "");
    }

    public static void saveTrackerId(Context context, String trackId) {
        if (context == null) return;
        // Null becomes an empty string, matching the "" default that getTrackerId returns.
        getPrefs(context).edit().putString(KEY_TRACKER_ID, trackId == null ? "" : trackId).apply();
    }

    public static String getTrackerId(Context context) {
        if (context == null) return "";
        return getPrefs(context).getString(KEY_TRACKER_ID, "");
    }

    /**
     * Removes every key in this file, including the registration flag, so isRegistered returns
     * false afterwards.
     */
    public static void clearAll(Context context) {
        if (context == null) return;
        getPrefs(context).edit().clear().apply();
    }
}
