/*
 * Builds an alert dialog for one of the AlertDialogType values and runs the zip code and current
 * location flows behind several of them. onCreate reads the type code and the other arguments, and
 * onCreateDialog builds the matching content with a private builder method or an inline case. The
 * show listener then swaps in positive button handlers that decide for themselves whether the
 * dialog closes. Follow-up steps are asked for through local broadcasts, many of which request
 * another dialog of this class with a new type code and the same parent fragment name. A location
 * run shares state across the progress dialog, a 90 second Timer and the fetchingLocation flag,
 * and a found market id is written to the encrypted preferences.
 */
package com.solrovia.garrabex.jalsalin.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.MarketDataSet;

import app.ui.ActionCallbacks;
import app.ui.RuntimePermissionsHelper;
import app.ui.MediumPriorityAsyncTask;
import location.LocationHelper;
import app.jalsalin.playlists.AddToPlaylistTask;
import util.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * AlertDialogFragment class for the JalsaLin application.
 */
public class JalsaLinAlertDialogFragment extends DialogFragment implements ActionCallbacks {
    /**
     * Alert Dialog Fragment types.
     */
    public enum AlertDialogType {

        /**
         * Each code equals the constant's position in the declaration. onCreate turns the code back into
         * a type with values()[code], so new types go at the end and each code must keep matching
         * its position.
         */
        LOGOUT_DIALOG(0),
        RESET_LOCATION_DIALOG(1),
        ZIP_CODE_DIALOG(2),
        USE_CURRENT_LOCATION_DIALOG(3),
        SIGNIN_OR_SIGNUP_DIALOG(4),
        INVALID_ZIPCODE_DIALOG(5), LOCATION_SETTING_DIALOG(6), LOCATION_RETRIEVAL_DIALOG(7),
        /**
         * UNSUPPORTED_LOCATION is the last code, 11, so values() has twelve entries and codes 0 to
         * 11 are the only valid ones.
         */
        PLAYBACK_ERROR(8), CREATE_PLAYLIST_DIALOG(9), CAPRICA_SERVICE_PRESET_LOGIN(10),UNSUPPORTED_LOCATION(11) ;

        private int code;

