/*
 * Shows a search screen that, after the view is created, waits 3 seconds and then reveals a
 * message and footer with add-device and troubleshooting buttons. Meanwhile it listens to the
 * GarraBexController singleton for zone events. The first FOUND_DEVICES event that comes with a
 * non-empty device list unregisters the listener and broadcasts a navigation intent chosen from
 * the update manager's state. A Wi-Fi state view model opens CapricaSetupActivity when it reports
 * true. Scanning starts in onResume and the controller is released in onPause. The loader flag,
 * the search state and the please-wait dialog's visibility are saved and restored, so a recreated
 * view resumes where it was.
 */
package app.devicesetup2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.TransitionManager;

import app.ui.BaseFragment;
import app.update.state.UpdateAvailability;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.update.ExpansionFileChecker;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.setup.caprica.CapricaSetupActivity;

import java.io.File;
import java.util.List;

import wifi.setup.WifiSetupViewModel;

/**
 * Play-Fi screen that prompts the user to continue with the device discovery process.
 */
public class SearchSetupFragment extends BaseFragment implements ZoneEventListener {
    /**
     * Local broadcast manager obtained in onAttach; it carries the add-device and options-menu
     * broadcasts.
     */
    private LocalBroadcastManager router;

    /**
     * Main-looper handler created in onAttach, before createContentView2 uses it to post
     * showResultsTask.
     */
    private Handler mainHandler;
    private ViewGroup transitionRoot;
    private View resultsView;
    private View footerView;
    private ProgressDialog pleaseWaitDialog;

    /**
     * Stays null until createContentView2 restores it or defaults it to SEARCH_PROGRESS_ONLY; it
     * is saved so that a view recreated after the message appeared shows it at once instead of
     * waiting again.
     */
    private SearchState searchState;
    /**
     * True from startExpansionLoader until onLoadFinished; it is saved so that a recreated view
     * restarts the loader.
     */
    private boolean loaderInitialized;
    /**
     * Kept in a field so that onDestroyView can pass this same instance to removeCallbacks, which
     * matches the posted runnable by identity.
     */
    private final Runnable showResultsTask = () -> onSearchTimeout();
    private WifiSetupViewModel viewModel;
    private GarraBexController deviceController;
    /**
     * One-shot guard: once set, later FOUND_DEVICES events cannot trigger navigateAfterUpdateCheck
     * a second time.
     */
    private boolean devicesFound = false;

    /**
     * SEARCH_PROGRESS_ONLY means the message and footer are not yet shown; SEARCH_MESSAGE means
     * showSearchState has made them visible.
     */
    private enum SearchState {
        SEARCH_PROGRESS_ONLY,
        SEARCH_MESSAGE
    }

    /**
     * Nulling the field makes the next showPleaseWaitDialog build a new dialog.
     */
    private void dismissPleaseWaitDialog() {
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }

    /**
     * The intent starts with the pop_to_specified_tag action. With NO_UPDATE it gets the pop tag
     * extra "ModuleFragment". With any other state the action is replaced by the startup
     * permission fragment action and no extra is added. It is broadcast through
     * getLastTaskReason().
     */
    private void navigateAfterUpdateCheck() {
        final UpdateManager mUpdateManager = UpdateManager.getInstance();
        Intent startupIntent = new Intent();
        startupIntent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
        final UpdateAvailability mUpdateState = mUpdateManager.getUpdateSession(null);
        if(mUpdateState == UpdateAvailability.NO_UPDATE) {
            startupIntent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
        }else {
            startupIntent.setAction("com.solrovia.garrabex.startup.startup_permission_fragment");
        }
        getLastTaskReason().sendBroadcast(startupIntent);

    }

    /**
     * Runs from showResultsTask 3000 ms after view creation, and is the only caller that asks for
     * the animated reveal.
     */
    private void onSearchTimeout() {
        showSearchState(true);
    }

    private void onAddDeviceClicked(View v) {
        openAddDeviceScreen();
    }

    private void onTroubleshootClicked(View v) {
        openTroubleshooting();
    }

    private void onExpansionClicked(View v) {
        checkExpansionAndContinue();
    }

