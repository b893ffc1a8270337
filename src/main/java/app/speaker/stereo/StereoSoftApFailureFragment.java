/*
 * Shows a stereo setup failure screen with a retry button, plus a close item in the menu that asks
 * for confirmation before cancelling. onAttach reads a ControllerState from the fragment
 * arguments. createContentView2 binds the views and updateView fills them, picking the status icon
 * from that state's mode. Retry broadcasts a mode-three setup request that carries the same
 * ControllerState. Confirming the cancel dialog broadcasts a pop back to the settings screen, then
 * a request to start stereo setup. The dialog is kept in a field, its showing state is saved and
 * restored across recreation, and onDestroy dismisses it.
 */
package app.speaker.stereo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.tidal.state.ControllerState;
import app.ui.BaseFragment;
import app.ui.Toggleable;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

/**
 * <p>
 * Stereo soft AP failure fragment. This fragment informs the user of
 * a failure during stereo setup and lets them start the setup again.
 * </p>
 */
public class StereoSoftApFailureFragment extends BaseFragment implements Toggleable {
    /**
     * Returned by getStartAction; the text equals the class's simple name.
     */
    private static String FRAGMENT_TAG = "StereoSoftApFailureFragment";

    private ImageView iconView;
    private ImageView secondIconView;
    private TextView messageView;
    private Button setupButton;
    /**
     * Stays null when the arguments lack the setup extra. getStatusIconRes falls back to a default
     * icon in that case, and onSetupClicked forwards the null as the extra.
     */
    private ControllerState setupInfo;

