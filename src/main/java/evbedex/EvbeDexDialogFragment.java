/*
 * Builds the content of an alert dialog for one of three cases chosen by an int argument: episode
 * details, podcast description, or an unsupported-location notice. onCreate fills the heading,
 * subheading and body text fields inherited from BaseAlertDialogFragment, and the overriding
 * getters below expose them. Each getter returns stored text only for the two detail types and
 * returns empty strings or GONE otherwise, so the notice shows just its message text in the plain
 * alert layout. Pressing OK broadcasts a navigate-back-to-main-menu action.
 */
package evbedex;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.evbedex.models.Episode;

import dialogs.BaseAlertDialogFragment;

/**
 * Dialog to display different types of messages
 */
public class EvbeDexDialogFragment extends BaseAlertDialogFragment {

    /**
     * Values are looked up by ordinal from the arguments bundle, so the order of these constants
     * is part of the contract with whatever builds the bundle; for example, 2 selects
     * PODCAST_DESCRIPTION and any int outside 0 to 2 throws ArrayIndexOutOfBoundsException in
     * onCreate.
     */
    public enum DialogType {
        EPISODE_DETAILS,
        LOCATION_UNSUPPORTED,
        PODCAST_DESCRIPTION
    }

    private DialogType dialogType;

    private Episode episode;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Bundle arguments = getArguments();
        if (arguments != null) {
            dialogType = DialogType.values()[arguments.getInt("com.solrovia.garrabex.evbedex.extra.alert_dialog_type")];
            if (dialogType == DialogType.EPISODE_DETAILS) {
                // The episode arrives serialized. Its title becomes the heading. Its published
                // date becomes the subheading after EvbeDexManager.formatDate reparses it as
                // yyyy-MM-dd, which gives an empty string when parsing fails. Its HTML description
                // is flattened to plain text for the body.
                episode = (Episode)arguments.getSerializable("com.solrovia.garrabex.evbedex.extra.episode_model");
                headingText = episode.getTitle();
                subheadingText = EvbeDexManager.formatDate(episode.getPublishedDate());
                bodyText = Html.fromHtml(episode.getDescription()).toString();
            }
            else if (dialogType == DialogType.PODCAST_DESCRIPTION){
                // A podcast description sets only body and heading, so the subheading stays unset
                // and getSubheadingVisibility hides it.
                bodyText = (String)arguments.getSerializable("com.solrovia.garrabex.evbedex.extra.description");
                headingText = (String)arguments.getSerializable("com.solrovia.garrabex.evbedex.extra.title");
            }
        }
    }

    @Override
    protected boolean retainsOnConfigurationChange() {
        return true;
    }

    @Override
    protected boolean showsIcon() {
        return dialogType == DialogType.EPISODE_DETAILS || dialogType == DialogType.PODCAST_DESCRIPTION;
    }

    @Override
    protected boolean hasExtraLine() {
        return false;
    }

    @Override
    protected int getSecondaryButtonTextId() {
        return 0;
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    @Override
    protected String getMessageText() {
        // LOCATION_UNSUPPORTED is the only type that gets a message, taken from a string resource;
        // the detail types leave it null and use heading, subheading and body instead.
        return dialogType == DialogType.EPISODE_DETAILS || dialogType == DialogType.PODCAST_DESCRIPTION ?
        null : getString(StringResourceIds.evbedex_location_unsupported);
    }

    @Override
    protected String getBodyText() {
        return bodyText != null ? (dialogType == DialogType.EPISODE_DETAILS || dialogType == DialogType.PODCAST_DESCRIPTION ? bodyText : "")
                : "";
    }

    @Override
    protected int getSubheadingVisibility() {
        // Text is shown only when it is non-empty and the type is one of the
        // two detail types.
        return (subheadingText != null && !subheadingText.isEmpty()) ? (dialogType == DialogType.EPISODE_DETAILS || dialogType == DialogType.PODCAST_DESCRIPTION ? View.VISIBLE : View.GONE)
                : View.GONE;
    }

    @Override
    protected String getSubheadingText() {
        return subheadingText != null ? (dialogType == DialogType.EPISODE_DETAILS || dialogType == DialogType.PODCAST_DESCRIPTION ? subheadingText : "")
                : "";
    }

    @Override
    protected int getBodyVisibility() {
        return (bodyText != null && !bodyText.isEmpty()) ? (dialogType == DialogType.EPISODE_DETAILS || dialogType == DialogType.PODCAST_DESCRIPTION ? View.VISIBLE : View.GONE)
                : View.GONE;
    }

    @Override
    protected String getHeadingText() {
        return headingText != null ? (dialogType == DialogType.EPISODE_DETAILS || dialogType == DialogType.PODCAST_DESCRIPTION ? headingText : "")
                : "";
    }

    @Override
    protected int getHeadingVisibility() {
        return (headingText != null && !headingText.isEmpty()) ? (dialogType == DialogType.EPISODE_DETAILS || dialogType == DialogType.PODCAST_DESCRIPTION ? View.VISIBLE : View.GONE)
                : View.GONE;
    }

    @Override
    protected int getLayoutId() {
        // Both detail types share the detail layout; every other type, here only
        // LOCATION_UNSUPPORTED, uses the plain alert layout.
        switch (dialogType) {
            case EPISODE_DETAILS:
            case PODCAST_DESCRIPTION:
                return ResourceIdsSetSeven.alert_dialog_details;
            default:
                return ResourceIdsSetSeven.alert_dialog;
        }
    }

    @Override
    protected boolean showsProgressBar() {
        return false;
    }

    @Override
    protected boolean showsCheckBox() {
        return false;
    }

    @Override
    protected void onSecondaryButtonClicked() {
    }

    @Override
    protected int getPrimaryButtonTextId() {
        return android.R.string.ok;
    }

    @Override
    protected void onPrimaryButtonClicked() {
        // Navigate back to main menu.
        Intent intent = new Intent("com.solrovia.garrabex.evbedex.navigate_back_to_main_menu");
        // broadcastManager is inherited, and any receiver meant to return to the main menu must
        // register this exact action string.
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected boolean showsSecondaryButton() { return false; }

    @Override
    protected void onDialogDismissed() {
    }

    @Override
    protected boolean showsInputField() { return false; }
}
