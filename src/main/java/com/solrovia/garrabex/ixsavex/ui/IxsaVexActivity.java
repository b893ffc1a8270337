/*
 * Hosts the service's account, browse and now-playing screens as named back-stack fragments in one
 * container, and moves between them in response to local broadcasts. onCreate registers one
 * receiver for the ixsavex actions, sets up the SDK manager for the active zone and device group,
 * and picks the first screen from the login state or the launch extras. The resumed flag gates the
 * receiver. Intents that arrive while the activity is paused go into the view model's
 * pendingIntents list, and onResume replays them. Launch intents carry one-shot boolean extras,
 * which onResumeFragments acts on and then resets to false. Back presses walk the stack by entry
 * name and skip past now-playing screens.
 */
package com.solrovia.garrabex.ixsavex.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVexErrorCode;
import com.solrovia.garrabex.sdk.ixsavex.models.Error;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;

import ixsavex.account.PasswordResetFragment;
import ixsavex.account.IxsaVexSettingsFragment;
import app.ixsavex.ui.CommonBrowseFragment;
import app.ixsavex.ui.IxsaVexMenuFragment;
import app.brametec.IxsaVexErrorNotifier;
import app.login.LoadingFragment;
import app.login.IxsaVexLoginFragment;
import app.nowplaying.NowPlayingToggleFragment;
import app.nowplaying.NowPlayingLoadingFragment;
import app.preset.ui2.AbstractPresetFragment;
import app.preset.ui2.AlbumArtDialogFragment;
import app.ui.DismissibleToggle;
import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;
import util.StringUtils;
import viewmodel.IxsaVexApp;

import java.util.ArrayList;

/**
 * Every screen pushed through replaceFragment uses the same string as its fragment tag and its
 * back-stack entry name. The rest of the class depends on this: it reads the top entry's name and
 * then finds the fragment with findFragmentByTag.
 */
public class IxsaVexActivity extends GarraBexAppCompatActivityWithMasterVolume {
    private ApplicationSingleton garraBexSession;
    private FragmentManager fragmentManager;
    private IxsaVex ixsaVexManager;
    /**
     * Holds only the logout spinner. It is null whenever no spinner is held, and it is dismissed
     * and nulled before a new one is made.
     */
    private ProgressDialog progressDialog;
    /**
     * Registered with localBroadcastManager in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * True from onResume until onPause. While it is false, the receiver queues intents instead of
     * handling them, and popFragmentNamed does nothing.
     */
    private boolean resumed;

    /**
     * Pops fragment off the Fragment Manager back stack if it happens to be currently visible
     * @param fragmentName Name of the fragment to pop off the back stack
     */
    private void popFragmentNamed(String fragmentName){
        // Requests made while paused are dropped, not queued.
        if (resumed) {
            int entryCount = fragmentManager.getBackStackEntryCount();
            // Only the top entry is compared. If the named fragment sits lower in the stack,
            // nothing is popped.
            if (entryCount >= 1 && fragmentManager.getBackStackEntryAt(entryCount - 1).getName().equals(fragmentName)) {
                // popBackStack only enqueues the pop. Nothing here runs pending transactions, so
                // the count read on the next lines can still include the popped entry.
                fragmentManager.popBackStack();

                if (fragmentManager.getBackStackEntryCount() >= 1) {
                    String nextVisibleFragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                    fragmentManager.findFragmentByTag(nextVisibleFragmentName);
                }
            }
        }
    }

    /**
     * Helper method to pop various now playing fragments off the back stack to the "home" screen
     */
    private void popNowPlayingFragments() {
        // Example: the stack is [MainMenu, NowPlayingLoading, NowPlaying, NowPlayingQueue]. The
        // two pops for the queue run, then the loading entry is popped, leaving [MainMenu]. With
        // an empty stack, nothing is popped.
        int entryCount = fragmentManager.getBackStackEntryCount();

        if (entryCount > 0) {
            String topEntryFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            boolean poppedAlreadyVisibleFragment = false;

            // Check if the NowPlaying Queue Fragment is currently visible and pop it off the back stack
            if (topEntryFragmentName.equals("NowPlayingQueueFragment")) {
                fragmentManager.popBackStack(); // Pop the NowPlayingQueueFragment
                fragmentManager.popBackStack(); // Pop the NowPlayingFragment
                poppedAlreadyVisibleFragment = true;
            }

            // Check if the NowPlaying Fragment is currently visible and pop it off the back stack
            if (topEntryFragmentName.equals("NowPlayingFragment")) {
                fragmentManager.popBackStack(); // Pop the NowPlayingFragment
                poppedAlreadyVisibleFragment = true;
            }

            // A loading fragment may still be left underneath; pop it too.
            fragmentManager.executePendingTransactions();
            entryCount = fragmentManager.getBackStackEntryCount();
            if (entryCount > 0) {
                topEntryFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
                // A loading fragment is removed only after a now-playing screen was popped. A
                // loading fragment that was already on top is left in place.
                if (poppedAlreadyVisibleFragment && topEntryFragmentName.equals("NowPlayingLoadingFragment")) {
                    fragmentManager.popBackStack(); // Pop the NowPlayingLoadingFragment
                }
            }
        }

        entryCount = fragmentManager.getBackStackEntryCount();
        if (entryCount > 0) {
            String nextVisibleFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            fragmentManager.findFragmentByTag(nextVisibleFragmentName);
        }
    }

