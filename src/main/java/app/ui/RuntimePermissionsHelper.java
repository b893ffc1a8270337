package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.StringResourceIds;
import dialogs.AlertDialogs;

/**
 * Helper for requesting runtime permissions, with rationale and settings dialogs.
 */
public class RuntimePermissionsHelper {

    private final String TAG = "RuntimePermissionsHelper";

    /**
     * Single-permission constructors use 101 and array constructors use 102.
     * onRequestPermissionsResult picks how to read the results by this code, so 101 reads only the
     * first result.
     */
    private static final int REQUEST_READ_PHONE_STATE =  101;
    private static final int REQUEST_PERMISSIONS = 102;

    /**
     * Once the stored denied count reaches this value, the settings dialog is shown instead of the
     * system prompt.
     */
    private static final int NUM_DENIED_DIALOG_SHOWINGS = 2;

    /**
     * Both keys are fixed, so every instance shares one denied count and one navigate-to-settings
     * flag, whatever its own preferenceKey.
     */
    private static final String DENIED_COUNT = "com.solrovia.garrabex.speaker.source.request.key.request_read_phone_state.denied_count";
    private static final String NAVIGATE_TO_SETTINGS = "com.solrovia.garrabex.navigate_to_settings.request_read_phone_state";

    private final Activity activity;
    private final Fragment fragment;
    private final String[] permissions;
    private final String preferenceKey;
    private final ActionCallbacks callback;
    private final boolean trackRationale;
    private AlertDialog dialog;
    /**
     * True from requestPermissions until onRequestPermissionsResult or dismissDialogs. While set,
     * checkAndRequest returns false without asking again.
     */
    private boolean requesting;
    /**
     * Set to true while a rationale dialog is shown or restored; every dialog button and
     * dismissDialogs clear it. While true, checkAndRequest starts nothing new.
     */
    private boolean rationaleShown;
    private boolean noCallback;
    private final int requestCode;
    private int dialogMessageId;
    /**
     * True selects the two-button dialog from showPermissionRationale; false selects the builder
     * dialog from showMessageDialog.
     */
    private boolean newDialog = false;
    private boolean rationaleDisabled = false;

    private int deniedCount = 0;

    /**
     * Create a new instance for a single permission.
     *
     * @param activity        containing activity
     * @param permission      to request
     * @param callback        action callbacks
     * @param trackRationale  whether to track if a rationale message has been shown, or not
     * @param pref            key
     */
    public RuntimePermissionsHelper(final Activity activity, final String permission, final ActionCallbacks callback, final boolean trackRationale,
                                    final String pref) {
        this.activity = activity;
        this.fragment = null;
        this.permissions = new String[1];
        this.permissions[0] = permission;
        this.callback = callback;
        this.trackRationale = trackRationale;
        this.preferenceKey = pref;

        // A null callback is allowed, because every notification checks callback before posting.
        if (callback == null) {
            noCallback = true;
        }

        this.requestCode = REQUEST_READ_PHONE_STATE;
    }

    /**
     * Create a new instance for a single permission.
     *
     * @param fragment containing fragment
     * @param permission to request
     * @param callback action callbacks
     * @param trackRationale whether to track if a rationale message has been shown, or not
     * @param pref key for tracking rationale
     */
    public RuntimePermissionsHelper(final Fragment fragment, final String permission, final ActionCallbacks callback, final boolean trackRationale,
                                    final String pref) {
        // With activity null, each host lookup goes through fragment and only proceeds while isAdded()
        // is true.
        this.activity = null;
        this.fragment = fragment;
        this.permissions = new String[1];
        this.permissions[0] = permission;
        this.callback = callback;
        this.trackRationale = trackRationale;
        this.preferenceKey = pref;

        if (callback == null) {
            noCallback = true;
        }

        this.requestCode = REQUEST_READ_PHONE_STATE;
    }

    /**
     * Create a new instance for multiple permissions.
     *
     * @param activity        containing activity
     * @param permissions     to request
     * @param callback        action callbacks
     * @param trackRationale  whether to track if a rationale message has been shown, or not
     * @param pref            key for tracking rationale
     */
    public RuntimePermissionsHelper(final Activity activity, final String[] permissions, final ActionCallbacks callback, final boolean trackRationale,
                                    final String pref) {
        this.activity = activity;
        this.fragment = null;
        // The array is kept as passed, so later changes by the caller affect later checks and
        // requests.
        this.permissions = permissions;
        this.callback = callback;
        this.trackRationale = trackRationale;
        this.preferenceKey = pref;

        if (callback == null) {
            noCallback = true;
        }

        this.requestCode = REQUEST_PERMISSIONS;
    }

