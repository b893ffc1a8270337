package tunein.viewmodel

import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import app.tunein.TuneInManager
import app.tunein.TuneInSection
import app.ui.ListViewModel
import app.zone.control.ZonePairing

import com.solrovia.garrabex.ApplicationSingleton
import com.solrovia.garrabex.OneShotValue
import com.solrovia.garrabex.sdk.controller.GarraBexController
import com.solrovia.garrabex.sdk.controller.ZoneId
import com.solrovia.garrabex.sdk.player.PlaybackError
import com.solrovia.garrabex.sdk.tunein.models.Child
import com.solrovia.garrabex.sdk.tunein.models.CommonDataSet
import com.solrovia.garrabex.sdk.tunein.models.FavoritesDataSet
import com.solrovia.garrabex.sdk.tunein.models.MoreDataSet
import com.solrovia.garrabex.sdk.tunein.models.SearchDataSet
import com.solrovia.garrabex.sdk.tunein.models.TuneInException
import com.solrovia.garrabex.sdk.tunein.models.UserDetails
import com.solrovia.garrabex.tunein.ui.TuneInActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import tunein.repository.TuneInRepository

/**
 * Foundational ViewModel class for accessing the TuneIn SDK.
 */
class TuneInViewModel : ListViewModel() {

    /** The items of the station list. */
    var items = ArrayList<Child>()

    //region fields
    /** The current data set. */
    var dataSet: CommonDataSet? = null

    /** LiveData containing the TuneIn API's Guide List data. */
    private val _browseData = MutableLiveData<OneShotValue<CommonDataSet?>?>()

    /** LiveData containing the TuneIn API's Favorites data. */
    private val _favoritesData = MutableLiveData<OneShotValue<FavoritesDataSet>>()

    /** LiveData containing the TuneIn API's error data. */
    private val _errorData = MutableLiveData<OneShotValue<TuneInException>>()

    /** LiveData containing the TuneIn API's Search data. */
    private val _searchData = MutableLiveData<OneShotValue<SearchDataSet>>()

    /** LiveData containing the recent user search strings */
    private val _favoriteListData = MutableLiveData<OneShotValue<MutableList<String>>>()

    /**  Coroutine launch scope */
    private val scope = CoroutineScope(Dispatchers.IO)

    /**  LiveData containing the client id  */
    private val _clientIdData = MutableLiveData<OneShotValue<String>>()

    /**  LiveData containing the success state of favorites checks and code activation  */
    private val _successData = MutableLiveData<OneShotValue<Boolean>>()

    /**  LiveData containing the user profile metadata  */
    private val _profileData = MutableLiveData<OneShotValue<UserDetails>>()

    /**  LiveData containing the subscription flag  */
    private val _flagData = MutableLiveData<OneShotValue<Boolean>>()

    /**  LiveData containing the follow state and the station name  */
    private val _followData = MutableLiveData<OneShotValue<Pair<Boolean, String>>>()

    /**
     * Pair of the unfollow result and the station name, so an observer can tell which station the
     * result belongs to.
     */
    private val _unfollowData = MutableLiveData<OneShotValue<Pair<Boolean, String>>>()

    /** Provides access to the TuneIn SDK */
    private val sdkManager: TuneInManager = TuneInManager.getInstance()

    /** Repository that wraps TuneInManager methods in Kotlin coroutines */
    private val repository = TuneInRepository(sdkManager)

    /** True when we've checked a zone and it is not compatible with the current TuneIn service, false otherwise. */
    private var unsupportedZone = false

    /** The most recent `TuneInException` that has been encountered. */
    private var lastException: TuneInException? = null

    /** Indicates the current play state */
    private var playState = PlayState.FREE

    /** Indicating whether the data is being loaded or not. */
    var isLoading = false
        private set

    /** The search-string used to fetch search information. */
    var queryText = ""

    /** Broadcasts received while the TuneIn screen is paused, replayed in order on resume. */
    private var pendingIntents = ArrayList<Intent>()
    //endregion

    //region getters
    val followData: LiveData<OneShotValue<Pair<Boolean, String>>> get() = _followData