    /**
     * Guards against the Wi-Fi observer firing when the fragment has no activity.
     */
    private void openCapricaSetup() {
        if(getActivity() != null) {
            ActivityTransitions.startActivity(getActivity(), CapricaSetupActivity.class, ActivityTransitions.TransitionType.NO_ANIMATION);
        }
    }

    /**
     * Open the add device fragment.
     */
    public void openAddDeviceScreen() {
        final String TRACKING_TAG = getStartAction();
        sendAddDeviceIntent();
    }

    /**
     * Open the troubleshooting webpage.
     */
    public void openTroubleshooting() {
        final String TRACKING_TAG = getStartAction();
        final String TROUBLESHOOTING_URL = "https://www.vendor.example/support/trouble_shooting_1.html";
        // Hands the fixed support page to ApplicationSingleton.openUri with the current activity.
        ApplicationSingleton.openUri(getActivity(), Uri.parse(TROUBLESHOOTING_URL));
    }

    private void sendAddDeviceIntent() {
        Intent addDeviceIntent = new Intent();
        addDeviceIntent.setAction("com.solrovia.garrabex.settings.add_device_activity");
        // Carries only an action; whatever receives it on the local broadcast manager opens the
        // add-device screen.
        router.sendBroadcast(addDeviceIntent);
    }

    /**
     * Both files are looked up under external storage at Android/data/<package name>/. Only when
     * the video and the image both exist does it broadcast the dialog action directly. For
     * example, with the video present but the image missing, it runs the loader, which ends by
     * sending the same broadcast.
     */
    public void checkExpansionAndContinue() {
        boolean videoExists = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + getDefaultLimit().getPackageName() + "/garrabex_video.mp4").exists();
        boolean imageExists = new File(Environment.getExternalStorageDirectory().toString() + "/Android/data/" + getDefaultLimit().getPackageName() + "/garrabex_image.png").exists();

