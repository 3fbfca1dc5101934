/*
 * Tests AdvertisingIdHelper.fetchId, which answers asynchronously through a Callback with an id
 * and two flags. Each call becomes a blocking wait on a queue, and the test's own hook runs inside
 * onResult on the helper's worker thread, which is where a static mock of Play services must be
 * opened and closed. The results show the fallback order: the Play services id, then the Android
 * id, then an unknown id.
 */
package com.lanritor.jslot.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mockStatic;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Calls fetchId and waits for its answer: [id, isGaid, limitAdTracking], or [error]. */
    private List<Object> fetch(Consumer<String> onResult) throws InterruptedException {
        // Callbacks come from another thread, so answers pass through a thread-safe queue.
        BlockingQueue<List<Object>> answers = new LinkedBlockingQueue<>();
        AdvertisingIdHelper.fetchId(app, new AdvertisingIdHelper.Callback() {
            @Override
            public void onResult(String id, boolean isGaid, boolean limitAdTracking) {
                onResult.accept(id);
                answers.add(Arrays.asList(id, isGaid, limitAdTracking));
            }

            @Override
            public void onError(Throwable t) {
                answers.add(Arrays.asList(t));
            }
        });
        // poll gives null after ten seconds without an answer, so a missing callback fails the
        // comparison instead of hanging.
        return answers.poll(10, TimeUnit.SECONDS);
    }

    private List<Object> fetch() throws InterruptedException {
        return fetch(id -> { });
    }

    @Test
    public void answersGaidWithItsFlagElseAndroidIdOrUnknownWithSerial() throws Exception {
        AdvertisingIdClient.Info[] info = new AdvertisingIdClient.Info[1];
        // One-element arrays let the lambdas below store and change values that captured locals
        // could not be reassigned to.
        MockedStatic<?>[] client = new MockedStatic<?>[1];
        // Play services answers on fetchId's worker thread: the mock is opened there.
        fetch(id -> {
            client[0] = mockStatic(AdvertisingIdClient.class);
            // thenAnswer reads info[0] at each call, so the steps below change the answer without
            // restubbing.
            client[0].when(() -> AdvertisingIdClient.getAdvertisingIdInfo(any())).thenAnswer(call -> info[0]);
        });
        try {
            info[0] = new AdvertisingIdClient.Info("gaid-1", true);
            // The flags come back as isGaid and then limitAdTracking, both true here.
            assertEquals(Arrays.asList("gaid-1", true, true), fetch());
            info[0] = new AdvertisingIdClient.Info("0000-0000", false);
            // This Info is passed over for the fallback; with no Android id set yet, the answer is
            // unknown- plus Build.SERIAL.
            assertEquals(Arrays.asList("unknown-" + Build.SERIAL, false, false), fetch());
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
            // Once an Android id exists it is preferred over the unknown form.
            assertEquals(Arrays.asList("aid-1", false, false), fetch());
        } finally {
            // The mock is closed on the worker thread where it was opened and is active.
            fetch(id -> client[0].close());
        }
    }

    @Test
    public void onErrorFallsBackToAndroidIdOrUnknownAndReportsOnlyASecondFailure() throws Exception {
        // Play services is not on this machine: the lookup throws.
        assertEquals(Arrays.asList("unknown", false, false), fetch());
        // After the lookup fails, a set Android id is answered instead of unknown.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "aid-1");
        assertEquals(Arrays.asList("aid-1", false, false), fetch());

        RuntimeException failure = new RuntimeException("callback failed");
        // Here the lookup fails and the fallback's onResult throws; that second failure reaches
        // onError as the same instance.
        List<Object> answer = fetch(id -> {
            throw failure;
        });
        assertSame(failure, answer.get(0));
    }
}
