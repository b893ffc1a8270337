/*
 * Shows a static connected-speaker tips screen with no listeners or state. It fills the
 * BaseFragment hooks with a title from string resources, the shared alexa theme, its class name as
 * start action and true for getOffset2. Its content view is inflated from a layout.
 */
package app.alexa.connectedspeaker;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

import app.ui.BaseFragment;

/**
 * This fragment  is for connected speaker tips.
 */

public class AlexaConnectedSpeakerTipsFragment extends BaseFragment {

    @Override
    protected CharSequence getActionBarTitle() {
        // The title string is resolved through the resources of the object returned by
        // getDefaultLimit().
        return getDefaultLimit().getResources().getString( StringResourceIds.connected_speaker_tips_title );
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alexa_theme;
    }

    @Override
    protected String getStartAction() {
        return "AlexaConnectedSpeakerTipsFragment";
    }

    @Override
    protected boolean getOffset2 () {
        return true;
    }

    @Override
    protected View createContentView2(Context c, ViewGroup container, Bundle savedInstanceState) {
        // Inflated unattached; nothing in the layout is looked up or wired.
        return ( (LayoutInflater)c.getSystemService( Context.LAYOUT_INFLATER_SERVICE ) ).inflate( ResourceIdsSetOne.connected_speaker_tips_fragment, container, false );
    }

}
