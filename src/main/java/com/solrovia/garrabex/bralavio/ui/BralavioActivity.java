/*
 * Runs the bralaVio screens inside one fragment container, where each screen is a back stack entry
 * whose name equals its fragment tag. Most navigation reads the top entry's name and then looks up
 * the fragment by that name. onCreate registers one local broadcast receiver that turns each
 * bralaVio action into a push, a pop or a dialog. Broadcasts that arrive while the activity is not
 * resumed are parked in the view model's pendingIntents and re-sent from onResume. Startup passes
 * through an optional phone state permission, the language warning and a startup choice before the
 * main menu. Launch intent extras can also open an error dialog, relaunch playback or drop the now
 * playing screens.
 */
package com.solrovia.garrabex.bralavio.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ApplicationSingleton.MusicServiceType;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.bralavio.AutomatedTestingActivity;

import java.util.ArrayList;

import app.ui.ActionCallbacks;
import app.ui.DismissibleToggle;
import app.ui.RuntimePermissionsHelper;
import app.ui.SearchableFragment;
import app.ui.Toggleable;
import nowplaying2.AbstractNowPlayingFragment;
import nowplaying2.NowPlayingLoadingFragment;
import nowplaying2.PodcastPlaybackFragment;
import nowplaying2.RadioPlaybackFragment;
import app.preset.ui2.AlbumArtDialogFragment;
import telretia.ErrorCode;
import telretia.ErrorReporter;
import telretia.BralavioException;
import telretia.BralavioFacade;
import bralavio.search.FullSearchResultFragment;
import bralavio.search.SearchFragment;
import telretia.BralavioState;
import app.bralavio.AlertDialogFragment;
import app.bralavio.BackHandler;
import app.bralavio.CommonListFragment;
import app.bralavio.ErrorDialogFragment;
import app.bralavio.MainMenuFragment;
import app.bralavio.BralavioController;

/**
 * Hosts the bralaVio browsing and playback screens and reacts to the bralaVio local broadcasts.
 */
public class BralavioActivity extends GarraBexAppCompatActivityWithMasterVolume implements PlayerErrorListener {

    /**
     * Source of the active zone, which every player query in this class is made against.
     */
    private ApplicationSingleton zoneManager;

    /**
     * Set in onCreate. It is reset before each startup flow, and it supplies the language check,
     * the loaded flag, network availability and the zone callback.
     */
    private BralavioFacade bralavioManager;
    /**
     * Every back stack entry it holds is named with the same string used as its fragment tag,
     * because replaceFragment passes one string for both. Lookups of the form getName then
     * findFragmentByTag depend on this.
     */
    private FragmentManager fragmentManager;

    /**
     * Used both to receive the bralaVio actions and to send some of them back to this activity,
     * such as pop_now_playing, permissions_granted and replayed pending intents.
     */
    private LocalBroadcastManager broadcastHub;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the activity
     * instance.
     */
    private BroadcastReceiver actionReceiver;

    /**
     * Created only on the API range that requests the phone state permission and stays null
     * everywhere else, which is why every use is guarded.
     */
    private RuntimePermissionsHelper permissionHelper;

    /**
     * Result of checkConnection against the supported language list, computed once in onCreate. It
     * is handed to showLanguageWarningDialog both at first start and on a permission retry.
     */
    private boolean showLanguageWarning;

    // Broadcasts received while not resumed are queued and replayed in onResume
    private boolean resumed;

    /**
     * Displays a language-specific warning dialog to the user relating to BralaVio's functionality, unless the user
     * already agreed to it.
     *
     * @param showDialog true to skip the warning and go straight to the startup choice
     */
    private void showLanguageWarningDialog(final boolean showDialog) {
        if (showDialog) {
            showStartupChoice();
        } else {
            // The file and key read here are the same ones the OK handler writes, so a remembered
            // agreement is seen on every later start.
            final SharedPreferences prefs = getSharedPreferences("com.solrovia.garrabex.applicationpreferences",
                    MODE_PRIVATE);
            // Defaults to false, so the warning appears until the user ticks the checkbox once.
            final boolean userAlreadyAgreedToUnsupportedLanguage = prefs.getBoolean(
                    "userAlreadyAgreedToUnsupportedLanguage", false);

            if (!userAlreadyAgreedToUnsupportedLanguage) {
                // The checkbox is taken from the inflated view and captured by the OK listener,
                // which reads its state only when the button is pressed.
                final View checkBoxView = View.inflate(this, ResourceIdsSetOne
                        .dialog_checkbox, null);
                final CheckBox checkBox = checkBoxView.findViewById(ViewIds.remember_choice_checkbox);

                final AlertDialog.Builder warningDialogBuilder = DialogHelper.createDialogBuilder(this);
                warningDialogBuilder.setTitle(getString(StringResourceIds.unsupported_language_title));
                warningDialogBuilder.setMessage(getString(StringResourceIds.unsupported_language_message));
                warningDialogBuilder.setView(checkBoxView);
                // With cancel disabled, OK is the only way out of the dialog, and OK always
                // continues to the startup choice whether or not the box is ticked.
                warningDialogBuilder.setCancelable(false);
                warningDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Only a ticked box is persisted. An unticked OK lets the user through
                        // this time, but the warning returns on the next start.
                        if (checkBox.isChecked()) {
                            final SharedPreferences prefs = getSharedPreferences(
                                    "com.solrovia.garrabex.applicationpreferences", MODE_PRIVATE);
                            final SharedPreferences.Editor editor = prefs.edit();

                            editor.putBoolean("userAlreadyAgreedToUnsupportedLanguage", true);

                            // apply writes in the background, so the startup choice is shown at
                            // once without waiting for the disk write.
                            editor.apply();
                        }

                        showStartupChoice();

                    }
                });

