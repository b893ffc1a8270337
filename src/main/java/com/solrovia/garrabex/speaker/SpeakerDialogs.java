/*
 * Builds and shows the speaker-related alert dialogs and dialog fragments for one Context, and
 * routes each button press to a caller-supplied DialogCallback, SpeakerMembershipListener or
 * SpeakerListener. Most dialogs come from DialogHelper's builder; the MCU update dialogs come from
 * the ApplicationSingleton, and UpdateManager state decides which buttons the update dialogs
 * offer. Several dialogs are kept in fields, so the next call to the same method dismisses the
 * previous instance before building a new one; others are built fresh on every call. The list
 * dialogs chain: the first row opens a name-entry dialog, and any other row opens a members dialog
 * whose OK button reports the chosen group or content source.
 */
package com.solrovia.garrabex.speaker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ColorResourceIds;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.linein.ui.LineInWarningDialogFragment;
import com.solrovia.garrabex.sdk.controller.ContentSource;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import app.update.state.UpdateAvailability;

import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Centralized all Dialog building here.
 */
public class SpeakerDialogs {

    /**
     * Used for every builder, string lookup, drawable, toast and system-service call, so it must
     * be a Context that can host a dialog window.
     */
    private final Context context;
    /**
     * Supplies the MCU update dialogs through createMcuUpdateDialog and answers isUpdating when a
     * group's updating device is chosen.
     */
    private final ApplicationSingleton controller;
    /**
     * Queried on every update dialog: isUpdateRunning and getUpdateSession decide whether the
     * neutral option is added.
     */
    private final UpdateManager updateManager;

    /**
     * These fields hold the last dialog built by the matching method. Methods that check their
     * field dismiss the old dialog first, so repeated calls leave one visible copy. speakerDialog
     * and updateDialog are reassigned on each show without that step.
     */
    private AlertDialog deleteGroupDialog;
    private AlertDialog maxDeviceDialog;
    private AlertDialog renameDialog;
    private AlertDialog primarySpeakerDialog;
    private AlertDialog pr5Dialog;
    private AlertDialog speakerDialog;
    private AlertDialog updateDialog;
    private AlertDialog updateConfirmDialog;
    private AlertDialog retryDialog;
    private AlertDialog messageDialog;
    private AlertDialog confirmDialog;
    private AlertDialog defaultNameDialog;
    private AlertDialog infoDialog;

    /**
     * Callback interface for dialogs
     */
    public interface DialogCallback {
        /**
         * Called on the positive button.
         */
        default void onConfirm() {
            // By default onConfirm passes this callback to SpeakerEventHandlers.handleError, so an
            // implementer that does not override it gets that handler's behaviour.
            SpeakerEventHandlers.handleError(this);
        }

        /**
         * Called on the negative button and by the MCU update dialog.
         */
        default void onCancel() {
            // By default onCancel passes this callback to SpeakerEventHandlers.handleConnected.
            SpeakerEventHandlers.handleConnected(this);
        }

        /**
         * Called on the neutral button.
         */
        default void onSkip() {
            // By default onSkip passes this callback to SpeakerEventHandlers.handleDisconnected.
            SpeakerEventHandlers.handleDisconnected(this);
        }

        /**
         * Called when the dialog is cancelled instead of a button being pressed.
         */
        default void onDismiss() {
            // By default onDismiss passes this callback to SpeakerEventHandlers.handleConnecting.
            SpeakerEventHandlers.handleConnecting(this);
        }
    }

    /**
     * Receives the join or leave choice from the update dialogs. Both flags are set by the
     * helpers: applySpeakerChoiceWithGroup passes true and true, and applySpeakerChoice passes
     * true and false for showUpdateFlow.
     */
    public interface SpeakerMembershipListener {
        /**
         * Called for the device when joinZone is false.
         */
        void onLeave(DeviceGroup device, boolean primaryUpdate, boolean showUpdateFlow);

        /**
         * Called for the device when joinZone is true.
         */
        void onJoin(DeviceGroup device, boolean primaryUpdate, boolean showUpdateFlow);
    }

    /**
     * Interface that adapters, fragments, and activities can implement to handle edit dialog.
     */
    public interface SpeakerListener {

        /**
         * Called with the name entered in the rename speaker dialog
         *
         * @param deviceName the entered name
         */
        void onSpeakerNameEntered(String deviceName);

        /**
         * Called with the name entered in the rename group dialog
         *
         * @param groupName the entered name
         */
        void onGroupNameEntered(String groupName);

        /**
         * Called when the members dialog of a {@link SpeakerGroup} is confirmed.
         *
         * @param group the selected {@link SpeakerGroup}
         */
        void onDeviceGroupConfirmed(SpeakerGroup group);

        /**
         * Called when the members dialog of a {@link ContentSource} is confirmed.
         *
         * @param group the selected {@link ContentSource}
         */
        void onContentSourceConfirmed(ContentSource group);
    }

