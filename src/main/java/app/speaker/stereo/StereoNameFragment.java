/*
 * Lets the user enter a name and then either renames a device group or creates a stereo pair from
 * a left and a right device, with the mode chosen by which fragment arguments onAttach finds.
 * submitName checks the trimmed text and sets loaderInitialized so a second submit is refused. It
 * then shows the progress dialog and hands off to one of the rename or create methods. Each of
 * those starts an androidx loader whose onLoadFinished dismisses the dialog, clears the flag,
 * destroys the loader, and then either broadcasts the result through LocalBroadcastManager or
 * shows the name warning. The pending name and the in-flight flag survive recreation through
 * onSaveInstanceState and restoreState, and a flag set in onAttach defers the works-with dialog
 * until onResume.
 */
package app.speaker.stereo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.PhilipsSdk;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexAppCompatActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import alexa.stereo.CreateStereoPairLoader;
import alexa.stereo.RenameStereoPairLoader;
import app.device.RenameDeviceLoader;
import app.stereo.loaders.StereoCreateLoader;
import app.stereo.loaders.StereoRenameLoader;
import app.toast.OperationToaster;
import app.ui.ActionBarFragment;
import app.ui.EditTextClearHelper;
import util.StringUtils;

import java.util.concurrent.atomic.AtomicInteger;

/** Fragment used for naming a stereo set.*/
public class StereoNameFragment extends ActionBarFragment {
    // Arguments
    private DeviceGroup renameDevice;
    /**
     * When non-null this argument takes priority over every other mode in submitName, restoreState
     * and the button label, and it is renamed through renameSingleDevice.
     */
    private DeviceGroup renameMode3Device;
    /**
     * Create mode needs both leftDevice and rightDevice to be non-null. If only one is set, no
     * branch that checks the pair is taken.
     */
    private DeviceGroup leftDevice;
    private DeviceGroup rightDevice;
    /**
     * Carried in every result broadcast. When the arguments bundle exists but lacks the key,
     * onAttach falls back to "SettingsFragment", which also triggers the extra setup broadcast in
     * popToSpecifiedTag.
     */
    private String returnFragmentTag;

    // Intent extras to communicate activity
    private static final String RENAME_ALEXA_FRAGMENT_ACTION = "com.solrovia.garrabex.speaker.ui.rename.rename_alexa_fragment";
    /**
     * Key under which returnFragmentTag travels in the RENAME_ALEXA_FRAGMENT_ACTION broadcast sent
     * by sendRenameFragmentResult.
     */
    public static final String RETURN_FRAGMENT_TAG_INTENT_EXTRA = "com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra";

    // Loader ids
    private static final int LOADER_RENAME_SPOTIFY_CONNECT = 2015;
    /**
     * Both create paths use this id, and the three rename paths share
     * LOADER_RENAME_SPOTIFY_CONNECT. Because initLoader reuses a loader that already exists under
     * an id, restoreState repeating the same dispatch reconnects to the running request instead of
     * starting a second one.
     */
    private static final int LOADER_CREATE_ALEXA_STEREO_PAIR = 2016;

    // Instance State
    private boolean loaderInitialized;
    /**
     * The name of the request in flight. It is saved with the instance state, and restoreState
     * reissues the request only when this is non-empty and loaderInitialized is true.
     */
    private String newName;
    /**
     * A new holder starting at -1 is made for each startAlexaStereoPairCreation or
     * renameStereoPair attempt. It is passed to the loader and, on failure, to OperationToaster.
     * It is not saved with the state, so after recreation it comes from the re-run dispatch.
     */
    private AtomicInteger loaderId;

    // Views
    private TextView warningText;
    /**
     * hintText is visible only when hasRenameableDevice reports the target devices as available
     * and supported.
     */
    private TextView hintText;
    private EditText nameInput;
    private Button confirmButton;

    /**Dialog*/
    private ProgressDialog progressDialog;
    /**Garrabex Controller Instances*/
    private GarraBexController garraBexController;

