/*
 * Entry screen for the Alexa flow, with a continue button that broadcasts a request to open the
 * language screen, passing the device group, member index and setup flag. The arguments decide the
 * mode. When entered from setup, an overflow menu offers a skip; after confirmation it runs loader
 * 2032 over the setup device list and then leaves the flow. Otherwise a group is required and its
 * selected name becomes the title. Leaving opens the setup success activity when the application's
 * device list is non-empty, or broadcasts the main-menu action otherwise.
 */
package alexa;

import android.app.ProgressDialog;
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
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.setup.SetupSuccessActivity;

import alexa.loader.AlexaSetupSkipAsyncTaskLoader;

import java.util.ArrayList;

import app.ui.BaseFragment;

public class AlexaSplashScreenFragment extends BaseFragment {

    //<editor-fold desc="Private Members">
    private LocalBroadcastManager navigator;

    /**
     * Null when entered from setup without a group; outside setup a null group sends the user away
     * in onAttach.
     */
    private DeviceGroup device;
    /**
     * Member index forwarded to the language screen; -1 when the arguments carry none.
     */
    private int deviceIndex;
    /**
     * Controls whether the overflow menu appears, which title is shown and whether a missing group
     * is tolerated.
     */
    private boolean enteredFromSetup;
    /**
     * Device list from the setup flow, handed to the skip loader; the skip only runs the loader
     * when this list is non-null.
     */
    private ArrayList deviceList;

    /**
     * Lazily created; null whenever no dialog is showing.
     */
    private ProgressDialog progressDialog;
    //</editor-fold>