                final AlertDialog warningDialog = warningDialogBuilder.create();
                warningDialog.show();
            } else {
                showStartupChoice();
            }
        }
    }

    /**
     * Display a choice to launch testing or proceed to the UI
     */
    private void showStartupChoice() {
        // The choice dialog appears only once the facade reports it has been loaded. Otherwise the
        // main menu is pushed directly.
        if (bralavioManager.hasBeenLoaded()) {
            // The order of these items matters: the click handler maps index 0 to automated
            // testing and every other index to the main menu.
            final CharSequence[] choiceSequences = new CharSequence[]{"" + getString(StringResourceIds.automated_testing), "" +
                    getString(StringResourceIds.main_menu)};

            final AlertDialog.Builder choiceDialogBuilder = DialogHelper.createDialogBuilder(this);
            // Cancelling the choice by back or an outside tap finishes the activity, so no
            // bralaVio screen is left behind.
            choiceDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    finish();
                }
            });

            choiceDialogBuilder.setItems(choiceSequences, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    switch (which) {
                        case 0:
                            final Intent intent = new Intent(BralavioActivity.this, AutomatedTestingActivity.class);
                            // FORWARD_RESULT hands any result this activity owed its caller to the
                            // testing activity, and CLEAR_TOP reuses an existing testing instance
                            // from the task if there is one.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                            startActivity(intent);
                            // Finishing here keeps back from the testing activity from returning
                            // to this screen.
                            finish();
                            break;
                        default:
                            showMainMenu();
                            break;
                    }
                }
            });

            final AlertDialog choiceDialog = choiceDialogBuilder.create();
            choiceDialog.show();
        } else {
            showMainMenu();
        }
    }

    /**
     * Retrieve the ID of the most appropriate message to present to the user given the specified playback error.
     *
     * @param playbackError The playback error
     * @return The appropriate ID of the most appropriate message to present to the user given the specified playback
     *         error, or -1 for an invalid URL
     */
    public static int getErrorMessageId(final PlaybackError playbackError) {
        // Maps each playback error to a message resource. For example, FILE_SIZE_TOO_SMALL and
        // AUDIO_DURATION_TOO_SHORT both yield the too-short message, and any value not listed gets
        // the generic one.
        switch (playbackError) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                return StringResourceIds.playback_error_too_short;
            case SAMPLE_RATE_NOT_SUPPORTED:
                return StringResourceIds.playback_error_sample_rate;
            case BIT_DEPTH_NOT_SUPPORTED:
                return StringResourceIds.playback_error_bit_depth;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                return StringResourceIds.playback_error_channel_count;
            case UNKNOWN_FILE_FORMAT:
                return StringResourceIds.playback_error_unknown_format;
            case UNSUPPORTED_FILE_FORMAT:
                return StringResourceIds.playback_error_unsupported_format;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                return StringResourceIds.playback_error_server_connection;
            case INVALID_URL:
                // The -1 here matches the value that showNowPlayingError treats as carrying no
                // message.
                return -1;
            default:
                return StringResourceIds.playback_error_generic;
        }
    }

    /**
     * Attempt to launch the Bralavio playback fragment matching the source of the active zone, unless it is already
     * on top. Used when the activity was launched externally.
     */
    private void relaunchPlaybackIfNeeded() {
        final int currentBackStackCount = fragmentManager.getBackStackEntryCount();
        // With an empty back stack nothing is relaunched. Sources other than the two bralaVio types
        // are ignored.
        if (currentBackStackCount > 0) {
            // The top entry's name is the tag of the fragment currently shown, as set by
            // replaceFragment.
            final FragmentManager.BackStackEntry currentBackStackFragment = fragmentManager.getBackStackEntryAt
                    (currentBackStackCount - 1);
            final String currentBackStackFragmentTag = currentBackStackFragment.getName();

            final MediaSource activeZoneSourceType = PlayerFacade.getInstance().getSource(zoneManager.getActiveZone());
            // Example: if the active zone plays a bralaVio podcast and the top tag is
            // CommonListFragment, a PodcastPlaybackFragment is pushed. If PodcastPlaybackFragment
            // is already on top, nothing changes.
            switch (activeZoneSourceType) {
                case BRALAVIO_PODCAST:
                    if (!currentBackStackFragmentTag.equals("PodcastPlaybackFragment")) {
                        launchPlayback(true);
                    }
                    break;
                case BRALAVIO_RADIO:
                    if (!currentBackStackFragmentTag.equals("RadioPlaybackFragment")) {
                        launchPlayback(false);
                    }
                    break;
            }
        }
    }

    /**
     * Pop the topmost fragment on the stack. Called when the connection times out.
     */
    private void popTopFragment() {
        final int backStackCount = fragmentManager.getBackStackEntryCount();

        // Needs at least two entries, so the bottom entry (the first screen pushed) is never
        // popped on a timeout.
        if (backStackCount > 1) {
            final FragmentManager.BackStackEntry fragment = fragmentManager.getBackStackEntryAt(backStackCount - 1);
            final String tag = fragment.getName();
            // If no fragment carries the top entry's name, nothing is popped at all.
            final Fragment fragmentToPop = fragmentManager.findFragmentByTag(tag);

            if (fragmentToPop != null) {
                // A toggled search field in the action bar would otherwise stay visible and
                // focused over the screen revealed by the pop, so it is cleared and hidden first.
                if (fragmentToPop instanceof DismissibleToggle && ((DismissibleToggle)
                        fragmentToPop).isToggled() && getSupportActionBar() != null) {
                    final View actionView = getSupportActionBar().getCustomView();
                    if (actionView instanceof SearchView) {
                        actionView.clearFocus();
                    }
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }

                fragmentManager.popBackStack();
                // Runs the pop right away rather than on a later main-thread pass, so the back
                // stack is already updated when this method returns.
                fragmentManager.executePendingTransactions();
            }
        }
    }

    /**
     * Show an alert dialog with the parameters specified in the Intent extras found in the passed in bundle.
     *
     * @param bundle Populated bundle with AlertDialog specific data
     */
    private void showAlertDialog(final Bundle bundle) {
        final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

        // A null bundle still shows the dialog, just without arguments.
        if (bundle != null) {
            alertDialogFragment.setArguments(bundle);
        }

        alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Show a common list with items (categories, folders, etc...).
     *
     * @param bundle The extras that were passed in
     */
    private void showCommonList(final Bundle bundle) {
        showCommonListFragment(bundle);
    }

    /**
     * Show an Error Dialog with the specified Error Code, unless one for that code is already shown.
     *
     * @param errorCode The error code to show
     */
    private void showErrorDialog(final ErrorCode errorCode) {
        final ErrorDialogFragment errorDialogFragment;

        // The tag combines a prefix with the code's string form, so only one dialog per distinct
        // code can be open. For example, a second CONNECTION_TIMEOUT request finds the first
        // dialog and does nothing.
        final Fragment dialog = fragmentManager.findFragmentByTag("ErrorDialog" + errorCode);
        if (dialog == null) {
            errorDialogFragment = new ErrorDialogFragment();

            final Bundle bundle = new Bundle();
            // The argument key here is the enum key, which differs from the plain error_code key
            // that failure broadcasts use for message ids.
            bundle.putSerializable("com.solrovia.garrabex.bralavio" + ".extras.error_code_enum", errorCode);
            errorDialogFragment.setArguments(bundle);
            // Back presses and outside taps do not dismiss this dialog.
            errorDialogFragment.setCancelable(false);
            errorDialogFragment.show(fragmentManager, "ErrorDialog" + errorCode);
        }
    }

    /**
     * Show a full search result list with items (folders, descriptors, sub headings, etc...) matching the user's query.
     *
     * @param bundle The extras that were passed in
     */
    private void showFullSearchResults(final Bundle bundle) {
        showFullSearchFragment(bundle);
    }

    /**
     * Show a new now playing fragment (whether it be {@link RadioPlaybackFragment} or
     * {@link PodcastPlaybackFragment}), clearing the toolbar of any search inputs and removing the now playing bar.
     *
     * @param launchPodcast true: launch a {@link PodcastPlaybackFragment}, false: launch a
     *                      {@link RadioPlaybackFragment}
     */
    private void launchPlayback(final boolean launchPodcast) {
        if (launchPodcast) {
            final PodcastPlaybackFragment fragment = new PodcastPlaybackFragment();
            replaceFragment(fragment, "PodcastPlaybackFragment");
        } else {
            final RadioPlaybackFragment fragment = new RadioPlaybackFragment();
            replaceFragment(fragment, "RadioPlaybackFragment");
        }
        // The footer is hidden because the full now playing screen now takes over the container.
        hideNowPlayingFooter();
    }

    /**
     * Replaces whatever fragment is currently placed in the container with a {@link NowPlayingLoadingFragment},
     * unless one is already on top.
     */
    private void showNowPlayingLoading() {
        // The fragment is built up front but is only used if the checks below allow it.
        final NowPlayingLoadingFragment fragment = new NowPlayingLoadingFragment();

        int backStackCount = fragmentManager.getBackStackEntryCount();

        // Example: with the stack [MainMenuFragment, CommonListFragment], the loading screen is
        // pushed. If NowPlayingLoadingFragment is already on top, or only one entry exists,
        // nothing is pushed.
        if (backStackCount > 1) {
            final FragmentManager.BackStackEntry backStackFragment = fragmentManager
                    .getBackStackEntryAt(backStackCount - 1);
            final String backStackFragmentTag = backStackFragment.getName();

            if (!backStackFragmentTag.equals("NowPlayingLoadingFragment")) {
                // The footer is hidden before the loading screen is pushed, so both do not show at
                // once.
                hideNowPlayingFooter();
                replaceFragment(fragment, "NowPlayingLoadingFragment");
            }
        }
    }

    /**
     * Shows the {@link SearchFragment}.
     */
    private void showSearch() {
        showSearchFragment();
    }

    /**
     * Handle notifying the user of an unsuccessful attempt to load a requested BralaVio fragment.
     *
     * @param intent the intent that contains possible Error Code information
     */
    private void handleLoadFailure(final Intent intent) {
        // A missing intent, a missing extra or a null value all lead to the generic load failure
        // toast.
        if (intent == null || !intent.hasExtra("com.solrovia.garrabex.bralavio" + "" +
                ".extras.error_code") || (intent.getSerializableExtra("com.solrovia.garrabex.bralavio" +
                ".extras.error_code")) == null) {
            Toast.makeText(getApplicationContext(), getString(StringResourceIds.load_failure),
                    Toast.LENGTH_SHORT).show();
        } else {
            final ErrorCode errorCode = (ErrorCode) intent.getSerializableExtra("com.solrovia.garrabex.bralavio" +
                    ".extras.error_code");
            // A CONNECTION_TIMEOUT code suppresses the toast, while every other code shows it.
            if (errorCode != ErrorCode.CONNECTION_TIMEOUT) {
                Toast.makeText(getApplicationContext(), getString
                        (StringResourceIds.load_failure), Toast.LENGTH_SHORT).show();
            }
        }
        // The failed screen is popped only when something remains beneath it. The pop is
        // asynchronous and completes after this method returns.
        if (fragmentManager.getBackStackEntryCount() > 1) {
            fragmentManager.popBackStack();
        }
    }

    /**
     * Handles presentation of a Now Playing Loading error. Once an error is received, the topmost backstack
     * listing is checked. If the top is a Loading Fragment, then it is removed, and play status is used to determine if a footer needs to be displayed.
     *
     * @param errorId The id of the received error
     * @param serr    An {@link ErrorCode} involved in the error.
     */
    private void showNowPlayingError(final int errorId, final ErrorCode serr) {
        // Only a loading screen on top is removed here. topBackStackFragmentTag keeps the name
        // that was on top before that pop, and the footer check below relies on it.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        String topBackStackFragmentTag = null;

        if (backStackCount > 1) {
            final FragmentManager.BackStackEntry backStackFragment = fragmentManager
                    .getBackStackEntryAt(backStackCount - 1);
            topBackStackFragmentTag = backStackFragment.getName();

            if (topBackStackFragmentTag.equals("NowPlayingLoadingFragment")) {
                fragmentManager.popBackStack();
                // Forces the pop to complete now, so any fragment work that follows sees the entry
                // already removed.
                fragmentManager.executePendingTransactions();
            }
        }

        // Example: if the top was NowPlayingLoadingFragment and the player is busy, the loading
        // screen is popped and the footer appears. With one or no entries the tag stays null and
        // no footer is shown.
        if ((PlayerFacade.getInstance().hasPending(zoneManager.getActiveZone()) || PlayerFacade.getInstance().isBusy(zoneManager
                .getActiveZone())) && (topBackStackFragmentTag != null && !topBackStackFragmentTag
                .equals("PodcastPlaybackFragment") && !topBackStackFragmentTag.equals
                ("RadioPlaybackFragment"))) {
            showNowPlayingFooter();
        }

        String error = null;

        // An ErrorCode takes precedence and produces the generic now playing error text, ignoring
        // errorId.
        if (serr != null) {
            error = "" + getResources().getString(StringResourceIds.now_playing_error);
        } else if (errorId != -1) {
            // An id that does not resolve, such as the 0 that a broadcast without the int extra
            // yields, makes getString throw. The exception is caught and no toast is shown.
            try {
                error = getString(errorId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Skips the toast once the activity is finishing.
        if (error != null && !isFinishing()) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Restart the startup flow if the permissions are granted, or finish the activity
     */
    private void retryOrFinish() {
        // checkPermissions may show the rationale. Only when it reports the permission held are
        // the facade reset and the startup flow run again. A null helper always leads to the
        // finish branch.
        if (permissionHelper != null && permissionHelper.checkPermissions(StringResourceIds.phone_state_permission_rationale)) {
            bralavioManager.reset();
            showLanguageWarningDialog(showLanguageWarning);
        } else {
            finish();
            // The activity is finished and the source browser opened with a slide-left transition.
            openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
        }
    }

    /**
     * Pops the now playing fragments off the back stack of the fragment manager and notifies the fragment that
     * ends up on top.
     */
    private void popNowPlayingFragments() {
        // Removes at most one playback screen, then at most one loading screen directly under it,
        // using immediate pops so the counts read next are current. Example: [MainMenuFragment,
        // CommonListFragment, NowPlayingLoadingFragment, RadioPlaybackFragment] ends with
        // CommonListFragment on top and notified.
        final int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            final FragmentManager.BackStackEntry backStackFragment = fragmentManager.getBackStackEntryAt(backStackCount - 1);
            final String backStackFragmentTag = backStackFragment.getName();

            if (backStackFragmentTag.equals("RadioPlaybackFragment") || backStackFragmentTag.equals
                    ("PodcastPlaybackFragment")) {
                fragmentManager.popBackStackImmediate();
            }

            int nextBackStackCount = fragmentManager.getBackStackEntryCount();
            if (nextBackStackCount > 0) {
                final FragmentManager.BackStackEntry nextBackStackFragment = fragmentManager
                        .getBackStackEntryAt(nextBackStackCount - 1);
                String nextBackStackFragmentTag = nextBackStackFragment.getName();
                if (nextBackStackFragmentTag.equals("NowPlayingLoadingFragment")) {
                    fragmentManager.popBackStackImmediate();
                }
            }

            nextBackStackCount = fragmentManager.getBackStackEntryCount();
            if (nextBackStackCount > 0) {
                final FragmentManager.BackStackEntry nextBackStackFragment = fragmentManager
                        .getBackStackEntryAt(nextBackStackCount - 1);
                String tag = nextBackStackFragment.getName();
                Fragment fragment = fragmentManager.findFragmentByTag(tag);

                // The revealed fragment learns it is back on top through its BackHandler
                // onBackPressed, the same hook the activity's back handling uses.
                if (fragment instanceof BackHandler) {
                    ((BackHandler) fragment).onBackPressed();
                }
            }
        }
    }

    /**
     * Shows the common list fragment.
     *
     * @param extras The arguments for the common list to initialize.
     */
    private void showCommonListFragment(final Bundle extras) {
        final CommonListFragment commonListFragment = new CommonListFragment();

        // The bundle from the broadcast goes to the list fragment as is, including null when the
        // broadcast had no extras.
        commonListFragment.setArguments(extras);

        replaceFragment(commonListFragment, "CommonListFragment");
    }

    /**
     * Replaces whatever fragment is currently placed in the fragment container with the specified one and adds it to
     * the back stack under the specified tag.
     *
     * @param frag The fragment to replace the current one with
     * @param tag  The tag of the fragment
     */
    private void replaceFragment(final Fragment frag, final String tag) {
        // Before the new screen replaces the current one, any toggled search field the current one
        // placed in the action bar is unfocused and hidden.
        final int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 0) {
            final FragmentManager.BackStackEntry fragment = fragmentManager.getBackStackEntryAt(backStackCount - 1);
            String tagToReplace = fragment.getName();

            final Fragment toReplaceFragment = fragmentManager.findFragmentByTag(tagToReplace);

            if (toReplaceFragment instanceof DismissibleToggle && ((DismissibleToggle) toReplaceFragment).isToggled() &&
                    getSupportActionBar() != null) {
                final View actionView = getSupportActionBar().getCustomView();
                if (actionView instanceof SearchView) {
                    actionView.clearFocus();
                }
                getSupportActionBar().setDisplayShowCustomEnabled(false);
            }
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // The custom animations are set before replace so that they apply to this transaction's
        // operations.
        ActivityTransitions.setFragmentTransition(fragmentTransaction, ActivityTransitions.TransitionType.SLIDE_RIGHT
                , ActivityTransitions.TransitionType.SLIDE_LEFT);

        // The same tag names both the fragment and its back stack entry, which is what every
        // getName then findFragmentByTag lookup in this class depends on.
        fragmentTransaction.replace(ViewIds.fragment_container, frag, tag);
        fragmentTransaction.addToBackStack(tag);
        // TRANSIT_NONE turns off the standard transition style, leaving only the custom animations
        // set above.
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_NONE);
        // The commit is asynchronous. Calls that come from broadcasts only reach this point while
        // resumed, because onReceive queues intents otherwise.
        fragmentTransaction.commit();
    }

    /**
     * Shows the full search fragment.
     *
     * @param extras The arguments for the full search results to initialize.
     */
    private void showFullSearchFragment(final Bundle extras) {
        final FullSearchResultFragment commonListFragment = new FullSearchResultFragment();
        commonListFragment.setArguments(extras);

        replaceFragment(commonListFragment, "FullSearchResultFragment");
    }

    /**
     * Replaces whatever fragment is currently placed in the fragment container with the
     * {@link MainMenuFragment}.
     */
    private void showMainMenu() {
        final MainMenuFragment fragment = new MainMenuFragment();
        replaceFragment(fragment, "MainMenuFragment");
    }

    /**
     * Replaces whatever fragment is currently placed in the fragment container with the
     * {@link SearchFragment}.
     */
    private void showSearchFragment() {
        final SearchFragment fragment = new SearchFragment();
        replaceFragment(fragment, "SearchFragment");
    }

    /**
     * Presents the user with the save preset dialog.
     *
     * @param playType               The current {@link MediaSource}
     * @param albumArtUrl            The Url for the station art file.
     * @param serviceIconDrawableRes The DrawableRes for the service
     * @param titleText              The title text
     * @param subTitleText           The subtitle text
     */
    private void showSavePresetDialog(final MediaSource playType, final String albumArtUrl,
                                      final int serviceIconDrawableRes, final String titleText, final String
                                              subTitleText) {
        final AlbumArtDialogFragment albumArtDialogFragment = new
                AlbumArtDialogFragment();

        final Bundle args = new Bundle();
        // These keys match the extras of the show_saved_preset_dialog broadcast, so its values
        // pass through unchanged.
        args.putSerializable("audio_content_source_enum", playType);
        args.putString("album_art_url_string", albumArtUrl);
        args.putInt("service_icon_drawable_res", serviceIconDrawableRes);
        args.putString("title_text_string", titleText);
        args.putString("sub_text_string", subTitleText);
        albumArtDialogFragment.setArguments(args);

        albumArtDialogFragment.show(fragmentManager, "bralavio.SavePresetDialogFragment");
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded();
        // broadcastHub is null until onCreate assigns it. Once set, the pop_now_playing broadcast
        // reaches this activity's own receiver, which pops now playing screens or queues the
        // request if not resumed.
        if (broadcastHub != null) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.bralavio.pop_now_playing");
            broadcastHub.sendBroadcast(intent);
        }
    }

    @Override
    protected Class getViewModelClass() {
        // The viewModel field is cast to BralavioState throughout, which relies on this class
        // being returned here.
        return BralavioState.class;
    }

    @Override
    protected MusicServiceType getActiveService() {
        return MusicServiceType.BRALAVIO;
    }

    @Override
    protected String getServiceRootKey() {
        // The root key is the activity class name the application singleton holds for the bralaVio
        // service.
        return ApplicationSingleton.getInstance().getActivityClassName(MusicServiceType.BRALAVIO);
    }

    @Override
    protected boolean isSpeakerScreenEnabled() {
        return true;
    }

    @Override
    protected void handleLaunchIntent() {
        // The base handling runs first. Each flag below is set back to false in the intent after
        // use, so handling the same intent again does not repeat its action.
        super.handleLaunchIntent();

        final Intent intent = getIntent();

        final boolean launchedExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);
        final boolean launchedErrorDialog = intent.getBooleanExtra("BralavioLaunchedErrorDialogExternally", false);

        if (launchedErrorDialog) {
            // The code is read from a separate extra. The reporter's stored error is cleared
            // because the dialog is about to present it.
            final ErrorCode errorEnum = (ErrorCode) intent.getSerializableExtra("com.solrovia.garrabex.sdk.bralavio.error_enum");
            intent.putExtra("BralavioLaunchedErrorDialogExternally", false);
            ErrorReporter.getInstance().clearError();

            // A playback error first drops the now playing screens, so the dialog appears over the
            // browsing screen underneath.
            if (errorEnum == ErrorCode.GARRABEX_PLAYBACK_ERROR) {
                popNowPlayingFragments();
            }

            showErrorDialog(errorEnum);
        }

        if (launchedExternally) {
            // Pushes the playback screen matching the active zone's source when it is not already
            // on top.
            relaunchPlaybackIfNeeded();
            intent.putExtra("com.solrovia.garrabex.extra.launched_externally", false);
        }

        final boolean musicServiceActivityPopNowPlaying = intent.getBooleanExtra(
                "com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        if (musicServiceActivityPopNowPlaying) {
            // Drops the playback and loading screens and notifies the fragment that ends up on
            // top.
            popNowPlayingFragments();
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }
    }

    @Override
    public void onPlayerError(final ZoneId zoneId, final MediaSource mediaSource, final MediaError mediaError) {
        if (mediaSource == MediaSource.BRALAVIO_PODCAST || mediaSource == MediaSource.BRALAVIO_RADIO) {
            // The toast appears only for bralaVio sources on the active zone; errors from other
            // zones or services are ignored.
            if(zoneId == ApplicationSingleton.getInstance().getActiveZone()) {
                // Uses the makeText overload that takes a string resource id directly.
                Toast.makeText(getApplicationContext(), StringResourceIds.playback_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // With one entry or none, the custom handling is skipped and the base class handles back.
        int backStackCount = fragmentManager.getBackStackEntryCount();
        if (backStackCount > 1) {
            final FragmentManager.BackStackEntry backStackFragment = fragmentManager
                    .getBackStackEntryAt(backStackCount - 1);
            final String backStackFragmentTag = backStackFragment.getName();
            final Fragment backStackFragmentRef = fragmentManager.findFragmentByTag(backStackFragmentTag);

            // An untoggled Toggleable that is not a SearchableFragment swallows the back press
            // entirely: nothing is popped and nothing is notified.
            if (backStackFragmentRef instanceof Toggleable && !(backStackFragmentRef instanceof SearchableFragment)) {
                final Toggleable toggle = (Toggleable) backStackFragmentRef;
                final boolean toggled = toggle.isToggled();

                if (!toggled) {
                    return;
                }
            }

            if (backStackFragmentRef instanceof AbstractNowPlayingFragment) {
                AbstractNowPlayingFragment nowPlayingFragment = (AbstractNowPlayingFragment) backStackFragmentRef;
                // Clears the playback screen's loading indicator before the screen is removed.
                nowPlayingFragment.setLoadingIndicator(false);
            }

            if (backStackFragmentRef instanceof DismissibleToggle && ((DismissibleToggle)
                    backStackFragmentRef).isToggled() && getSupportActionBar() != null) {
                final ActionBar actionBar = getSupportActionBar();

                if (actionBar != null) {
                    final View actionView = actionBar.getCustomView();
                    if (actionView instanceof SearchView) {
                        actionView.clearFocus();
                    }
                    actionBar.setDisplayShowCustomEnabled(false);
                }
            }

            // LoadingProgressFragment opens the source browser without finishing. MainMenuFragment
            // opens it and finishes. NowPlayingLoadingFragment shows the footer and leaves its
            // entry for the loop below. Any other tag pops one entry.
            switch (backStackFragmentTag) {
                case "LoadingProgressFragment":
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    return;
                case "MainMenuFragment":
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    finish();
                    return;
                case "NowPlayingLoadingFragment":
                    showNowPlayingFooter();
                    break;
                default:
                    fragmentManager.popBackStackImmediate();
                    break;
            }

            // Drop any now playing entries left on top, then notify the fragment that ends up on top
            while (true) {
                // At least one entry exists on the first pass, since the stack had two or more and
                // at most one was popped. Example: [MainMenuFragment, CommonListFragment,
                // NowPlayingLoadingFragment] shows the footer, pops the loading screen and then
                // notifies CommonListFragment.
                backStackCount = fragmentManager.getBackStackEntryCount();
                final FragmentManager.BackStackEntry nextBackStackFragment = fragmentManager
                        .getBackStackEntryAt(backStackCount - 1);
                final String nextBackStackFragmentTag = nextBackStackFragment.getName();

                switch (nextBackStackFragmentTag) {
                    case "NowPlayingLoadingFragment":
                    case "RadioPlaybackFragment":
                    case "PodcastPlaybackFragment":
                        fragmentManager.popBackStackImmediate();

                        backStackCount = fragmentManager.getBackStackEntryCount();
                        // If the pops empty the stack, the method returns without notifying
                        // anything.
                        if (backStackCount <= 0) {
                            return;
                        }
                        break;
                    default:
                        backStackCount = fragmentManager.getBackStackEntryCount();

                        if (backStackCount >= 1) {
                            final FragmentManager.BackStackEntry fragment = fragmentManager.getBackStackEntryAt(backStackCount - 1);
                            final String tag = fragment.getName();

                            final Fragment backStackFrag = fragmentManager.findFragmentByTag(tag);

                            if (backStackFrag instanceof BackHandler) {
                                ((BackHandler) backStackFrag).onBackPressed();
                            }
                        }
                        return;
                }
            }
        }

        // Reached only when fewer than two entries exist.
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before setupToolbar and before any fragment is placed in its
        // container.
        setContentView(ResourceIdsSetOne.activity_bralavio);
        setupToolbar();

        bralavioManager = BralavioFacade.getInstance();
        zoneManager = ApplicationSingleton.getInstance();

        ((BralavioState) viewModel).pendingIntents = new ArrayList<>();

        // Its result later decides whether the language warning is checked or skipped.
        showLanguageWarning = bralavioManager.checkConnection(getApplicationContext(), StringResourceIds.supported_languages);
        fragmentManager = getSupportFragmentManager();

        broadcastHub = LocalBroadcastManager.getInstance(getApplicationContext());

        // Each action added here has a matching case in onReceive. Any action outside this list
        // never reaches the receiver.
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.bralavio.launch_common_list_fragment");
        filter.addAction("com.solrovia.garrabex.bralavio.launch_search_fragment");
        filter.addAction("com.solrovia.garrabex.bralavio.launch_now_playing_loading");
        filter.addAction("com.solrovia.garrabex.bralavio.launch_now_playing_station");
        filter.addAction("com.solrovia.garrabex.bralavio.launch_now_playing_podcast");
        filter.addAction("com.solrovia.garrabex.bralavio.now_playing_failure");
        filter.addAction("com.solrovia.garrabex.bralavio.launch_alert_dialog");
        filter.addAction("com.solrovia.garrabex.bralavio.launch_full_search_results");
        filter.addAction("com.solrovia.garrabex.bralavio.navigate_to_main_menu");
        filter.addAction("com.solrovia.garrabex.bralavio.pop_now_playing");
        filter.addAction("com.solrovia.garrabex.bralavio.favorite_task_fail");
        filter.addAction("com.solrovia.garrabex.bralavio.permissions_granted");
        filter.addAction("com.solrovia.garrabex.bralavio.pop_favorites");
        filter.addAction("com.solrovia.garrabex.bralavio.connection_timed_out");
        filter.addAction("com.solrovia.garrabex.bralavio.show_saved_preset_dialog");
        filter.addAction("com.solrovia.garrabex.bralavio.load_failure_intent_action");
        filter.addAction("com.solrovia.garrabex.bralavio.podcast_title_intent_action");

        actionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Queued intents are replayed from onResume, so the fragment transactions they
                // cause run only while the activity is resumed.
                if (!resumed) {
                    ((BralavioState) viewModel).pendingIntents.add(intent);
                    return;
                }

                String intentAction = intent.getAction();

                // Switches on the action string. An intent whose action matches no case is
                // ignored.
                switch (intentAction) {
                    case "com.solrovia.garrabex.bralavio.navigate_to_main_menu":
                        // navigate_to_main_menu leaves this activity for the source browser rather
                        // than showing MainMenuFragment.
                        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                        finish();
                        break;
                    case "com.solrovia.garrabex.bralavio.launch_common_list_fragment":
                        showCommonList(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.bralavio.launch_search_fragment":
                        showSearch();
                        break;
                    case "com.solrovia.garrabex.bralavio.launch_now_playing_loading":
                        showNowPlayingLoading();
                        break;
                    case "com.solrovia.garrabex.bralavio.now_playing_failure":
                        // The error arrives under two keys: an int message id and a serialized
                        // BralavioException whose code, when present, overrides the id.
                        final int errorId = intent.getIntExtra("com.solrovia.garrabex.bralavio" + ".extras.error_code", 0);
                        // The enum key carries a whole BralavioException, not a bare code, and it
                        // is absent in the int-only case.
                        final BralavioException bralavioError = (BralavioException) intent.getSerializableExtra
                                ("com.solrovia.garrabex.bralavio" + ".extras.error_code_enum");
                        ErrorCode errorEnum = null;
                        if (bralavioError != null) {
                            errorEnum = bralavioError.getErrorCode();
                        }
                        showNowPlayingError(errorId, errorEnum);
                        break;
                    case "com.solrovia.garrabex.bralavio.launch_now_playing_podcast":
                        launchPlayback(true);
                        break;
                    case "com.solrovia.garrabex.bralavio.launch_now_playing_station":
                        launchPlayback(false);
                        break;
                    case "com.solrovia.garrabex.bralavio.launch_alert_dialog":
                        showAlertDialog(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.bralavio.launch_full_search_results":
                        showFullSearchResults(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.bralavio.pop_now_playing":
                        popNowPlayingFragments();
                        break;
                    case "com.solrovia.garrabex.bralavio.permissions_granted":
                        retryOrFinish();
                        break;
                    case "com.solrovia.garrabex.bralavio.connection_timed_out":
                        popTopFragment();
                        break;
                    case "com.solrovia.garrabex.bralavio.pop_favorites":
                        // Pops the top entry asynchronously, without the at-least-two-entries
                        // check that the other pop paths apply.
                        fragmentManager.popBackStack();
                        break;
                    case "com.solrovia.garrabex.bralavio.show_saved_preset_dialog":
                        // Each value is read with the same key showSavePresetDialog writes, and
                        // the icon id defaults to 0 when absent.
                        final MediaSource playType = (MediaSource) intent.getSerializableExtra
                                ("audio_content_source_enum");
                        final String albumArtUrl = intent.getStringExtra("album_art_url_string");
                        final int serviceIconDrawableResId = intent.getIntExtra("service_icon_drawable_res", 0);
                        final String titleText = intent.getStringExtra("title_text_string");
                        final String subTitleText = intent.getStringExtra("sub_text_string");

                        showSavePresetDialog(playType, albumArtUrl, serviceIconDrawableResId,
                                titleText, subTitleText);
                        break;
                    case "com.solrovia.garrabex.bralavio.load_failure_intent_action":
                        handleLoadFailure(intent);
                        break;
                    case "com.solrovia.garrabex.bralavio.podcast_title_intent_action":
                        // The podcast title dialog is delegated to the controller, which receives
                        // the extras and this fragment manager.
                        BralavioController.showPodcastTitleDialog(intent.getExtras(), fragmentManager);
                        break;
                }
            }
        };
        // Registered before the startup flow runs, so broadcasts it triggers are not lost.
        broadcastHub.registerReceiver(actionReceiver, filter);

        Intent intent = getIntent();

        // Both extras may be absent, in which case nulls are handed to the controller.
        DeviceGroup primaryDevice = (DeviceGroup) intent.getSerializableExtra
                ("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) intent.getSerializableExtra
                ("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        // Pass along the remote takeover session
        BralavioController.getInstance().setSession(primaryDevice, deviceList);

        // A bind or unbind callback shows the permission-required toast and leaves for the source
        // browser. A data change instead broadcasts permissions_granted, which routes to
        // retryOrFinish.
        final ActionCallbacks actionCallbacks = new ActionCallbacks() {

            @Override
            public void onBindActions() {
                Toast.makeText(BralavioActivity.this, StringResourceIds.permission_required,
                        Toast.LENGTH_SHORT).show();
                finish();
                openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
            }

            @Override
            public void onUnbindActions() {
                Toast.makeText(BralavioActivity.this, StringResourceIds.permission_required,
                        Toast.LENGTH_SHORT).show();
                finish();
                openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
            }

            @Override
            public void onDataChanged() {
                final Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.bralavio.permissions_granted");
                broadcastHub.sendBroadcast(intent);
            }
        };

        // Stays true outside the permission API range, so startup proceeds with no helper.
        boolean proceed = true;

        // The phone state permission is only requested from Nougat up to, but not including, Pie
        if ("N".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION
                .SDK_INT < Build.VERSION_CODES.P) {
            // Requests READ_PHONE_STATE. The last argument is a fixed key string passed to the
            // helper.
            permissionHelper = new RuntimePermissionsHelper(this, new String[]{Manifest.permission.READ_PHONE_STATE},
                    actionCallbacks, true,
                    "com.solrovia.garrabex." + "bralavio.BralaVioActivity");

            if (savedInstanceState != null) {
                // Restores the helper's saved state across recreation, matching saveState in
                // onSaveInstanceState.
                permissionHelper.restoreState(savedInstanceState);
            }

            // Without the permission, startup waits for a permissions_granted broadcast instead of
            // running now.
            proceed = permissionHelper.hasPermissions();
        }

        if (proceed) {
            bralavioManager.reset();

            // The startup dialogs run only on a fresh create, so recreation does not show them
            // again.
            if (savedInstanceState == null) {
                showLanguageWarningDialog(showLanguageWarning);
            }

            //If playback is starting on Bralavio, setup the listener
            ZoneId zoneId = ApplicationSingleton.getInstance().getActiveZone();
            // The error listener is attached only when a bralaVio source is active and still pending
            // or busy.
            if ((PlayerFacade.getInstance().getSource(zoneId) == MediaSource.BRALAVIO_PODCAST || PlayerFacade.getInstance()
                    .getSource(zoneId) == MediaSource.BRALAVIO_RADIO) && (PlayerFacade.getInstance().hasPending(zoneId) || PlayerFacade.getInstance()
                    .isBusy(zoneId))) {
                // Registers this activity for player errors on the active zone only while a
                // bralaVio podcast or radio is pending or busy there.
                PlayerFacade.getInstance().setZoneListener(this, zoneId);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering here pairs with the registration in onCreate.
        broadcastHub.unregisterReceiver(actionReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent current, so later reads such as handleLaunchIntent see the extras of
        // this intent and not the original launch.
        setIntent(intent);
        // Points the facade's callback at whichever zone is active when the new intent arrives.
        bralavioManager.setCallback(zoneManager.getActiveZone());

        // Missing session extras pass nulls to the controller, just as in onCreate.
        DeviceGroup primaryDevice = (DeviceGroup) intent.getSerializableExtra
                ("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) intent.getSerializableExtra
                ("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");

        // Pass along the remote takeover session
        BralavioController.getInstance().setSession(primaryDevice, deviceList);
    }

    @Override
    protected void onPause() {
        // Cleared before super runs, so any broadcast from here on is queued rather than acted on.
        resumed = false;
        if (permissionHelper != null) {
            // Closes permission dialogs while the activity is not in the foreground.
            permissionHelper.dismissDialogs();
        }

        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull
    final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (permissionHelper != null) {
            // Forwards results to the helper, which invokes the callbacks created in onCreate.
            permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // sendBroadcast only queues delivery on the main thread, so replayed intents reach
        // onReceive after this method returns, when resumed is already true.
        resumed = true;
        for (Intent intent : ((BralavioState) viewModel).pendingIntents) {
            // A queued playback launch for a zone the player does not support does not push a
            // playback screen. The now playing screens are dropped and the footer is shown
            // instead.
            if ((intent.getAction().equals("com.solrovia.garrabex.bralavio.launch_now_playing_podcast") ||
                    intent.getAction().equals("com.solrovia.garrabex.bralavio.launch_now_playing_station")) &&
                    !PlayerFacade.getInstance().isSupportedZone(zoneManager.getActiveZone())) {
                popNowPlayingFragments();
                showNowPlayingFooter();
            } else {
                broadcastHub.sendBroadcast(intent);
            }
        }
        ((BralavioState) viewModel).pendingIntents.clear();

        if (permissionHelper != null) {
            // The phone state permission is only requested from Nougat up to, but not including, Pie
            if ("N".equals(Build.VERSION.CODENAME) || Build.VERSION.SDK_INT > Build.VERSION_CODES.M && Build.VERSION
                    .SDK_INT < Build.VERSION_CODES.P) {
                // Checks the permission again on every resume, which may show the rationale.
                permissionHelper.checkPermissions(StringResourceIds.phone_state_permission_rationale);
            }
        }
    }

    /**
     * Stores the permission helper state to be restored during {@link #onCreate}.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        if (permissionHelper != null) {
            // Written before super so it is part of the bundle later passed to onCreate.
            permissionHelper.saveState(outState);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void refreshLayout() {
        super.refreshLayout();

        // Asks listeners to refresh their next button only while the network is available.
        if (bralavioManager.isNetworkAvailable()) {
            final Intent intent = new Intent("com.solrovia.garrabex.bralavio.update_next_button");
            broadcastHub.sendBroadcast(intent);
        }
    }
}
