/*
 * Runs the playback-transfer screen: on first creation it loads SlingViewModel with artwork,
 * joined device names, the SlingData session, the zone and the source icon, then starts the
 * pairing search. A LocalBroadcastManager receiver moves between the login, instructions, sling
 * and transfer-failed dialogs, and it queues intents while the fragment is not resumed so onResume
 * can re-send them. Progress LiveData drives the result: a value of -666 leads to the failed
 * dialog, and any other value makes it track the result and then show success. A transition on the
 * sling dialog starts a delayed dismissal and the exit broadcasts. Saved state keeps the queued
 * intents and one flag for which dialog to reopen.
 */
package app.sling.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProviders;
import androidx.lifecycle.Observer;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexApplication;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.AuthenticatedPlayer;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerControl;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.transitionseverywhere.Transition;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import playback.PlaybackDialogs;
import app.sling.SlingViewModel;
import app.sling2.SlingData;
import app.ui.BaseFragment;
import app.zone.control.SpeakerZoneUtils;
import util.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TransferPlaybackFragment extends BaseFragment implements Transition.TransitionListener {

    /**
     * Set in onAttach, before onCreate registers the receiver with it, and also used by onResume
     * to re-send queued intents.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the fragment,
     * not its view.
     */
    private BroadcastReceiver receiver;
    /**
     * False until the first onResume and again after each onPause, and the receiver queues intents
     * while it is false.
     */
    private boolean resumed;
    /**
     * Holds Intents. onSaveInstanceState saves them as a parcelable list, and onViewStateRestored adds them back.
     */
    private ArrayList pendingIntents = new ArrayList<>();


    /**
     * Each dialog field holds the last instance this fragment created or found by tag. It stays
     * null until then, and the dismiss helpers do not clear it.
     */
    private SlingStatusFragment loginDialog;
    private SlingLoginPromptFragment instructionsDialog;
    private SlingNowPlayingFragment slingDialog;
    private androidx.appcompat.app.AlertDialog transferFailedDialog;

    /** Argument key for the title shown by a dialog. */
    private static final String BUNDLE_KEY_TITLE_NAME = "title_text_string";
    /**
     * Argument key for the sling dialog's subtitle, filled with the view model title, which is the
     * joined device names.
     */
    private static final String BUNDLE_KEY_SUB_TITLE_NAME = "sub_text_string";

    /** Argument key for the album art shown by the sling dialog. */
    private static final String BUNDLE_KEY_ALBUM_ART_NAME = "album_art_byte_array";

    /**
     * Used in two ways: as the intent extra read for the instructions case and as the argument key
     * that passes the player source to the instructions dialog.
     */
    private static final String BUNDLE_KEY_SOURCE_EXTRA = "com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra";

    /** Intent extra holding the zone of a login request. */
    private static final String INTENT_CAPRICA_SERVICE_LOGIN_ACTIVITY_ZONE_EXTRA = "com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra";

    /** Argument key for the service icon shown by a dialog. */
    private static final String BUNDLE_KEY_ICON_NAME = "service_icon_drawable_res";

    /** Intent extra holding the username of a login request. */
    private static final String INTENT_CAPRICA_SERVICE_LOGIN_ACTIVITY_USERNAME_EXTRA = "com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra";

    /** Intent extra holding the combo device id of a login request. */
    private static final String INTENT_CAPRICA_SERVICE_LOGIN_ACTIVITY_COMBO_DEVICE_ID_EXTRA = "com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra";

    /**
     * Argument key for the MediaSource passed to the sling dialog, derived from the session's
     * audio content source description.
     */
    private static final String SLING_AUDIO_CONTENT_SOURCE_EXTRA = "audio_content_source_enum";

    /**
     * Saved-state keys written by onSaveInstanceState and read back in onViewStateRestored, so
     * both sides must use the same strings.
     */
    private static final String PENDING_INTENTS_BUNDLE_KEY = "pending_intents_queue";
    private static final String TRANSFER_FAILED_DIALOG_BUNDLE_KEY = "transfer_failed_dialog";
    private static final String SLING_DIALOG_BUNDLE_KEY = "sling_dialog";
    private static final String SLING_INSTRUCTIONS_DIALOG_BUNDLE_KEY = "sling_instructions_dialog";
    private static final String SLING_LOGIN_DIALOG_BUNDLE_KEY = "sling_login_dialog";

    /**
     * Each dialog is shown under its tag, and each show method looks the tag up first, so a dialog
     * already added, for example after recreation, is reused instead of shown twice.
     */
    private static final String sFragmentLoadSlingDialogTag = "SlingDialogFragment";
    private static final String sFragmentLoadInstructionsDialogTag = "SlingDialogInstructionsFragment";

    private static final String sLoginDialogTag = "SlingDialogLoginFragment";
    /**
     * Obtained through ViewModelProviders.of(this), so the same instance outlives a configuration
     * change and keeps the values set on first creation.
     */
    private SlingViewModel viewModel;

    @Override
    protected int getSavedResultSet() {
        return StringIds.transferPlaybackColor;
    }

    /**
     * An override of the get {@link Drawable} method for the background specific for this fragment.
     *
     * @return The background drawable.
     */
    @Override
    protected Drawable getBackgroundDrawable2() {
        return new ColorDrawable(androidx.core.content.ContextCompat.getColor(this.getDefaultLimit(), StringIds.transferPlaybackBackground));
    }

    @Override
    protected int getStyleResId(){
        return ResourceIdsSetSeven.transferPlaybackStyle;
    }

    @Override
    protected String getStartAction(){
        return "TransferPlaybackFragment";
    }

    @Override
    protected boolean getResultAction(){
        return true;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    /**
     * Creates the content view for this fragment.
     *
     * @param context The context to be used.
     * @return The created content view.
     */
    @Override
    protected View createContentView2(Context context, ViewGroup viewGroup, Bundle savedInstanceState){
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with attachToRoot false, so the returned view is attached by the caller rather
        // than added to viewGroup here.
        return inflater.inflate(ResourceIdsSetOne.transferPlaybackLayout, viewGroup, false);
    }

    @Override
    protected boolean getLocalBroadcastManager(){
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate, so the manager is ready when onCreate registers the
        // receiver.
        this.broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Sends the remove-blur-layer broadcast and then the exit-sling-activity broadcast through
     * getLastTaskReason(). The failed-dialog click and the delayed transition task both call it.
     */
    private void sendExitBroadcasts(){
        Intent removeBlurLayerIntent = new Intent();
        removeBlurLayerIntent.setAction("com.solrovia.garrabex.remove_blur_layer");
        this.getLastTaskReason().sendBroadcast(removeBlurLayerIntent);

        Intent exitSlingActivityIntent = new Intent();
        exitSlingActivityIntent.setAction("com.solrovia.garrabex.slinging.ui.exit_sling_activity");
        this.getLastTaskReason().sendBroadcast(exitSlingActivityIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();

        viewModel = ViewModelProviders.of(this).get(SlingViewModel.class);
        // Setup runs only on a fresh start. After recreation the retained view model already holds
        // these values, and running this again would restart the pairing search.
        if (savedInstanceState == null) {

            ApplicationSingleton applicationSingleton = ApplicationSingleton.getInstance();

            // The arguments must carry "extra_sling_data" and "extra_zone", and slingData must be
            // non-null because its source description is read below whether or not artwork was
            // found.
            SlingData slingData = (SlingData) bundle.get("extra_sling_data");
            ZoneId mZoneEnum = (ZoneId) bundle.get("extra_zone");

            String.format("onCreate - mSlingData: %s, mZoneEnum: %s", slingData, mZoneEnum);
            String name = SpeakerZoneUtils.joinDeviceNames(GarraBexController.getInstance().getDevices(mZoneEnum, SortOrder.CONNECTED_TO_ZONE));

            // When the player has no artwork for the zone, the source's icon resource is decoded
            // instead, so the sling dialog has a bitmap to compress later.
            Bitmap artwork = PlayerFacade.getInstance().getArtwork(false, mZoneEnum);
            if (artwork == null) {
                artwork = BitmapFactory.decodeResource(getResources(),
                        ApplicationSingleton.getIconResId(MediaSource.fromDisplayName(slingData.getAudioContentSourceDescription())));
            }
            viewModel.setArtwork(artwork);
            viewModel.setTitle(name);
            viewModel.setSession(slingData);
            viewModel.setDevice(mZoneEnum);
            // Stores the source string resource id that the dialogs later read with getPosition
            // and pass as their icon argument.
            viewModel.setPosition(applicationSingleton.getSourceStringResId(MediaSource.fromDisplayName(slingData.getAudioContentSourceDescription())));
            applicationSingleton.setHFlag(true);
            // Pairing starts only after every setter above has run, so the search sees the full
            // session, zone and artwork.
            viewModel.startPairingSearch();

        }

        // Every action handled in the switch below is listed here. Intents that reach the receiver
        // therefore carry one of these actions, and the switch never sees a null action.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.pandora_caprica_service_login_dialog_shown");
        filter.addAction("com.solrovia.garrabex.pandora_caprica_service_login_dialog_cancelled");
        filter.addAction("com.solrovia.garrabex.pandora_caprica_service_login_dialog_complete");
        filter.addAction("com.solrovia.garrabex.slinging.ui.show_transfer_dialog");
        filter.addAction("com.solrovia.garrabex.sling_caprica_service_login_shown");
        filter.addAction("com.solrovia.garrabex.slinging.ui.show_instructions_dialog");
        filter.addAction("com.solrovia.garrabex.slinging.ui.close_instructions_dialog");
        filter.addAction("com.solrovia.garrabex.slinging.ui.caprica_login_activity");


        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // While the fragment is not resumed, every matching broadcast is queued instead of
                // handled; onResume re-sends the queue once `resumed` is true again.
                if(!resumed){
                    pendingIntents.add(intent);
                    return;
                }

                String action = intent.getAction();
                new StringBuilder().append("action: ").append(action);
                switch (action) {
                    // The service login dialog now covers the screen, so the status dialog goes
                    // away and the search pauses until show_transfer_dialog resumes it.
                    case "com.solrovia.garrabex.pandora_caprica_service_login_dialog_shown":
                        dismissLoginDialog();
                        viewModel.pauseSearch();
                        break;
                    // Shows the status dialog with the login-complete title. If a login dialog is
                    // already under its tag, that one is reused and its title stays unchanged.
                    case "com.solrovia.garrabex.pandora_caprica_service_login_dialog_complete":
                        showLoginDialog(true);
                        break;
                    // Cancelling login ends the flow: the pairing task is cancelled and the failed
                    // dialog offers a way out through the exit broadcasts.
                    case "com.solrovia.garrabex.pandora_caprica_service_login_dialog_cancelled":
                        dismissLoginDialog();
                        viewModel.cancelPairingTask();
                        showTransferFailedDialog();
                        break;
                    case "com.solrovia.garrabex.sling_caprica_service_login_shown":
                        viewModel.requestRetry();
                        break;
                    // Clears both the instructions and login dialogs before the sling dialog
                    // appears, then resumes the search paused by login_dialog_shown.
                    case "com.solrovia.garrabex.slinging.ui.show_transfer_dialog":
                        dismissInstructionsDialog();
                        dismissLoginDialog();
                        showSlingDialog();
                        viewModel.resumeSearch();
                        break;
                    case "com.solrovia.garrabex.slinging.ui.show_instructions_dialog":
                        // Reads the login request's source, username, zone and combo device id
                        // from the extras. These are stored in the view model only when it exists,
                        // before the instructions dialog is built from it.
                        MediaSource source = (MediaSource) intent.getSerializableExtra(BUNDLE_KEY_SOURCE_EXTRA);
                        String username = intent.getStringExtra(INTENT_CAPRICA_SERVICE_LOGIN_ACTIVITY_USERNAME_EXTRA);
                        ZoneId zoneId = (ZoneId) intent.getSerializableExtra(INTENT_CAPRICA_SERVICE_LOGIN_ACTIVITY_ZONE_EXTRA);
                        String comboDeviceId = intent.getStringExtra(INTENT_CAPRICA_SERVICE_LOGIN_ACTIVITY_COMBO_DEVICE_ID_EXTRA);
                        if (viewModel != null) {
                            viewModel.setSessionDetails(username, zoneId, source, comboDeviceId);
                            dismissLoginDialog();
                            showInstructionsDialog();
                        }
                        break;
                    // Closing the instructions goes back to the status dialog with the
                    // login-complete title.
                    case "com.solrovia.garrabex.slinging.ui.close_instructions_dialog":
                        dismissInstructionsDialog();
                        showLoginDialog(true);
                        break;
                    // Launches the service-specific login first and then shows the status dialog
                    // with the plain login title.
                    case "com.solrovia.garrabex.slinging.ui.caprica_login_activity":
                        startPlayback();
                        showLoginDialog(false);
                        break;
                }
            }
        };

        // Registered once per fragment instance, including after recreation, since a new instance
        // runs onCreate again.
        broadcastManager.registerReceiver(receiver, filter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a fresh start picks the first dialog here. After recreation, onViewStateRestored
        // reopens whatever was saved.
        if(savedInstanceState == null) {
            MediaSource source = MediaSource.fromDisplayName(viewModel.getSession().getAudioContentSourceDescription());
            PlayerControl sCapability = ApplicationSingleton.getInstance().getMusicServiceCapability(source, false);
            // No dialog appears at this point when the capability is not an AuthenticatedPlayer.
            // AuthType NONE skips login and opens the sling dialog directly, and any other auth
            // type shows the login status dialog first.
            if (sCapability instanceof AuthenticatedPlayer){
                if (((AuthenticatedPlayer)sCapability).getAuthType() == AuthenticatedPlayer.AuthType.NONE) {
                    //show dialog right away
                    showSlingDialog();
                } else {
                    // show login UI only for non anonymous login
                    showLoginDialog(false);
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        //returning from background or an orientation change
        if(savedInstanceState != null){
            // These are the intents onSaveInstanceState saved. They stay queued until onResume re-sends them.
            ArrayList intents = savedInstanceState.getParcelableArrayList(PENDING_INTENTS_BUNDLE_KEY);

            // Restored intents join the queue. resumed is still false at this point, so onResume
            // re-sends them along with anything received meanwhile.
            if(intents != null){
                pendingIntents.addAll(intents);
            }

            // A missing key reads as false, so only the one flag written in onSaveInstanceState
            // can reopen a dialog.
            boolean showFailed = savedInstanceState.getBoolean(TRANSFER_FAILED_DIALOG_BUNDLE_KEY, false);
            if(showFailed){
                showTransferFailedDialog();
            }

            boolean showSling = savedInstanceState.getBoolean(SLING_DIALOG_BUNDLE_KEY, false);
            if(showSling){
                showSlingDialog();
            }

            boolean showLogin = savedInstanceState.getBoolean(SLING_LOGIN_DIALOG_BUNDLE_KEY, false);
            if(showLogin){
                showLoginDialog(false);
            }

            boolean showInstructions = savedInstanceState.getBoolean(SLING_INSTRUCTIONS_DIALOG_BUNDLE_KEY, false);
            if(showInstructions){
                showInstructionsDialog();
            }
        }
    }







    @Override
    public void onDestroy(){
        super.onDestroy();

        // Guards against an onDestroy that runs without onAttach having set the manager.
        if (broadcastManager != null){
            broadcastManager.unregisterReceiver(receiver);
        }

        // Dismisses the AlertDialog so it does not stay on the activity after the fragment is
        // gone, then drops the reference.
        if(transferFailedDialog!=null){
            transferFailedDialog.dismiss();
            transferFailedDialog = null;
        }
    }

    /**
     * Marks the fragment as no longer resumed, so broadcasts received from now on are queued until it resumes.
     */
    @Override
    public void onPause() {
        super.onPause();

        resumed = false;
    }

    /**
     * Marks the fragment as resumed, re-sends the broadcasts queued while it was not resumed and starts observing
     * the transfer progress.
     */
    @Override
    public void onResume() {
        super.onResume();

        // The flag must be true before re-sending, otherwise the receiver would queue the same
        // intents again.
        resumed = true;

        //if there was an action that came in before onResume could be called, resend it now
        for(Intent intent : (ArrayList<Intent>)pendingIntents){
            new StringBuilder().append("onResume() - Process pending intent [").append(intent).append("]");
            // LocalBroadcastManager.sendBroadcast delivers asynchronously on the main thread, so
            // these intents reach the receiver after onResume returns. If the fragment pauses
            // first, they are queued again.
            broadcastManager.sendBroadcast(intent);
        }

        // The loop above has already handed every queued intent to the manager, so clearing now
        // cannot lose one.
        pendingIntents.clear();
        LiveData<Integer> progress;
        // The observer is bound to this fragment's lifecycle and survives pause and resume. The
        // hasObservers check keeps later onResume calls from adding a second one.
        if ((progress = viewModel.getProgressLiveData()) != null && !progress.hasObservers()) {
            progress.observe(this, new Observer<Integer>() {
                @Override
                public void onChanged(Integer integer) {
                    String.format(Locale.getDefault(), "transferSlingData - onChanged %d", integer);
                    observeTransferState(integer);
                }
            });
        }
    }

    /**
     * Dismisses the login dialog if one was created or found, and leaves the field pointing at it.
     */
    private void dismissLoginDialog() {
        if (loginDialog != null) {
            loginDialog.dismiss();
        }
    }

    private void dismissInstructionsDialog() {
        if (instructionsDialog != null) {
            instructionsDialog.dismiss();
        }
    }

    /**
     * Error values show the error state and the failed dialog. Any other value, null included,
     * saves the preset when an activity is attached and shows success. For example, null takes the
     * success branch, and -666 takes the error branch.
     */
    private void handleTransferResult(Integer integer) {
        if (integer != null && integer == -666) {
            if (slingDialog != null) {
                slingDialog.showErrorState();
            }
            showTransferFailedDialog();
        } else {

            if (getActivity() != null) {
                viewModel.savePreset(getActivity().getApplication());
            }
            if (slingDialog != null) {
                slingDialog.showSuccessState();
            }
        }
        // Runs on both branches, so each result is handled once before the view model's result is
        // cleared.
        viewModel.clearResult();
    }

    /**
     * Each progress value is handled once: it is cleared first, and then the value is either
     * turned into the failure UI or used to start tracking the transfer result.
     */
    private void observeTransferState(Integer integer){
        // Clearing comes first, so handling a value does not leave it stored in the view model.
        viewModel.clearProgress();
        if (integer != null && integer == -666) {
            if (slingDialog != null) {
                slingDialog.showErrorState();
            }
            if (loginDialog != null) {
                loginDialog.dismiss();
            }
            showTransferFailedDialog();
        } else {
            LiveData<Integer> result;
            // Each non-failure progress value calls startTracking and observes the LiveData it
            // returns, when that is non-null, with handleTransferResult.
            if ((result = viewModel.startTracking()) != null) {
                result.observe(this, new Observer<Integer>() {
                    @Override
                    public void onChanged(Integer integer) {
                        handleTransferResult(integer);
                    }
                });
            }
        }
    }



    /**
     * Sends the session key, target zone, player source and session name stored in the view model
     * on to the service-specific login launch.
     */
    private void startPlayback() {
        if (viewModel != null) {
            validateSession(
                    viewModel.getSessionKey(),
                    viewModel.getTarget(),
                    viewModel.getPlayerSource(),
                    viewModel.getSessionName()
            );
        }
    }

    private void validateSession(String sessionKey,ZoneId target, MediaSource playerSource, String contentUrl) {
        // Requires an attached activity whose application is a GarraBexApplication.
        GarraBexApplication garraBexApplication = (GarraBexApplication) getActivity().getApplication();
        // playerSource must be non-null, since switching on a null enum throws
        // NullPointerException. Sources not listed fall to default and launch nothing.
        switch (playerSource) {
            case AMAZON_TRACK:
            case AMAZON_RADIO:
                garraBexApplication.launchAmazonLogin(sessionKey, target, playerSource, contentUrl);
                break;
            case PANDORA_MEDIA:
                garraBexApplication.launchPandoraLogin(sessionKey, target, playerSource, contentUrl);
                break;
            case TIDAL_MEDIA:
                garraBexApplication.launchTidalLogin(sessionKey, target, playerSource, contentUrl);
                break;
            case JALSALIN_CUSTOM_TALK:
            case JALSALIN_CUSTOM_RADIO:
            case JALSALIN_LIVE_RADIO:
            case JALSALIN_PLAYLIST:
                garraBexApplication.launchCapricaLoginUri(sessionKey, target, playerSource, contentUrl);
                break;
            case TUNEIN_PODCAST:
            case TUNEIN_STATION:
                garraBexApplication.launchTuneInLogin(sessionKey, target, playerSource, contentUrl);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing without an attached activity. Otherwise it creates the instructions dialog with
     * icon, title and player-source arguments, or adopts the one already under its tag.
     */
    private void showInstructionsDialog() {
        if (getActivity() != null) {
            Fragment existingDialog = getActivity().getSupportFragmentManager().findFragmentByTag(sFragmentLoadInstructionsDialogTag);
            if (existingDialog == null) {
                instructionsDialog = new SlingLoginPromptFragment();

                Bundle args = new Bundle();
                // Reads the view model values on every call, so setSessionDetails must run before
                // this in the show_instructions flow.
                args.putInt(BUNDLE_KEY_ICON_NAME, viewModel.getPosition());
                args.putString(BUNDLE_KEY_TITLE_NAME, getString(StringResourceIds.slingInstructionsTitle));
                args.putSerializable(BUNDLE_KEY_SOURCE_EXTRA, viewModel.getPlayerSource());
                instructionsDialog.setArguments(args);
                instructionsDialog.show(this.getParentFragmentManager(), sFragmentLoadInstructionsDialogTag);
            } else {
                instructionsDialog = (SlingLoginPromptFragment) existingDialog;
            }
        }
    }

    /**
     * Creates the sling dialog from the session, artwork, icon and device names, or adopts one
     * already under its tag, and in both cases hooks this fragment up as its transition listener.
     */
    private void showSlingDialog() {
        if (getActivity() != null) {
            Fragment sDialog = getActivity().getSupportFragmentManager().findFragmentByTag(sFragmentLoadSlingDialogTag);
            if (sDialog == null) {
                slingDialog = new SlingNowPlayingFragment();

                Bundle args = new Bundle();
                args.putSerializable(SLING_AUDIO_CONTENT_SOURCE_EXTRA, MediaSource.fromDisplayName(viewModel.getSession().getAudioContentSourceDescription()));
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // getArtwork must be non-null here. PNG is lossless, so the quality value of 100
                // has no effect, and the bytes go into the arguments because a Bitmap is not
                // passed directly.
                viewModel.getArtwork().compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();
                args.putByteArray(BUNDLE_KEY_ALBUM_ART_NAME, byteArray);
                // The value stored through setPosition is the source's service icon.
                args.putInt(BUNDLE_KEY_ICON_NAME, viewModel.getPosition());
                // The dialog title is the track name, or the station name when the track name is
                // empty according to StringUtils.isEmpty.
                String title = viewModel.getSession().getTrackName();
                args.putString(BUNDLE_KEY_TITLE_NAME, StringUtils.isEmpty(title)?viewModel.getSession().getStationName():title );
                args.putString(BUNDLE_KEY_SUB_TITLE_NAME, viewModel.getTitle());
                slingDialog.setArguments(args);
                slingDialog.show(this.getParentFragmentManager(), sFragmentLoadSlingDialogTag);
            } else {
                slingDialog = (SlingNowPlayingFragment) sDialog;
            }
            // Set on both new and reused dialogs, so after recreation the adopted dialog still
            // reports its transitions to this fragment.
            slingDialog.setTransitionListener(this);
        }
    }

    /**
     * Any earlier failed dialog is dismissed before a new one is created, so at most one is held
     * in the field, and nothing is shown when no activity is attached.
     */
    private void showTransferFailedDialog() {
        if (this.transferFailedDialog != null) {
            transferFailedDialog.dismiss();
            transferFailedDialog = null;
        }
        FragmentActivity mActivity = getActivity();
        if(mActivity != null){
            // The click listener sends the exit broadcasts for whichever button is pressed,
            // because the which value is not checked.
            transferFailedDialog = PlaybackDialogs.createPromptDialog(mActivity, (dialog, which) -> onTransferFailedDialogClick(dialog, which));
            transferFailedDialog.show();
        }
    }

    private void onTransferFailedDialogClick(DialogInterface dialog, int which) {
        this.sendExitBroadcasts();
    }

    /**
     * didLogin only chooses the title: true uses the login-complete title and false uses the plain
     * login title. A dialog that already exists under the tag is reused with its original title.
     */
    private void showLoginDialog(boolean didLogin) {
        if (getActivity() != null) {
            Fragment existingLoginDialog = getActivity().getSupportFragmentManager().findFragmentByTag(sLoginDialogTag);
            if (existingLoginDialog == null) {
                loginDialog = new SlingStatusFragment();

                Bundle args = new Bundle();
                args.putInt(BUNDLE_KEY_ICON_NAME, viewModel.getPosition());
                String string = getString(StringResourceIds.slingLoginTitle);
                args.putString(BUNDLE_KEY_TITLE_NAME, didLogin ? getString(StringResourceIds.slingLoginCompleteTitle) : string);

                loginDialog.setArguments(args);
                loginDialog.show(this.getParentFragmentManager(), sLoginDialogTag);
            } else {
                loginDialog = (SlingStatusFragment) existingLoginDialog;
            }
        }
    }
    @Override
    public void onTransitionStart(Transition transition) {
        // Waits 1000 ms on the main looper, then dismisses the sling dialog, sends the
        // scroll-to-bottom broadcast and finally sends the exit broadcasts.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (slingDialog != null) {
                    // dismissAllowingStateLoss still works when the task runs after state has been
                    // saved, where a plain dismiss would throw.
                    slingDialog.dismissAllowingStateLoss();
                }
                Intent scrollToBottomIntent = new Intent("com.solrovia.garrabex.sling_succes_scroll_to_bottom");
                getLastTaskReason().sendBroadcast(scrollToBottomIntent);
                sendExitBroadcasts();
            }
        }, 1000L);
    }



    @Override
    public void onTransitionCancel(Transition transition) {
        //do nothing
    }

    @Override
    public void onTransitionEnd(Transition transition) {
        ///do nothing
    }

    @Override
    public void onTransitionPause(Transition transition) {
        //do nothing
    }

    @Override
    public void onTransitionResume(Transition transition) {
        //do nothing
    }

    /**
     * Saves which dialog is currently shown and the queued intents.
     *
     * @param outState Bundle in which to place your saved state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only one dialog flag is written, in priority order: failed, sling, instructions, login.
        // onViewStateRestored restores from that one key, so at most one dialog comes back after recreation.
        if(transferFailedDialog != null){
            // Writes false when the dialog exists but is no longer showing, so onViewStateRestored will not reopen
            // it.
            outState.putSerializable(TRANSFER_FAILED_DIALOG_BUNDLE_KEY, transferFailedDialog.isShowing());
        } else if(slingDialog != null){
            // For DialogFragments the flag is isVisible(), so a dialog that exists but is hidden
            // at save time is not reopened.
            outState.putSerializable(SLING_DIALOG_BUNDLE_KEY, slingDialog.isVisible());
        }else if (instructionsDialog != null){
            outState.putSerializable(SLING_INSTRUCTIONS_DIALOG_BUNDLE_KEY, instructionsDialog.isVisible());
        }else if(loginDialog != null){
            outState.putSerializable(SLING_LOGIN_DIALOG_BUNDLE_KEY, loginDialog.isVisible());
        }

        // The queue is saved even when it is empty, and an empty list restores as nothing extra.
        if(pendingIntents != null){
            // Intents are Parcelable, not Serializable
            outState.putParcelableArrayList(PENDING_INTENTS_BUNDLE_KEY, pendingIntents);
        }
    }
}
