/*
 * Builds one of twelve AlertDialogs, chosen by an int in the fragment arguments. onCreate reads
 * that int into dialogType, reads the error fields and gets a LocalBroadcastManager.
 * onCreateDialog then switches on dialogType to set the title, message and buttons, and many
 * buttons report the choice by sending a local broadcast action or by calling
 * StationsContextMenuManager. Every case except AUTHENTICATION_FAILED shares one builder and one
 * key listener that swallows search and back presses; that case builds, shows and returns its own
 * dialog.
 */
package com.solrovia.garrabex.pandora.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;

import app.pandora.PandoraStatus;

import garrabex.pandora.PandoraErrorMessages;

import pandora.stations.StationsContextMenuManager;

/**
 * DialogFragment to create dialogs for the Pandora integration.
 */
public class PandoraDialogFragment extends DialogFragment {

    //Enum to determine alert dialog type
    public enum AlertDialogType {
        /**
         * Callers pass a constant's ordinal in the alert_dialog_type extra, and onCreate maps it back
         * with values()[type]. Reordering or inserting constants changes which dialog an existing
         * int selects.
         */
        SIGN_OUT,
        GENERAL_ERROR,
        DELETE_STATION,
        RENAME_STATION,
        ERROR_IN_LOGIN,
        UNSUPPORTED_PARTNER,
        PLAYBACK_ERROR,
        ADD_VARIETY,
        AUTHENTICATION_FAILED,
        INVALID_COUNTRY_CODE,
        REAUTH_FAILURE,
        ACCOUNT_SUSPENDED
    }

    /**
     * DialogFragment needs a public no-argument constructor so the FragmentManager can recreate
     * it, and all inputs come from getArguments() instead.
     */
    public PandoraDialogFragment() {
    }

    /**
     * Set in onCreate and used by the button handlers, which send their actions as local
     * broadcasts within the app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AlertDialogType dialogType;
    /**
     * Assigned in onCreateDialog and read later by the rename field's focus listener to show the
     * soft keyboard.
     */
    private InputMethodManager inputMethodManager;

