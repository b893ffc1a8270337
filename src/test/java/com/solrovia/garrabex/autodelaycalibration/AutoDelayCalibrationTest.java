package com.solrovia.garrabex.autodelaycalibration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.StartScreens;
import com.solrovia.garrabex.directstream.SolroviaRtpSender;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.phone.ShadowBlockingSystemClock;
import stubs.speakers.ShadowMicrophone;
import stubs.speakers.SimulatedSpeakers;

/**
 * From Settings: automatic delay calibration plays its tone on the Living Room, hears it through the phone's
 * microphone and sets the speaker's DSP delay to the delay it found; a tone not heard fails the calibration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowMicrophone.class, ShadowBlockingSystemClock.class})
public class AutoDelayCalibrationTest {

    private final int rtpPort = SolroviaRtpSender.rtpPort;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        StartScreens.prepareStart();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = StartScreens.walkToMainScreen();
    }

    @After
    public void tearDown() {
        StartScreens.stop();
        ShadowMicrophone.leaveRoom();
        SolroviaRtpSender.rtpPort = rtpPort;
    }

    /** The speaker plays 45 ms late; a DSP delay left from before is reset first, so the calibration sets 45 ms. */
    @Test
    public void calibrationSetsTheSpeakersDspDelayToTheDelayHeard() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = SimulatedSpeakers.byName("Living Room");
        livingRoom.settings.put("playbackCommand1", "30");
        SolroviaRtpSender.rtpPort = ShadowMicrophone.inRoomWith(livingRoom, 45);

        startCalibration();

        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains(
                activity.getString(R.string.calibrationSuccessTitle, "Living Room"))));
        assertEquals(45, Integer.parseInt(livingRoom.settings.get("playbackCommand1")), 5);
    }

    /** The microphone is in the Bedroom and hears nothing of the Living Room's tone: the screen fails and offers Retry. */
    @Test
    public void noToneHeardShowsTheFailureWithRetry() throws Exception {
        SimulatedSpeakers.Speaker livingRoom = SimulatedSpeakers.byName("Living Room");
        livingRoom.settings.put("playbackCommand1", "30");
        SolroviaRtpSender.rtpPort = ShadowMicrophone.inRoomWith(SimulatedSpeakers.byName("Bedroom"), 45);

        startCalibration();

        assertTrue(StartScreens.waitFor(() -> StartScreens.visibleTexts(activity).contains(activity.getString(R.string.calibrationFailedTitle))));
        assertTrue(StartScreens.visibleTexts(activity).contains(activity.getString(R.string.retryButtonText)));
        assertEquals("0", livingRoom.settings.get("playbackCommand1"));
    }

    private void startCalibration() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menuSettingsId);
        StartScreens.tapListRow(activity, "SettingsFragment", payload -> String.valueOf(payload).equals("LIST_ITEM_ADVANCED_SETTINGS"));
        StartScreens.tapListRow(activity, "AdvancedSettingsFragment", payload -> Integer.valueOf(13).equals(payload));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AutoDelayCalibrationFragment")));
        shadowOf(activity).clickMenuItem(R.id.menuReset);
        StartScreens.tapListRow(activity, "AutoDelayCalibrationFragment",
                payload -> payload instanceof DeviceGroup && ((DeviceGroup) payload).getName().equals("Living Room"));
        assertTrue(StartScreens.waitFor(() -> StartScreens.topTag(activity).equals("AutoDelayCalibrationProgressFragment")));
        StartScreens.tap(activity, R.id.primaryButton);
        StartScreens.tap(activity, R.id.primaryButton);
    }
}
