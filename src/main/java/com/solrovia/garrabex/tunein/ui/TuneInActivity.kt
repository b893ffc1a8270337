/*
 * Hosts the TuneIn browse, search, sign-in, account and now playing screens in one fragment
 * container, and moves between them in response to local broadcasts. A receiver registered in
 * onCreate sends each action to a handler. While the activity is not resumed, incoming intents are
 * stored in the view model and sent again from onResume. Every screen is added through
 * launchCommonFragment, which uses one tag for both the fragment and its back stack entry. The
 * back, failure and pop handlers decide what to remove by reading the name of the top entry.
 * onCreate restores the TuneIn manager and sets up the location permission helper, then opens the
 * location flow, the sign-in screen or the main menu.
 */
package com.solrovia.garrabex.tunein.ui

import account.AccountFragment
import android.Manifest
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import com.solrovia.garrabex.ActivityTransitions
import com.solrovia.garrabex.ApplicationSingleton
import com.solrovia.garrabex.BrandConstants
import com.solrovia.garrabex.LayoutIds
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume
import com.solrovia.garrabex.StringResourceIds
import com.solrovia.garrabex.ViewIds
import com.solrovia.garrabex.sdk.controller.DeviceGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.solrovia.garrabex.sdk.controller.GarraBexController
import com.solrovia.garrabex.sdk.player.MediaSource
import com.solrovia.garrabex.sdk.player.PlaybackError
import com.solrovia.garrabex.sdk.player.PlayerFacade
import com.solrovia.garrabex.sdk.tunein.models.Child
import com.solrovia.garrabex.sdk.tunein.models.TuneInException
import app.ui.ActionCallbacks
import app.ui.DismissibleToggle
import app.ui.RuntimePermissionsHelper
import app.ui.SearchableFragment
import app.ui.Toggleable
import app.tunein.login.TuneInLoginFragment
import app.tunein.login.TuneInWebLoginFragment
import app.tunein.presets.TuneInBrowseFragment
import nowplaying.NowPlayingLoadingFragment
import nowplaying.NowPlayingPodcastFragment
import nowplaying.NowPlayingStationsFragment
import app.preset.ui2.AlbumArtDialogFragment
import app.tunein.search.TuneInSearchFragment
import app.tunein.StationChangeNotifier
import app.tunein.TuneInErrorCode
import app.tunein.TuneInManager
import tunein.viewmodel.TuneInViewModel

/**
 * The activity passes itself to RuntimePermissionsHelper in two argument positions. onDataChanged,
 * onBindActions and onUnbindActions are the callbacks it overrides to react to that helper's
 * outcomes.
 */