    /**
     * The value -1 survives only when there are no arguments at all; a Bundle that lacks the key
     * makes getInt return 0 instead.
     */
    private int errorMessageIndex = -1;
    /**
     * Filled only for the server-error index, and GENERAL_ERROR prefers this text over the
     * PandoraErrorMessages lookup.
     */
    private String errorMessage = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            int type = getArguments().getInt("com.solrovia.garrabex.pandora.extra.alert_dialog_type");
            errorMessageIndex = getArguments().getInt("com.solrovia.garrabex.pandora.extra.error_message_index");
            // The int must be an ordinal from 0 to 11; any other value throws
            // ArrayIndexOutOfBoundsException. Without arguments dialogType stays null, and the
            // switch in onCreateDialog then throws NullPointerException.
            dialogType = AlertDialogType.values()[type];
            // The index is compared against PandoraStatus ordinals, so callers must pass a status
            // ordinal; only the server-error status carries a raw message string.
            if(errorMessageIndex == PandoraStatus.GARRABEX_PANDORA_SERVER_ERROR.ordinal()){
                errorMessage = getArguments().getString("com.solrovia.garrabex.pandora.extra.error_message");
            }
        }

        broadcastManager = LocalBroadcastManager.getInstance(requireActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Kept final so the anonymous delete and rename handlers can reach it after onCreateDialog
        // returns.
        final Context applicationContext = requireActivity().getApplicationContext();
        AlertDialog.Builder dialogBuilder = DialogHelper.createDialogBuilder(requireActivity());
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Changed only by UNSUPPORTED_PARTNER; if neither a device group nor a playlist is found,
        // the format placeholder is filled with an empty string.
        String partnerName = "";

        switch(dialogType) {
            case SIGN_OUT:
                dialogBuilder.setTitle(StringResourceIds.pandora_sign_out);
                // The username is appended after a space and followed by a question mark, giving
                // "<sign-out message> <username>?".
                dialogBuilder.setMessage(getString(StringResourceIds.pandora_sign_out_message) + " " + PandoraApi.getInstance().getUsername() + "?");
                dialogBuilder.setPositiveButton("" + getString(StringResourceIds.pandora_sign_out), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // This is the same logout action that logoutAndDismiss sends for
                        // ACCOUNT_SUSPENDED.
                        Intent pandoraLogoutIntent = new Intent("com.solrovia.garrabex.pandora.logout_task");
                        broadcastManager.sendBroadcast(pandoraLogoutIntent);

                        // dismissDialog goes through the fragment's dismiss(), not the dialog's,
                        // so the fragment is removed along with its window.
                        dismissDialog(dialog, which);
                    }
                });
                dialogBuilder.setNegativeButton(StringResourceIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                break;
            // Unlike most cases here it does not call setCancelable(false), but the shared key
            // listener still blocks back presses.
            case PLAYBACK_ERROR:
                dialogBuilder.setTitle(StringResourceIds.pandora_playback_error_title);
                dialogBuilder.setMessage(StringResourceIds.pandora_playback_error_message);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        final Intent pandoraNavigateToBrowseMenuIntent = new Intent("com.solrovia.garrabex.pandora.navigate_back_to_main_menu");
                        broadcastManager.sendBroadcast(pandoraNavigateToBrowseMenuIntent);

                        dismissDialog(dialog, which);
                    }
                });
                break;
            case GENERAL_ERROR:
                // This block adds its button and message only when an index is set.
                if (errorMessageIndex != -1) {
                    dialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An explicit dismiss runs only when the index is the OPERATION_FAILED
                            // ordinal; other indices do nothing further in this handler.
                            if (errorMessageIndex == PandoraStatus.GARRABEX_PANDORA_OPERATION_FAILED.ordinal()) {
                                dialog.dismiss();
                            }
                        }
                    });
                    if (errorMessage != null) {
                        dialogBuilder.setMessage(errorMessage);
                    } else {
                        // When errorMessage is null, the index is used as a position in
                        // PandoraErrorMessages.errorMessages, and the result is cast to
                        // CharSequence for setMessage.
                        dialogBuilder.setMessage((CharSequence) PandoraErrorMessages.errorMessages.get(errorMessageIndex));
                    }
                }
                break;
            case ERROR_IN_LOGIN:
                if (errorMessageIndex != -1) {
                    dialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // The dialog is dismissed before the navigate-back broadcast goes out,
                            // the reverse of the order used by the other navigation buttons.
                            dialog.dismiss();
                            final Intent pandoraNavigateToMainMenuIntent = new Intent("com.solrovia.garrabex.pandora.navigate_back_to_main_menu");
                            broadcastManager.sendBroadcast(pandoraNavigateToMainMenuIntent);
                        }
                    });
                    dialogBuilder.setMessage((CharSequence) PandoraErrorMessages.errorMessages.get(errorMessageIndex));
                    // The title and icon are optional extras; without them the dialog has only a
                    // message and an OK button.
                    if (getArguments() != null && getArguments().getString("com.solrovia.garrabex.pandora.extra.alert_dialog_title") != null) {
                        dialogBuilder.setTitle(getArguments().getString("com.solrovia.garrabex.pandora.extra.alert_dialog_title"));
                    }
                    // A value of 0 means no icon, because getInt returns 0 for a missing key and 0
                    // is never a valid resource id.
                    if (getArguments() != null && getArguments().getInt("com.solrovia.garrabex.pandora.extra.alert_dialog_icon") != 0) {
                        dialogBuilder.setIcon(getArguments().getInt("com.solrovia.garrabex.pandora.extra.alert_dialog_icon"));
                    }
                }
                break;
            case DELETE_STATION:
                dialogBuilder.setTitle(StringResourceIds.pandora_delete_station_title);
                // The station name extra fills the format placeholder in the message resource;
                // this line reads getArguments() without a null check.
                dialogBuilder.setMessage(String.format(getString(StringResourceIds.pandora_delete_station_message), getArguments().getString("com.solrovia.garrabex.pandora.extra.station_name")));
                dialogBuilder.setNegativeButton(StringResourceIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setPositiveButton(StringResourceIds.delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(getArguments() != null && getArguments().get("com.solrovia.garrabex.pandora.extra.station") != null && applicationContext != null){
                            // The station extra is read as a plain Object and cast to
                            // PandoraCollection, and pop_now_playing defaults to false when
                            // absent.
                            new StationsContextMenuManager(applicationContext).deleteStation((PandoraCollection)getArguments().get("com.solrovia.garrabex.pandora.extra.station"), getArguments().getBoolean("com.solrovia.garrabex.pandora.pop_now_playing", false));
                        }
                        dialog.dismiss();
                    }
                });
                break;
            case  RENAME_STATION:
                if(getArguments() != null && getArguments().get("com.solrovia.garrabex.pandora.extra.station") != null) {
                    final PandoraCollection station = (PandoraCollection) getArguments().get("com.solrovia.garrabex.pandora.extra.station");
                    if(station != null){
                        dialogBuilder.setTitle(StringResourceIds.pandora_rename_station_title);

                        // A LinearLayout wraps the EditText so its margins apply inside the
                        // dialog's custom view area.
                        LinearLayout newName = new LinearLayout(dialogBuilder.getContext());
                        newName.setOrientation(LinearLayout.VERTICAL);

                        ViewGroup.MarginLayoutParams newNameLayoutParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);

                        // Converts dp to pixels for the current display. At density 2.0, 24dp
                        // becomes 48px and 8dp becomes 16px, and the int cast truncates any
                        // fraction.
                        int sideMargins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                24.0F, getResources().getDisplayMetrics());
                        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                8.0F, getResources().getDisplayMetrics());
                        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                24.0F, getResources().getDisplayMetrics());
                        newNameLayoutParams.setMargins(sideMargins, topMargin, sideMargins, bottomMargin);

                        final AppCompatEditText editText = new AppCompatEditText(dialogBuilder.getContext());
                        // The app-wide name filters limit what can be typed, so a new name is
                        // constrained the same way as other names in the app.
                        editText.setFilters(ApplicationSingleton.getInstance().getNameFilters());
                        editText.setSingleLine(true);
                        editText.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                        editText.setId(ViewIds.rename_station_edit_text);
                        editText.setText(station.getName());
                        // Selecting all of the text on focus means the first keystroke replaces
                        // the old name instead of appending to it.
                        editText.setSelectAllOnFocus(true);
                        editText.setSelected(true);
                        editText.setTextAppearance(requireContext(), ResourceIdsSetSeven.rename_station_text_appearance);


                        // Show the soft keyboard when the EditText's focus changes.
                        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View v, boolean hasFocus) {
                                // The listener runs on focus loss as well as gain, and posting
                                // defers showSoftInput until after the current UI message, by
                                // which time the dialog window has been shown.
                                editText.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        inputMethodManager.showSoftInput(editText,
                                                InputMethodManager.SHOW_IMPLICIT);
                                    }
                                });

                            }
                        });
                        // The focus request happens before the dialog exists, which triggers the
                        // listener above so the keyboard opens when the dialog appears.
                        editText.requestFocus();

                        // The margin params passed here replace the params set on the EditText
                        // earlier, so the 24/8/24dp margins are the ones that apply.
                        newName.addView(editText, newNameLayoutParams);


                        dialogBuilder.setView(newName);

                        dialogBuilder.setNegativeButton(StringResourceIds.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialogBuilder.setPositiveButton(StringResourceIds.pandora_rename_station_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Empty text or an unchanged name skips renameStation. For
                                // example, a station named "Jazz" with "Jazz" still in the field
                                // is not renamed.
                                if (!TextUtils.isEmpty(editText.getText()) && !station.getName().equals(editText.getText().toString()) && applicationContext != null) {
                                    new StationsContextMenuManager(applicationContext).renameStation(station, editText.getText().toString());
                                    dialog.dismiss();
                                }
                            }
                        });
                    }
                }
                break;
            case UNSUPPORTED_PARTNER:
                // The partner name comes from the active zone's device group first, then from
                // PandoraApi's playlist, and stays empty if neither is available.
                DeviceGroup pandoraSelectedDeviceGroup = GarraBexController.getInstance().getDeviceForZone(ApplicationSingleton.getInstance().getActiveZone());
                if(pandoraSelectedDeviceGroup != null) {
                    partnerName = pandoraSelectedDeviceGroup.getSelectedName();
                } else if (PandoraApi.getInstance().getPlaylist() != null) {
                    partnerName = PandoraApi.getInstance().getPlaylist().getSelectedName();
                }

                dialogBuilder.setMessage(String.format(getString(StringResourceIds.pandora_unsupported_partner_message), partnerName));
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent pandoraNavigateToBrowseMenuIntent = new Intent("com.solrovia.garrabex.pandora.navigate_back_to_main_menu");
                        broadcastManager.sendBroadcast(pandoraNavigateToBrowseMenuIntent);

                        dismissDialog(dialog, which);
                    }
                });
                break;
            case ADD_VARIETY:
                dialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Going back happens only when the host activity is a PandoraActivity; in
                        // any other host the button just closes the dialog.
                        if (requireActivity() instanceof PandoraActivity) {
                            requireActivity().onBackPressed();
                        }
                    }
                });
                dialogBuilder.setTitle(StringResourceIds.pandora_add_variety_title);
                dialogBuilder.setMessage(StringResourceIds.pandora_add_variety_message);
                break;
            case AUTHENTICATION_FAILED:
                // Uses its own builder and theme and shows the dialog right away, so the shared
                // dialogBuilder and the key listener below are never applied to this case.
                AlertDialog.Builder authenticationFailedDialogBuilder = DialogHelper.createDialog(requireActivity(), ResourceIdsSetSeven.authentication_failed_dialog_theme);
                authenticationFailedDialogBuilder.setTitle(StringResourceIds.pandora_authentication_failed_title);
                authenticationFailedDialogBuilder.setMessage(StringResourceIds.pandora_authentication_failed_message);
                authenticationFailedDialogBuilder.setPositiveButton(getString(StringResourceIds.pandora_authentication_failed_login), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent pandoraLaunchWebViewLoginIntent = new Intent("com.solrovia.garrabex.pandora.launch_webview_login");
                        broadcastManager.sendBroadcast(pandoraLaunchWebViewLoginIntent);

                        dismissDialog(dialog, which);
                    }
                });
                authenticationFailedDialogBuilder.setNegativeButton(StringResourceIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling sends login_fail so listeners can react to the abandoned
                        // login, unlike the other cancel buttons, which only dismiss.
                        broadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.pandora.login_fail"));
                        dialog.dismiss();
                    }
                });
                Dialog authenticationFailedDialog = authenticationFailedDialogBuilder.show();

                //Force update the text appearance of the TextView in this dialog
                TextView textView = (TextView) authenticationFailedDialog.getWindow().findViewById(android.R.id.message);
                if(getActivity() != null && textView != null) {
                    //Get the style for the TextView using android typed array attributes
                    TypedArray attributes = getActivity().obtainStyledAttributes(new int[]{
                            AttrIds2.dialog_message_text_appearance
                    });

                    //Get the resource Id from typed array attributes and assign that resource Id to the TextView
                    textView.setTextAppearance(getActivity(), attributes.getResourceId(0, 0));
                    // The TypedArray must be recycled once read; if the theme lacks the attribute,
                    // getResourceId returns 0 and that value is what gets applied.
                    attributes.recycle();
                }

                return authenticationFailedDialog;
            case INVALID_COUNTRY_CODE:
                dialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismissDialog(dialog, which);
                    }
                });
                dialogBuilder.setMessage(StringResourceIds.pandora_invalid_country_code_message);
                break;
            case REAUTH_FAILURE:
                // The method reference fits DialogInterface.OnClickListener because dismissDialog
                // takes the same (DialogInterface, int) parameters.
                dialogBuilder.setCancelable(false).setPositiveButton(android.R.string.ok, this::dismissDialog);
                dialogBuilder.setMessage(getString(StringResourceIds.pandora_reauth_failure_message));
                break;
            case ACCOUNT_SUSPENDED:
                // As the last case it needs no break; OK sends the logout broadcast and then
                // closes the dialog.
                dialogBuilder.setCancelable(false).setMessage(getString(StringResourceIds.pandora_account_suspended_message))
                        .setPositiveButton(android.R.string.ok, this::logoutAndDismiss);
        }

        // Swallowing back and search presses means the dialogs built here close only through their
        // own buttons.
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK) {
                    // Consume search and back key events
                    return true;
                }
                // Allow event to be handled normally
                return false;
            }
        });

        // create() is used instead of show() because DialogFragment shows the dialog it receives
        // from this method.
        return dialogBuilder.create();
    }

    /**
     * Ignores both parameters; they exist only so this method can be passed as an OnClickListener
     * method reference.
     */
    private void dismissDialog(DialogInterface dialog, int which) {
        dismiss();
    }

    private void logoutAndDismiss(DialogInterface dialog, int which) {
        Intent pandoraLogoutIntent = new Intent("com.solrovia.garrabex.pandora.logout_task");
        broadcastManager.sendBroadcast(pandoraLogoutIntent);

        dismissDialog(dialog, which);
    }
}