    /**
     * Set in onAttach, consumed once in onResume, and saved under "show_works_with_alexa_dialog".
     * This lets a dialog that was requested but not yet shown survive recreation.
     */
    private boolean showWorksWithAlexaDialogFlag = false; // Initialize to false
    /**Dialog*/
    private androidx.appcompat.app.AlertDialog worksWithAlexaDialog;
    /**Intent management*/
    private androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Any earlier instance is dismissed before a new one is built, so the field refers to at most
     * one dialog. The positive button has no listener, so it only closes the dialog.
     */
    private void showWorksWithAlexaDialog() {
        // Dismiss the current dialog if one is showing
        if (worksWithAlexaDialog != null) {
            worksWithAlexaDialog.dismiss();
            worksWithAlexaDialog = null;
        }

        // Create a new dialog
        androidx.appcompat.app.AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(getActivity());
        dialogBuilder.setTitle(StringResourceIds.works_with_alexa_title);
        dialogBuilder.setMessage(StringResourceIds.works_with_alexa_message);
        dialogBuilder.setCancelable(true);
        // Consume SEARCH key
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first SEARCH press is consumed. Repeats and every other key fall
				// through to the dialog's default handling, so BACK still cancels this cancelable
				// dialog.
				if (keyCode == KeyEvent.KEYCODE_SEARCH
                        && event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
        });
        dialogBuilder.setPositiveButton(StringResourceIds.ok,null);

