package com.solrovia.garrabex.pushnotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.firebase.messaging.RemoteMessage;
import com.solrovia.garrabex.pushnotification.gcm.GarraBexGcmListenerService;
import com.solrovia.garrabex.pushnotification.handler.PushNotificationWebViewActivity;

import kotlin.Pair;
import stubs.push.AwsPushServer;

/**
 * Push notifications, register: a new push token becomes an SNS platform endpoint subscribed to the
 * global, platform and language topics; registering the same token again keeps that endpoint. The app's SNS
 * registration (SnsEndpointManager) against the Cognito/SNS stand-in on 127.0.0.1, reached through the AWS SDK's
 * endpoint setting: a token's endpoint and topic, a changed token and a missing endpoint. A push the messaging
 * service receives is shown as a notification whose tap opens its page.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private static final String GCM_APP = "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:app/GCM/Acme";

    private AwsPushServer aws;
    private Context context;

    @Before
    public void setUp() throws Exception {
        aws = new AwsPushServer();
        System.setProperty("aws.endpointUrl", aws.getBaseUrl());
        context = RuntimeEnvironment.getApplication();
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

    @Test
    public void registersTheTokenAndSubscribesToATopic() {
        String arn = SnsEndpointManager.createEndpoint(context, GCM_APP, "token-1");

        assertNotNull(arn);
        Map<String, String> attributes = aws.getEndpoints().get(arn);
        assertEquals("token-1", attributes.get("Token"));
        // The same token gives back the same endpoint.
        assertEquals(arn, SnsEndpointManager.createEndpoint(context, GCM_APP, "token-1"));

        String topic = "arn:aws:sns:us-west-2:AWS_ACCOUNT_ID:global";
        assertNotNull(SnsEndpointManager.subscribeToTopic(context, topic, "application", arn));
        assertEquals(Collections.singletonList(topic), aws.getTopicsOf(arn));
    }

    @Test
    public void aChangedTokenNeedsAnUpdateAndAMissingEndpointARegistration() {
        String arn = SnsEndpointManager.createEndpoint(context, GCM_APP, "token-1");

        Pair<Boolean, Boolean> same = SnsEndpointManager.isEndpointEnabled(context, arn, "token-1");
        assertFalse(same.getFirst());
        assertFalse(same.getSecond());

        Pair<Boolean, Boolean> changed = SnsEndpointManager.isEndpointEnabled(context, arn, "token-2");
        assertTrue(changed.getFirst());

        SnsEndpointManager.deleteEndpoint(context, arn);
        Pair<Boolean, Boolean> gone = SnsEndpointManager.isEndpointEnabled(context, arn, "token-1");
        assertTrue(gone.getSecond());
    }

    @Test
    public void aReceivedPushIsShownAndItsTapOpensThePage() throws Exception {
        List<Notification> posted = receive("1.2", "launch_internal_webview", "https://127.0.0.1/whats-new", "New speaker features");
        assertEquals("New speaker features", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The user taps the notification: its page opens in a browser tab and the relay screen closes.
        posted.get(0).contentIntent.send();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PushNotificationWebViewActivity.class.getName(), opened.getComponent().getClassName());
        ActivityController<PushNotificationWebViewActivity> page = Robolectric.buildActivity(PushNotificationWebViewActivity.class, opened).setup();
        try {
            Intent view = shadowOf(page.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://127.0.0.1/whats-new", view.getDataString());
            assertTrue(page.get().isFinishing());
        } finally {
            page.pause().stop().destroy();
        }
    }

    @Test
    public void aBrowserPushTapOpensItsPage() throws Exception {
        List<Notification> posted = receive("1.1", "launch_external_browser", "https://127.0.0.1/offer", "Spring offer");
        // The user taps the notification: the page opens in the browser.
        posted.get(0).contentIntent.send();
        ShadowLooper.idleMainLooper();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://127.0.0.1/offer", view.getDataString());
    }

    /** Hands a push to the app's messaging service and returns the one notification it posts. */
    private List<Notification> receive(String version, String action, String url, String description) {
        Map<String, String> data = new HashMap<>();
        data.put("protocol_version", version);
        data.put("action", action);
        data.put("url", url);
        data.put("description", description);
        Robolectric.buildService(GarraBexGcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));

        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        return posted;
    }
}