    /**
     * Create a new instance for multiple permissions.
     *
     * @param fragment containing fragment
     * @param permissions to request
     * @param callback action callbacks
     * @param trackRationale whether to track if a rationale message has been shown, or not
     * @param pref key for tracking rationale
     */
    public RuntimePermissionsHelper(final Fragment fragment, final String[] permissions, final ActionCallbacks callback, final boolean trackRationale,
                                    final String pref) {
        this.activity = null;
        this.fragment = fragment;
        this.permissions = permissions;
        this.callback = callback;
        this.trackRationale = trackRationale;
        this.preferenceKey = pref;

        if (callback == null) {
            noCallback = true;
        }

        this.requestCode = REQUEST_PERMISSIONS;
    }

    /**
     * Shows a dialog that leads the user to the app's settings screen.
     */
    private void showSettingsDialog() {
        Activity nonNullActivity = this.activity;
        // From a fragment, the activity is used only while isAdded() is true. Otherwise no dialog is
        // shown.
        if (nonNullActivity == null && this.fragment != null && this.fragment.isAdded()) {
            nonNullActivity = this.fragment.getActivity();
        }

        final Context context = nonNullActivity;

        if (nonNullActivity != null) {
            this.dialog = AlertDialogs.createTwoButtonDialog(nonNullActivity, nonNullActivity.getString(StringResourceIds.permissionSettingsTitle),
                    nonNullActivity.getString(StringResourceIds.permissionSettingsMessage, nonNullActivity
                    .getString(StringResourceIds.permissionSettingsMessageArg)), nonNullActivity.getString(StringResourceIds.permissionSettingsPositive), (dialog, which) -> {
                        // Records that the user was sent to settings, and clears rationaleShown so
                        // a later checkAndRequest is not blocked.
                        ApplicationSingleton.getInstance().putBooleanPreference(NAVIGATE_TO_SETTINGS, true);
                        RuntimePermissionsHelper.this.rationaleShown = false;

                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package: URI opens this app's own details page in system settings.
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        context.startActivity(intent);
                    }, nonNullActivity.getString(StringResourceIds.permissionSettingsNegative), (dialog, which) -> {
                        if ((RuntimePermissionsHelper.this.dialog != null) && RuntimePermissionsHelper.this.dialog.isShowing()) {
                            // user does not want to set permissions
                            if (RuntimePermissionsHelper.this.dialog != null) {
                                RuntimePermissionsHelper.this.dialog.dismiss();
                                RuntimePermissionsHelper.this.rationaleShown = false;
                            }
                        }
                    });

            this.dialog.show();
        }
    }


    /**
     * Requests the permissions from the system.
     */
    private void requestPermissions() {
        // requesting is set before the call, so a checkAndRequest made before the result arrives
        // returns false instead of asking twice. With no reachable host, nothing is requested and
        // the flag stays false.
        if (this.activity != null) {
            this.requesting = true;
            // Request the permissions
            ActivityCompat.requestPermissions(this.activity, this.permissions, this.requestCode);
        } else if (this.fragment != null && this.fragment.isAdded()) {
            this.requesting = true;
            // Request the permissions
            this.fragment.requestPermissions(this.permissions, this.requestCode);
        }
    }