    /**
     * Names the kind of dialog a DialogRequest asks for; it is read back only through
     * DialogRequest.getType.
     */
    public enum DialogType {
        ON_DIALOG_OPTION_CLICK_LISTENER,
        SHOW_PRIMARY_SPEAKER_DIALOG,
        SHOW_DEFAULT_DEVICE_NAME_DIALOG,
        SHOW_MAX_DEVICE_DIALOG,
        SHOW_MCU_UPDATE_DEVICE_DIALOG,
        SHOW_MCU_UPDATE_GROUP_DIALOG,
        SHOW_NEEDS_UPDATE_DEVICE_DIALOG,
        SHOW_NEEDS_UPDATE_GROUP_DIALOG,
        CREATE_NEEDS_UPDATE_DIALOG,
        SHOW_MAX_ZONES_DIALOG,
        SHOW_PR5_UPDATE_DEVICE_DIALOG,
    }

    /**
     * Class representing a dialog request
     */
    public static class DialogRequest {

        /**
         * The type is fixed at construction. At most one of speaker and group is set, and the
         * other stays null; the type-only constructor leaves both null.
         */
        private final DialogType type;
        private DeviceGroup speaker;
        private SpeakerGroup group;

        /**
         * Request with no target, so getSpeaker and getGroup both return null.
         */
        public DialogRequest(DialogType type) {
            this.type = type;
        }

        /**
         * Request aimed at one device; getGroup returns null.
         */
        public DialogRequest(DialogType type, DeviceGroup speaker) {
            this.type = type;
            this.speaker = speaker;
        }

        /**
         * Request aimed at a speaker group; getSpeaker returns null.
         */
        public DialogRequest(DialogType type, SpeakerGroup group) {
            this.type = type;
            this.group = group;
        }

        public DialogType getType() {
            return type;
        }

        public DeviceGroup getSpeaker() {
            return speaker;
        }

        public SpeakerGroup getGroup() {
            return group;
        }
    }

    // ----------------------------
    // Constructor
    // ----------------------------

    public SpeakerDialogs(Context context) {
        // The two singletons are fetched once here and reused by every dialog this object builds.
        this.context = context;
        this.controller = ApplicationSingleton.getInstance();
        this.updateManager = UpdateManager.getInstance();
    }

    // ----------------------------
    // Dialog operations
    // ----------------------------

