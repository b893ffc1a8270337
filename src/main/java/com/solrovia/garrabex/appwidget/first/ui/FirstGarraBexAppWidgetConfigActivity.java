/*
 * Runs a multi-step setup for a home-screen widget. On first creation it starts a loader for the
 * user's presets and shows a wait dialog that cannot be cancelled. The loaded list is sent as a
 * local broadcast back to this activity. A receiver maps each local broadcast action to a show
 * method, which packs Bundle arguments into a fragment and either swaps it into the container on
 * the back stack under a tag or shows it as a dialog. The fragments move the flow forward by
 * sending further actions. The activity's result is set to cancelled up front, and the widget id
 * taken from the launching intent is handed to the later steps.
 */
package com.solrovia.garrabex.appwidget.first.ui;

import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ActivityTransitions.TransitionType;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.RepeatMode;

import app.preset.ui2.PresetSettingsFragment;
import app.preset.ui2.RepeatModeDialogFragment;
import app.preset.ui2.SingleSpeakerSettingsFragment;
import app.preset.ui2.SpeakerSettingsFragment;
import app.preset.ui2.VolumeOverrideDialogFragment;
import app.preset2.Preset;
import selrifen.SelriFenData;
import selrifen.PresetListener;
import widgetstate.EventBus;
import loaders.PresetListLoader;
import widgetconfig.ChoosePresetFragment;
import widgetconfig.CreateWidgetFragment;
import widgetconfig.NameWidgetFragment;

import java.util.ArrayList;

/**
 * Activity to setup the GarraBex App Widget.
 *
 */
public class FirstGarraBexAppWidgetConfigActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<ArrayList<? extends Preset>> {

    //region --VARIABLES-----
    //OBJECTS
    private BroadcastReceiver actionReceiver;
    /**
     * Used both to receive the step actions and, in onPresetsLoaded, to send the preset list to
     * this activity's own receiver, so it must be set in onCreate before the loader can deliver.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Shared by every show method, popToTag, deliverPresetExtra and onBackPressed; it is assigned
     * in onCreate before the receiver is registered.
     */
    private FragmentManager fragmentManager;
    /**
     * Created lazily by showProgressDialog and set back to null whenever it is dismissed, so a
     * non-null value means a dialog object currently exists.
     */
    private ProgressDialog progressDialog;
    //INTEGERS
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    //BOOLEAN
    private boolean loaderInitialized;