    val clientIdData: LiveData<OneShotValue<String>> get() = _clientIdData

    val browseData: LiveData<OneShotValue<CommonDataSet?>?> get() = _browseData

    val errorData: LiveData<OneShotValue<TuneInException>> get() = _errorData

    val favoritesData: LiveData<OneShotValue<FavoritesDataSet>> get() = _favoritesData

    val flagData: LiveData<OneShotValue<Boolean>> get() = _flagData

    val successData: LiveData<OneShotValue<Boolean>> get() = _successData

    val unfollowData: LiveData<OneShotValue<Pair<Boolean, String>>> get() = _unfollowData

    fun getSearchData(): LiveData<OneShotValue<SearchDataSet>> = _searchData

    val favoriteListData: MutableLiveData<OneShotValue<MutableList<String>>> get() = _favoriteListData

    fun getProfileData(): LiveData<OneShotValue<UserDetails>> = _profileData

    fun getPendingIntents(): MutableList<Intent> = pendingIntents

    fun setPendingIntents(intents: ArrayList<Intent>) {
        pendingIntents = intents
    }
    //endregion

    //region methods
    override fun onCleared() {
        super.onCleared()
        // This scope is created here rather than taken from the ViewModel, so it must be cancelled
        // by hand; cancelling also ends any pairing wait, whose stop check reads scope.isActive.
        scope.cancel()
    }

    fun checkFollowing(name: String, guideId: String) {
        scope.launch {
            // Coroutines run on Dispatchers.IO, so results must use postValue; setValue off the
            // main thread throws.
            _followData.postValue(OneShotValue(Pair(repository.isFollowing(guideId), name)))
        }
    }

    /**
     * Using a callback from the TuneIn SDK, determine whether the user already has any Favorites.
     */
    fun checkFavorites() {
        scope.launch {
            try {
                // On failure this reports false instead of an error, so errorData stays silent and
                // observers see no favorites.
                _successData.postValue(OneShotValue(repository.hasFavorites()))
            } catch (error: TuneInException) {
                error.printStackTrace()
                _successData.postValue(OneShotValue(false))
            }
        }
    }

    fun refreshFavorites() {
        scope.launch {
            try {
                sdkManager.disconnect()
            } catch (error: TuneInException) {
                _errorData.postValue(OneShotValue(error))
            }
        }
    }

    fun loadFavoriteList() {
        scope.launch {
            try {
                _favoriteListData.postValue(OneShotValue(sdkManager.recentSearches))
            } catch (error: TuneInException) {
                _errorData.postValue(OneShotValue(error))
            }
        }
    }

    fun loadClientId(clientId: String) {
        scope.launch {
            try {
                _clientIdData.postValue(OneShotValue(repository.fetchClientId(clientId)))
            } catch (error: TuneInException) {
                error.printStackTrace()
                _errorData.postValue(OneShotValue(error))
            }
        }
    }

    /**
     * Using a callback from the TuneIn SDK, fetch the user's Favorites list.
     * Result is emitted through the `favoritesData` LiveData property.
     */
    fun loadFavoritesData() {
        scope.launch {
            try {
                // A null result posts nothing, neither favorites nor an error.
                val favorites = repository.fetchFavorites() ?: return@launch
                _favoritesData.postValue(OneShotValue(favorites))
            } catch (error: TuneInException) {
                _errorData.postValue(OneShotValue(error))
            }
        }
    }

    /**
     * Unlike the load methods, this returns the result straight to the caller and lets exceptions
     * propagate.
     */
    suspend fun fetchGuideInfo(description: String?, guideId: String?) =
        repository.fetchGuideInfo(description, guideId)

