/*
 * Shows an alert dialog built from fragment arguments, and turns the user's button choice into
 * local broadcasts that other screens act on. The fragment lifecycle sets things up in order.
 * onAttach obtains the broadcast manager, onCreate copies the title, message, button labels and
 * AlertAction from the arguments, and onCreateDialog builds the dialog and wires its buttons. The
 * positive button runs the branch for the stored action. The negative button sends a main-menu
 * broadcast for two actions and otherwise only dismisses. Both buttons clear the held dialog
 * reference after a press.
 */
package com.solrovia.garrabex.ixsavex.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.brametec.MethodCallCache;
import app.brametec.SectionType;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;

public class AlertDialogFragment extends DialogFragment {
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    /**
     * Selects the branch the positive button runs; when null, no positive button is added even if
     * a label was supplied.
     */
    private AlertAction taskAction;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the dialog returned by onCreateDialog; each button handler sets it back to null once
     * pressed.
     */
    private AlertDialog dialog;

    /**
     * The positive handler has a case for each of these six values; the negative handler reacts
     * only to DEVICE_IN_USE and INVALID_AUTH.
     */
    public enum AlertAction {
        GENERAL_ERROR,
        DEVICE_IN_USE,
        RESET_PASSWORD,
        AUTO_LOGIN_FAILURE,
        LOGOUT,
        INVALID_AUTH
    }