    /**
     * Dialog to show rationale for the permissions.
     *
     * @param messageId for dialog
     */
    private void showPermissionRationale(final int messageId) {
        // Posted to the main looper so the dialog is built and shown on the UI thread, whichever
        // thread calls this.
        final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Activity nonNullActivity = null;

                if (RuntimePermissionsHelper.this.activity != null) {
                    nonNullActivity = RuntimePermissionsHelper.this.activity;
                } else if (RuntimePermissionsHelper.this.fragment != null && RuntimePermissionsHelper.this.fragment.isAdded()) {
                    nonNullActivity = RuntimePermissionsHelper.this.fragment.getActivity();
                }

                if (nonNullActivity != null) {
                    // Kept so saveState can store it and restoreState can rebuild the same dialog.
                    RuntimePermissionsHelper.this.dialogMessageId = messageId;
                    RuntimePermissionsHelper.this.rationaleShown = true;
                    RuntimePermissionsHelper.this.dialog = AlertDialogs.createTwoButtonDialog(nonNullActivity, nonNullActivity.getString(StringResourceIds.permissionRationaleTitle),
                            nonNullActivity.getString(messageId), nonNullActivity.getString(StringResourceIds.permissionRationalePositive), (dialog, which) -> {
                                RuntimePermissionsHelper.this.rationaleShown = false;
                                // Storing true under preferenceKey marks the rationale as seen.
                                // With trackRationale, a later check then shows it only when the
                                // system asks.
                                ApplicationSingleton.getInstance().putBooleanPreference(RuntimePermissionsHelper.this.preferenceKey, true);
                                RuntimePermissionsHelper.this.deniedCount = ApplicationSingleton.getInstance().getIntPreference(DENIED_COUNT, 0);
                                // Example: a stored count of 2 or more opens the settings dialog,
                                // while 0 or 1 asks the system again.
                                if (RuntimePermissionsHelper.this.deniedCount >= NUM_DENIED_DIALOG_SHOWINGS) {
                                    RuntimePermissionsHelper.this.showSettingsDialog();
                                } else {
                                    RuntimePermissionsHelper.this.requestPermissions();
                                }
                            }, nonNullActivity.getString(StringResourceIds.permissionRationaleNegative), (dialog, which) -> {
                                if ((RuntimePermissionsHelper.this.dialog != null) && RuntimePermissionsHelper.this.dialog.isShowing()) {
                                    if(RuntimePermissionsHelper.this.dialog != null) {
                                        RuntimePermissionsHelper.this.rationaleShown = false;
                                        // Storing false lets the rationale appear again on the
                                        // next checkAndRequest.
                                        ApplicationSingleton.getInstance().putBooleanPreference(RuntimePermissionsHelper.this.preferenceKey, false);
                                        RuntimePermissionsHelper.this.notifyDenied();
                                    }
                                }
                            });
                    RuntimePermissionsHelper.this.dialog.setOnCancelListener(dialog -> RuntimePermissionsHelper.this.rationaleShown = false);

                    RuntimePermissionsHelper.this.dialog.show();
                }
            }
        });
    }

    /**
     * Show a simple dialog with rationale for the interaction.
     *
     * @param messageId for rationale
     */
    private void showSimpleRationale(final int messageId) {
        // -1 means no title, so a restored simple dialog has no title even if the original had
        // one.
        showMessageDialog(-1, messageId);
    }

    /**
     * Show a simple dialog with message for the interaction.
     *
     * @param titleMessageId for the title, or -1 for none
     * @param messageId for rationale
     */
    private void showMessageDialog(final int titleMessageId, final int messageId) {

        final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
        mainLooperHandler.post(new Runnable() {
            @Override
            public void run() {
                Context tmpContext = null;

                if (RuntimePermissionsHelper.this.activity != null) {
                    tmpContext = RuntimePermissionsHelper.this.activity;
                } else if (RuntimePermissionsHelper.this.fragment != null && RuntimePermissionsHelper.this.fragment.isAdded()) {
                    tmpContext = RuntimePermissionsHelper.this.fragment.getActivity();
                }

                if (tmpContext != null) {
                    RuntimePermissionsHelper.this.dialogMessageId = messageId;
                    RuntimePermissionsHelper.this.rationaleShown = true;

                    AlertDialog.Builder builder = DialogHelper.createDialogBuilder(tmpContext);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            RuntimePermissionsHelper.this.rationaleShown = false;
                            ApplicationSingleton.getInstance().putBooleanPreference(RuntimePermissionsHelper.this.preferenceKey, true);
                            RuntimePermissionsHelper.this.requestPermissions();
                        }
                    });

                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            RuntimePermissionsHelper.this.rationaleShown = false;
                            ApplicationSingleton.getInstance().putBooleanPreference(RuntimePermissionsHelper.this.preferenceKey, false);
                            RuntimePermissionsHelper.this.notifyDenied();
                        }
                    });

                    builder.setCancelable(false);
                    // The message string is parsed as HTML, so markup in the resource is rendered.
                    builder.setMessage(Html.fromHtml(tmpContext.getString(messageId)));

                    // A title id of -1 gives a null title.
                    RuntimePermissionsHelper.this.dialog = builder.setTitle(titleMessageId != -1 ? tmpContext.getString(titleMessageId) : null).show();
                }
            }
        });
    }

    /**
     * Notify the callback that permissions denied.
     */
    private void notifyDenied() {
        // Nothing is posted without a callback and a reachable host. A denial here calls
        // onBindActions, not onUnbindActions.
        if (this.callback != null && (this.activity != null || (this.fragment != null && this.fragment.isAdded()))) {
            final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    RuntimePermissionsHelper.this.callback.onBindActions();
                }
            });
        }
    }

    /**
     * Save useful values for later.
     *
     * @param outState to save state
     */
    public void saveState(final Bundle outState) {
        // Dialog keys are written only once a dialog has been created; requesting is always
        // written.
        if (this.dialog != null) {
            outState.putBoolean("RuntimePermissionsHelper.rationale_dialog", this.dialog.isShowing());
            outState.putBoolean("RuntimePermissionsHelper.is_new_dialog", this.newDialog);
            outState.putInt("RuntimePermissionsHelper.rationale_dialog_message", this.dialogMessageId);
        }

        outState.putBoolean("RuntimePermissionsHelper.permission_dialog_state", this.requesting);
    }

    /**
     * Restore useful values from the savedInstanceState.
     *
     * @param savedInstanceState containing state
     */
    public void restoreState(final Bundle savedInstanceState) {
        // Missing keys read as 0 and false, so with nothing saved no dialog is shown again.
        final int messageId = savedInstanceState.getInt("RuntimePermissionsHelper.rationale_dialog_message");
        this.rationaleShown = savedInstanceState.getBoolean("RuntimePermissionsHelper.rationale_dialog", false);
        this.newDialog = savedInstanceState.getBoolean("RuntimePermissionsHelper.is_new_dialog", false);
        this.requesting = savedInstanceState.getBoolean("RuntimePermissionsHelper.permission_dialog_state", false);

        // rationaleDisabled is not saved, so setRationaleDisabled must be called before
        // restoreState to suppress the re-shown dialog. A restored dialog leaves rationaleShown
        // true until a button is pressed, which blocks checkAndRequest.
        if (!this.rationaleDisabled && this.rationaleShown) {
            if (this.newDialog) {
                showPermissionRationale(messageId);
            } else {
                showSimpleRationale(messageId);
            }
        }
    }

    /**
     * Determines whether a rationale should be shown for any of the permissions.
     *
     * @return true if we should, or false if we should not
     */
    public boolean shouldShowRationale() {
        boolean shouldShowRationale = false;

        // True if any one permission warrants a rationale; false for all of them when no host is
        // reachable.
        for (final String permission : this.permissions) {
            boolean tmp = false;

            if (this.activity != null) {
                tmp = ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission);
            } else if (this.fragment != null && this.fragment.isAdded()) {
                tmp = ActivityCompat.shouldShowRequestPermissionRationale(this.fragment.getActivity(), permission);
            }

            if (tmp) {
                shouldShowRationale = true;
            }
        }


        return shouldShowRationale;
    }

    /**
     * Sets whether the two-button rationale dialog is used.
     */
    public void setNewDialog(final boolean b) {
        this.newDialog = b;
    }

    /**
     * Sets whether the rationale is not shown.
     */
    public void setRationaleDisabled(final boolean b) {
        this.rationaleDisabled = b;
    }

    /**
     * Returns whether or not the required permissions have been granted.
     * @return
     *          true    -   If the permissions have been granted
     *          false   -   If the permissions are not granted
     */
    public boolean hasPermissions() {
        // Keeps the last non-granted result, so this is true only when every permission is
        // granted. An empty permissions array gives true.
        int tmpCheck = 0;

        for (final String permission : this.permissions) {
            int tmp = PackageManager.PERMISSION_GRANTED;

            if (this.activity != null) {
                tmp = ContextCompat.checkSelfPermission(this.activity, permission);
            } else if (this.fragment != null && this.fragment.isAdded()) {
                tmp = ContextCompat.checkSelfPermission(this.fragment.getActivity(), permission);
            }

            if (tmp != PackageManager.PERMISSION_GRANTED) {
                tmpCheck = tmp;
            }
        }

        return tmpCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns whether or not the required permissions have been granted and request if needed. A rational message will
     * be shown if required.
     *
     * @param messageId for explaining why the permission is needed
     *
     * @return
     *          true    -   If the permissions have been granted
     *          false   -   If the permissions are not granted
     */
    public boolean checkPermissions(int messageId) {
        // -1 means the message dialog has no title.
        return checkAndRequest(-1, messageId);
    }

    /**
     * Returns true only when all permissions are held. Otherwise it returns false at once, and the
     * outcome arrives later through the callback, after a dialog or the system prompt.
     */
    public boolean checkAndRequest(int titleMessageId, final int messageId) {

        if (!hasPermissions()) {
            boolean bShowedRationale = false;

            // Prevents stacking a second prompt or dialog on one that is already pending.
            if (this.requesting || this.rationaleShown) {
                return false;
            }

            // Without tracking, bShowedRationale stays false, so the rationale is shown on every
            // call unless it is disabled.
            if (this.trackRationale) {
                bShowedRationale = ApplicationSingleton.getInstance().getBooleanPreference(this.preferenceKey, false);
            }

            final boolean shouldRationale = this.shouldShowRationale();
            new StringBuilder().append("Permission - shouldShowRequestPermissionRationale: ").append(shouldRationale).append(", bShowedRational: ").append(bShowedRationale);


            // Example: on the first tracked call, shouldRationale and bShowedRationale are both
            // false, so the rationale shows. Once accepted, the stored flag is true, and the
            // system prompt is used until the system asks for a rationale.
            if (!this.rationaleDisabled  && (shouldRationale || !bShowedRationale)) {
                if (this.newDialog) {
                    showPermissionRationale(messageId);
                } else {
                    showMessageDialog(titleMessageId, messageId);
                }
            } else {
                this.deniedCount = ApplicationSingleton.getInstance().getIntPreference(DENIED_COUNT, 0);

                // With newDialog and the rationale enabled, the two-button rationale is still
                // shown here. Only a disabled rationale goes straight to the prompt, or to
                // settings after 2 denials.
                if (this.newDialog) {
                    if (this.rationaleDisabled) {
                        if (this.deniedCount >= NUM_DENIED_DIALOG_SHOWINGS) {
                            showSettingsDialog();
                        } else {
                            requestPermissions();
                        }
                    } else {
                        this.showPermissionRationale(messageId);
                    }
                } else {
                    requestPermissions();
                }
            }

            // Still false when a request has just started; a grant arrives through onDataChanged.
            return false;
        }

        return true;
    }

    /**
     * Call this if you are sure you want to ask the user for the permissions.
     *
     * @return
     *          true    -   If the permissions already have been granted
     *          false   -   If the permissions are not granted
     */
    public boolean requestIfNeeded() {

        if (!hasPermissions()) {
            // Marks the rationale as seen, so a later tracked checkAndRequest skips it unless the
            // system asks. This path does not check the requesting guard.
            ApplicationSingleton.getInstance().putBooleanPreference(this.preferenceKey, true);

            requestPermissions();

            return false;
        } else {
            return true;
        }
    }

    /**
     * Dismiss the dialog.
     */
    public void dismissDialogs() {
        // Also clears requesting, so the next checkAndRequest can prompt again even if a system
        // result is still due.
        if (this.dialog != null) {
            this.rationaleShown = false;
            this.dialog.dismiss();
            this.dialog = null;
        }

        this.requesting = false;
    }

    /**
     * @return true if there is no callback
     */
    public boolean isNoCallback() {
        return this.noCallback;
    }

    /**
     * Response to the permission request.
     *
     * @param requestCode  of the request
     * @param permissions  to check
     * @param grantResults that are to be checked.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        new StringBuilder().append("onRequestPermissionResult: ").append(requestCode).append(", permissions: ").append
                (permissions.length).append(", grantedResults: ").append(grantResults.length);

        // Cleared for every request code, including codes this helper did not send.
        this.requesting = false;

        switch (requestCode) {
            // An empty array means the request was cancelled and counts as denied.
            case REQUEST_READ_PHONE_STATE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permissions were granted!
                    if (this.callback != null && (this.activity != null || (this.fragment != null && this.fragment.isAdded()))) {
                        final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                RuntimePermissionsHelper.this.callback.onDataChanged();
                            }
                        });
                    } else if (!isNoCallback()) {
                    }

                } else {
                    // permissions were denied.
                    if (this.callback != null && (this.activity != null || (this.fragment != null && this.fragment.isAdded()))) {
                        final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                RuntimePermissionsHelper.this.callback.onUnbindActions();
                            }
                        });
                    } else if (!isNoCallback()) {
                    }
                }

                break;

            case REQUEST_PERMISSIONS:
                boolean permissionsGranted = true;

                // An empty result, as for a cancelled request, counts as denied, and any one
                // non-granted entry denies the whole set.
                if (permissions.length <= 0) {
                    permissionsGranted = false;
                }

                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionsGranted = false;
                    }
                }

                // Callbacks are posted to the main looper and skipped when there is no callback or
                // reachable host.
                if (permissionsGranted) {
                    // permissions were granted!
                    if (this.callback != null && (this.activity != null || (this.fragment != null && this.fragment.isAdded()))) {
                        final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                RuntimePermissionsHelper.this.callback.onDataChanged();
                            }
                        });
                    } else {
                        if (!isNoCallback()) {
                        }
                    }
                } else {
                    // permissions were denied.
                    if (this.callback != null && (this.activity != null || (this.fragment != null && this.fragment.isAdded()))) {
                        final Handler mainLooperHandler = new Handler(Looper.getMainLooper());
                        mainLooperHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                RuntimePermissionsHelper.this.callback.onUnbindActions();
                            }
                        });
                    } else {
                        if (!isNoCallback()) {
                        }
                    }
                }

                break;

            default:
                break;
        }
    }
}
