/*
 * Hosts the line-in streaming flow. On first creation it picks a starting screen from the launch
 * extras: an existing session, a passed or remembered device, or a no-device screen. It then swaps
 * fragments in one container, adding each to the back stack under its tag. Fragments drive the
 * flow by sending local broadcasts, which the receiver registered in onCreate turns into screen
 * changes, main-menu transitions or the blurred 2.4 GHz warning dialog. Broadcasts that arrive
 * while the activity is not resumed are queued, saved with the instance state and re-sent in
 * onResume.
 */
package com.solrovia.garrabex.linein.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ActivityTransitions.TransitionType;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.linein.LineInModeEnum;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.speaker.SpeakerDialogs;
import com.solrovia.garrabex.speaker.ZoneModuleFragment;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.List;

import app.ui.Toggleable;
import app.window.WindowFocusListener;
import blur.BoxBlur;

public class LineInActivity extends GarraBexAppCompatActivityWithOptions {
    private FragmentManager fragmentManager;
    private LocalBroadcastManager localBroadcastManager;
    private BroadcastReceiver localBroadcastReceiver;
    /**
     * True only between onResume and onPause; the receiver checks it to decide whether to handle a
     * broadcast now or queue it.
     */
    private boolean resumed;
    /**
     * Broadcasts received while not resumed, in arrival order; saved in onSaveInstanceState, then
     * replayed and cleared in onResume.
     */
    private ArrayList pendingIntents = new ArrayList<Intent>();

    // Objects
    public SpeakerDialogs speakerManager;
    /**
     * Assigned the first time showBlurLayer runs and null until then, which hideBlurLayer and
     * dispatchTouchEvent both check.
     */
    private BlurView blurView;
    /**
     * Read from the launch or new intent's extras. It makes back on the first screen call
     * super.onBackPressed() instead of finish(), and isNowPlayingRoot() returns it.
     */
    private boolean launchedFromZoneModule;

    // Data
    private List deviceList = new ArrayList();
    /**
     * Paired host ids of the devices passed in deviceList, handed to the setup fragment when it is
     * opened for a device.
     */
    private ArrayList selectedDeviceIds = new ArrayList();

    //Intent Keys
    public static String SELECTED_DEVICE_ID_LIST_KEY = "SelectedDeviceIdList";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append("onCreate() + ").append(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.lineInActivity);

        setupToolbar();
        fragmentManager = getSupportFragmentManager();

        speakerManager = new SpeakerDialogs(getApplicationContext());
        final SharedPreferences settings = getSharedPreferences("com.solrovia.garrabex.lineinpreferences", MODE_PRIVATE);

        // With no extras, the activity acts as a fresh line-in launch and does not show the
        // more-speakers screen.
        boolean launchStreamFromArg = true;
        boolean moreSpeakersRequired = false;

        if (getIntent() != null && getIntent().getExtras() != null) {
            launchStreamFromArg = getIntent().getExtras().getBoolean("com.solrovia.garrabex.linein.ui.launch_stream_from_arg", true);
            moreSpeakersRequired = getIntent().getExtras().getBoolean("com.solrovia.garrabex.linein.ui.more_speakers_required_dialog_arg", false);
            launchedFromZoneModule = getIntent().getExtras().getBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", false);
        }