        if (videoExists && imageExists) {
            Intent startupIntent = new Intent();
            startupIntent.setAction("com.solrovia.garrabex.setting.dts_video_dialog_fragment");
            getLastTaskReason().sendBroadcast(startupIntent);
        } else {
            startExpansionLoader();
        }
    }

    /**
     * Sets the state before touching the views, so a save that happens afterwards records
     * SEARCH_MESSAGE. The animate argument is false on the restore path, so views restored in that
     * state appear without a transition.
     */
    private synchronized void showSearchState(boolean animate) {
        searchState = SearchState.SEARCH_MESSAGE;

        if (animate) {
            // beginDelayedTransition has to run before the visibility changes below so that it can
            // capture and animate them.
            animateSearchLayout();
        }

        resultsView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
    }

    private void startExpansionLoader() {
        // Set before initLoader, so a save that happens while the check runs records it and
        // restarts the loader.
        loaderInitialized = true;
        LoaderManager.LoaderCallbacks<Boolean> loaderCallback = new LoaderManager.LoaderCallbacks<Boolean>() {
            @Override
            public Loader<Boolean> onCreateLoader(int id, Bundle args) {

                // LoaderManager calls onCreateLoader only when no loader with this id exists, so
                // the dialog is shown once for each new check.
                showPleaseWaitDialog();

                Loader<Boolean> result;

                boolean bIsUsingExpansionFile = false;
                // If the bool resource is missing, getIdentifier yields 0 and getBoolean throws;
                // the catch turns that into false.
                try {
                    //Try to find the ExpansionFile for this app - @bool/isGarraBexUsingExpansion
                    final int mExpResID = getDefaultLimit().getResources().getIdentifier("isGarraBexUsingExpansion", "bool", getDefaultLimit().getPackageName());
                    bIsUsingExpansionFile = getDefaultLimit().getResources().getBoolean(mExpResID);
                } catch (Exception e) {
                    bIsUsingExpansionFile = false;
                }

                int iExpansionVersion;
                try {
                    // If this integer resource cannot be read, onCreateLoader throws
                    // IllegalStateException, whatever value the bool resolved to.
                    final int mPatchExpResID = getDefaultLimit().getResources().getIdentifier("patch_expansion_file_version", "integer", getDefaultLimit().getPackageName());
                    iExpansionVersion = getDefaultLimit().getResources().getInteger(mPatchExpResID);
                } catch (Exception e) {
                    throw new IllegalStateException("Play-Fi - R.bool.isGarraBexUsingExpansion is TRUE but R.integer.patch_expansion_file_version does not exist!");
                }

                // The checker receives the context, assets and package name from
                // getDefaultLimit(), plus the flag and the version read above.
                result = new ExpansionFileChecker(getDefaultLimit(), getDefaultLimit().getAssets(), getDefaultLimit().getPackageName(), bIsUsingExpansionFile, iExpansionVersion);

                return result;
            }

            @Override
            public void onLoadFinished(Loader<Boolean> loader, Boolean value) {
                // The loaded value is not consulted. The dialog closes, the flag clears and the
                // dialog broadcast goes out whatever the result was.
                dismissPleaseWaitDialog();

                loaderInitialized = false;
                // Destroying loader 4000 makes the next check create a fresh loader and run
                // onCreateLoader again, instead of reusing the finished one.
                getLoaderManager().destroyLoader(4000); //Clean-up Loader Manager

                Intent startupIntent = new Intent();
                startupIntent.setAction("com.solrovia.garrabex.setting.dts_video_dialog_fragment");
                getLastTaskReason().sendBroadcast(startupIntent);
            }

            @Override
            public void onLoaderReset(Loader<Boolean> loader) {
            }
        };
        // The id 4000 must match the destroyLoader call in onLoadFinished.
        getLoaderManager().initLoader(4000, null, loaderCallback);
    }

    @Override
    protected View createContentView2(Context context, ViewGroup viewGroup, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(ResourceIdsSetOne.fragment_search_setup, viewGroup, false);
        transitionRoot = v.findViewById(ViewIds.search_transition_root);
        resultsView = v.findViewById(ViewIds.search_message);
        footerView = v.findViewById(ViewIds.search_footer);

        Button addDevice;
        Button troubleshoot;

        addDevice = v.findViewById(ViewIds.primary_button);
        addDevice.setOnClickListener((View view) -> onAddDeviceClicked(view));
        troubleshoot = v.findViewById(ViewIds.secondary_button);
        troubleshoot.setOnClickListener((View view) -> onTroubleshootClicked(view));

        Button expansion = v.findViewById(ViewIds.expansion_button);
        expansion.setOnClickListener((View view) -> onExpansionClicked(view));
        final View debugView = v.findViewById(ViewIds.dev_options);

        // On recreation, a check that was running restarts and a dialog that was showing is shown
        // again.
        if (savedInstanceState != null) {
            loaderInitialized = savedInstanceState.getBoolean("loader_initialized");
            searchState = (SearchState) savedInstanceState.getSerializable("search_state_enum");

            if (loaderInitialized) {
                startExpansionLoader();
            }

            // The key is absent when no dialog existed at save time, and then it reads as false.
            boolean pleaseWaitDialogShowing = savedInstanceState.getBoolean("please_wait_dialog");
            if (pleaseWaitDialogShowing) {
                showPleaseWaitDialog();
            }
        }

        if (searchState == null) {
            searchState = SearchState.SEARCH_PROGRESS_ONLY;
        }

        final String TRACKING_TAG = getStartAction();

        // SEARCH_MESSAGE shows the results immediately. Otherwise the reveal is scheduled; for
        // example, with the view created at time t, the message appears at t+3 s unless
        // onDestroyView removes the task first.
        switch (searchState) {
            case SEARCH_MESSAGE:
                showSearchState(false);
                break;
            case SEARCH_PROGRESS_ONLY:
            default:
                mainHandler.postDelayed(showResultsTask, 3000);
                break;
        }

        //Hide the dev options
        debugView.setVisibility(View.GONE);
        //Hide the expansion file button
        expansion.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both objects are needed before createContentView2 runs, which the fragment lifecycle
        // guarantees by calling onAttach first.
        router = LocalBroadcastManager.getInstance(context);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceController = GarraBexController.getInstance();
        // Only this brand enables the options menu, so onCreateOptionsMenu and
        // onOptionsItemSelected run only for it.
        if (BrandConstants.brand == Brand.DISH) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view model is scoped to this fragment, and its observer to the view's lifecycle, so
        // the observer is dropped when the view is destroyed.
        viewModel = ViewModelProviders.of(this).get(WifiSetupViewModel.class);
        viewModel.getWifiState().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isWifiSetup) {
                if (isWifiSetup) {
                    openCapricaSetup();
                }
            }
        });
        // Removed in onZoneEvent, once the first non-empty device list has been seen, or in onDestroyView.
        deviceController.addZoneEventListener(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIdsSetTwo.menu_search_setup, menu);
        final Context context = getDefaultLimit();

        MenuItem item = menu.findItem(ViewIds.action_dish_instructions);

        // mutate() gives this icon its own drawable state, so the tint does not spread to other
        // users of the same resource.
        Drawable drawable = item.getIcon().mutate();
        drawable = DrawableCompat.wrap(drawable);

        // The tint colour is the theme's colorAccent, resolved through ApplicationSingleton.
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, ApplicationSingleton.resolveThemeResourceId(context, android.R.attr.colorAccent)));

        item.setIcon(drawable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The broadcast asks the receiver to close the current fragment. Returning true consumes
        // the menu click.
        if (item.getItemId() == ViewIds.action_dish_instructions) {
            Intent startupIntent = new Intent();
            startupIntent.setAction("com.solrovia.garrabex.speaker.ui.startup.dish_music_instruction_fragment");
            startupIntent.putExtra("com.solrovia.garrabex.speaker.extra.close_current_fragment", true);
            router.sendBroadcast(startupIntent);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void animateSearchLayout() {
        // Skipped when the fragment is not added, so no transition is begun on a root that is no
        // longer on screen.
        if (isAdded()) {
            TransitionManager.beginDelayedTransition(transitionRoot);
        }
    }

    private void showPleaseWaitDialog() {
        // An existing dialog is reused, and calling show again only brings it back.
        if (pleaseWaitDialog == null) {
            pleaseWaitDialog = new ProgressDialog(getActivity());
            pleaseWaitDialog.setIndeterminate(true);
            pleaseWaitDialog.setCancelable(false);
            // setCancelable(false) blocks back and outside taps. This listener also consumes the
            // first press of the Search key, where the repeat count is 0.
            pleaseWaitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == android.view.KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
                }
            });
            pleaseWaitDialog.setMessage(getString(StringResourceIds.please_wait));
        }

        pleaseWaitDialog.show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loader_initialized", loaderInitialized);
        outState.putSerializable("search_state_enum", searchState);

        // Writes the key only when a dialog exists, which matches the false default read on
        // restore.
        if (pleaseWaitDialog != null) {
            outState.putBoolean("please_wait_dialog", pleaseWaitDialog.isShowing());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // startScanning here pairs with releaseController in onPause, so scanning runs only while
        // the fragment is resumed.
        viewModel.startScanning();
    }

    @Override
    public void onPause() {
        super.onPause();
        viewModel.releaseController();
    }

    @Override
    public void onZoneEvent(ControllerEvent mState, String zoneName, ZoneId zone) {
        if (mState == ControllerEvent.FOUND_DEVICES) {
            List<?> masterDeviceList = deviceController.getDeviceList();
            if (!devicesFound && masterDeviceList != null && masterDeviceList.size() > 0) {
                devicesFound = true;
                // The listener is removed before navigating, so the broadcast is sent once even if
                // events keep arriving.
                deviceController.removeZoneEventListener(this);
                navigateAfterUpdateCheck();

            }
        }
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getDataKey() {
        return true;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.setup_style;
    }

    @Override
    protected String getStartAction() {
        return "SearchFragment";
    }

    /**
     * Supplies the setup background drawable through this BaseFragment hook.
     */
    @Override
    protected Drawable cancelBackgroundTask() {
        return ContextCompat.getDrawable(getDefaultLimit(), ResourceIds.setup_background);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels a reveal still pending so that it cannot touch the views of a destroyed view.
        mainHandler.removeCallbacks(showResultsTask);
        // A search screen that is gone no longer navigates on the speakers' answers.
        deviceController.removeZoneEventListener(this);
        // Closes any open dialog along with the view; a later showPleaseWaitDialog builds a new
        // one.
        if (pleaseWaitDialog != null) {
            pleaseWaitDialog.dismiss();
            pleaseWaitDialog = null;
        }
    }
}
