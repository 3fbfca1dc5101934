/*
 * Drives MainActivity's WebViewClient directly without a page: some image requests are answered
 * from bundled assets with a matching MIME type, others are left to the network, link clicks stay
 * in the same web view, and onPageFinished injects a welcome-image script for some pages and only
 * once. Requests are Mockito mocks that only answer getUrl.
 */
package com.lanritor.jslot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PageAssetsTest {

    private static WebResourceRequest request(String url) {
        // Only getUrl is stubbed; any other request getter the client calls gets Mockito's default
        // of null or false.
        WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        return request;
    }

    @Test
    public void mappedUrlsAreAnsweredFromAssetsAndTheWelcomeImageIsInjectedOnce() throws IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("u", "https://www.app-portal.example/m/home")).setup().get();
        WebView web = main.mWebView;
        WebViewClient client = shadowOf(web).getWebViewClient();

        WebResourceResponse svg = client.shouldInterceptRequest(web,
                request("https://images.294898493.com//TCG_PROD_IMAGES/COUNTRY_FLAG/CIRCLE/US.svg"));
        // A .svg request is answered as image/svg+xml with the bytes of the asset with the same
        // file name.
        assertEquals("image/svg+xml", svg.getMimeType());
        assertArrayEquals(main.getAssets().open("images/US.svg").readAllBytes(), svg.getData().readAllBytes());
        // This .png request is served from a .webp asset with the same base name, so the MIME type
        // follows the asset, not the requested extension; the non-ASCII name must match the asset
        // exactly.
        WebResourceResponse webp = client.shouldInterceptRequest(web, request("https://images.294898493.com/"
                + "mcs-images/announcement/casabrlf2/1753383655270_Popup-CDS-900x1440-alteras-手機版.png"));
        assertEquals("image/webp", webp.getMimeType());
        assertArrayEquals(main.getAssets().open("images/1753383655270_Popup-CDS-900x1440-alteras-手機版.webp").readAllBytes(),
                webp.getData().readAllBytes());
        // Null leaves the request to the WebView: the same file name on another host, or an
        // unmapped path on the image host, is not intercepted.
        assertNull(client.shouldInterceptRequest(web, request("https://www.app-portal.example/recaptcha/US.svg")));
        assertNull(client.shouldInterceptRequest(web, request("https://images.294898493.com/other.png")));

        // True means the client handled the navigation itself, here by loading the URL into the
        // same web view.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.app-portal.example/m/next")));
        assertEquals("https://www.app-portal.example/m/next", shadowOf(web).getLastLoadedUrl());

        client.onPageFinished(web, "https://www.app-portal.example/m/home");
        // Finishing a page on the starting host evaluates no script.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        client.onPageFinished(web, "https://www.game-portal.example/m/home");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("file:///android_asset/images/welcome.webp"));
        // A marker script is evaluated by hand so the next check can tell whether onPageFinished
        // evaluated anything after it.
        web.evaluateJavascript("page", null);
        client.onPageFinished(web, "https://www.game-portal.example/m/games");
        // The marker is still last, so a second page on that host injects nothing.
        assertEquals("page", shadowOf(web).getLastEvaluatedJavascript());
    }
}
