/*
 * Shows the try-again step of home theater setup. It inflates a layout with an icon and a button.
 * The icon comes from the group selected in the SpeakerSelectionViewModel, which is scoped to the
 * activity and shared with other steps such as subwoofer selection. The button broadcasts the
 * setting-up action to restart configuration. A close item in the options menu opens a confirm
 * dialog: confirming broadcasts the intro action, and cancelling only closes the dialog. Whether
 * that dialog is open is saved under "IsDialogShowing", and onCreate reopens it after recreation.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.alleren.setup2.SpeakerSelectionViewModel;
import app.ui.BaseFragment;
import app.ui3.SoundbarUtils;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

/**
 * Home Theater try again step during setup.  Where the user will retry their Home Theater configuration.
 */

public class AlleRenTryAgainFragment extends BaseFragment {
    private ImageView iconView;
    private Button actionButton;

    /**
     * Assigned only in onCreate and only when an activity is present; bindViews reads it when the
     * view is built.
     */
    protected SpeakerSelectionViewModel viewModel;

    private LocalBroadcastManager broadcaster;

    /**
     * True while the confirm dialog is open. Both of its buttons clear it.
     */
    private boolean dialogShowing = false;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onCreate reads back to decide whether to reopen the dialog.
        outState.putBoolean("IsDialogShowing", dialogShowing);
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.tryAgainTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alleRenTheme;
    }

    @Nullable
    @Override
    protected String getStartAction() {
        return "AlleRenTryAgainFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Nullable
    @Override
    protected View createContentView2(@NonNull Context context, @Nullable ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceIdsSetOne.tryAgainLayout, container, false);
        iconView = view.findViewById(ViewIds.setupImage);
        actionButton = view.findViewById(ViewIds.tryAgainButton);

        // Runs after both lookups because bindViews writes to iconView and actionButton.
        bindViews();
        return view;
    }

    /**
     * Binds the icon and the button widgets on the View.  Sets on click handel for the button.
     */
    private void bindViews() {
        int imageResource = SoundbarUtils.getSetupIconResId(viewModel.getSelectedGroup());
        // An id of 0 means no icon for the selected group, so the image from the layout is kept.
        if (imageResource != 0) {
            iconView.setImageResource(imageResource);
        }

        // The click runs onSettingUpClick, which only sends a broadcast.
        actionButton.setOnClickListener(this::onSettingUpClick);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which supplies the close item that opens
        // the confirm dialog.
        setHasOptionsMenu(true);

        if (getActivity() != null) {
            // Asking the activity for the view model returns the same instance that other steps in
            // that activity use, so the selected group is shared with them.
            viewModel = androidx.lifecycle.ViewModelProviders.of(getActivity()).get(SpeakerSelectionViewModel.class);
        }

        if (savedInstanceState != null) {
            // Reopens the dialog only if it was open when the state was saved.
            boolean isDialogShowing = savedInstanceState.getBoolean("IsDialogShowing", false);
            if (isDialogShowing) {
                showConfirmDialog();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(ResourceIdsSetTwo.alleRenSetupMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Broadcasts the home theater setting up action.
     *
     * @param view The View on which this Button was clicked.
     */
    private void onSettingUpClick(@NonNull View view) {
        // Carries no extras; the next step relies on the shared view model for the selection.
        Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_setting_up");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Shows a dialog asking the user to confirm leaving the setup.  Confirming returns to the intro.
     */
    private void showConfirmDialog() {
        // Set before the dialog is built so that a state save while it is open restores it.
        dialogShowing = true;
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.exitSetupTitle, getString(StringResourceIds.exitSetupMessage), StringResourceIds.exitSetupConfirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogShowing = false;
                dialog.dismiss();
                // Confirming leaves the setup by sending the flow back to the intro step.
                Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_intro");
                broadcaster.sendBroadcast(intent);
            }
        }, StringResourceIds.exitSetupCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling keeps the user on this screen and sends nothing.
                dialogShowing = false;
                dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Only the close item is handled here. Any other item goes to the base class.
        if (itemId == ViewIds.closeMenuItem) {
            showConfirmDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
