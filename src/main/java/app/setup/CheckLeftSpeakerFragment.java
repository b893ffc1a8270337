/*
 * Supplies a BindingFragment with the title, text, icon, background and button resources for a
 * speaker-check screen that cannot be dismissed. Its primary action sends a local broadcast with a
 * pop-to-tag action and the tag string RenvoRoCheckLeftSpeakerFragment.
 */
package app.setup;

import android.content.Intent;
import android.view.View;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;

public class CheckLeftSpeakerFragment extends BindingFragment {
    @Override
    protected int getActionBarTitleResId() {
        return StringResourceIds.check_speaker_title;
    }

    @Override
    protected int getBindingVariableId() {
        return StringResourceIds.check_speaker_text;
    }

    @Override
    protected int getIconResId() {
        return ResourceIds.check_speaker_icon;
    }

    @Override
    protected int getBackgroundResId() {
        return ResourceIds.check_speaker_background;
    }

    @Override
    protected int getLayoutResId() {
        return StringResourceIds.check_speaker_button;
    }

    /**
     * Returning false keeps the user on this screen until the primary action is taken.
     */
    @Override
    protected boolean isDismissible() {
        return false;
    }

    @Override
    protected void onPrimaryAction(View view) {
        Intent launchIntent = new Intent();
        launchIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        launchIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "RenvoRoCheckLeftSpeakerFragment");
        getLocalBroadcastManager().sendBroadcast(launchIntent);
    }
}