        if (launchStreamFromArg) {
            // Runs only on first creation, because after recreation the FragmentManager restores
            // the back stack and adding a screen here would stack a duplicate.
            if (savedInstanceState == null) {
                Bundle bundle = getIntent().getExtras();
                PlaybackState session = null;
                DeviceGroup device = null;

                if (bundle != null) {
                    session = (PlaybackState) bundle.getSerializable("com.solrovia.garrabex.linein.ui.session_extra");
                    device = (DeviceGroup) bundle.getSerializable("com.solrovia.garrabex.linein.ui.primary_device_extra");
                    // Null when the extra is absent; the size check below allows for that.
                    deviceList = (List) bundle.getSerializable("com.solrovia.garrabex.linein.ui.device_list_extra");

                    // Preselect the devices passed in with the launch extras
                    if ((deviceList != null) && (deviceList.size() > 0)) {
                        DeviceGroup selectedDevice;
                        selectedDeviceIds.clear();
                        for (int i = 0; i < deviceList.size(); i++) {
                            selectedDevice = (DeviceGroup) deviceList.get(i);
                            selectedDeviceIds.add(selectedDevice.getPairedHostId());
                        }
                    }
                }

                // With no running session, a device is chosen for a new setup. With a session, the
                // setup screen opens for that session and selectedDeviceIds is not used.
                if (session == null) {

                    zoneManager.trackEvent("line-in", "entry", "com.solrovia.garrabex", 0);

                    // A device passed in the extras takes priority over the last used device id
                    // stored in preferences.
                    String lastSuccessfulDeviceId = settings.getString("com.solrovia.garrabex.preference.line_in_last_used_device_id_preference", null);
                    if (device != null) {
                        lastSuccessfulDeviceId = device.getPairedHostId();
                    }

                    DeviceGroup matchingDevice = null;
                    DeviceGroup lastResortDevice = null;

                    List<DeviceGroup> devices = zoneManager.getDevices(InputSource.TV_MULTIROOM, SortOrder.ALPHABETICAL);
                    // Scans supported devices in alphabetical order. With no remembered id, the
                    // first one matches; otherwise the one whose paired host id equals that id
                    // matches. lastResortDevice keeps the first supported device seen before any
                    // match. Example: for supported devices A, B, C and remembered id B, B is
                    // chosen; for id Z with no passed device, nothing matches and A is used.
                    for (DeviceGroup tempDevice : devices) {
                        if (isDeviceUnsupported(tempDevice)) {
                            continue;
                        }

                        if (lastSuccessfulDeviceId == null || tempDevice.getPairedHostId().equals(lastSuccessfulDeviceId)) {
                            matchingDevice = tempDevice;
                            break;
                        }
                        if (lastResortDevice == null) {
                            lastResortDevice = tempDevice;
                        }
                    }

                    // No scanned device matched. A passed device whose id is not in the list is
                    // still kept when hasAnySOrB() is true; otherwise the first supported device,
                    // or null, takes its place.
                    if (matchingDevice == null) {
                        // Keep the requested device only if it still matches and qualifies, else fall back
                        if ((device == null) || !device.getPairedHostId().equals(lastSuccessfulDeviceId) || !device.hasAnySOrB()) {
                            device = lastResortDevice;
                        }
                    } else {
                        device = matchingDevice;
                    }

                    // Null here means no supported device was found and none was passed, so the
                    // no-device screen opens without the more-speakers message.
                    if (device != null) {
                        showSetupFragmentForDevice(device, selectedDeviceIds);
                    } else {
                        showNoDeviceFragment(false);
                    }
                } else {
                    showSetupFragment(session);
                }
            }
        } else {
            // When no stream is launched, a screen is added only in the more-speakers case, and
            // this branch runs on every creation, including recreation.
            if (moreSpeakersRequired) {
                showNoDeviceFragment(true);
            }
        }

        // Every action this activity reacts to; the receiver's switch below has a case for each
        // one.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.linein.ui.finish_line_in");
        intentFilter.addAction("com.solrovia.garrabex.linein.ui.start_setup");
        intentFilter.addAction("com.solrovia.garrabex.linein.ui.start_edit");
        intentFilter.addAction("com.solrovia.garrabex.linein.ui.pop_to_specified_tag");
        intentFilter.addAction("com.solrovia.garrabex.linein.ui.line_in_transition_to_main_menu_and_start_update");
        intentFilter.addAction("com.solrovia.garrabex.linein.ui.line_in_transition_to_main_menu_and_start_update_available");
        intentFilter.addAction("com.solrovia.garrabex.stream_from_2_4_ghz_warning");
        intentFilter.addAction("com.solrovia.garrabex.remove_blur_layer");

        localBroadcastReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Queue broadcasts until the activity is resumed
                        if (!resumed) {
                            // No fragment change happens while paused; onResume re-sends the queue
                            // through localBroadcastManager, which delivers it back to this
                            // receiver.
                            pendingIntents.add(intent);
                            return;
                        }

