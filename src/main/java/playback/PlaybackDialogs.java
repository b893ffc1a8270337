package playback;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import app.sling2.SlingData;
import app.source.factory.SourceFactory;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.List;

/**
 * A utility class to consolidate playback code. Various dialogs are created here and there is
 * code to aid with playback.
 *
 * @see SourceCallback
 */
public abstract class PlaybackDialogs {

    /**
     * Creates a confirmation dialog
     *
     * @param activity The activity to create the dialog. This is needed as a reference for creating
     * a {@link AlertDialog.Builder}.
     * @param dialogClickListener The listener for the positive button
     * @return the {@link AlertDialog} which needs to be shown by the caller
     */
    public static AlertDialog createConfirmDialog(Activity activity, final DialogInterface.OnClickListener dialogClickListener){
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        alertDialogBuilder.setTitle(StringResourceIds.confirmDialogTitle);
        alertDialogBuilder.setMessage(StringResourceIds.confirmDialogMessage);

        // Only search key events with a repeat count of zero are consumed. That covers both the
        // down and up event of a first press. Repeats return false and go on to the dialog's
        // default handling.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //disables the search button.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(StringResourceIds.dialogPositiveButton, dialogClickListener);
        return alertDialogBuilder.create();
    }

    /**
     * Creates a retry dialog
     *
     * @param activity The activity to create the dialog. This is needed as a reference for creating
     * a {@link AlertDialog.Builder}.
     * @param dialogClickListener The listener for the positive button
     * @return the {@link AlertDialog} which needs to be shown by the caller
     */
    public static AlertDialog createRetryDialog(final Activity activity, final DialogInterface.OnClickListener dialogClickListener) {
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        alertDialogBuilder.setTitle(StringResourceIds.retryDialogTitle);
        alertDialogBuilder.setMessage(StringResourceIds.retryDialogMessage);
        // Same search key handling as the confirm dialog.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //disables the search button.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(StringResourceIds.dialogPositiveButton, dialogClickListener);
        return alertDialogBuilder.create();
    }

    /**
     * Creates an alert dialog
     *
     * @param activity The activity to create the dialog. This is needed as a reference for creating
     * a {@link AlertDialog.Builder}.
     * @param dialogClickListener The listener for the positive button
     * @return the {@link AlertDialog} which needs to be shown by the caller
     */
    public static AlertDialog createAlertDialog(final Activity activity, final DialogInterface.OnClickListener dialogClickListener) {
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        // Uses the confirm dialog's title, so only the message differs from createConfirmDialog.
        alertDialogBuilder.setTitle(StringResourceIds.confirmDialogTitle);
        alertDialogBuilder.setMessage(StringResourceIds.alertDialogMessage);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //disables the search button.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        alertDialogBuilder.setCancelable(false);

        alertDialogBuilder.setPositiveButton(StringResourceIds.dialogPositiveButton, dialogClickListener);
        return alertDialogBuilder.create();
    }