    //<editor-fold desc="Loading Dialog Helpers">
    private void showProgressDialog() {
        // Reuses the dialog across calls; being non-cancelable, it blocks the screen until the
        // loader finishes.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                // Returning true consumes only the first search-key press; repeats and other keys
                // pass through.
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Swallows the hardware search key
                    return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            progressDialog.setMessage(getString(StringResourceIds.progressMessage));

        }
        progressDialog.show();
    }
    //</editor-fold>

    //<editor-fold desc="Private Helpers">
    private void dismissProgressDialog() {
        // Clearing the field lets the next showProgressDialog build a new dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The choice uses the application-wide device list, not this fragment's deviceList; for
     * example, with one known device the success activity opens, and with none the main-menu
     * broadcast is sent.
     */
    private void navigateAfterSetupComplete() {
        if (ApplicationSingleton.getInstance().getDeviceList().size() > 0) {
            // When detached with devices present, no navigation happens at all.
            if (null != getActivity()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("com.solrovia.garrabex.setup.launch_setup_success", true);
                ActivityTransitions.startActivityWithExtras(getActivity(), SetupSuccessActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
                // Ends the current activity once the slide transition has run, so back does not
                // return to it.
                getActivity().finishAfterTransition();
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.alexa.ui.app_main_menu");
            navigator.sendBroadcast(intent);
        }
    }

    private void onContinueClicked(View view) {
        navigateToLanguage();
    }

    private void startSkipAlexaSetupLoader() {
        if (deviceList != null) {
            // Loader 2032 is created only if no loader with that ID exists, which holds because
            // onLoadFinished destroys it.
            getLoaderManager().initLoader(2032, null, new LoaderManager.LoaderCallbacks<Integer>() {
                @Override
                public Loader<Integer> onCreateLoader(int id, Bundle args) {
                    showProgressDialog();

                    // The loader receives the setup device list and the member index, not the
                    // single group.
                    return new AlexaSetupSkipAsyncTaskLoader(getActivity(), deviceList, deviceIndex);
                }

                @Override
                public void onLoadFinished(Loader<Integer> loader, Integer errorCode) {
                    dismissProgressDialog();

                    getLoaderManager().destroyLoader(2032);
                    // Zero means success; any other code is shown, but navigation below runs
                    // either way, so a failed skip still leaves the flow.
                    if (errorCode != 0) {
                        AlexaSplashScreenFragment.this.showErrorToast(errorCode);
                    }

                    AlexaSplashScreenFragment.this.navigateAfterSetupComplete();

                }

                @Override
                public void onLoaderReset(Loader<Integer> loader) {

                }
            });
        } else {
            // Without a device list no skip request is made; the user is told and the flow is
            // still left.
            Throwable throwable = new Throwable("skipAlexaSetup() - mDeviceListFromGarraBexSetup was NULL!");
            DebugLogger.logException(throwable);

            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.deviceListMissingMessage, Toast.LENGTH_SHORT).show();

            AlexaSplashScreenFragment.this.navigateAfterSetupComplete();
        }
    }

    private void showSkipDialog() {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringResourceIds.skipSetupTitle);
        builder.setMessage(StringResourceIds.skipSetupMessage);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //Allows te disable hardware search key
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // Not cancelable, so back cannot close the dialog; one of the two buttons must be used.
        builder.setCancelable(false);
        // The positive button carries the dismiss label and a null listener, so it only closes the
        // dialog; the negative button confirms the skip.
        builder.setPositiveButton(StringResourceIds.skipSetupDismissLabel, null);
        builder.setNegativeButton(StringResourceIds.skipSetupConfirmLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startSkipAlexaSetupLoader();
            }
        });
        builder.show();
    }

    private void showErrorToast(int errorCode) {
        Context applicationContext = getActivity().getApplicationContext();
        String errorToast = getString(StringResourceIds.errorCodeMessage, errorCode);
        Toast.makeText(applicationContext, errorToast, Toast.LENGTH_SHORT).show();
    }
    //</editor-fold>

    //<editor-fold desc="Overflow Menu">
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The skip item exists only when the menu was inflated, which onCreateOptionsMenu does
        // only in setup mode.
        if (item.getItemId() == ViewIds.skipMenuItem) {
            showSkipDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //</editor-fold>

    //<editor-fold desc="BaseFragment Methods">
    @Override
    protected CharSequence getActionBarTitle() {
        // Starts from the generic Alexa title; outside setup, a present group replaces it with the
        // group's selected name.
        String mRootTitle = getDefaultLimit().getResources().getString(StringResourceIds.alexaTitle);

        if (!enteredFromSetup && device != null) {
            mRootTitle = device.getSelectedName();
        }
        return mRootTitle;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alexaTheme;
    }

    @Override
    protected String getStartAction() {
        return "AlexaSplashScreenFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }
    //</editor-fold>

    //<editor-fold desc="ListFragment Specific Methods">

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceIdsSetOne.alexaSplashScreenLayout, container, false);

        Button continueButton = view.findViewById(ViewIds.continueButton);
        // The button drives the forward path through navigateToLanguage.
        continueButton.setOnClickListener(this::onContinueClicked);

        return view;
    }
    //</editor-fold>

    //<editor-fold desc="Fragment Methods">
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.navigator = LocalBroadcastManager.getInstance(context);

        // Cleared on every attach, so a group from an earlier attach does not survive when the
        // arguments are missing.
        device = null;

        Bundle arguments = getArguments();

        // Without arguments only the group is cleared; the other fields keep whatever values they
        // already had.
        if (arguments != null) {
            device = (DeviceGroup) arguments.getSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
            deviceIndex = arguments.getInt("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", -1);
            enteredFromSetup = arguments.getBoolean("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", false);
            deviceList = (ArrayList) arguments.getSerializable("com.solrovia.garrabex.alexa.ui.garrabex_setup_device_list");
        }

        // Outside setup a group is required; the user is told and navigated away, which opens the
        // success activity when devices are known.
        if (device == null && !enteredFromSetup) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.deviceMissingMessage, Toast.LENGTH_SHORT).show();
            AlexaSplashScreenFragment.this.navigateAfterSetupComplete();
        }

        // Menu callbacks are requested only in setup mode.
        setHasOptionsMenu(enteredFromSetup);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (enteredFromSetup) {
            inflater.inflate(ResourceIdsSetTwo.alexaSplashScreenMenu, menu);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Alexa Methods">
    public void navigateToLanguage() {
        // The three extras use the same keys this fragment reads in onAttach; the setup device
        // list is not among them.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.alexa.ui.alexa_language_fragment");
        intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
        intent.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_index_arg", deviceIndex);
        intent.putExtra("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", enteredFromSetup);
        navigator.sendBroadcast(intent);
    }
    //</editor-fold>

}
