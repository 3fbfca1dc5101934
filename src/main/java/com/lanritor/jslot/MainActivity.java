/*
 * Hosts a full-screen WebView that loads a target URL from the "u" intent extra, or a fixed
 * register page, with attribution query parameters appended from the URL itself, stored
 * preferences, the advertising ID and the Adjust ID. Both IDs arrive asynchronously after the
 * first load, so each one, once known, triggers a reload when the current page URL lacks it. A
 * network callback swaps between a bundled offline page and the target, a custom WebViewClient
 * serves selected remote images and files from bundled assets, and a download listener hands files
 * to DownloadManager. The JSAndroid bridge is exposed to pages under the name "Android".
 */
package com.lanritor.jslot;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustDeeplink;
import com.adjust.sdk.OnAdidReadListener;
import com.lanritor.jslot.utils.Prefs;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    /**
     * Used whenever the target is null or blank, and as the base URL when parsing the target
     * throws.
     */
    private static final String REGISTER_FALLBACK = "https://www.game-portal.example/m/register";

    public WebView mWebView;
    /**
     * Becomes null when the launching intent has no "u" extra; enrichUrlForS2S then substitutes
     * REGISTER_FALLBACK.
     */
    private String targetUrl = "";
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Both IDs are written on a background executor or in the Adjust callback and read on the UI
     * thread, hence volatile.
     */
    private volatile String gpsAdid;
    private volatile String adjustAdid;

    private static class HelloWebViewClient extends WebViewClient {
        private final Context context;
        /**
         * Set on the first matching page finish and never cleared, so the script below runs at
         * most once per client instance.
         */
        private boolean hasInjected = false;

        public HelloWebViewClient(Context context) {
            this.context = context;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (url.contains("game-portal.example")) {
                if (!hasInjected) {
                    hasInjected = true;

                    // Finds the first img whose src is a data URI, swaps in the bundled welcome
                    // image, starts fading it out at 400 ms over 250 ms, and hides it at 650 ms,
                    // when the fade has ended.
                    String js = ""
                            + "javascript:(function() {"
                            + "  let imgs = document.getElementsByTagName('img');"
                            + "  for (let i = 0; i < imgs.length; i++) {"
                            + "    if (imgs[i].src.startsWith('data:image')) {"
                            + "      let img = imgs[i];"
                            + "      img.src = 'file:///android_asset/images/welcome.webp';"
                            + "      img.style.transition = 'opacity 0.25s ease-in-out';"
                            + "      img.style.opacity = '1';"
                            + "      setTimeout(function() { img.style.opacity = '0'; }, 400);"
                            + "      setTimeout(function() { img.style.display = 'none'; }, 650);"
                            + "      break;"
                            + "    }"
                            + "  }"
                            + "})()";

                    view.evaluateJavascript(js, null);
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is loaded inside this same WebView; returning true tells WebView
            // the client has already handled it, so no external app is chosen.
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();

            // A URL matching any of these substrings, case-insensitively, such as one containing
            // "Verify", skips the asset lookup below and always goes to the network.
            List<Pattern> excludePatterns = Arrays.asList(
                    Pattern.compile(".*captcha.*", Pattern.CASE_INSENSITIVE),
                    Pattern.compile(".*recaptcha.*", Pattern.CASE_INSENSITIVE),
                    Pattern.compile(".*verify.*", Pattern.CASE_INSENSITIVE),
                    Pattern.compile(".*challenge.*", Pattern.CASE_INSENSITIVE)
            );

            for (Pattern p : excludePatterns) {
                if (p.matcher(url).find()) {
                    return super.shouldInterceptRequest(view, request);
                }
            }

            // Lookup is by exact string, so the same resource with an extra query string or a
            // different percent-encoding is fetched from the network.
            if (urlToLocalImageMap.containsKey(url)) {
                return getImageFromAssets(urlToLocalImageMap.get(url));
            }

            return super.shouldInterceptRequest(view, request);
        }

        /**
         * The MIME type comes from the asset path's extension, not the requested URL, so a .png
         * URL mapped to a .webp asset is served as image/webp; an unknown extension gets
         * application/octet-stream. A missing asset returns null, which lets WebView load the
         * request normally.
         */
        private WebResourceResponse getImageFromAssets(String assetPath) {
            try {
                InputStream inputStream = context.getAssets().open(assetPath);

                String mimeType = "application/octet-stream";
                if (assetPath.endsWith(".svg")) mimeType = "image/svg+xml";
                else if (assetPath.endsWith(".png")) mimeType = "image/png";
                else if (assetPath.endsWith(".jpg") || assetPath.endsWith(".jpeg")) mimeType = "image/jpeg";
                else if (assetPath.endsWith(".webp")) mimeType = "image/webp";
                else if (assetPath.endsWith(".gif")) mimeType = "image/gif";
                else if (assetPath.endsWith(".woff")) mimeType = "font/woff";
                else if (assetPath.endsWith(".woff2")) mimeType = "font/woff2";
                else if (assetPath.endsWith(".ttf")) mimeType = "font/ttf";
                else if (assetPath.endsWith(".js")) mimeType = "application/javascript";
                else if (assetPath.endsWith(".css")) mimeType = "text/css";
                else if (assetPath.endsWith(".json")) mimeType = "application/json";

                return new WebResourceResponse(mimeType, "UTF-8", inputStream);
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Keys are full request URLs, values are paths under the app's assets folder passed to
         * getImageFromAssets.
         */
        private final Map<String, String> urlToLocalImageMap = new HashMap<String, String>() {{
            put("https://embed.tawk.to/_s/v4/assets/images/attention-grabbers/168-r-br.svg", "images/168-r-br.svg");
            put("https://images.294898493.com//TCG_PROD_IMAGES/COUNTRY_FLAG/CIRCLE/TLG.svg", "images/TLG.svg");
            put("https://images.294898493.com//TCG_PROD_IMAGES/COUNTRY_FLAG/CIRCLE/US.svg", "images/US.svg");
            put("https://images.294898493.com/TCG_GAME_ICONS/AMG/EN/AMG106.png", "images/AMG106.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/AMG/EN/AMG111.png", "images/AMG111.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/JDB/EN/JDB235.png", "images/JDB235.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/JL/EN/JL0182.png", "images/JL0182.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/PGE/EN/PGE078.png", "images/PGE078.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/PGE/EN/PGE101.png", "images/PGE101.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/PGE/EN/PGE120.png", "images/PGE120.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/PGE/EN/PGE156.png", "images/PGE156.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/PGE/EN/PGE157.png", "images/PGE157.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/PGE/EN/PGE159.png", "images/PGE159.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/PP/EN/PP0739.png", "images/PP0739.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/PP/EN/PP0992.png", "images/PP0992.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/SG/EN/SG0058.png", "images/SG0058.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/TA/EN/TA0101.png", "images/TA0101.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/TA/EN/TA0159.png", "images/TA0159.webp");
            put("https://images.294898493.com/TCG_GAME_ICONS/WD/EN/WD0027.png", "images/WD0027.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168324840_13.FIM%20SE%20SEMANA_JULHO.MB.png", "images/1751168324840_13.FIM%20SE%20SEMANA_JULHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168363841_01.MISSAO%20CDS_JULHO.MB.png", "images/1751168363841_01.MISSAO%20CDS_JULHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168425479_15.ANIVERSARIO_CDS_JULHO.MB.png", "images/1751168425479_15.ANIVERSARIO_CDS_JULHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168460851_02.OVO%20PREMIADO_JULHO.MB.png", "images/1751168460851_02.OVO%20PREMIADO_JULHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168483627_03.DESAFIO%2010%20DIAS_JULHO.MB.png", "images/1751168483627_03.DESAFIO%2010%20DIAS_JULHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168508875_04.BEM%20VINDO_JULHO.MB.png", "images/1751168508875_04.BEM%20VINDO_JULHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168556218_05.CLIENTE%20VIP_JUNHO.MB.png", "images/1751168556218_05.CLIENTE%20VIP_JUNHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168579637_06.PRIMEIRO%20DEPÓSITO_JULHO.MB.png", "images/1751168579637_06.PRIMEIRO%20DEPÓSITO_JULHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168600231_07.SEGUNDO%20DEPÓSITO_JULHO.MB.png", "images/1751168600231_07.SEGUNDO%20DEPÓSITO_JULHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168689820_09.CASBACK%20SLOTS_JUNHO.MB.png", "images/1751168689820_09.CASBACK%20SLOTS_JUNHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1751168719189_10.CASHBACKINSTANTÂNEO_JUNHO.MB.png", "images/1751168719189_10.CASHBACKINSTANTÂNEO_JUNHO.MB.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1753164493356_Carrosel.png", "images/1753164493356_Carrosel.webp");
            put("https://images.294898493.com/mcs-images/announcement/casabrlf2/1753383655270_Popup-CDS-900x1440-alteras-手機版.png", "images/1753383655270_Popup-CDS-900x1440-alteras-手機版.webp");
            put("https://images.294898493.com/wsd-images-prod/casabrlf2/fe_setting/h5_logo/wps_手機版_20250513015801.png", "images/wps_手機版_20250513015801.webp");
            put("https://images.294898493.com/wsd-images-prod/casabrlf2/merchant_resource/appdownloadicon/app_download_icon_casabrlf2_20240929033457.png", "images/app_download_icon_casabrlf2_20240929033457.webp");
            put("https://www.casadoslot.bet/m/home.b6ab97cc.png", "images/home.b6ab97cc.webp");
            put("https://www.casadoslot.bet/m/icons/icon-192x192.png", "images/icon-192x192.webp");
            put("https://www.casadoslot.bet/m/jackpot-bg.fe4e7784.png", "images/jackpot-bg.fe4e7784.webp");
            put("https://www.casadoslot.bet/m/side-invite.65f8248e.png", "images/side-invite.65f8248e.webp");
        }};
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        Intent intent = getIntent();
        targetUrl = (intent != null) ? intent.getStringExtra("u") : null;

        // The deep link is processed before the WebView exists, so anything it stores is available
        // when the first URL is built.
        handleIntentDeeplink(intent);

        mWebView = findViewById(R.id.webview);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A new UUID is drawn on every onCreate, so the user agent's UUID changes each time this
        // activity is recreated.
        String uuid = UUID.randomUUID().toString();
        webSettings.setUserAgentString(getUseragent(getApplicationContext(), versionName, uuid));

        // Passing false lets pages call Android.openWebView to open SettingActivity from here.
        mWebView.addJavascriptInterface(new JSAndroid(this, false), "Android");
        mWebView.setWebViewClient(new HelloWebViewClient(getApplicationContext()));

        // Both ID fields are still null at this point, so gps_adid and adid go out empty; the
        // fetches below reload the page once either value is available.
        String initialUrl = enrichUrlForS2S(targetUrl);
        if (isNetworkAvailable()) {
            mWebView.loadUrl(initialUrl);
        } else {
            mWebView.loadUrl("file:///android_asset/offline.html");
        }

        // Started after the first loadUrl so their reload checks have a current URL to inspect.
        fetchGaidThenReloadIfNeeded();
        fetchAdidThenReloadIfNeeded();

        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimetype);
            // Forwarding the WebView's cookies and user agent lets DownloadManager fetch files
            // that need the page's session.
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimetype));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
        });

        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(() -> {
                    // Reloads only while an asset page such as offline.html is showing, so a
                    // network becoming available does not interrupt a loaded site.
                    if (mWebView.getUrl() != null && mWebView.getUrl().startsWith("file:///android_asset")) {
                        mWebView.loadUrl(enrichUrlForS2S(targetUrl));
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                // Network callbacks arrive off the main thread, so the WebView is touched only
                // inside runOnUiThread.
                runOnUiThread(() -> {
                    if (mWebView.getUrl() != null) {
                        mWebView.loadUrl("file:///android_asset/offline.html");
                    }
                });
            }
        };

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registered with the default network, so a switch such as Wi-Fi to cellular can fire
        // onLost and then onAvailable, showing the offline page and then reloading the target.
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        // Any non-null intent without a "u" extra sets targetUrl to null, so the reload below
        // falls back to the register page.
        targetUrl = (intent != null) ? intent.getStringExtra("u") : targetUrl;

        handleIntentDeeplink(intent);

        if (mWebView != null) {
            mWebView.loadUrl(enrichUrlForS2S(targetUrl));
        }
    }

    private void handleIntentDeeplink(Intent intent) {
        if (intent == null) return;

        Uri data = intent.getData();
        if (data == null) return;

        // The same URI goes to Adjust for attribution and then to MyApp.handleDeeplink.
        Adjust.processDeeplink(new AdjustDeeplink(data), getApplicationContext());

        MyApp.handleDeeplink(this, data);
    }

    /**
     * Each tracking parameter is appended only when the target lacks it or has it empty, so values
     * already on the URL win. Example: a target ending "?click_id=abc" keeps click_id=abc and
     * gains tracker_id, affiliateCode, ad_app_token, gps_adid and adid. A parameter present but
     * empty, such as "tracker_id=", is appended a second time rather than replaced.
     */
    private String enrichUrlForS2S(String target) {
        if (target == null || target.trim().isEmpty()) target = REGISTER_FALLBACK;
        try {
            Uri t = Uri.parse(target);
            Uri.Builder b = t.buildUpon();

            //若 Deep Link 已携带参数则保留；缺失时用 Prefs 补上
            String tracker = t.getQueryParameter("tracker_id");
            String click   = t.getQueryParameter("click_id");
            String aff     = t.getQueryParameter("affiliateCode");
            String adToken = t.getQueryParameter("ad_app_token");
            String gps     = t.getQueryParameter("gps_adid");
            String adid    = t.getQueryParameter("adid");

            String pTracker = Prefs.getTrackerId(this);
            String pClick   = Prefs.getClickId(this);
            // "adsgle" is handed to Prefs as the default affiliate code.
            String pAff     = Prefs.getAffiliateOrDefault(this, "adsgle");

            if (tracker == null || tracker.isEmpty()) b.appendQueryParameter("tracker_id", pTracker == null ? "" : pTracker);
            if (click   == null || click.isEmpty())   b.appendQueryParameter("click_id",   pClick   == null ? "" : pClick);
            if (aff     == null || aff.isEmpty())     b.appendQueryParameter("affiliateCode", pAff     == null ? "" : pAff);
            if (adToken == null || adToken.isEmpty()) b.appendQueryParameter("ad_app_token", "YOUR_ADJUST_APP_TOKEN");

            if (gps == null || gps.isEmpty()) b.appendQueryParameter("gps_adid", gpsAdid == null ? "" : gpsAdid);
            if (adid == null || adid.isEmpty()) b.appendQueryParameter("adid", adjustAdid == null ? "" : adjustAdid);

            return b.build().toString();
        } catch (Throwable t) {
            String pTracker = Prefs.getTrackerId(this);
            String pClick   = Prefs.getClickId(this);
            String pAff     = Prefs.getAffiliateOrDefault(this, "adsgle");
            return Uri.parse(REGISTER_FALLBACK).buildUpon()
                    .appendQueryParameter("tracker_id", pTracker == null ? "" : pTracker)
                    .appendQueryParameter("click_id", pClick == null ? "" : pClick)
                    .appendQueryParameter("affiliateCode", pAff == null ? "" : pAff)
                    .appendQueryParameter("ad_app_token", "YOUR_ADJUST_APP_TOKEN")
                    .appendQueryParameter("gps_adid", gpsAdid == null ? "" : gpsAdid)
                    .appendQueryParameter("adid", adjustAdid == null ? "" : adjustAdid)
                    .build()
                    .toString();
        }
    }

    private void fetchGaidThenReloadIfNeeded() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // getAdvertisingIdInfo blocks on Google Play services, so it runs on a one-off background
        // thread instead of the UI thread.
        executor.execute(() -> {
            String gaid = null;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                // With limit-ad-tracking on, or on any error, gaid stays null and an empty
                // gps_adid is used.
                if (info != null && !info.isLimitAdTrackingEnabled()) {
                    gaid = info.getId();
                }
            } catch (Throwable ignored) {}
            gpsAdid = gaid;

            runOnUiThread(() -> {
                try {
                    if (mWebView != null && mWebView.getUrl() != null) {
                        Uri cur = Uri.parse(mWebView.getUrl());
                        String g = cur.getQueryParameter("gps_adid");
                        // Reloads only when the current URL has no gps_adid value, a non-empty ID
                        // is now known, and no asset page is showing, so the offline page is not
                        // replaced.
                        if ((g == null || g.isEmpty()) && gpsAdid != null && !gpsAdid.isEmpty() && !mWebView.getUrl().startsWith("file:///android_asset")) {
                            mWebView.loadUrl(enrichUrlForS2S(targetUrl));
                        }
                    }
                } catch (Throwable ignored) {}
            });
        });
        // shutdown lets the queued task finish, then lets the thread end.
        executor.shutdown();
    }

    private void fetchAdidThenReloadIfNeeded() {
        // The Adjust SDK delivers the ID through this listener, which may be called off the UI
        // thread.
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                adjustAdid = adid;
                runOnUiThread(() -> {
                    try {
                        if (mWebView != null && mWebView.getUrl() != null) {
                            Uri cur = Uri.parse(mWebView.getUrl());
                            String a = cur.getQueryParameter("adid");
                            // Same reload conditions as the advertising-ID path, checked against
                            // the adid parameter.
                            if ((a == null || a.isEmpty()) && adjustAdid != null && !adjustAdid.isEmpty() && !mWebView.getUrl().startsWith("file:///android_asset")) {
                                mWebView.loadUrl(enrichUrlForS2S(targetUrl));
                            }
                        }
                    } catch (Throwable ignored) {}
                });
            }
        });
    }

    public static String getUseragent(Context context, String appVersion, String uuid) {
        String webUserAgent;
        try {
            webUserAgent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            webUserAgent = System.getProperty("http.agent");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, length = webUserAgent.length(); i < length; i++) {
            char c = webUserAgent.charAt(i);
            if (c > '\u001f' && c < 127) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        webUserAgent = sb.toString();
        String brand = Build.BRAND;
        String packInfo = String.format("AppShellVer:%s UUID/%s", appVersion, uuid);
        webUserAgent = webUserAgent.replace("; wv", "; xx-xx");
        return String.format("%s/%s %s", webUserAgent, brand, packInfo);
    }

    /**
     * Only Wi-Fi, cellular, Ethernet or VPN transports count as online; any other transport
     * returns false, and internet reachability is not checked.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        Network currentNetwork = connectivityManager.getActiveNetwork();
        if (currentNetwork == null) return false;
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(currentNetwork);
        return capabilities != null && (
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        );
    }

    @Override
    public void onBackPressed() {
        // Back steps through WebView history first and leaves the activity only when there is
        // none.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the callback registered in onCreate, so network changes stop reaching this
        // activity after it is destroyed.
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
        }
        mWebView.destroy();
    }
}
