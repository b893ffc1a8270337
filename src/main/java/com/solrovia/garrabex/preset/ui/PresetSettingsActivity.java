/*
 * Hosts the preset settings screens as a stack of fragments in one container, plus two dialogs,
 * all driven by local broadcasts rather than direct calls. onCreate shows the first settings
 * fragment from the launching intent and registers one receiver. The receiver's action switch
 * routes each broadcast to a show method, which copies the intent's extras into fragment
 * arguments. Broadcasts that arrive while the activity is not resumed are held in pendingIntents
 * and sent again in onResume; the resumed flag is shared between the lifecycle callbacks and the
 * receiver. Back presses walk the fragment back stack and leave for MainActivity once only the
 * first entry remains.
 */
package com.solrovia.garrabex.preset.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.Layouts;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.RepeatMode;

import java.util.ArrayList;

import selrifen.SelriFenData;
import selrifen.PresetListener;
import app.preset.ui.SelriFenFragment;
import app.ui.DismissibleToggle;
import app.ui.Toggleable;
import app.preset2.Preset;
import app.preset.ui2.PresetSettingsFragment;
import app.preset.ui2.RepeatModeDialogFragment;
import app.preset.ui2.SingleSpeakerSettingsFragment;
import app.preset.ui2.SpeakerSettingsFragment;
import app.preset.ui2.VolumeOverrideDialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PresetSettingsActivity extends GarraBexAppCompatActivityWithOptions {
    private FragmentManager fragmentManager;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Set true in onResume and false in onPause; the receiver reads it to decide between handling
     * a broadcast now and queueing it.
     */
    private boolean resumed;
    /**
     * Holds broadcasts queued while not resumed, in arrival order, and is emptied after they are
     * re-sent in onResume. LocalBroadcastManager delivers to the receiver on the main thread, as
     * do the lifecycle callbacks, so the receiver and onResume never touch this list at the same
     * time.
     */
    private final ArrayList<Intent> pendingIntents = new ArrayList<>();

    protected boolean hasUpNavigation() {
        return true;
    }

    protected boolean isSlidingEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Every fragment shown through replaceFragment is added to the back stack, while the two
        // dialogs are shown without a back stack entry. This count therefore covers only
        // full-screen fragments; the first settings fragment alone gives 1.
        int fragmentStackSize = fragmentManager.getBackStackEntryCount();

        // With one entry (only the first settings fragment) or none, back leaves for MainActivity
        // instead of popping down to an empty container.
        if (fragmentStackSize <= 1) {
            ActivityTransitions.startActivity(this, MainActivity.class, ActivityTransitions.TransitionType.SLIDE_LEFT);
            finishAfterTransition();
        } else {
            // replaceFragment uses the same string for the back stack entry name and the fragment
            // tag, so the top entry's name finds the fragment now shown. Example: after the
            // settings and single speaker screens the count is 2, and entry 1 is named
            // "preset.ui.SettingsSingleSpeakerFragment".
            String currentFragmentTag = fragmentManager.getBackStackEntryAt(fragmentStackSize - 1).getName();
            Fragment currentFragment = fragmentManager.findFragmentByTag(currentFragmentTag);

            // A fragment that doesn't implement Toggleable counts as toggled, so back always pops
            // it. A Toggleable that reports false makes the back press do nothing at all.
            boolean isCurrentFragmentToggled = true;
            if (currentFragment instanceof Toggleable) {
                isCurrentFragmentToggled = ((Toggleable) currentFragment).isToggled();
            }

            if (isCurrentFragmentToggled) {
                if (currentFragment instanceof DismissibleToggle) {
                    // Only a fragment that can be dismissed hides the custom action bar view; the
                    // fragment is popped either way.
                    if (((DismissibleToggle) currentFragment).canDismiss()) {
                        ActionBar actionBar = getSupportActionBar();
                        if (actionBar != null) {
                            actionBar.setDisplayShowCustomEnabled(false);
                        }
                    }
                    fragmentManager.popBackStackImmediate();
                    // Rebuilds the options menu so it matches the fragment now on top.
                    supportInvalidateOptionsMenu();
                } else {
                    switch (currentFragmentTag) {
                        default:
                            fragmentManager.popBackStackImmediate();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new StringBuilder()
                .append("onCreate() + ")
                .append(savedInstanceState);

        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_preset_settings);

        setupToolbar();

        // Both managers are kept in fields because the show methods, onResume and onDestroy use
        // them after onCreate returns.
        fragmentManager = getSupportFragmentManager();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Extract intent variables
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // Show the initial fragment if this activity is being created anew
        if (savedInstanceState == null) {
            // On a fresh start the launching intent must carry extras with a Preset under this
            // key. On recreation the fragment manager restores its own back stack, so nothing is
            // added again.
            Preset preset = (Preset) extras.getSerializable("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra");
            showPresetSettingsFragment(preset);
        }

        // The receiver is registered here and removed only in onDestroy, so it stays registered
        // while the activity is paused; that is why it checks the resumed flag.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.preset.ui.preset_settings_single_speaker_fragment");
        intentFilter.addAction("com.solrovia.garrabex.preset.ui.preset_settings_speakers_fragment");
        intentFilter.addAction("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_dialog_fragment");
        intentFilter.addAction("com.solrovia.garrabex.preset.ui.preset_settings_volume_override_dialog_fragment");
        intentFilter.addAction("com.solrovia.garrabex.preset.ui.hardware_preset_activity");
        intentFilter.addAction("com.solrovia.garrabex.preset.ui.finish_current_fragment");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Intents received while paused are replayed in onResume()
                if (!resumed) {
                    pendingIntents.add(intent);
                } else {
                    String action = intent.getAction();
                    // Each case reads only the extras its target needs and passes them on. A
                    // missing Serializable extra comes back as null and is forwarded as null.
                    switch (action) {
                        case "com.solrovia.garrabex.preset.ui.preset_settings_single_speaker_fragment":
                            Preset preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            showSingleSpeakerFragment(preset);
                            break;
                        case "com.solrovia.garrabex.preset.ui.preset_settings_speakers_fragment":
                            preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            SelriFenData selriFenData =
                                    (SelriFenData) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            PresetListener presetListener =
                                    (PresetListener) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                            showSpeakersFragment(preset, selriFenData, presetListener);
                            break;
                        case "com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_dialog_fragment":
                            // A missing identifier extra becomes 0.
                            long identifier = intent.getLongExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.identifier_extra", 0L);
                            RepeatMode repeatMode = (RepeatMode) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra");
                            selriFenData = (SelriFenData) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            presetListener = (PresetListener) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                            showRepeatModeDialog(identifier, repeatMode, selriFenData, presetListener);
                            break;
                        case "com.solrovia.garrabex.preset.ui.preset_settings_volume_override_dialog_fragment":
                            preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            selriFenData = (SelriFenData) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                            presetListener = (PresetListener) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                            showVolumeOverrideDialog(preset, selriFenData, presetListener);
                            break;
                        case "com.solrovia.garrabex.preset.ui.hardware_preset_activity":
                            preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                            // The flag is read from the send-mode key, defaults to false, and is
                            // passed on as isUpgrade.
                            boolean isUpgrade = intent.getBooleanExtra("com.solrovia.garrabex.preset.ui.intent_extra_send_mode", false);
                            openSelriFen(preset, isUpgrade);
                            break;
                        case "com.solrovia.garrabex.preset.ui.finish_current_fragment":
                            // Ends the whole activity, not only the top fragment.
                            finishAfterTransition();
                            break;
                    }
                }
            }
        };
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Null only if onCreate did not get as far as assigning it.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Until the next onResume, the receiver queues broadcasts instead of acting on them.
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before replaying, so the re-sent broadcasts are handled rather than queued again.
        resumed = true;
        for (Intent pendingIntent : pendingIntents) {
            new StringBuilder()
                    .append("onResume() - Process pending intent [")
                    .append(pendingIntent)
                    .append("]");

            // The broadcast goes to every receiver registered for its action, not only this one.
            // LocalBroadcastManager.sendBroadcast delivers later on the main thread, so the
            // receiver does not add to the list during this loop. If the activity pauses again
            // before delivery, the intent is queued once more.
            broadcastManager.sendBroadcast(pendingIntent);
        }
        // Clearing after the loop leaves the list empty for the next pause.
        pendingIntents.clear();
    }

    /**
     * Passes the preset and flag on unchanged; the flag reaches the fragment under the send-mode
     * key.
     */
    private void openSelriFen(Preset preset, boolean isUpgrade) {
        showSelriFenFragment(preset, isUpgrade);
    }

    private void showRepeatModeDialog(long identifier, RepeatMode repeatMode, SelriFenData selriFenData,
                                      PresetListener presetListener) {
        RepeatModeDialogFragment dialog = new RepeatModeDialogFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.identifier_extra",
                identifier);
        // Values travel as Serializable, so the sender must put a RepeatMode, a SelriFenData
        // and a PresetListener under these keys or the casts in onReceive fail.
        args.putSerializable("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra",
                repeatMode);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data",
                selriFenData);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback",
                presetListener);
        dialog.setArguments(args);

        // The tag lets the fragment manager find this dialog; the dialog gets no back stack entry,
        // so it does not change the count used by onBackPressed.
        dialog.show(fragmentManager, "preset.ui.SettingsRepeatModeDialogFragment");
    }

    private void showPresetSettingsFragment(Preset preset) {
        // The first screen also goes on the back stack, giving the count of 1 that onBackPressed
        // treats as the root.
        String tag = "preset.ui.PresetSettingsFragment";
        Fragment fragment = new PresetSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra", preset);
        fragment.setArguments(args);
        replaceFragment(fragment, tag, false);
    }

    private void showSingleSpeakerFragment(Preset preset) {
        String tag = "preset.ui.SettingsSingleSpeakerFragment";
        // Receives only the preset. The speakers fragment below also gets the hardware data and
        // its callback.
        Fragment fragment = new SingleSpeakerSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        fragment.setArguments(args);
        replaceFragment(fragment, tag, false);
    }

    private void showSpeakersFragment(Preset preset, SelriFenData selriFenData,
                                      PresetListener presetListener) {
        String tag = "preset.ui.SettingsSpeakersFragment";
        Fragment fragment = new SpeakerSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", selriFenData);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", presetListener);
        fragment.setArguments(args);
        replaceFragment(fragment, tag, false);
    }

    private void showVolumeOverrideDialog(Preset preset, SelriFenData selriFenData,
                                          PresetListener presetListener) {
        VolumeOverrideDialogFragment dialog = new VolumeOverrideDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset",
                preset);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data",
                selriFenData);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback",
                presetListener);
        dialog.setArguments(args);

        dialog.show(fragmentManager, "preset.ui.SettingsVolumeOverrideDialogFragment");
    }

    /**
     * Shared by every full-screen screen in this class. Each caller here passes false, so the
     * slide transition is always set. The tag names both the fragment and its back stack entry,
     * which onBackPressed relies on to look up the top fragment.
     */
    private void replaceFragment(Fragment fragment, String tag, boolean applySlideInAnimationOnly) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Apply the transition
        if (!applySlideInAnimationOnly) {
            ActivityTransitions.setFragmentTransition(transaction,
                    ActivityTransitions.TransitionType.SLIDE_RIGHT,
                    ActivityTransitions.TransitionType.SLIDE_LEFT);
        }

        transaction.replace(ViewIds.fragment_container, fragment, tag);
        transaction.addToBackStack(tag);
        // Adds no standard transition on top of the custom slide animations set above.
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        transaction.commit();
    }

    private void showSelriFenFragment(Preset preset, boolean isUpgrade) {
        String tag = "preset.ui.SelriFenFragment";
        Fragment fragment = new SelriFenFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset",
                preset);
        // Uses the same key the broadcast used, so the fragment reads the flag under the send-mode
        // key.
        args.putBoolean("com.solrovia.garrabex.preset.ui.intent_extra_send_mode",
                isUpgrade);
        fragment.setArguments(args);
        replaceFragment(fragment, tag, false);
    }
}
