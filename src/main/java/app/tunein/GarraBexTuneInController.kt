/*
 * Plays radio stations and podcasts from the TuneIn guide API on a zone player and reports
 * listening to the service, through a single shared controller object. playChild fetches an item's
 * media endpoints and expands each endpoint's playlist into stream URLs. It then fetches
 * now-playing metadata and passes the URLs one at a time to the player facade until one starts.
 * After a start the controller registers itself for player and zone callbacks, which keep the
 * now-playing fields, start time and elapsed counter current and send reports on background
 * threads. playLock serializes play requests, and reportLock serializes reports and access to the
 * local report store. init must run first to supply the preferences, report store and context that
 * later calls read.
 */
package app.tunein

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import clock.TimeProvider
import com.solrovia.garrabex.sdk.controller.ControllerEvent
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent
import com.solrovia.garrabex.sdk.controller.DeviceGroup
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs
import com.solrovia.garrabex.sdk.controller.GarraBexController
import com.solrovia.garrabex.sdk.controller.ZoneEventListener
import com.solrovia.garrabex.sdk.controller.ZoneId
import com.solrovia.garrabex.sdk.player.MediaError
import com.solrovia.garrabex.sdk.player.MediaSource
import com.solrovia.garrabex.sdk.player.PlaybackError
import com.solrovia.garrabex.sdk.player.PlaybackResult
import com.solrovia.garrabex.sdk.player.PlayerComponents
import com.solrovia.garrabex.sdk.player.PlayerErrorListener
import com.solrovia.garrabex.sdk.player.PlayerEvent
import com.solrovia.garrabex.sdk.player.PlayerEventListener
import com.solrovia.garrabex.sdk.player.PlayerFacade
import com.solrovia.garrabex.sdk.player.PlayerQueue
import com.solrovia.garrabex.sdk.player.ProgressCallback
import com.solrovia.garrabex.sdk.player.StreamFormat
import com.solrovia.garrabex.sdk.player.ZonePlayer
import com.solrovia.garrabex.sdk.tunein.models.BrowseDataSet
import com.solrovia.garrabex.sdk.tunein.models.Child
import com.solrovia.garrabex.sdk.tunein.models.CommonDataSet
import com.solrovia.garrabex.sdk.tunein.models.FavoritesDataSet
import com.solrovia.garrabex.sdk.tunein.models.MediaEndPoint
import com.solrovia.garrabex.sdk.tunein.models.MediaEndPointDataSet
import com.solrovia.garrabex.sdk.tunein.models.MoreDataSet
import com.solrovia.garrabex.sdk.tunein.models.NowPlayingDataSet
import com.solrovia.garrabex.sdk.tunein.models.ProfileDataSet
import com.solrovia.garrabex.sdk.tunein.models.SearchDataSet
import com.solrovia.garrabex.sdk.tunein.models.Trigger
import com.solrovia.garrabex.sdk.tunein.models.TuneInException
import com.solrovia.garrabex.sdk.tunein.models.TuneInReport
import com.solrovia.garrabex.sdk.tunein.models.UserData
import com.solrovia.garrabex.sdk.tunein.models.UserDetails
import org.json.JSONException
import org.json.JSONObject
import java.net.SocketException
import kotlin.concurrent.thread

/**
 * The constructor is private, so the only instance comes from SingletonAccessor.getInstance. Every
 * field below is therefore shared by all callers and all player callbacks.
 */
class GarraBexTuneInController private constructor() : PlayerErrorListener, PlayerEventListener, ZonePlayer, ProgressCallback, ZoneEventListener {

    companion object SingletonAccessor {
        private var instance: GarraBexTuneInController? = null

        /**
         * Creates the instance on the first call. Every later call returns that same object, so
         * state set through one caller is seen by all the others.
         */
        fun getInstance(): GarraBexTuneInController {
            if (instance == null)
                instance = GarraBexTuneInController()
            return instance ?: throw UninitializedPropertyAccessException("INSTANCE")
        }
    }

    /**
     * The player facade that performs every playback, listener and command call made in this
     * class.
     */
    private val playerController = PlayerFacade.getInstance()
    private val api: TuneInRequests = TuneInRequests()
    /**
     * Used only by postSyncBlock to queue work on the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Held by playChild and playDirectUrl. JVM monitors are reentrant, so playChild can call
     * playDirectUrl, which takes this lock again, without blocking itself.
     */
    private val playLock = Any()
    /**
     * Held around every listening and streaming report and around closing the report store. A
     * report thread that is still sending therefore delays cleanUpResources until it finishes.
     */
    private val reportLock = Any()

    /**
     * After a successful endpoint play, at most one of these two fields is non-null, matching
     * currentSource. Podcast reports use secondaryId as the guide id, and station reports use
     * primaryId.
     */
    private var podcastNowPlaying: NowPlayingDataSet? = null
    private var stationNowPlaying: NowPlayingDataSet? = null
    /**
     * Set only when playChild starts playback through the endpoint path. startPlayback replays it,
     * passing reconnect as true.
     */
    private var lastRequestedChild: Child? = null
    /**
     * Set only by playDirectUrl. It is nulled again whenever an endpoint play succeeds, so it
     * marks direct-URL playback.
     */
    private var lastChild: Child? = null
    private var currentSource: MediaSource? = null
    /**
     * The endpoint that last started playing. getPlaybackError replays its playlist URL after a
     * reconnection.
     */
    private var currentEndPoint: MediaEndPoint? = null
    private var zone: ZoneId? = null
    private var clientId: String? = null
    private var clientSecret: String = ""
    /**
     * Clock time in milliseconds when the current item started. Every report for that item sends
     * this value as its listen id, so reportStop must read it before a new start overwrites it.
     */
    private var playStartTime: Long = 0
    private var streamId: String? = null
    /**
     * Counts onProgressChanged calls for the current source rather than measured time. Every
     * scheduled listening report zeroes it, so it always covers the time since the last report of
     * any kind.
     */
    private var elapsedTime: Int = 0
    private var dbHelper: TuneInReportStore? = null
    private var preferences: SharedPreferences? = null
    private var context: Context? = null
    /**
     * Starts as true. login and refreshAccessToken set it to false, and logout sets it back to
     * true.
     */
    private var loggedOut: Boolean = true

    private var selectedDevice: DeviceGroup? = null
    private var defaultDevice: DeviceGroup? = null
    private var devices: MutableList<DeviceGroup>? = null

    private var location: String = ""

