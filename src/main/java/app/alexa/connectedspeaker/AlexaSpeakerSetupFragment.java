/*
 * Runs connected-speaker setup for one DeviceGroup, then sends the user on to the next screen
 * through local broadcasts. onAttach reads the device, token and two URL options from the
 * arguments and pops to the main menu if a required one is missing; onCreate then starts
 * AlexaConnectedSpeakerSetup with this fragment as its SetupCallback. The callbacks remove the
 * device's zone from the controller, which restarts device search once no zones remain; connection
 * loss does this only while an activity is attached. Completion sends the skill-enabled or
 * skill-disabled broadcast, but a two-name stereo-paired group first runs a loader that creates a
 * stereo pair and sends the broadcast when it finishes. Failures show a toast or an error dialog.
 */
package app.alexa.connectedspeaker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import app.alexa.setup.AlexaConnectedSpeakerSetup;
import app.alexa.setup.SetupCallback;
import app.toast.OperationToaster;

import alexa.stereo.CreateStereoPairLoader;

import java.util.concurrent.atomic.AtomicInteger;

import app.ui.BaseFragment;
import app.ui.Toggleable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AlexaSpeakerSetupFragment extends BaseFragment implements Toggleable, SetupCallback {

    private GarraBexController mController;
    /**
     * Sends every navigation broadcast of this screen; assigned in onAttach before the
     * missing-argument check can use it.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Setup token from the arguments; null when absent, which makes onAttach and onCreate abort
     * setup.
     */
    private String mToken;
    /**
     * Unlike the token and URL option, this value is not required; it may be null when handed to
     * the setup.
     */
    private String mBaseUrlOption;
    private String mUrlOption;
    private DeviceGroup mDevice;
    /**
     * Created fresh for each stereo-pair attempt, starting at -1, shared with
     * CreateStereoPairLoader and later handed to OperationToaster when creation fails.
     */
    private AtomicInteger mLoaderIdCounter;
    /**
     * True from the start of a stereo-pair creation until its loader delivers a result; written
     * into the saved instance state.
     */
    private boolean mLoaderInitialized;

    /**
     * The error dialog now shown, if any; only one is kept, and onDestroy dismisses it so it does
     * not stay on screen after the fragment is gone.
     */
    private AlertDialog dialog;

    /**
     * Setup result recorded when the stereo path starts and written into the saved state; the
     * loader callback itself uses its captured skillEnabled argument.
     */
    private boolean mGarraBexSkillEnabled;

    @Override
    protected CharSequence getActionBarTitle() {
        // The title comes from a fixed string resource, not from the device.
        return getDefaultLimit().getResources().getString(StringResourceIds.alexa_setup_title);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alexa_theme;
    }

    @Override
    protected String getStartAction() {
        return "AlexaConnectedSpeakerSetupFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The layout is inflated as is, with no views filled in; progress is driven by the setup
        // callbacks.
        return inflater.inflate(ResourceIdsSetOne.alexa_speaker_setup_fragment, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Must be set before the missing-argument check below, because popToAppMainMenu sends
        // through it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        mController = GarraBexController.getInstance();

        mDevice = null;
        mToken = null;

        Bundle args = getArguments();

        if (args != null) {
            mDevice = (DeviceGroup) args.getSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
            // The token and URL option default to null so that a missing key fails the check
            // below; the base URL option is not part of that check.
            mToken = args.getString("com.solrovia.garrabex.alexa.extra.token_string_arg", null);
            mBaseUrlOption = args.getString("com.solrovia.garrabex.alexa.extra.base_url_option_string_arg");
            mUrlOption = args.getString("com.solrovia.garrabex.alexa.extra.url_option_string_arg", null);
        }

        new StringBuilder().append("onAttach - mToken: ").append(mToken).append(", mDevice: ").append(mDevice).append(", mBaseUrlOption").append(mBaseUrlOption).append(", mUrlOption: ").append(mUrlOption);

        // If any of the three is missing, setup cannot start: a short error toast is shown and the
        // main-menu broadcast is sent.
        if (mDevice == null || mToken == null || mUrlOption == null) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.alexa_setup_error, Toast.LENGTH_SHORT).show();

            popToAppMainMenu();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A dialog built by showErrorDialog is dismissed here so it does not outlive the fragment.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public boolean isToggled() {
        // This screen never reports itself as toggled.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The device, token and URL option are rechecked here before setup starts.
        if (mDevice != null && mToken != null && mUrlOption != null) {
            // Setup starts on each onCreate where the arguments are complete, with this fragment
            // as its SetupCallback.
            AlexaConnectedSpeakerSetup setup = new AlexaConnectedSpeakerSetup(mDevice, this, mToken, mBaseUrlOption, mUrlOption);
            setup.startSetup();
        } else {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.alexa_setup_error, Toast.LENGTH_SHORT).show();
            popToAppMainMenu();
        }
    }

    private void popToAppMainMenu() {
        Intent popIntent = new Intent();
        // Unlike popToAlexaFragment, this carries no tag extra, only the main-menu action.
        popIntent.setAction("com.solrovia.garrabex.alexa.ui.app_main_menu");
        mLocalBroadcastManager.sendBroadcast(popIntent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the stereo-pair loader flag and the setup result under these keys.
        outState.putBoolean("loader_initialized", mLoaderInitialized);
        outState.putBoolean("play_fi_skill_enabled", mGarraBexSkillEnabled);
    }

    @Override
    public void onSetupFailed(final ZoneId zoneId, final int error) {
        // The zone is removed before the activity check, so removal happens even when the fragment
        // is detached.
        removePairedDevice(zoneId);

        final Context context = getActivity();

        if (context != null) {
            // An error of -1 is handled as a finish rather than a failure: it shows a done toast
            // and pops to the "AlexaFragment" tag. For example, error 455 goes to showErrorDialog,
            // while -1 never does.
            if (error == -1) {
                Toast.makeText(context.getApplicationContext(), StringResourceIds.alexa_setup_done, Toast.LENGTH_SHORT).show();
                popToAlexaFragment();
            } else {
                showErrorDialog(error);
            }
        }
    }

    @Override
    public void onSetupCompleted(ZoneId zoneId, boolean successful) {
        // Removal happens before any navigation, whichever branch follows.
        removePairedDevice(zoneId);

        // The stereo path applies only to stereo-paired groups with exactly two names. Index 0 is
        // preferred over 1; if isStereoCandidate reports neither, the skill screen is shown directly.
        if (mDevice != null && mDevice.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && mDevice.getAllNames().size() == 2) {
            boolean created = false;

            {
                if (isStereoCandidate(mDevice, 0)) {
                    // The same DeviceGroup fills all four group roles of the loader; the chosen
                    // index and the setup result go with it so the loader callback can pick the
                    // next screen.
                    createAlexaStereoPair(mDevice.getSelectedName(), mDevice, mDevice, mDevice, mDevice, 0, successful);
                    created = true;
                } else if (isStereoCandidate(mDevice, 1)) {
                    createAlexaStereoPair(mDevice.getSelectedName(), mDevice, mDevice, mDevice, mDevice, 1, successful);
                    created = true;
                }
            }

            // Besides both indices being unavailable, a ControllerException in isStereoCandidate
            // also leads here, because it returns false.
            if (!created) {
                if (successful) {
                    showSkillEnabledFragment();
                } else {
                    showSkillDisabledFragment();
                }
            }
        } else {
            if (successful) {
                showSkillEnabledFragment();
            } else {
                showSkillDisabledFragment();
            }
        }
    }

    @Override
    public void onConnectionLost(ZoneId zoneId) {
        // Unlike the other callbacks, zone removal here happens only while an activity is
        // attached, but the pop to the "AlexaFragment" tag is sent either way.
        Context context = getActivity();

        if (context != null) {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.alexa_setup_stopped, Toast.LENGTH_SHORT).show();
            removePairedDevice(zoneId);
        }

        popToAlexaFragment();
    }

    private void removePairedDevice(ZoneId zoneId) {
        // When this removal brings the zone count to 0 (for example from 1 to 0), the controller
        // is told to search for devices again.
        mController.removeZone(zoneId);

        if (mController.getZoneCount() == 0) {
            new StringBuilder().append("Unpair request for [").append(zoneId).append("] startSearchingForGarraBexDevices");
            mController.startSearchingForGarraBexDevices();
        }
    }

    private void createAlexaStereoPair(final String name, final DeviceGroup primary, final DeviceGroup secondary, final DeviceGroup devicesInPairs, final DeviceGroup devicesInGroup, final int stereoPairIndex, final boolean skillEnabled) {
        new StringBuilder().append("createAlexStereoPair - name: ").append(name).append(", stereoPairIndex: ").append(stereoPairIndex);

        // The flag and result are recorded before the loader starts so onSaveInstanceState
        // captures a creation in progress; the counter restarts at -1 for each attempt.
        mLoaderInitialized = true;
        mGarraBexSkillEnabled = skillEnabled;
        mLoaderIdCounter = new AtomicInteger(-1);

        // With a fixed ID, initLoader reuses a loader already registered under that ID and calls
        // onCreateLoader only when none exists.
        getLoaderManager().initLoader(2016, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int i, Bundle bundle) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", stereoPairIndex: ").append(stereoPairIndex);
                return new CreateStereoPairLoader(getActivity(), name, primary, secondary, devicesInPairs, devicesInGroup, mLoaderIdCounter, stereoPairIndex);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
                new StringBuilder().append("onLoadFinished called - ").append(result);

                // The loader is destroyed after its one result, so a later initLoader with the
                // same ID builds a fresh CreateStereoPairLoader.
                mLoaderInitialized = false;
                getLoaderManager().destroyLoader(2016);

                // On failure, OperationToaster reports the "CREATE" operation using the counter
                // that the loader shared.
                if (result) {
                    Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.stereo_pair_created, Toast.LENGTH_SHORT).show();
                } else {
                    new OperationToaster().showOperationResult(getActivity(), "CREATE", mLoaderIdCounter);
                }

                // Navigation follows the captured setup result, whether or not the pair was
                // created.
                if (skillEnabled) {
                    showSkillEnabledFragment();
                } else {
                    showSkillDisabledFragment();
                }
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }

    private void showSkillEnabledFragment() {
        Intent showIntent = new Intent();
        showIntent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_enabled_fragment");
        mLocalBroadcastManager.sendBroadcast(showIntent);
    }

    private void showSkillDisabledFragment() {
        Intent showIntent = new Intent();
        showIntent.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_skill_disabled_fragment");
        mLocalBroadcastManager.sendBroadcast(showIntent);
    }

    private boolean isStereoCandidate(DeviceGroup device, int index) {
        try {
            // Any ControllerException is printed and treated as the index being unavailable.
            return GarraBexController.getInstance().isStereoPairIndexAvailable(device, index);
        } catch (DeviceGroup.ControllerException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void popToAlexaFragment() {
        Intent popIntent = new Intent();
        popIntent.setAction("com.solrovia.garrabex.alexa.ui.pop_to_specified_tag");
        // Same broadcast as the done item in AlexaSkillFragment sends.
        popIntent.putExtra("com.solrovia.garrabex.alexa.ui.pop_tag_arg", "AlexaFragment");
        mLocalBroadcastManager.sendBroadcast(popIntent);
    }

    private void showErrorDialog(int error) {
        String title = null;
        String message = null;

        // Codes 455 to 457 get their own message and a title with the code; 461, 463, 471, 473,
        // 481 and 483 share the service-error title with the code; 462, 465, 466, 472 and 482 put
        // the code in the request-error message instead; 464 has its own pair. Any other code,
        // such as 500, uses the default title with the code in the message.
        switch (error) {
            case 455:
                title = getString(StringResourceIds.alexa_error_title_with_code, error);
                message = getString(StringResourceIds.alexa_error_message_455);
                break;
            case 456:
                title = getString(StringResourceIds.alexa_error_title_with_code, error);
                message = getString(StringResourceIds.alexa_error_message_456);
                break;
            case 457:
                title = getString(StringResourceIds.alexa_error_title_with_code, error);
                message = getString(StringResourceIds.alexa_error_message_457);
                break;
            case 461:
            case 463:
            case 471:
            case 473:
            case 481:
            case 483:
                title = getString(StringResourceIds.alexa_service_error_title_with_code, error);
                message = getString(StringResourceIds.alexa_service_error_message);
                break;
            case 462:
            case 465:
            case 466:
            case 472:
            case 482:
                title = getString(StringResourceIds.alexa_request_error_title);
                message = getString(StringResourceIds.alexa_request_error_message_with_code, error);
                break;
            case 464:
                title = getString(StringResourceIds.alexa_error_title_464);
                message = getString(StringResourceIds.alexa_error_message_464);
                break;
            default:
                title = getString(StringResourceIds.alexa_error_title_default);
                message = getString(StringResourceIds.alexa_error_message_default_with_code, error);
                break;
        }

        // Only one error dialog is kept: a previous one is dismissed before a new one is built.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        final FragmentActivity activity = getActivity();

        // Without an activity no dialog is shown, and the dialog field stays null.
        if (activity != null) {
            AlertDialog.Builder builder = DialogHelper.createDialogBuilder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            // Not cancelable, so the dialog can only be left through the OK button, which pops to
            // the "AlexaFragment" tag.
            builder.setCancelable(false);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                // Consumes the search key
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the first search-key event is consumed; repeats and all other keys are
                    // left unhandled.
                    return keyCode == KeyEvent.KEYCODE_SEARCH
                            && event.getRepeatCount() == 0;
                }
            });
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    popToAlexaFragment();
                }
            });

            dialog = builder.create();
            dialog.show();
        }
    }
}
