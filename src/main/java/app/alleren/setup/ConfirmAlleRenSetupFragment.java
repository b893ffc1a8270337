/*
 * Confirmation screen built on the speaker-list base, showing an image for the selected group and
 * the speaker list in confirm mode. createContentView adds a confirm button that saves the
 * selected group's state on setupViewModel and then broadcasts the setting-up action. The other
 * overrides supply the layout, theme, texts, a fixed speaker type and a data key.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solrovia.garrabex.ApplicationSingleton.PaddingSide;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import app.ui3.SoundbarUtils;

public class ConfirmAlleRenSetupFragment extends AbsAlleRenSpeakerListFragment {
    private androidx.localbroadcastmanager.content.LocalBroadcastManager mNavigator;

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.confirmLayout;
    }

    @Override
    protected String getHeaderText() {
        // A colon is added after the header text from the resource.
        return getString(StringResourceIds.confirmHeader) + ":";
    }

    @Override
    protected int getHeaderImageResource() {
        // The header image follows the group currently selected in setupViewModel.
        return SoundbarUtils.getSetupResId(setupViewModel.getSelectedGroup());
    }

    @Override
    protected SetupListMode getListMode() {
        return SetupListMode.CONFIRM_SETUP_LIST;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.confirmTheme;
    }

    @Override
    protected SpeakerType getCurrentSpeakerType() {
        // Always returns LEFT_SURROUND, whatever group is selected.
        return SpeakerType.LEFT_SURROUND;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.confirmSubtitle);
    }

    @Override
    protected String getDataKey() {
        return "ConfirmAlleRenSetupFragment";
    }

    @Override
    protected PaddingSide getCheckMode() {
        return PaddingSide.ALL;
    }

    @Override
    protected View createContentView(Context context, ViewGroup container,
                                     Bundle savedInstanceState) {
        View view = super.createContentView(context, container, savedInstanceState);
        Button confirmButton = view.findViewById(ViewIds.confirmButton);
        confirmButton.setText(getString(StringResourceIds.confirmButtonText));
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current selection is read and passed back, so the group state is saved
                // before the navigation broadcast goes out.
                setupViewModel.updateGroupState(setupViewModel.getSelectedGroup());
                mNavigator.sendBroadcast(new Intent("com.solrovia.garrabex.alleren.action.home_theater_setting_up"));
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach comes before view creation, so the confirm button's handler always finds the
        // manager set.
        this.mNavigator = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }
}
