/*
 * Shows a full-screen WebView that opens the URL passed in the "u" extra, with attribution query
 * parameters added for server-to-server use. These come from Prefs, plus the advertising ID and
 * the Adjust device ID. Both IDs arrive asynchronously. The page usually loads first with them
 * empty, and each fetch reloads it once its ID is known and the current URL lacks it. A
 * default-network callback swaps between the remote page and a bundled offline page as
 * connectivity changes, and onDestroy unregisters it. Page script can reach JSAndroid as
 * "Android", downloads go to DownloadManager, and link navigation stays inside the WebView.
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
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnAdidReadListener;
import com.lanritor.jslot.utils.Prefs;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingActivity extends AppCompatActivity {
    /**
     * This is the raw "u" extra and may be null. Every reload rebuilds from this value rather than
     * from the enriched URL, so the added parameters never pile up across reloads.
     */
    private String targetUrl = "";
    private static final String REGISTER_FALLBACK = "https://www.app-portal.example/m/register";
    public WebView mWebView;
    /**
     * Kept in a field so onDestroy can unregister the same callback instance.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Both IDs are volatile because background fetch threads write them while the UI thread reads
     * them in enrichUrlForS2S.
     */
    private volatile String gpsAdid; // cached GAID (only when user enabled ads tracking)
    private volatile String adjustAdid; // cached Adjust ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the framework throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_setting);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // setSupportActionBar has just installed the toolbar, so this is expected to be non-null;
        // requireNonNull makes a failure throw here instead of later.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Intent callingIntent = getIntent();
        // getStringExtra returns null when the extra is missing; enrichUrlForS2S then falls back
        // to REGISTER_FALLBACK.
        targetUrl = callingIntent != null ? callingIntent.getStringExtra("u") : null;
        mWebView = findViewById(R.id.webview);
        final WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        String version = "";
        try {
            // The version name goes into the user agent. If the lookup fails it stays empty.
            version = getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A new UUID is made each time the activity is created, so each opening of this screen
        // sends a different identifier in its user agent.
        String uuid = UUID.randomUUID().toString();
        settings.setUserAgentString(getUseragent(getApplicationContext(), version, uuid));
        mWebView.addJavascriptInterface(new JSAndroid(this, true), "Android");

        mWebView.setWebViewClient(new HelloWebViewClient());
        // Built before the ID fetches start, so on a first load gps_adid and adid are normally
        // empty.
        String initialUrl = enrichUrlForS2S(targetUrl);

        // With no usable transport the offline asset is shown, and the network callback swaps in
        // the real page once a network appears.
        if (isNetworkAvailable()) {
            mWebView.loadUrl(initialUrl);
        } else {
            mWebView.loadUrl("file:///android_asset/offline.html");
        }
        fetchGaidThenReloadIfNeeded();
        fetchAdidThenReloadIfNeeded();

        // The cookie and user agent are forwarded so the download request carries the same session
        // as the page. The file lands in the public Downloads folder under a name guessed from the
        // URL, Content-Disposition and MIME type.
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setMimeType(mimeType);
            request.addRequestHeader("cookie", CookieManager.getInstance().getCookie(url));
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading file...");
            request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
            DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            dm.enqueue(request);
            Toast.makeText(getApplicationContext(), "Downloading File", Toast.LENGTH_LONG).show();
        });

        // Register network callback: load the page again over the offline page when a network is available, show the offline page when it is lost
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                runOnUiThread(() -> {
                    // Only the bundled offline page is replaced. A remote page already on screen
                    // is left as it is. The URL is rebuilt so any IDs cached since then are
                    // included.
                    if (mWebView.getUrl() != null && mWebView.getUrl().startsWith("file:///android_asset")) {
                        mWebView.loadUrl(enrichUrlForS2S(targetUrl));
                    }
                });
            }
            @Override
            public void onLost(Network network) {
                runOnUiThread(() -> {
                    // A null URL means nothing has loaded yet, so the first load is not
                    // pre-empted. Any page that is loaded, remote or not, is replaced.
                    if (mWebView.getUrl() != null)
                        mWebView.loadUrl("file:///android_asset/offline.html");
                });
            }
        };
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // registerDefaultNetworkCallback needs API 24 or higher.
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    /**
     * Adds deep link / Adjust related query parameters so backend can
     * use them for server-to-server requests.
     * Parameters (appended if missing):
     *  - tracker_id
     *  - click_id
     *  - affiliateCode
     *  - ad_app_token (static Adjust app token)
     *  - gps_adid
     *  - adid
     */
    private String enrichUrlForS2S(String original) {
        // A null or blank URL uses REGISTER_FALLBACK. Parameters already present with a value are
        // kept, and each missing or empty one is appended. Example: ".../p?click_id=abc" with
        // stored tracker "t1" and no IDs yet becomes
        // ".../p?click_id=abc&tracker_id=t1&affiliateCode=…&ad_app_token=…&gps_adid=&adid=".
        String base = (original == null || original.trim().isEmpty()) ? REGISTER_FALLBACK : original;
        try {
            Uri uri = Uri.parse(base);
            Uri.Builder b = uri.buildUpon();
            String tracker = uri.getQueryParameter("tracker_id");
            String clickId = uri.getQueryParameter("click_id");
            String affiliate = uri.getQueryParameter("affiliateCode");
            String adAppToken = uri.getQueryParameter("ad_app_token");
            String gpsAdidParam = uri.getQueryParameter("gps_adid");
            String adidParam = uri.getQueryParameter("adid");

            // Read persisted values (if not already in the URL)
            String storedTracker = Prefs.getTrackerId(this);
            String storedClickId = Prefs.getClickId(this);
            // Uses the same default affiliate as MyApp and WelcomeActivity, so affiliateCode
            // carries a value even when no deep link has provided one.
            String storedAffiliate = Prefs.getAffiliateOrDefault(this, "adsgle");

            if (tracker == null || tracker.isEmpty()) {
                b.appendQueryParameter("tracker_id", storedTracker != null ? storedTracker : "");
            }
            if (clickId == null || clickId.isEmpty()) {
                b.appendQueryParameter("click_id", storedClickId != null ? storedClickId : "");
            }
            if (affiliate == null || affiliate.isEmpty()) {
                b.appendQueryParameter("affiliateCode", storedAffiliate != null ? storedAffiliate : "");
            }
            if (adAppToken == null || adAppToken.isEmpty()) {
                b.appendQueryParameter("ad_app_token", "YOUR_ADJUST_APP_TOKEN");
            }
            if (gpsAdidParam == null || gpsAdidParam.isEmpty()) {
                // Use cached GAID (fetched asynchronously; the page is reloaded once it arrives)
                b.appendQueryParameter("gps_adid", gpsAdid != null ? gpsAdid : "");
            }
            if (adidParam == null || adidParam.isEmpty()) {
                b.appendQueryParameter("adid", adjustAdid != null ? adjustAdid : "");
            }
            return b.build().toString();
        } catch (Throwable t) {
            // Fallback: construct default URL with query params
            String storedTracker = Prefs.getTrackerId(this);
            String storedClickId = Prefs.getClickId(this);
            String storedAffiliate = Prefs.getAffiliateOrDefault(this, "adsgle");
            // This path ignores the original URL entirely and appends all six parameters to the
            // fallback address without checking for existing ones.
            return Uri.parse(REGISTER_FALLBACK).buildUpon()
                    .appendQueryParameter("tracker_id", storedTracker != null ? storedTracker : "")
                    .appendQueryParameter("click_id", storedClickId != null ? storedClickId : "")
                    .appendQueryParameter("affiliateCode", storedAffiliate != null ? storedAffiliate : "")
                    .appendQueryParameter("ad_app_token", "YOUR_ADJUST_APP_TOKEN")
                    .appendQueryParameter("gps_adid", gpsAdid != null ? gpsAdid : "")
                    .appendQueryParameter("adid", adjustAdid != null ? adjustAdid : "")
                    .build().toString();
        }
    }

    /**
     * getAdvertisingIdInfo blocks, so it runs on a single-use background thread. shutdown lets
     * that one queued task finish and then lets the thread end. Any failure, or ad tracking being
     * limited, leaves gpsAdid null, and then no reload happens.
     */
    private void fetchGaidThenReloadIfNeeded() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                if (info != null && !info.isLimitAdTrackingEnabled()) {
                    gpsAdid = info.getId();
                } else {
                    gpsAdid = null; // no info or ad tracking limited
                }
            } catch (Throwable e) {
                gpsAdid = null;
            }
            runOnUiThread(() -> {
                try {
                    if (mWebView != null && mWebView.getUrl() != null) {
                        Uri current = Uri.parse(mWebView.getUrl());
                        String existing = current.getQueryParameter("gps_adid");
                        // A reload happens only when three things hold: the page is remote, its
                        // gps_adid value is missing or empty (as on the first enriched load), and
                        // a GAID was obtained. After the reload the URL carries the ID, so this
                        // check would not reload again.
                        if ((existing == null || existing.isEmpty()) && gpsAdid != null && !gpsAdid.isEmpty() && !mWebView.getUrl().startsWith("file:///android_asset")) {
                            // Reload with enriched AdID
                            mWebView.loadUrl(enrichUrlForS2S(targetUrl));
                        }
                    }
                } catch (Throwable ignored) {}
            });
        });
        executor.shutdown();
    }

    /**
     * Mirrors the GAID path for the Adjust device ID. Because enrichUrlForS2S reads both cached
     * fields, whichever ID arrives second triggers a reload that carries both.
     */
    private void fetchAdidThenReloadIfNeeded() {
        Adjust.getAdid(new OnAdidReadListener() {
            @Override
            public void onAdidRead(String adid) {
                adjustAdid = adid;
                runOnUiThread(() -> {
                    try {
                        if (mWebView != null && mWebView.getUrl() != null) {
                            Uri current = Uri.parse(mWebView.getUrl());
                            String existing = current.getQueryParameter("adid");
                            if ((existing == null || existing.isEmpty()) && adjustAdid != null && !adjustAdid.isEmpty() && !mWebView.getUrl().startsWith("file:///android_asset")) {
                                mWebView.loadUrl(enrichUrlForS2S(targetUrl));
                            }
                        }
                    } catch (Throwable ignored) {}
                });
            }
        });
    }

    /**
     * The WebView loads every requested URL itself and returns true, so navigation never leaves it
     * and each page adds to the history that onBackPressed walks.
     */
    private static class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }
    }

    public static String getUseragent(Context context, String version, String uuid) {
        String useragent = "";
        try {
            useragent = WebSettings.getDefaultUserAgent(context);
        } catch (Exception e) {
            useragent = System.getProperty("http.agent");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0, length = useragent.length(); i < length; i++) {
            char c = useragent.charAt(i);
            if (c > 0x1f && c < 0x7f) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        useragent = sb.toString().replace("; wv", "; xx-xx");
        useragent = String.format("%s/%s AppShellVer:%s UUID/%s", useragent, Build.BRAND, version, uuid);
        return useragent;
    }

    /**
     * Returns true only when the active network uses Wi-Fi, cellular, Ethernet or VPN transport.
     * It does not check that the network actually reaches the internet.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) return false;
        NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
        if (nc == null) return false;
        return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's history and closes the activity only when there is
        // nothing left to go back to.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the callback from firing runOnUiThread against a WebView that is
        // about to be destroyed.
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            cm.unregisterNetworkCallback(networkCallback);
        }
        mWebView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen outright instead of going back in the WebView's
        // history.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