    public AlertDialog showConfirmDialog() {
        // Closes a confirm dialog still open from an earlier call, so this object never shows two
        // at once.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.confirm_dialog_title);
        builder.setMessage(StringResourceIds.confirm_dialog_message);
        builder.setCancelable(true);
        // Consumes only the first search-key event (repeat count 0). Repeats of that key and every
        // other key return false and pass through to the dialog's normal handling, including back.
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });
        // The listener is empty; AlertDialog closes itself when a button is clicked, so OK only
        // closes the dialog.
        builder.setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
            // nothing to do
        });
        confirmDialog = builder.create();
        confirmDialog.show();

        // Returned so the caller can keep a handle to dismiss it later; the same instance stays in
        // confirmDialog.
        return confirmDialog;
    }

    /**
     * Follows the same dismiss, build and show steps as showConfirmDialog, but returns nothing, so
     * only this object can dismiss it.
     */
    public void showDefaultNameDialog() {
        if (defaultNameDialog != null) {
            defaultNameDialog.dismiss();
            defaultNameDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.default_name_title);
        builder.setMessage(StringResourceIds.default_name_message);
        builder.setCancelable(true);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });
        builder.setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
            // nothing to do
        });
        defaultNameDialog = builder.create();
        defaultNameDialog.show();
    }

    public AlertDialog showMaxDeviceDialog() {
        // Dismissing first keeps a single max-device dialog open per SpeakerDialogs instance.
        if (maxDeviceDialog != null) {
            maxDeviceDialog.dismiss();
            maxDeviceDialog = null;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        Drawable dw = ContextCompat.getDrawable(context, ResourceIds.warning_icon);
        builder.setIcon(dw);
        builder.setTitle(StringResourceIds.max_device_title);
        // The resource text is a format string filled with the integer 16, so it must hold one
        // specifier that accepts an Integer, such as %d or %s; otherwise String.format throws.
        String message = String.format(context.getText(StringResourceIds.max_device_message).toString(),
                Integer.valueOf(16));
        builder.setMessage(message);
        builder.setCancelable(true);

        // Uses the system cancel label on the positive slot; the empty lambda means pressing it
        // only closes the dialog.
        builder.setPositiveButton(android.R.string.cancel, (arg0, arg1) -> {
        });
        maxDeviceDialog = builder.create();
        maxDeviceDialog.show();
        return maxDeviceDialog;
    }

    /**
     * Show a dialog about the user's primary speaker.
     *
     * @param callback may be null; informed of the following actions:
     *                 {@link DialogCallback#onConfirm} when the button was selected.
     *                 {@link DialogCallback#onDismiss} when the dialog is cancelled.
     */
    public void showPrimarySpeakerDialog(DialogCallback callback) {
        if (primarySpeakerDialog != null) {
            primarySpeakerDialog.dismiss();
            primarySpeakerDialog = null;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.primary_speaker_title);
        builder.setMessage(StringResourceIds.primary_speaker_message);
        builder.setCancelable(true);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });
        // A null callback is allowed, so the button then just closes the dialog.
        builder.setPositiveButton(StringResourceIds.primary_speaker_action, (arg0, arg1) -> {
            if (callback != null) {
                callback.onConfirm();
            }
        });

        primarySpeakerDialog = builder.create();
        // Set on the built dialog rather than on the builder. It fires only on cancel, so the
        // callback gets either onConfirm or onDismiss, never both.
        primarySpeakerDialog.setOnCancelListener(dialog -> {
            if (callback != null) {
                callback.onDismiss();
            }
        });
        primarySpeakerDialog.show();
    }

    /**
     * Show the MCU update dialog for a device.
     *
     * @param device the device the dialog is built for
     */
    public AlertDialog showSpeakerDialog(DeviceGroup device, DialogCallback callback) {

        // The dialog comes from the ApplicationSingleton. The listener given to it always ends in
        // callback.onCancel through onSpeakerOptionCancel, so callback must be non-null before
        // that button is pressed.
        speakerDialog = controller.createMcuUpdateDialog(context, device,
                (dialog, arg1) -> onSpeakerOptionCancel(callback, dialog, arg1),
                StringResourceIds.mcu_update_title,
                StringResourceIds.mcu_update_message,
                StringResourceIds.mcu_update_action);

        // createMcuUpdateDialog may return null; then nothing is shown and null is returned.
        if (speakerDialog != null) {
            speakerDialog.show();
        }
        return speakerDialog;
    }

    /**
     * Show the MCU update dialog for the first device of the group that is updating.
     *
     * @param group The device group.
     */
    public AlertDialog showGroupSpeakerDialog(SpeakerGroup group, DialogCallback callback) {

        // getDevices returns a raw List that is cast to DeviceGroup elements in the loop; an
        // element of another type would throw ClassCastException there.
        List devices = group.getDevices();
        DeviceGroup d = null;
        if (devices != null) {
            // Picks the first device, in list order, that the controller reports as updating. For
            // devices [A, B, C] where only B and C are updating, B is chosen and C is never
            // checked.
            for (DeviceGroup device : (List<DeviceGroup>) devices) {
                boolean isUpdating = controller.isUpdating(device);
                if (isUpdating) {
                    d = device;
                    break;
                }
            }
        }

        // If no device is updating, or the list is null, nothing is built and the method returns
        // whatever speakerDialog already held, which may be null or a dialog from an earlier call.
        if (d != null) {
            speakerDialog = controller.createMcuUpdateDialog(context, d,
                    (dialog, arg1) -> onSpeakerOptionCancel(callback, dialog, arg1),
                    StringResourceIds.mcu_update_title,
                    StringResourceIds.mcu_update_message,
                    StringResourceIds.mcu_update_action);

            if (speakerDialog != null) {
                speakerDialog.show();
            }
        }
        return speakerDialog;
    }

    protected void showSpeakerMembershipDialog(final DeviceGroup device,
                                               final boolean joinZone,
                                               final SpeakerMembershipListener listener) {

        // Unlike showSpeakerDialog, the button here reports a membership choice:
        // applySpeakerChoiceWithGroup calls onJoin when joinZone is true and onLeave otherwise,
        // with both flags true.
        speakerDialog = controller.createMcuUpdateDialog(context,
                device,
                (dialog, arg1) -> applySpeakerChoiceWithGroup(joinZone, listener, device, dialog, arg1),
                StringResourceIds.mcu_update_title,
                StringResourceIds.mcu_update_message,
                StringResourceIds.mcu_update_action);

        // Nothing is shown when the controller returns no dialog, and the listener is then never
        // called.
        if (speakerDialog != null) {
            speakerDialog.show();
        }
    }

    /**
     * Both buttons call the callback without a null check, so callers must pass a non-null
     * callback.
     */
    protected void showUpdateConfirmDialog(DialogCallback callback) {
        if (updateConfirmDialog != null) {
            updateConfirmDialog.dismiss();
            updateConfirmDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.update_confirm_title);
        builder.setMessage(StringResourceIds.update_confirm_message);
        builder.setCancelable(true);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });
        builder.setPositiveButton(StringResourceIds.update_confirm_action, (arg0, arg1) -> {
            // Positive answer goes to onConfirm; the dismiss of any earlier copy happened at the
            // top of the method.
            callback.onConfirm();
        });
        builder.setNegativeButton(StringResourceIds.update_confirm_decline,
                (arg0, arg1) -> {
                    callback.onCancel();
                });

        updateConfirmDialog = builder.create();
        updateConfirmDialog.show();
    }

    /**
     * Built on every call and not kept in a field, so two calls show two dialogs. With cancel
     * disabled, the back key and outside touches do not close it; only the two buttons do, and
     * both need a non-null callback.
     */
    public AlertDialog showRecoveryDialog(DialogCallback callback) {

        // not cancelable
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.update_title);
        builder.setMessage(StringResourceIds.update_message);
        builder.setCancelable(false);
        builder.setPositiveButton(StringResourceIds.update_action,
                (arg0, arg1) -> callback.onConfirm());
        builder.setNegativeButton(StringResourceIds.update_decline,
                (arg0, arg1) -> callback.onCancel());

        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    protected void showSpeakerUpdateDialog(final DeviceGroup device,
                                           final boolean joinZone,
                                           final SpeakerMembershipListener listener) {
        // Read once when the dialog is built; later changes in update state do not add or remove
        // the neutral option.
        boolean isAnyChainMemberUpdating = updateManager.isUpdateRunning();
        UpdateAvailability updateAvailability = updateManager.getUpdateSession(device);

        // The shared base already holds a positive cancel button with no listener; this method
        // only adds the negative and possibly the neutral option.
        AlertDialog.Builder builder = createUpdateAlertBuilder();
        // The negative option carries the update label, but its listener is empty, so pressing it
        // only closes the dialog and tells the listener nothing.
        builder.setNegativeButton(StringResourceIds.update_action, (dialog, arg1) -> {

        });

        // the neutral option is offered only when no update is running and none is required
        if (!(
                isAnyChainMemberUpdating ||
                        updateAvailability ==
                                UpdateAvailability.MANDATORY_UPDATE ||
                        updateAvailability ==
                                UpdateAvailability.NO_LONGER_SUPPORTED ||
                        updateAvailability ==
                                UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY ||
                        updateAvailability ==
                                UpdateAvailability.RECOVERY_UPDATE
        )) {
            // Example: getUpdateSession returns MANDATORY_UPDATE, so the negated condition is
            // false and the dialog has only the cancel and update buttons. With UPDATE and no
            // update running, this button appears and calls onJoin or onLeave with showUpdateFlow
            // false.
            builder.setNeutralButton(StringResourceIds.update_neutral_action,
                    (dialog, arg1) -> applySpeakerChoice(joinZone, listener, device, dialog, arg1));
        }

        updateDialog = builder.create();
        updateDialog.show();
    }

    /**
     * Present a {@link BlurDialogFragment}.
     *
     * @param manager  The fragment manager
     * @param callback the callback handed to the fragment
     */
    public void showFragmentDialog(FragmentManager manager, ZoneModuleFragment.Callback callback) {
        // A new fragment is created on each call, so repeated calls can stack fragments. The empty
        // tag means it cannot later be found by tag.
        BlurDialogFragment frag = new BlurDialogFragment();
        frag.setDismissCallback(callback);
        // DialogFragment.show with a transaction adds the fragment and commits that transaction
        // itself.
        frag.show(manager.beginTransaction(), "");
    }

    /**
     * Show the retry dialog.
     *
     * @param callback informed of the following actions:
     *                 {@link DialogCallback#onConfirm} when the positive option was selected.
     *                 {@link DialogCallback#onCancel} when the negative option was selected.
     */
    protected void showRetryDialog(DialogCallback callback) {

        // Dismisses a retry dialog left open by an earlier call before building the new one.
        if (retryDialog != null) {
            retryDialog.dismiss();
            retryDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.retry_title);
        builder.setMessage(StringResourceIds.retry_message);
        // Cancel is disabled, so the dialog closes only through the two buttons, and callback must
        // be non-null because both call it unchecked.
        builder.setCancelable(false);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });
        builder.setPositiveButton(StringResourceIds.confirm_action,
                (arg0, arg1) -> callback.onConfirm());
        builder.setNegativeButton(StringResourceIds.cancel_action,
                (arg0, arg1) -> callback.onCancel());

        retryDialog = builder.create();
        retryDialog.show();
    }

    /**
     * Title and message are plain strings rather than resource ids. The callback may be null, in
     * which case the OK button and cancelling only close the dialog.
     */
    public void showMessageDialog(String title, String message, DialogCallback callback) {
        if (messageDialog != null) {
            messageDialog.dismiss();
            messageDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok,
                (arg0, arg1) -> {
                    if (callback != null) {
                        callback.onConfirm();
                    }
                });

        messageDialog = builder.create();
        // Fires only when the dialog is cancelled, by back or an outside touch, so the callback
        // gets onConfirm or onDismiss but not both.
        messageDialog.setOnCancelListener(dialog -> {
            if (callback != null) {
                callback.onDismiss();
            }
        });
        messageDialog.show();
    }

    // ----------------------------
    // Control operations
    // ----------------------------

    private AlertDialog.Builder createUpdateAlertBuilder() {
        // Shared base for showSpeakerUpdateDialog and showGroupUpdateDialog. It sets the warning
        // icon, the update title and message, cancel enabled and the search-key handling, and
        // returns the builder unbuilt so each caller can add its own buttons.
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        Drawable dw = ContextCompat.getDrawable(context, ResourceIds.warning_icon);
        builder.setIcon(dw);
        builder.setTitle(StringResourceIds.update_title);
        builder.setMessage(StringResourceIds.update_message);
        builder.setCancelable(true);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });
        // The positive slot carries the system cancel label with a null listener, so it closes the
        // dialog without informing any callback.
        builder.setPositiveButton(android.R.string.cancel, null);

        return builder;
    }

    /**
     * Show rename speaker dialog, when user submit a valid name that no speaker group uses yet, this function will
     * call {@link SpeakerListener#onSpeakerNameEntered(String)}
     *
     * @param listener the listener to inform
     */
    private void showRenameSpeakerDialog(final SpeakerListener listener) {
        // Built on every call and never stored, including the re-show after blank input, so no
        // field can dismiss it.
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.speaker_name_title);
        builder.setCancelable(true);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });

        final EditText edit = new EditText(context);
        // setPadding takes raw pixels, so this is 20 px on each side regardless of screen density.
        edit.setPadding(20, 20, 20, 20);
        edit.setSingleLine();
        edit.setHint(StringResourceIds.speaker_name_hint);
        // setFilters replaces any filters the EditText already had with the controller's name
        // filters, which limit what can be typed.
        edit.setFilters(GarraBexController.getInstance().getNameFilters());
        // The listener ignores hasFocus, so the keyboard request is also made when focus is lost.
        // Posting defers it until the view is attached and its queue runs, after the dialog window
        // exists.
        edit.setOnFocusChangeListener((v, hasFocus) -> {
            edit.post(() -> {
                InputMethodManager mgr = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (mgr != null) mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            });
        });
        // Requested before the dialog is shown, so the focus change triggers the posted keyboard
        // request once the view is attached.
        edit.requestFocus();

        builder.setView(edit);
        builder.setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
            String input = edit.getText().toString().trim();
            // When StringUtils.isNotBlank(input) is false, a toast is shown and a fresh dialog is built, so the
            // entered text is not kept. A name already in use only shows a toast and does not
            // reopen the dialog.
            if (StringUtils.isNotBlank(input)) {
                boolean isNameUsed = false;
                List<SpeakerGroup> devices = GarraBexController.getInstance().getGroups();
                // The duplicate check is exact and case-sensitive against the trimmed input.
                // getGroups must not return null here.
                for (SpeakerGroup d : devices) {
                    // Example: a stored name "Kitchen " with a trailing space does not match typed
                    // "Kitchen", because only the input is trimmed.
                    if (d.getName().contentEquals(input)) {
                        isNameUsed = true;
                        break;
                    }
                }
                if (!isNameUsed) {
                    listener.onSpeakerNameEntered(input);
                } else {
                    // The duplicate-name toast uses the application context, while the blank-name
                    // toast below uses the dialog's context.
                    Toast.makeText(context.getApplicationContext(), StringResourceIds.name_in_use,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, StringResourceIds.invalid_name, Toast.LENGTH_SHORT).show();
                // Recursion is bounded by user action: each blank submission opens one new dialog,
                // and the old one has already closed through its button.
                showRenameSpeakerDialog(listener);
            }
        });
        builder.create().show();
    }

    /**
     * Show rename group dialog. When user submit a valid name that no Spotify content source uses yet, this function
     * will call {@link SpeakerListener#onGroupNameEntered(String)}
     *
     * @param listener the listener to inform
     */
    private void showRenameGroupDialog(final SpeakerListener listener) {
        // Same flow as showRenameSpeakerDialog, but duplicates are checked against SPOTIFY content
        // sources, and the field gets a tint from ColorResourceIds.
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.group_name_title);
        builder.setCancelable(true);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });

        final EditText edit = new EditText(context);
        edit.setPadding(20, 20, 20, 20);
        edit.setSingleLine();
        edit.setHint(StringResourceIds.group_name_hint);
        edit.setBackgroundTintList(
                ColorStateList.valueOf(ContextCompat.getColor(
                        context, ColorResourceIds.edit_text_tint)));
        edit.setFilters(GarraBexController.getInstance().getNameFilters());
        edit.setOnFocusChangeListener((v, hasFocus) -> {
            edit.post(() -> {
                InputMethodManager mgr = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (mgr != null) mgr.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);
            });
        });
        // Focus is taken before showing, so the posted keyboard request runs once the dialog is on
        // screen.
        edit.requestFocus();

        builder.setView(edit);
        builder.setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
            String input = edit.getText().toString().trim();
            // Blank or all-space input toasts and opens a fresh dialog; a non-blank name goes on
            // to the duplicate check.
            if (StringUtils.isNotBlank(input)) {
                boolean isNameUsed = false;
                List<ContentSource> devices = GarraBexController.getInstance()
                        .getContentSources(ContentSource.ContentSourceType.SPOTIFY);
                // getContentSources must not return null here. The match is exact and
                // case-sensitive, so "Party" and "party" count as different names.
                for (ContentSource d : devices) {
                    if (d.getName().contentEquals(input)) {
                        isNameUsed = true;
                        break;
                    }
                }
                if (!isNameUsed) {
                    listener.onGroupNameEntered(input);
                } else {
                    Toast.makeText(context.getApplicationContext(), StringResourceIds.name_in_use,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, StringResourceIds.invalid_name, Toast.LENGTH_SHORT).show();
                // Opens a fresh, empty group-name dialog after the toast; the text entered before
                // is not carried over.
                showRenameGroupDialog(listener);
            }
        });
        builder.create().show();
    }

    /**
     * Show rename dialog. The dialog has two options: {@code ok}, {@code cancel}. Clicking {@code ok} broadcasts the
     * rename action.
     */
    public AlertDialog showRenameDialog() {

        // Closes a rename dialog still open from an earlier call.
        if (renameDialog != null) {
            renameDialog.dismiss();
            renameDialog = null;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.rename_title);
        builder.setMessage(StringResourceIds.rename_message);
        // Cancel is disabled, so back and outside touches do nothing; the user must pick cancel or
        // OK.
        builder.setCancelable(false);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });
        // A null listener on the negative button still closes the dialog, but nothing else
        // happens.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok,
                this::openRenameActivity);
        renameDialog = builder.create();
        renameDialog.show();
        return renameDialog;
    }

    private void openRenameActivity(DialogInterface dialog, int which) {
        // Sends no extras; only receivers registered with LocalBroadcastManager in this process
        // for this action string receive it. The dialog and button arguments are ignored.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.speaker.rename_activity");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Shows the settings update dialog.
     *
     * @param callback may be null; informed of the following actions:
     *                 {@link DialogCallback#onConfirm} when "OK" was selected.
     *                 {@link DialogCallback#onCancel} when "Cancel" was selected.
     */
    public void showSettingsDialog(DialogCallback callback) {
        // The pr5Dialog field backs this dialog, so a second call dismisses the settings dialog
        // left open by the first.
        if (pr5Dialog != null) {
            pr5Dialog.dismiss();
            pr5Dialog = null;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.update_title);
        builder.setMessage(StringResourceIds.settings_update_message);
        builder.setCancelable(true);
        // Both buttons check callback for null, so a null callback gives a dialog that only
        // closes.
        builder.setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
            if (callback != null) {
                callback.onConfirm();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, (arg0, arg1) -> {
            if (callback != null) {
                callback.onCancel();
            }
        });
        pr5Dialog = builder.create();
        pr5Dialog.show();
    }


    /**
     * @param zoneId        the zone passed on with the selection
     * @param listener      The listener to be triggered upon selection
     * @param devicesInZone the devices listed in the members dialog
     */
    public void showSpeakerListDialog(ZoneId zoneId, final SpeakerListener listener, List devicesInZone) {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.speaker_list_title);
        builder.setNegativeButton(android.R.string.cancel, (arg0, arg1) -> {
        });

        // getGroups must not return null. count is captured now and passed to the click handler,
        // so the 20-entry check uses the size at build time, not at click time.
        final List<SpeakerGroup> devices = GarraBexController.getInstance().getGroups();
        final int count = devices.size();
        // One extra slot for the leading create-name row. Example: groups [A, B] give items
        // {label, "A", "B"}, and count is 2.
        String items[] = new String[count + 1];
        items[0] = context.getString(StringResourceIds.speaker_name_item);
        for (int i = 0; i < devices.size(); i++) {
            SpeakerGroup g = devices.get(i);
            // A null group leaves its slot in items null while the row indices stay aligned with
            // devices.
            if (g != null) {
                items[i + 1] = g.getName();
            }
        }

        // arg1 is the clicked row index, which onSpeakerListClick shifts back by one to index
        // devices.
        builder.setItems(items, (arg0, arg1) -> {
            onSpeakerListClick(count, listener, devices, devicesInZone, zoneId, arg0, arg1);
        });
        builder.create().show();
    }

    /**
     * @param listener      The listener to be triggered upon selection
     * @param devicesInZone the devices listed in the members dialog
     */
    public void showGroupListDialog(final SpeakerListener listener, List devicesInZone) {
        // Same shape as showSpeakerListDialog, but it lists SPOTIFY content sources and carries no
        // zone id.
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.group_list_title);
        builder.setNegativeButton(android.R.string.cancel, (arg0, arg1) -> {
        });

        // getContentSources must not return null; its size is captured as count for the 20-entry
        // check.
        final List<ContentSource> groups = GarraBexController.getInstance()
                .getContentSources(ContentSource.ContentSourceType.SPOTIFY);
        final int count = groups.size();
        String items[] = new String[count + 1];
        items[0] = context.getString(StringResourceIds.group_name_item);
        for (int i = 0; i < groups.size(); i++) {
            ContentSource g = groups.get(i);
            if (g != null) {
                items[i + 1] = g.getName();
            }
        }

        // Row 0 opens the group-name dialog, and row k maps to groups[k - 1] in onGroupListClick.
        builder.setItems(items, (arg0, arg1) -> {
            onGroupListClick(count, listener, groups, devicesInZone, arg0, arg1);
        });
        builder.create().show();
    }

    public AlertDialog showInfoDialog() {
        // Dismisses the previous info dialog from this object before showing a new one.
        if (infoDialog != null) {
            infoDialog.dismiss();
            infoDialog = null;
        }
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.info_title);
        builder.setMessage(StringResourceIds.info_message);
        // The builder's default leaves the dialog cancelable; OK has an empty listener and only
        // closes it.
        builder.setPositiveButton(android.R.string.ok, (dialog, arg1) -> {
        });

        infoDialog = builder.create();
        infoDialog.show();
        return infoDialog;
    }

    /**
     * Show a {@link LineInWarningDialogFragment}.
     *
     * @param fragmentManager the fragment manager
     * @param arguments       the fragment arguments
     * @param listener        the dismiss listener
     * @param actionListener  the action listener, may be null
     */
    public void showSpeakerOptionsFragment(
            FragmentManager fragmentManager,
            Bundle arguments,
            ZoneModuleFragment.Listener listener,
            LineInWarningDialogFragment.ActionListener actionListener) {
        // Arguments are set before show, so the fragment can read them when it is created.
        LineInWarningDialogFragment fragment = new LineInWarningDialogFragment();
        fragment.setArguments(arguments);
        fragment.setDismissListener(listener);
        // A null action listener leaves the fragment's own action listener setting untouched.
        if (actionListener != null) {
            fragment.setActionListener(actionListener);
        }
        // The empty tag means the fragment cannot be looked up by tag later, and repeated calls
        // add separate fragments.
        fragment.show(fragmentManager.beginTransaction(), "");
    }

    protected void showDeleteGroupDialog(final DialogCallback callback) {

        // Closes a delete dialog left open by an earlier call.
        if (deleteGroupDialog != null) {
            deleteGroupDialog.dismiss();
            deleteGroupDialog = null;
        }

        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(StringResourceIds.delete_group_title);
        builder.setMessage(StringResourceIds.delete_group_message);
        builder.setCancelable(true);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int arg1, KeyEvent arg2) {
                if (arg1 == KeyEvent.KEYCODE_SEARCH &&
                        arg2.getRepeatCount() == 0) {
                    // Consume the search key
                    return true;
                } else {
                    // Any other key presses should be processed
                    return false;
                }
            }
        });
        builder.setNegativeButton(StringResourceIds.cancel_action,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Explicit dismiss; a button click would close the dialog anyway.
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(StringResourceIds.confirm_action,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The callback runs before the dismiss, so onConfirm sees the dialog still
                        // open. deleteGroupDialog refers to this dialog here unless the method is
                        // called again while it is open.
                        callback.onConfirm();
                        deleteGroupDialog.dismiss();
                    }
                });
        deleteGroupDialog = builder.create();
        deleteGroupDialog.show();
    }

    // ----------------------------
    // Helper methods
    // ----------------------------

    private void onSpeakerOptionCancel(DialogCallback callback, DialogInterface arg0, int arg1) {
        // The dialog and button index are ignored; every press of the button this is wired to
        // reports onCancel, and a null callback throws.
        callback.onCancel();
    }

    /**
     * Used by showSpeakerMembershipDialog
     */
    private static void applySpeakerChoiceWithGroup(boolean joinZone, SpeakerMembershipListener listener,
                                                    DeviceGroup device,
                                                    DialogInterface dialog, int which) {
        // Both flags are true here; the path through showSpeakerUpdateDialog passes showUpdateFlow
        // false instead.
        if (joinZone) {
            listener.onJoin(device, true, true);
        } else {
            listener.onLeave(device, true, true);
        }
    }

    /**
     * Used by showSpeakerUpdateDialog
     */
    private static void applySpeakerChoice(boolean joinZone, SpeakerMembershipListener listener, DeviceGroup device,
                                           DialogInterface dialog, int which) {
        // join or leave with this unit
        if (joinZone) {
            // Reached only from the neutral option of showSpeakerUpdateDialog, which exists only
            // when no update is running and none is required.
            listener.onJoin(device, true, false);
        } else {
            listener.onLeave(device, true, false);
        }
    }

    private void onSpeakerListClick(int count, SpeakerListener listener, List<SpeakerGroup> devices,
                                    List devicesInZone, ZoneId srcZoneId,
                                    DialogInterface dialog, int which) {
        // Row 0 is the create-name entry, so list rows sit one ahead of devices. Example: with 3
        // groups, which 2 gives position 1, the second group.
        int position = which - 1;
        if (which == 0) {
            // with 20 entries listed, show the limit message instead of the name dialog
            if (count == 20) {
                // The check is equality against the size captured when the list was built, so the
                // toast replaces the name dialog only when that size was exactly 20.
                Toast.makeText(context.getApplicationContext(), StringResourceIds.limit_reached, Toast.LENGTH_SHORT)
                        .show();
            } else {
                showRenameSpeakerDialog(listener);
            }
        } else if (position >= 0 && position < devices.size()) {
            SpeakerGroup device = devices.get(position);
            if (device != null) {
                showDeviceGroupMembershipDialog(devicesInZone, device, srcZoneId, listener);
            }
        }
    }

    private void onGroupListClick(int count, SpeakerListener listener, List<ContentSource> groups,
                                  List devicesInZone,
                                  DialogInterface dialog, int which) {
        int position = which - 1;
        // As in onSpeakerListClick, row 0 is the create entry, and count is the content-source
        // total captured when the list was built.
        if (which == 0) {
            // with 20 entries listed, show the limit message instead of the name dialog
            if (count == 20) {
                Toast.makeText(context.getApplicationContext(), StringResourceIds.limit_reached, Toast.LENGTH_SHORT)
                        .show();
            } else {
                showRenameGroupDialog(listener);
            }
        } else if (position >= 0 && position < groups.size()) {
            ContentSource group = groups.get(position);
            if (group != null) {
                showGroupMembershipDialog(devicesInZone, group, listener);
            }
        }
    }

    /**
     * Builds the confirm dialog for one speaker group. The title puts the group name into
     * members_title; the message fills members_message with two comma-joined lists, the group's
     * members first, then the zone's devices.
     */
    private void showDeviceGroupMembershipDialog(final List devicesInZone,
                                                 final SpeakerGroup selectedDevice,
                                                 ZoneId srcZoneId,
                                                 final SpeakerListener listener) {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);

        String zoneLabel = context.getString(StringResourceIds.members_title);
        builder.setTitle(String.format(zoneLabel, selectedDevice.getName()));

        // membership
        StringBuilder memberNames = new StringBuilder();
        // getDevices is used without a null check here, unlike in showGroupSpeakerDialog, so it
        // must return a list.
        List<DeviceGroup> devices = selectedDevice.getDevices();
        for (int i = 0; i < devices.size(); i++) {
            // The separator is added before every name but the first. Example: members Kitchen and
            // Den give "Kitchen, Den".
            memberNames.append(i == 0 ? "" : ", ");
            DeviceGroup model = devices.get(i);
            memberNames.append(model.getName());
        }

        StringBuilder zoneDeviceNames = new StringBuilder();
        // A null devicesInZone gives an empty second list rather than an error. Each element is
        // cast to DeviceGroup, so other types throw ClassCastException.
        if (devicesInZone != null) {
            for (int i = 0; i < devicesInZone.size(); i++) {
                zoneDeviceNames.append(i == 0 ? "" : ", ");
                DeviceGroup device = (DeviceGroup) devicesInZone.get(i);
                zoneDeviceNames.append(device.getName());
            }
        }

        String message = context.getString(StringResourceIds.members_message);
        // members_message must hold two string specifiers, one for each list, in that order.
        builder.setMessage(String.format(message, memberNames.toString(),
                zoneDeviceNames.toString()));
        builder.setCancelable(true);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });

        builder.setNegativeButton(android.R.string.cancel, (arg0, arg1) -> {
            // do nothing
        });

        builder.setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
            // Reports the chosen group only on OK; cancel, back and outside touches report
            // nothing.
            listener.onDeviceGroupConfirmed(selectedDevice);
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same layout as showDeviceGroupMembershipDialog, but members come from the content source's
     * getItems, and OK reports onContentSourceConfirmed.
     */
    private void showGroupMembershipDialog(final List devicesInZone, final ContentSource selectedGroup,
                                           final SpeakerListener listener) {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);

        String zoneLabel = context.getString(StringResourceIds.members_title);
        builder.setTitle(String.format(zoneLabel, selectedGroup.getName()));

        // membership
        StringBuilder memberNames = new StringBuilder();
        // getItems must return a non-null list of DeviceGroup; it is read without a check.
        List<DeviceGroup> devices = selectedGroup.getItems();
        for (int i = 0; i < devices.size(); i++) {
            memberNames.append(i == 0 ? "" : ", ");
            DeviceGroup model = devices.get(i);
            memberNames.append(model.getName());
        }

        StringBuilder zoneDeviceNames = new StringBuilder();
        if (devicesInZone != null) {
            // devicesInZone is optional here too; null leaves the zone part of the message empty.
            for (int i = 0; i < devicesInZone.size(); i++) {
                zoneDeviceNames.append(i == 0 ? "" : ", ");
                DeviceGroup device = (DeviceGroup) devicesInZone.get(i);
                zoneDeviceNames.append(device.getName());
            }
        }

        String message = context.getString(StringResourceIds.members_message);
        builder.setMessage(String.format(message, memberNames.toString(),
                zoneDeviceNames.toString()));
        builder.setCancelable(true);
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                    event.getRepeatCount() == 0) {
                // Consume the search key
                return true;
            } else {
                // Any other key presses should be processed
                return false;
            }
        });

        builder.setNegativeButton(android.R.string.cancel, (arg0, arg1) -> {
            // do nothing
        });

        builder.setPositiveButton(android.R.string.ok, (arg0, arg1) -> {
            // Only OK reports the selection; cancelling leaves the listener uncalled.
            listener.onContentSourceConfirmed(selectedGroup);
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public AlertDialog showGroupUpdateDialog(SpeakerGroup group, DialogCallback callback) {
        boolean isAnyChainMemberUpdating;
        // Starts as the non-blocking UPDATE and changes only if a device reports one of the four
        // blocking states.
        UpdateAvailability availability = UpdateAvailability.UPDATE;

        List devices = group.getDevices();
        if (devices != null) {
            // The first device with a blocking state decides, and the scan stops. Example:
            // sessions [UPDATE, RECOVERY_UPDATE, MANDATORY_UPDATE] give RECOVERY_UPDATE, and the
            // neutral option is left out.
            for (DeviceGroup childDevice : (List<DeviceGroup>) devices) {
                UpdateAvailability secondaryAvailability =
                        updateManager.getUpdateSession(childDevice);
                if (secondaryAvailability == UpdateAvailability.MANDATORY_UPDATE ||
                        secondaryAvailability == UpdateAvailability.NO_LONGER_SUPPORTED ||
                        secondaryAvailability == UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY
                        ||
                        secondaryAvailability == UpdateAvailability.RECOVERY_UPDATE) {
                    availability = secondaryAvailability;
                    break;
                }
            }
        }

        // Read after the scan; a running update hides the neutral option even when every device
        // reports UPDATE.
        isAnyChainMemberUpdating = updateManager.isUpdateRunning();

        // The base builder's positive cancel button has no listener, so that choice closes the
        // dialog without reaching callback.
        AlertDialog.Builder builder = createUpdateAlertBuilder();
        // This option reports through onCancel, not onConfirm. callback must be
        // non-null because it is called without a check.
        builder.setNegativeButton(StringResourceIds.update_action,
                (arg0, arg1) -> {
                    callback.onCancel();
                });

        // the neutral option is offered only when no update is running and none is required
        if (!(
                isAnyChainMemberUpdating ||
                        availability ==
                                UpdateAvailability.MANDATORY_UPDATE ||
                        availability ==
                                UpdateAvailability.NO_LONGER_SUPPORTED ||
                        availability ==
                                UpdateAvailability.NO_LONGER_SUPPORTED_UPDATEABLE_PR5_UTILITY ||
                        availability ==
                                UpdateAvailability.RECOVERY_UPDATE
        )) {
            // When shown, this option reports through onSkip, and callback must be non-null
            // because it is called without a check.
            builder.setNeutralButton(StringResourceIds.update_neutral_action,
                    (arg0, arg1) -> {
                        callback.onSkip();
                    });
        }

        // Replaces updateDialog without dismissing an earlier one, and returns it so the caller
        // can close it.
        updateDialog = builder.create();
        updateDialog.show();
        return updateDialog;
    }
}
