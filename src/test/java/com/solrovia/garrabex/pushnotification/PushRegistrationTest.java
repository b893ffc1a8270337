package com.solrovia.garrabex.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.Map;

import stubs.push.AwsPushServer;

/**
 * Job 20 (push notifications, register): a new push token becomes an SNS platform endpoint subscribed to the
 * global, platform and language topics; registering the same token again keeps that endpoint.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private AwsPushServer aws;

    @Before
    public void setUp() throws Exception {
        aws = new AwsPushServer();
        System.setProperty("aws.endpointUrl", aws.getBaseUrl());
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void tearDown() {
        System.clearProperty("aws.endpointUrl");
        aws.stop();
    }

    @Test
    public void aNewTokenIsRegisteredAndSubscribedOnce() {
        PushNotificationManager manager = PushNotificationManager.getInstance(RuntimeEnvironment.getApplication());

        assertTrue(manager.registerEndpoint("token-A", PushNotificationManager.PushPlatform.GCM, false));
        Map<String, Map<String, String>> endpoints = aws.getEndpoints();
        assertEquals(1, endpoints.size());
        String arn = endpoints.keySet().iterator().next();
        assertTrue(arn.contains(":endpoint/GCM/Acme/"));
        assertEquals("token-A", endpoints.get(arn).get("Token"));
        List<String> topics = aws.getTopicsOf(arn);
        assertTrue(topics.contains("arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:global"));
        assertTrue(topics.contains("arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:droid"));

        assertTrue(manager.registerEndpoint("token-A", PushNotificationManager.PushPlatform.GCM, false));
        assertEquals(1, aws.getEndpoints().size());
        assertEquals(topics.size(), aws.getTopicsOf(arn).size());
    }
}