    //region --METHODS------
    //region --INITIALIZATION
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.activityFirstGarraBexAppWidgetConfig);

        //Set Up Toolbar
        setupToolbar();

        //Configure for Debug Mode
        configureDebugMode(this);

        // Registers and attaches this activity with the shared event bus before any step of the
        // flow is shown.
        EventBus.getInstance().register(this);
        EventBus.getInstance().attach(this);

        // Captured before the receiver is registered, because any broadcast handled below goes
        // through this manager.
        fragmentManager = getSupportFragmentManager();
        //Set the result code
        setResult(RESULT_CANCELED);
        //Check for settings
        Bundle extras = getIntent().getExtras();
        // The widget id comes from the launching intent; if the extra is absent, the
        // INVALID_APPWIDGET_ID default is kept.
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid widget id there is nothing to configure, so the activity is finished
        // while the result is still RESULT_CANCELED.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        //Register for Broadcast Actions
        IntentFilter actionFilter = new IntentFilter();
        // Each action added here must have a matching case in the switch below; a step added in
        // only one of the two places is either never delivered or silently ignored.
        actionFilter.addAction("com.solrovia.garrabex.appwiget.first.ui.choose_preset_fragment");
        actionFilter.addAction("com.solrovia.garrabex.appwiget.first.ui.create_widget_fragment");
        actionFilter.addAction("com.solrovia.garrabex.appwiget.first.ui.name_fragment");
        actionFilter.addAction("com.solrovia.garrabex.appwiget.first.ui.preset_settings_fragment");
        actionFilter.addAction("com.solrovia.garrabex.appwiget.first.ui.preset_settings_repeat_mode_dialog_fragment");
        actionFilter.addAction("com.solrovia.garrabex.appwiget.first.ui.preset_settings_single_speaker_fragment");
        actionFilter.addAction("com.solrovia.garrabex.appwiget.first.ui.preset_settings_speakers_fragment");
        actionFilter.addAction("com.solrovia.garrabex.appwiget.first.ui.preset_settings_volume_override_dialog_fragment");
        actionFilter.addAction("com.solrovia.garrabex.appwiget.pop_to_specified_tag");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Dispatches each step of the flow; fragments advance the flow by broadcasting one of the
        // filtered actions with the extras that the matching case reads.
        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String tagArg;
                // Only actions listed in the filter reach this receiver, so the switch has no
                // default branch.
                switch (action) {
                    case "com.solrovia.garrabex.appwiget.first.ui.choose_preset_fragment":
                        Bundle extras = intent.getExtras();
                        // An unchecked cast of the list that onPresetsLoaded put into the bundle
                        // under the same key.
                        ArrayList<Preset> presets = (ArrayList<Preset>) extras.getSerializable("com.solrovia.garrabex.appwiget.first.ui.intent_extra_preset_data_list");
                        /**
                         * The next step in the config flow. Allow the user to choose the preset she wants for the widget
                         */
                        showChoosePreset(presets);
                        break;
                    case "com.solrovia.garrabex.appwiget.first.ui.create_widget_fragment":
                        // The chosen preset travels under the preset-settings key, and the widget
                        // id comes from this activity's field rather than from the intent.
                        Preset preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra");
                        /**
                         * The next step in the config flow. Create the widget from the selected preset
                         */
                        showCreateWidget(preset, widgetId);
                        break;
                    case "com.solrovia.garrabex.appwiget.first.ui.name_fragment":
                        /**
                         * The next step in the config flow. Allows the user to name the widget.
                         */
                        showNameWidget(widgetId);
                        break;
                    case "com.solrovia.garrabex.appwiget.first.ui.preset_settings_fragment":
                        preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra");
                        showPresetSettings(preset);
                        break;
                    case "com.solrovia.garrabex.appwiget.first.ui.preset_settings_repeat_mode_dialog_fragment":
                        // Falls back to 0L when the identifier extra is missing.
                        long extra = intent.getLongExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.identifier_extra", 0L);
                        RepeatMode repeatMode = (RepeatMode) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra");
                        SelriFenData presetData = (SelriFenData) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                        // The callback object is passed through the intent as a Serializable,
                        // alongside the hardware preset data.
                        PresetListener presetDataCallback = (PresetListener) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                        showRepeatModeDialog(extra, repeatMode, presetData, presetDataCallback);
                        break;
                    case "com.solrovia.garrabex.appwiget.first.ui.preset_settings_single_speaker_fragment":
                        preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                        showSingleSpeakerSettings(preset);
                        break;
                    case "com.solrovia.garrabex.appwiget.first.ui.preset_settings_speakers_fragment":
                        preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                        presetData = (SelriFenData) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                        presetDataCallback = (PresetListener) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                        showSpeakersSettings(preset, presetData, presetDataCallback);
                        break;
                    case "com.solrovia.garrabex.appwiget.first.ui.preset_settings_volume_override_dialog_fragment":
                        preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                        presetData = (SelriFenData) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data");
                        presetDataCallback = (PresetListener) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback");
                        showVolumeOverride(preset, presetData, presetDataCallback);
                        break;
                    // Pops first so that the fragment named by the tag is back on top, then hands
                    // it the preset carried by the same intent; reversing the order would update a
                    // fragment that is about to be covered.
                    case "com.solrovia.garrabex.appwiget.pop_to_specified_tag":
                        tagArg = intent.getStringExtra("com.solrovia.garrabex.appwiget.pop_tag_arg");
                        popToTag(tagArg);
                        deliverPresetExtra(tagArg, intent);
                        break;
                }
            }
        };
        // Paired with the unregister in onDestroy.
        localBroadcastManager.registerReceiver(actionReceiver, actionFilter);


        // Only a fresh start begins loading; after recreation, onRestoreInstanceState restarts the
        // loader if the saved flag says loading had not finished.
        if (savedInstanceState == null) {
            /**
             * The first step in the config flow. Loads the presets the user can
             * choose from.
             */
            // Setup Loader if one isn't already set
            loaderInitialized = true;
            // Loader id 4001 is the same id used in onRestoreInstanceState and destroyLoader; if
            // no loader with this id exists, onCreateLoader runs and shows the wait dialog.
            getSupportLoaderManager().initLoader(4001, null, this);
        }
    }

    /**
     * Set up the toolbar component
     */
    private void setupToolbar() {
        //Toolbar
        Toolbar toolbar = findViewById(ViewIds.toolbar);

        // The layout must declare the toolbar; without it, onCreate fails with an
        // IllegalArgumentException instead of running without an action bar.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            throw new IllegalArgumentException("toolbar is not declared in this layout");
        }
    }
    //endregion

    //region --LIFECYCLE EVENTS
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records whether loading was still in progress, since onPresetsLoaded clears the flag
        // once the list has been delivered.
        outState.putBoolean("loader_initialized", loaderInitialized);
        // The dialog's visibility is only saved when a dialog object exists; otherwise the restore
        // falls back to false.
        if (progressDialog != null) {
            outState.putBoolean("please_wait_dialog", progressDialog.isShowing());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Re-attaches to loader 4001 if loading was unfinished, so the list still reaches
        // onLoadFinished after a rotation.
        loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
        if (loaderInitialized) {
            getSupportLoaderManager().initLoader(4001, null, this);
        }
        // Shows the wait dialog again if one was showing when state was saved.
        if (savedInstanceState.getBoolean("please_wait_dialog", false)) {
            showProgressDialog();
        }
    }

    @Override
    public void onBackPressed() {
        // Reads the name of the top back stack entry, which replaceFragment sets equal to the
        // fragment tag.
        int count = fragmentManager.getBackStackEntryCount();
        String fragName = fragmentManager.getBackStackEntryAt(count - 1).getName();
        // ChoosePresetFragment is the first screen of the flow, so backing out of it closes the
        // activity. Example: with the stack [ChoosePresetFragment], the top name matches and the
        // activity finishes. With [ChoosePresetFragment, preset.ui.PresetSettingsFragment], only
        // the super call runs and pops back to the chooser.
        if (fragName.equals("ChoosePresetFragment")) {
            finish();
        }
        super.onBackPressed();
    }

    //region --MenuItem Event
    //Used to mirror button events to menu actions
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The toolbar's up arrow takes the same path as the hardware back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (localBroadcastManager != null) {
            // Guarded because the manager is only assigned partway through onCreate.
            localBroadcastManager.unregisterReceiver(actionReceiver);
        }

        //Clean up the progress dialog to avoid window leaks
        if (progressDialog != null) {
            // Dismisses any remaining dialog so no window is still attached to the destroyed
            // activity.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    //endregion

    //region --LOADER CALLBACKS
    @Override
    public Loader<ArrayList<? extends Preset>> onCreateLoader(int id, Bundle args) {
        //Show a wait dialog to prevent user from canceling out
        showProgressDialog();

        //Initialize the loader and return it
        return new PresetListLoader(this);
    }

    /**
     * Dismisses the dialog and clears the flag so that a later rotation does not start a reload.
     * The loader is destroyed so it does not deliver the list again. The list is then broadcast to
     * this activity's own receiver, which calls showChoosePreset.
     */
    public void onPresetsLoaded(Loader<ArrayList<? extends Preset>> loader, ArrayList<? extends Preset> data) {
        //Dismiss the dialog
        dismissProgressDialog();
        loaderInitialized = false;
        getSupportLoaderManager().destroyLoader(4001);
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.appwiget.first.ui.choose_preset_fragment");
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.solrovia.garrabex.appwiget.first.ui.intent_extra_preset_data_list", data);
        intent.putExtras(bundle);

        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<? extends Preset>> loader, ArrayList<? extends Preset> data) {
        // Every finished load goes through onPresetsLoaded.
        onPresetsLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<? extends Preset>> loader) {}
    //endregion

    //region --PROGRESSDIALOG
    private void showProgressDialog() {
        // Reuses an existing dialog rather than stacking a second one; a new one is built only
        // after a dismiss has nulled the field.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            //Disable Pressing the back and search button's to dismiss the dialog
            progressDialog.setCancelable(false);
            // Back cannot cancel the dialog because setCancelable is false. This listener consumes
            // only the first press of the search key (repeat count 0), and every other key is left
            // to default handling.
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                    return i == KeyEvent.KEYCODE_SEARCH && keyEvent.getRepeatCount() == 0;
                }
            });
            progressDialog.setMessage(getString(StringResourceIds.pleaseWait));
        }
        //Show the dialog
        progressDialog.show();
    }

    /**
     * Setting the field to null lets the next showProgressDialog build a new dialog.
     */
    private void dismissProgressDialog() {
        //Dismiss progress dialog
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
    //endregion

    //region --UTILS
    private void deliverPresetExtra(String fragTag, Intent intent) {
        // If no fragment carries the tag, the call does nothing.
        Fragment frag = fragmentManager.findFragmentByTag(fragTag);
        if (frag == null) {return;}

        // Only the ChoosePresetFragment tag receives the updated preset; any other tag reaches no
        // case and is ignored.
        switch (fragTag) {
            case "ChoosePresetFragment":
                Preset preset = (Preset) intent.getSerializableExtra("com.solrovia.garrabex.preset.ui.intent_extra_preset");
                ((ChoosePresetFragment) frag).updatePreset(preset);
                break;
        }
    }

    /**
     * The next step in the config flow. Allow the user to choose the preset she wants for the widget
     */
    private void showChoosePreset(ArrayList<? extends Preset> presetData) {
        // Hands the loaded presets to the chooser under the same list key that the broadcast used.
        Fragment frag = new ChoosePresetFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.appwiget.first.ui.intent_extra_preset_data_list", presetData);
        frag.setArguments(args);
        replaceFragment(frag, "ChoosePresetFragment");
    }

    /**
     * The next step in the config flow. Create the widget from the selected preset
     */
    private void showCreateWidget(Preset preset, int widgetId) {
        // The create step receives both the chosen preset and the widget id being configured.
        Fragment frag = new CreateWidgetFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra", preset);
        args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        frag.setArguments(args);
        replaceFragment(frag, "CreateWidgetFragment");
    }

    /**
     * The next step in the config flow. Allows the user to name the widget.
     */
    private void showNameWidget(int widgetId) {
        // The naming step receives the widget id together with CreateWidgetFragment as its pop tag
        // argument, which is the tag the pop action is handled against.
        Fragment frag = new NameWidgetFragment();
        Bundle args = new Bundle();
        args.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        args.putString("com.solrovia.garrabex.appwiget.pop_tag_arg", "CreateWidgetFragment");
        frag.setArguments(args);
        replaceFragment(frag, "NameWidgetFragment");
    }

    private void showPresetSettings(Preset preset) {
        // The settings screen is given a widget flag set to true, and ChoosePresetFragment as its
        // pop tag, so that popping returns to the chooser where deliverPresetExtra can update it.
        Fragment frag = new PresetSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.preset_settings_fragment.preset_extra", preset);
        args.putBoolean("com.solrovia.garrabex.appwiget.first.ui.intent_extra_widget", true);
        args.putString("com.solrovia.garrabex.appwiget.pop_tag_arg", "ChoosePresetFragment");
        frag.setArguments(args);
        replaceFragment(frag, "preset.ui.PresetSettingsFragment");
    }

    private void showRepeatModeDialog(long presetID, RepeatMode repeatMode, SelriFenData presetData, PresetListener presetDataCallback) {
        // Shown as a dialog with its own tag rather than swapped in through replaceFragment.
        RepeatModeDialogFragment dialog = new RepeatModeDialogFragment();
        Bundle args = new Bundle();
        args.putLong("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.identifier_extra", presetID);
        args.putSerializable("com.solrovia.garrabex.preset.ui.preset_settings_repeat_mode_fragment.repeat_mode_extra", repeatMode);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", presetData);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", presetDataCallback);
        dialog.setArguments(args);
        // Shown through the fragment manager directly, so no back stack entry is named here.
        dialog.show(fragmentManager, "preset.ui.SettingsRepeatModeDialogFragment");
    }

    private void showSingleSpeakerSettings(Preset preset) {
        // The single-speaker screen gets only the preset, while the speakers screen below also
        // gets the hardware data and callback.
        Fragment frag = new SingleSpeakerSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        frag.setArguments(args);
        replaceFragment(frag, "preset.ui.SettingsSingleSpeakerFragment");
    }

    private void showSpeakersSettings(Preset preset, SelriFenData presetData, PresetListener presetDataCallback) {
        Fragment frag = new SpeakerSettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", presetData);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", presetDataCallback);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        frag.setArguments(args);
        replaceFragment(frag, "preset.ui.SettingsSpeakersFragment");
    }

    private void showVolumeOverride(Preset preset, SelriFenData presetData, PresetListener presetDataCallback) {
        // Like the repeat-mode dialog, this is shown as a dialog and does not replace the
        // container.
        VolumeOverrideDialogFragment dialog = new VolumeOverrideDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_preset", preset);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data", presetData);
        args.putSerializable("com.solrovia.garrabex.preset.ui.intent_extra_hardware_preset_data_callback", presetDataCallback);
        dialog.setArguments(args);
        dialog.show(fragmentManager, "preset.ui.SettingsVolumeOverrideDialogFragment");
    }

    /**
     * The back stack entry is named with the fragment's tag; onBackPressed and popToTag both
     * depend on that name matching.
     */
    private void replaceFragment(Fragment frag, String tag) {
        FragmentTransaction mTransaction = fragmentManager.beginTransaction();
        // Sets the custom slide animations, which take effect alongside the TRANSIT_NONE
        // transition set below.
        ActivityTransitions.setFragmentTransition(mTransaction, TransitionType.SLIDE_RIGHT, TransitionType.SLIDE_LEFT);
        mTransaction.replace(ViewIds.fragmentContainer, frag, tag);
        mTransaction.addToBackStack(tag);
        mTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // The commit is asynchronous, so the new fragment is not yet findable by tag when this
        // method returns.
        mTransaction.commit();
    }

    /**
     * With more than one entry, popBackStackImmediate with flags 0 pops every entry above the one
     * named by the tag and leaves that entry on top. Example: for [ChoosePresetFragment,
     * preset.ui.PresetSettingsFragment] and the tag ChoosePresetFragment, one entry is popped. If
     * the name is not found, nothing is popped.
     */
    private void popToTag(String tag) {
        int numInBackstack = fragmentManager.getBackStackEntryCount();
        // A stack of one entry is never popped, so the first screen stays in place.
        if (numInBackstack > 1) {
            fragmentManager.popBackStackImmediate(tag, 0);
        }
    }

    /**
     * Configure the App to be in Debug mode if it was exported with "debuggable=true"
     *
     * @param context Context passed in to get Package Manager
     */
    private void configureDebugMode(Context context) {
        // Looks up this app's own package to read its flags.
        PackageManager pm = context.getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
            // Debug and file logging are turned on only when the FLAG_DEBUGGABLE bit is set.
            if ((applicationInfo.flags &= ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                DebugLogger.setEnabled(true);
                DebugLogger.setFileLogging(true);
            }
        } catch (NameNotFoundException e) {
            // A failed lookup only prints the stack trace, and logging stays in its default state.
            e.printStackTrace();
        }
    }
    //endregion
    //endregion
}
