/*
 * Configures the skill screen for settings. It has no done menu, so the base class skips the
 * options menu and reports the screen as toggled. Its action bar shows the selected name of the
 * DeviceGroup from the arguments, and falls back to the skill title resource when no device was
 * passed.
 */
package app.alexa.connectedspeaker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.StringResourceIds;

/**
 * This shows the settings fragment for the Alexa connected speaker skill.
 */

public class AlexaSkillSettingsFragment extends AlexaSkillFragment {

    @Override
    protected CharSequence getActionBarTitle() {
        return (mDevice != null) ? mDevice.getSelectedName() : super.getActionBarTitle();
    }

    @Override
    protected String getStartAction() {
        return "AlexaConnectedSpeakerSkillSettingsFragment";
    }

    @Override
    protected int getTitleResId() {
        return StringResourceIds.alexa_skill_title;
    }

    @Override
    protected int getImageResId() {
        return ResourceIds.alexa_skill_image;
    }

    @Override
    protected int getFirstMessageResId() {
        return StringResourceIds.alexa_skill_settings_first_message;
    }

    @Override
    protected int getSecondMessageResId() {
        return StringResourceIds.alexa_skill_heading;
    }

    @Override
    protected int getHeadingResId() {
        return StringResourceIds.alexa_skill_settings_heading;
    }

    /**
     * Returning false also makes the base class's getLocalBroadcastManager return true.
     */
    @Override
    protected boolean isDoneMenuEnabled() {
        return false;
    }
}
