/*
 * Shows a stereo setup failure screen with a retry button and a close item in the menu that is
 * guarded by a confirmation dialog. Its title and message change when the arguments report that
 * pairing with the master device failed. onAttach reads a ControllerState and that flag from the
 * arguments. createContentView2 inflates the layout, and bindViews fills it, taking the status
 * image from the state's mode. Retry broadcasts a mode-three setup request with the same
 * ControllerState, and confirming the cancel dialog broadcasts a pop to the settings screen
 * followed by a setup start. The dialog lives in a field, is reopened after recreation if it was
 * showing, and is dismissed in onDestroy.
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.airbnb.lottie.LottieAnimationView;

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
 * Stereo Try Again fragment. This fragment is responsible for informing the user of
 * a stereo setup failure and allow them to try again.
 * </p>
 */
public class StereoTryAgainFragment extends BaseFragment implements Toggleable {

    /**
     * Returned by getStartAction; the text equals the class's simple name.
     */
    private static String FRAGMENT_TAG = "StereoTryAgainFragment";
    private LottieAnimationView animationView;
    private LinearLayout statusLayout;
    private FrameLayout hiddenLayout;
    private Button setupButton;
    private TextView messageView;
    /**
     * Stays null when the arguments lack the setup extra. getStatusIconRes then returns 0, and
     * onSetupClicked forwards the null.
     */
    private ControllerState setupInfo;
    /**
     * False unless the arguments set it. Both getActionBarTitle and bindViews branch on it.
     */
    private boolean isMasterPairingFailed;
    /**
     * Non-null only between the first showCancelDialog call and onDestroy.
     */
    private AlertDialog alertDialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra") != null) {
                setupInfo = (ControllerState) arguments.getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra");
            }

            // The default false covers a missing key, and a null bundle skips this line, so the
            // field keeps its initial false.
            isMasterPairingFailed = arguments.getBoolean("com.solrovia.garrabex.speaker.ui.stereo.is_master_device_pairing_failed_intent_extra", false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called, so the close item can appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(ResourceIdsSetTwo.menu_close, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        // Only the close item is handled; other ids fall through. The method returns false in
        // every case.
        switch(item.getItemId()) {
            case ViewIds.toolbar_close_button:
                showCancelDialog();
                break;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The showing flag is written only once a dialog exists. Restored state reads false when
        // the key is missing.
        if (alertDialog != null) {
            outState.putBoolean("cancel_setup_dialog", alertDialog.isShowing());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Reopens the cancel dialog if it was showing when state was saved.
        if (savedInstanceState != null && savedInstanceState.getBoolean("cancel_setup_dialog", false)) {
            showCancelDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (alertDialog != null) {
            // Dismissed before the reference is cleared so the dialog window does not outlive the
            // fragment.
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
        return ResourceIdsSetSeven.stereo_try_again_theme;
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
        // Example: with the master-pairing flag true, the title is the master-pairing-failed
        // string. Otherwise the retry string is used, the same text the button shows.
        return isMasterPairingFailed ? getString(StringResourceIds.stereo_master_pairing_failed_title) : getString(StringResourceIds.stereo_setup_retry);
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the caller attaches the returned view.
        View layout = inflater.inflate(ResourceIdsSetOne.fragment_stereo_try_again, container, false);
        bindViews(layout);
        return layout;
    }

    @Override
    public boolean isToggled() {
        return false;
    }

    /**
     * Helper method for getting resource id of status icon for wifi mode
     *
     * @return resource id of icon
     */
    private int getStatusIconRes() {
        // Mode 0, 1 and 2 map to three icon constants. Here, unlike the soft AP screen, a null
        // setupInfo or any other mode returns 0.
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
        return 0;
    }

    /**
     * Runs after onAttach has read the arguments, since the message depends on isMasterPairingFailed.
     */
    private void bindViews(View view) {
        animationView = view.findViewById(ViewIds.status_animation);
        // Receives 0 whenever getStatusIconRes finds no matching mode.
        animationView.setImageResource(getStatusIconRes());

        messageView = view.findViewById(ViewIds.try_again_message);
        if (isMasterPairingFailed) {
            messageView.setText(getString(StringResourceIds.stereo_master_pairing_failed_message));
        } else {
            messageView.setText(getString(StringResourceIds.stereo_setup_failed_message));
        }

        statusLayout = view.findViewById(ViewIds.status_layout);
        // Forced visible in code, whatever visibility the layout declares.
        statusLayout.setVisibility(View.VISIBLE);

        setupButton = view.findViewById(ViewIds.try_again_button);
        setupButton.setText(StringResourceIds.stereo_setup_retry);
        // The button label and click handler are set here rather than in the layout.
        setupButton.setOnClickListener(this::onSetupClicked);

        hiddenLayout = view.findViewById(ViewIds.hidden_layout);
        // GONE removes the layout from measurement as well as from view.
        hiddenLayout.setVisibility(View.GONE);
    }

    /**
     * onClick for setupButton
     *
     * @param v the view that was clicked
     */
    private void onSetupClicked(View v) {
        Intent launchIntent = new Intent();
        launchIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_mode_three_setup_fragment");
        // Passes the ControllerState from the arguments, possibly null, on to the mode-three setup
        // screen.
        launchIntent.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_stereo_setup_intent_extra", setupInfo);
        // Uses the same getLastTaskReason channel as the cancel flow.
        getLastTaskReason().sendBroadcast(launchIntent);
    }

    /**
     * Navigate back to the settings screen and start stereo setup again.
     */
    private void popToSettingsAndStereoSetup() {
        Intent popIntent = new Intent();
        popIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        // SettingsFragment is the tag the pop request targets.
        popIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "SettingsFragment");
        getLastTaskReason().sendBroadcast(popIntent);

        // Sent after the pop request, with no extras.
        Intent startSetupIntent = new Intent();
        startSetupIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment");
        getLastTaskReason().sendBroadcast(startSetupIntent);
    }

    /**
     * Display an alert dialog to cancel stereo setup.
     */
    private void showCancelDialog() {
        // Built once and reused until onDestroy clears the reference.
        if (alertDialog == null) {
            // The builder takes getActivity() as its context.
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
            builder.setTitle(StringResourceIds.cancel_setup_title);
            builder.setMessage(StringResourceIds.cancel_setup_message);
            // The back key and outside taps cannot close the dialog; only its buttons do.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes only the first press of the search key; repeats and all other keys
                    // are not consumed.
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });

            builder.setPositiveButton(StringResourceIds.cancel_setup_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    popToSettingsAndStereoSetup();
                }
            });

            // A null listener leaves plain dismissal as the negative button's only effect.
            builder.setNegativeButton(StringResourceIds.cancel_setup_dismiss, null);
            alertDialog = builder.create();
        }

        // Called on every showCancelDialog call, whether the dialog was just built or reused.
        alertDialog.show();
    }
}
