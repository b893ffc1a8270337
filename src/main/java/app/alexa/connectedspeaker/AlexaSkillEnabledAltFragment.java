/*
 * Supplies the resources for a variant of the skill screen. It differs from
 * AlexaSkillEnabledFragment only in its title, first message and second message, and shares that
 * class's start action, image, heading and enabled done menu.
 */
package app.alexa.connectedspeaker;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

/**
 * This shows an alternate enabled fragment for Alexa connected speaker
 */
public class AlexaSkillEnabledAltFragment extends AlexaSkillFragment {

    /**
     * Returns the same action string as AlexaSkillEnabledFragment, so both variants report one
     * start action.
     */
    @Override
    protected String getStartAction() {
        return "AlexaConnectedSpeakerSkillEnabledFragment";
    }

    @Override
    protected int getTitleResId() {
        return StringResourceIds.alexa_skill_title_alt;
    }

    @Override
    protected int getImageResId() {
        return ResourceIds.alexa_skill_image;
    }

    @Override
    protected int getFirstMessageResId() {
        return StringResourceIds.alexa_skill_enabled_alt_first_message;
    }

    /**
     * The heading string is reused as the second message, so the heading view and the
     * second-message view show the same text.
     */
    @Override
    protected int getSecondMessageResId() {
        return StringResourceIds.alexa_skill_heading;
    }

    @Override
    protected int getHeadingResId() {
        return StringResourceIds.alexa_skill_heading;
    }

    @Override
    protected boolean isDoneMenuEnabled() {
        return true;
    }
}