        worksWithAlexaDialog = dialogBuilder.create();
        worksWithAlexaDialog.show();
    }

    private void showProgressDialog() {
        // The dialog is built once and reused. submitName and the loader creation callback may
        // both call this, and the second call only shows the same instance again. It is not
        // cancelable, so it stays until dismissProgressDialog or onDestroy removes it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            // Consume SEARCH key
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_SEARCH
                            && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            progressDialog.setMessage(getString(StringResourceIds.please_wait));
        }


        progressDialog.show();
    }

    /**
     * leadDevice and secondDevice are the same two devices as leftDevice and rightDevice, in an
     * order picked by createStereoPair. newName and loaderInitialized are set here again because
     * restoreState reaches this method without going through submitName.
     */
    private void startAlexaStereoPairCreation(final String name,
                                              final DeviceGroup leftDevice,
                                              final DeviceGroup rightDevice,
                                              final DeviceGroup leadDevice,
                                              final DeviceGroup secondDevice) {
        new StringBuilder().append("createAlexStereoPair - name: ").append(name).append(", leftDevice: ")
                .append(leftDevice.getName()).append(", rightDevice: ").append(rightDevice.getName());
        new StringBuilder().append("createAlexStereoPair - leadDevice: ").append(leadDevice.getName()).append(", secondDevice: ")
                .append(secondDevice.getName());
        newName = name;
        loaderInitialized = true;
        // A new holder is made for each attempt, so a failure toast reads the value belonging to
        // this request and not to an earlier one.
        loaderId = new AtomicInteger(-1);

        // If a loader already exists under this id, for example after recreation, the callbacks
        // below are attached to it and onCreateLoader is skipped. Otherwise onCreateLoader builds
        // a new one.
        getLoaderManager().initLoader(LOADER_CREATE_ALEXA_STEREO_PAIR,
                null, new androidx.loader.app.LoaderManager.LoaderCallbacks() {

            @Override
            public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
                // The raw LoaderCallbacks interface delivers an Object. It is cast to Boolean and
                // passed to the typed overload further down.
                onLoadFinished(loader, (Boolean) data);
            }

            @Override
            public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", leftDevice: ")
                        .append(leftDevice.getName()).append(", rightDevice: ")
                        .append(rightDevice.getName());
                new StringBuilder().append("onCreateLoader called - leadDevice: ")
                        .append(leadDevice.getName()).append(", secondDevice: ")
                        .append(secondDevice.getName());
                // The progress dialog is shown here as well because restoreState can start this
                // loader without submitName having shown it. showProgressDialog reuses an existing
                // instance.
                showProgressDialog();
                return new CreateStereoPairLoader(getActivity(), name,
                        leftDevice, rightDevice, leadDevice, secondDevice,
                        loaderId, -1);
            }

            public void onLoadFinished(androidx.loader.content.Loader loader, Boolean success) {
                new StringBuilder().append("onLoadFinished called - ").append(success);
                dismissProgressDialog();
                loaderInitialized = false;

                // Destroying the loader after its result is handled means a later initLoader with
                // the same id builds a new loader. Otherwise the old result would be delivered
                // again.
                getLoaderManager().destroyLoader(LOADER_CREATE_ALEXA_STEREO_PAIR);

                // On success the user gets a toast on the application context and the rename
                // fragment is notified. On failure OperationToaster gets "CREATE" together with
                // loaderId, and the inline warning is shown so the user can retry.
                if (success) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            StringResourceIds.stereo_pair_created,
                            Toast.LENGTH_SHORT).show();
                    sendRenameFragmentResult();
                } else {
                    new OperationToaster().showOperationResult(getActivity(),
                            "CREATE", loaderId);
                    updateNameWarning(false);
                }
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader loader) {

            }
        });
    }

    /**
     * This is the fallback create path, taken when neither device is both available and supported.
     * StereoCreateLoader receives no loaderId, and on success the result goes through
     * popToSpecifiedTag rather than sendRenameFragmentResult.
     */
    private void startStereoPairCreation(final String name, final DeviceGroup leftDevice, final DeviceGroup rightDevice) {
        new StringBuilder().append("createStereoPair - name: ").append(name).append(", leftDevice: ")
                .append(leftDevice.getName()).append(", rightDevice: ").append(rightDevice.getName());
        newName = name;
        loaderInitialized = true;

        getLoaderManager().initLoader(LOADER_CREATE_ALEXA_STEREO_PAIR,
                null, new androidx.loader.app.LoaderManager.LoaderCallbacks() {

            @Override
            public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
                onLoadFinished(loader, (Boolean) data);
            }

            @Override
            public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", leftDevice: ")
                        .append(leftDevice.getName()).append(", rightDevice: ")
                        .append(rightDevice.getName());
                showProgressDialog();
                return new StereoCreateLoader(getActivity(), name,
                        leftDevice, rightDevice);
            }

            public void onLoadFinished(androidx.loader.content.Loader loader, Boolean success) {
                new StringBuilder().append("onLoadFinished called - ").append(success);
                dismissProgressDialog();
                loaderInitialized = false;

                // This uses the same id and the same destroy-after-result step as the other create
                // path, so the two paths never hold separate loaders at once.
                getLoaderManager().destroyLoader(LOADER_CREATE_ALEXA_STEREO_PAIR);

                if (success) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            StringResourceIds.stereo_pair_created,
                            Toast.LENGTH_SHORT).show();
                    popToSpecifiedTag();
                } else {
                    updateNameWarning(false);
                }
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader loader) {

            }
        });
    }

    /**
     * The reference is cleared, so the next showProgressDialog builds a new dialog and
     * onSaveInstanceState writes no "please_wait_dialog" key until then.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void sendRenameFragmentResult() {
        // The keyboard is hidden only while getActivity() is non-null. The broadcast is sent either way and
        // carries returnFragmentTag for the receiver.
        if (getActivity() != null) {
            InputMethodManager mgr = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
        }

        // Notify the rename Alexa fragment of the result
        Intent intent = new Intent();
        intent.setAction(RENAME_ALEXA_FRAGMENT_ACTION);
        intent.putExtra(RETURN_FRAGMENT_TAG_INTENT_EXTRA, returnFragmentTag);
        // LocalBroadcastManager delivers only to receivers registered in this process. The
        // receiver uses the returnFragmentTag extra to decide where to return.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The checks run in the order renameDevice, then the left/right pair, then renameMode3Device.
     * For example, if both renameDevice and renameMode3Device are set, this tests renameDevice,
     * while submitName acts on renameMode3Device. Returns false when no device argument is set.
     */
    private boolean hasRenameableDevice(DeviceGroup renameDevice,
                                        DeviceGroup leftDevice, DeviceGroup rightDevice,
                                        DeviceGroup renameMode3Device) {
        if (renameDevice != null) {
            return isDeviceAvailable(renameDevice) && isDeviceSupported(renameDevice);
        } else if (leftDevice != null && rightDevice != null) {
            return isDeviceAvailable(leftDevice)
                    && isDeviceSupported(leftDevice) && isDeviceAvailable(rightDevice)
                    && isDeviceSupported(rightDevice);
        } else if (renameMode3Device != null) {
            return isDeviceAvailable(renameMode3Device) && isDeviceSupported(renameMode3Device);
        } else {
            return false;
        }
    }

    /**
     * Any ControllerException becomes false, so a device whose support cannot be determined is
     * treated like an unsupported one. That sends callers to the non-Alexa loader paths.
     */
    private boolean isDeviceSupported(DeviceGroup renameDevice) {
        try {
            return garraBexController.isAlexaSupported(renameDevice);
        } catch (DeviceGroup.ControllerException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean isDeviceAvailable(DeviceGroup renameDevice) {
        return renameDevice.isAvailable();
    }

    private void onConfirmClick(View v) {
        submitName();
    }

    /**
     * The text is trimmed before validation, so "  Den  " is checked and sent as "Den". An invalid
     * name and a request already in flight both produce the same name_hint toast and return
     * without changing any state.
     */
    private void submitName() {
        String name = nameInput.getText().toString()
                .trim();
        if (getActivity() == null) {
            return;
        }

        if (!StringUtils.isValidName(name)
                || loaderInitialized) {
            // Display warning to user and do nothing
            Toast.makeText(getActivity(),
                    StringResourceIds.name_hint,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The flag is set before the dialog and the dispatch, so a quick second Enter press or
        // button tap fails the loaderInitialized check above.
        loaderInitialized = true;

        /*
         * Show Progress dialog
         */
        showProgressDialog();
        new PhilipsSdk(getActivity(), "8.7.1.1491");
        // This order decides the mode when several arguments are set: renameMode3Device first,
        // then renameDevice, then the left/right pair. hasRenameableDevice and the prefill in onCreateView
        // check in different orders.
        if (renameMode3Device != null) {
            newName = name;
            renameSingleDevice(name, renameMode3Device);
        } else if (renameDevice != null) {
            newName = name;
            renameDevice(name, renameDevice);
        } else if (leftDevice != null && rightDevice != null) {
            newName = name;
            createStereoPair(name, leftDevice, rightDevice);
        }
    }

    /**
     * Called from onCreate, which runs after onAttach has filled in the device fields. That lets
     * the dispatch below pick the same branch the original request took.
     */
    private void restoreState(Bundle savedInstanceState) {
        // Get instance state from savedInstanceState
        loaderInitialized = savedInstanceState
                .getBoolean("loader_initialized");
        newName = savedInstanceState
                .getString("new_name");
        showWorksWithAlexaDialogFlag = savedInstanceState.getBoolean("show_works_with_alexa_dialog", false);

        // Reestablish loaders
        if (loaderInitialized && !TextUtils.isEmpty(newName)) {
            if (renameMode3Device != null) {
                new StringBuilder().append("onRestoreInstanceState - RENAME for ").append(renameMode3Device.getName());
                renameSingleDevice(newName, renameMode3Device);
            } else if (renameDevice != null) {
                new StringBuilder().append("onRestoreInstanceState - RENAME for ").append(renameDevice.getName());
                renameDevice(newName, renameDevice);
            } else if (leftDevice != null && rightDevice != null) {
                new StringBuilder().append("onRestoreInstanceState - CREATE for ").append(leftDevice.getName()).append(" and ")
                        .append(rightDevice.getName());
                createStereoPair(newName, leftDevice, rightDevice);
            }
        }

        // Reestablish dialogs
        boolean showPleaseWaitDialog = savedInstanceState
                .getBoolean("please_wait_dialog", false);
        // This key records a dialog that was on screen when state was saved.
        // "show_works_with_alexa_dialog" above is the deferred flag that onResume had not yet consumed.
        boolean showWorksWithAlexaDialog = savedInstanceState
                .getBoolean("works_with_alexa_dialog", false);
        // The else-if makes the progress dialog win when both keys were saved as true. Each key is
        // absent, and so read as false, when its dialog was never created.
        if (showPleaseWaitDialog) {
            showProgressDialog();
        } else if (showWorksWithAlexaDialog) {
            showWorksWithAlexaDialog();
        }
    }

    /**
     * All four checks run before any branch, and the left device is preferred as lead. For
     * example, if the left device is unavailable but the right one is available and supported,
     * lead is right and second is left, while the left/right arguments keep their original order.
     */
    private void createStereoPair(String name,
                                  DeviceGroup leftDevice, DeviceGroup rightDevice) {
        boolean leftDeviceAvailable = isDeviceAvailable(leftDevice);
        boolean leftDeviceSupported = isDeviceSupported(leftDevice);
        boolean rightDeviceAvailable = isDeviceAvailable(rightDevice);
        boolean rightDeviceSupported = isDeviceSupported(rightDevice);
        if (leftDeviceAvailable && leftDeviceSupported) {
            // Use the techniques for stereo pair creation with
            // Alexa-enabled devices when left is available
            startAlexaStereoPairCreation(name,
                    leftDevice, rightDevice, leftDevice, rightDevice);
        } else if (rightDeviceAvailable && rightDeviceSupported) {
            // Use the techniques for stereo pair creation with
            // Alexa-enabled devices when right is available
            startAlexaStereoPairCreation(name,
                    leftDevice, rightDevice, rightDevice,
                    leftDevice);
        } else {
            startStereoPairCreation(name, leftDevice, rightDevice);
        }
    }

    /**
     * The parameter named leftDevice receives renameMode3Device from submitName and restoreState.
     * The rename always goes through the RenameDeviceLoader path.
     */
    private void renameSingleDevice(String name, DeviceGroup leftDevice) {
        renameDeviceRemote(name, leftDevice);
    }

    /**
     * The parameter named renameMode3Device receives the renameDevice field. An available and
     * supported device goes to renameStereoPair with its loaderId; any other goes to
     * StereoRenameLoader.
     */
    private void renameDevice(String name, DeviceGroup renameMode3Device) {
        if(isDeviceAvailable(renameMode3Device) && isDeviceSupported(renameMode3Device)) {
            renameStereoPair(name, renameMode3Device);
        }else {
            renameStereoPairRemote(name, renameMode3Device);
        }
    }

    /**
     * localBroadcastManager must already be set when this runs. onAttach assigns it before it may
     * call this for bad arguments. The second broadcast is sent only for the "SettingsFragment"
     * tag.
     */
    private void popToSpecifiedTag() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg",returnFragmentTag);
        localBroadcastManager.sendBroadcast(intent);
        if("SettingsFragment".equals(returnFragmentTag)) {
            Intent setupIntent = new Intent();
            setupIntent.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_setup_fragment");
            localBroadcastManager.sendBroadcast(setupIntent);
        }
    }

    /**
     * Unlike the create paths, success here shows no toast and only notifies the rename fragment.
     * Failure passes "RENAME" and loaderId to OperationToaster before showing the warning.
     */
    private void renameStereoPair(final String name,
                                  final DeviceGroup stereoPairForRename) {
        new StringBuilder().append("renameStereoPair - name: ").append(name).append(", stereoPairForRename: ")
                .append(stereoPairForRename.getName());
        newName = name;
        loaderInitialized = true;
        loaderId = new AtomicInteger(-1);

        getLoaderManager().initLoader(LOADER_RENAME_SPOTIFY_CONNECT,
                null, new androidx.loader.app.LoaderManager.LoaderCallbacks() {

            @Override
            public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
                onLoadFinished(loader, (Boolean) data);
            }

            @Override
            public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name)
                        .append(", stereoPairForRename: ")
                        .append(stereoPairForRename.getName());
                showProgressDialog();
                return new RenameStereoPairLoader(getActivity(), name,
                        stereoPairForRename, loaderId);
            }

            public void onLoadFinished(androidx.loader.content.Loader loader, Boolean success) {
                dismissProgressDialog();
                loaderInitialized = false;

                getLoaderManager().destroyLoader(LOADER_RENAME_SPOTIFY_CONNECT);

                if (success) {
                    sendRenameFragmentResult();
                } else {
                    new OperationToaster().showOperationResult(getActivity(),
                            "RENAME", loaderId);
                    updateNameWarning(false);
                }
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader loader) {
            }
        });
    }
    /**
     * The loader is given the active zone taken from ApplicationSingleton at the moment
     * onCreateLoader runs, and a false flag. The result handler below can send two broadcasts.
     */
    private void renameDeviceRemote(final String name,
                                    final DeviceGroup Device){
        new StringBuilder().append("renameDeviceRemote - name: ").append(name)
                .append(", device: ")
                .append(Device.getName());
        newName = name;
        loaderInitialized = true;

        getLoaderManager().initLoader(LOADER_RENAME_SPOTIFY_CONNECT,
                null, new androidx.loader.app.LoaderManager.LoaderCallbacks() {

            @Override
            public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
                onLoadFinished(loader, (Boolean) data);
            }

            @Override
            public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name)
                        .append(", device: ")
                        .append(Device.getName());
                showProgressDialog();
                return new RenameDeviceLoader(getActivity(), name,
                        Device,ApplicationSingleton.getInstance().getActiveZone(),false);
            }

            public void onLoadFinished(androidx.loader.content.Loader loader, Boolean success) {
                new StringBuilder().append("onLoadFinished called - ").append(success);
                dismissProgressDialog();
                loaderInitialized = false;

                getLoaderManager().destroyLoader(LOADER_RENAME_SPOTIFY_CONNECT);

                if (success) {
                    // After the pop broadcast, support is checked again on the renamed device.
                    // Only an available device that the controller reports as supported also
                    // triggers sendRenameFragmentResult. A ControllerException skips that second
                    // broadcast.
                    popToSpecifiedTag();
                    boolean groupSupported = false;
                    if(Device.isAvailable()){
                        try {
                            groupSupported = GarraBexController.getInstance().isAlexaSupported(Device);
                        }catch (DeviceGroup.ControllerException e){
                            groupSupported = false;
                        }
                    }
                    if(groupSupported) {
                        sendRenameFragmentResult();
                    }

                } else {
                    updateNameWarning(false);
                }
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader loader) {

            }
        });
    }

    /**
     * This rename path does not track a loaderId, and failure shows only the inline warning, with
     * no operation toast.
     */
    private void renameStereoPairRemote(final String name,
                                        final DeviceGroup stereoPairForRename){
        new StringBuilder().append("renameStereoPair - name: ").append(name)
                .append(", stereoPairForRename: ")
                .append(stereoPairForRename.getName());
        newName = name;
        loaderInitialized = true;

        getLoaderManager().initLoader(LOADER_RENAME_SPOTIFY_CONNECT,
                null, new androidx.loader.app.LoaderManager.LoaderCallbacks() {

            @Override
            public void onLoadFinished(androidx.loader.content.Loader loader, Object data) {
                onLoadFinished(loader, (Boolean) data);
            }

            @Override
            public androidx.loader.content.Loader onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name)
                        .append(", stereoPairForRename: ")
                        .append(stereoPairForRename.getName());
                showProgressDialog();
                return new StereoRenameLoader(getActivity(), name,
                        stereoPairForRename);
            }

            public void onLoadFinished(androidx.loader.content.Loader loader, Boolean success) {
                dismissProgressDialog();
                loaderInitialized = false;

                getLoaderManager().destroyLoader(LOADER_RENAME_SPOTIFY_CONNECT);

                if (success) {

                    popToSpecifiedTag();
                } else {
                    updateNameWarning(false);
                }
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader loader) {

            }
        });
    }

    /**
     * The text is chosen by the flag, and the warning is always made visible. The afterTextChanged
     * watcher hides it again on the next edit that contains no blocked characters.
     */
    private void updateNameWarning(boolean black_word_exist){
        if(black_word_exist){
            warningText.setText("名称包含敏感词汇，请纠正");
        }else {
            warningText.setText(getString(StringResourceIds.invalid_name_warning));
        }
        warningText.setVisibility(View.VISIBLE);
    }

    /**
     * The title is recolored only when the activity is a GarraBexAppCompatActivity and
     * getTitleColorResId is not -1. Here the title is replaced with name_title, whereas
     * onCreateView only recolors the existing title.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() instanceof GarraBexAppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null
                    && getTitleColorResId() != -1) {
                SpannableString ss = new SpannableString(
                        getString(StringResourceIds.name_title));
                ss.setSpan(
                        new ForegroundColorSpan(getResources()
                                .getColor(getTitleColorResId())),
                        0, ss.length(),
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar
                        .setTitle(ss);
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // The flag is cleared before showing so the dialog appears once per request, even if onResume
        // runs again.
        if (showWorksWithAlexaDialogFlag) {
            showWorksWithAlexaDialogFlag = false;
            showWorksWithAlexaDialog();
        }
    }

    /**
     * Dialog keys are written only while the matching reference is non-null, and restoreState
     * reads a missing key as false. So a dismissed progress dialog, whose reference is nulled, is
     * not restored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save our instance state
        outState.putBoolean("loader_initialized", loaderInitialized);
        outState.putString("new_name", newName);
        outState.putBoolean("show_works_with_alexa_dialog", showWorksWithAlexaDialogFlag);

        // Remember which dialogs are showing
        if (progressDialog != null) {
            outState.putBoolean("please_wait_dialog",
                    progressDialog.isShowing());
        }

        if (worksWithAlexaDialog != null) {
            outState.putBoolean("works_with_alexa_dialog",
                    worksWithAlexaDialog.isShowing());
        }
    }

    /**
     * The arguments are read here so the device fields are ready before onCreate calls
     * restoreState and before onCreateView picks the button label and prefill.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onAttach(Context context) {
        super.onAttach(context);
        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
        garraBexController = GarraBexController.getInstance();
        renameDevice = null;
        leftDevice = null;
        rightDevice = null;

        // Get arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            DeviceGroup renameDevice = (DeviceGroup) arguments
                    .getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra");
            this.renameDevice = renameDevice;
            DeviceGroup renameMode3Device = (DeviceGroup) arguments
                    .getSerializable("com.solrovia.garrabex.speaker.ui.stereo.garrabex_mode3_device_intent_extra");
            this.renameMode3Device = renameMode3Device;
            DeviceGroup leftDevice = (DeviceGroup) arguments
                    .getSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_left_device_intent_extra");
            this.leftDevice = leftDevice;
            DeviceGroup rightDevice = (DeviceGroup) arguments
                    .getSerializable("com.solrovia.garrabex.speaker.ui.stereo.stereo_name_right_device_intent_extra");
            this.rightDevice = rightDevice;
            String returnFragmentTag = arguments
                    .getString("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra",
                            "SettingsFragment");
            this.returnFragmentTag = returnFragmentTag;
        }

        // Verifying arguments and toast if error exists
        if(renameMode3Device != null){
            new StringBuilder().append("RENAME for ").append(renameMode3Device.getName());
        }
        else if (renameDevice != null) {
            new StringBuilder().append("RENAME for ").append(renameDevice.getName());
        } else if (leftDevice != null && rightDevice != null) {
            new StringBuilder().append("CREATE for ").append(leftDevice.getName()).append(" and ")
                    .append(rightDevice.getName());
        } else {
            // arguments are incorrect
            Toast.makeText(
                    getActivity()
                            .getApplicationContext(),
                    StringResourceIds.invalid_arguments,
                    Toast.LENGTH_SHORT).show();

            popToSpecifiedTag();
        }

        // In rename mode each of speaker 0 and speaker 1 is checked separately. For example,
        // speaker 0 unavailable but speaker 1 available and supported sets the flag. A
        // ControllerException from the first check skips the second, leaving the flag as it was.
        // renameMode3Device never sets the flag.
        if (renameDevice != null) {
            try {
                if ((renameDevice.isSpeakerAvailable(0)
                        && garraBexController.isAlexaSupportedOnSpeaker(renameDevice, 0))
                        || (renameDevice.isSpeakerAvailable(1)
                        && garraBexController.isAlexaSupportedOnSpeaker(renameDevice, 1))) {
                    /*
                     * This is a renameDevice operation and one of the device
                     * supports works with Alexa.
                     */
                    showWorksWithAlexaDialogFlag = true;
                }
            } catch (DeviceGroup.ControllerException e) {
                // Cannot determine if devices work with Alexa. Don't show the
                // 'Works with Alexa' disclaimer.
            }
        } else if (leftDevice != null && rightDevice != null) {
            // In create mode each whole device is checked instead of individual speakers, and
            // either device being available and supported is enough.
            try {
                if ((leftDevice.isAvailable() && garraBexController
                        .isAlexaSupported(leftDevice))
                        || (rightDevice.isAvailable() && garraBexController
                        .isAlexaSupported(rightDevice))) {
                /*
                 * This is a create operation and one of the device supports
                 * works with Alexa.
                 */
                    showWorksWithAlexaDialogFlag = true;
                }
            } catch (DeviceGroup.ControllerException e) {
                // Cannot determine if devices work with Alexa. Don't show the
                // 'Works with Alexa' disclaimer.
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a first creation there is no saved state, so the loader flag, the name and the dialog
        // flag keep their defaults or the values onAttach set.
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(
                LayoutIds.custom_name_layout,
                container, false);

        // Prepare actionBar
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                if (getTitleColorResId() != -1) {
                    // This recolors the title the action bar already shows. onResume later
                    // replaces it with the name_title string.
                    SpannableString ss = new SpannableString(actionBar.getTitle());
                    ss.setSpan(
                            new ForegroundColorSpan(getResources()
                                    .getColor(getTitleColorResId())),
                            0, ss.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    actionBar.setTitle(ss);
                }

                if (shouldShowSeparator()) {
                    actionBar.setBackgroundDrawable(getBackgroundDrawable());
                }
            }
        }

        warningText = (TextView) view.findViewById(ViewIds.name_warning_text);
        hintText = (TextView) view
                .findViewById(ViewIds.name_hint_text);
        nameInput = (EditText) view.findViewById(ViewIds.name_edit_text);
        confirmButton = (Button) view.findViewById(ViewIds.confirm_button);

        // The controller's input filters are installed before the prefill below, so the prefilled
        // name passes through them like typed text.
        nameInput.setFilters(garraBexController.getNameInputFilters());
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameInput.setHint(StringResourceIds.name_hint);

        // The label follows the same mode priority as submitName. With no valid mode it keeps
        // whatever the layout defines.
        if (renameMode3Device != null) {
            confirmButton.setText(StringResourceIds.rename);
        }else if (renameDevice != null) {
            confirmButton.setText(StringResourceIds.rename);
        } else if (leftDevice != null && rightDevice != null) {
            confirmButton.setText(StringResourceIds.create);
        }

        // Show the hint only when the devices are available and supported.
        if (hasRenameableDevice(renameDevice, leftDevice,
                rightDevice, renameMode3Device)) {
            hintText.setVisibility(View.VISIBLE);
        } else {
            hintText.setVisibility(View.GONE);
        }

        // The EditText's clear icon should match the text color.
        //noinspection ConstantConditions
        EditTextClearHelper.attachColoredClearIcon(getContext(),
                nameInput);

        // Prefill the name EditText with the current name
        if (leftDevice != null) {
            nameInput.setText(leftDevice.getName()
                    .trim());
            nameInput.selectAll();
        }else if (renameDevice != null) {
            nameInput.setText(renameDevice.getName()
                    .trim());
            nameInput.selectAll();
        }

        // Set listeners
        nameInput.setOnKeyListener(enterKeyListener);

        // Request focus and open keyboard
        nameInput.requestFocus();
        // Posted so the keyboard request runs after the view has taken focus. getActivity() is checked
        // again because it may be null by the time this runs.
        nameInput.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    InputMethodManager mgr = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.showSoftInput(nameInput,
                            InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        // Strip blocked characters while typing
        nameInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();

                if(text.trim().isEmpty()){
                    confirmButton.setEnabled(false);
                }else {
                    confirmButton.setEnabled(true);
                }
                // The loop walks the original characters, and each blocked occurrence adds one to
                // count. For "a#b#" with '#' blocked, the first match removes both '#' and the
                // second replace changes nothing, so count ends at 2 and text is "ab".
                int count = 0;
                for(char character:text.toCharArray()){
                    if(garraBexController.isBlockedCharacter(character)){
                        text = text.replace(String.valueOf(character), "");
                        count++;
                    }
                }


                if(count > 0){
                    //contains sensitive word
                    nameInput.setText(text);
                    nameInput.setSelection(nameInput.getText().length());
                    updateNameWarning(false);
                }else{
                    warningText.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }
        });


        // Set up the confirm button
        confirmButton.setVisibility(View.VISIBLE);
        // Taps and Enter both end in submitName, so one loaderInitialized check guards against
        // double submission from either input.
        confirmButton.setOnClickListener(this::onConfirmClick);

        return view;
    }

    /**
     * The keyboard is hidden using the activity's content view token because nameInput may already
     * be detached. Both dialogs are dismissed and their references cleared, so they do not outlive
     * the fragment's window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Hide keyboard
        Activity activity = getActivity();
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity
                .findViewById(android.R.id.content)
                .getWindowToken(), 0);

        // Dismiss dialogs
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (worksWithAlexaDialog != null) {
            worksWithAlexaDialog.dismiss();
            worksWithAlexaDialog = null;
        }
    }

    /**
     * Only ACTION_DOWN of Enter triggers a submit, so one key press does not submit twice.
     * Returning true consumes the key, so the EditText does not handle it as well.
     */
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Handle Enter key presses
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && keyCode == KeyEvent.KEYCODE_ENTER) {
                submitName();
                return true;
            }
            return false;
        }
    };
}