    /**
     * Candidate endpoints, always consumed from the front. A failed or used endpoint is removed,
     * so on a reconnect the list still holds only the endpoints not yet tried.
     */
    private var endPoints: ArrayList<MediaEndPoint> = ArrayList()
    /**
     * Stream URLs waiting to be tried. tryPlayUrls removes each one as it tries it, and
     * getPlaybackError pushes a URL onto the front.
     */
    private var playlistUrls: ArrayList<String> = ArrayList()
    /**
     * Flipped by toggleAdState and cleared when a podcast reaches its end of track.
     */
    private var adPending: Boolean = false


    /**
     * Returns at once. The block runs later on the main thread and only takes and releases this
     * object's monitor.
     */
    private fun postSyncBlock() {
        mainHandler.post { synchronized(this) { } }
    }

    /**
     * Passing false unregisters by clearing this zone's player state and now-playing fields.
     * Passing true makes this object the zone's error listener.
     */
    private fun registerErrorCallback(register: Boolean, forZone: ZoneId) {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "registering error callback : $register $forZone")
        if (!register)
            resetPlayerState(forZone)
        else
            playerController.setZoneListener(this, forZone)
    }

    private fun registerController(controller: GarraBexTuneInController) {
        GarraBexController.getInstance().addZoneEventListener(controller)
    }

    private fun registerPlayElapseCallback(forZone: ZoneId) {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "registering play elapse callback : $forZone")
        playerController.setSessionListener(this, forZone)
    }

    private fun registerStatusCallback(forZone: ZoneId) {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "registering status callback : $forZone")
        playerController.addZoneMetadataListener(this, forZone)
    }

    /**
     * Zeroes the elapsed counter on the calling thread before the report thread starts. The
     * duration must therefore already be captured in the argument. A priority of 10 is
     * Thread.MAX_PRIORITY. Only a TuneInException is caught, and the report is then simply lost.
     */
    private fun scheduleListeningReport(guideId: String, duration: Int, listenId: Long, token: String, trigger: Trigger) {
        resetElapsedTime()
        thread(priority = 10) {
            synchronized(reportLock) {
                try {
                    sendListeningReport(guideId, trigger, duration, token, listenId)
                } catch (e: TuneInException) {
                    e.printStackTrace()
                    TuneInLogger.logError("GarraBexTuneInSingleton", "Listening report failed...")
                }
            }
        }
    }

    /**
     * Stops without a report when nothing is playing or the matching now-playing field is null.
     * The token comes from whichever now-playing field is set, then from the last requested item's
     * context token, and finally an empty string. The report runs on its own thread without
     * reportLock, but sendListeningReport takes the lock itself.
     */
    private fun sendPeriodicReport() {
        val playingGuideId: String = when (currentSource) {
            MediaSource.TUNEIN_STATION -> stationNowPlaying?.primaryId ?: return
            MediaSource.TUNEIN_PODCAST -> podcastNowPlaying?.secondaryId ?: return
            else -> return
        }
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "periodic listening report triggered for guideId : $playingGuideId")
        val itemToken = stationNowPlaying?.token ?: podcastNowPlaying?.token ?: lastRequestedChild?.context?.token ?: ""
        // elapsed time is taken now, the caller resets it right after
        val duration = elapsedTime
        thread(priority = 10) {
            try {
                sendListeningReport(playingGuideId, Trigger.PERIODIC, duration, itemToken, playStartTime)
            } catch (e: TuneInException) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Returns the started thread. The TuneInReport is built first so that a failed post can be
     * stored. A result code of 0 counts as success. A TuneInException skips both the retry and the
     * save, so that report is not queued.
     */
    private fun reportStreaming(guideId: String, id: String, token: String, start: Long, user: String, failed: Boolean, error: String): Thread = thread(priority = 10) {
        synchronized(reportLock) {
            TuneInLogger.logWarning("GarraBexTuneInSingleton", "report streaming called --- guideId : $guideId | streamId : $id | itemToken : $token | username : $user | isError : $failed | message : $error")
            val report = TuneInReport().apply {
                setGuideId(guideId)
                setStreamId(id)
                setItemToken(token)
                listenId = start
                setUsername(user)
                setIsError(failed)
                setMessage(error)
            }

            try {

                val code = postStreamingReport(guideId, id, token, start, failed, error)
                if (code == 0) {
                    // the current report went through, so retry the stored ones
                    val queue = dbHelper?.reports ?: emptyList()
                    // Each stored report is deleted when it posts with code 0, or at once when it
                    // lacks a guide id or stream id, because it could not be posted at all.
                    // Reports that post with a non-zero code stay stored for the next successful
                    // report.
                    queue.forEach {
                        val pid = it.guideId
                        val sid = it.streamId
                        if (pid != null && sid != null) {
                            // Missing stored fields default to an empty token, the current time as
                            // listen id, no error, and an empty message.
                            val ok = postStreamingReport(pid , sid, it.itemToken?: "", it.listenId ?: getCurrentTime(), it.isError?: false, it.message ?: "")
                            if (ok == 0) dbHelper?.deleteReport(it)
                        } else dbHelper?.deleteReport(it)
                    }
                } else dbHelper?.saveReport(report)
            } catch (e: TuneInException) {
                e.printStackTrace()
            }
        }
    }

    private fun resetElapsedTime() {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "resetting elapsed Time")
        elapsedTime = 0
    }

    /**
     * Once the store is closed and set to null, the search helpers do nothing and failed streaming
     * reports are no longer saved until init opens a new store. currentSource, currentEndPoint and
     * streamId are not reset here.
     */
    private fun cleanUpResources() {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "cleanUpResources called.")
        postSyncBlock()
        synchronized(reportLock) {
            dbHelper?.close()
            dbHelper = null
        }

        endPoints.clear()
        playlistUrls.clear()

        location = ""
        stationNowPlaying = null
        podcastNowPlaying = null
        lastRequestedChild = null
        lastChild = null

        resetElapsedTime()
    }

    /**
     * Also passes the id to the request helper, so later API calls use it. login and the authorize
     * URL read clientId.
     */
    private fun setPartnerId(partnerId: String?) {
        clientId = partnerId
        api.resetPartner(partnerId)
    }

    /**
     * Also clears currentSource, which stops onProgressChanged from counting, because its source
     * argument can never equal null.
     */
    private fun clearNowPlaying() { stationNowPlaying = null; podcastNowPlaying = null; lastChild = null; currentSource = null }

    /**
     * Unlike clearNowPlaying, this keeps currentSource and first sends a preset of all-null values
     * tagged with that source to the zone.
     */
    private fun resetPlayerState(zoneEnum: ZoneId) {
        playerController.playPreset(null, null, null, null, null, currentSource, zoneEnum)
        stationNowPlaying = null; podcastNowPlaying = null; lastChild = null; playerController.clearPlayback(zoneEnum)
    }

    private fun setZone(zoneEnum: ZoneId) {
        zone = zoneEnum }

    private fun setStreamId(text: String) { streamId = text }

    /**
     * Clears the stored searches. Like the two helpers below, it does nothing before init or after
     * cleanUpResources.
     */
    fun releaseReportQueue() { dbHelper?.clearSearches() }
    fun saveSearch(search: String) { dbHelper?.saveSearch(search) }
    fun getCachedList(): MutableList<String>? = dbHelper?.searches

    fun getCurrentSource(): MediaSource? = currentSource

    /**
     * When the zone is pending or busy and this is not a reconnect, a request for the item already
     * playing returns NO_ERROR without restarting it. A match is a podcast with the same
     * secondaryId, a station with the same primaryId, or a direct URL whose title matches. Items
     * of type "Url" skip the endpoint lookup entirely.
     */
    fun playChild(child: Child, zoneEnum: ZoneId, reconnect: Boolean = false): PlaybackError {

        synchronized(playLock)  {
            if ((playerController.hasPending(zoneEnum) || playerController.isBusy(zoneEnum)) && !reconnect) {
                if ((playerController.getSource(zoneEnum)) == MediaSource.TUNEIN_PODCAST && (podcastNowPlaying?.secondaryId == child.guideId)) {
                    return PlaybackError.NO_ERROR
                }
                if ((playerController.getSource(zoneEnum)) == MediaSource.TUNEIN_STATION && (stationNowPlaying?.primaryId == child.guideId)) {
                    return PlaybackError.NO_ERROR
                }
                if (lastChild?.title == child.title) { return PlaybackError.NO_ERROR }
            }

            if (child.type == "Url") { return playDirectUrl(child, zoneEnum)}
            // A new request discards endpoints left over from an earlier item. A reconnect keeps
            // them, so if three endpoints were loaded and the first played and was removed, the
            // retry goes on with the other two.
            if (endPoints.isNotEmpty() && !reconnect) { endPoints.clear() }
            if (playlistUrls.isNotEmpty()) { playlistUrls.clear() }

            try {

                if (endPoints.isEmpty()) {
                    // Without a play guide id there is nothing to look up, so the call returns
                    // INVALID_METADATA. An empty endpoint result leaves the loop below with
                    // nothing to try, and it returns INVALID_URL.
                    val guideId = child.actions?.play?.guideId ?: return PlaybackError.INVALID_METADATA
                    endPoints = loadEndPoints(guideId)
                }
            } catch (e: TuneInException) {
                e.printStackTrace()
                return PlaybackError.INVALID_URL
            }

            val error = playFromEndPoints(child, zoneEnum, reconnect)

            if (error == PlaybackError.NO_ERROR) {
                // Only the endpoint path records the item. Direct URLs returned earlier, so
                // startPlayback cannot replay them.
                lastRequestedChild = child
            }

            return error
        }
    }

    /**
     * The URL comes from the play action and falls back to the title when blank. It is always
     * played as a station with a queue of one. Any error from tryPlayUrls, and any
     * TuneInException, becomes INVALID_URL.
     */
    private fun playDirectUrl(child: Child, zoneEnum: ZoneId): PlaybackError {
        synchronized(playLock) {
            try {
                var songUrl = child.actions?.play?.playUrl ?: ""
                if (songUrl.isBlank()) songUrl = child.title ?: ""
                if (songUrl.isBlank()) return PlaybackError.INVALID_URL

                playlistUrls = ArrayList()
                playlistUrls.add(0, songUrl)

                registerErrorCallback(register = true, forZone = zoneEnum)

                val error = tryPlayUrls(
                    playlistTitle = child.childTitle,
                    id = child.childTitle,
                    title = child.childTitle,
                    subtitle = "",
                    image = child.image ?: "",
                    source = MediaSource.TUNEIN_STATION,
                    forZone = zoneEnum
                )

                if (error == PlaybackError.NO_ERROR) {

                    // The stop report for the previous item must go out before the start time and
                    // now-playing fields change below. Otherwise it would carry the new item's
                    // values, or no report would be sent.
                    reportStop(currentSource, elapsedTime)

                    playStartTime = getCurrentTime()
                    // Drops the previously used endpoint if it is still listed.
                    endPoints.remove(currentEndPoint)

                    setPlaybackListener(zoneEnum)
                    setClientController()

                    currentSource = MediaSource.TUNEIN_STATION
                    stationNowPlaying = null
                    podcastNowPlaying = null
                    lastChild = child

                    setZone(zoneEnum)

                    return error
                }
            } catch (e: TuneInException) {
                e.printStackTrace()
                return PlaybackError.INVALID_URL
            }
        }
        return PlaybackError.INVALID_URL
    }

    /**
     * Returns {"location": stored value}. org.json's put drops the key when the value is null, so
     * without preferences the extra is "{}". It returns null only on a JSONException.
     */
    private fun buildPresetExtra(): String? {
        return try {
            JSONObject().apply {
                put("location", preferences?.getString("location", ""))
            }.toString().also { TuneInLogger.logInfo("preset extra", it) }
        } catch (e: JSONException) {
            e.printStackTrace(); null
        }
    }

    /**
     * Tries endpoints front-first until one plays. A blank endpoint URL is removed and skipped,
     * returning INVALID_URL if it was the last. Metadata is fetched by the item's own guide id
     * rather than the endpoint's, and a null result aborts the whole loop with INVALID_METADATA.
     * If two endpoints both fail, two FAIL listening reports and one error streaming report are
     * sent, and the second error is returned.
     */
    private fun playFromEndPoints(child: Child, zoneEnum: ZoneId, isReconnect: Boolean): PlaybackError {
        var error: PlaybackError = PlaybackError.INVALID_URL
        try {
            while (endPoints.isNotEmpty()) {
                val endPoint = endPoints[0]

                val endPointGuideId = endPoint.guideId

                var playlistUrl = endPoint.actions?.play?.playUrl ?: ""

                if (playlistUrl.isNotBlank()) {

                    // When the parser finds no entries, the playlist URL itself is queued as the
                    // single stream.
                    playlistUrls = TuneInPlaylistParser.getPlaybackUrls(playlistUrl) as ArrayList<String>

                    TuneInLogger.logInfo("GarraBexTuneInSingleton", "STATION PLAYBACK  =$playlistUrls")

                    if (playlistUrls.isEmpty()) {
                        TuneInLogger.logInfo("GarraBexTuneInSingleton", " Playlist is Empty, So lets submit the original URL for playback.")
                        playlistUrls.add(playlistUrl)
                    }

                    val playGuideId = child.actions?.play?.guideId ?: return PlaybackError.INVALID_METADATA

                    val result = getNowPlaying(playGuideId) ?: return PlaybackError.INVALID_METADATA

                    var id: String
                    var playlistTitle: String
                    var title: String
                    var subtitle: String
                    var image: String
                    var source: MediaSource

                    // Topic and AudioClip items are treated as podcasts, and all other types as
                    // stations. The two branches read titles, ids and images from different parts
                    // of the now-playing result.
                    val isPodcast = child.type == "Topic" || child.type == "AudioClip"

                    if (isPodcast) {
                        playlistTitle = result.headerTitle
                        id = result.secondaryId
                        title = result.secondary?.title ?: ""
                        subtitle = result.primary?.title ?: ""
                        image = result.primary?.image ?: ""
                        source = MediaSource.TUNEIN_PODCAST
                    } else {
                        playlistTitle = result.primary?.title ?: ""
                        id = result.primary?.guideId ?: ""
                        title = result.primary?.title ?: ""
                        subtitle = result.primary?.subtitle ?: ""
                        image = result.primary?.image ?: ""
                        source = MediaSource.TUNEIN_STATION
                    }

                    registerErrorCallback(register = true, forZone = zoneEnum)

                    error = tryPlayUrls(
                        playlistTitle = playlistTitle,
                        id = id,
                        title = title,
                        subtitle = subtitle,
                        image = image,
                        source = source,
                        forZone = zoneEnum
                    )

                    if (error == PlaybackError.NO_ERROR) {

                        // A reconnect continues the same item, so no stop report is sent. When
                        // nothing was requested earlier, there is no previous item to stop.
                        if ((!isReconnect) && (lastRequestedChild != null)) {
                            reportStop(currentSource, elapsedTime)
                        }

                        playStartTime = getCurrentTime()

                        // The endpoint is removed from the candidates but kept as currentEndPoint
                        // for getPlaybackError. Both now-playing fields are set only after the
                        // stop report above, which reads the old values.
                        endPoints.remove(endPoint); currentEndPoint = endPoint

                        endPointGuideId?.let { setStreamId(it) }

                        currentSource = source
                        if (source == MediaSource.TUNEIN_STATION) {
                            stationNowPlaying = result
                            podcastNowPlaying = null
                            lastChild = null
                        } else {
                            podcastNowPlaying = result
                            stationNowPlaying = null
                            lastChild = null
                        }

                        setZone(zoneEnum)

                        // The success streaming report uses the endpoint's guide id as the stream
                        // id.
                        reportStreaming(id, endPointGuideId ?: "", result.token ?: "", playStartTime, getUserName(), false, "")
                        return error
                    } else {

                        endPoints.remove(endPoint)
                        val errorReportTime = getCurrentTime()

                        if (endPoints.isEmpty()) {
                            // Only the failure of the last endpoint sends an error streaming
                            // report. Every failed endpoint sends a FAIL listening report of
                            // duration 0, and that also zeroes elapsedTime.
                            reportStreaming(id, endPointGuideId ?: "", result.token ?: "", errorReportTime, getUserName(), true, error.name)
                        }

                        scheduleListeningReport(id, 0, errorReportTime, result.token ?: "", Trigger.FAIL)
                    }
                } else {
                    endPoints.remove(endPoint)

                    if (endPoints.isEmpty()) {
                        return PlaybackError.INVALID_URL
                    }
                }
            }

            return error

        } catch (e: TuneInException) {
            e.printStackTrace()
            return PlaybackError.INVALID_URL
        }
    }

    /**
     * An empty argument gives the controller's device id, and the !! throws if that is null. Any
     * other argument gives the combined id from buildDeviceId.
     */
    private fun resolveClientId(primary: String): String {
        return if (primary.isEmpty()) GarraBexController.getInstance().deviceId!! else buildDeviceId()
    }

    /**
     * Sends a STOP report for the item of the given source, using the elapsed count and start time
     * passed in. It sends nothing when the source is neither a station nor a podcast, or when its
     * now-playing field is null.
     */
    private fun reportStop(source: MediaSource?, elapsed: Int) {
        val pid: String?
        val tok: String?
        when (source) {
            MediaSource.TUNEIN_STATION -> {
                val ns = stationNowPlaying ?: return
                pid = ns.primaryId
                tok = ns.token
            }
            MediaSource.TUNEIN_PODCAST -> {
                val np = podcastNowPlaying ?: return
                pid = np.secondaryId
                tok = np.token
            }
            else -> return
        }
        scheduleListeningReport(pid, elapsed, playStartTime, tok ?: "", Trigger.STOP)
    }

    private fun setPlaybackListener(forZone: ZoneId) {
        playerController.setObserver(this, forZone)
    }

    private fun fetchMediaEndPoints(guideId: String): MediaEndPointDataSet? {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "calling MediaEndPoint --- guideId : $guideId")
        return api.getMediaEndPoint(guideId)
    }

    private fun setClientController() {
        GarraBexController.getInstance().addZoneEventListener(this)
    }

    /**
     * A null data set or a null endpoint list gives an empty list, never null.
     */
    private fun loadEndPoints(guideId: String): ArrayList<MediaEndPoint> {
        val endPoints = ArrayList<MediaEndPoint>()
        val endPointDataSet = fetchMediaEndPoints(guideId)
        val tmp = endPointDataSet?.mediaEndpoints?.toList() ?: listOf()
        endPoints.addAll(tmp)
        return endPoints
    }

    /**
     * True when the zone has a pending request or is busy, whatever the source is.
     */
    private fun isPlayingTuneIn(zoneEnum: ZoneId): Boolean {
        return playerController.hasPending(zoneEnum) || playerController.isBusy(zoneEnum)
    }

    /**
     * Acts only for a podcast with a known zone. prepare returning the queue component counts as a
     * URL being present. The command is sent and adPending flipped only when the two disagree, and
     * the method returns true only then. targetZone equals zone here, because zone is not null.
     */
    fun toggleAdState(): Boolean {
        val source = currentSource ?: return false
        if (source == MediaSource.TUNEIN_PODCAST) {
            val zoneEnum = zone ?: return false
            val isUrlPresent = prepare(source, true, zoneEnum) is PlayerQueue
            if(!isUrlPresent && !adPending) {
                playerController.dispatchCommand(391807, "fe23ht2207d99r74oif169a5fwz035h634g65q64", targetZone)
                adPending = true
                return true
            } else if (isUrlPresent && adPending) {
                playerController.dispatchCommand(391807, "fe23ht2207d99r74oif169a5fwz035h634g65q64", targetZone)
                adPending = false
                return true
            }
        }
        return false
    }

    fun getNowPlaying(guideId: String): NowPlayingDataSet? = api.getNowPlaying(guideId)

    fun getLastRequestedChild(): Child? = lastRequestedChild

    fun getPodcastNowPlaying(): NowPlayingDataSet? = podcastNowPlaying
    fun getStationNowPlaying(): NowPlayingDataSet? = stationNowPlaying

    fun getLastChild(): Child? = lastChild

    private fun getClientId(): String? = clientId


    /**
     * Joins the master device id with the id of every other device in the current zone, using "-"
     * between them. The master is matched ignoring case. For example, master "A" and devices "a",
     * "B" and "C" give "A-B-C". It returns an empty string when there is no master.
     */
    private fun buildDeviceId(): String {
        var deviceId = ""
        val controller = GarraBexController.getInstance()
        val master = controller.getDeviceGroup(controller.currentZone)

        if (master != null) {
            deviceId = master.id
            val devices = controller.getDevicesForZone(controller.currentZone) as List<DeviceGroup>

            if (devices.isNotEmpty()) {
                devices.forEach { device ->
                    if (!device.id.equals(master.id, true) && controller.isDeviceInZone(device, controller.currentZone))
                        deviceId = "$deviceId-${device.id}"
                }
            }
        }
        return deviceId
    }

    /**
     * The zone where playback last started, or the controller's current zone when none has
     * started. It can still be null.
     */
    private val targetZone: ZoneId? get() = zone ?: GarraBexController.getInstance().currentZone

    /**
     * Returns the API's result code. reportStreaming treats 0 as success and stores the report
     * otherwise.
     */
    private fun postStreamingReport(guideId: String, id: String?, token: String?, startTime: Long, isError: Boolean, errorMessage: String): Int
            = api.reportStream(guideId, id, token, startTime, isError, errorMessage)

    private fun getCurrentTime(): Long  = TimeProvider.getClock().millis
    private fun incrementElapsedTime() { elapsedTime++ }

    //Public API/Functions for communication with UI Layer
    fun init(context: Context, device: DeviceGroup?): Boolean {
        // Sends the entry analytics event first. Preferences are created only on the first call,
        // and a SocketException from registering the zone callback is logged without stopping the
        // rest of the call.
        GarraBexController.getInstance().reportEvent(AnalyticsEvent.TUNE_IN.label + "_" + AnalyticsEvent.ENTRY.label)
        try {
            registerZoneCallback(GarraBexController.getInstance().currentZone)
            defaultDevice = device
            if (preferences == null)
                preferences = PreferenceManager.getDefaultSharedPreferences(context)
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        // The report store is opened once and kept across later init calls until cleanUpResources
        // closes it and sets it to null.
        if (dbHelper == null) {
            dbHelper = TuneInReportStore(context)
            dbHelper?.open()
        }
        this@GarraBexTuneInController.context = context
        val zoneEnum = GarraBexController.getInstance().currentZone

        // Returns false only when hasMedia finds no device group for the current zone.
        return hasMedia(zoneEnum)
    }

    /**
     * The location is saved to preferences before the API is set up, so buildPresetExtra can read
     * it. The stored partner id changes only when a non-empty one is given, but api.initialize
     * always receives the argument.
     */
    fun setDeviceInfo(latlon: String, version: String, serial: String, partnerId: String) {
        try {
            val editor = preferences?.edit()
            editor?.putString("location", latlon); editor?.apply()
            this.location = latlon

            if(partnerId.isNotEmpty()){
                setPartnerId(partnerId)
            }

            api.initialize(partnerId, latlon, version, serial)
        } catch (e: TuneInException) {
            e.printStackTrace()
        }
    }

    /**
     * True when a non-empty refresh token is stored in the encrypted preferences.
     */
    fun hasRefreshToken(): Boolean {
        val prefs = EncryptedPrefs.getInstance(context)
        val token = prefs.getString("TuneIn_Refresh_Token", "")
        return token.isNotEmpty()
    }

    /**
     * Takes reportLock itself, so periodic reports, which start without the lock, still run one at
     * a time with the others. Calls from scheduleListeningReport already hold the lock and enter
     * again.
     */
    private fun sendListeningReport(guideId: String, trigger: Trigger, elapsedTime: Int, token: String, startTime: Long): Int
    {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "calling listeningReport --- guideId : $guideId | duration : $elapsedTime | itemToken : $token | trigger : ${trigger.name} | listenId : $startTime")
        return synchronized(reportLock) {
            api.triggerEvent(guideId, trigger, elapsedTime, token, startTime)
        }
    }

    /**
     * Exchanges the authorization code using the partner id and the secret from setApiKey, which
     * stays empty until setApiKey is called. A null result returns null and changes nothing.
     * Tokens are stored only once init has set a context. Afterwards the user profile is fetched
     * and cached.
     */
    fun login(code: String): UserData? {
        val id = clientId ?: ""
        val secret = this.clientSecret
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "Login -> clientId : $id")
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "Login -> clientSecret : ***")
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "Login -> code : ***")
        val userData = api.loginWithCode(id, secret, code) ?: return null
        context?.let {
            val enc = EncryptedPrefs.getInstance(it)
            enc.putString("TuneIn_Access_Token", userData?.accessToken)
            enc.putString("TuneIn_Refresh_Token", userData?.refreshToken)
        }
        fetchUserInfo()
        loggedOut = false
        return userData
    }

    /**
     * Returns false only when no refresh token is stored. Otherwise it stores the returned tokens,
     * refreshes the cached profile and marks the user as logged in.
     */
    fun refreshAccessToken(): Boolean {
        val enc = EncryptedPrefs.getInstance(context)
        val refresh = enc.getString("TuneIn_Refresh_Token", "")!!
        if (refresh.isEmpty()) return false
        val id = getClientId()
        val secret = this.clientSecret
        val userData = api.refreshUserData(refresh, id ?: "", secret)
        context?.let {
            enc.putString("TuneIn_Access_Token", userData?.accessToken)
            enc.putString("TuneIn_Refresh_Token", userData?.refreshToken)
        }
        fetchUserInfo()
        loggedOut = false
        return true
    }

    fun searchTuneIn(query: String, grouping: Boolean): SearchDataSet? = api.search(query, grouping)

    fun getBrowseDataSet(url: String): BrowseDataSet? = api.browse(url)

    fun setApiKey(apiKey: String) { clientSecret = apiKey }

    /**
     * Sends a fixed command with this object to the player facade. The zone may be null.
     */
    fun registerZoneCallback(zoneEnum: ZoneId?) {
        playerController.sendCommand(zoneEnum, 391751, this)
    }

    fun setSelectedDevice(device: DeviceGroup?, devices: MutableList<DeviceGroup>?) {
        selectedDevice = device; this.devices = devices
    }

    fun getAuthorizeUrl(clientIdString: String): String {
        // The page's host is the setting garrabex.tunein.login_url. client_id falls back to the
        // stored partner id when the argument is empty; state comes from resolveClientId.
        return System.getProperty("garrabex.tunein.login_url", "https://tunein.com") + "/authorize/?client_id=" + (if (clientIdString.isEmpty()) getClientId() else clientIdString) +
                "&redirect_uri=https://login-redirect.example/tunein&response_type=code&state=" + resolveClientId(clientIdString) + "&vt=si"
    }

    fun getSelectedDevice(): DeviceGroup? = selectedDevice
    fun getDeviceLocation(): String = location
    /**
     * A null tag is handled like BROWSE. PROFILE also loads the browse data for the profile's
     * contents pivot, and returns null only when that pivot exists without a URL. Other tags
     * return an empty data set.
     */
    fun getDataSetForType(url: String, tag: TuneInSection?): CommonDataSet? {
        val ds = CommonDataSet()
        when (tag) {
            TuneInSection.BROWSE, null -> ds.browseDataSet = getBrowseDataSet(url)
            TuneInSection.PROFILE -> {
                ds.profileDataSet = getProfile(url, "")
                if (ds.profileDataSet?.pivots?.contents != null) {
                    val contentsUrl = ds.profileDataSet?.pivots?.contents?.url ?: return null
                    ds.browseDataSet = getBrowseDataSet(contentsUrl)
                }
            }
            TuneInSection.MORE -> ds.moreDataSet = getMoreDataSet(url)
            else -> {}
        }
        return ds
    }

    /**
     * Only station and podcast sources are replayed. The replay passes reconnect as true, so the
     * duplicate check is skipped and untried endpoints are reused.
     */
    override fun startPlayback(audioSourceEnum: MediaSource, forZone: ZoneId, reconnect: Boolean): Boolean {
        if (audioSourceEnum == MediaSource.TUNEIN_PODCAST || audioSourceEnum == MediaSource.TUNEIN_STATION) {
            val child = lastRequestedChild
            if (child != null && playChild(child, forZone, true) == PlaybackError.NO_ERROR) {
                return true
            }
        }
        return false
    }
    /**
     * Empty entries are dropped. Each tried URL is removed whether or not it played. The first
     * success registers the controller, session and metadata listeners and returns at once. An
     * empty queue gives INVALID_URL. If the last URL failed with UNSUPPORTED_FILE_FORMAT and the
     * parser reports it unavailable, the result becomes ERROR_IN_CHECKTYPE.
     */
    private fun tryPlayUrls(playlistTitle: String, id: String, title: String, subtitle: String, image: String, source: MediaSource, forZone: ZoneId): PlaybackError {
        var error: PlaybackError = PlaybackError.INVALID_URL
        if (playlistUrls.isEmpty()) return error
        registerZoneCallback(forZone)
        var url: String? = null
        while (playlistUrls.isNotEmpty()) {
            url = playlistUrls[0]
            if (url.isEmpty()) playlistUrls.remove(url) else {
                error = playerController.playItem(url, playlistTitle, id, getUserName(), title, subtitle, null, image, source, buildPresetExtra(), forZone)
                TuneInLogger.logInfo("GarraBexTuneInSingleton", "  TUNEIN start()  CHECKTYPE = $error")
                playlistUrls.remove(url)
                if (error == PlaybackError.NO_ERROR) {
                    registerController(this)
                    registerPlayElapseCallback(forZone)
                    registerStatusCallback(forZone)
                    return error
                }
            }
        }
        return if (error == PlaybackError.UNSUPPORTED_FILE_FORMAT && url != null && TuneInPlaylistParser.isUnavailable(
                url)) PlaybackError.ERROR_IN_CHECKTYPE else error
    }
    /**
     * Acts only for podcasts. When the command returns false, it sets the zone volume to the count
     * minus 10, floored at zero: a count of 25 gives 15, and a count of 4 gives 0. It returns true
     * only in that case.
     */
    override fun requestPlay(audioSourceEnum: MediaSource, immediate: Boolean, forZone: ZoneId): Boolean {
        if (audioSourceEnum == MediaSource.TUNEIN_PODCAST) {
            val result = playerController.dispatchCommand(391809, "fe23ht2207d99r74oif169a5fwz035h634g65q64", forZone) as Boolean
            if (!result) {
                val zone = playerController.getCount(forZone) - 10
                if (zone > 0) playerController.setZoneVolume(zone, forZone) else playerController.setZoneVolume(0, forZone)
                return true
            }
        }
        return false
    }
    /**
     * If the zone is busy, it sends a STOP report for the now-playing item of the player's current
     * source. Otherwise stopAll runs. Either way the resources are cleaned up afterwards, so the
     * store is closed and the now-playing fields are null when this returns.
     */
    override fun release() {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "cleanupSDK Called")
        playerController.addMetadataListener(this)
        playerController.addZoneListener(this)
        setClientController()
        val zoneEnum = targetZone
        if (zoneEnum != null) {
            if (isPlayingTuneIn(zoneEnum)) {
                val audioType = playerController.getSource(zoneEnum)
                var pid: String? = null
                var tok = ""
                when (audioType) {
                    MediaSource.TUNEIN_STATION -> {
                        pid = stationNowPlaying?.primaryId
                        tok = stationNowPlaying?.token ?: ""
                    }
                    MediaSource.TUNEIN_PODCAST -> {
                        pid = podcastNowPlaying?.secondaryId
                        tok = podcastNowPlaying?.token ?: ""
                    }
                    else -> {}
                }
                if (pid != null)
                    scheduleListeningReport(pid, elapsedTime, playStartTime, tok, Trigger.STOP)
            } else stopAll()
        }
        cleanUpResources()
    }
    /**
     * Returns the queue component when the count plus 30 is still below the index, and the config
     * component otherwise. For example, an index of 50 and a count of 10 give 40, which is below
     * 50, so the queue is returned.
     */
    override fun prepare(audioSourceEnum: MediaSource, forceReady: Boolean, forZone: ZoneId): PlaybackResult {
        val index = playerController.getIndex(forZone)
        val count = playerController.getCount(forZone) + 30
        return if (count < index) {
            PlayerComponents.queue!!
        } else {
            PlayerComponents.config!!
        }
    }
    /**
     * The device is the selected one, then the default given to init, then the controller's group
     * for the zone. It returns false when none exists.
     */
    override fun hasMedia(forZone: ZoneId): Boolean {
        val device = selectedDevice ?: defaultDevice ?: GarraBexController.getInstance().getDeviceGroup(forZone)
        device ?: return false
        val handled = handleError(device)
        if (!handled) {
            PlayerFacade.getInstance().dispatchCommand(391808, "fe23ht2207d99r74oif169a5fwz035h634g65q64", forZone)
            StationChangeNotifier.getInstance().setStation(TuneInErrorCode.PARTNER_NOT_SUPPORTED, forZone)
        }
        return handled
    }
    /**
     * Events for a source whose now-playing field is null are ignored. A station pause is reported
     * as STOP, while a podcast pause is reported as PAUSE. On resume the endpoints are fetched
     * again, with the result discarded, and a streaming report is sent. A station sends it only
     * when a stream id is known, and a podcast falls back to an empty one. End of track sends an
     * END report and clears the now-playing state.
     */
    override fun onPlayerEvent(zoneEnum: ZoneId, audioSourceEnum: MediaSource, status: PlayerEvent) {
        val zone = zoneEnum
        val audioType = audioSourceEnum.name
        val currentState = status.name
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "onSystemStateChanged --- zoneEnum : $zone | audioSourceEnum : $audioType | status : $currentState")
        when (audioSourceEnum) {
            MediaSource.TUNEIN_STATION -> {

                val ns = stationNowPlaying?: return
                when (status) {
                    PlayerEvent.PAUSED -> scheduleListeningReport(ns.primaryId, elapsedTime, playStartTime, (stationNowPlaying?.token ?: ""), Trigger.STOP)
                    PlayerEvent.RESUMED -> {
                        fetchMediaEndPoints(ns.primaryId)
                        streamId?.let { reportStreaming(ns.primaryId, it, (ns.token ?: ""), playStartTime, getUserName(), false, "") }
                    }
                    PlayerEvent.END_OF_TRACK -> {
                        scheduleListeningReport(ns.primaryId, elapsedTime, playStartTime, (stationNowPlaying?.token ?: ""), Trigger.END)
                        clearNowPlaying()
                    }
                    else -> {}
                }
            }
            MediaSource.TUNEIN_PODCAST -> {

                val np = podcastNowPlaying?: return

                when (status) {
                    PlayerEvent.PAUSED -> {
                        scheduleListeningReport(np.secondaryId, elapsedTime, playStartTime, (podcastNowPlaying?.token ?: ""), Trigger.PAUSE)
                    }
                    PlayerEvent.RESUMED -> {
                        fetchMediaEndPoints(np.secondaryId)
                        reportStreaming(np.secondaryId, streamId ?: "", np.token ?: "", playStartTime, getUserName(), false, "")
                    }
                    PlayerEvent.END_OF_TRACK -> {
                        scheduleListeningReport(np.secondaryId, elapsedTime, playStartTime, (podcastNowPlaying?.token ?: ""), Trigger.END)
                        adPending = false
                        clearNowPlaying()
                    }
                    PlayerEvent.PLAY_STARTED -> {
                        playerController.dispatchCommand(391807, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneEnum)
                    }
                    else -> {}
                }
            }
            else -> {}
        }
    }
    /**
     * For a podcast whose command returns false, it sets the volume to the count plus 30 only when
     * that is below the index, and then returns true. For example, a count of 10 and an index of
     * 50 set 40.
     */
    override fun requestPause(audioSourceEnum: MediaSource, forced: Boolean, forZone: ZoneId): Boolean {
        when (audioSourceEnum) {
            MediaSource.TUNEIN_STATION -> {
                return startPlayback(audioSourceEnum, forZone, false)
            }
            MediaSource.TUNEIN_PODCAST -> {
                val result = playerController.dispatchCommand(391809, "fe23ht2207d99r74oif169a5fwz035h634g65q64", forZone) as Boolean
                if (!result) {
                    val zone = playerController.getIndex(forZone)
                    val topEnds = playerController.getCount(forZone) + 30
                    if (topEnds < zone) {  playerController.setZoneVolume(topEnds, forZone); return true }
                }
            }
            else -> {}
        }
        return false
    }
    /**
     * Reports success unless the API call throws a TuneInException.
     */
    fun removeFavorite(guideId: String): Boolean = try {
        api.removeGuide(guideId); TuneInLogger.logWarning("GarraBexTuneInSingleton", "removeFavorite: success for $guideId"); true
    } catch (e: TuneInException) {
        e.printStackTrace()
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "removeFavorite: failed for $guideId")
        false
    }
    fun addFavorite(guideId: String): Boolean = try {
        api.report(guideId); TuneInLogger.logWarning("GarraBexTuneInSingleton", "addFavorite: success for $guideId"); true
    } catch (e: TuneInException) {
        e.printStackTrace()
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "addFavorite: failed for $guideId")
        false
    }
    /**
     * Each matching callback adds one, whatever the duration or remaining values are. The counter
     * is zeroed after the periodic report even when sendPeriodicReport returned without sending
     * anything.
     */
    override fun onProgressChanged(zoneEnum: ZoneId, audioSourceEnum: MediaSource, duration: Long, remaining: Long) {
        if (audioSourceEnum == currentSource) {
            incrementElapsedTime()
            // send a periodic listening report every 1800 progress updates
            if (elapsedTime >= 1800L) { sendPeriodicReport(); resetElapsedTime() }
        }
    }

    /**
     * A lost connection clears the now-playing state and currentSource, so progress stops counting
     * until the next successful play. Other events are only logged.
     */
    override fun onZoneEvent(event: ControllerEvent, via: String?, byZone: ZoneId) {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "stateChanged - $event $via $byZone")
        if (event == ControllerEvent.COMMUNICATION_LOST) {
            clearNowPlaying(); resetElapsedTime()
        }
    }
    /**
     * Restarts the current item after a reconnection using the stored now-playing metadata. A
     * podcast without metadata, or any other source, gives INVALID_METADATA. It pushes the current
     * endpoint's playlist URL, unparsed, onto the front of the queue. The start time is kept. A
     * failure sends a FAIL report with the elapsed count, which also zeroes that count.
     */
    override fun getPlaybackError(forZone: ZoneId): PlaybackError {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "Restarting Track after reconnection")
        val audioType = currentSource
        var guideId: String
        var title: String
        var playlistTitle: String
        var subtitle: String
        var image: String
        var src: MediaSource
        if (audioType == MediaSource.TUNEIN_PODCAST && podcastNowPlaying != null) {
            val np = podcastNowPlaying ?: return PlaybackError.INVALID_METADATA
            playlistTitle = np.headerTitle ?: ""; guideId = np.secondaryId ?: ""
            title = np.secondary?.title ?: ""; subtitle = np.primary?.title ?: ""
            image = np.primary?.image ?: ""; src = MediaSource.TUNEIN_PODCAST
        } else if (audioType == MediaSource.TUNEIN_STATION) {
            val ns = stationNowPlaying ?: return PlaybackError.INVALID_METADATA
            playlistTitle = ns.primary?.title ?: ""; guideId = ns.primary?.guideId ?: ""
            title = ns.primary?.title ?: ""; subtitle = ns.primary?.subtitle ?: ""
            image = ns.primary?.image ?: ""; src = MediaSource.TUNEIN_STATION
        } else return PlaybackError.INVALID_METADATA
        val endPoint = currentEndPoint ?: return PlaybackError.INVALID_URL
        val playUrl = endPoint.actions?.play?.playUrl
        if (playUrl == null) { resetElapsedTime(); return PlaybackError.INVALID_URL }
        if (playlistUrls.isEmpty()) { playlistUrls = ArrayList(); playlistUrls.add(playUrl) }
        else playlistUrls.add(0, playUrl)
        registerErrorCallback(register = true, forZone = forZone)
        val result = tryPlayUrls(playlistTitle, guideId, title, subtitle, image, src, forZone)
        if (result != PlaybackError.NO_ERROR) {
            val tok = stationNowPlaying?.token ?: podcastNowPlaying?.token ?: ""
            scheduleListeningReport(guideId, elapsedTime, playStartTime, tok, Trigger.FAIL)
        }
        return result
    }
    /**
     * Clears every default preference, including the saved location, and all stored tokens and
     * profile fields before calling release. isLoggedOut then returns true.
     */
    fun logout() {
        playerController.sendCommand(targetZone, 9932696, currentSource)
        val e = preferences?.edit(); e?.clear()?.apply()
        val enc = EncryptedPrefs.getInstance(context)
        enc.remove("TuneIn_Refresh_Token"); enc.remove("TuneIn_Access_Token"); enc.remove("TuneIn_UserName")
        enc.remove("TuneIn_Email"); enc.remove("TuneIn_ProfileImage"); loggedOut = true
        release()
    }
    fun getMoreDataSet(url: String): MoreDataSet? = api.getMore(url)
    /**
     * The source is read from the player for targetZone, which may be null. Only the matching
     * now-playing field is cleared, and a station also clears lastChild. A STOP report is sent
     * only when that field was set.
     */
    override fun stopAll() {
        TuneInLogger.logWarning("GarraBexTuneInSingleton", "cleanupPlayback")
        val audioType = playerController.getSourceType(targetZone)
        var pid: String? = null
        var token = ""
        if (audioType == MediaSource.TUNEIN_STATION) {
            val ns = stationNowPlaying
            if (ns != null) {
                pid = ns.primaryId
                token = ns.token ?: ""
                stationNowPlaying = null
            }
            lastChild = null
        } else if (playerController.getSourceType(targetZone) == MediaSource.TUNEIN_PODCAST) {
            val np = podcastNowPlaying
            if (np != null) {
                pid = np.secondaryId
                token = np.token ?: ""
                podcastNowPlaying = null
            }
        }
        if (pid != null)
            scheduleListeningReport(pid, elapsedTime, playStartTime, token, Trigger.STOP)
    }
    override fun handleError(device: DeviceGroup): Boolean {
        return true
    }
    /**
     * Always false for every source and zone.
     */
    override fun isReady(audioSourceEnum: MediaSource, forZone: ZoneId) = false
    fun getFavorites(): FavoritesDataSet? = api.getFavorites()
    /**
     * Returns the name cached by fetchUserInfo, or an empty string when none is stored.
     */
    fun getUserName(): String {
        val enc = EncryptedPrefs.getInstance(context)
        return enc.getString("TuneIn_UserName", "") ?: ""
    }
    /**
     * Missing fields become empty strings and are stored as such, overwriting any earlier cached
     * values.
     */
    fun fetchUserInfo(): UserDetails {
        val ds = api.getUserInfo()
        val userName = ds?.items?.properties?.userInfo?.username ?: ""
        val email = ds?.items?.properties?.userInfo?.email ?: ""
        val image = ds?.items?.imageUrl ?: ""
        val ud = UserDetails(userName, email, image)
        val enc = EncryptedPrefs.getInstance(context)
        enc.putString("TuneIn_UserName", userName); enc.putString("TuneIn_Email", email)
        enc.putString("TuneIn_ProfileImage", image)
        return ud
    }
    fun getProfile(guideId: String, itemToken: String): ProfileDataSet? = api.getProfile(guideId, itemToken)
    /**
     * The FAIL report reads the now-playing fields before registerErrorCallback(false) clears
     * them, so this order is required. When nothing has started yet, playStartTime is 0 and the
     * current time is used instead. Listeners are then notified of the playback error, and the
     * now-playing state and source are cleared.
     */
    override fun onPlayerError(zoneEnum: ZoneId, audioSourceEnum: MediaSource, errorEnum: MediaError) {
        TuneInLogger.logError("GarraBexTuneInSingleton", " errorOccurred() ")
        var guideId: String? = null
        var token = ""
        when (audioSourceEnum) {
            MediaSource.TUNEIN_STATION -> {
                token = stationNowPlaying?.token ?: ""
                guideId = stationNowPlaying?.primaryId
            }
            MediaSource.TUNEIN_PODCAST -> {
                token = podcastNowPlaying?.token ?: ""
                guideId = podcastNowPlaying?.secondaryId
            }
            else -> {}
        }
        if (guideId != null) {
            val ts = if (playStartTime == 0L) getCurrentTime() else playStartTime
            scheduleListeningReport(guideId, elapsedTime, ts, token, Trigger.FAIL)
        }
        StationChangeNotifier.getInstance().setStation(TuneInErrorCode.PLAYBACK_ERROR, zoneEnum)
        registerErrorCallback(register = false, forZone = zoneEnum)
        clearNowPlaying()
    }
    fun isLoggedOut(): Boolean = loggedOut
    /**
     * Uses plain substring checks, and HLS is checked first: "x/hls/a.mpd" gives HLS, "a.mpd"
     * gives DASH, and null or other URLs give UNKNOWN.
     */
    override fun createPlayer(url: String?, forZone: ZoneId): StreamFormat {
        var format = StreamFormat.UNKNOWN
        if (url != null) {
            if (url.contains(".m3u8") || url.contains("hls"))
                format = StreamFormat.HLS
            else if (url.contains(".mpd"))
                format = StreamFormat.DASH
        }
        return format
    }
    /**
     * Podcasts get the queue component, and every other source gets the stats component.
     */
    override fun getPlaybackStatus(audioSourceEnum: MediaSource, forZone: ZoneId): PlaybackResult {
        return when (audioSourceEnum) {
            MediaSource.TUNEIN_PODCAST -> PlayerComponents.queue!!
            MediaSource.TUNEIN_STATION -> PlayerComponents.stats!!
            else -> PlayerComponents.stats!!
        }
    }
}
