package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import com.solrovia.garrabex.data.IPhilipsCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.philips.PhilipsApiServer;

/**
 * App version check: PhilipsSdk registers the app, signs on, keeps the token and asks
 * the version service (stand-in on 127.0.0.1) whether a newer app exists; it also checks a new
 * speaker name.
 */
@RunWith(RobolectricTestRunner.class)
public class PhilipsSdkTest {

    private PhilipsApiServer server;
    private Application app;

    /** Waits for the one answer the SDK gives a check. */
    private static class Answer implements IPhilipsCallback {
        final CountDownLatch done = new CountDownLatch(1);
        Object result;
        Exception error;

        @Override public void onError(Exception error) { this.error = error; done.countDown(); }

        @Override public void onSuccess(Object object) { result = object; done.countDown(); }

        Object await() throws InterruptedException {
            assertEquals("no answer", true, done.await(10, TimeUnit.SECONDS));
            assertNull(error);
            return result;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new PhilipsApiServer();
        System.setProperty("garrabex.philips.api_url", server.getBaseUrl());
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "phone-1");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("garrabex.philips.api_url");
    }

    @Test
    public void olderAppLearnsOfAnUpdateAndKeepsItsToken() throws Exception {
        Answer answer = new Answer();
        new PhilipsSdk(app, "1.9.0").startChecks(answer);
        assertEquals(Boolean.TRUE, answer.await());
        assertNotNull(app.getSharedPreferences("com.solrovia.garrabex.philips_token", 0).getString("Authtoken", null));

        // The stored token is used again: no new registration is needed.
        Answer again = new Answer();
        new PhilipsSdk(app, "8.7.2.1500").startChecks(again);
        assertEquals(Boolean.FALSE, again.await());
    }

    @Test
    public void speakerNamesAreCheckedForCompliance() throws Exception {
        PhilipsSdk sdk = new PhilipsSdk(app, "8.7.2.1500");
        Answer upToDate = new Answer();
        sdk.startChecks(upToDate);
        assertEquals(Boolean.FALSE, upToDate.await());

        Answer clean = new Answer();
        sdk.checkStringCompliance("Living Room", clean);
        assertEquals(Boolean.TRUE, clean.await());
        Answer blocked = new Answer();
        sdk.checkStringCompliance("Offensive name", blocked);
        assertEquals(Boolean.FALSE, blocked.await());
    }
}