    /**
     * Using a callback from the TuneIn SDK, fetch the browse data for `guideId`.
     * Result is emitted through the `browseData` LiveData property.
     */
    fun loadBrowseData(guideId: String?, section: TuneInSection?) {
        scope.launch {
            try {
                // A null guideId ends without posting anything.
                if (guideId == null) return@launch

                val dataSet = repository.browse(guideId, section)
                if (dataSet?.moreDataSet != null) {
                    val moreDataSet = MoreDataSet()
                    moreDataSet.childs = moreDataSet.childs
                    moreDataSet.childCount = dataSet.moreDataSet?.childCount ?: 0
                    moreDataSet.paging = dataSet.moreDataSet?.paging
                }
                // The data set may be null; observers then receive a OneShotValue that wraps null.
                _browseData.postValue(OneShotValue(dataSet))
            } catch (error: TuneInException) {
                _errorData.postValue(OneShotValue(error))
            }
        }
    }

    /**
     * Using a callback from the TuneIn SDK, search the API with `query`.
     * Result is emitted through the `searchData` LiveData property.
     * @param query The query string.
     * @param includeStations `true` if results should include station data.
     */
    fun searchStations(query: String, includeStations: Boolean) {
        scope.launch {
            try {
                val data = repository.search(query, includeStations)
                _searchData.postValue(OneShotValue(data))
            } catch (error: TuneInException) {
                _errorData.postValue(OneShotValue(error))
            }
        }
    }

    /**
     * Using a callback from the TuneIn SDK, fetch the user's profile.
     * Result is emitted through the `profileData` LiveData property.
     */
    fun loadProfile() {
        scope.launch {
            _profileData.postValue(OneShotValue(repository.fetchUserDetails()))
        }
    }

    /**
     * Using a callback from the TuneIn SDK, determine whether the user has an active subscription to TuneIn premium.
     * Result is emitted through the `flagData` LiveData property.
     */
    fun checkSubscription() {
        scope.launch {
            _flagData.postValue(OneShotValue(repository.hasSubscription()))
        }
    }

    /**
     * Using a callback from the TuneIn SDK, add a new code.
     * Result is emitted through the `successData` LiveData property.
     * @param code The code to add.
     */
    fun followStation(code: String) {
        scope.launch {
            try {
                repository.activateCode(code)
                // Posted only when activateCode returns without throwing.
                _successData.postValue(OneShotValue(true))
            } catch (error: TuneInException) {
                error.printStackTrace()
                // Failure is posted to both errorData and successData, so an observer of either
                // one learns the outcome.
                _errorData.postValue(OneShotValue(error))
                _successData.postValue(OneShotValue(false))
            }
        }
    }

    fun clearSession() {
        scope.launch {
            repository.clearSession()
        }
    }

    /**
     * Using a callback from the TuneIn SDK, unfollow the station with `guideId`.
     * Result is emitted through the `unfollowData` LiveData property.
     * @param name The station name passed along with the result.
     * @param guideId The station to unfollow.
     */
    fun checkUnfollowing(name: String, guideId: String) {
        scope.launch {
            _unfollowData.postValue(OneShotValue(Pair(repository.unfollowStation(guideId), name)))
        }
    }

