/*
 * Bridges JavaScript calls from a WebView page to native actions: opening a URL in a second
 * screen, and forwarding named events with a JSON payload to the Adjust SDK as callback
 * parameters. A "login" event also marks the user as registered in stored preferences before any
 * tracking is attempted.
 */
package com.lanritor.jslot;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.lanritor.jslot.utils.EventTokens;
import com.lanritor.jslot.utils.Prefs;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

public class JSAndroid {

    private final Activity activity;
    /**
     * When true, openWebView does nothing, so a page already shown inside SettingActivity cannot
     * stack another copy of that screen.
     */
    private final boolean isSettingActivity;

    public JSAndroid(Activity activity, boolean isSettingActivity) {
        this.activity = activity;
        this.isSettingActivity = isSettingActivity;
    }

    @JavascriptInterface
    public void openWebView(String url) {
        if (!isSettingActivity) {
            // Methods marked @JavascriptInterface run on a WebView background thread, so the
            // activity start is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(() -> {
                Intent intent = new Intent(activity, SettingActivity.class);
                intent.putExtra("u", url);
                activity.startActivity(intent);
            });
        }
    }

    // Adjust: 轉義為 String 後再送
    @JavascriptInterface
    public void eventTracker(String event, String dataJson) {
        // Null, blank or malformed JSON yields an empty map, so the event is still sent, just
        // without callback parameters.
        Map<String, Object> map = parseJsonToMap(dataJson);
        //注册目前结束
        if("login".equals(event)){
            // The registered flag is set even when the event has no token and nothing is sent to
            // Adjust.
            Prefs.setRegistered(activity, true);
        }
        // 防呆：沒有 token 就不送，避免空事件數
        String token = EventTokens.tokenFor(event);
        if (token == null || token.isEmpty()) return;

        try {
            AdjustEvent ev = new AdjustEvent(token);
            for (Map.Entry<String, Object> e : map.entrySet()) {
                // Gson parses JSON numbers as Double, so a payload {"amount": 5} arrives as the
                // callback parameter amount=5.0, and nested objects are sent as their map's
                // toString text.
                ev.addCallbackParameter(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
            Adjust.trackEvent(ev);
        } catch (Throwable ignored) {}
    }

    /**
     * Any parse failure, including a top-level JSON array or a plain string, returns an immutable
     * empty map rather than throwing into the JavaScript caller.
     */
    private Map<String, Object> parseJsonToMap(String json) {
        try {
            if (json == null || json.trim().isEmpty()) return Collections.emptyMap();
            Gson gson = new Gson();
            Type type = new TypeToken<Map<String, Object>>(){}.getType();
            Map<String, Object> map = gson.fromJson(json, type);
            return (map != null) ? map : Collections.emptyMap();
        } catch (Throwable t) {
            return Collections.emptyMap();
        }
    }
}