    /**
     * Creates a dialog whose positive button starts playback of the given zone
     *
     * @param activity The activity to create the dialog. This is needed as a reference for creating
     * a {@link AlertDialog.Builder}.
     * @return the {@link AlertDialog} which needs to be shown by the caller
     */
    public static AlertDialog createZoneDialog(final Activity activity, final ZoneId zone, final SourceCallback playCallback){
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        alertDialogBuilder.setTitle(StringResourceIds.zoneDialogTitle);
        alertDialogBuilder.setMessage(StringResourceIds.zoneDialogMessage);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //disables the search button.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        alertDialogBuilder.setCancelable(false);

        // The negative button hides the blur view only when the host activity is a
        // GarraBexAppCompatActivityWithMasterVolume; for any other activity its listener does
        // nothing.
        alertDialogBuilder.setNegativeButton(StringResourceIds.zoneDialogNegativeButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity instanceof GarraBexAppCompatActivityWithMasterVolume) {
                    ((GarraBexAppCompatActivityWithMasterVolume) (activity)).hideBlurView();
                }
            }
        });

        // Runs playZone with the zone and callback captured when the dialog was built, so the
        // outcome arrives through that same callback.
        alertDialogBuilder.setPositiveButton(StringResourceIds.zoneDialogPositiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PlaybackDialogs.playZone(activity, zone, playCallback);
            }
        });
        return alertDialogBuilder.create();
    }

    /**
     * Creates a dialog which displays an error
     *
     * @param activity The activity to create the dialog. This is needed as a reference for creating
     * a {@link AlertDialog.Builder}.
     * @return the {@link AlertDialog} which needs to be shown by the caller
     */
    public static AlertDialog createErrorDialog(final Activity activity) {
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        alertDialogBuilder.setTitle(StringResourceIds.errorDialogTitle);
        alertDialogBuilder.setMessage(StringResourceIds.errorDialogMessage);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //disables the search button.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        alertDialogBuilder.setCancelable(false);
        // With a null listener the positive button runs no code of its own.
        alertDialogBuilder.setPositiveButton(StringResourceIds.dialogPositiveButton, null);
        return alertDialogBuilder.create();
    }

    /**
     * Creates a dialog with the error dialog's text and a listener for its positive button
     *
     * @param activity The activity to create the dialog. This is needed as a reference for creating
     * a {@link AlertDialog.Builder}.
     * @param dialogClickListener The listener for the positive button
     * @return the {@link AlertDialog} which needs to be shown by the caller
     */
    public static AlertDialog createPromptDialog(final Activity activity, final DialogInterface.OnClickListener dialogClickListener){
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        // Reuses the error dialog's title and message; only the positive button listener differs
        // from createErrorDialog.
        alertDialogBuilder.setTitle(StringResourceIds.errorDialogTitle);
        alertDialogBuilder.setMessage(StringResourceIds.errorDialogMessage);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //disables the search button.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(StringResourceIds.dialogPositiveButton, dialogClickListener);
        return alertDialogBuilder.create();
    }


    /**
     * Creates a dialog which provides the user with an info message
     *
     * @param activity The activity to create the dialog. This is needed as a reference for creating
     * a {@link AlertDialog.Builder}.
     * @return the {@link AlertDialog} which needs to be shown by the caller
     */
    public static AlertDialog createInfoDialog(final Activity activity) {
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        alertDialogBuilder.setTitle(StringResourceIds.infoDialogTitle);
        alertDialogBuilder.setMessage(StringResourceIds.infoDialogMessage);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //disables the search button.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(StringResourceIds.dialogPositiveButton, null);
        return alertDialogBuilder.create();
    }

    /**
     * Creates a warning dialog
     *
     * @param activity The activity to create the dialog. This is needed as a reference for creating
     * a {@link AlertDialog.Builder}.
     * @return the {@link AlertDialog} which needs to be shown by the caller
     */
    public static AlertDialog createWarningDialog(final Activity activity) {
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(activity);
        // Shares the info dialog's title; only the message differs from createInfoDialog.
        alertDialogBuilder.setTitle(StringResourceIds.infoDialogTitle);
        alertDialogBuilder.setMessage(StringResourceIds.warningDialogMessage);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                //disables the search button.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
                    return true;
                }
                return false;
            }
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(StringResourceIds.dialogPositiveButton, null);
        return alertDialogBuilder.create();
    }

    /**
     * Calls applyPlaybackSource directly, so callbacks run on whatever thread calls this method.
     */
    static void continuePlayback(MediaSource source, ZoneId zone, PlayerFacade player,
            SourceCallback callback){
        applyPlaybackSource(source, zone, player, callback);
    }

    /**
     * The source lookup and the command run on a new thread. This uses getSourceType, not
     * getSource. If the zone still has no music source, the thread returns without calling any
     * callback.
     */
    private static void fetchSourceThenPlay(final Activity activity, final ZoneId zone, final PlayerFacade player,
            final SourceCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaSource source = player.getSourceType(zone);
                if(source == MediaSource.NO_MUSIC_SOURCE) {
                    return;
                } else {
                    // The command's result decides the path. A false result refuses playback, and
                    // anything else goes on to apply the source.
                    Object object = player.dispatchCommand(391810, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zone, true);
                    if ((Boolean) object == false) {
                        // Posted to the UI thread because this code runs on the worker thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onPlaybackRefused();
                            }
                        });
                    } else {
                        // Wait a second before applying the source; this runs on a background thread
                        try {
                            // An interruption is only logged, and playback continues afterwards.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Posted to the UI thread so onNoSourceFound, onSourceReady and
                        // onSourceFailed from this path run there.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                continuePlayback(source, zone, player, callback);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Picks exactly one callback unless no handler exists for the source, in which case none is
     * called. If the handler rejects the source, onSourceFailed is called. If it accepts but no
     * device qualifies or the zone has no group, onNoSourceFound is called. onSourceReady also
     * needs a non-null SlingData.
     */
    private static void applyPlaybackSource(MediaSource source, ZoneId zone, PlayerFacade player,
            SourceCallback callback) {
        SourceFactory handler = PlaybackUtils.createSourceHandler(source);
        if (handler != null) {
            boolean canPlayOnThisSystem = handler.isPlayerSupported(source);
            GarraBexController controller = GarraBexController.getInstance();
            DeviceGroup deviceGroup = controller.getDeviceGroup(zone);
            String masterHostId = null;
            boolean canPlayMyModel = false;
            if (deviceGroup != null && canPlayOnThisSystem) {
                // The stereo path needs exactly two names. Any other count, and every other mode,
                // uses the paired host id.
                if (deviceGroup.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES && deviceGroup.getAllNames().size() == 2) {
                    // In stereo pair mode, try to find a device in this zone who can play the source.
                    List<String> stringList = deviceGroup.getAllNames();
                    for (String key : stringList) {
                        int modelNumber = ApplicationSingleton.parseIntSafe(deviceGroup.getModelNumber(key));
                        masterHostId = key;
                        // The support check does not depend on key, so per device only the model
                        // number changes the result; 3 or above qualifies. If neither device
                        // qualifies, masterHostId is left at the last name, but canPlayMyModel
                        // stays false.
                        canPlayMyModel = player.isSourceSupported(deviceGroup, source, zone) && modelNumber >= 3;
                        if (canPlayMyModel) {
                            break;
                        }
                    }
                } else {
                    masterHostId = deviceGroup.getPairedHostId();
                    int modelNumber = ApplicationSingleton.parseIntSafe(deviceGroup.getModelNumber(masterHostId));
                    canPlayMyModel = player.isSourceSupported(deviceGroup, source, zone) && modelNumber >= 3;
                }
            }
            SlingData slingData = null;
            if (canPlayMyModel) {
                // Passes along the device names of every other group connected to this zone.
                List names = PlaybackUtils.getOtherZoneSources(zone, deviceGroup);
                slingData = handler.createSourceForController(zone, source, masterHostId, names);
            }
            if (!canPlayMyModel && canPlayOnThisSystem) {
                // No device in the zone can play this source
                callback.onNoSourceFound();
            } else if (canPlayOnThisSystem && slingData != null) {
                callback.onSourceReady(zone, slingData);
            } else {
                callback.onSourceFailed();
            }
        }
    }

    /**
     * Invokes {@link SourceCallback} methods based on the current {@link MediaSource} of a given {@link ZoneId}.
     *
     * @param activity The activity to create the dialog. This is needed as a reference for creating
     * a {@link AlertDialog.Builder}.
     * @param zone The current zone
     * @param callback An implementation of {@link SourceCallback}
     * @see SourceCallback
     */
    public static void playZone(final Activity activity, final ZoneId zone, final SourceCallback callback) {

        final PlayerFacade player = PlayerFacade.getInstance();

        // If the source is null, no callback is called.
        final MediaSource source = player.getSource(zone);
        if (source == MediaSource.LOCAL_MEDIA) {
            callback.onLocalMedia();
            return;
        // If the zone has no active source, look it up in the background
        } else if (source == MediaSource.NO_MUSIC_SOURCE) {
            // The lookup is asynchronous, so this returns before any callback fires.
            fetchSourceThenPlay(activity, zone, player, callback);
        } else if (source != null) {

            applyPlaybackSource(source, zone, player, callback);
        }
    }

    /**
     * An interface to provide setting for a playback source, whether that be {@link MediaSource#LOCAL_MEDIA}, {@link MediaSource#NO_MUSIC_SOURCE},
     * or any other of the sources mentioned in {@link MediaSource}.
     *
     */
    public interface SourceCallback {

        /**
         * Called when playback is refused
         */
        void onPlaybackRefused();

        /**
         * Called when a playback source has failed to be found
         */
        void onSourceFailed();

        /**
         * Called when a playback source has been found and is ready to be loaded.
         *
         * @param zone The current zone
         * @param slingData The playback source
         */
        void onSourceReady(ZoneId zone, SlingData slingData);

        /**
         * Called when a playback source is {@link MediaSource#LOCAL_MEDIA}.
         */
        void onLocalMedia();

        /**
         * Called when no device in the zone can play the current source.
         */
        void onNoSourceFound();
    }
}