        AlertDialogType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Set only from the fragment arguments in onCreate. onCreateDialog and the show listener both branch on it.
     */
    private AlertDialogType dialogType;
    /**
     * Track ids read from the arguments and handed to AddToPlaylistTask when a playlist is
     * created; getIntArray gives null when the key is absent.
     */
    private int[] playlistTrackIds;
    /**
     * This class only ever assigns the empty string to this field, so buildZipCodeInputDialog
     * pre-fills from getSecureToken() and buildZipCodeDialog starts blank.
     */
    private String zipCode = "";
    /**
     * Read from the arguments with an empty default, so equals() can be called on it without a
     * null check. Most follow-up dialog requests forward it, and the value "LiveRadioFragment"
     * adds one extra broadcast on a successful market lookup.
     */
    private String parentFragmentName = "";
    /**
     * These three fields are obtained in onCreateDialog, so the listeners, tasks and helpers below
     * rely on onCreateDialog having run before they fire.
     */
    private InputMethodManager inputMethodManager;
    private LocalBroadcastManager broadcastManager;
    private EncryptedPrefs controller;
    /**
     * Points at the pending timeout. scheduleLocationTimeout replaces it and cancelLocationTimer
     * nulls it, so at most one timer from this fragment is armed at a time.
     */
    private Timer locationTimer;
    /**
     * True from the start of a location request until a result arrives or the timeout fires. It is
     * saved in onSaveInstanceState so onCreateDialog can restart the timeout.
     */
    private boolean fetchingLocation;
    /**
     * Built lazily by showProgressDialog and set back to null on each dismissal, so null means
     * there is no progress dialog to close.
     */
    private ProgressDialog progressDialog;
    /**
     * Set in onCreateDialog. The show listener, submitZipCode and resetZipCodeInput all find the
     * input field through it by ViewIds.inputField.
     */
    private AlertDialog alertDialog;
    /**
     * Created in onCreateDialog for coarse and fine location, with this fragment passed as its
     * ActionCallbacks.
     */
    private RuntimePermissionsHelper permissionHelper;
    /**
     * Optional error code from the arguments. Only buildUnsupportedLocationDialog reads it, to
     * choose between the forbidden text and the unsupported-location text.
     */
    private JalsaLinErrorCode errorCode;
    // replaces the positive button handlers once the dialog is shown
    private DialogInterface.OnShowListener onShowListener = new DialogInterface.OnShowListener() {

        @Override
        public void onShow(DialogInterface arg0) {

            switch(dialogType) {
                case ZIP_CODE_DIALOG:
                case LOCATION_RETRIEVAL_DIALOG:
                    try {
                        // Setting a listener on the Button itself takes over from AlertDialog's
                        // built-in handler, so the dialog no longer closes on its own after a tap.
                        // Any exception while wiring it is swallowed and the button keeps its
                        // default behaviour.
                        Button button = alertDialog.getButton(Dialog.BUTTON_POSITIVE);
                        final EditText zipInput = (EditText) alertDialog.findViewById(ViewIds.inputField);
                        button.setOnClickListener(new android.view.View.OnClickListener() {
                            public void onClick(View v) {
                                if (inputMethodManager.isActive() && zipInput != null) {
                                    inputMethodManager.hideSoftInputFromWindow(zipInput.getWindowToken(), 0);
                                }
                                // always dismiss the dialog(even the zipcode is invalid), submitZipCode will handle the resubmit if necessary
                                alertDialog.dismiss();
                                // The plain zip prompt passes true and gets the invalid zip dialog
                                // on a bad entry. The retrieval prompt passes false and requests
                                // itself again.
                                submitZipCode(dialogType == AlertDialogType.ZIP_CODE_DIALOG);
                            }
                        });
                    } catch (Exception ignored){
                    }
                    break;
                case LOCATION_SETTING_DIALOG:
                    // This button leaves the dialog open. It opens the system location settings
                    // only when permission is held and location is off, and otherwise does
                    // nothing.
                    alertDialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
                        public void onClick(View v) {
                            if(permissionHelper.hasPermissions() && !ApplicationSingleton.getInstance().isLocationEnabled()) {
                                ApplicationSingleton.openLocationSettings(getActivity());
                            }


                        }
                    });
                    break;
                case CREATE_PLAYLIST_DIALOG:
                    EditText nameInput = (EditText) alertDialog.findViewById(ViewIds.inputField);
                    // Done on show, once the buttons exist. The positive button starts disabled
                    // for an empty name, and the TextWatcher in buildCreatePlaylistDialog toggles
                    // it from then on.
                    if (nameInput != null && StringUtils.isEmpty(nameInput.getText().toString())) {
                        alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds the location retrieval prompt: a single line field capped at five characters,
     * pre-filled from zipCode or, when that has no value, from getSecureToken(). The positive
     * button gets a null listener here because the show listener supplies the real one.
     */
    private void buildZipCodeInputDialog(AlertDialog.Builder dialogBuilder){
        dialogBuilder.setMessage(getResources().getString(StringResourceIds.locationRetrievalMessage));
        final EditText zipCodeInput = new EditText(getActivity());
        zipCodeInput.setPadding(20, 20, 20, 20);
        zipCodeInput.setSingleLine();
        // The numeric keyboard is used only when the profile is loaded and asks for it. Otherwise
        // the field keeps the default text input.
        if(JalsaLinManager.getInstance().getProfileInfo() != null && JalsaLinManager.getInstance().getProfileInfo().shouldDisplayNumericKeyBoard()) {
            zipCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        zipCodeInput.setId(ViewIds.inputField);
        // pre-fill the zip code
        zipCodeInput.setText(StringUtils.hasValue(zipCode) ? zipCode : JalsaLinManager.getInstance().getSecureToken());
        // Characters past the fifth are rejected as they are typed. The profile regex in
        // submitZipCode does the actual validation.
        zipCodeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
        zipCodeInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

            public void onFocusChange(View view, boolean hasFocus) {
                // The keyboard call is posted to the view's message queue, so it runs after the
                // focus callback has returned instead of inside it.
                zipCodeInput.post(new Runnable() {
                    public void run() {
                        inputMethodManager.showSoftInput(zipCodeInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                });

            }
        });
        // Requesting focus fires the focus listener above, which brings up the keyboard without a
        // tap.
        zipCodeInput.requestFocus();
        dialogBuilder.setView(zipCodeInput);

        dialogBuilder.setPositiveButton(getResources().getString(StringResourceIds.zipCodeSubmit).toUpperCase(), null);

        // Cancel clears zipCode and hides the keyboard before closing, so no stale entry or
        // keyboard is left behind.
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                zipCode = "";
                resetZipCodeInput();
                dialog.dismiss();
            }
        });
    }