class TuneInActivity : GarraBexAppCompatActivityWithMasterVolume(),
    ActionCallbacks {

    /**
     * This flag is true only between onResume and onPause. The local receiver reads it to choose
     * between handling an intent now and queueing it for replay.
     */
    private var resumed = false
    /**
     * At most one dialog is kept here. handleShowProgressIntent dismisses the old one before it
     * creates a new one, and the field is null whenever no dialog has been created or the last one
     * was dismissed.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * This is assigned in onCreate just before it is registered with the local broadcast manager,
     * and onDestroy unregisters it.
     */
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * This is created in onCreate only when the manager restores a session or the intent carries
     * the preset sign-in username key. In every other case it stays uninitialized, which is why
     * locationReceiver, onDestroy and onSaveInstanceState check isInitialized before they use it.
     */
    private lateinit var runtimePermissionsHelper: RuntimePermissionsHelper
    /**
     * This application-wide singleton is read here only for getCurrentZone(). The zone it returns
     * is passed to PlayerFacade and to the device lookup.
     */
    private val garraBexController: ApplicationSingleton by lazy {
        ApplicationSingleton.getInstance()
    }
    /**
     * This is the shared TuneIn manager singleton. It holds authentication, the selected child,
     * the session id and the device list that this activity updates.
     */
    private val tuneInManager: TuneInManager by lazy {
        TuneInManager.getInstance()
    }
    /**
     * This returns supportFragmentManager when first read. All back stack inspection and screen
     * changes in this class go through it.
     */
    private val lazyFragmentManager: FragmentManager by lazy {
        supportFragmentManager
    }
    /**
     * ViewModelProvider(this) gives an instance that lives as long as the activity scope. onCreate
     * still replaces its pending intent list with a new empty one, so queued intents do not
     * outlast a recreation.
     */
    private val viewModel: TuneInViewModel by lazy {
        ViewModelProvider(this).get(TuneInViewModel::class.java)
    }

    companion object {

        /**
         * This maps a playback error to a string resource id. FILE_SIZE_TOO_SMALL and
         * AUDIO_DURATION_TOO_SHORT share one message. A null error, or any value not listed, falls
         * through to error_unknown.
         */
        fun getErrorMessageRes(
            error: PlaybackError?
        ): Int {
            return when (error) {
                PlaybackError.FILE_SIZE_TOO_SMALL, PlaybackError.AUDIO_DURATION_TOO_SHORT -> StringResourceIds.error_audio_too_short
                PlaybackError.SAMPLE_RATE_NOT_SUPPORTED -> StringResourceIds.error_sample_rate_not_supported
                PlaybackError.BIT_DEPTH_NOT_SUPPORTED -> StringResourceIds.error_bit_depth_not_supported
                PlaybackError.NUMBER_OF_CHANNELS_NOT_SUPPORTED -> StringResourceIds.error_channel_count_not_supported
                PlaybackError.UNKNOWN_FILE_FORMAT -> StringResourceIds.error_unknown_file_format
                PlaybackError.UNSUPPORTED_FILE_FORMAT -> StringResourceIds.error_unsupported_file_format
                PlaybackError.COULD_NOT_CONNECT_TO_STREAMING_SERVER -> StringResourceIds.error_cannot_connect_to_server
                PlaybackError.INVALID_URL -> StringResourceIds.playback_error
                PlaybackError.ERROR_IN_CHECKTYPE -> StringResourceIds.tunein_playback_error
                else -> StringResourceIds.error_unknown
            }
        }

        /**
         * Only keyCode decides the result. Search and back return true, so the progress dialog's
         * key listener consumes them. Together with setCancelable(false), this keeps the spinner
         * open until code dismisses it.
         */
        private fun isBlockingKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
            return when (keyCode) {
                KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_BACK -> true
                else -> false
            }
        }
    }

    /**
     * This returns true unconditionally, so ensureSpeakerScreen in onCreate runs with the speaker
     * screen enabled.
     */
    override fun isSpeakerScreenEnabled(): Boolean {
        return true
    }

    /**
     * This always reports TuneIn as the active service, whatever screen is on top.
     */
    override fun getActiveService(): ApplicationSingleton.MusicServiceType {
        return ApplicationSingleton.MusicServiceType.TUNEIN
    }

    /**
     * This looks up the stored user name for the TuneIn service type. It returns null when the
     * singleton has none.
     */
    fun getMusicServiceUsername(): String? {
        return ApplicationSingleton.getInstance().getMediaServiceUserNameForService(ApplicationSingleton.MusicServiceType.TUNEIN)
    }

    /**
     * Three boolean extras on the current intent are handled in a fixed order: the external error
     * dialog, the external launch, then the request to pop now playing. Each flag is written back
     * as false after it is acted on. A later call on the same intent, for example after
     * onNewIntent replaces it, therefore does not repeat the action.
     */
    override fun handleLaunchIntent() {
        super.handleLaunchIntent()

        val intent = intent
        val launchedExternally = intent.getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false)
        if (intent.getBooleanExtra("TuneInLaunchedErrorDialogExternally", false)) {
            // The enum can be null when the extra is missing. launchErrorDialog accepts that and
            // builds a general error dialog with no message.
            val error = intent.getSerializableExtra("com.solrovia.garrabex.sdk.tunein.error_enum") as TuneInErrorCode?
            intent.putExtra("TuneInLaunchedErrorDialogExternally", false)
            StationChangeNotifier.getInstance().clear()

            // For a playback error, the now playing and loading screens are removed first, so the
            // error dialog does not sit over a screen that cannot play.
            if (error == TuneInErrorCode.PLAYBACK_ERROR) {
                handlePopNowPlayingFragmentIntent()
            }
            launchErrorDialog(error)
        }

        if (launchedExternally) {
            intent.putExtra("com.solrovia.garrabex.extra.launched_externally", false)
            // Any open alert dialog is dismissed first. After that, the screen on top is switched
            // to the now playing view that matches the zone's current source.
            handleNowPlayingStatus()
            switchFragmentOnTopFromServiceToDevice()
        }

        if (intent.getBooleanExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)) {
            handlePopNowPlayingFragmentIntent()
            intent.putExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_pop_now_playing", false)
        }
    }

    /**
     * Nothing happens unless the manager is authenticated and has a selected child with a type.
     * "Topic" and "AudioClip" look up the podcast tag, and every other type looks up the stations
     * tag. In both cases as? gives null when the fragment found is not a
     * NowPlayingStationsFragment, and then nothing is refreshed.
     */
    fun onControllerPlaybackItemChanged() {
        if (tuneInManager.isAuthenticated()) {
            val child: Child = tuneInManager.getSelectedChild() ?: return
            val type = child.type ?: return
            val currentFragment: NowPlayingStationsFragment? = when (type) {
                "Topic", "AudioClip" -> {
                    (supportFragmentManager.findFragmentByTag("com.solrovia.garrabex.tunein.now_playing_podcast_fragment") as? NowPlayingStationsFragment)
                }
                else -> {
                    // default to station.
                    (supportFragmentManager.findFragmentByTag("com.solrovia.garrabex.tunein.now_playing_stations_fragment") as? NowPlayingStationsFragment)
                }
            }

            // The screen is refreshed only when it is visible.
            if (currentFragment?.isVisible == true) {
                currentFragment.refreshNowPlaying()
            }
        }
    }

    /**
     * The login code from the extras goes to the sign-in screen with
     * shouldShowProgressOnOAuthCancel set to true. When the extras are null, a null code is
     * passed.
     */
    private fun handleLoginSuccessIntent(extras: Bundle?) {
        launchSignInFragment(extras?.getString("TUNEIN_LOGIN_CODE"), false, true)
    }

    /**
     * This receives the system provider-change broadcast, not a local one. matches() needs the
     * whole action to fit the pattern. It forwards a local location_enabled intent only when the
     * permission helper exists, its permissions are held, and location services are on.
     */
    private val locationReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action: String? = intent.action
            if (action != null && Regex("android.location.PROVIDERS_CHANGED").matches(action)) {
                if (::runtimePermissionsHelper.isInitialized
                    && runtimePermissionsHelper.hasPermissions()
                    && ApplicationSingleton.getInstance().isLocationServiceEnabled()
                ) {
                    val locationEnabled = Intent()
                    locationEnabled.action = "com.solrovia.garrabex.tunein.location_enabled"
                    localBroadcastManager.sendBroadcast(locationEnabled)
                }
            }
        }
    }

    /**
     * The web login screen gets the tag "tunein.WebLoginFragment". clearTunedInLoginFragment pops
     * exactly that tag when it is on top.
     */
    private fun handleLaunchLoginIntent() {
        val loginFragment: Fragment = TuneInWebLoginFragment()
        launchCommonFragment(loginFragment, "tunein.WebLoginFragment")
    }

    /**
     * Any alert dialog, such as the location settings prompt, is dismissed before the permission
     * and location flow runs again.
     */
    private fun handleLocationEnabledIntent() {
        handleNowPlayingStatus()
        handlePermissionsGrantedIntent()
    }

    private fun handleNowPlayingFailureIntent(errorCodeResId: Int, errorCode: TuneInErrorCode?) {
        // The top entry is examined only when there are at least two entries. currentTag keeps the
        // name read before popBackStackImmediate(), and the check below uses that name.
        val backStackNumber = lazyFragmentManager.backStackEntryCount
        var currentTag: String? = null
        if (backStackNumber > 1) {
            val second: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(backStackNumber - 1)
            currentTag = second.name
            if (currentTag == "com.solrovia.garrabex.tunein.now_playing_loading_fragment") {
                // popBackStack only queues the pop. The back stack seen by the rest of this method
                // is therefore unchanged, and the footer check below still uses the tag read
                // before the pop.
                lazyFragmentManager.popBackStack()
            }
        }

        // && binds tighter than ||. The footer shows when the zone is inactive, or when it is
        // playing and the top tag read earlier is not one of the two now playing screens. Example:
        // zone active, playing, loading screen on top, so the footer shows.
        if (!PlayerFacade.getInstance().isZoneActive(garraBexController.getCurrentZone())
            || PlayerFacade.getInstance().isPlaying(garraBexController.getCurrentZone()) && currentTag != null
            && currentTag != "com.solrovia.garrabex.tunein.now_playing_podcast_fragment"
            && currentTag != "com.solrovia.garrabex.tunein.now_playing_stations_fragment"
        ) {
            showNowPlayingFooter()
        }
        // A non-null error enum takes precedence and gives the generic TuneIn playback message.
        // Otherwise a resource id other than -1 is looked up. The receiver passes 0 when the extra
        // is missing; 0 is not -1, so a lookup is attempted. A failed lookup is caught and leaves
        // the message null, so no toast appears.
        var errorCodeMessage: String? = null
        if (errorCode != null) {
            errorCodeMessage = "" + resources.getString(StringResourceIds.tunein_playback_error)
        } else if (errorCodeResId != -1) {
            try {
                errorCodeMessage = getString(errorCodeResId)
            } catch (e1: Exception) {
                e1.printStackTrace()
            }
        }
        // The toast is skipped while the activity is finishing, and when neither the enum nor the
        // resource id produced a message.
        if (errorCodeMessage != null && !isFinishing) {
            Toast.makeText(this@TuneInActivity, errorCodeMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun handlePopNowPlayingFragmentIntent() {
        // The count is read again before the second check because the top entry may have changed
        // after popBackStack(). This lets a loading screen that sits under a now playing screen be handled
        // in the same call.
        var indexCount = lazyFragmentManager.backStackEntryCount
        if (indexCount > 0) {
            var secondFragment: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(indexCount - 1)
            val secondTag = secondFragment.name
            if (secondTag == "com.solrovia.garrabex.tunein.now_playing_stations_fragment"
                || secondTag == "com.solrovia.garrabex.tunein.now_playing_podcast_fragment"
            ) {
                // popBackStackImmediate runs synchronously, so the count read again just below
                // already reflects this pop. Example: [menu, loading, stations] loses stations
                // here and loading in the second check, which leaves [menu].
                lazyFragmentManager.popBackStackImmediate()
            }
            indexCount = lazyFragmentManager.backStackEntryCount
            if (indexCount > 0) {
                secondFragment = lazyFragmentManager.getBackStackEntryAt(indexCount - 1)
                if (secondFragment.name == "com.solrovia.garrabex.tunein.now_playing_loading_fragment") {
                    lazyFragmentManager.popBackStackImmediate()
                }
            }
        }
    }

    /**
     * This pops the web login screen only when it is the top entry. Any copy deeper in the stack
     * stays.
     */
    private fun clearTunedInLoginFragment() {
        val indexCount = lazyFragmentManager.backStackEntryCount
        if (indexCount > 0) {
            val secondFragment: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(indexCount - 1)
            val secondTag = secondFragment.name
            if (secondTag == "tunein.WebLoginFragment") {
                lazyFragmentManager.popBackStackImmediate()
            }
        }
    }

    private fun handleAccountIntent() {
        // Launch Account fragment
        val launchedFragment: Fragment = AccountFragment()
        // The tag "tunein.Account" also becomes the back stack entry name, which backPressed
        // matches in its general branch.
        launchCommonFragment(launchedFragment, "tunein.Account")
    }

    /**
     * Before the replace, a top fragment that is a DismissibleToggle and can be dismissed has its
     * action bar search view unfocused and its custom view hidden. This keeps the search bar from
     * staying on screen over the new fragment. commit() is asynchronous, so the new entry is not
     * visible in backStackEntryCount until the transaction runs.
     */
    private fun launchCommonFragment(fragment: Fragment, tag: String) {
        val indexCount = lazyFragmentManager.backStackEntryCount
        if (indexCount > 0) {
            val lastFragment: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(indexCount - 1)
            val currentTag = lastFragment.name
            val currentFragment = lazyFragmentManager.findFragmentByTag(currentTag)
            if (currentFragment is DismissibleToggle && currentFragment.canDismiss() && supportActionBar != null) {
                val searchView = supportActionBar?.customView
                val viewAsSearchView: SearchView? = if (searchView is SearchView) searchView else null
                viewAsSearchView?.clearFocus()
                supportActionBar?.setDisplayShowCustomEnabled(false)
            }
        }
        val ft = lazyFragmentManager.beginTransaction()
        // Custom slide animations are set on the transaction first. setTransition(TRANSIT_NONE)
        // further down only clears the standard transition style.
        ActivityTransitions.setTransition(ft, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT)
        // The same tag is passed to replace() and addToBackStack(). The rest of this class finds screens by comparing
        // back stack entry names with these tag strings, so the two must stay equal.
        ft.replace(ViewIds.tunein_fragment_container, fragment, tag)
        ft.addToBackStack(tag)
        ft.setTransition(FragmentTransaction.TRANSIT_NONE)
        ft.commit()
    }

    private fun clearFragmentBackStack() {
        // popBackStack is called only when there is at least one entry. With an empty stack nothing is done.
        if (lazyFragmentManager.backStackEntryCount > 0) {
            lazyFragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    /**
     * With null extras and a non-empty stack, the stack is cleared, so the browse screen becomes
     * the only entry. With extras, as from the launch_common_fragment broadcast, a new browse
     * screen is pushed on top of whatever is there.
     */
    private fun launchMainMenu(extras: Bundle?) {
        if (lazyFragmentManager.backStackEntryCount > 0 && extras == null) {
            val backStackNumber = lazyFragmentManager.backStackEntryCount
            // The toggled-search check runs only when there are at least two entries. With a
            // single entry the action bar is left as it is before the clear.
            if (backStackNumber > 1) {
                val second: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(backStackNumber - 1)
                val secondTag = second.name
                val secondFragment = lazyFragmentManager.findFragmentByTag(secondTag)
                if (secondFragment is DismissibleToggle && secondFragment.isToggled() && supportActionBar != null) {
                    supportActionBar?.setDisplayShowCustomEnabled(false)
                }
            }
            clearFragmentBackStack()
        }
        val mainMenuFragment = TuneInBrowseFragment()
        // The extras may be null, in which case the browse fragment has no arguments.
        mainMenuFragment.setArguments(extras)
        launchCommonFragment(mainMenuFragment, "com.solrovia.garrabex.tunein.main_menu_fragment")
    }

    private fun launchPodcastPlayback() {
        launchCommonFragment(NowPlayingPodcastFragment(), "com.solrovia.garrabex.tunein.now_playing_podcast_fragment")
        // The footer is hidden because the full now playing screen replaces it. backPressed shows
        // the footer again when this entry is popped.
        hideNowPlayingFooter()
    }

    private fun launchStationsPlayback() {
        launchCommonFragment(NowPlayingStationsFragment(), "com.solrovia.garrabex.tunein.now_playing_stations_fragment")
        // This works the same way as launchPodcastPlayback, but for a station, under the stations
        // tag that the back and pop handlers check.
        hideNowPlayingFooter()
    }

    private fun launchSearchFragment(extras: Bundle?) {
        val launchedFragment: Fragment = TuneInSearchFragment()
        launchedFragment.setArguments(extras)
        launchCommonFragment(launchedFragment, "com.solrovia.garrabex.tunein.search_fragment")
    }

    /**
     * With an empty back stack nothing happens, and no search screen is opened. When the top
     * fragment is already a search screen, only the query string is handed to it, so no second
     * search entry is stacked.
     */
    private fun handleLaunchSearchIntent(extras: Bundle?) {
        val indexCount = lazyFragmentManager.backStackEntryCount
        if (indexCount > 0) {
            val lastFragment: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(indexCount - 1)
            val currentTag = lastFragment.name
            val currentFragment = lazyFragmentManager.findFragmentByTag(currentTag)
            if (currentFragment is TuneInSearchFragment) {
                // Reuse the search screen that is already on top
                currentFragment.onStringReceived(extras?.getString("com.solrovia.garrabex.tunein.extras.search_query"))
            } else {
                launchSearchFragment(extras)
            }
        }
    }

    private fun launchSignInFragment(
        tuneInLoginCode: String?,
        shouldCheckLoggedInOnOAuthCancel: Boolean,
        shouldShowProgressOnOAuthCancel: Boolean = false
    ) {
        // A web login screen on top is popped first, so the native sign-in screen never sits above
        // it.
        clearTunedInLoginFragment()
        val arguments = Bundle()
        // When the activity's intent carries the preset sign-in username key, all of its extras
        // are copied into the arguments and marked as launched externally.
        if (intent.extras != null && intent.extras!!.containsKey("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username")) {
            arguments.putAll(intent.extras!!)
            arguments.putBoolean("com.solrovia.garrabex.extra.login.launched_externally", true)
        }
        arguments.putString("TUNEIN_SIGN_IN_CODE", tuneInLoginCode)
        arguments.putBoolean("TUNEIN_SHOULD_CHECK_LOGGED_IN",
                shouldCheckLoggedInOnOAuthCancel)
        arguments.putBoolean("TUNEIN_SHOULD_SHOW_PROGRESS",
                shouldShowProgressOnOAuthCancel)

        // If an instance for Sign In fragment, update its data and return.
        val signInFragment = supportFragmentManager.findFragmentByTag("tunein.SignInFragment")
        // An existing sign-in fragment is reused. Its arguments are replaced and onResume() is
        // called directly so it reads them again, instead of adding a second copy to the stack.
        if (signInFragment != null) {
            signInFragment.setArguments(arguments)
            signInFragment.onResume()
        } else {
            val launchedFragment: Fragment = TuneInLoginFragment()
            launchedFragment.setArguments(arguments)
            launchCommonFragment(launchedFragment, "tunein.SignInFragment")
        }
    }

    /**
     * Any previous dialog is dismissed and dropped first, so repeated show requests leave exactly
     * one spinner. No new dialog is created while the activity is finishing, and the field then
     * stays null.
     */
    private fun handleShowProgressIntent() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        progressDialog = null
        if (!isFinishing) {
            progressDialog = ProgressDialog(this@TuneInActivity).apply {
                setMessage(getString(StringResourceIds.loading))
                setProgressStyle(ProgressDialog.STYLE_SPINNER)
                setCancelable(false)
                setOnKeyListener(
                        DialogInterface.OnKeyListener { dialog, keyCode, event ->
                            isBlockingKey(dialog, keyCode, event)
                        }
                )
            }
            progressDialog!!.show()
        }
    }

    /**
     * The argument keys are the same ones the show_saved_preset_dialog broadcast carries. The
     * receiver supplies empty strings for missing text, so every string argument is non-null.
     */
    private fun launchShowSavePresetDialogFragment(audioSource: MediaSource,
                                                   albumArtUrl: String,
                                                   serviceLogoResId: Int,
                                                   titleText: String,
                                                   subText: String) {
        val showSavePresetActionSheetDialog = AlbumArtDialogFragment()
        val showSavePresetActionSheetDialogArguments = Bundle()
        showSavePresetActionSheetDialogArguments.putSerializable(
                "audio_content_source_enum", audioSource
        )
        showSavePresetActionSheetDialogArguments.putString(
                "album_art_url_string",
                albumArtUrl
        )
        showSavePresetActionSheetDialogArguments.putInt(
                "service_icon_drawable_res",
                serviceLogoResId
        )
        showSavePresetActionSheetDialogArguments.putString(
                "title_text_string",
                titleText
        )
        showSavePresetActionSheetDialogArguments.putString(
                "sub_text_string",
                subText
        )
        showSavePresetActionSheetDialog.setArguments(showSavePresetActionSheetDialogArguments)
        showSavePresetActionSheetDialog.show(
                lazyFragmentManager,
                "tunein.SavePresetDialogFragment"
        )
    }

    /**
     * Instead of opening the dialog directly, this sends launch_alert_dialog to this activity's
     * own receiver. The receiver calls launchAlertDialogFragment, or queues the request while
     * paused. The SETTINGS_DIALOG task tells the alert fragment which action its buttons run.
     */
    private fun launchSettingsDialog() {
        val alertDialogLaunchIntent = Intent("com.solrovia.garrabex.tunein.launch_alert_dialog").apply {
            putExtra("alert_dialog_title", getString(StringResourceIds.location_services_title))
            putExtra("alert_dialog_message", getString(StringResourceIds.location_services_message))
            putExtra("alert_dialog_positive_button_text", getString(StringResourceIds.settings))
            putExtra("alert_dialog_negative_button_text", getString(StringResourceIds.cancel))
            putExtra(
                    "alert_dialog_taskenum",
                    TuneInAlertDialogFragment.AlertType.SETTINGS_DIALOG
            )
        }
        localBroadcastManager.sendBroadcast(alertDialogLaunchIntent)
    }

    /**
     * There are three outcomes. Missing permissions open the sign-in screen with the progress flag
     * set. Disabled location services open the settings dialog. Otherwise a location request
     * starts, and its callback initializes the manager and broadcasts location_received, which the
     * receiver turns into a sign-in launch.
     */
    private fun handlePermissionsGrantedIntent() {
        if (!runtimePermissionsHelper.checkPermissions(
                StringResourceIds.location_permission_message
            )
        ) {
            launchSignInFragment(null, false, true)
            return
        }
        if (!ApplicationSingleton.getInstance().isLocationServiceEnabled()) {
            launchSettingsDialog()
            return
        }
        ApplicationSingleton.getInstance().requestLocation(
            applicationContext,
            "com.solrovia.garrabex.tunein.ui.TuneInActivity.location_request",
            object : ApplicationSingleton.LocationListener {
                override fun onLocationReceived(location: Location?) {
                    // The coordinates become "latitude,longitude". For example, 52.37 and 4.89
                    // give "52.37,4.89". A null location gives an empty string, and initialization
                    // still goes ahead.
                    val latitudeLongitude = if (location != null) {
                        val longitude = location.longitude
                        "${location.latitude},$longitude"
                    } else {
                        ""
                    }
                    // A non-null device id is required here: !! throws if the controller returns
                    // null.
                    val deviceId = GarraBexController.getInstance().getDeviceId()
                    tuneInManager.initialize(
                        latitudeLongitude,
                        "8711491",
                        deviceId!!,
                        tuneInManager.getPartnerId(BrandConstants.brand)
                    )
                    val locationReceived = Intent()
                    locationReceived.action = "com.solrovia.garrabex.tunein.location_received"
                    localBroadcastManager.sendBroadcast(locationReceived)
                }

                // Failure is treated like a null location, so the manager is initialized without
                // coordinates and location_received is still broadcast.
                fun onLocationFailed() {
                    onLocationReceived(null)
                }
            })
    }

    /**
     * Dismisses the alert dialog fragment if it is showing
     */
    private fun handleNowPlayingStatus() {
        // Only dialogs shown under the alert_dialog_fragment tag are found here. Error dialogs use
        // "ErrorDialog" tags and stay open.
        val alertDialog = lazyFragmentManager
            .findFragmentByTag("com.solrovia.garrabex.tunein.alert_dialog_fragment") as TuneInAlertDialogFragment?
        alertDialog?.dismiss()
    }

    /**
     * Shows the now playing screen that matches the current audio content source
     */
    private fun switchFragmentOnTopFromServiceToDevice() {
        // With an empty stack nothing is launched. A podcast source with something other than the
        // podcast screen on top pushes the podcast screen. A station source works the same way
        // with the stations screen. Any other source leaves the stack unchanged.
        val indexCount = lazyFragmentManager.backStackEntryCount
        if (indexCount > 0) {
            val lastFragment: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(indexCount - 1)
            val currentTag = lastFragment.name
            val audioContentSource = PlayerFacade.getInstance().getSource(garraBexController.getCurrentZone())
            if (audioContentSource == MediaSource.TUNEIN_PODCAST
                && currentTag != "com.solrovia.garrabex.tunein.now_playing_podcast_fragment"
            ) {
                launchPodcastPlayback()
            } else if (audioContentSource == MediaSource.TUNEIN_STATION
                && currentTag != "com.solrovia.garrabex.tunein.now_playing_stations_fragment"
            ) {
                launchStationsPlayback()
            }
        }
    }

    /**
     * Something is removed only when there are at least two entries and the top one is a toggled
     * DismissibleToggle. Its search bar is unfocused and hidden, and then it is popped
     * asynchronously.
     */
    private fun handleGeneralErrorIntent() {
        val backStackNumber = lazyFragmentManager.backStackEntryCount
        if (backStackNumber > 1) {
            val second: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(backStackNumber - 1)
            val secondTag = second.name
            val secondFragment = lazyFragmentManager.findFragmentByTag(secondTag)
            if (secondFragment is DismissibleToggle && secondFragment.isToggled()) {
                if (supportActionBar != null) {
                    val searchView = supportActionBar?.customView
                    val viewAsSearchView: SearchView? =
                        if (searchView is SearchView) searchView else null
                    viewAsSearchView?.clearFocus()
                    supportActionBar?.setDisplayShowCustomEnabled(false)
                }
                lazyFragmentManager.popBackStack()
            }
        }
    }

    /**
     * Without extras, the fragment shows with no arguments. It cannot be cancelled, and its tag is
     * the one handleNowPlayingStatus looks up to dismiss it.
     */
    private fun launchAlertDialogFragment(extras: Bundle?) {
        val alertDialog = TuneInAlertDialogFragment()
        if (extras != null) {
            alertDialog.setArguments(extras)
        }
        alertDialog.setCancelable(false)
        alertDialog.show(lazyFragmentManager, "com.solrovia.garrabex.tunein.alert_dialog_fragment")
    }

    private fun launchErrorDialog(errorCode: TuneInErrorCode?) {
        // The tag includes the error code, so only one dialog per code can be open, while dialogs
        // for different codes can stack. A null code gives the tag "ErrorDialognull" and a null
        // message.
        if (lazyFragmentManager.findFragmentByTag("ErrorDialog$errorCode") == null) {
            val errorDialog = TuneInAlertDialogFragment()
            val arguments = Bundle()
            var title = getString(StringResourceIds.error)
            // The default message is the enum name. The cases below replace it. Example:
            // OPERATION_TIMED_OUT keeps the generic title, gets the timed-out message and keeps
            // the GENERAL_ERROR task.
            var message: String? = errorCode?.name
            arguments.putSerializable("alert_dialog_taskenum", TuneInAlertDialogFragment.AlertType.GENERAL_ERROR)
            when (errorCode) {
                TuneInErrorCode.PARTNER_NOT_SUPPORTED -> {
                    title = getString(StringResourceIds.partner_not_supported_title)
                    message = getString(StringResourceIds.partner_not_supported_message)
                    arguments.putSerializable(
                        "alert_dialog_taskenum",
                        TuneInAlertDialogFragment.AlertType.PARTNER_NOT_SUPPORTED
                    )
                }
                TuneInErrorCode.OPERATION_TIMED_OUT -> {
                    message = resources.getString(StringResourceIds.operation_timed_out)
                }
                TuneInErrorCode.PLAYBACK_ERROR -> {
                    title = getString(StringResourceIds.playback_error)
                    message = getString(StringResourceIds.playback_error_message)
                }
                else -> {
                    // Keep the general error
                }
            }
            arguments.putString("alert_dialog_title", title)
            arguments.putString("alert_dialog_message", message)
            arguments.putString("alert_dialog_positive_button_text", getString(StringResourceIds.ok))
            errorDialog.setArguments(arguments)
            errorDialog.setCancelable(false)
            errorDialog.show(lazyFragmentManager, "ErrorDialog$errorCode")
        }
    }

    /**
     * Any open alert dialog is dismissed before the station or podcast now playing screen is
     * pushed.
     */
    private fun launchNowPlayingContent(isStation: Boolean) {
        handleNowPlayingStatus()
        if (isStation) {
            launchStationsPlayback()
        } else {
            launchPodcastPlayback()
        }
    }

    /**
     * The loading screen is pushed only when the stack has at least two entries and loading is not
     * already on top, so repeated requests do not stack copies. executePendingTransactions applies
     * the commit at once, so the next back stack read sees the loading entry.
     */
    private fun launchNowPlayingLoading() {
        val backStackNumber = lazyFragmentManager.backStackEntryCount
        if (backStackNumber > 1) {
            val top: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(backStackNumber - 1)
            if (top.name != "com.solrovia.garrabex.tunein.now_playing_loading_fragment") {
                hideNowPlayingFooter()
                launchCommonFragment(NowPlayingLoadingFragment(), "com.solrovia.garrabex.tunein.now_playing_loading_fragment")
                lazyFragmentManager.executePendingTransactions()
            }
        }
    }

    /**
     * With one entry or none, the default back handling runs. Otherwise the top fragment is
     * inspected: a non-search Toggleable that is not toggled gets nothing popped and the method
     * returns at once. A toggled DismissibleToggle has its search bar hidden before the pops.
     */
    private fun backPressed() {
        val backStackNumber = lazyFragmentManager.backStackEntryCount
        if (backStackNumber > 1) {
            val topFragment: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(backStackNumber - 1)
            val topTag = topFragment.name
            val topFragmentTransaction = lazyFragmentManager.findFragmentByTag(topTag)

            // Let the fragment consume the back press
            if (topFragmentTransaction is Toggleable && topFragmentTransaction !is SearchableFragment) {
                if (!topFragmentTransaction.isToggled()) {
                    return
                }
            }
            // The progress display on a stations screen is turned off before the screen is
            // removed.
            if (topFragmentTransaction is NowPlayingStationsFragment) {
                topFragmentTransaction.setProgressEnabled(false)
            }

            if (topFragmentTransaction is DismissibleToggle
                && topFragmentTransaction.isToggled()
            ) {
                if (supportActionBar != null) {
                    val searchView = supportActionBar?.customView
                    searchView?.clearFocus()
                    supportActionBar?.setDisplayShowCustomEnabled(false)
                }
            }
            if (topTag != null) {
                when (topTag) {
                    "com.solrovia.garrabex.tunein.now_playing_loading_fragment" -> {
                        showNowPlayingFooter()
                        lazyFragmentManager.popBackStackImmediate()
                    }
                    "com.solrovia.garrabex.tunein.now_playing_podcast_fragment",
                    "com.solrovia.garrabex.tunein.now_playing_stations_fragment" -> {
                        // Because the method started with more than one entry, at least one
                        // remains after this pop, so the index read below is valid. Example:
                        // [menu, loading, stations] pops stations, then loading.
                        showNowPlayingFooter()
                        lazyFragmentManager.popBackStackImmediate()

                        // Pop the loading fragment
                        val next = lazyFragmentManager.backStackEntryCount
                        val nextFragment: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(next - 1)
                        if (nextFragment.name == "com.solrovia.garrabex.tunein.now_playing_loading_fragment") {
                            lazyFragmentManager.popBackStackImmediate()
                        }
                    }
                    else -> {
                        lazyFragmentManager.popBackStackImmediate()
                    }
                }
            } else {
                lazyFragmentManager.popBackStackImmediate()
            }
            // Pop any now playing screens left on top
            var nextTag: String?
            do {
                val next = lazyFragmentManager.backStackEntryCount
                val nextFragment: FragmentManager.BackStackEntry = lazyFragmentManager.getBackStackEntryAt(next - 1)
                nextTag = nextFragment.name
                if (nextTag == "com.solrovia.garrabex.tunein.now_playing_loading_fragment"
                    || nextTag == "com.solrovia.garrabex.tunein.now_playing_podcast_fragment"
                    || nextTag == "com.solrovia.garrabex.tunein.now_playing_stations_fragment"
                ) {
                    lazyFragmentManager.popBackStackImmediate()
                } else {
                    break
                }
            } while (lazyFragmentManager.backStackEntryCount > 0)
            if (lazyFragmentManager.backStackEntryCount >= 1) {
                val nextNextFragment: FragmentManager.BackStackEntry =
                    lazyFragmentManager.getBackStackEntryAt(lazyFragmentManager.backStackEntryCount - 1)
                lazyFragmentManager.findFragmentByTag(nextNextFragment.name)
            }
        } else {
            super.onBackPressed()
        }
    }

    /**
     * All back handling goes through backPressed, which calls super.onBackPressed only when at
     * most one entry is on the stack.
     */
    override fun onBackPressed() {
        backPressed()
    }

    /**
     * The permissions_granted broadcast reaches this activity's own receiver, which runs
     * handlePermissionsGrantedIntent, or queues it while paused.
     */
    override fun onDataChanged() {
        // Callback for runtime permissions granted
        val permissionsGranted = Intent("com.solrovia.garrabex.tunein.permissions_granted")
        localBroadcastManager.sendBroadcast(permissionsGranted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LayoutIds.activity_tunein)
        ensureSpeakerScreen()
        // The pending queue starts empty on every creation, before any broadcast can arrive.
        viewModel.setPendingIntents(ArrayList())
        // Get the local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)

        // The receiver only ever sees actions listed in this filter. A new case added to its when
        // block also needs its action added here.
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.solrovia.garrabex.tunein.permissions_granted")
        intentFilter.addAction("com.solrovia.garrabex.tunein.pop_now_playing")
        intentFilter.addAction("com.solrovia.garrabex.tunein.enable_location_settings")
        intentFilter.addAction("com.solrovia.garrabex.tunein.navigate_back_to_main_menu")
        intentFilter.addAction("com.solrovia.garrabex.tunein.general_error")
        intentFilter.addAction("com.solrovia.garrabex.tunein.launch_alert_dialog")
        intentFilter.addAction("com.solrovia.garrabex.tunein.cancel_settings_dialog")
        intentFilter.addAction("com.solrovia.garrabex.tunein.launch_search")
        intentFilter.addAction("com.solrovia.garrabex.tunein.launch_common_fragment")
        intentFilter.addAction("com.solrovia.garrabex.tunein.launch_item_details")
        intentFilter.addAction("com.solrovia.garrabex.tunein.location_enabled")
        intentFilter.addAction("com.solrovia.garrabex.tunein.launch_now_playing_loading")
        intentFilter.addAction("com.solrovia.garrabex.tunein.launch_now_playing_station")
        intentFilter.addAction("com.solrovia.garrabex.tunein.launch_now_playing_podcast")
        intentFilter.addAction("com.solrovia.garrabex.tunein.now_playing_failure")
        intentFilter.addAction("com.solrovia.garrabex.tunein.show_progress_dialog")
        intentFilter.addAction("com.solrovia.garrabex.tunein.hide_progress_dialog")
        intentFilter.addAction("com.solrovia.garrabex.tunein.location_received")
        intentFilter.addAction("com.solrovia.garrabex.tunein.show_saved_preset_dialog")
        intentFilter.addAction("com.solrovia.garrabex.tunein.launch_login")
        intentFilter.addAction("com.solrovia.garrabex.tunein.login_success")
        intentFilter.addAction("com.solrovia.garrabex.tunein.login_completed")
        intentFilter.addAction("com.solrovia.garrabex.tunein.login_failure")
        intentFilter.addAction("com.solrovia.garrabex.tunein.logout_success")
        intentFilter.addAction("com.solrovia.garrabex.tunein.account")
        intentFilter.addAction("EXTERNAL_LOGIN_SUCCESS")

        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Queue intents received while paused; they are replayed in onResume
                if (!resumed) {
                    viewModel.getPendingIntents().add(intent)
                    return
                }
                val action: String? = intent.action
                if (action != null) {
                    when (action) {
                        "com.solrovia.garrabex.tunein.permissions_granted" -> handlePermissionsGrantedIntent()
                        "com.solrovia.garrabex.tunein.pop_now_playing" -> handlePopNowPlayingFragmentIntent()
                        "com.solrovia.garrabex.tunein.enable_location_settings" -> ApplicationSingleton.launchLocationSettings(this@TuneInActivity)
                        "com.solrovia.garrabex.tunein.location_enabled" -> handleLocationEnabledIntent()
                        "com.solrovia.garrabex.tunein.navigate_back_to_main_menu" -> {
                            // When the extra is set, a location-update toast is shown before the
                            // activity navigates back and finishes.
                            val locationPermissionFailure = intent.getBooleanExtra(
                                    "com.solrovia.garrabex.tunein.extras.is_location_update",
                                    false
                            )
                            if (locationPermissionFailure) {
                                Toast.makeText(context, StringResourceIds.location_update_message, Toast.LENGTH_SHORT).show()
                            }
                            onBackNavigation()
                            finish()
                        }
                        "com.solrovia.garrabex.tunein.general_error" -> handleGeneralErrorIntent()
                        "com.solrovia.garrabex.tunein.launch_alert_dialog" -> {
                            val alertDialogExtras = intent.extras
                            launchAlertDialogFragment(alertDialogExtras)
                        }
                        "com.solrovia.garrabex.tunein.cancel_settings_dialog" -> {
                            finish()
                            onBackNavigation()
                        }
                        "com.solrovia.garrabex.tunein.launch_search" -> {
                            val launchSearchExtras = intent.extras
                            handleLaunchSearchIntent(launchSearchExtras)
                        }
                        "com.solrovia.garrabex.tunein.launch_common_fragment" -> {
                            val launchCommonFragmentExtras = intent.extras
                            launchMainMenu(launchCommonFragmentExtras)
                        }
                        "com.solrovia.garrabex.tunein.launch_item_details" -> {
                            val launchItemDetailsExtras = intent.extras
                            launchAlertDialogFragment(launchItemDetailsExtras)
                        }
                        "com.solrovia.garrabex.tunein.launch_now_playing_loading" -> {
                            launchNowPlayingLoading()
                        }
                        "com.solrovia.garrabex.tunein.launch_now_playing_station" -> {
                            launchNowPlayingContent(true)
                        }
                        "com.solrovia.garrabex.tunein.launch_now_playing_podcast" -> {
                            launchNowPlayingContent(false)
                        }
                        "com.solrovia.garrabex.tunein.now_playing_failure" -> {
                            // The resource id defaults to 0 when absent. The enum extra is read as
                            // a TuneInException, and its tuneInErrorEnum is passed on.
                            val errorCodeResId = intent.getIntExtra("com.solrovia.garrabex.tunein.extras.error_code", 0)
                            val error = intent.getSerializableExtra(
                                    "com.solrovia.garrabex.tunein.extras.error_code_enum"
                            ) as TuneInException?
                            val errorCode = error?.tuneInErrorEnum
                            handleNowPlayingFailureIntent(errorCodeResId, errorCode)
                        }
                        "com.solrovia.garrabex.tunein.show_progress_dialog" -> handleShowProgressIntent()
                        "com.solrovia.garrabex.tunein.hide_progress_dialog" -> dismissProgressDialog()
                        "com.solrovia.garrabex.tunein.location_received" -> {
                            // location_received comes from the location callback. Sign-in opens
                            // with shouldCheckLoggedInOnOAuthCancel set to true.
                            launchSignInFragment(null, true)
                        }
                        "com.solrovia.garrabex.tunein.show_saved_preset_dialog" -> {
                            // The media source extra is required. The non-null cast throws if it
                            // is missing or null. The text extras default to empty strings.
                            val audioContentSource = intent.getSerializableExtra("audio_content_source_enum") as MediaSource
                            val albumArtUrl = intent.getStringExtra("album_art_url_string")
                            val serviceLogoResId = intent.getIntExtra("service_icon_drawable_res", 0)
                            val titleText = intent.getStringExtra("title_text_string")
                            val subText = intent.getStringExtra("sub_text_string")
                            launchShowSavePresetDialogFragment(
                                    audioContentSource,
                                    albumArtUrl ?: "",
                                    serviceLogoResId,
                                    titleText ?: "",
                                    subText ?: ""
                            )
                        }
                        "com.solrovia.garrabex.tunein.login_success" -> {
                            val loginSuccessExtras = intent.extras
                            handleLoginSuccessIntent(loginSuccessExtras)
                        }
                        "com.solrovia.garrabex.tunein.login_completed" -> {
                            handleLoginCompletedIntent()
                        }
                        "com.solrovia.garrabex.tunein.login_failure" -> {
                            Toast.makeText(
                                    this@TuneInActivity,
                                    getString(StringResourceIds.login_failed),
                                    Toast.LENGTH_SHORT
                            ).show()
                            // Launch the sign in screen
                            launchSignInFragment(null, false)
                        }
                        "com.solrovia.garrabex.tunein.logout_success" -> handleLogoutSuccessIntent()
                        "com.solrovia.garrabex.tunein.launch_login" -> handleLaunchLoginIntent()
                        "com.solrovia.garrabex.tunein.account" -> handleAccountIntent()
                        "EXTERNAL_LOGIN_SUCCESS" -> {
                            handleExternalLoginSuccessIntent(intent.extras)
                            onBackNavigation()
                        }
                        else -> {
                            // Do nothing
                        }
                    }
                }
            }
        }

        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter)

        // The provider-change receiver is registered with the system and not with the local
        // manager. onDestroy unregisters it separately.
        registerReceiver(locationReceiver, IntentFilter("android.location.PROVIDERS_CHANGED"))

        val primaryDevice: DeviceGroup? = kotlin.run {
            intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device") as DeviceGroup?
        }
        val devices: ArrayList<DeviceGroup>? = kotlin.run {
            // as? turns an extra of any other type into null, and updateList receives null.
            intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list") as? ArrayList<DeviceGroup>
        }
        tuneInManager.updateList(primaryDevice, devices)

        // && binds tighter than ||. The block runs when restore succeeds, or when the intent
        // carries the preset sign-in username key. Otherwise no helper is created and no screen is
        // launched here.
        if (tuneInManager.restore(applicationContext, null) || intent.extras != null && intent.extras!!
                .containsKey("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username")) {
            // Ask for location permission
            val requiredPermissions = arrayOf(
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            )
            runtimePermissionsHelper = RuntimePermissionsHelper(
                    this, requiredPermissions, this,
                    true,
                    "com.solrovia.garrabex.tunein.TuneInActivity"
            )
            // On recreation, the helper's saved state is restored and no initial screen is pushed,
            // because the fragment manager restores the existing ones.
            if (savedInstanceState != null) {
                runtimePermissionsHelper.restoreState(savedInstanceState)
            }
            if (savedInstanceState == null) {
                // While no location is stored yet (blank session id), the location flow runs before any sign-in
                // or main menu screen.
                if (tuneInManager.getSessionId().isBlank()) {
                    handlePermissionsGrantedIntent()
                } else if (tuneInManager.isReady() || intent.extras != null && intent.extras!!
                                .containsKey("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username")) {
                    // Prompt Sign In
                    launchSignInFragment(null, true)
                } else {
                    launchMainMenu(null)
                }
            }
        }
    }

    /**
     * Location updates are stopped under the same request key that handlePermissionsGrantedIntent
     * used. Both receivers are unregistered, so no handler runs after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Stop location updates
        if (::runtimePermissionsHelper.isInitialized && runtimePermissionsHelper.hasPermissions()) {
            ApplicationSingleton.getInstance().stopLocationUpdates(applicationContext, "com.solrovia.garrabex.tunein.ui.TuneInActivity.location_request")
        }

        // Dismiss the Show Progress dialog
        dismissProgressDialog()
        localBroadcastManager.unregisterReceiver(broadcastReceiver)
        unregisterReceiver(locationReceiver)
    }

    /**
     * setIntent makes later reads of intent, in handleLaunchIntent and launchSignInFragment, see
     * this new intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)

        val primaryDevice: DeviceGroup? = kotlin.run {
            intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_primary_device") as DeviceGroup?
        }
        val devices: ArrayList<DeviceGroup>? = kotlin.run {
            intent.getSerializableExtra("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_session_device_list") as? ArrayList<DeviceGroup>
        }
        tuneInManager.updateList(primaryDevice, devices)
        // The restore is skipped for external error and external launch intents. Otherwise it runs
        // when a device is available, either from the intent or for the current zone.
        if (!intent.getBooleanExtra("TuneInLaunchedErrorDialogExternally", false) && !intent
                .getBooleanExtra("com.solrovia.garrabex.extra.launched_externally", false)) {
            if ((primaryDevice ?: GarraBexController.getInstance().getDeviceForZone(garraBexController.getCurrentZone())) != null) {
                TuneInManager.getInstance().restore(applicationContext, null)
            }
        }
    }

    /**
     * Handles dismissing the progress dialog
     */
    private fun dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
        progressDialog = null
    }

    /**
     * The permissions-required toast is shown, the activity is finished, and onBackNavigation
     * runs.
     */
    override fun onBindActions() {
        Toast.makeText(this@TuneInActivity, StringResourceIds.permissions_required, Toast.LENGTH_SHORT).show()
        finish()
        onBackNavigation()
    }

    /**
     * The pop request goes through the local receiver, so while paused it is queued and handled on
     * resume.
     */
    override fun closeNowPlayingUIIfNeeded() {
        super.closeNowPlayingUIIfNeeded()
        if (localBroadcastManager != null) {
            val popNowPlayingIntent = Intent("com.solrovia.garrabex.tunein.pop_now_playing")
            localBroadcastManager.sendBroadcast(popNowPlayingIntent)
        }
    }

    override fun onUnbindActions() {
        Toast.makeText(this@TuneInActivity, StringResourceIds.permissions_required, Toast.LENGTH_SHORT).show()
        finish()
        onBackNavigation()
    }

    /*
        Auth
     */

    /**
     * Intent callback for login completed
     */
    private fun handleLoginCompletedIntent() {
        clearFragmentBackStack()

        // Launch main menu
        launchMainMenu(null)
    }

    /**
     * Intent callback for logout success
     */
    private fun handleLogoutSuccessIntent() {
        clearFragmentBackStack()
        hideNowPlayingFooter()

        // Launch the sign in screen
        launchSignInFragment(null, false)
    }

    /**
     * Intent callback for external login success
     *
     * @param extras to extract the data from
     */
    private fun handleExternalLoginSuccessIntent(extras: Bundle?) {
        if (extras != null) {
            // Pass result to the launching activity
            val playbackType = extras.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type")
            val launchingActivityIntent = Intent()
            launchingActivityIntent.putExtra(
                    "com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username",
                    tuneInManager.getUserId()
            )
            launchingActivityIntent.putExtra(
                    "com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result",
                    true
            )
            launchingActivityIntent.putExtra(
                    "com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type",
                    playbackType
            )
            launchingActivityIntent.action = "com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action"
            localBroadcastManager.sendBroadcast(launchingActivityIntent)
        }

        clearFragmentBackStack()
        onBackNavigation()

        // Finish TuneIn
        finish()
    }

    /**
     * The progress flag is written only when a dialog object exists. The helper's state is saved
     * only when the helper was created.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        /* Remember if the progress dialog is being displayed */
        if (progressDialog != null) {
            val loading = progressDialog!!.isShowing
            savedInstanceState.putBoolean(
                    "com.solrovia.garrabex.tunein.extras.progress_dialog",
                    loading
            )
        }
        if (::runtimePermissionsHelper.isInitialized) {
            runtimePermissionsHelper.saveState(savedInstanceState)
        }
        super.onSaveInstanceState(savedInstanceState)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The results go to the helper, which must already be initialized at this point.
        runtimePermissionsHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * resumed is set before the queued intents are sent again, so the receiver handles them
     * instead of queueing them a second time. LocalBroadcastManager delivers asynchronously, so
     * clearing the list right after the loop does not drop them.
     */
    override fun onResume() {
        super.onResume()
        resumed = true

        for (intent in viewModel.getPendingIntents()) {
            localBroadcastManager.sendBroadcast(intent)
        }
        viewModel.getPendingIntents().clear()

        window?.decorView?.let {
            it.windowInsetsController?.setSystemBarsAppearance(android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
        }
    }

    /**
     * The flag is cleared before super.onPause, so broadcasts that arrive while pausing are queued
     * for the next onResume.
     */
    override fun onPause() {
        resumed = false
        super.onPause()
    }

}