    /**
     * Null until showCancelDialog first runs, and null again after onDestroy. onSaveInstanceState
     * writes its flag only while this is non-null.
     */
    private AlertDialog alertDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle arguments = getArguments();
        // The same key is read twice, once to test and once to cast. A null bundle or a missing
        // extra leaves setupInfo unchanged, which is null on a fresh instance.
        if (arguments != null && arguments.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra") != null) {
            setupInfo = (ControllerState) arguments.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework does not call onCreateOptionsMenu, so the close item would
        // not appear in the toolbar.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu holds the item whose id onOptionsItemSelected matches against
        // ViewIds.toolbar_close_button.
        inflater.inflate(ResourceIdsSetTwo.menu_close, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the close item has a case; any other id falls through the switch untouched.
        switch(item.getItemId()) {
            case ViewIds.toolbar_close_button:
                showCancelDialog();
                break;
        }

        // Returns false even after the close item has been handled.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A flag is written only once the dialog has been built. If it never opened, no key exists
        // and onViewStateRestored reads the default false.
        if (alertDialog != null) {
            outState.putBoolean("cancel_setup_dialog", alertDialog.isShowing());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Reopens the cancel dialog if it was showing when onSaveInstanceState saved state, so it comes back after
        // state is restored.
        if (savedInstanceState != null && savedInstanceState.getBoolean("cancel_setup_dialog", false)) {
            showCancelDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing before dropping the reference keeps the dialog window from outliving the
        // fragment. A later showCancelDialog then builds a fresh dialog.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    @Override
    protected int getSavedResultSet() {
        return StringIds.stringIdLowerB2;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.stereo_soft_ap_failure_theme;
    }

    @Override
    protected String getStartAction() {
        return FRAGMENT_TAG;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getDataKey() {
        return false;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // The title is fixed; unlike the try-again screen, no argument changes it.
        return getString(StringResourceIds.stereo_soft_ap_failure_title);
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so container only supplies layout parameters and the
        // caller attaches the returned view.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View searchFragmentLayout = inflater.inflate(
                ResourceIdsSetOne.fragment_stereo_soft_ap_failure, container, false);

        // All four view fields must be bound before updateView runs, because updateView
        // dereferences each of them.
        createSetupButton(searchFragmentLayout);
        messageView = (TextView) searchFragmentLayout.findViewById(ViewIds.message_text);
        iconView = (ImageView) searchFragmentLayout.findViewById(ViewIds.failure_icon);
        secondIconView = (ImageView) searchFragmentLayout.findViewById(ViewIds.status_icon);

        updateView();

        return searchFragmentLayout;
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    /**
     * Helper method for getting resource id of status icon for wifi mode
     * @return resource id of icon
     */
    private int getStatusIconRes() {
        // Example: mode 1 returns resourceId2131232028. A null setupInfo, or a mode outside 0 to
        // 2, falls through to the same icon as mode 2.
        if (setupInfo != null) {
            switch (setupInfo.getMode()) {
                case 0:
                    return ResourceIds.resourceId2131232025;
                case 1:
                    return ResourceIds.resourceId2131232028;
                case 2:
                    return ResourceIds.resourceId2131232030;
            }
        }
        return ResourceIds.resourceId2131232030;
    }

    /**
     * Helper method for updating the activity views
     */
    private void updateView() {
        // The failure icon is fixed; only the second icon depends on the setup mode.
        iconView.setImageResource(ResourceIds.resourceId2131231139);

        // getStatusIconRes is called twice here. Both calls read the same setupInfo, so they
        // return the same id.
        if (getStatusIconRes() != 0) {
            secondIconView.setImageResource(getStatusIconRes());
        }

        messageView.setText(getString(StringResourceIds.stereo_soft_ap_failure_message));
        setupButton.setText(StringResourceIds.stereo_setup_retry);
        // The method reference ties the click to this fragment instance's onSetupClicked.
        setupButton.setOnClickListener(this::onSetupClicked);
    }

    /**
     * onClick for setupButton
     *
     * @param v the view that was clicked
     */
    private void onSetupClicked(View v) {
        Intent launchIntent = new Intent();
        launchIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_mode_three_setup_fragment");
        // Forwards the ControllerState from the arguments, possibly null, so the mode-three setup
        // screen receives the same state this screen was given.
        launchIntent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", setupInfo);

        // Sent through the object returned by getLastTaskReason, the same channel
        // popToSettingsAndStereoSetup uses.
        getLastTaskReason().sendBroadcast(launchIntent);
    }


    /**
     * Helper method for binding the setup button
     * @param searchFragmentLayout layout that contains the setup button
     */
    private void createSetupButton(View searchFragmentLayout) {
        setupButton = (Button) searchFragmentLayout.findViewById(ViewIds.setup_button);
    }

    /**
     * Navigate back to the settings screen and start stereo setup again.
     */
    private void popToSettingsAndStereoSetup() {
        Intent popIntent = new Intent();
        popIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        // The pop request names SettingsFragment as the tag to return to.
        popIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "SettingsFragment");
        getLastTaskReason().sendBroadcast(popIntent);

        // Sent only after the pop broadcast, and it carries no extras. The restarted setup
        // therefore gets no ControllerState from this screen.
        Intent startSetupIntent = new Intent();
        startSetupIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment");
        getLastTaskReason().sendBroadcast(startSetupIntent);

    }

    /**
     * Display an alert dialog to cancel stereo setup.
     */
    private void showCancelDialog() {
        // The dialog is built once and reused on later calls until onDestroy clears it.
        if (alertDialog == null) {
            // The builder takes getActivity() as its context.
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            builder.setTitle(StringResourceIds.cancel_setup_title);
            builder.setMessage(StringResourceIds.cancel_setup_message);
            // Not cancelable, so the back key and outside taps leave the dialog open; only its two
            // buttons close it.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning true consumes the first press of the search key (repeat count 0).
                    // Every other key, and held repeats of search, are not consumed here.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });

            builder.setPositiveButton(StringResourceIds.cancel_setup_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming the cancel leaves this screen through the pop and setup-start
                    // broadcasts.
                    popToSettingsAndStereoSetup();
                }
            });

            // A null listener still lets the button dismiss the dialog; dismissing is all that
            // declining does.
            builder.setNegativeButton(StringResourceIds.cancel_setup_dismiss, null);
            alertDialog = builder.create();
        }

        // Runs on every call, including when onViewStateRestored reopens the dialog after
        // recreation.
        alertDialog.show();
    }
}