    /**
     * Error dialog for a rejected zip code. Its positive button broadcasts a request for a fresh
     * ZIP_CODE_DIALOG for the same parent, and as a builder button it also closes this dialog.
     */
    private void buildInvalidZipCodeDialog(AlertDialog.Builder dialogBuilder){
        dialogBuilder.setTitle(getResources().getString(StringResourceIds.invalidLocationTitle));
        dialogBuilder.setMessage(getResources().getString(StringResourceIds.invalidZipCodeMessage));
        dialogBuilder.setPositiveButton(getResources().getString(StringResourceIds.zipCodeSubmit), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                        AlertDialogType.ZIP_CODE_DIALOG.getCode());
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", parentFragmentName);
                broadcastManager.sendBroadcast(intent);
            }
        });
    }
    /**
     * The positive button gets a null listener so the show listener can attach one that keeps the
     * dialog open while the user goes to settings.
     */
    private void buildLocationSettingDialog(AlertDialog.Builder dialogBuilder){
        dialogBuilder.setTitle(getResources().getString(StringResourceIds.locationSettingTitle));
        dialogBuilder.setMessage(getResources().getString(StringResourceIds.locationSettingMessage));
        dialogBuilder.setPositiveButton(getResources().getString(StringResourceIds.locationSettingButton), null);

        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // when aborts, we will send back broadcast to update UI
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.location_popup_dismissed");
                broadcastManager.sendBroadcast(intent);
                dialog.dismiss();
            }
        });
    }

    /**
     * Name prompt for a new playlist built from playlistTrackIds. A local InputMethodManager
     * shadows the field and is given to SoftInputFocusListener, which shows the keyboard when
     * focus changes.
     */
    private void buildCreatePlaylistDialog(AlertDialog.Builder dialogBuilder){
        final EditText nameInput = new EditText(getContext());
        final InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // set the input view
        nameInput.setPadding(20, 20, 20, 20);
        nameInput.setSingleLine();
        nameInput.setId(ViewIds.inputField);
        nameInput.setHint(StringResourceIds.playlistNameHint);
        nameInput.setFilters(ApplicationSingleton.getInstance().getNameFilters());
        nameInput.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // alertDialog is already set by the time the user can type, so getButton is used
                // directly. For example "Road trip" enables the button, and deleting the last
                // character disables it again.
                if (StringUtils.hasText(s.toString()))
                    alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(true);
                else
                    alertDialog.getButton(Dialog.BUTTON_POSITIVE).setEnabled(false);     // No Text-entry, disable the 'Ok'
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        // Uses SoftInputFocusListener instead of an anonymous listener; the effect is the same
        // posted showSoftInput call as in the zip prompts.
        nameInput.setOnFocusChangeListener(new SoftInputFocusListener(this,nameInput,inputMethodManager));
        nameInput.requestFocus();
        dialogBuilder.setView(nameInput);
        dialogBuilder.setTitle(getString(StringResourceIds.createPlaylistTitle));
        dialogBuilder.setPositiveButton(getString(StringResourceIds.createPlaylistButton), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is read again from the dialog view. An empty name returns without
                // creating a task, and as a builder button the dialog still closes afterwards.
                final EditText nameInput = (EditText) alertDialog.findViewById(ViewIds.inputField);
                if (nameInput != null) {
                    String playlistName = nameInput.getText().toString();
                    if (StringUtils.isEmpty(playlistName)) {
                        return;
                    }
                    // The task receives broadcastManager, so whatever it reports comes back
                    // through local broadcasts rather than to this fragment.
                    new AddToPlaylistTask(getContext(), playlistName, "", playlistTrackIds, true,broadcastManager).execute(new Void[0]);
                }
            }
        });

        // The name field reuses ViewIds.inputField, so resetZipCodeInput also hides the keyboard
        // for it.
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                zipCode = "";
                resetZipCodeInput();
                dialog.dismiss();
            }
        });

        // the search key is swallowed, releasing the back key dismisses the dialog
        dialogBuilder.setCancelable(false);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                if ((keyCode == android.view.KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                // Back acts only on release; the ACTION_DOWN event falls through and returns
                // false.
                if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (event.getAction() != android.view.KeyEvent.ACTION_DOWN)) {
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
    }
    /**
     * OK broadcasts pop_now_playing and dismisses through the fragment. onCreateDialog makes this
     * type non-cancelable, so OK is its only exit.
     */
    private void buildPlaybackErrorDialog(AlertDialog.Builder dialogBuilder){
        dialogBuilder.setTitle(StringResourceIds.playbackErrorTitle);
        dialogBuilder.setMessage(StringResourceIds.playbackErrorMessage);
        dialogBuilder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent("com.solrovia.garrabex.jalsalin.pop_now_playing");
                        broadcastManager.sendBroadcast(intent);
                        dismiss();
                    }
                }

                );
    }
    private void buildUnsupportedLocationDialog(AlertDialog.Builder dialogBuilder){
        // A null errorCode, or any code other than JALSALIN_FORBIDDEN, gets the
        // unsupported-location title and message.
        if (errorCode == JalsaLinErrorCode.JALSALIN_FORBIDDEN) {
            dialogBuilder.setTitle(StringResourceIds.forbiddenTitle);
            dialogBuilder.setMessage(StringResourceIds.forbiddenMessage);
        } else {
            dialogBuilder.setTitle(StringResourceIds.invalidLocationTitle);
            dialogBuilder.setMessage(StringResourceIds.unsupportedLocationMessage);
        }
        dialogBuilder.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // OK asks, by broadcast, for the main menu and then dismisses the
                        // fragment.
                        Intent intent = new Intent("com.solrovia.garrabex.jalsalin.extra.navigate_to_main_menu");
                        broadcastManager.sendBroadcast(intent);
                        dismiss();
                    }
                }

        );
    }
    /**
     * Builds the plain zip code prompt. When getActivity() returns null, the builder is left untouched and
     * the dialog has no content.
     */
    private void buildZipCodeDialog(AlertDialog.Builder dialogBuilder){
        if(getActivity() != null) {
            EditText zipCodeInput = new EditText(getActivity());
            // The field is wrapped in a FrameLayout so the horizontal margins in its
            // FrameLayout.LayoutParams take effect; set on a dialog's view directly, they would
            // have no parent to apply them.
            ViewGroup container = new FrameLayout(getActivity());
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.leftMargin = getResources().getDimensionPixelSize(
                    DrawableIds.inputHorizontalMargin);
            params.rightMargin = getResources().getDimensionPixelSize(
                    DrawableIds.inputHorizontalMargin);
            zipCodeInput.setPadding(20, 20, 20, 20);
            zipCodeInput.setSingleLine();
            zipCodeInput.setLayoutParams(params);
            // The keyboard choice follows the same profile check as in buildZipCodeInputDialog.
            if(JalsaLinManager.getInstance().getProfileInfo() != null && JalsaLinManager.getInstance().getProfileInfo().shouldDisplayNumericKeyBoard()) {
                zipCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            zipCodeInput.setId(ViewIds.inputField);
            zipCodeInput.setHint(getResources()
                    .getString(StringResourceIds.zipCodeTitle));

            // zipCode is always empty here, so the field starts blank and shows its hint.
            zipCodeInput.setText(zipCode);
            zipCodeInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(5)
            });
            zipCodeInput
            .setOnFocusChangeListener(new android.view.View.OnFocusChangeListener() {

                public void onFocusChange(View v, boolean hasFocus) {
                    zipCodeInput.post(new Runnable() {
                        public void run() {
                            inputMethodManager.showSoftInput(zipCodeInput,
                                    InputMethodManager.SHOW_IMPLICIT);
                        }
                    });

                }
            });
            zipCodeInput.requestFocus();
            container.addView(zipCodeInput);
            dialogBuilder.setView(container);

            dialogBuilder.setTitle(getResources().getString(StringResourceIds.zipCodeTitle));

            // A null listener here too; the show listener attaches the handler that hides the
            // keyboard, closes the dialog and calls submitZipCode(true).
            dialogBuilder.setPositiveButton(getResources().getString(StringResourceIds.zipCodeSubmit).toUpperCase(), null);

            dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int whichButton) {
                    zipCode = "";
                    resetZipCodeInput();
                    dialog.dismiss();
                }

            });
        }
    }
    /***
     * Launch Location Service and request location updated
     */
    private void requestLocation() {
        // Without location permission this method does nothing. checkLocationPermission runs the
        // permission check before calling it.
        if(permissionHelper.hasPermissions()) {
            if (ApplicationSingleton.getInstance().isLocationEnabled() && getActivity() != null) {
                // The progress dialog, timeout and flag are all set before getLocation2, so a
                // result that arrives at once still finds them in place and clears them.
                showProgressDialog();
                scheduleLocationTimeout();
                fetchingLocation = true;
                ApplicationSingleton.getInstance().getLocation2(getActivity().getApplicationContext(),
                        "com.solrovia.garrabex.jalsalin.ui.JalsaLinActivity.location_request", new ApplicationSingleton.LocationResultListener() {
                            @Override
                            public void onLocationAvailable(Location location) {
                                // The flag and the timer are cleared first so the timeout cannot
                                // request a second retrieval dialog after a result has come in.
                                fetchingLocation = false;
                                cancelLocationTimer();
                                // A null location gives two empty strings and leads to the
                                // retrieval dialog. For example latitude 40.7 and longitude -74.0
                                // become "40.7" and "-74.0" and start a market lookup by
                                // coordinates, with an empty zip code.
                                String latitude = (location == null)?"":String.valueOf(location.getLatitude());
                                String longitude = (location == null)?"":String.valueOf(location.getLongitude());

                                if (StringUtils.hasValue(latitude) && StringUtils.hasValue(longitude)) {
                                    // The progress dialog stays up during the lookup, and
                                    // handleMarketResult closes it.
                                    new LocationMarketFetchTask("", latitude, longitude).execute(new Void[0]);
                                } else {
                                    dismissProgressDialog();
                                    Intent intent = new Intent();
                                    intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                                    intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                                            AlertDialogType.LOCATION_RETRIEVAL_DIALOG.getCode());
                                    intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", parentFragmentName);
                                    broadcastManager.sendBroadcast(intent);
                                }
                            }

                            @Override
                            public void onLocationUnavailable() {
                                // An unavailable location is handled exactly like a null one,
                                // which ends in the retrieval dialog.
                                onLocationAvailable(null);
                            }
                        });

            } else {
                // When location is off, or getActivity() returns null, the location settings dialog is
                // requested. Its parent fragment name is always "ForYouFragment", not
                // parentFragmentName.
                dismissProgressDialog();
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                        AlertDialogType.LOCATION_SETTING_DIALOG.getCode());
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", "ForYouFragment");
                broadcastManager.sendBroadcast(intent);
            }
        }
    }
    // client side validation with a REGEX from the profile
    private void submitZipCode(boolean showInvalidDialog) {
        // If the field cannot be found, nothing happens. When no profile is loaded every entry is
        // accepted. Pattern.matches must match the whole entry: with a pattern of five digits,
        // "10001" passes and "1000a" fails.
        EditText zipCodeEditText = (EditText) alertDialog.findViewById(ViewIds.inputField);
        if (zipCodeEditText != null) {
            String zipCode = zipCodeEditText.getText().toString();
            JalsaLinManager manager = JalsaLinManager.getInstance();
            if (manager.getProfileInfo() != null && !Pattern.matches(manager.getProfileInfo().getZipRegex(), zipCode)) {
                // show the invalid zip code dialog or ask for the location again
                if (showInvalidDialog) {
                    // The fragment is dismissed before the invalid zip dialog is requested, so the
                    // two dialogs are not on screen together.
                    dismiss();
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                    intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                            AlertDialogType.INVALID_ZIPCODE_DIALOG.getCode());
                    intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", parentFragmentName);
                    broadcastManager.sendBroadcast(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                    intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                            AlertDialogType.LOCATION_RETRIEVAL_DIALOG.getCode());
                    intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", parentFragmentName);
                    broadcastManager.sendBroadcast(intent);
                }
            } else {
                // An accepted entry goes to setPlaybackMode and then starts a market lookup by zip
                // code with empty coordinates.
                manager.setPlaybackMode(zipCode);
                new LocationMarketFetchTask(zipCode, "", "").execute(new Void[0]);
            }
        }
    }

    /**
     * Cancels any earlier timer, then arms a one-shot Timer for 90000 ms (90 seconds). When it
     * fires, it asks for the retrieval dialog as though the location had failed.
     */
    private void scheduleLocationTimeout() {
        cancelLocationTimer();
        final Timer timer = new Timer();
        locationTimer = timer;
        locationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task cancels its own Timer through the captured local, because locationTimer
                // may already be null or point at a newer timer by then; cancelling lets the timer
                // thread end.
                timer.cancel();
                // The Timer task runs off the UI thread, so the UI work is passed to
                // runOnUiThread. If getActivity() returns null by then, nothing happens.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The same steps as a failed location, except that there is no timer
                            // left to cancel.
                            dismissProgressDialog();
                            fetchingLocation = false;
                            Intent intent = new Intent();
                            intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                            intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                                    AlertDialogType.LOCATION_RETRIEVAL_DIALOG.getCode());
                            intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", parentFragmentName);
                            broadcastManager.sendBroadcast(intent);

                        }
                    });
                }
            }
        }, 90000);
    }

    private void showProgressDialog(){
        // An existing progress dialog is reused. A new one is built only when none exists and
        // getActivity() is available, and it is then shown.
        if (progressDialog == null && getActivity() != null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(StringResourceIds.locationProgressMessage));
            // Not cancelable, so it stays up until a result, the timeout or onDestroyView removes it.
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }
    // clears the entered zip code and hides the keyboard
    private void resetZipCodeInput() {
        zipCode = "";

        // This runs for every dialog type through the dismiss, cancel and key listeners. Types
        // without an input field find null and skip hiding the keyboard.
        EditText zipCodeEditText = (EditText) alertDialog.findViewById(ViewIds.inputField);

        if (zipCodeEditText != null && inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(zipCodeEditText.getWindowToken(), 0);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Always cleared, so the next showProgressDialog builds a new dialog with the current
        // getActivity().
        progressDialog = null;
    }

    /**
     * Repeat calls do nothing, because after the first call the field is null.
     */
    private void cancelLocationTimer() {
        if (locationTimer != null) {
            locationTimer.cancel();
            locationTimer = null;
        }
    }

    /**
     * Looks up the market either by zip code or by a coordinate pair, with the unused values
     * passed as empty strings. The result is handled in onPostExecute.
     */
    private class LocationMarketFetchTask extends MediumPriorityAsyncTask {
        /**
         * Callers fill in either the zip code or the coordinate pair, never both: requestLocation
         * passes an empty zip and submitZipCode passes empty coordinates.
         */
        private final String latitude, longitude;
        private String zipCode;
        public LocationMarketFetchTask(String zipcode, String latitude, String longitude) {
            this.zipCode = zipcode;
            this.latitude = latitude;
            this.longitude = longitude;
        }
        @Override
        protected void onPostExecute(Object object) {
            handleMarketResult((JalsaLinErrorCode) object);
        }

        /**
         * Runs through doInBackground and reports failures as an error code instead of throwing,
         * so onPostExecute always gets a JalsaLinErrorCode.
         */
        protected JalsaLinErrorCode fetchMarkets(Void... params) {
            MarketDataSet[] markets = null;
            JalsaLinErrorCode errorCode = JalsaLinErrorCode.SUCCESS;
            try {
                new StringBuilder()
                        .append("getting market list for received location... : https://api2.iheart.com/api/v2/content/markets?offset=0&limit=20&countryCode=US&lat=")
                        .append(latitude).append("&lng=").append(longitude);
                markets = JalsaLinManager.getInstance().getMarkets(
                        20,
                        0,
                        "",
                        "",
                        "",
                        "",
                        latitude,
                        longitude,
                        false, zipCode);
                // Only the first market is used, and its id is stored under the marketId key. An
                // empty or null list is reported as JALSALIN_INVALID_LATITUDE, even for a zip
                // code lookup.
                if (markets != null && markets.length > 0) {
                    MarketDataSet market = markets[0];
                    if (market != null) {
                        new StringBuilder().append("Market found for lat long.").append(market.getCity())
                                .append(" - id:").append(market.getMarketId());
                        // Stored as a string in the encrypted preferences. A later successful
                        // lookup overwrites the earlier id.
                        controller.putString("com.solrovia.garrabex.jalsalin.extra.marketId",
                                String.valueOf(market.getMarketId()));
                    }
                } else {
                    errorCode = JalsaLinErrorCode.JALSALIN_INVALID_LATITUDE;
                }
            } catch (JalsaLinException exception) {
                // A JalsaLinException becomes its own code. handleMarketResult acts only on
                // SUCCESS and JALSALIN_INVALID_LATITUDE, so any other code just closes the
                // progress dialog.
                errorCode = exception.getJalsaLinErrorEnum();
            }
            return errorCode;
        }

        protected void handleMarketResult(JalsaLinErrorCode result) {
            // Every outcome first closes the progress dialog that requestLocation or the earlier
            // flow left showing.
            dismissProgressDialog();
            // when one market is found.
            if (result == JalsaLinErrorCode.SUCCESS) {
                // when opened from the live radio screen, inform the stations near you screen
                if (parentFragmentName.equals("LiveRadioFragment")) {
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.jalsalin.stations_near_you_fragment");
                    broadcastManager.sendBroadcast(intent);
                }
                // Every success also broadcasts dismiss_reset_location_dialog with the parent
                // name.
                Intent intent = new Intent();
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", parentFragmentName);
                intent.setAction("com.solrovia.garrabex.jalsalin.setting.dismiss_reset_location_dialog");
                broadcastManager.sendBroadcast(intent);
            } else if (result == JalsaLinErrorCode.JALSALIN_INVALID_LATITUDE) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                        AlertDialogType.LOCATION_RETRIEVAL_DIALOG.getCode());
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", parentFragmentName);
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The array given to execute is passed straight through, so callers pass new Void[0]
            // to keep this cast valid.
            return fetchMarkets((Void[]) params);
        }
    }
    @Override
    public void onBindActions() {
        if(getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.permissionToastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onUnbindActions() {
        if(getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.permissionToastMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Routes the results of runtime permissions requests to the correct place.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper receives the result after the framework's own handling.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Saves the permission state, the location task state and whether the progress dialog is showing.
     *
     * @param savedInstanceState the bundle to save the state into
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The keys written here must match the ones onCreateDialog reads back.
        permissionHelper.saveState(savedInstanceState);
        savedInstanceState.putBoolean("com.solrovia.garrabex.jalsalin_is_fetch_location_task_in_progress",
                fetchingLocation);
        savedInstanceState.putBoolean("com.solrovia.garrabex.jalsalin_is_progress_dialog_showing",
                progressDialog != null && progressDialog.isShowing());
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // getActivity() must be non-null here. Preferences, the keyboard manager, the broadcast
        // manager and the permission helper are all set before the saved state is read, because
        // restoring uses permissionHelper.
        Context mContext = getActivity().getApplicationContext();
        controller = EncryptedPrefs.getInstance(mContext);
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        permissionHelper = new RuntimePermissionsHelper(this, permissions, this, true, "com.solrovia.garrabex.jalsalin.AlertDialogFragment");
        // restore the saved states if there's any
        if(savedInstanceState != null) {
            // reopen the progress dialog if it was showing
            if (savedInstanceState.getBoolean("com.solrovia.garrabex.jalsalin_is_progress_dialog_showing", false)) {
                // After recreation progressDialog is null, so this builds a new progress dialog.
                showProgressDialog();
            }
            fetchingLocation = savedInstanceState.getBoolean("com.solrovia.garrabex.jalsalin_is_fetch_location_task_in_progress", false);
            // Only the timeout is restarted here, not the location request. The restored fragment
            // therefore asks for the retrieval dialog 90 seconds later unless something cancels
            // the timer first.
            if(fetchingLocation) {
                scheduleLocationTimeout();
            }
            permissionHelper.restoreState(savedInstanceState);
        }

        AlertDialog.Builder dialogBuilder = DialogHelper.createDialog(getActivity(),ResourceIdsSetSeven.dialogTheme);
        // USE_CURRENT_LOCATION_DIALOG has no case here and gets no content from this switch.
        switch(dialogType){

            case ZIP_CODE_DIALOG:
                buildZipCodeDialog(dialogBuilder);
                break;
            case LOCATION_RETRIEVAL_DIALOG:
                buildZipCodeInputDialog(dialogBuilder);
                break;
            case LOCATION_SETTING_DIALOG:
                buildLocationSettingDialog(dialogBuilder);
                break;
            case CREATE_PLAYLIST_DIALOG:
                buildCreatePlaylistDialog(dialogBuilder);
                break;
            case LOGOUT_DIALOG:
                dialogBuilder.setTitle(getResources().getString(StringResourceIds.logOut));
                dialogBuilder.setMessage(getResources().getString(StringResourceIds.logOutMessage));
                // Logging out is requested by broadcast, and the fragment dismisses itself
                // afterwards.
                dialogBuilder.setPositiveButton(StringResourceIds.logOut, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.jalsalin.log_out");
                        broadcastManager.sendBroadcast(intent);
                        dismiss();
                    }
                });
                dialogBuilder.setNegativeButton(StringResourceIds.negativeLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            case RESET_LOCATION_DIALOG:
                dialogBuilder.setTitle(getResources().getString(StringResourceIds.resetLocationTitle));
                dialogBuilder.setMessage(getResources().getString(StringResourceIds.resetLocationMessage));
                View resetLocationLayout = getActivity().getLayoutInflater().inflate(ResourceIdsSetOne.resetLocationLayout, null);
                Button useCurrentLocation = (Button) resetLocationLayout.findViewById(ViewIds.useCurrentLocationButton);
                Button enterZipCode = (Button) resetLocationLayout.findViewById(ViewIds.enterZipCodeButton);
                Button cancelButton = (Button) resetLocationLayout.findViewById(ViewIds.resetLocationCancelButton);
                // The use-current-location button is hidden while location services are off, so
                // that path starts only with services on.
                if(!LocationHelper.isLocationServiceEnabled(getActivity().getApplicationContext())) {
                    useCurrentLocation.setVisibility(View.GONE);
                }
                // The zip entry button asks, by broadcast, for a ZIP_CODE_DIALOG for the same
                // parent and leaves this dialog open.
                enterZipCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                        intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                                JalsaLinAlertDialogFragment.AlertDialogType.ZIP_CODE_DIALOG.getCode());
                        intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment",parentFragmentName);
                        broadcastManager.sendBroadcast(intent);
                    }
                });
                useCurrentLocation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Goes through the permission check, which calls requestLocation only when
                        // checkPermissions returns true.
                        checkLocationPermission();
                    }
                });
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                dialogBuilder.setView(resetLocationLayout);
                break;
            case SIGNIN_OR_SIGNUP_DIALOG:
                dialogBuilder.setTitle(getResources().getString(StringResourceIds.signInOrSignUpTitle));
                dialogBuilder.setMessage(getResources().getString(StringResourceIds.signInOrSignUpMessage));
                View signin_or_signup_layout = getActivity().getLayoutInflater().inflate(ResourceIdsSetOne.signInOrSignUpLayout, null);
                Button maybeLaterButton = (Button) signin_or_signup_layout.findViewById(ViewIds.loginButton);
                Button signUpButton = (Button) signin_or_signup_layout.findViewById(ViewIds.signUpButton);
                Button cancel = (Button) signin_or_signup_layout.findViewById(ViewIds.signInCancelButton);

                maybeLaterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The maybe-later preference key is removed before the login screen is
                        // requested.
                        controller.remove("jalsalin_is_maybe_later");
                        Intent intent = new Intent("com.solrovia.garrabex.jalsalin.login_fragment");
                        broadcastManager.sendBroadcast(intent);
                        dismiss();
                    }
                });
                signUpButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ApplicationSingleton.getInstance();
                        // Opens the URI parsed from getRegion() and then dismisses.
                        ApplicationSingleton.openUri(getActivity(), Uri.parse(JalsaLinManager.getInstance().getRegion()));

                        dismiss();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });

                dialogBuilder.setView(signin_or_signup_layout);

                break;
            case CAPRICA_SERVICE_PRESET_LOGIN:
                // The positive button asks, by broadcast, for device activation on the web. The
                // negative button broadcasts reset_preset_globals. Both then close the dialog.
                dialogBuilder.setPositiveButton(StringResourceIds.presetLoginButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.jalsalin.launch_web_for_device_activation");
                        broadcastManager.sendBroadcast(intent);
                        dialog.dismiss();
                    }
                });

                dialogBuilder.setNegativeButton(StringResourceIds.negativeLabel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.garrabex.jalsalin.reset_preset_globals");
                                broadcastManager.sendBroadcast(intent);
                                dialog.dismiss();
                            }
                        });

                // Heading, message and icon all come from the inflated layout, which must contain
                // the three view ids used below.
                View capricaView = getActivity().getLayoutInflater().inflate(ResourceIdsSetOne.presetLoginLayout, null);
                TextView _heading = (TextView) capricaView.findViewById(ViewIds.headingText);
                _heading.setText(StringResourceIds.presetLoginHeading);
                TextView _message;
                _message = (TextView) capricaView.findViewById(ViewIds.messageText);
                _message.setText(StringResourceIds.presetLoginMessage);
                ImageView _icon = (ImageView) capricaView.findViewById(ViewIds.iconImage);
                _icon.setImageResource(ResourceIds.presetLoginIcon);
                dialogBuilder.setView(capricaView);
                break;
            case INVALID_ZIPCODE_DIALOG:
                buildInvalidZipCodeDialog(dialogBuilder);
                break;
            case PLAYBACK_ERROR:
                buildPlaybackErrorDialog(dialogBuilder);
                break;
            case UNSUPPORTED_LOCATION:
                buildUnsupportedLocationDialog(dialogBuilder);
                break;
            default:
                break;
        }
        // Playback error and preset login get no key listener here and take setCancelable(false) instead. All
        // other types reset the zip code input on search and dismiss on back release. This
        // listener replaces any key listener a builder above set.
        if (dialogType != AlertDialogType.PLAYBACK_ERROR && dialogType != AlertDialogType.CAPRICA_SERVICE_PRESET_LOGIN) {
            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                    if ((keyCode == android.view.KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                        resetZipCodeInput();
                        // Stop the event from bubbling up to the dialog or context
                        return true;
                    }
                    if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (event.getAction() != android.view.KeyEvent.ACTION_DOWN)) {
                        resetZipCodeInput();
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        } else {
            setCancelable(false);
        }

        // alertDialog must be assigned before the dialog is shown, because the show listener and
        // resetZipCodeInput read it.
        alertDialog = dialogBuilder.create();
        // Taps outside never close any type; only the buttons and the key listener do.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnShowListener(onShowListener);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                resetZipCodeInput();
            }
        });
        // A cancel is followed by a dismiss, so resetZipCodeInput can run twice; the second run
        // changes nothing further.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                resetZipCodeInput();
            }
        });
        return alertDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // read the dialog setup from the arguments
        Bundle arguments = getArguments();
        if (arguments != null) {
            // getInt returns 0 for a missing key, which maps to LOGOUT_DIALOG. A code outside 0 to
            // 11 throws ArrayIndexOutOfBoundsException.
            int dialogType  = arguments.getInt("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type");
            this.dialogType = AlertDialogType.values()[dialogType];
            playlistTrackIds= arguments.getIntArray("com.solrovia.garrabex.jalsalin.extra.playlist_track_ids");
            parentFragmentName = arguments.getString("com.solrovia.garrabex.jalsalin.extra.parentFragment", "");
            // Absent or of another type, this stays null, and buildUnsupportedLocationDialog then
            // uses the unsupported-location text.
            errorCode = (JalsaLinErrorCode) arguments.getSerializable("com.solrovia.garrabex.jalsalin.extra.error_code_enum");
        }
    }

    private void checkLocationPermission(){
        // When checkPermissions returns false the request stops here; otherwise location is
        // requested at once.
        if(!permissionHelper.checkPermissions(StringResourceIds.locationPermissionRationale)) {
            return;
        }
        requestLocation();
    }

    @Override
    public void onDataChanged() {
        // This ActionCallbacks entry point starts the location request again.
        requestLocation();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes everything a location run owns: the progress dialog, the timeout and the location
        // request registered under the same key as in requestLocation. fetchingLocation is not
        // cleared here.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        cancelLocationTimer();
        if(permissionHelper != null && permissionHelper.hasPermissions() && getActivity() != null) {
            // stop the location updates requested by this dialog
            ApplicationSingleton.getInstance().cancelLocationRequest2(getActivity().getApplicationContext(), "com.solrovia.garrabex.jalsalin.ui.JalsaLinActivity.location_request");
        }
    }
}
