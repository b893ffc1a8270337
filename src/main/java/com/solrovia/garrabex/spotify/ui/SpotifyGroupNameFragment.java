/*
 * Lets the user enter a name for a Spotify-type content-source group, either to rename a group
 * passed in the fragment arguments or to name a new group before choosing its devices. The Done
 * button and the Enter key both lead to submitGroupName. It validates the trimmed text and rejects
 * names already used by the controller's Spotify groups. It then starts a background rename
 * loader, or broadcasts a local intent that opens the device-selection screen. When
 * complianceCheckEnabled is set, an asynchronous compliance check runs first, and its failures go
 * through handleRenameResult. The pending name, the in-progress flag and the dialog states are
 * saved in onSaveInstanceState and read back in onCreate, so an interrupted rename restarts after
 * recreation.
 */
package com.solrovia.garrabex.spotify.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.PhilipsSdk;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.sdk.controller.ContentSource;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.io.Serializable;
import java.util.List;

import app.ui.DataLoader;
import util.StringUtils;
import app.zone.control.IdentifierSymbols;

public class SpotifyGroupNameFragment extends Fragment {

    /**
     * Every navigation request from this screen is sent as a local broadcast through this manager,
     * not as a direct fragment transaction.
     */
    private LocalBroadcastManager localBroadcastManager;
    private GarraBexController controller;  // Controller interaction object
    /**
     * Gates both compliance-check paths; onCreate sets it to false each time the fragment is
     * created.
     */
    private boolean complianceCheckEnabled = false;
    private boolean isRenaming;
    private ContentSource groupToRename;
    /**
     * Name of the rename in progress, kept so onCreate can restart the rename after recreation.
     */
    private String newName;
    /**
     * True from the start of a rename or compliance check until its result is handled; onCreate
     * restarts the rename only when this is true.
     */
    private boolean loaderInitialized;
    private ProgressDialog progressDialog;
    private AlertDialog renameFailedDialog;
    private EditText nameEditText;
    private TextView nameWarningView;
    private Button doneButton;
    /**
     * Cached in onAttach and cleared in onDestroy; dialogs and the loader use it as their Context.
     */
    private Activity activity;

