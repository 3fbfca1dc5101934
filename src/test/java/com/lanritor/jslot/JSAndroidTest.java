/*
 * Checks the JavaScript bridge that the activities register under the name Android: which activity
 * may open a second web view, how named page events become Adjust events, and how a login changes
 * what the next launch opens. Each test builds a real activity in Robolectric, takes the bridge
 * from its web view's shadow, and calls bridge methods directly as a page script would.
 */
package com.lanritor.jslot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.times;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.lanritor.jslot.utils.EventTokens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JSAndroidTest {

    /** The bridge "Android" as the activity hands it to its page. */
    private static JSAndroid bridge(Activity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        // The cast fails if an object of another type is registered under that name.
        return (JSAndroid) shadowOf(webView).getJavascriptInterface("Android");
    }

    private static MainActivity main() {
        // The extra u carries the page URL the activity loads; a home URL makes this the app's
        // main page.
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("u", "https://www.app-portal.example/m/home")).setup().get();
    }

    @Test
    public void openWebViewOpensSettingFromMainPageOnly() {
        MainActivity main = main();
        bridge(main).openWebView("https://www.app-portal.example/m/deposit");
        // Draining the main looper runs anything the bridge call posted to it before the started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent setting = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), setting.getComponent().getClassName());
        assertEquals("https://www.app-portal.example/m/deposit", setting.getStringExtra("u"));

        // SettingActivity is built from the exact intent MainActivity started, so the second call
        // comes from the page that was opened.
        SettingActivity opened = Robolectric.buildActivity(SettingActivity.class, setting).setup().get();
        bridge(opened).openWebView("https://www.app-portal.example/m/other");
        shadowOf(Looper.getMainLooper()).idle();
        // The same call made from SettingActivity must start nothing.
        assertNull(shadowOf(opened).getNextStartedActivity());
    }

    @Test
    public void eventTrackerSendsMappedEventWithJsonAsCallbackParameters() {
        JSAndroid bridge = bridge(main());
        // Adjust's static methods are mocked only inside this block, so every trackEvent call is
        // captured and none reaches the real SDK.
        try (MockedStatic<Adjust> adjust = mockStatic(Adjust.class)) {
            bridge.eventTracker("deposit", "{\"amount\":\"10\",\"user\":\"u1\"}");
            // Four calls but three expected events: an unknown name sends nothing, while empty or
            // unparseable JSON still sends its event, just without callback parameters.
            bridge.eventTracker("unknown", "{\"amount\":\"10\"}");
            bridge.eventTracker("register", "");
            bridge.eventTracker("withdraw", "{broken");

            ArgumentCaptor<AdjustEvent> events = ArgumentCaptor.forClass(AdjustEvent.class);
            // times(3) fails on any count other than three, so the unknown name must produce no
            // event at all.
            adjust.verify(() -> Adjust.trackEvent(events.capture()), times(3));
            List<AdjustEvent> sent = events.getAllValues();
            assertEquals(EventTokens.DEPOSIT, sent.get(0).getEventToken());
            Map<String, String> parameters = new HashMap<>();
            parameters.put("amount", "10");
            parameters.put("user", "u1");
            // Each top-level JSON field becomes one string callback parameter.
            assertEquals(parameters, sent.get(0).getCallbackParameters());
            assertEquals(EventTokens.REGISTER, sent.get(1).getEventToken());
            assertNull(sent.get(1).getCallbackParameters());
            assertEquals(EventTokens.WITHDRAW, sent.get(2).getEventToken());
            assertNull(sent.get(2).getCallbackParameters());
        }
        // tokenFor answers null for a name it does not map, here the capitalised Login, and for
        // null.
        assertNull(EventTokens.tokenFor("Login"));
        assertNull(EventTokens.tokenFor(null));
    }

    @Test
    public void loginMakesTheNextLaunchOpenTheHomeUrl() {
        // Only the stored state a login leaves matters here: it makes the next WelcomeActivity
        // start MainActivity with the home URL and affiliate code instead of the register URL.
        bridge(main()).eventTracker("login", "{}");
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("https://www.app-portal.example/m/home?affiliateCode=adsgle",
                shadowOf(welcome).getNextStartedActivity().getStringExtra("u"));
    }
}
