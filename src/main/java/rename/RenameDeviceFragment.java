/*
 * Lets the user type a new name for the speaker group passed in the arguments. Characters the
 * controller rejects are removed as the user types. The trimmed name is submitted through a loader
 * with id 2021, which reports success as a Boolean. onAttach reads the device and return tag and
 * sets is3pdaRegistered, which turns on the options menu and a one-time info dialog. Each outcome
 * shows a toast, and a successful rename then sends a local broadcast that either pops back to the
 * return tag or opens the follow-up screen. Across recreation, loaderInitialized and pendingName
 * are saved so that a rename still running can be started again.
 */
package rename;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import app.device.RenameDeviceLoader;
import app.ui.ActionBarFragment;
import app.ui.EditTextClearHelper;
import util.StringUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.PhilipsSdk;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexAppCompatActivity;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import garrabex.setup.WifiSetupController;

import androidx.loader.content.Loader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Takes a new speaker name and applies it through a loader. When renaming is true, a compliance
 * check runs before the loader. onCreate resets renaming to false, so without a later change the name
 * goes straight to renameDeviceRemote.
 */
public class RenameDeviceFragment extends ActionBarFragment {
    private EditText nameInput;
    private Button submitButton;
    private TextView warningText;
    private TextView hintText;
    private ProgressBar progressBar;
    private AlertDialog alertDialog;
    private ProgressDialog progressDialog;
    private LocalBroadcastManager localBroadcastManager;
    private DeviceGroup device;
    private String returnFragmentTag;
    private boolean renaming = false;
    /**
     * Set in onAttach from the controller check. Because onAttach runs before onCreate, a value
     * restored by restoreState overwrites it. It gates setHasOptionsMenu and chooses where a
     * successful rename goes.
     */
    private boolean is3pdaRegistered = false;
    private WifiSetupController playbackManager;
    /**
     * Set when the loader starts and never cleared afterwards. It only causes a restart when
     * loaderInitialized was also saved as true.
     */
    private String pendingName;
    private GarraBexController deviceManager;
    /**
     * A request to show the info dialog once. It is set in onAttach or restored from state, and
     * onResume consumes it.
     */
    private boolean showAlexaDialog = false;
    private boolean loaderInitialized;