    /**
     * Using a callback from the TuneIn SDK, send an intent to launch the Now Playing activity with the provided
     * `Child` station.
     * @param child The station to launch playback for.
     * @param guideId The item type; "Topic" and "AudioClip" open the podcast screen.
     */
    fun launchNowPlaying(
        child: Child?,
        guideId: String?,
        localBroadcastManager: LocalBroadcastManager
    ) {
        scope.launch {
            // Skips the launch unless FREE, then moves to BUSY; the end of this block always
            // sets FREE again.
            synchronized(this@TuneInViewModel) {
                if (playState != PlayState.FREE) return@launch
                playState = PlayState.BUSY
            }

            val isNonStandardZone: Boolean
            var zoneId: ZoneId? = null

            // A non-null zone state marks a non-standard zone; if pairDevice returns null,
            // resolveChildType answers UNSUPPORTED without waiting.
            val zone = TuneInManager.getInstance().zoneState
            if (zone != null) {
                isNonStandardZone = true
                zoneId = ZonePairing.pairDevice(zone)
            } else {
                isNonStandardZone = false
            }

            val error = resolveChildType(child, isNonStandardZone, zoneId)
            // Unpairs only a zone this call paired, and only when the standard-zone check in
            // resolveChildType marked it unsupported.
            if (unsupportedZone && error == PlaybackError.UNSUPPORTED && zoneId != null) {
                ZonePairing.unpairZone(zoneId)
            }

            val intent = Intent()
            // Identity and equality are the same for enum constants.
            if (error === PlaybackError.NO_ERROR) {
                // Any other value, null included, opens the station screen.
                if (guideId == "Topic" || guideId == "AudioClip") {
                    intent.action = "com.solrovia.garrabex.tunein.launch_now_playing_podcast"
                } else {
                    intent.action = "com.solrovia.garrabex.tunein.launch_now_playing_station"
                }
                localBroadcastManager.sendBroadcast(intent)
            } else {
                intent.action = "com.solrovia.garrabex.tunein.now_playing_failure"
                // The two failure extras use different keys, so a receiver has to check for both:
                // the SDK exception when one was caught, otherwise the code mapped from the
                // PlaybackError.
                if (lastException != null) {
                    intent.putExtra("com.solrovia.garrabex.tunein.extras.error_code_enum", lastException)
                } else {
                    intent.putExtra(
                        "com.solrovia.garrabex.tunein.extras.error_code",
                        TuneInActivity.getErrorMessageRes(error)
                    )
                }
                localBroadcastManager.sendBroadcast(intent)
            }

            // Reached after every attempt, success or failure, so the next launch never sees a
            // stale unsupportedZone flag or exception from this one.
            unsupportedZone = false
            lastException = null
            synchronized(this@TuneInViewModel) { playState = PlayState.FREE }
        }
    }

    /**
     * Check the type of the currently selected child exists and is supported by the current zone.
     * @return `PlaybackError.NO_ERROR` if playback could be started, otherwise the error encountered.
     */
    private fun resolveChildType(
        child: Child?,
        isNonStandardZone: Boolean,
        selectedZone: ZoneId?
    ): PlaybackError {
        // A non-standard zone that could not be paired cannot play, so no pairing wait is
        // attempted.
        if (isNonStandardZone && selectedZone == null) {
            return PlaybackError.UNSUPPORTED
        }

        var timedOut = false
        if (isNonStandardZone) {
            val tuneInManager = TuneInManager.getInstance()

            val zoneState = tuneInManager.zoneState
            if (zoneState != null && selectedZone != null) {
                // A true result lets playback go on and false ends in UNSUPPORTED; the stop check
                // ends the wait once onCleared has cancelled the scope.
                timedOut = ZonePairing.waitForPairing(selectedZone, zoneState) {
                    !scope.isActive
                }
            }

            if (timedOut) {
                tuneInManager.updateList(null, null)
            } else {
                return PlaybackError.UNSUPPORTED
            }
        } else {
            val pfiController = GarraBexController.getInstance()
            if (pfiController.isZonePairing(selectedZone)) {
                if (selectedZone != null) {
                    // There is no zone state on this path, so null is passed in its place.
                    timedOut = ZonePairing.waitForPairing(selectedZone, null) {
                        !scope.isActive
                    }
                }
                if (!timedOut) {
                    // Read by launchNowPlaying to decide whether to unpair.
                    unsupportedZone = true
                    return PlaybackError.UNSUPPORTED
                }
            }
        }

        try {
            val tuneInManager = TuneInManager.getInstance()
            val currentZone = ApplicationSingleton.getInstance().currentZone
            // A null child cannot be played and is reported as a check-type error.
            return tuneInManager.createPlayer(child ?: return PlaybackError.ERROR_IN_CHECKTYPE, currentZone)
        } catch (error: TuneInException) {
            error.printStackTrace()
            // Kept so launchNowPlaying can send the SDK exception itself instead of the mapped
            // error code.
            lastException = error
        }
        // Reached only after createPlayer threw a TuneInException.
        return PlaybackError.ERROR_IN_CHECKTYPE
    }

    /**
     * Guards launchNowPlaying; set to BUSY while a playback launch runs and back to FREE when it
     * ends.
     */
    private enum class PlayState {
        BUSY,
        FREE
    }
    //endregion
}