    /**
     * Rebuilds a browse request for the section cached in MethodCallCache and broadcasts it with
     * clear_immediate set, so the receiver can show that section again. If the cached label yields
     * no SectionType, nothing is sent. A type outside the switch is still broadcast, with only the
     * clear flag.
     */
    private void sendBrowseIntent() {
        // send user back to last menu
        String section = MethodCallCache.getInstance().getSection();
        // The genre id and cached title are read up front but used only by the GENRE_PLAYLIST
        // case.
        String id = MethodCallCache.getInstance().getGenreId();
        String name = MethodCallCache.getInstance().getTitle();
        SectionType type = SectionType.fromLabel(section);
        if (type != null) {
            Intent intent = new Intent("com.solrovia.garrabex.ixsavex.common_browse_fragment");
            intent.putExtra("com.solrovia.garrabex.ixsavex.extra.clear_immediate", true);
            switch (type) {
                case MIXES:
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.MIXES);
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", getString(StringResourceIds.mixes));
                    break;
                case SCHEDULES:
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.SCHEDULES);
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", getString(StringResourceIds.schedules));
                    break;
                case STATIONS:
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.STATIONS);
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", getString(StringResourceIds.stations));
                    break;
                case GENRES:
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.GENRES);
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", getString(StringResourceIds.genres));
                    break;
                // Unlike the other sections, the title here comes from the cache instead of a
                // string resource, and the genre id is passed along as well.
                case GENRE_PLAYLIST:
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.genre_id", id);
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", name);
                    intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.GENRE_PLAYLIST);
                    break;
            }
            broadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder carries the app's dialog theme; the title and message are set only when
        // present, so missing arguments give a dialog without them.
        AlertDialog.Builder dialogBuilder = DialogHelper.createDialog(getActivity(), ResourceIdsSetSeven.dialog_theme);
        if(title != null) {
            dialogBuilder.setTitle(title);
        }
        if(message != null) {
            dialogBuilder.setMessage(message);
        }

        // Both checks are needed: the switch below dereferences taskAction, and a button without a
        // label is not added.
        if(positiveText != null && taskAction != null) {
            dialogBuilder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (taskAction) {
                        case GENERAL_ERROR: {
                            Intent intent = new Intent("com.solrovia.garrabex.ixsavex.navigate_back_to_main_menu");
                            broadcastManager.sendBroadcast(intent);
                            break;
                        }
                        case LOGOUT: {
                            Intent intent = new Intent("com.solrovia.garrabex.ixsavex.log_out");
                            broadcastManager.sendBroadcast(intent);
                            break;
                        }
                        case AUTO_LOGIN_FAILURE: {
                            // Both stored credential entries are removed before the login screen
                            // is requested; RESET_PASSWORD sends the same login broadcast but
                            // leaves them in place.
                            EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(getActivity().getApplicationContext());
                            encryptedPrefs.remove("com.solrovia.garrabex.sdk.ixsavex.username");
                            encryptedPrefs.remove("com.solrovia.garrabex.sdk.ixsavex.password");
                            Intent intent = new Intent("com.solrovia.garrabex.ixsavex.login_fragment");
                            broadcastManager.sendBroadcast(intent);
                            break;
                        }
                        case RESET_PASSWORD: {
                            Intent intent = new Intent("com.solrovia.garrabex.ixsavex.login_fragment");
                            broadcastManager.sendBroadcast(intent);
                            break;
                        }
                        case DEVICE_IN_USE: {
                            // run on background thread.  no need to block UI.
                            Thread tempThread = new Thread(new Runnable(){
                                @Override
                                public void run(){
                                    // show the loading fragment
                                    Intent intent = new Intent();
                                    intent.setAction("com.solrovia.garrabex.ixsavex.now_playing_loading_fragment");
                                    broadcastManager.sendBroadcast(intent);
                                    IxsaVexManager.getInstance().setState(IxsaVexManager.RequestState.BUSY);
                                    // Success opens now-playing as cancellable and not a new
                                    // playback; any false result sends the failure broadcast
                                    // instead.
                                    if (IxsaVex.getInstance().resumePlayback()) {
                                        intent = new Intent();
                                        intent.setAction("com.solrovia.garrabex.ixsavex.now_playing_fragment");
                                        intent.putExtra("com.solrovia.garrabex.ixsavex.extra.cancellable", true);
                                        intent.putExtra("com.solrovia.garrabex.ixsavex.extras.is_new_playback", false);
                                    } else {
                                        intent = new Intent();
                                        intent.setAction("com.solrovia.garrabex.ixsavex.now_playing_failure");
                                    }
                                    IxsaVexManager.getInstance().setState(IxsaVexManager.RequestState.FREE);
                                    broadcastManager.sendBroadcast(intent);
                                }
                            });
                            tempThread.start();
                            // Sent from the UI thread right after the worker starts; nothing here
                            // orders it against the worker's broadcasts.
                            Intent intent = new Intent("com.solrovia.garrabex.ixsavex.pop_now_playing_fragment");
                            broadcastManager.sendBroadcast(intent);
                            break;
                        }
                        case INVALID_AUTH: {
                            sendBrowseIntent();
                            break;
                        }
                    }
                    // The dialog dismissed here is the callback's DialogInterface parameter; the
                    // fragment's own field is cleared on the next line.
                    dialog.dismiss();
                    AlertDialogFragment.this.dialog = null;
                }
            });
        }

        if(negativeText != null) {
            dialogBuilder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only these two actions route back to the main menu on cancel; every other
                    // action just closes the dialog.
                    if (taskAction == AlertAction.DEVICE_IN_USE || taskAction == AlertAction.INVALID_AUTH) {
                        Intent intent = new Intent("com.solrovia.garrabex.ixsavex.launch_main_menu_fragment");
                        broadcastManager.sendBroadcast(intent);
                    }
                    AlertDialogFragment.this.dialog = null;
                    dialog.dismiss();
                }
            });
        }

        dialog = dialogBuilder.create();

        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreateDialog, so the manager is set by the time any click handler
        // or sendBrowseIntent uses it.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments every field stays null, giving a dialog with no title, message or
        // buttons.
        if(getArguments() != null) {
            title = getArguments().getString("alert_dialog_title");
            message = getArguments().getString("alert_dialog_message");
            positiveText = getArguments().getString("alert_dialog_positive_button_text");
            negativeText = getArguments().getString("alert_dialog_negative_button_text");
            // The action travels as a Serializable, which enum constants are; a missing key leaves
            // taskAction null.
            taskAction = (AlertAction) getArguments().getSerializable("alert_dialog_taskenum");
        }
    }
}
