/*
 * Fills the shared skill-screen layout with the enabled-state title, image, heading and two
 * messages, and turns on the done menu. With the done menu on, AlexaSkillFragment inflates that
 * menu, answers its item with a broadcast that pops back to the "AlexaFragment" tag, and reports
 * the screen as not toggled.
 */
package app.alexa.connectedspeaker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * This shows the enabled fragment for Alexa connected speaker
 */
public class AlexaSkillEnabledFragment extends AlexaSkillFragment {

    @Override
    protected String getStartAction() {
        return "AlexaConnectedSpeakerSkillEnabledFragment";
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
        return StringResourceIds.alexa_skill_enabled_first_message;
    }

    @Override
    protected int getSecondMessageResId() {
        return StringResourceIds.alexa_skill_enabled_second_message;
    }

    @Override
    protected int getHeadingResId() {
        return StringResourceIds.alexa_skill_heading;
    }


    /**
     * Returning true also makes the base class's getLocalBroadcastManager and isToggled return
     * false for this screen.
     */
    @Override
    protected boolean isDoneMenuEnabled() {
        return true;
    }
}
