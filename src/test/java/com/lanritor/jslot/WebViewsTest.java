/*
 * Runs each shared web view behaviour against both MainActivity and SettingActivity, listed in
 * BOTH, so a change made to only one of them fails here. The activities are driven through
 * Robolectric shadows: networks are cleared or the registered network callback is called by hand,
 * the download listener is fired with a fixed file, and the advertising-id lookup is redirected to
 * a worker the test controls. Loaded URLs are compared against PAGE with the identifiers the
 * activities append.
 */
package com.lanritor.jslot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.OnAdidReadListener;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** What MainActivity and SettingActivity share: offline page, Back, downloads, network changes, ad ids. */
@RunWith(RobolectricTestRunner.class)
public class WebViewsTest {
    private static final String PAGE = "https://www.app-portal.example/m/home?affiliateCode=a1";
    /**
     * PAGE with tracker, click and Adjust token parameters appended while no ids are stored;
     * advertising ids follow it, so tests compare by prefix or append them.
     */
    private static final String ENRICHED = "https://www.app-portal.example/m/home?affiliateCode=a1&tracker_id=&click_id="
            + "&ad_app_token=YOUR_ADJUST_APP_TOKEN";
    private static final String OFFLINE = "file:///android_asset/offline.html";
    private static final List<Class<? extends Activity>> BOTH = Arrays.asList(MainActivity.class, SettingActivity.class);

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * First loads in these tests show the page rather than the offline file, so this manager
     * starts with a network; clearAllNetworks takes it away.
     */
    private final ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);

    private static ActivityController<? extends Activity> open(Class<? extends Activity> activity) {
        return Robolectric.buildActivity(activity, new Intent().putExtra("u", PAGE)).setup();
    }

    /** Opens the activity with the advertising-id lookup that it starts handed to worker. */
    private static ActivityController<? extends Activity> open(Class<? extends Activity> activity, ExecutorService worker) {
        // CALLS_REAL_METHODS keeps the other Executors methods real; only newSingleThreadExecutor
        // is redirected, and only while the activity is created inside this block.
        try (MockedStatic<Executors> executors = mockStatic(Executors.class, CALLS_REAL_METHODS)) {
            executors.when(Executors::newSingleThreadExecutor).thenReturn(worker);
            return open(activity);
        }
    }

    private static WebView webView(ActivityController<? extends Activity> controller) {
        return controller.get().findViewById(R.id.webview);
    }

    @Test
    public void showsOfflinePageWithoutNetworkAndBackGoesBackBeforeLeaving() {
        // With no network at creation, both activities load the offline asset instead of the page.
        shadowOf(connectivity).clearAllNetworks();
        for (Class<? extends Activity> activity : BOTH) {
            // The advertising-id lookup is left out here.
            ActivityController<? extends Activity> controller = open(activity, mock(ExecutorService.class));
            WebView web = webView(controller);
            assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());

            // Back first steps back in web history when there is any, and finishes the activity
            // only when there is none.
            shadowOf(web).setCanGoBack(true);
            controller.get().onBackPressed();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            assertFalse(controller.get().isFinishing());
            shadowOf(web).setCanGoBack(false);
            controller.get().onBackPressed();
            assertTrue(controller.get().isFinishing());
        }
    }

    @Test
    public void downloadIsQueuedWithCookieUserAgentAndName() {
        String url = "https://www.app-portal.example/files/app.apk";
        // The cookie stored for the download URL must go out with the request as its cookie
        // header.
        CookieManager.getInstance().setCookie(url, "session=1");
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        for (int i = 0; i < BOTH.size(); i++) {
            // Arguments are url, user agent, content disposition, MIME type and length; title and
            // file name come from the disposition's filename.
            shadowOf(webView(open(BOTH.get(i)))).getDownloadListener().onDownloadStart(url, "agent/1",
                    "attachment; filename=\"app.apk\"", "application/vnd.android.package-archive", 10);
            // Request and toast counts accumulate across the loop, so index i is this activity's
            // request.
            assertEquals(i + 1, shadowOf(downloads).getRequestCount());
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(i));
            // Header order is part of the check: cookie comes before User-Agent.
            assertEquals(Arrays.asList(Pair.create("cookie", "session=1"), Pair.create("User-Agent", "agent/1")),
                    request.getRequestHeaders());
            assertEquals("app.apk", request.getTitle());
            assertEquals(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED, request.getNotificationVisibility());
            // The file goes to the public Download folder under the disposition's name.
            assertTrue(request.getDestination().getPath().endsWith("/Download/app.apk"));
            assertEquals(i + 1, ShadowToast.shownToastCount());
            assertEquals("Downloading File", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void lostNetworkShowsOfflinePageAndNewOneLoadsPageAgainOverIt() {
        for (Class<? extends Activity> activity : BOTH) {
            ActivityController<? extends Activity> controller = open(activity);
            WebView web = webView(controller);
            // Takes the first registered network callback, to be called by hand below instead of
            // through real connectivity changes.
            ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

            web.loadUrl("https://www.app-portal.example/m/other");
            // A network arriving while a page is shown leaves it alone: the URL stays the one
            // loaded by hand.
            callback.onAvailable(null);
            assertEquals("https://www.app-portal.example/m/other", shadowOf(web).getLastLoadedUrl());
            callback.onLost(null);
            // Losing the network swaps in the offline page.
            assertEquals(OFFLINE, shadowOf(web).getLastLoadedUrl());
            callback.onAvailable(null);
            // A new network after that reloads the enriched start URL, not the page shown before
            // the loss.
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(ENRICHED));
            controller.destroy();
        }
    }

    /** Opens the activity while Play services answers info on the worker thread and Adjust answers adid. */
    private static String loadedWithAdIds(Class<? extends Activity> activity, AdvertisingIdClient.Info info) {
        // The mock executor runs each task on a new thread and joins it, so the lookup runs off
        // the test thread yet is done before execute returns.
        ExecutorService worker = mock(ExecutorService.class);
        doAnswer(call -> {
            Thread thread = new Thread(() -> {
                // The static mock is opened inside that thread because Mockito static mocks apply
                // only on the thread that creates them.
                try (MockedStatic<AdvertisingIdClient> client = mockStatic(AdvertisingIdClient.class)) {
                    client.when(() -> AdvertisingIdClient.getAdvertisingIdInfo(any())).thenReturn(info);
                    call.<Runnable>getArgument(0).run();
                }
            });
            thread.start();
            thread.join();
            return null;
        }).when(worker).execute(any());
        // Adjust is mocked so the adid request can be captured and answered by hand.
        try (MockedStatic<Adjust> adjust = mockStatic(Adjust.class)) {
            WebView web = webView(open(activity, worker));
            ArgumentCaptor<OnAdidReadListener> listener = ArgumentCaptor.forClass(OnAdidReadListener.class);
            adjust.verify(() -> Adjust.getAdid(listener.capture()));
            // The adid answer comes after the advertising id, so the URL read next is the last one
            // loaded once both are in.
            listener.getValue().onAdidRead("adid-1");
            return shadowOf(web).getLastLoadedUrl();
        }
    }

    @Test
    public void advertisingIdsArriveAndPageIsReloadedWithThem() {
        for (Class<? extends Activity> activity : BOTH) {
            // With limitAdTracking false, the Play services id is sent as gps_adid.
            assertEquals(ENRICHED + "&gps_adid=gaid-1&adid=adid-1",
                    loadedWithAdIds(activity, new AdvertisingIdClient.Info("gaid-1", false)));
            // With limitAdTracking true, gps_adid stays empty while Adjust's adid is still sent.
            assertEquals(ENRICHED + "&gps_adid=&adid=adid-1",
                    loadedWithAdIds(activity, new AdvertisingIdClient.Info("gaid-1", true)));
        }
        shadowOf(connectivity).clearAllNetworks();
        for (Class<? extends Activity> activity : BOTH) {
            // Offline, the ids still arrive but the page stays the offline file.
            assertEquals(OFFLINE, loadedWithAdIds(activity, new AdvertisingIdClient.Info("gaid-1", false)));
        }
    }
}