                        String action = intent.getAction();
                        switch (action) {
                            case "com.solrovia.garrabex.linein.ui.finish_line_in":
                                // Before finishing, other local receivers are notified with the
                                // remove-connect-speaker-screen and close-start-panel actions.
                                Intent remoest = new Intent();
                                remoest.setAction("com.solrovia.garrabex.speaker.remove_connect_speaker_screen_intent_action");
                                localBroadcastManager.sendBroadcast(remoest);
                                Intent closeStartPanel = new Intent();
                                closeStartPanel.setAction("com.solrovia.garrabex.close_start_panel");
                                localBroadcastManager.sendBroadcast(closeStartPanel);
                                finish();
                                break;
                            case "com.solrovia.garrabex.linein.ui.start_setup":
                                // Any of these extras arrives as null if absent; a null mode makes
                                // the switch in showSetupProgressFragment throw
                                // NullPointerException.
                                DeviceGroup device = (DeviceGroup) intent.getSerializableExtra("com.solrovia.garrabex.linein.ui.source_device_extra");
                                PlaybackState session = (PlaybackState) intent.getSerializableExtra("com.solrovia.garrabex.linein.ui.session_extra");
                                String sourceInput = intent.getStringExtra("com.solrovia.garrabex.linein.ui.source_input_extra");
                                LineInModeEnum mode = (LineInModeEnum) intent.getSerializableExtra("com.solrovia.garrabex.linein.ui.mode_extra");
                                // This local selectedDeviceIds hides the field: the output list
                                // from the broadcast goes straight to the progress fragment and
                                // the field stays unchanged.
                                ArrayList selectedDeviceIds = intent.getParcelableArrayListExtra("com.solrovia.garrabex.linein.ui.output_device_list_extra");
                                showSetupProgressFragment(device, session, mode, sourceInput, selectedDeviceIds);
                                break;
                            case "com.solrovia.garrabex.linein.ui.start_edit":
                                // Reuses the locals declared in the start_setup case; no source
                                // device is read, because the edit screens take only the session,
                                // mode, input and targets.
                                session = (PlaybackState) intent.getSerializableExtra("com.solrovia.garrabex.linein.ui.session_extra");
                                sourceInput = intent.getStringExtra("com.solrovia.garrabex.linein.ui.source_input_extra");
                                mode = (LineInModeEnum) intent.getSerializableExtra("com.solrovia.garrabex.linein.ui.mode_extra");
                                selectedDeviceIds = intent.getParcelableArrayListExtra("com.solrovia.garrabex.linein.ui.output_device_list_extra");
                                showEditProgressFragment(session, mode, sourceInput, selectedDeviceIds);
                                break;
                            case "com.solrovia.garrabex.linein.ui.pop_to_specified_tag":
                                // Returns to the entry with this tag and keeps that entry on top;
                                // see popBackStackToTag.
                                String popTag = intent.getStringExtra("com.solrovia.garrabex.linein.ui.pop_tag_extra");
                                popBackStackToTag(popTag);
                                break;
                            case "com.solrovia.garrabex.linein.ui.line_in_transition_to_main_menu_and_start_update":
                                // Both update actions follow the same order: store one boolean
                                // flag with setMainMenuExtras, then call transitionToMainMenu with
                                // a name for the action.
                                Bundle args = new Bundle();
                                args.putBoolean("com.solrovia.garrabex.StartUpdate", true);
                                setMainMenuExtras(args);

                                transitionToMainMenu("LINE_IN_TRANSITION_TO_MAIN_MENU_AND_START_UPDATE_INTENT_ACTION");
                                break;
                            case "com.solrovia.garrabex.linein.ui.line_in_transition_to_main_menu_and_start_update_available":
                                Bundle updateArgs = new Bundle();
                                updateArgs.putBoolean("com.solrovia.garrabex.UpdateAvailable", true);
                                setMainMenuExtras(updateArgs);

                                transitionToMainMenu("LINE_IN_TRANSITION_TO_MAIN_MENU_AND_START_UPDATE_AVAILABLE_INTENT_ACTION");
                                break;
                            case "com.solrovia.garrabex.stream_from_2_4_ghz_warning":
                                // The source identifier from the LineInSourceDevice extra reaches
                                // the dialog unchanged.
                                String sourceIdentifier = intent.getStringExtra("LineInSourceDevice");
                                showStreamFrom24GhzDialog(sourceIdentifier);
                                break;
                            case "com.solrovia.garrabex.remove_blur_layer":
                                hideBlurLayer();
                                break;
                            default:
                                break;
                        }
                    }
                };

        // Registration here pairs with unregisterReceiver in onDestroy, so broadcasts are
        // received, or queued while paused, for this instance's whole life.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(localBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Replaces the list made by the field initializer with the one saved in
        // onSaveInstanceState. This runs after onCreate and before onResume, which then replays
        // it.
        pendingIntents = (ArrayList<Intent>) bundle.get("LineInActivity.pending_intents_key");
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        savedState.putSerializable("LineInActivity.pending_intents_key", pendingIntents);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the replay, so intents re-sent below are handled and not queued again.
        resumed = true;

        // Each queued intent goes back through localBroadcastManager to this activity's receiver.
        // The list is cleared afterwards, so each intent is replayed once.
        for (Intent intent: (ArrayList<Intent>) pendingIntents) {
            localBroadcastManager.sendBroadcast(intent);
        }
        pendingIntents.clear();
    }

    @Override
    protected void onPause() {
        super.onPause();

        resumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        localBroadcastManager.unregisterReceiver(localBroadcastReceiver);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The top entry's name equals its fragment's tag because replaceFragment uses one string
        // for both, so the lookup below finds the visible screen.
        int index = fragmentManager.getBackStackEntryCount();

        if (index >= 1) {
            String tag = fragmentManager.getBackStackEntryAt(index - 1).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);

            // Only a top fragment that implements WindowFocusListener is told about focus changes;
            // with an empty back stack nothing is forwarded.
            if (fragment instanceof WindowFocusListener) {
                ((WindowFocusListener) fragment).onWindowFocusChanged(hasFocus);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only the zone-module flag is refreshed; the fragment stack chosen in onCreate stays as
        // it is.
        if(intent != null && intent.getExtras() != null) {
            launchedFromZoneModule = intent.getExtras().getBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", false);
        }
    }

    protected boolean allowsSlideAnimation() {
        return true;
    }

    @Override
    protected boolean isNowPlayingRoot() {
        return launchedFromZoneModule;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Block touches while the blur layer is shown
        if((blurView != null) && (blurView.getVisibility() == View.VISIBLE)) {
            // Returning false drops the touch, so nothing beneath reacts while the blur is
            // visible, and that includes its whole fade-out.
            return false;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        final int index = fragmentManager.getBackStackEntryCount();

        // More than one entry means a screen sits above the first one; the first screen is never
        // popped here.
        if (index > 1) {
            final String tag = fragmentManager.getBackStackEntryAt(index - 1).getName();
            final Fragment fragment = fragmentManager.findFragmentByTag(tag);
            // A fragment that is not Toggleable always allows popping. A Toggleable one allows it
            // only when isToggled() is true; otherwise back is ignored.
            final boolean isToggled = (!(fragment instanceof  Toggleable) || ((Toggleable) fragment).isToggled());

            if (isToggled) {
                fragmentManager.popBackStackImmediate();
            }
        } else {
            // On the first screen, or with none, back leaves the flow: finish() normally, or the
            // default back handling when opened from the zone module.
            if (!launchedFromZoneModule) {
                finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    private void popBackStackToTag(String tag) {
        int backStackEntryCount = fragmentManager.getBackStackEntryCount();
        if (backStackEntryCount > 1) {
            // Flag 0 pops the entries above the named one and keeps it; with one entry or none
            // there is nothing to pop. Example: a stack of LineInSetupFragment then
            // LineInSetupProgressFragment pops back to LineInSetupFragment.
            fragmentManager.popBackStackImmediate(tag, 0);
        }
    }

    private void showBlurLayer() {
        // The blur samples the window's content view and clears each frame with the window
        // background before blurring.
        final View rootView = getWindow().getDecorView();
        ViewGroup windowContent = (ViewGroup) rootView.findViewById(android.R.id.content);
        Drawable windowBackground = rootView.getBackground();

        blurView = (BlurView) findViewById(ViewIds.blurView);
        // A radius-10 box blur with auto-update off, so the blurred image is not redrawn on every
        // frame; the view then fades in over 350 ms.
        blurView.setupWith(windowContent).setFrameClearDrawable(windowBackground).setBlurAlgorithm(new BoxBlur(this)).setBlurRadius(10.0F).setBlurAutoUpdate(false).setHasFixedTransformationMatrix(false);

        blurView.setVisibility(View.VISIBLE);
        blurView.animate().alpha(1f).setDuration(350L);
    }

    public void hideBlurLayer() {
        if(blurView == null) {
            return;
        }

        if (blurView.getVisibility() == View.VISIBLE) {
            // The view stays VISIBLE, and keeps blocking touches, until the 350 ms fade ends, and
            // only then is set to GONE. Nothing happens if the blur was never shown or is already
            // gone.
            blurView.animate().alpha(0.0f).setDuration(350).withEndAction(() -> hideBlurLayerInstant());
        }
    }

    private void hideBlurLayerInstant() {
        blurView.setVisibility(View.GONE);
    }

    private void showNoDeviceFragment(boolean isShowMoreSpeakersRequired) {
        // One fragment class serves both the no-device case and the more-speakers case; the
        // boolean argument is the only difference between the two calls.
        Fragment fragment = MoreSpeakersRequiredFragment.newInstance();
        Bundle args = new Bundle();
        args.putBoolean("com.solrovia.garrabex.linein.ui.more_speakers_required_dialog_arg", isShowMoreSpeakersRequired);
        fragment.setArguments(args);
        replaceFragment(fragment, "LineInNoDeviceFragment");
    }

    private void showStreamFrom24GhzDialog(String sourceIdentifier) {
        // The blur is shown first and is removed by the dialog's Listener.onEvent callback or by a
        // remove_blur_layer broadcast.
        showBlurLayer();

        Bundle bundle = new Bundle();
        bundle.putString("LineInDialogType", "StreamFrom2_4GhzWarningDialog");
        bundle.putString("LineInSourceDevice", sourceIdentifier);

        speakerManager.showSpeakerOptionsFragment(getSupportFragmentManager(), bundle,
                new ZoneModuleFragment.Listener() {
                    @Override
                    public void onEvent() {
                        hideBlurLayer();
                    }
                },
                new LineInWarningDialogFragment.ActionListener() {
                    @Override
                    public void onCancel() {
                        // The dialog's OK button reports here; it only acts when a fragment tagged LineInSetupFragment is still
                        // found and its isVisible() returns true.
                        LineInSetupFragment fragment = (LineInSetupFragment) getSupportFragmentManager().findFragmentByTag("LineInSetupFragment");
                        if ((fragment != null) && (fragment.isVisible())) {
                            fragment.startSetupForSelection();
                        }
                    }
                });
    }

    private void showSetupFragment(PlaybackState session) {
        LineInSetupFragment fragment = LineInSetupFragment.newInstance(session);
        replaceFragment(fragment, "LineInSetupFragment");
    }

    private void showSetupFragmentForDevice(DeviceGroup device, ArrayList deviceList) {
        LineInSetupFragment fragment = LineInSetupFragment.newInstance(device, deviceList);
        replaceFragment(fragment, "LineInSetupFragment");
    }

    private void showSetupProgressFragment(DeviceGroup device, PlaybackState session, LineInModeEnum mode, String sourceInput, ArrayList selectedDeviceList) {
        LineInSessionFragment fragment;
        // The mode picks the progress screen, and both screens are registered under one tag, so
        // pops and lookups treat them alike. The default case is reached only by a mode constant
        // without a case here.
        switch (mode) {
            case LINE_IN_MODE_MUSIC:
                fragment = LineInMusicSetupProgressFragment.newInstance(device, session, sourceInput, selectedDeviceList, mode);
                break;
            case LINE_IN_MODE_TV_AUDIO:
                fragment = LineInTvAudioSetupProgressFragment.newInstance(device, session, sourceInput, selectedDeviceList, mode);
                break;
            default:
                throw new IllegalStateException("Unknown stream from mode");
        }
        replaceFragment(fragment, "LineInSetupProgressFragment");
    }

    private void showEditProgressFragment(PlaybackState session, LineInModeEnum mode, String sourceInput, ArrayList targetSelectDeviceIds) {
        LineInProgressFragment fragment;
        // Music edits go to RedistributionFragment and TV-audio edits to their own edit screen;
        // both get the session, source input and target device ids.
        switch (mode) {
            case LINE_IN_MODE_MUSIC:
                fragment = RedistributionFragment.newInstance(session, sourceInput, targetSelectDeviceIds);
                break;
            case LINE_IN_MODE_TV_AUDIO:
                fragment = LineInTvAudioEditProgressFragment.newInstance(session, sourceInput, targetSelectDeviceIds);
                break;
            default:
                throw new IllegalStateException("Unknown stream from mode");
        }

        replaceFragment(fragment, "LineInEditProgressFragment");
    }

    private void replaceFragment(Fragment fragment, String tag) {
        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The custom slide animations are set first; setTransition(TRANSIT_NONE) below adds no
        // standard transition on top of them.
        ActivityTransitions.setFragmentTransition(fragmentTransaction, TransitionType.SLIDE_RIGHT, TransitionType.SLIDE_LEFT);

        // Replace whatever is in the fragment container view with this fragment and add to the back stack.
        fragmentTransaction.replace(ViewIds.fragmentContainer, fragment, tag);
        // Using the tag as the back-stack name is what lets onWindowFocusChanged, onBackPressed
        // and popBackStackToTag find fragments by entry name.
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_NONE);
        // commit() is asynchronous, so the new fragment is not in the manager until the
        // transaction runs.
        fragmentTransaction.commit();
    }

    private boolean isDeviceUnsupported(DeviceGroup device) {
        try {
            // Excluded or blocked devices are skipped in the device scan. If either check throws
            // ControllerException, the device is treated as supported.
            return zoneManager.isDeviceExcluded(device) || zoneManager.isDeviceBlocked(device);
        } catch (DeviceGroup.ControllerException e) {
            return false;
        }
    }

}