    private static String PACKAGE_NAME = "com.solrovia.garrabex.spotify";
    private static String LOG_PREFIX = "SpotifyGroupNameFragment" + " - ";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Grab a reference to the controller
        controller = GarraBexController.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        Bundle bundle = getArguments();
        // Both fields are reset first, so a missing bundle or argument leaves the fragment in
        // new-group mode.
        isRenaming = false;
        groupToRename = null;
        if (bundle != null) {
            groupToRename = (ContentSource) bundle.getSerializable("com.solrovia.garrabex.spotify.spotify_group_rename_serializable_arg");
        }
        if (groupToRename != null) {
            isRenaming = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        complianceCheckEnabled = false;
        if(savedInstanceState != null) {
            newName = savedInstanceState.getString("new_name");
            loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
            // A new-group compliance check is not restarted here, because groupToRename is null in
            // that mode.
            if(loaderInitialized && (groupToRename != null) && (newName != null)) {
                showPleaseWaitDialog();
                loaderInitialized = true;
                if(complianceCheckEnabled) {
                    renameWithCompliance(groupToRename, newName);
                } else {
                    startRenameLoader(groupToRename, newName);
                }
            }
            // Deal with the saved dialogs.
            boolean pleaseWaitDialogState = savedInstanceState.getBoolean("please_wait_dialog", false);
            boolean renameFailedDialogState = savedInstanceState.getBoolean("rename_failed_dialog", false);
            if (pleaseWaitDialogState) {
                showPleaseWaitDialog();
            } else if (renameFailedDialogState) {
                showRenameFailedDialog();
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate it
        View view = inflater.inflate(AppResIds.groupNameLayout, container, false);
        // Set up the UI
        nameWarningView = (TextView) view.findViewById(ViewIds.nameWarningText);
        // Set up the group name edit text
        nameEditText = (EditText) view.findViewById(ViewIds.groupNameEditText);
        // Set up the Done button
        doneButton = (Button) view.findViewById(ViewIds.doneButton);
        // Done starts disabled; the text watcher in onViewCreated enables it once the field holds
        // non-blank text.
        doneButton.setEnabled(false);

        if (groupToRename != null) {
            doneButton.setText(StringResourceIds.rename);
        } else {
            doneButton.setText(StringResourceIds.next);
        }
        // Set up the action bar
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) activity;
            ActionBar actionBar = compatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(StringResourceIds.groupNameTitle);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                // Builds the back-arrow drawable from a theme attribute resolved against the
                // activity and a drawable resource.
                Drawable backDrawable = ApplicationSingleton.combineResources(getResources(),
                        ApplicationSingleton.resolveThemeResourceId(activity, AttrIds2.attrIdLowerJ),
                        ResourceIdsSetOne.resourceId2131232019
                );
                actionBar.setHomeAsUpIndicator(backDrawable);
            }
        }
        // Show the Done button
        doneButton.setVisibility(View.VISIBLE);
        // Handle clicks on the Done button
        doneButton.setOnClickListener(view1 -> {
            onDoneClick(view1);
        });
        return view;
    }

    private void onDoneClick(View view) {
        submitGroupName();
    }

    /**
     * Runs the controller's rename on the loader's background thread and returns the outcome as a
     * Boolean.
     */
    private static class SpotifyGroupRenameLoader extends DataLoader {

        private final ContentSource group;
        private final String newName;

        @Override
        public String getLogTag() {
            return "SpotifyGroupRenameAsyncTaskLoader";
        }

        private SpotifyGroupRenameLoader(Context context, ContentSource group, String newName) {
            super(context);
            this.group = group;
            this.newName = newName;
        }

        @Override
        public Boolean loadInBackground() {
            boolean result = false;

            try {
                result = GarraBexController.getInstance().renameGroup(group, newName, 30);
            } catch (DeviceGroup.ControllerException cException) {
                // A failed rename is reported as false
            }

            return result;
        }

    }

    /**
     * Records the name so it survives a state save, then starts the loader under id 1003, which
     * must match the id destroyed in handleLoadResult.
     */
    private void startRenameLoader(final ContentSource group, final String name) {
        newName = name;
        getLoaderManager().initLoader(1003, null, new LoaderManager.LoaderCallbacks() {

            @Override
            public androidx.loader.content.Loader onCreateLoader(int i, Bundle bundle) {
                // Make a new loader
                return new SpotifyGroupRenameLoader(activity, group, name);
            }

            @Override
            public void onLoadFinished(androidx.loader.content.Loader loader, Object loaderResult) {
                handleLoadResult(loader, (Boolean) loaderResult);
            }

            // Runs on the main thread: it dismisses the spinner, clears the flag and destroys the
            // loader, so a later rename builds a fresh loader with the new name instead of reusing
            // this result.
            public void handleLoadResult(androidx.loader.content.Loader loader, Boolean loaderResult) {
                dismissPleaseWaitDialog();
                loaderInitialized = false;
                getLoaderManager().destroyLoader(1003);
                // The cast cannot yield null here, because loadInBackground always returns a boxed
                // primitive.
                if (loaderResult) {
                    // On success, asks the host to pop the back stack to the fragment tagged
                    // SpotifyGroupsFragment.
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.spotify.spotify_pop_to_specified_tag");
                    intent.putExtra("com.solrovia.garrabex.spotify.spotify_pop_tag", "SpotifyGroupsFragment");
                    localBroadcastManager.sendBroadcast(intent);
                } else {
                    showRenameFailedDialog();
                }
            }

            @Override
            public void onLoaderReset(androidx.loader.content.Loader loader) {

            }

        });
    }

    /**
     * Validates the trimmed text, rejects duplicates, then branches on rename versus new group and
     * on whether the compliance check is enabled.
     */
    private void submitGroupName() {
        String name = nameEditText.getText().toString().trim();
        if (StringUtils.isValidName(name)) {
            boolean nameExists = false;
            // Check to see if a group with the same name already exists and present an error message
            List<ContentSource> groups = controller.getGroups(ContentSource.ContentSourceType.SPOTIFY);
            // The comparison is exact and case-sensitive on the trimmed name; for example,
            // "Kitchen" is accepted when only "kitchen" exists.
            for (ContentSource group : groups) {
                if (group.getName().contentEquals(name)) {
                    nameExists = true;
                    break;
                }
            }
            if (nameExists) {
                Toast.makeText(activity.getApplicationContext(), StringResourceIds.groupNameExists, Toast.LENGTH_SHORT).show();
            } else {
                // Start the loader to rename
                if (isRenaming) {
                    showPleaseWaitDialog();
                    loaderInitialized = true;
                    if(complianceCheckEnabled) {
                        renameWithCompliance(groupToRename, name);
                    } else {
                        startRenameLoader(groupToRename, name);
                    }
                } else {
                    // In new-group mode no group is created here; the name travels to the
                    // device-selection screen along with a null edit argument.
                    if (complianceCheckEnabled) {
                        showPleaseWaitDialog();
                        loaderInitialized = true;
                        createGroupWithCompliance(name);
                    } else {
                        // Move to the next screen
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.spotify.spotify_group_select_device_fragment");
                        intent.putExtra("com.solrovia.garrabex.spotify.spotify_group_name_string_arg", name);
                        intent.putExtra("com.solrovia.garrabex.spotify.spotify_group_edit_serializable_arg", (Serializable) null);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }
            }
        } else {
            // Show an error warning
            Toast toast = Toast.makeText(activity, StringResourceIds.invalidGroupName,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * With hasBadWord true it shows a fixed literal message used for names the compliance check
     * rejects; otherwise it shows the invalid-characters string resource.
     */
    private void showNameWarning(boolean hasBadWord) {
        // Show a warning about the entered name
        if(hasBadWord) {
            nameWarningView.setText("名称包含敏感词汇，请纠正");
        } else {
            nameWarningView.setText(getString(StringResourceIds.invalidCharactersWarning));
        }
        nameWarningView.setVisibility(View.VISIBLE);
    }

    private void showRenameFailedDialog() {
        // Any earlier failure dialog is dismissed first, so the field only ever tracks the one
        // that is showing.
        if (renameFailedDialog != null) {
            renameFailedDialog.dismiss();
            renameFailedDialog = null;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
        builder.setMessage(StringResourceIds.groupActionFailed);
        builder.setCancelable(true);
        builder.setOnKeyListener(
                new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(
                            DialogInterface dialog, int keyCode, KeyEvent event) {

                        // block the search key dead in its tracks
                        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                            return true;
                        }
                        return false;
                    }
                });
        // A null listener means OK just closes the dialog.
        builder.setPositiveButton(StringResourceIds.ok, null);
        renameFailedDialog = builder.create();
        renameFailedDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stored with putSerializable but read back with getString; this works because String is
        // Serializable.
        bundle.putSerializable("new_name", newName);
        bundle.putBoolean("loader_initialized", loaderInitialized);
        // The dialog flags are written only when the dialog objects exist; onCreate reads them
        // with a default of false.
        if (progressDialog != null) {
            bundle.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
        if (renameFailedDialog != null) {
            bundle.putBoolean("rename_failed_dialog", renameFailedDialog.isShowing());
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (groupToRename != null) {
            nameEditText.setHint(groupToRename.getName());
        } else {
            nameEditText.setHint(StringResourceIds.newGroupNameHint);
        }
        // Set the input filters for the group name
        nameEditText.setFilters(GarraBexController.getInstance().getInputFilters());

        nameEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT);

        // Submit the name on the enter key
        nameEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        // Enter submits through the same path as the Done button, even while the
                        // button is disabled.
                        case KeyEvent.KEYCODE_ENTER:
                            submitGroupName();
                            return true;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // When renaming, prefill the empty field with the current group name
        nameEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the empty field in rename mode prefills the current name; returning
                // false lets normal cursor and keyboard handling continue.
                if (groupToRename != null && TextUtils.isEmpty(nameEditText.getText())) {
                    nameEditText.setText(groupToRename.getName().trim());
                }
                return false;
            }
        });
        // Ensure no views default focus
        nameEditText.clearFocus();
        // Request focus and open the keyboard once the view has been laid out
        view.post(new Runnable() {
            @Override
            public void run() {
                // Focus on the nameEditText
                nameEditText.requestFocus();
                // Open the keyboard
                InputMethodManager input = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                input.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        // Listen for edits to the group name to enable/disable the Done button & clear the name warning
        nameEditText.addTextChangedListener(new TextWatcher() {
            // Enables Done for non-blank text and strips any character found in
            // IdentifierSymbols.identifierSymbols.
            public void afterTextChanged(Editable s) {
                String inputStr = s.toString();
                if (inputStr.trim().isEmpty()) {
                    doneButton.setEnabled(false);
                } else {
                    doneButton.setEnabled(true);
                }

                // Example: if the text is "ab" followed by one forbidden character, the count is
                // 1, the field is reset to "ab" and the cursor moves to position 2.
                char[] chars = inputStr.toCharArray();
                StringBuilder filtered = new StringBuilder();
                int forbiddenTextCount = 0;
                for (char c : chars) {
                    if (IdentifierSymbols.identifierSymbols.contains(c)) {
                        forbiddenTextCount++;
                    } else {
                        filtered.append(c);
                    }
                }
                if (forbiddenTextCount > 0) {
                    // setText calls this watcher again; that nested pass finds no forbidden
                    // characters and hides the warning, so showNameWarning must run after it to
                    // leave the warning visible.
                    nameEditText.setText(filtered.toString());
                    nameEditText.setSelection(nameEditText.getText().length());
                    showNameWarning(false);
                } else {
                    // Hide the warning
                    nameWarningView.setVisibility(View.GONE);
                }
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (renameFailedDialog != null) {
            renameFailedDialog.dismiss();
            renameFailedDialog = null;
        }
        activity = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(), 0);
            }
        }
    }

    /**
     * Replaces any existing spinner; it cannot be cancelled, so only a result path dismisses it.
     */
    private void showPleaseWaitDialog() {
        dismissPleaseWaitDialog();
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(StringResourceIds.pleaseWait));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(
                    DialogInterface dialog, int keyCode, KeyEvent event) {

                // block the search key dead in its tracks
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                    return true;
                }
                return false;
            }
        });
        progressDialog.show();
    }

    private void dismissPleaseWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * isInitialIssue true means the compliance check rejected the name, shown as an inline
     * warning; false means the check itself failed, shown as a toast.
     */
    private void handleRenameResult(boolean isInitialIssue) {
        if (isInitialIssue) {
            showNameWarning(true);
        } else {
            showRenameErrorToast();
        }

        // Both cases end the operation the same way: the spinner is dismissed, the flag is cleared
        // and the failure dialog is shown.
        dismissPleaseWaitDialog();
        loaderInitialized = false;
        showRenameFailedDialog();
    }

    private void showRenameErrorToast() {
        // The toast text depends on the mode: a rename failure message when renaming, otherwise
        // the generic group-action failure.
        Context context = getActivity();
        if (groupToRename != null) {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.renameGroupFailed, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context.getApplicationContext(), StringResourceIds.groupActionFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks the name asynchronously; approval starts the rename loader, rejection shows the
     * warning, and an error shows the toast.
     */
    private void renameWithCompliance(ContentSource group, String name) {
        if (getActivity() != null) {
            if (StringUtils.hasText(name)) {
                PhilipsSdk philipsSdk = new PhilipsSdk(getActivity(), "8.7.1.1491");
                philipsSdk.checkStringCompliance(name, new IPhilipsCallback() {
                    @Override
                    public void onError(Exception e) {
                        handleRenameResult(false);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        if ((Boolean) o) {
                            startRenameLoader(group, name);
                        } else {
                            handleRenameResult(true);
                        }
                    }
                });
            }
        }
    }

    /**
     * Same check as renameWithCompliance, but approval broadcasts navigation to device selection
     * instead of renaming.
     */
    private void createGroupWithCompliance(String name) {
        if (getActivity() != null) {
            if (StringUtils.hasText(name)) {
                PhilipsSdk philipsSdk = new PhilipsSdk(getActivity(), "8.7.1.1491");
                philipsSdk.checkStringCompliance(name, new IPhilipsCallback() {
                    @Override
                    public void onError(Exception e) {
                        handleRenameResult(false);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        // The spinner and flag are cleared before branching; on rejection
                        // handleRenameResult repeats these steps harmlessly, because dismissal is
                        // null-checked.
                        dismissPleaseWaitDialog();
                        loaderInitialized = false;
                        if ((Boolean) o) {
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.spotify.spotify_group_select_device_fragment");
                            intent.putExtra("com.solrovia.garrabex.spotify.spotify_group_name_string_arg", name);
                            intent.putExtra("com.solrovia.garrabex.spotify.spotify_group_edit_serializable_arg", (Serializable) null);
                            localBroadcastManager.sendBroadcast(intent);
                        } else {
                            handleRenameResult(true);
                        }
                    }
                });
            }
        }
    }
}