    /**
     * Replaces current top-level fragment
     *
     * @param fragment     The new fragment to show
     * @param fragmentName The class name of the generic fragment to show.
     */
    private void replaceFragment(Fragment fragment, String fragmentName) {
        // If the outgoing fragment is a DismissibleToggle that can be dismissed, its custom
        // action-bar view is hidden first, so the next screen does not inherit a search field.
        int countBackStack = fragmentManager.getBackStackEntryCount();

        // Dismiss previous if applicable
        if (countBackStack > 0) {
            String currentName = fragmentManager.getBackStackEntryAt(countBackStack - 1).getName();
            Fragment dismissed = fragmentManager.findFragmentByTag(currentName);

            if (dismissed instanceof DismissibleToggle) {
                if (((DismissibleToggle) dismissed).canDismiss() && getSupportActionBar() != null) {
                    // handle search view if open.
                    View view = getSupportActionBar().getCustomView();
                    // Focus is cleared before the custom view is hidden, which releases the search
                    // field's input focus.
                    if (view instanceof SearchView) {
                        view.clearFocus();
                    }
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
            }
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Slide-right and slide-left transition types are applied through ActivityTransitions
        // before the replace is added.
        ActivityTransitions.setFragmentTransition(transaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
        transaction.replace(ViewIds.fragment_container, fragment, fragmentName);
        // The back-stack name matches the tag passed to replace. onBackPressed and the other
        // handlers switch on these names.
        transaction.addToBackStack(fragmentName);
        transaction.setTransition(FragmentTransaction.TRANSIT_NONE);

        // commit() is asynchronous. A caller that reads the back stack right afterwards still sees
        // the old top. Calls driven by broadcasts reach here only while resumed, because
        // committing after the state has been saved throws IllegalStateException.
        transaction.commit();
    }

    /**
     * Shows login progress dialog.
     */
    private void showLoadingProgress() {
        // Pushes a LoadingFragment as a full back-stack entry named LoadingProgressFragment.
        // onBackPressed treats that name as an exit to the source browser.
        replaceFragment(new LoadingFragment(), "LoadingProgressFragment");
    }

    /**
     * Shows sound machine login page.
     *
     * @param bundle bundle with pre-populated username if present
     */
    private void showLogin(Bundle bundle) {
        // bundle may be null. The login fragment then gets null arguments.
        Fragment loginFragment = new IxsaVexLoginFragment();
        loginFragment.setArguments(bundle);
        replaceFragment(loginFragment, "LoginFragment");
    }

    /**
     * Shows main menu page.
     */
    private void showMainMenu() {
        replaceFragment(new IxsaVexMenuFragment(), "MainMenuFragment");
    }

    private void showNowPlaying(Bundle bundle) {
        Fragment playbackFragment = new NowPlayingToggleFragment();
        playbackFragment.setArguments(bundle);
        replaceFragment(playbackFragment, "NowPlayingFragment");
    }

    /**
     * Handles Bad Request
     */
    private void handleBadRequest() {
        // Does nothing on an empty stack. When LoginFragment is already on top, no toast is shown
        // either.
        int entryCount = fragmentManager.getBackStackEntryCount();

        if (entryCount > 0) {
            String topEntryFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();

            // If it is not on the Login Fragment, re-direct the user there.
            if (!topEntryFragmentName.equals("LoginFragment")) {
                Toast.makeText(getApplicationContext(), getString(StringResourceIds.sound_machine_request_error), Toast.LENGTH_SHORT).show();
                // Sent to this activity's own receiver. That receiver clears the back stack and
                // shows a fresh login page, or queues the intent until resume if the activity is
                // paused.
                Intent loginFragmentIntent = new Intent("com.solrovia.garrabex.ixsavex.login_fragment");
                localBroadcastManager.sendBroadcast(loginFragmentIntent);
            }
        }
    }

    /**
     * Handles log out progress dialog.
     */
    private void showLogoutProgress() {
        // Any earlier spinner is dismissed first, so at most one dialog is ever referenced by
        // progressDialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // No new dialog is shown for an activity that is finishing.
        if (!isFinishing()) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(StringResourceIds.logging_out));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // The dialog cannot be cancelled; the key listener swallows the Search and Back keys.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode,
                                     KeyEvent event) {
                    return (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK);
                }
            });
            progressDialog.show();
        }
    }

    /**
     * Repacks the five values under the same keys the receiver read them from. The dialog is shown
     * through the fragment manager as a dialog, not pushed with replaceFragment, so the back stack
     * is untouched.
     */
    private void showSavePresetDialog(MediaSource pic, String playbackAlbumArtUrl, int serviceIconDrawable, String totalTimeFormatted, String ixsaVexSavePresetUrl) {

        AlbumArtDialogFragment albumArtDialogFragment = new AlbumArtDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("audio_content_source_enum", pic);
        bundle.putString("album_art_url_string", playbackAlbumArtUrl);
        bundle.putInt("service_icon_drawable_res", serviceIconDrawable);
        bundle.putString("title_text_string", totalTimeFormatted);
        bundle.putString("sub_text_string", ixsaVexSavePresetUrl);
        albumArtDialogFragment.setArguments(bundle);
        albumArtDialogFragment.show(fragmentManager, "ixsavex.SavePresetDialogFragment");
    }

    /**
     * The order is: empty the back stack, open the source browser with a left slide, then finish
     * this activity. It is reached after a successful login that came with extras.
     */
    private void exitActivity() {
        clearBackStack();
        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
        finish();
    }

    private void clearBackStack() {
        // POP_BACK_STACK_INCLUSIVE with a null name pops every entry. The pop is queued, and a
        // transaction committed right after it, such as the next screen's replace, runs after it
        // in order.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    /**
     * Given a playback error, determines which string resource id to show to the user
     *
     */
    public static int getAudioErrorMessageId(PlaybackError error) {
        // The error must be non-null, because switching on a null enum throws
        // NullPointerException. FILE_SIZE_TOO_SMALL and AUDIO_DURATION_TOO_SHORT share the
        // too-short message. INVALID_URL and UNSUPPORTED return -1, meaning no message, and
        // showPlaybackError skips any lookup for -1. Any other value gets the generic playback
        // error.
        int id;

        switch (error) {
            case FILE_SIZE_TOO_SMALL:
            case AUDIO_DURATION_TOO_SHORT:
                id = StringResourceIds.audio_too_short_error;
                break;
            case UNSUPPORTED_FILE_FORMAT:
                id = StringResourceIds.unsupported_file_format_error;
                break;
            case UNKNOWN_FILE_FORMAT:
                id = StringResourceIds.unknown_file_format_error;
                break;
            case BIT_DEPTH_NOT_SUPPORTED:
                id = StringResourceIds.bit_depth_not_supported_error;
                break;
            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                id = StringResourceIds.channel_count_not_supported_error;
                break;
            case SAMPLE_RATE_NOT_SUPPORTED:
                id = StringResourceIds.sample_rate_not_supported_error;
                break;
            case COULD_NOT_CONNECT_TO_STREAMING_SERVER:
                id = StringResourceIds.streaming_server_connection_error;
                break;
            case INVALID_URL:
            case UNSUPPORTED:
                id = -1;
                break;
            default:
                id = StringResourceIds.generic_playback_error;
                break;
        }
        return id;
    }

    /**
     * Show the login page to begin the authentication process. If authentication was successful or unsuccessful,
     * handle the callback (from an intent) and continue with the next step in the authentication process.
     *
     * @param intentExtras The intent extras
     */
    private void handleLoginResult(Bundle intentExtras) {
        // If a LoginFragment is already on top, it is updated in place: the username is set and
        // the controls enabled only when the username extra is non-empty, and then all extras
        // become its arguments. In every other case a new login page is pushed with the extras.
        int entryCount = fragmentManager.getBackStackEntryCount();

        if (entryCount > 0) {
            String topEntryFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();

            if (topEntryFragmentName.equals("LoginFragment") && fragmentManager.findFragmentByTag(topEntryFragmentName) != null) {
                // intentExtras is not null on either caller, because each of them first reads a
                // true boolean extra from the same bundle.
                String login = intentExtras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
                // The cast holds because only IxsaVexLoginFragment is ever pushed under the
                // LoginFragment tag in this class.
                IxsaVexLoginFragment smlf = ((IxsaVexLoginFragment) fragmentManager.findFragmentByTag(topEntryFragmentName));
                if (StringUtils.isNotEmpty(login)) {
                    smlf.setUsername(login);
                    smlf.enableControls();
                }
                smlf.setArguments(intentExtras);
            } else {
                showLogin(intentExtras);
            }
        } else {
            showLogin(intentExtras);
        }
    }

    /**
     * Called when IxsaVexActivity is launched externally.
     */
    private void showNowPlayingIfLaunchedExternally() {
        // Does nothing on an empty stack.
        int entryCount = fragmentManager.getBackStackEntryCount();

        if (entryCount > 0) {
            String topEntryFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();

            // Now playing is pushed unless the active zone is already playing IXSAVEX_MEDIA and
            // NowPlayingFragment is on top. For example, if the zone is on another source, or the
            // top is MainMenuFragment, a new now-playing page is pushed.
            if ((PlayerFacade.getInstance().getAudioSource(garraBexSession.getActiveZone()) != MediaSource.IXSAVEX_MEDIA) ||
                    !topEntryFragmentName.equals("NowPlayingFragment")) {
                showNowPlaying(null);
            }
        }
    }

    /**
     * Dismisses login progress dialog.
     */
    private void dismissProgressDialog() {
        // Does nothing when no dialog is held, so it can be called on every logout-failure and
        // logout-success path.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows login alert dialog.
     *
     * @param bundle extra info from the intent
     */
    private void showAlertDialog(Bundle bundle) {
        AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
        if(bundle != null){
            alertDialogFragment.setArguments(bundle);
        }
        // The alert dialog is created with false passed to setCancelable in both places it is built. A null
        // bundle leaves its arguments unset.
        alertDialogFragment.setCancelable(false);
        // Shown as a dialog under a fixed tag, not as a back-stack entry, so back navigation by
        // name is unaffected.
        alertDialogFragment.show(getSupportFragmentManager(), "AlertDialogFragment");
    }

    /**
     * Shows browse page.
     *
     * @param bundle browse fragment type
     */
    private void showBrowseFragment(Bundle bundle) {
        // With clear_immediate set, the current top is popped before the new browse page is
        // pushed, so the new page takes its place in history. For example, [MainMenu, AbsBrowse]
        // becomes [MainMenu, AbsBrowse(new)], not three entries.
        if (bundle != null && bundle.getBoolean("com.solrovia.garrabex.ixsavex.extra.clear_immediate", false)) {
            fragmentManager.popBackStack();
        }
        Fragment browseFragment = new CommonBrowseFragment();
        browseFragment.setArguments(bundle);
        // Every browse level shares the name AbsBrowseFragment, so back presses on browse pages
        // take onBackPressed's default branch.
        replaceFragment(browseFragment, "AbsBrowseFragment");
    }

    private void showErrorDialog(IxsaVexException errorException) {
        // The tag is built from the exception's string form. While a dialog with the same tag is
        // still in the fragment manager, a repeat of the same error shows nothing new.
        String tag = "ErrorDialog" + errorException;
        if (fragmentManager.findFragmentByTag(tag) == null) {
            // A bad request never opens a dialog. It toasts and redirects to login through
            // handleBadRequest.
            if (errorException.getErrorEnum() == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_BAD_REQUEST) {
                // If we have a "Bad Request" error, handle this directly
                handleBadRequest();
            } else {
                // For all other cases, show an alert dialog of varying types that the user
                // can take action on to send them to different flows based on the error.
                AlertDialogFragment alertDialogFragment = new AlertDialogFragment();
                Bundle bundle = new Bundle();
                // Codes without a case below show their enum constant name as the message under
                // the generic error title.
                String alertDialogMessage = errorException.getErrorEnum().name();
                String alertDialogTitle = getString(StringResourceIds.error_title);
                String alertDialogPositiveButtonText = getString(StringResourceIds.ok);
                AlertDialogFragment.AlertAction alertDialogAlertAction = AlertDialogFragment.AlertAction.GENERAL_ERROR;

                // Timeout, TLS, DNS and unknown errors share the connection message.
                // INVALID_ACTIONS and INVALID_AUTH each get their own title, buttons, a negative
                // button and an AlertAction, which the dialog receives in its arguments.
                switch (errorException.getErrorEnum()) {
                    case GARRABEX_SOUND_MACHINE_UNKNOWN_ERROR:
                    case LIBCURLE_OPERATION_TIMEDOUT:
                    case LIBCURLE_SSL_CONNECT_ERROR:
                    case LIBCURLE_COULDNT_RESOLVE_HOST:
                        alertDialogMessage = getString(StringResourceIds.connection_error_message);
                        break;
                    case GARRABEX_SOUND_MACHINE_INVALID_ACTIONS:
                        alertDialogTitle = getString(StringResourceIds.sound_machine_alert_title);
                        alertDialogMessage = getString(StringResourceIds.device_in_use_message);
                        alertDialogPositiveButtonText = getString(StringResourceIds.device_in_use_positive_button);
                        bundle.putString("alert_dialog_negative_button_text", getString(StringResourceIds.device_in_use_negative_button));
                        alertDialogAlertAction = AlertDialogFragment.AlertAction.DEVICE_IN_USE;
                        break;
                    case GARRABEX_SOUND_MACHINE_INVALID_AUTH:
                        alertDialogTitle = getString(StringResourceIds.sound_machine_alert_title);
                        alertDialogMessage = getString(StringResourceIds.invalid_auth_message);
                        alertDialogPositiveButtonText = getString(StringResourceIds.invalid_auth_positive_button);
                        bundle.putString("alert_dialog_negative_button_text", getString(StringResourceIds.invalid_auth_negative_button));
                        alertDialogAlertAction = AlertDialogFragment.AlertAction.INVALID_AUTH;
                        break;
                    default:
                        break;

                }
                bundle.putString("alert_dialog_title", alertDialogTitle);
                bundle.putString("alert_dialog_message", alertDialogMessage);
                bundle.putString("alert_dialog_positive_button_text", alertDialogPositiveButtonText);
                bundle.putSerializable("alert_dialog_taskenum", alertDialogAlertAction);

                alertDialogFragment.setArguments(bundle);

                // The alert cannot be dismissed by back or by an outside touch, so the user has to
                // pick a button.
                alertDialogFragment.setCancelable(false);
                alertDialogFragment.show(fragmentManager, tag);
            }
        }
    }

    /**
     * Shows sound machine settings page.
     */
    private void showSettingsFragment() {
        replaceFragment(new IxsaVexSettingsFragment(), "SettingsFragment");
    }

    /**
     * A non-empty error opens a non-cancellable alert tagged AUTO_LOGIN_FAILURE. A null or empty
     * error writes null over both stored credentials, toasts, and resets the stack to a bare login
     * page. For example, handleLoginFail passes "" when the Error extra is missing, which takes
     * the second branch.
     */
    private void handleAutoLoginFailure(String error) {
        if (StringUtils.isNotEmpty(error)) {
            Bundle bundle = new Bundle();
            bundle.putString("alert_dialog_title",
                    getString(StringResourceIds.auto_login_failure_title));
            bundle.putString("alert_dialog_message", error);
            bundle.putString("alert_dialog_positive_button_text",
                    getString(StringResourceIds.ok).toUpperCase());
            bundle.putSerializable("alert_dialog_taskenum",
                    AlertDialogFragment.AlertAction.AUTO_LOGIN_FAILURE);
            showAlertDialog(bundle);
        } else {
            EncryptedPrefs smEncryptedPrefs = EncryptedPrefs.getInstance(getApplicationContext());
            smEncryptedPrefs.putString("com.solrovia.garrabex.sdk.ixsavex.username", null);
            smEncryptedPrefs.putString("com.solrovia.garrabex.sdk.ixsavex.password", null);
            Toast.makeText(getApplicationContext(), getString(StringResourceIds.credentials_cleared_message), Toast.LENGTH_SHORT).show();
            clearBackStack();
            showLogin(null);
        }
    }

    /**
     * Shows now playing loading dialog.
     */
    private void showNowPlayingLoading() {
        // Requires at least two entries. With only one, such as a lone main menu, no loading
        // screen is pushed. A second loading screen is never stacked on top of an existing one.
        int entryCount = fragmentManager.getBackStackEntryCount();

        if (entryCount > 1) {
            String topEntryFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();

            if (!topEntryFragmentName.equals("NowPlayingLoadingFragment")) {
                // The footer is hidden before the loading page is pushed, and onBackPressed and
                // showPlaybackError bring it back.
                hideNowPlayingFooter();

                replaceFragment(new NowPlayingLoadingFragment(), "NowPlayingLoadingFragment");
            }
        }
    }

    /**
     * cancelled stays true unless the stack has at least two entries and NowPlayingLoadingFragment
     * is on top. The now-playing page is then shown unless the request was cancellable and no
     * loading screen is waiting. For example, cancellable=true with MainMenuFragment on top skips
     * it, and cancellable=false always shows it.
     */
    private void showNowPlayingFragment(Bundle bundle) {
        int entryCount = fragmentManager.getBackStackEntryCount();
        boolean cancelled = true;
        if (entryCount > 1) {
            String topEntryFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
            if (topEntryFragmentName.equals("NowPlayingLoadingFragment")) {
                cancelled = false;
            }
        }
        boolean cancellableRequested = bundle != null && bundle.getBoolean("com.solrovia.garrabex.ixsavex.extra.cancellable", false);

        // If this is a request to load now playing fragments that can be cancelled
        // and we were cancelled, don't load the fragment.
        if (!cancelled || !cancellableRequested) {
            // The loading entry is not popped; now playing is pushed above it. This is why the
            // back handling pops a loading entry found beneath NowPlayingFragment.
            showNowPlaying(bundle);
        }
    }

    private void showResetPasswordFragment() {
        replaceFragment(new PasswordResetFragment(), "ResetPasswordFragment");
    }

    /**
     * Shows playback/track load failure toast.
     *
     * @param intent the intent
     */
    private void showLoadFailure(Intent intent) {
        // The message is chosen in this order. An Error extra with a non-empty message wins. If
        // there is no Error extra, the enum extra's name is used unless it is one of the four
        // listed codes. Otherwise the generic load failure text is shown. An Error extra with an
        // empty message falls back to the generic text without consulting the enum.
        String errorMessage = getString(StringResourceIds.load_failure_message);

        if (intent != null) {
            if (intent.hasExtra("com.solrovia.garrabex.ixsavex.extra.error_code") && intent.getSerializableExtra("com.solrovia.garrabex.ixsavex.extra.error_code") != null) {
                Error error = (Error) intent.getSerializableExtra("com.solrovia.garrabex.ixsavex.extra.error_code");
                if (StringUtils.isNotEmpty(error.getErrorMessage())) {
                    errorMessage = error.getErrorMessage();
                }
            } else if (intent.hasExtra("com.solrovia.garrabex.ixsavex.extra.error_code_enum") && intent.getSerializableExtra("com.solrovia.garrabex.ixsavex.extra.error_code_enum") != null) {
                IxsaVexErrorCode errorEnum = (IxsaVexErrorCode) intent.getSerializableExtra("com.solrovia.garrabex.ixsavex.extra.error_code_enum");
                if (errorEnum != IxsaVexErrorCode.LIBCURLE_OPERATION_TIMEDOUT &&
                        errorEnum != IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_UNKNOWN_ERROR &&
                        errorEnum != IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_INVALID_ACTIONS &&
                        errorEnum != IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_INVALID_AUTH) {
                    errorMessage = errorEnum.name();
                }
            }
        }
        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Asynchronous task to log out of Sound Machine user account.
     */
    private void logOut() {
        // LogoutTask shows the spinner before it runs and reports through a logout_success or
        // logout_failed broadcast, which this activity's receiver handles.
        LogoutTask task = new LogoutTask();
        task.execute();
    }

    /**
     * Does nothing unless the extras hold a non-null login_fail_error_code. Bad request, invalid
     * params and invalid auth map to the request error string. Other codes use the Error extra's
     * message, or "" when it is absent. That "" makes handleAutoLoginFailure clear the stored
     * credentials.
     */
    private void handleLoginFail(Bundle extras) {
        String error = "";

        if (extras != null) {
            if(extras.containsKey("com.solrovia.garrabex.ixsavex.extra.login_fail_error_code")){
                IxsaVexErrorCode errorCode = (IxsaVexErrorCode) extras.getSerializable("com.solrovia.garrabex.ixsavex.extra.login_fail_error_code");

                if (errorCode != null) {
                    switch (errorCode) {
                        case GARRABEX_SOUND_MACHINE_BAD_REQUEST:
                        case GARRABEX_SOUND_MACHINE_INVALID_PARAMS:
                        case GARRABEX_SOUND_MACHINE_INVALID_AUTH:
                            error = getString(StringResourceIds.sound_machine_request_error);
                            break;
                        default:
                            if (extras.containsKey("com.solrovia.garrabex.ixsavex.extra.error_code") && extras.getSerializable("com.solrovia.garrabex.ixsavex.extra.error_code") != null) {
                                Error errorObj = (Error) extras.getSerializable("com.solrovia.garrabex.ixsavex.extra.error_code");

                                if (errorObj != null) {
                                    error = errorObj.getErrorMessage();
                                }
                            }
                            break;
                    }
                    handleAutoLoginFailure(error);
                }
            }
        }
    }

    private void showLoginProgress() {
        showLoadingProgress();
    }

    /**
     * Null extras keep the user here on the main menu. Otherwise two sign-in-result broadcasts go
     * out, one under the playback keys carrying the playback type and one under the hardware keys,
     * both with result true. The activity then exits.
     */
    private void handleLoginSuccess(Bundle extras) {
        if (extras == null) {
            showMainMenu();
        } else {
            AbstractPresetFragment.PlaybackType playbackType = (AbstractPresetFragment.PlaybackType) extras.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type");
            Intent loginSuccessIntent = new Intent();
            // Each broadcast reads its username from its own key in the extras, so either one can
            // carry null if the sender set only the other.
            loginSuccessIntent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", extras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username"));
            loginSuccessIntent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result", true);
            loginSuccessIntent.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
            loginSuccessIntent.setAction("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action");
            localBroadcastManager.sendBroadcast(loginSuccessIntent);

            Intent loginSuccessIntentHardware = new Intent();
            loginSuccessIntentHardware.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", extras.getString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username"));
            loginSuccessIntentHardware.putExtra("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_result", true);
            loginSuccessIntentHardware.setAction("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_action");
            localBroadcastManager.sendBroadcast(loginSuccessIntentHardware);
            exitActivity();
        }

    }

    /**
     * Shows playback error toast.
     *
     * @param hiresPlaybackErrorCode error code corresponding to error
     */
    private void showPlaybackError(int hiresPlaybackErrorCode, IxsaVexErrorCode errorEnum, String errorMessage) {
        // topEntryFragmentName stays null when the stack has one entry or none. In that case no
        // loading page is popped and the footer is not restored.
        int entryCount = fragmentManager.getBackStackEntryCount();
        String topEntryFragmentName = null;
        if (entryCount > 1) {
            topEntryFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();

            // Remove the loading dialog if it was visible
            if (topEntryFragmentName.equals("NowPlayingLoadingFragment")) {
                // The pop is queued. The footer check below still uses the name read before the
                // pop.
                fragmentManager.popBackStack();
            }
        }

        // Bring back the footer unless the now playing page is showing
        if ((PlayerFacade.getInstance().isGroupZone(garraBexSession.getActiveZone()) || PlayerFacade.getInstance().isSingleDeviceZone(garraBexSession.getActiveZone())) &&
                topEntryFragmentName != null &&
                !topEntryFragmentName.equals("NowPlayingFragment")) {
            showNowPlayingFooter();
        }

        // Precedence: when there is an SDK error, its message is used, or the generic machine
        // error if the message is empty. Otherwise a resource id other than -1 is looked up. With
        // no enum and a code of -1, no toast is shown.
        String displayText = null;
        if (errorEnum != null) {
            // Show the Ixsavex specific error
            if (StringUtils.isEmpty(errorMessage)) {
                displayText = getResources().getString(StringResourceIds.sound_machine_playback_error);
            } else {
                displayText = errorMessage;
            }
        } else if (hiresPlaybackErrorCode != -1) {
            // The code is used directly as a string resource id. A lookup failure is printed, and
            // the null displayText then suppresses the toast.
            try {
                displayText = getString(hiresPlaybackErrorCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (displayText != null && !isFinishing()) {
            Toast.makeText(this, displayText, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void closeNowPlayingUIIfNeeded() {
        // After the base behaviour, a pop_now_playing_fragment broadcast is sent to this
        // activity's receiver. localBroadcastManager is assigned in onCreate, and the null check
        // skips the broadcast until then.
        super.closeNowPlayingUIIfNeeded();
        if (localBroadcastManager != null) {
            Intent popNowPlayingIntent = new Intent();
            popNowPlayingIntent.setAction("com.solrovia.garrabex.ixsavex.pop_now_playing_fragment");
            localBroadcastManager.sendBroadcast(popNowPlayingIntent);
        }
    }

    @Override
    protected boolean isOptionsEnabled() {
        return true;
    }

    @Override
    protected ApplicationSingleton.MusicServiceType getActiveService() {
        // Identifies this activity to the base class as the IXSAVEX music service.
        return ApplicationSingleton.MusicServiceType.IXSAVEX;
    }

    @Override
    protected String getServiceRootKey() {
        return ApplicationSingleton.getInstance().getActivityClassName(ApplicationSingleton.MusicServiceType.IXSAVEX);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Each launch flag below is reset to false in the stored intent once it is handled, so a
        // later resume does not repeat the action. The flags are handled in this order: error
        // dialog, login result, now playing, then popping now playing.
        Intent creationIntent = getIntent();

        if (creationIntent.getBooleanExtra("IxsaVexLaunchedErrorDialogExternally",
                false)) {
            IxsaVexException exception = (IxsaVexException)creationIntent.getSerializableExtra("com.solrovia.garrabex.sdk.ixsavex.exception");
            // The flag is cleared, and the notifier's stored error dropped, before the dialog is
            // shown.
            creationIntent.putExtra("IxsaVexLaunchedErrorDialogExternally", false);
            IxsaVexErrorNotifier.getInstance().clearError();
            showErrorDialog(exception);
        }

        // Read before the login handling, and reset only after showNowPlayingIfLaunchedExternally
        // runs.
        boolean launchedExternally = creationIntent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false);

        if (creationIntent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally",
                false)) {
            handleLoginResult(creationIntent.getExtras());
            creationIntent.putExtra("com.solrovia.garrabex.extra.login.launched_externally", false);
        }

        if (launchedExternally) {
            showNowPlayingIfLaunchedExternally();
            creationIntent.putExtra("com.solrovia.garrabex.extra.launched_externally", false);
        }

        if (creationIntent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing",
                false)) {
            popNowPlayingFragments();
            creationIntent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false);
        }
    }

    @Override
    public void onBackPressed() {
        // Custom handling applies only with at least two entries. With fewer, the press goes to
        // the superclass.
        int entryCount = fragmentManager.getBackStackEntryCount();
        String topEntryFragmentName;

        if (entryCount > 1) {
            topEntryFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();

            Fragment presentFragment = fragmentManager.findFragmentByTag(topEntryFragmentName);
            boolean done = false;
            // A Toggleable whose isToggled() returns false consumes the press, and nothing is
            // popped.
            if(presentFragment instanceof Toggleable) {
                done = !((Toggleable)presentFragment).isToggled();
            }

            if (done) {
                return;
            }

            // Hides the custom action-bar view, such as a search field, before the fragment goes.
            if (presentFragment instanceof DismissibleToggle) {
                if (((DismissibleToggle) presentFragment).canDismiss() && getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowCustomEnabled(false);
                }
            }
            switch (topEntryFragmentName) {
                // Back from login or from the loading page opens the source browser without
                // finishing. Back from the main menu also finishes this activity.
                case "LoginFragment":
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    return;
                case "NowPlayingLoadingFragment":
                    showNowPlayingFooter();
                    // entryCount is at least 2 here, so the entry below the top exists. If the
                    // entry below is login or the loading progress page, the stack is reset to the
                    // main menu instead of revealing it.
                    FragmentManager.BackStackEntry fsi = fragmentManager.getBackStackEntryAt(entryCount - 2);
                    if ((fsi.getName() != null) && (fsi.getName().equals("LoadingProgressFragment") ||
                            fsi.getName().equals("LoginFragment"))) {
                        clearBackStack();
                        showMainMenu();
                    } else {
                        fragmentManager.popBackStack();
                    }
                    break;
                // Back stack after popping NowPlayingQueueFragment off
                case "NowPlayingQueueFragment":
                    // The queue pop returns early, so the now-playing cleanup loop below does not
                    // run, and the NowPlayingFragment beneath the queue stays visible.
                    fragmentManager.popBackStack();
                    if (fragmentManager.getBackStackEntryCount() >= 1) {
                        String nextVisibleFragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                        fragmentManager.findFragmentByTag(nextVisibleFragmentName);
                    }
                    return;
                case "NowPlayingFragment":
                    showNowPlayingFooter();
                    NowPlayingToggleFragment nowPlayingFragment = (NowPlayingToggleFragment) presentFragment;
                    // A page opened for new playback resets the stack to the main menu. Any other
                    // now-playing page is popped along with a loading entry directly under it.
                    if (nowPlayingFragment != null && nowPlayingFragment.getArguments() != null
                            && nowPlayingFragment.getArguments().getBoolean("com.solrovia.garrabex.ixsavex.extras.is_new_playback", false)) {
                        clearBackStack();
                        showMainMenu();
                    } else {
                        fragmentManager.popBackStack();
                        fragmentManager.executePendingTransactions();

                        // A loading fragment may still be left underneath; pop it too.
                        entryCount = fragmentManager.getBackStackEntryCount();
                        // The stack had at least two entries and one was popped, so at least one
                        // remains for this read.
                        String loadingFragmentName = fragmentManager.getBackStackEntryAt(entryCount - 1).getName();
                        if (loadingFragmentName.equals("NowPlayingLoadingFragment")) {
                            fragmentManager.popBackStack(); // Pop the NowPlayingLoadingFragment
                        }
                    }
                    break;
                case "LoadingProgressFragment":
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    return;
                case "MainMenuFragment":
                    openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                    finish();
                    return;
                default:
                    fragmentManager.popBackStack();
                    break;
            }

            // Runs for the loading, now-playing and default branches. It keeps popping now-playing
            // entries until a screen outside that group, or an empty stack, is on top. For
            // example, [MainMenu, AbsBrowse, NowPlaying, AbsBrowse] becomes [MainMenu, AbsBrowse].
            boolean performPostOps = true;

            while (performPostOps) {
                // Runs queued pops before each read, so every pass sees the real top entry.
                fragmentManager.executePendingTransactions();
                int secondaryLogicEntryCount = fragmentManager.getBackStackEntryCount();

                if (secondaryLogicEntryCount > 0) {
                    String secondFragmentName = fragmentManager.getBackStackEntryAt(secondaryLogicEntryCount - 1).getName();

                    switch (secondFragmentName) {
                        case "NowPlayingFragment":
                        case "NowPlayingLoadingFragment":
                            // Pop any number of NowPlayingFragment or NowPlayingLoadingFragment
                            // fragments that may be sitting on the stack
                            fragmentManager.popBackStack();
                            break;
                        case "NowPlayingQueueFragment":
                            // Always pop two levels of the back stack when the queue view is visible
                            fragmentManager.popBackStack();
                            fragmentManager.popBackStack();
                            break;
                        default:
                            // Any fragment that isn't part of the Now Playing experience ends this loop
                            performPostOps = false;
                            break;
                    }
                }
                // Additionally, if the secondary stack count is still zero, we break out
                // of the loop regardless of anything else.
                if(secondaryLogicEntryCount < 1) {
                    performPostOps = false;
                }
            }

            if (fragmentManager.getBackStackEntryCount() >= 1) {
                String nextVisibleFragmentName = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName();
                fragmentManager.findFragmentByTag(nextVisibleFragmentName);
            }
            return;
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout and toolbar are set before fragment setup, because replaceFragment targets
        // the fragment_container view.
        super.onCreate(savedInstanceState);
        setContentView(ResourceIdsSetOne.activity_sound_machine);

        setupToolbar();

        // These references are assigned before the receiver is registered or any screen is shown,
        // because both use them.
        fragmentManager = getSupportFragmentManager();
        ixsaVexManager = IxsaVex.getInstance();
        garraBexSession = ApplicationSingleton.getInstance();
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        ((IxsaVexApp) viewModel).pendingIntents = new ArrayList<>();

        // Set up the SDK components with the proper Application Context.
        ixsaVexManager.init(this.getApplicationContext());

        // Twenty actions are registered. Every action the receiver's switch handles appears here.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.ixsavex.login_fragment");
        filter.addAction("com.solrovia.garrabex.ixsavex.login_out_fragment");
        filter.addAction("com.solrovia.garrabex.ixsavex.login_progress");
        filter.addAction("com.solrovia.garrabex.ixsavex.login_fail");
        filter.addAction("com.solrovia.garrabex.ixsavex.login_success");
        filter.addAction("com.solrovia.garrabex.ixsavex.log_out");
        filter.addAction("com.solrovia.garrabex.ixsavex.logout_success");
        filter.addAction("com.solrovia.garrabex.ixsavex.logout_failed");
        filter.addAction("com.solrovia.garrabex.ixsavex.common_browse_fragment");
        filter.addAction("com.solrovia.garrabex.ixsavex.alert_dialog_fragment");
        filter.addAction("com.solrovia.garrabex.ixsavex.now_playing_loading_fragment");
        filter.addAction("com.solrovia.garrabex.ixsavex.now_playing_fragment");
        filter.addAction("com.solrovia.garrabex.ixsavex.now_playing_failure");
        filter.addAction("com.solrovia.garrabex.ixsavex.pop_now_playing_fragment");
        filter.addAction("com.solrovia.garrabex.ixsavex.navigate_back_to_main_menu");
        filter.addAction("com.solrovia.garrabex.ixsavex.load_failure_intent_action");
        filter.addAction("com.solrovia.garrabex.ixsavex.schedules_playback_failed");
        filter.addAction("com.solrovia.garrabex.ixsavex.launch_main_menu_fragment");
        filter.addAction("com.solrovia.garrabex.ixsavex.launch_reset_password_fragment");
        filter.addAction("com.solrovia.garrabex.ixsavex.show_saved_preset_dialog");

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // If we aren't resumed, keep track of the events that are coming in so that
                // they can be replayed once the activity resumes.
                if (!resumed) {
                    ((IxsaVexApp) viewModel).pendingIntents.add(intent);
                    return;
                }

                switch (intent.getAction()) {
                    case "com.solrovia.garrabex.ixsavex.log_out":
                        logOut();
                        break;
                    case "com.solrovia.garrabex.ixsavex.logout_success":
                        onLogoutSuccess();
                        break;
                    case "com.solrovia.garrabex.ixsavex.logout_failed":
                        dismissProgressDialog();
                        Toast.makeText(IxsaVexActivity.this, getResources().getString(StringResourceIds.logout_failed_message), Toast.LENGTH_SHORT).show();
                        break;
                    case "com.solrovia.garrabex.ixsavex.login_fragment":
                        // The stack is emptied first, so the login page becomes the only entry.
                        clearBackStack();
                        showLogin(null);
                        break;
                    case "com.solrovia.garrabex.ixsavex.login_progress":
                        showLoginProgress();
                        break;
                    case "com.solrovia.garrabex.ixsavex.login_success":
                        handleLoginSuccess(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.ixsavex.login_out_fragment":
                        showSettingsFragment();
                        break;
                    case "com.solrovia.garrabex.ixsavex.login_fail":
                        handleLoginFail(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.ixsavex.common_browse_fragment":
                        showBrowseFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.ixsavex.alert_dialog_fragment":
                        showAlertDialog(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.ixsavex.now_playing_loading_fragment":
                        showNowPlayingLoading();
                        break;
                    case "com.solrovia.garrabex.ixsavex.now_playing_fragment":
                        showNowPlayingFragment(intent.getExtras());
                        break;
                    case "com.solrovia.garrabex.ixsavex.now_playing_failure":
                        // In this action the error_code extra is an int and error_code_enum
                        // carries a IxsaVexException. showLoadFailure reads the same keys as
                        // an Error and a IxsaVexErrorCode.
                        int hiresPlaybackErrorCode = intent.getIntExtra("com.solrovia.garrabex.ixsavex.extra.error_code", -1);
                        IxsaVexException ixsaVexException = (IxsaVexException) intent.getSerializableExtra("com.solrovia.garrabex.ixsavex.extra.error_code_enum");
                        IxsaVexErrorCode errorEnum = null;
                        String errorMessage = null;
                        if (ixsaVexException != null) {
                            errorEnum = ixsaVexException.getErrorEnum();
                            if(ixsaVexException.getErrors() != null) {
                                errorMessage = ixsaVexException.getErrors().getErrorMessage();
                            }
                        }
                        showPlaybackError(hiresPlaybackErrorCode, errorEnum, errorMessage);
                        break;
                    case "com.solrovia.garrabex.ixsavex.pop_now_playing_fragment":
                        popNowPlayingFragments();
                        break;
                    case "com.solrovia.garrabex.ixsavex.navigate_back_to_main_menu":
                        openSourceBrowser(ActivityTransitions.TransitionType.SLIDE_LEFT);
                        finish();
                        break;
                    case "com.solrovia.garrabex.ixsavex.launch_main_menu_fragment":
                        clearBackStack();
                        showMainMenu();
                        break;
                    case "com.solrovia.garrabex.ixsavex.load_failure_intent_action":
                        showLoadFailure(intent);
                        break;
                    case "com.solrovia.garrabex.ixsavex.schedules_playback_failed":
                        String errorString = intent.getStringExtra("com.solrovia.garrabex.ixsavex.error_message");
                        if (StringUtils.isNotBlank(errorString)) {
                            Toast.makeText(getApplicationContext(), errorString, Toast.LENGTH_SHORT).show();
                        }
                        popNowPlayingFragments();
                        break;
                    case "com.solrovia.garrabex.ixsavex.launch_reset_password_fragment":
                        showResetPasswordFragment();
                        break;
                    case "com.solrovia.garrabex.ixsavex.show_saved_preset_dialog":
                        MediaSource pic = (MediaSource) intent.getSerializableExtra("audio_content_source_enum");
                        String playbackAlbumArtUrl = intent.getStringExtra("album_art_url_string");
                        int serviceIconDrawable = intent.getIntExtra("service_icon_drawable_res",0);
                        String totalTimeFormatted = intent.getStringExtra("title_text_string");
                        String ixsaVexSavePresetUrl = intent.getStringExtra("sub_text_string");
                        showSavePresetDialog( pic, playbackAlbumArtUrl, serviceIconDrawable, totalTimeFormatted, ixsaVexSavePresetUrl);
                        break;
                    default:
                        break;
                }
            }
        };
        // Registered before the first screen is chosen, so broadcasts sent during that setup are
        // already delivered to this receiver.
        localBroadcastManager.registerReceiver(broadcastReceiver, filter);

        Intent launchIntent = getIntent();
        // The primary device and the device list can be null when the launch intent lacks them.
        // Both values are passed to setup unchanged.
        DeviceGroup primaryDevice = (DeviceGroup) launchIntent
                .getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) launchIntent
                .getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
        new StringBuilder().append("onCreate - Remote Takeover - primaryDevice: ").append(primaryDevice)
                .append(", deviceList: ").append(deviceList);
        IxsaVexManager.getInstance().setup(primaryDevice, deviceList);

        // The manager follows the session's active zone. onNewIntent refreshes it.
        ixsaVexManager.setActiveZone(garraBexSession.getActiveZone());

        // On a fresh start, a logged-in user sees the main menu and anyone else sees login, unless
        // the activity was launched with a login result. On a restore, the fragment manager brings
        // back the stack itself and only the logout spinner is rebuilt.
        if (savedInstanceState == null) {
            boolean launching = launchIntent.getBooleanExtra("com.solrovia.garrabex.extra.login.launched_externally", false);

            // Exceptions while choosing the first screen are logged, and the container is left
            // without a pushed fragment.
            try {
                if (!launching) {
                    if (ixsaVexManager.isLoggedIn()) {
                        showMainMenu();
                    } else {
                        showLogin(null);
                    }
                } else {
                    handleLoginResult(launchIntent.getExtras());
                }
            } catch (Exception e) {
                e.getMessage();
                DebugLogger.logException(e);
            }
        } else {
            // getBoolean returns false when the key is absent, which happens whenever
            // onSaveInstanceState held no dialog.
            if (savedInstanceState.getBoolean("com.solrovia.garrabex.ixsavex.extra.logout_progress_dialog")) {
                showLogoutProgress();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The spinner is dismissed so that its window is not left attached to a destroyed
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Unregister ourselves from receiving new broadcast events.
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes the new extras visible to onResumeFragments, which runs after this when
        // the activity resumes. The fragments are not changed here.
        super.onNewIntent(intent);
        // Keep the new intent so that later processing uses it.
        setIntent(intent);

        // The zone and device setup are refreshed in the same way as in onCreate.
        ixsaVexManager.setActiveZone(garraBexSession.getActiveZone());

        DeviceGroup primaryDevice = (DeviceGroup) intent
                .getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device");
        ArrayList<DeviceGroup> deviceList = (ArrayList<DeviceGroup>) intent
                .getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list");
        new StringBuilder().append("onNewIntent - Remote Takeover - primaryDevice: ").append(primaryDevice)
                .append(", deviceList: ").append(deviceList);
        IxsaVexManager.getInstance().setup(primaryDevice, deviceList);
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause, so broadcasts delivered from this point on are
        // queued.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the replay, so re-sent intents are handled rather than queued
        // again.
        resumed = true;
        for (Intent intent : (ArrayList<Intent>) ((IxsaVexApp) viewModel).pendingIntents) {
            // A queued request to show now playing is dropped when the active zone is no longer
            // playing. Instead, a loading page on top is popped and the footer restored.
            if (intent.getAction().equals("com.solrovia.garrabex.ixsavex.now_playing_fragment") &&
                !PlayerFacade.getInstance().isPlaying(garraBexSession.getActiveZone())) {
                popFragmentNamed("NowPlayingLoadingFragment");
                showNowPlayingFooter();
            }
            else {
                // LocalBroadcastManager.sendBroadcast posts the delivery to the main thread. The
                // intent is therefore handled after this loop, and the list is not modified while
                // it is iterated.
                localBroadcastManager.sendBroadcast(intent);
            }
        }
        ((IxsaVexApp)viewModel).pendingIntents.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (progressDialog != null) {
            // Stored only when a dialog is held. onCreate reads the key to decide whether to show
            // the spinner again.
            outState.putBoolean("com.solrovia.garrabex.ixsavex.extra.logout_progress_dialog", progressDialog.isShowing());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected Class getViewModelClass() {
        // The base class creates the view model from this class, which is why viewModel can be
        // cast to IxsaVexApp in this activity.
        return IxsaVexApp.class;
    }

    /**
     * Private logout task.
     */
    private class LogoutTask extends MediumPriorityAsyncTask<Void, Void, IxsaVexErrorCode> {
        @Override
        protected void onPreExecute2() {
            super.onPreExecute2();
            // The spinner appears before the background logout starts.
            showLogoutProgress();
        }

        @Override
        protected IxsaVexErrorCode doInBackground(Void... params) {
            // The success code is returned once logout() returns. onPostExecute turns it into the
            // logout_success action.
            IxsaVexErrorCode errorResult = IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS;
            ixsaVexManager.logout();
            return errorResult;
        }

        @Override
        protected void onPostExecute(IxsaVexErrorCode result) {
            // The result is broadcast rather than handled directly, so it goes through the
            // receiver's resumed check and is queued if the activity is paused.
            Intent logoutIntent = new Intent();

            if (result == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS) {
                logoutIntent.setAction("com.solrovia.garrabex.ixsavex.logout_success");
            } else {
                logoutIntent.setAction("com.solrovia.garrabex.ixsavex.logout_failed");
            }
            localBroadcastManager.sendBroadcast(logoutIntent);
        }
    }

    /**
     * Handles log out success.
     */
    private void onLogoutSuccess() {
        // The order is: dismiss the spinner, empty the stack, then push a bare login page as the
        // only entry.
        dismissProgressDialog();
        clearBackStack();
        showLogin(null);
    }

}
