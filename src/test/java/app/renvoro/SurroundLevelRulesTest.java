package app.renvoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import com.solrovia.garrabex.StringResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Surround rear channels, edit level and distance: the rules the level and distance screens apply
 * through SpeakerHelper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SurroundLevelRulesTest {

    @Test
    public void rearLevelsStayWithinTenDecibelsAndTheFrontAcceptsItsMuteValue() {
        assertTrue(SpeakerHelper.isValidLevel(-10, SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE));
        assertTrue(SpeakerHelper.isValidLevel(10, SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE));
        assertFalse(SpeakerHelper.isValidLevel(11, SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE));
        assertTrue(SpeakerHelper.isValidLevel(100, SpeakerType.SPEAKER_TYPE_FRONT_DEVICE));
        assertTrue(SpeakerHelper.isValidLevel(255, SpeakerType.SPEAKER_TYPE_FRONT_DEVICE));
        assertFalse(SpeakerHelper.isValidLevel(101, SpeakerType.SPEAKER_TYPE_FRONT_DEVICE));
        assertFalse(SpeakerHelper.isValidLevel(-1, SpeakerType.SPEAKER_TYPE_FRONT_DEVICE));
    }

    @Test
    public void distanceIsShownInFeetAndMetersRoundedUp() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        String feet = resources.getString(StringResourceIds.feetUnit);
        String meters = resources.getString(StringResourceIds.meterUnit);
        assertEquals("10 " + feet + " (3.1" + meters + ")", SpeakerHelper.formatDistance(10, resources));
        assertEquals("7 " + feet + " (2.2" + meters + ")", SpeakerHelper.formatDistance(7, resources));
    }
}