    /**
     * Enter on key-down submits the name and consumes the event. Enter on key-up and every other
     * key return false, so the EditText handles them normally.
     */
    private final View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                submitName();
                return true;
            }
            return false;
        }
    };

    /**
     * Builds the home-as-up icon from a resource resolved through the theme. It calls mutate
     * before tinting so the tint does not change other users of the same drawable.
     */
    private Drawable createActionBarIcon() {
        Context context = getContext();
        Drawable drawable = DrawableCompat.wrap(ApplicationSingleton.combineResources(
                getResources(),
                ApplicationSingleton.resolveThemeResourceId(context, AttrIds2.attrIdLowerJ),
                ResourceIds.resourceId2131231256).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, StringIds.stringIdT0));
        return drawable;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This item exists only when onCreate called setHasOptionsMenu(true), which means
        // is3pdaRegistered was true at that point.
        if (item.getItemId() == ViewIds.alexaMenuItem) {
            showAlexaDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void popBackToReturnTag() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", returnFragmentTag);
        // Asks, over the local broadcast channel, for a pop to the screen named by
        // returnFragmentTag. If onAttach found no arguments, the tag is null.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void openAlexaFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.ui.rename.rename_alexa_fragment");
        // Passes the return tag on, so the follow-up screen can later pop back to the same place
        // this screen would have.
        intent.putExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", returnFragmentTag);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Action bar styling is applied only when the host is the app's own activity type. Other
        // hosts keep their bar as it is.
        if (getActivity() instanceof GarraBexAppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(StringResourceIds.actionBarTitle);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(createActionBarIcon());

                // -1 means no title color. Otherwise a span recolors the whole title, from index 0
                // to its length.
                if (getBackgroundColorResId() != -1) {
                    SpannableString styled = new SpannableString(actionBar.getTitle());
                    styled.setSpan(new ForegroundColorSpan(getResources().getColor(getBackgroundColorResId())), 0, styled.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    actionBar.setTitle(styled);
                }

                if (shouldShowSeparator()) {
                    actionBar.setBackgroundDrawable(getBackgroundDrawable());
                }
            }
        }

        // The flag is cleared before showing, so each request set in onAttach or restored from state
        // shows the dialog once.
        if (showAlexaDialog) {
            showAlexaDialog = false;
            showAlexaDialog();
        }
    }

    private void onSubmitClicked(View view) {
        submitName();
    }

    private void submitName() {
        // Trimmed before checking and sending, so "  Den  " is validated and sent as "Den".
        String name = nameInput.getText().toString().trim();
        if (StringUtils.isValid(name)) {
            // Marks a rename in flight. onSaveInstanceState saves this flag, and restoreState restarts the rename
            // after recreation.
            loaderInitialized = true;
            setBusy(true);
            if (renaming) {
                checkNameCompliance(name, device);
            } else {
                renameDeviceRemote(name, device);
            }
        } else {
            Toast.makeText(getActivity(), StringResourceIds.enterNameHint, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // restoreState reads these keys back during onCreate. The two dialog entries are written
        // only when the dialog object exists, and restoreState reads a missing entry as false.
        outState.putBoolean("loader_initialized", loaderInitialized);
        outState.putString("new_name", pendingName);
        outState.putBoolean("is_3pda_registered", is3pdaRegistered);
        outState.putBoolean("show_works_with_alexa_dialog", showAlexaDialog);
        if (progressDialog != null) {
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
        if (alertDialog != null) {
            outState.putBoolean("works_with_alexa_dialog", alertDialog.isShowing());
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
        pendingName = savedInstanceState.getString("new_name");
        is3pdaRegistered = savedInstanceState.getBoolean("is_3pda_registered", false);
        showAlexaDialog = savedInstanceState.getBoolean("show_works_with_alexa_dialog", false);
        // A restart needs three things: the saved in-flight flag, a non-empty name, and a device.
        // The device is available because onAttach set it before onCreate.
        if (loaderInitialized && !TextUtils.isEmpty(pendingName) && device != null) {
            loaderInitialized = true;
            // onCreate sets renaming to false just before calling restoreState. So during a
            // restore this check takes the direct loader branch.
            if (renaming) {
                new StringBuilder().append("onRestoreInstanceState - RENAME for ").append(device.getSelectedName());
                checkNameCompliance(pendingName, device);
            } else {
                renameDeviceRemote(pendingName, device);
            }
        }

        boolean showPleaseWait = savedInstanceState.getBoolean("please_wait_dialog", false);
        boolean showWorksWithAlexa = savedInstanceState.getBoolean("works_with_alexa_dialog", false);
        // The busy state takes priority, so only one of the two states is restored.
        // showAlexaDialog dismisses any dialog already open, so if onResume shows it again because
        // of the restored flag, the new one replaces the old one and they do not stack.
        if (showPleaseWait) {
            setBusy(true);
        } else if (showWorksWithAlexa) {
            showAlexaDialog();
        }
    }

    private void renameDeviceRemote(final String name, final DeviceGroup device) {
        new StringBuilder().append("renameDeviceRemote - name: ").append(name).append(", device: ")
                .append(device.getSelectedName());
        // Stored before the loader starts so onSaveInstanceState can save it while the rename is
        // running.
        pendingName = name;
        // If a loader with id 2021 already exists, initLoader reuses it with these new callbacks
        // and does not create it again. This is why onLoadFinished destroys it, so the next submit
        // builds a fresh loader with the new name.
        getLoaderManager().initLoader(2021, null, new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                new StringBuilder().append("onCreateLoader called - name: ").append(name).append(", device: ")
                        .append(device.getSelectedName());
                return new RenameDeviceLoader(getActivity(), name, device, ApplicationSingleton.getInstance().getCurrentZone(), false);
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean success) {
                new StringBuilder().append("onLoadFinished called - ").append(success);
                // The busy state and the in-flight flag are cleared, and the loader is destroyed,
                // before any navigation. A state saved after this point will not restart a rename
                // that has already finished.
                setBusy(false);
                loaderInitialized = false;
                getLoaderManager().destroyLoader(2021);

                // On success it asks for the speaker list to be refreshed. It then shows a toast
                // formatted with device.getSelectedName() and the requested name.
                if (success) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.speaker.refresh_speaker_list_when_speaker_selected");
                    LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent);

                    showRenameError(device.getSelectedName(), name);
                } else {
                    showRenameErrorGeneric();
                }

                // After a success, a registered device goes on to the follow-up screen, and other
                // devices stop searching and pop back. After a failure the user stays here and the
                // warning is shown.
                if (success) {
                    if (is3pdaRegistered) {
                        openAlexaFragment();
                    } else {
                        playbackManager.setSearching(false);
                        popBackToReturnTag();
                    }
                } else {
                    showNameWarning(false);
                }
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        });
    }

    /**
     * true uses a fixed literal message, used when the compliance check rejects the name. false
     * uses the string resource. In both cases the warning becomes visible.
     */
    private void showNameWarning(boolean withFilteredError) {
        if (withFilteredError) {
            warningText.setText("\u540d\u79f0\u5305\u542b\u654f\u611f\u8bcd\u6c47\uff0c\u8bf7\u7ea0\u6b63");
        } else {
            warningText.setText(getString(StringResourceIds.nameWarning));
        }
        warningText.setVisibility(View.VISIBLE);
    }

    /**
     * While busy, the inputs are dimmed to 0.3 alpha and disabled. When not busy they go back to
     * 1.0 alpha and are enabled. It uses the views found in onCreateView, so it needs them to
     * exist.
     */
    private void setBusy(boolean isBusy) {
        progressBar.setVisibility(isBusy ? View.VISIBLE : View.GONE);
        submitButton.setEnabled(!isBusy);
        submitButton.setAlpha(isBusy ? 0.3F : 1.0F);
        warningText.setAlpha(isBusy ? 0.3F : 1.0F);
        hintText.setAlpha(isBusy ? 0.3F : 1.0F);
        nameInput.setAlpha(isBusy ? 0.3F : 1.0F);
        nameInput.setEnabled(!isBusy);
        nameInput.setClickable(!isBusy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater is cloned with a theme wrapper so the layout's views take their attributes
        // from the rename theme and not from the activity theme.
        View view = inflater
                .cloneInContext(new ContextThemeWrapper(getActivity(), ResourceIdsSetSeven.renameDeviceTheme))
                .inflate(ResourceIdsSetOne.renameDeviceLayout, container, false);
        FragmentActivity context = getActivity();
        if (context instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setHomeAsUpIndicator(createActionBarIcon());
            }
        }
        warningText = (TextView) view.findViewById(ViewIds.warningTextView);
        hintText = (TextView) view.findViewById(ViewIds.hintTextView);
        submitButton = (Button) view.findViewById(ViewIds.submitButtonView);
        hintText.setVisibility(View.GONE);
        nameInput = (EditText) view.findViewById(ViewIds.nameInputView);
        // The controller's input filters apply both to typing and to the setText calls made below.
        nameInput.setFilters(deviceManager.getNameFilters());
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameInput.setHint(StringResourceIds.enterNameHint);
        progressBar = (ProgressBar) view.findViewById(ViewIds.progressBarView);
        EditTextClearHelper.attachColoredClearIcon(getContext(), nameInput);
        // The current name is prefilled only when it is not a default GarraBex name. selectAll lets
        // typing replace it.
        if (device != null && !ApplicationSingleton.getInstance().isGarraBexDeviceName(device)) {
            nameInput.setText(device.getSelectedName().trim());
            nameInput.selectAll();
        }
        nameInput.setOnKeyListener(enterKeyListener);
        nameInput.requestFocus();
        // Posted so the keyboard is requested after the view is attached and has focus. The
        // activity null check covers a fragment that detaches before the post runs.
        nameInput.post(new Runnable() {
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
                String current = s.toString();
                // Text made only of whitespace disables submit, which matches the trim done in
                // submitName.
                if (current.trim().isEmpty()) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(true);
                }
                // Remove every character the controller rejects.
                char[] chars = current.toCharArray();
                // Each rejected character is counted and left out. For example, if the controller
                // rejected '/', typing "Den/" would give removed = 1 and kept = "Den".
                int removed = 0;
                StringBuilder kept = new StringBuilder();
                for (char c : chars) {
                    if (deviceManager.isInvalidNameChar(c)) {
                        ++removed;
                    } else {
                        kept.append(c);
                    }
                }
                current = kept.toString();

                if (removed > 0) {
                    // setText runs this listener again at once. That second pass removes nothing
                    // and hides the warning. showNameWarning below then shows it again, so the
                    // warning stays visible. The cursor is moved to the end of the text.
                    nameInput.setText(current);
                    nameInput.setSelection(nameInput.getText().length());
                    showNameWarning(false);
                } else {
                    warningText.setVisibility(View.GONE);
                }
            }
        });
        submitButton.setVisibility(View.VISIBLE);
        submitButton.setOnClickListener(view2 -> onSubmitClicked(view2));
        // The view was recreated while a rename was still running, so the inputs start disabled.
        if (loaderInitialized && !TextUtils.isEmpty(pendingName) && device != null) {
            setBusy(true);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        deviceManager = GarraBexController.getInstance();
        playbackManager = WifiSetupController.getInstance();
        // Cleared first so that attaching again without arguments does not keep the previous
        // device.
        device = null;
        Bundle args = getArguments();
        if (args != null) {
            device = (DeviceGroup) args.getSerializable("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra");
            returnFragmentTag = args.getString("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra",
                    "ModuleFragment");
        }

        // onAttach still completes after this. Searching is stopped and the pop is requested, but the
        // fields are left unset.
        if (device == null) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.deviceMissingMessage, Toast.LENGTH_SHORT).show();
            playbackManager.setSearching(false);
            popBackToReturnTag();
        }

        // The registration check runs only for devices that report an auto-connect device.
        // Otherwise is3pdaRegistered keeps its current value, which is false on a new instance.
        if (device != null && device.hasAutoConnectDevice()) {
            try {
                is3pdaRegistered = deviceManager.check3pdaRegistered(device);
            } catch (DeviceGroup.ControllerException e) {
                // Registration state stays unknown; treated as not registered.
            }
            if (is3pdaRegistered) {
                // The dialog is deferred to onResume through this flag rather than shown while
                // attaching.
                showAlexaDialog = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        renaming = false;
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        // Uses the value from onAttach, or on recreation the value restoreState restored just
        // above.
        setHasOptionsMenu(is3pdaRegistered);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("]");
        inflater.inflate(ResourceIdsSetTwo.renameMenu, menu);
    }

    private void showAlexaDialog() {
        // Any earlier dialog is dismissed first, so alertDialog always refers to the single dialog
        // on screen.
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setTitle(StringResourceIds.alexaDialogTitle);
        builder.setMessage(StringResourceIds.alexaDialogMessage);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes only the first press of the search key. Other keys, including back,
                // reach the dialog, which can be cancelled.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // The null listener means OK only closes the dialog.
        builder.setPositiveButton(StringResourceIds.okText, (DialogInterface.OnClickListener) null);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Called only from the compliance callback, with true for a rejected name and false for an SDK
     * error. It clears the same busy and loader state as onLoadFinished, and it also stops
     * searching.
     */
    private void onRenameFailed(boolean withFilteredError) {
        if (withFilteredError) {
            showNameWarning(true);
        } else {
            showRenameErrorGeneric();
        }
        setBusy(false);
        loaderInitialized = false;
        LoaderManager.getInstance(this).destroyLoader(2021);
        playbackManager.setSearching(false);
    }

    private void showRenameError(String oldName, String newName) {
        Toast.makeText(getActivity().getApplicationContext(), getString(StringResourceIds.renameErrorFormat, oldName, newName), Toast.LENGTH_SHORT).show();
    }

    private void showRenameErrorGeneric() {
        // When the controller reports it is offline, the toast asks for a connection. Otherwise it
        // shows the generic rename error.
        int messageId = !deviceManager.isOnline() ? StringResourceIds.connectionRequiredMessage : StringResourceIds.genericRenameError;
        Toast.makeText(getActivity().getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both dialogs are dismissed here so their windows do not outlive the fragment.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void checkNameCompliance(final String name, final DeviceGroup device) {
        // The callback's Boolean result decides the next step. true starts the loader with the
        // same name and device, and false reports the name as rejected. An error reports a generic
        // failure.
        if (getActivity() != null) {
            final PhilipsSdk philipsSdk = new PhilipsSdk(getActivity(), "8.7.1.1491");
            if (StringUtils.isValidFormat(name)) {
                philipsSdk.checkStringCompliance(name, new IPhilipsCallback() {
                    public void onSuccess(Object result) {
                        if (((Boolean) result)) {
                            renameDeviceRemote(name, device);
                        } else {
                            onRenameFailed(true);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        onRenameFailed(false);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View view = getActivity().findViewById(android.R.id.content);
                // Uses the content view's window token to close the keyboard opened in onCreateView.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
