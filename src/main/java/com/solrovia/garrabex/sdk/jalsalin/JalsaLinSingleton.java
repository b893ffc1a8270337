/*
 * Keeps the playback state for live stations, custom radio, talk episodes and playlists, and wraps
 * a JalsaLinApi instance for accounts, catalogue data and play reports. Each play method resolves
 * a stream, starts it on the shared PlayerFacade through startPlayback or playStream, and on
 * success records the now-playing objects, zone and player type. gotoNext, gotoPrevious,
 * getControls and the report helpers later read that state. Player callbacks drive stream reports,
 * the ping timer and the fallback to other stream URLs. Up to five failed starts in a row advance
 * to the next item; after that the zone is deactivated. init must run before anything reads prefs
 * or the cached id lists.
 */
package com.solrovia.garrabex.sdk.jalsalin;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ErrorType;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ValidatingTrustManager;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.player.ProgressCallback;
import com.solrovia.garrabex.sdk.player.StreamFormat;
import com.solrovia.garrabex.sdk.player.UserLoginNotifier;

import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;
import app.playback.TrackChecker;

import util.StringUtils;
import network.NetworkException;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Singleton class which maintains the state of the current jalsalin stream and handles the various APIs required
 * for the SDK.
 * </p>
 */
public class JalsaLinSingleton extends UserLoginNotifier implements PlayerErrorListener, PlayerEventListener, ProgressCallback, TrackChecker {

    /**
     * Gates the RTMP step in resolveStreamUrl. While it is true, a station's secure RTMP stream is
     * tried after HLS and SHOUTCAST and before PLS.
     */
    private static boolean rtmpEnabled = true;
    /**
     * The tag and the prefixes below are only concatenated into log lines, so changing them
     * changes log output and nothing else.
     */
    private static String logTag = "sdk.jalsalin";
    private static String garraBexLogPrefix = "StreamHubJalsaLinSingleton - ";
    private static String playbackLogPrefix = "IHR_PLAYBACK - ";
    private static String andoLogPrefix = "IHR_ANDO - ";
    private static String akamaiLogPrefix = "IHR_AKAMAI - ";

    /**
     * Called from the background thread in enableScan once fetched recommendations have turned
     * scanning on. It may be null, and it is then skipped.
     */
    private RecommendationCallback recommendationCallback;
    /**
     * Current custom radio station. When it is non-null, playStreamItem takes its name and id in
     * preference to the playlist info. Playlist starts and clearNowPlaying set it back to null.
     */
    private CustomRadioInfo customRadio;
    /**
     * Track shown for live radio metadata. onLiveMetadata compares incoming track ids against it,
     * so a repeated id causes no new lookup.
     */
    private Track currentTrack;
    private LiveStation liveStation;
    private TalkStation talkStation;
    private String talkStreamUrl;
    private StreamItems nowPlayingItems;
    /**
     * Item that validateMetadata handed to the player. onPlayerEvent moves it into nowPlayingItems
     * when the playlist reports PLAY_STARTED, and reports before that still use the previous item.
     */
    private StreamItems queuedItems;
    private Episode currentEpisode;
    /**
     * Current talk item. Its report payload feeds reportTalkStatus and the talk branch of
     * sendStreamReport.
     */
    private StreamItems podcastItems;
    /**
     * Set by playTalkStation: true when the requested show and start episode were already playing
     * or paused, false on a fresh start.
     */
    private boolean replayFlag;
    /**
     * Source of the last successful start. onProgressChanged ignores progress from any other
     * source.
     */
    private MediaSource currentPlayerType;
    /**
     * Latest position from onProgressChanged. It is sent as the progress value in skip, done and
     * station-change reports.
     */
    private long progressSeconds;
    /**
     * Zone of the last successful start. It is null until then, and getZone meanwhile falls back
     * to the controller's active zone.
     */
    private ZoneId currentZone;
    private JalsaLinListener listener;
    /**
     * Consecutive failed starts. incrementFailureState raises it, every successful start resets
     * it, and isWithinFailureThreshold allows retries only while it is below 5.
     */
    private int failureCount;
    /**
     * Live-radio track ids the user rated, boxed as Integer. The lists stay null until init, are
     * filled lazily by isThumbsUp and isThumbsDown, and voteOnLiveTrack keeps up and down apart.
     */
    private ArrayList liveThumbsUpIds;
    private ArrayList liveThumbsDownIds;
    /**
     * Custom radio ratings as Long ids. setCustomThumbs appends to them and clearCaches empties
     * them.
     */
    private ArrayList customThumbsUpIds;
    private ArrayList customThumbsDownIds;
    /**
     * Integer station ids that live-radio scanning cycles through. enableScan or
     * getNextRecommendedStationId fills the list, and playLiveRadio clears it when it starts a
     * station.
     */
    private ArrayList recommendedStationIds;
    /**
     * Local set of favourite station ids read by isFavoriteStation. toggleFavoriteStation,
     * addFavoriteById, addFavoriteStations and removeFavoriteStation keep it up to date.
     */
    private ArrayList favoriteStationIds;
    /**
     * Set by the first init call and nulled by release. resolveStreamUrl returns null while it is
     * null, because it needs the telephony service.
     */
    private Context context;
    /**
     * Set when a custom radio or podcast stream response shows no skips left. gotoNext refuses
     * skips while either flag is set, and getControls then offers the events controls.
     */
    private boolean hourSkipsExhausted;
    private boolean daySkipsExhausted;
    /**
     * Current position in the live stream fallback chain. resolveStreamUrl reads the type that
     * just failed and stores the type it picked, or INVALID when none is left.
     */
    private PlaybackType playbackType;
    /**
     * Source that was playing before the current custom radio or talk start. It is used to stop
     * pinging when custom radio is left, and to register one new listener per switch into custom
     * radio.
     */
    private MediaSource lastPlayerType;
    /**
     * Ping interval and token parsed from the registerAndoListener response. The ping task reads
     * both at every tick.
     */
    private int pingIntervalSeconds;
    private String pingToken;
    private Timer pingTimer;
    /**
     * Index of the last recommended station handed out by getNextRecommendedStationId.
     */
    private int recommendationIndex;
    /**
     * True from startPingTimer until stopPingTimer. Pause events record pauseStartMillis only
     * while it is set.
     */
    private boolean pinging;
    /**
     * Stored only when api.init succeeds. resolveStreamUrl hashes it into every live stream URL.
     */
    private String clientId;
    private boolean shuffleEnabled;
    /**
     * Null until first set; getRepeatMode reads null as REPEAT_OFF.
     */
    private RepeatMode repeatMode;
    /**
     * Index into shuffleOrder of the entry now playing in shuffle mode.
     */
    private int shuffleIndex;
    /**
     * Playlist positions as Integer in shuffled order. buildShuffleOrder copies them from the play
     * queue.
     */
    private ArrayList shuffleOrder;
    /**
     * Index into playlistItems of the playing track. It is -1 after clearNowPlaying.
     */
    private int playlistPosition;
    /**
     * Index into talkQueue of the current episode. gotoNext advances it and wraps it to 0 when
     * there is no further page.
     */
    private int episodeIndex;
    /**
     * Streaming response of the playlist last started by playPlaylist. It supplies the reporting
     * key, name, id and owner used for playlist reports and playback.
     */
    private StreamingUrlInfo playlistInfo;
    /**
     * Played-from type given to playCustomRadio. gotoNext reuses it when it fetches more custom
     * radio items.
     */
    private int playedFrom;
    /**
     * Guards the talk 15-second report so it is sent once per episode. Each talk start clears it.
     */
    private boolean reportedPlayed15;
    /**
     * Holds the entered login name, the profile email or, after a third-party login, the profile
     * id. getUserName falls back to the saved preference when it is empty.
     */
    private String userName;
    /**
     * Built by init from the context. Methods that read saved user data need init to have run
     * first.
     */
    private EncryptedPrefs prefs;
    /**
     * Source of the host name, country, default ids, zip and entitlements. Each getter uses a
     * fixed fallback while it is null.
     */
    private UserSubscriptionInfo subscriptionInfo;
    private String zipCode;
    /**
     * Integer ids of followed shows. toggleFollowShow and isFollowingShow look up the talk
     * station's seed show in this list.
     */
    private ArrayList followedShowIds;

    /**
     * Monitor for gotoNext, gotoPrevious and logout. Java monitors are reentrant, so the recursive
     * gotoNext calls made while holding it on the same thread do not block.
     */
    private final Object lock = new Object();
    /**
     * Custom radio items not yet played. gotoNext takes the head and refills the queue from the
     * server when it is empty.
     */
    private ArrayList customRadioQueue = new ArrayList<>();
    /**
     * Talk episode items, indexed by episodeIndex. The list grows when gotoNext fetches the next
     * page of episodes.
     */
    private ArrayList talkQueue = new ArrayList<>();
    /**
     * Every item of the started playlist, including items the play queue was not given, indexed by
     * playlistPosition.
     */
    private ArrayList playlistItems = new ArrayList<>();
    /**
     * URLs left from the last PLS file resolved. Each PLS fallback step removes the next one from
     * the front.
     */
    private ArrayList plsUrls = new ArrayList<>();
    /**
     * Time at which a custom radio pause began while pinging. 0 means no pause is pending.
     */
    private long pauseStartMillis = 0L;
    private JalsaLinApi api = new JalsaLinApi();
    /**
     * Posts work to the main looper, so listener callbacks run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerFacade player = PlayerFacade.getInstance();
    /**
     * Playlist queue that receives this object, so it can call back into it; playlist starts and
     * track changes go through it.
     */
    private final GarraBexPlayQueue playQueue = new GarraBexPlayQueue("JalsaLin", this);

    /**
     * Protected constructor; the shared instance comes from getInstance.
     */
    protected JalsaLinSingleton() {}

    /**
     * Registers a listener session on a new thread and starts pinging when the response has the
     * form interval,token. Example: a response of 30,tok sets the interval to 30 and the token to
     * tok, and the timer then pings every 30 seconds. A null response, or one without a comma,
     * leaves the current timer as it is.
     */
    private void sendNewListenerTracking(final String stationId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Clearing the pause time here drops any pending long-pause check in
                    // onPlayerEvent.
                    JalsaLinSingleton.this.pauseStartMillis = 0L;
                    // A random cache buster is sent with the request and logged with the response.
                    long cacheBuster = new Random().nextLong();
                    String resp = registerAndoListener(stationId, "StreamHub", "", "", "", cacheBuster);
                    IHeartLog.logInfo(logTag, andoLogPrefix + " NewListenerAndoTracking: stationId:  " + stationId + ", response: " + resp + ", cacheBuster " + cacheBuster);
                    if (resp != null) {
                        String[] params = resp.split(",");
                        if (params.length > 1) {
                            try {
                                // A non-numeric interval, or one of zero or less that
                                // Timer.scheduleAtFixedRate rejects, ends in the catch below, and
                                // no pings are scheduled.
                                JalsaLinSingleton.this.pingIntervalSeconds = Integer.valueOf(params[0]);
                                JalsaLinSingleton.this.pingToken = params[1];
                                JalsaLinSingleton.this.startPingTimer();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JalsaLinException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void announceTrack(int trackId, String title, boolean fromMetadata, boolean votingEnabled, ZoneId zoneId) {
        if (trackId == 0) {
            // With no track id there is no track image to scale, so the station's own image is
            // used.
            String nowPlayingCoverUrl = ImageUtils.getScaledImageUrl(String.valueOf(getLiveStation().getId()), ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_MEDIUM);
            Track fakeTrack = new Track();
            fakeTrack.setTitle(title);
            fakeTrack.setArtist("");
            fakeTrack.setAlbum("");
            fakeTrack.setImagePath(nowPlayingCoverUrl);
            fakeTrack.setVotingEnabled(votingEnabled);
            String stationName = getLiveStation().getName();
            String stationToken = "" + getLiveStation().getId();
            SongInfo song = new SongInfo(getLiveStation().getNowPlayingUrl(), stationName, stationToken,
                    getUserName(), title, "", "", nowPlayingCoverUrl);
            setCurrentTrack(fakeTrack);
            PlayerFacade.getInstance().sendCommand(zoneId, 9932694, song, currentPlayerType);
        } else {
            TrackDataSet trackDataSet = getTrackDataSet(trackId);
            if (trackDataSet != null && trackDataSet.getErrors() == null && trackDataSet.getTracks() != null && trackDataSet.getTracks().length > 0) {
                Track playedTrack = trackDataSet.getTracks()[0];
                if (playedTrack != null) {
                    playedTrack.setVotingEnabled(votingEnabled);
                    String nowPlayingCoverUrl = ImageUtils.getScaledImageUrl(String.valueOf(playedTrack.getTrackId()), ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_MEDIUM);
                    String stationName = getLiveStation().getName();
                    String stationToken = "" + getLiveStation().getId();
                    SongInfo song = new SongInfo(getLiveStation().getNowPlayingUrl(), stationName, stationToken,
                            getUserName(), playedTrack.getTitle(),
                            playedTrack.getArtist(), playedTrack.getAlbum(), nowPlayingCoverUrl);
                    // onLiveMetadata compares later ids against this track, which prevents
                    // repeated lookups for the same song.
                    setCurrentTrack(playedTrack);
                    PlayerFacade.getInstance().sendCommand(zoneId, 9932694, song, currentPlayerType);
                }
            }
        }
    }

    /**
     * Cancels any running ping timer and clears the pinging flag. With no timer, only the flag
     * changes.
     */
    private void stopPingTimer() {
        this.pinging = false;
        Timer timer = this.pingTimer;
        if (timer != null) {
            timer.cancel();
            this.pingTimer = null;
        }
    }

    /**
     * Calls listener.onReset on the main thread. It locks this object, the monitor setListener
     * also uses, so a listener swap cannot interleave with the null check.
     */
    private void notifyListenerChanged() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (JalsaLinSingleton.this) {
                    if (listener != null) {
                        listener.onReset();
                    }
                }
            }

        });
    }

    /**
     * Helper method used to parse the given pls file.
     *
     * Used to read the contents of a pls file and return a list of the urls within.
     *
     * @param content           The pls file as a string.
     * @param charset           File encoding of the pls file.
     * @return                  List of urls within the given pls file.
     * @throws IOException
     */
    private ArrayList parsePlaylistFile(String content, String charset) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content.getBytes()), charset));

        ArrayList<String> urlList = new ArrayList<String>();

        String line;
        while ((line = reader.readLine()) != null) {
            if (line.toLowerCase(Locale.getDefault()).startsWith("file")) {
                urlList.add(line.substring(line.indexOf('=') + 1));
            }
        }
        reader.close();
        return urlList;
    }

    /**
     * Helper method which returns the Episode object which corresponds the given StreamItem.
     *
     * @param episodeSet Episode dataset to be searched
     * @param streamItem StreamItem to be searched
     * @return Episode which matches the StreamItem Id
     */
    private Episode findEpisodeForItem(EpisodeDataSet episodeSet, StreamItems streamItem) {
        // Returns a new, empty Episode instead of null for missing input or no match, so callers
        // can store the result directly.
        if (episodeSet == null || streamItem == null) {
            return new Episode();
        }

        // Matching is by id: the stream item's content id must equal the episode id.
        // streamItem.getItemContent() must be non-null here.
        int contentId = streamItem.getItemContent().getId();
        for (Episode episode : episodeSet.getEpisodes()) {
            if (episode != null && episode.getEpisodeId() == contentId) {
                IHeartLog.logInfo("jalsaLin", "Custom Talk : fetchEpisode Episode " + episode +
                        "  \n\n StreamItem = " + streamItem);
                return episode;
            }
        }
        return new Episode();
    }

    /**
     * Helper method used to map the given check result from the play queue to the corresponding PlaybackError
     * values in the SDK, by ordinal.
     *
     * @param checkResult                    Play queue result.
     * @return                               The SDK equivalent PlaybackError of the given CheckResult.
     */
    private PlaybackError mapMetadataResult(CheckResult checkResult) {
        // Relies on CheckResult and PlaybackError declaring their values in the same order.
        // Example: the CheckResult with ordinal 0 becomes PlaybackError.values()[0]. An ordinal
        // past the end of PlaybackError falls back to INVALID_METADATA.
        int index = checkResult.ordinal();
        PlaybackError[] mappedError = PlaybackError.values();

        if (mappedError.length > index) {
            return mappedError[index];
        }

        return PlaybackError.INVALID_METADATA;
    }

    /**
     * Resolves the PLS-type playlist file to get all the embedded URLs within.
     *
     * First resolves the PLS URL by checking for redirects, then fetches the file contents and collects the URLs
     * within. Returns null if the file is larger than 100 KB.
     *
     * @param playlistUrl           Playlist file of playable URLS.
     * @return                      List of playback URLs included in the playlist.
     */
    private ArrayList resolvePlsPlaylist(String playlistUrl) {
        // Set only for the network-level exceptions caught below. It triggers the no-internet
        // reporting after cleanup; any other exception is only printed.
        boolean hasFailure = false;
        // Stays empty unless the body starts with [playlist], so a non-PLS response yields an
        // empty list, not null.
        ArrayList playlistUrls = new ArrayList<String>();
        HttpURLConnection urlConnection = null;
        Reader reader = null;

        try {
            // Both openers turn off automatic redirects, so one 301 or 302 with a non-blank
            // Location header is followed by hand here. A second redirect is not followed.
            urlConnection = playlistUrl.startsWith("https://") ? openHttpsConnection(playlistUrl) : openHttpConnection(playlistUrl);
            if ((urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || urlConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) &&
                    (urlConnection.getHeaderField("Location") != null && !StringUtils.isBlank(urlConnection.getHeaderField("Location")))) {
                URL newURL = new URL(urlConnection.getHeaderField("Location"));
                IHeartLog.logInfo(logTag, garraBexLogPrefix + newURL.toExternalForm());
                urlConnection.disconnect();
                urlConnection = newURL.toString().startsWith("https://") ? openHttpsConnection(newURL.toString()) : openHttpConnection(newURL.toString());
            }

            // Charset comes from the Content-Type header and is UTF-8 when none is given.
            String charset = getCharset(urlConnection);

            reader = new InputStreamReader(urlConnection.getInputStream(), charset);

            StringBuilder stringBuilder = new StringBuilder();
            char[] buf = new char[1024];
            int l = 0;
            // Reads in 1024-char chunks and returns null once more than 100 * 1024 = 102400
            // characters are buffered. resolveStreamUrl treats that null like an empty list.
            while (l != -1) {
                l = reader.read(buf);
                if (l != -1) {
                    stringBuilder.append(buf, 0, l);
                }
                if (stringBuilder.length() > 100 * 1024) {
                    reader.close();
                    return null;
                }
            }

            String responseString = stringBuilder.toString();

            if (responseString.toLowerCase(Locale.getDefault()).startsWith("[playlist]")) {
                playlistUrls = parsePlaylistFile(responseString, charset);
            }
            reader.close();
        } catch (UnknownHostException e) {
            hasFailure = true;
        } catch (SSLProtocolException e) {
            hasFailure = true;
        } catch (SocketException e) {
            hasFailure = true;
        } catch (NetworkException e) {
            hasFailure = true;
        } catch (SocketTimeoutException e) {
            hasFailure = true;
        } catch (SSLPeerUnverifiedException e) {
            hasFailure = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        // Runs after the finally block has closed the reader and the connection. The zone receives
        // a player command and the controller a no-internet report.
        if (hasFailure) {
            PlayerFacade.getInstance().sendCommand(getZone(), 9932691);
            GarraBexController.getInstance().reportNoInternet();
        }
        return playlistUrls;
    }

    /**
     * Helper method used to resolve the next playback url for the given station.
     *
     * Falls back from the given playback type to the next stream type the station offers (HLS, SHOUTCAST, RTMP,
     * PLS). If no stream is left, it returns null and sets the current playback type to invalid.
     *
     * @param stationInfo           Station to be resolved.
     * @return                      Playable URL for the given station.
     */
    private String resolveStreamUrl(PlaybackType playbackType, LiveStation stationInfo) {
        String playbackStream = null;
        // Each case starts one step after the type that just failed, which gives the fixed order
        // HLS, SHOUTCAST, RTMP (while rtmpEnabled), PLS. Example: a station with only SHOUTCAST
        // and PLS streams gets SHOUTCAST from INIT. Called again with SHOUTCAST, it skips RTMP,
        // resolves the PLS file and returns its first URL; later PLS calls hand out the rest one
        // at a time, then INVALID with null.
        switch (playbackType) {
            case INIT:
                if (stationInfo.getHlsStream() != null && !StringUtils.isEmpty(stationInfo.getHlsStream())) {
                    playbackStream = stationInfo.getHlsStream();
                    this.playbackType = PlaybackType.HLS;
                    break;
                } else if (stationInfo.getShoutcastStream() != null && !StringUtils.isEmpty(stationInfo.getShoutcastStream())) {
                    playbackStream = stationInfo.getShoutcastStream();
                    this.playbackType = PlaybackType.SHOUTCAST;
                    break;
                } else if (rtmpEnabled && stationInfo.getSecureRtmpStream() != null && !StringUtils.isEmpty(stationInfo.getSecureRtmpStream())) {
                    playbackStream = stationInfo.getSecureRtmpStream();
                    this.playbackType = PlaybackType.RTMP;
                    break;
                } else if (stationInfo.getPlsStream() != null && !StringUtils.isEmpty(stationInfo.getPlsStream())) {
                    // The PLS file is downloaded here, on the calling thread. A null or empty
                    // result from resolvePlsPlaylist ends the chain as INVALID.
                    plsUrls = resolvePlsPlaylist(stationInfo.getPlsStream());
                    if (plsUrls != null && plsUrls.size() > 0) {
                        playbackStream = (String) plsUrls.remove(0);
                        this.playbackType = PlaybackType.PLS;
                        break;
                    }
                    this.playbackType = PlaybackType.INVALID;
                    return null;
                }
                this.playbackType = PlaybackType.INVALID;
                return null;

            case HLS:
                if (stationInfo.getShoutcastStream() != null && !StringUtils.isEmpty(stationInfo.getShoutcastStream())) {
                    playbackStream = stationInfo.getShoutcastStream();
                    this.playbackType = PlaybackType.SHOUTCAST;
                    break;
                } else if (rtmpEnabled && stationInfo.getSecureRtmpStream() != null && !StringUtils.isEmpty(stationInfo.getSecureRtmpStream())) {
                    playbackStream = stationInfo.getSecureRtmpStream();
                    this.playbackType = PlaybackType.RTMP;
                    break;
                } else if (stationInfo.getPlsStream() != null && !StringUtils.isEmpty(stationInfo.getPlsStream())) {
                    plsUrls = resolvePlsPlaylist(stationInfo.getPlsStream());
                    if (plsUrls != null && plsUrls.size() > 0) {
                        playbackStream = (String) plsUrls.remove(0);
                        this.playbackType = PlaybackType.PLS;
                        break;
                    }
                    this.playbackType = PlaybackType.INVALID;
                    return null;
                }
                this.playbackType = PlaybackType.INVALID;
                return null;

            case SHOUTCAST:
                if (rtmpEnabled && stationInfo.getSecureRtmpStream() != null && !StringUtils.isEmpty(stationInfo.getSecureRtmpStream())) {
                    playbackStream = stationInfo.getSecureRtmpStream();
                    this.playbackType = PlaybackType.RTMP;
                    break;
                } else if (stationInfo.getPlsStream() != null && !StringUtils.isEmpty(stationInfo.getPlsStream())) {
                    plsUrls = resolvePlsPlaylist(stationInfo.getPlsStream());
                    if (plsUrls != null && plsUrls.size() > 0) {
                        playbackStream = (String) plsUrls.remove(0);
                        this.playbackType = PlaybackType.PLS;
                        break;
                    }
                    this.playbackType = PlaybackType.INVALID;
                    return null;
                }
                this.playbackType = PlaybackType.INVALID;
                return null;

            case RTMP:
                if (stationInfo.getPlsStream() != null && !StringUtils.isEmpty(stationInfo.getPlsStream())) {
                    plsUrls = resolvePlsPlaylist(stationInfo.getPlsStream());
                    if (plsUrls != null && plsUrls.size() > 0) {
                        playbackStream = (String) plsUrls.remove(0);
                        this.playbackType = PlaybackType.PLS;
                        break;
                    }
                    this.playbackType = PlaybackType.INVALID;
                    return null;
                }
                this.playbackType = PlaybackType.INVALID;
                return null;

            // PLS reuses the URLs resolved earlier and never downloads the file again; when they
            // run out the chain ends.
            case PLS:
                if (plsUrls.size() > 0) {
                    playbackStream = (String) plsUrls.remove(0);
                    this.playbackType = PlaybackType.PLS;
                    break;
                }
                this.playbackType = PlaybackType.INVALID;
                return null;

            // INVALID and any other type land here. The URL stays null and playbackType is left
            // unchanged.
            default:
                playbackStream = null;
                break;
        }

        // Checked after the switch, so playbackType may already have advanced even though null is
        // returned.
        if (this.context == null) {
            return null;
        }

        // The network operator name and the station call letters go into the stream URL; missing
        // values become empty strings.
        TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager.getNetworkOperatorName() != null ? manager.getNetworkOperatorName() : "";
        String callLetters = stationInfo.getCallLetters() != null ? stationInfo.getCallLetters() : "";

        if (playbackStream != null) {
            try {
                // The URL carries a SHA-1 hex of the client id and the current time in
                // milliseconds. If building it throws one of the caught exceptions, the raw stream
                // URL from the switch is returned as is.
                String clientHash = sha1Hex(this.clientId);
                String timestamp = String.valueOf(System.currentTimeMillis());
                playbackStream = this.api.buildLiveStreamUrl(this.clientId, playbackStream, callLetters, "Android", carrier, "4.0", String.valueOf(Build.VERSION.RELEASE), "NowPlayingLiveRadioFragment", "false", String.valueOf(stationInfo.getId()), 341, 8169, "1", clientHash, "jalsaLinStreamHubApp", timestamp, "");
            } catch (JalsaLinException e1) {
                e1.printStackTrace();
            } catch (NoSuchAlgorithmException e2) {
                e2.printStackTrace();
            } catch (UnsupportedEncodingException e3) {
                e3.printStackTrace();
            }
        }

        IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying Live Radio : URL = " + playbackStream);

        return playbackStream;
    }

    /**
     * Helper method which checks the login response and if there was no error with login, we perform a fetch of
     *  the profile and userSubscriptionInfo to establish a userSubscriptionInfo and save the user data.
     * @param loginResponse
     */
    private void applyLogin(Login loginResponse) {
        // A null login, or one that carries errors, changes nothing.
        if (loginResponse != null && loginResponse.getErrors() == null) {
            Profile profile = getProfile();
            String email;
            // Without a profile email, both email fields of the subscription request are sent as
            // empty strings.
            if (profile != null && profile.getErrors() == null && profile.getEmail() != null) {
                email = profile.getEmail();
                // A third-party login stores the profile id in userName, and that value is kept;
                // any other userName is replaced by the email. The email is also saved under
                // jalsalin_oauthuuid.
                if (!userName.equals(String.valueOf(profile.getProfileId()))) {
                    userName = email;
                }
                prefs.putString("jalsalin_oauthuuid", email);
            } else {
                email = "";
            }

            // A missing account type is sent as an empty string.
            final String accountType = loginResponse.getAccountType() == null ? "" : loginResponse.getAccountType();

            final UserSubscriptionInfo userSubscriptionInfo = fetchUserSubscription(
                    "YOUR_APP_ID",
                    "1.0.0",
                    loginResponse.getCountryCode(),
                    email,
                    "2.2.0",
                    "Android",
                    accountType,
                    "",
                    "",
                    email);

            // A null subscription response keeps the previous subscriptionInfo.
            if (userSubscriptionInfo != null) {
                subscriptionInfo = userSubscriptionInfo;
            }
        }
    }

    /**
     * Deactivating clears all now-playing state through clearNowPlaying; activating registers this
     * object as the zone's listener. Both cases return true.
     */
    private boolean setZoneActive(boolean active, ZoneId zoneId) {
        if (!active) {
            clearNowPlaying(zoneId);
        } else {
            PlayerFacade.getInstance().addListenerForZone(this, zoneId);
        }
        return true;
    }

    /**
     * Returns true while fewer than five consecutive failures are recorded. Example: the fifth
     * failure brings failureCount to 5, so this returns false and deactivates the zone, which
     * clears the now-playing state.
     */
    private boolean isWithinFailureThreshold(ZoneId zoneId) {
        if (this.failureCount < 5) {
            return true;
        }
        setZoneActive(false, zoneId);
        return false;
    }

    /**
     * Steps back one entry in the shuffle order and wraps to the end, building the order first if
     * there is none. Example: with four entries and shuffleIndex 0, the index becomes -1 and is
     * reset to 3, so shuffleOrder[3] is returned.
     */
    private int getPreviousShuffledPosition() {
        if (shuffleOrder == null) {
            buildShuffleOrder();
        }
        int index = shuffleIndex - 1;
        shuffleIndex = index;
        if (index < 0 || index >= shuffleOrder.size()) {
            index = shuffleOrder.size() - 1;
            shuffleIndex = index;
        }
        return (Integer) shuffleOrder.get(index);
    }

    private void registerPlaybackListener(ZoneId zoneId) {
        PlayerFacade.getInstance().addMetadataListenerForZone(this, zoneId);
    }

    private void registerStatusListener(ZoneId zoneId) {
        PlayerFacade.getInstance().addStatusListener(this, zoneId);
    }

    private int getShuffleIndex() {
        return shuffleIndex;
    }

    /**
     * Returns the SHA-1 of the text's ISO-8859-1 bytes as 40 lowercase hex characters. ISO-8859-1
     * gives one byte per char, so text.length() is also the byte count passed to update. text must
     * be non-null.
     */
    private static String sha1Hex(String text) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        digest.update(text.getBytes("iso-8859-1"), 0, text.length());
        return toHex(digest.digest());
    }

    @SneakyThrows
    private StreamingUrlInfo fetchCustomRadioStream(String stationId, int seedArtistId, StartReason reason, boolean continuing, int playedFromType) {
        // The seed artist id is sent only for a SONG2START start that is not a continuation.
        // gotoNext passes continuing=true, so its refills carry no seed.
        int[] seedIds = reason == StartReason.SONG2START && !continuing ? new int[]{seedArtistId} : new int[0];
        // Requests five items for the station. A response whose first error is non-null becomes a
        // JalsaLinException carrying that error's HTTP code. An error array whose first entry is
        // null, or a response without items, yields null.
        StreamingUrlInfo info = getStreamingUrlInfo(stationId, StationType.STATION_RADIO.ordinal(), playedFromType, 5, seedIds, seedIds.length, reason.ordinal());
        if (info != null) {
            if (info.getErrors() != null && info.getErrors().length > 0) {
                Error error = info.getErrors()[0];
                if (error != null) {
                    JalsaLinException exception = new JalsaLinException();
                    exception.setErrorEnum(error.getHttpCode());
                    throw exception;
                }
            } else if (info.getStreamItems() != null && info.getStreamItems().length > 0) {
                // The skip flags are set only here and in fetchPodcastStream. playCustomRadio,
                // logout and a resetting reportTalkStatus clear them.
                if (info.getStreamSkips() != null) {
                    if (info.getStreamSkips().getHourSkipsRemaining() <= 0L) {
                        hourSkipsExhausted = true;
                    }
                    if (info.getStreamSkips().getDaySkipsRemaining() <= 0L) {
                        daySkipsExhausted = true;
                    }
                }
                return info;
            }
        }
        return null;
    }

    @SneakyThrows
    private StreamingUrlInfo fetchPodcastStream(int showId, int[] episodeIds, StartReason reason, boolean continuing, int playedFromType) {
        // Handles the response like fetchCustomRadioStream, but for the podcast station type, with
        // the episode ids as seeds and -1 as the start reason.
        StreamingUrlInfo info = getStreamingUrlInfo(String.valueOf(showId), StationType.STATION_PODCAST.ordinal(), playedFromType, 5, episodeIds, episodeIds.length, -1);
        if (info != null) {
            if (info.getErrors() != null && info.getErrors().length > 0) {
                Error error = info.getErrors()[0];
                if (error != null) {
                    JalsaLinException exception = new JalsaLinException();
                    exception.setErrorEnum(error.getHttpCode());
                    throw exception;
                }
            } else if (info.getStreamItems() != null && info.getStreamItems().length > 0) {
                if (info.getStreamSkips() != null) {
                    if (info.getStreamSkips().getHourSkipsRemaining() <= 0L) {
                        hourSkipsExhausted = true;
                    }
                    if (info.getStreamSkips().getDaySkipsRemaining() <= 0L) {
                        daySkipsExhausted = true;
                    }
                }
                return info;
            }
        }
        return null;
    }

    /**
     * Reports only for the custom radio source, and only when radio info and a now-playing item
     * exist. A start is reported with progress 0, any other status with progressSeconds. It runs
     * on the calling thread, and exceptions are printed, not passed on.
     */
    private void reportCustomRadioStatus(MediaSource source, TrackStatus status) {
        try {
            if (source == MediaSource.JALSALIN_CUSTOM_RADIO && getCustomRadioInfo() != null && getNowPlayingItems() != null) {
                reportStreamStatus(status == TrackStatus.TRACK_STATUS_START ? 0 : (int) progressSeconds, status.ordinal(), getNowPlayingItems().getReportPayload(), getCustomRadioInfo().getId(),
                        StationType.STATION_RADIO.ordinal(), System.currentTimeMillis());
            }
        } catch (JalsaLinException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for an index past the end of talkQueue.
     */
    private StreamItems getTalkStreamItem(int index) {
        if (index >= talkQueue.size()) {
            return null;
        }
        return (StreamItems) talkQueue.get(index);
    }

    /**
     * Reports the talk item's status with progressSeconds when a talk station and a talk item
     * exist. With reset, it also drops the caches and the API session, clears both skip flags and
     * notifies the listener. release passes true; all other callers pass false.
     */
    private void reportTalkStatus(TrackStatus status, boolean reset) {
        try {
            if (getPodcastItems() != null && getTalkStation() != null) {
                reportStreamStatus((int) progressSeconds, status.ordinal(), getPodcastItems().getReportPayload(), String.valueOf(getTalkStation().getSeedShow()),
                        StationType.STATION_PODCAST.ordinal(), System.currentTimeMillis());
            }
        } catch (JalsaLinException e) {
            e.printStackTrace();
        }
        if (reset) {
            clearCaches();
            api.clearSession();
            hourSkipsExhausted = false;
            daySkipsExhausted = false;
            notifyListenerChanged();
        }
    }

    /**
     * Playlist reports need the streaming info's reporting key and a now-playing item. START sends
     * progress 0, other statuses send progressSeconds.
     */
    private void reportPlaylistStatus(MediaSource source, TrackStatus status) {
        if (source == MediaSource.JALSALIN_PLAYLIST) {
            try {
                StreamingUrlInfo info = getStreamingInfo();
                if (info != null && info.getReportingKey() != null && getNowPlayingItems() != null) {
                    StreamItems items = getNowPlayingItems();
                    reportStreamStatus(status == TrackStatus.TRACK_STATUS_START ? 0 : (int) progressSeconds, status.ordinal(), items.getReportPayload(),
                            info.getReportingKey(), StationType.STATION_COLLECTION.ordinal(), System.currentTimeMillis());
                }
            } catch (JalsaLinException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Collects the episode ids in order and returns an empty array for null or no episodes. No
     * entry may be null.
     */
    private int[] getEpisodeIds(Episode[] episodes) {
        int[] ids = new int[0];
        if (episodes != null && episodes.length > 0) {
            ids = new int[episodes.length];
            for (int i = 0; i < episodes.length; i++) {
                ids[i] = episodes[i].getEpisodeId();
            }
        }
        return ids;
    }

    private void resetFailureState() {
        this.failureCount = 0;
    }

    /**
     * Starts one talk item. On success the item becomes current, failures are reset and the
     * 15-second report is re-armed. startPlayback retries non-live failures itself and returns
     * NO_ERROR once it hands off to gotoNext. So an error here comes either from a null stream URL
     * or from a failure past the threshold.
     */
    private boolean playTalkItem(MediaSource source, EpisodeDataSet episodeSet, String showName, String showId, StreamItems items,
            ZoneId zoneId) {
        ItemContent itemContent = items.getItemContent();
        String title = itemContent.getTitle();
        itemContent.getArtistName();
        itemContent.getAlbumName();
        // Uses the show image and the talk station's name, so getTalkStation() must be non-null.
        String name = getTalkStation().getName();
        String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(getTalkStation().getSeedShow()),
                ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_LARGE);
        if (startStationPlayback(items.getStreamUrl(), showName, showId, title, name, "", scaledImageUrl, source, zoneId)
                == PlaybackError.NO_ERROR) {
            currentPlayerType = source;
            talkStreamUrl = null;
            reportedPlayed15 = false;
            resetFailureState();
            setCurrentEpisode(findEpisodeForItem(episodeSet, items));
            setPodcastItems(items);
            setCurrentZone(zoneId);
            return true;
        }
        incrementFailureState();
        if (isWithinFailureThreshold(zoneId)) {
            return gotoNext(source, true, zoneId);
        }
        return false;
    }

    /**
     * Turns scanning on for the station when recommendations exist. With a cached list this
     * happens at once. Otherwise the list is fetched on a new thread, and scanning is turned on
     * and the callback fired only if the response holds at least one station id; an empty response
     * leaves scanning off.
     */
    private void enableScan(final LiveStation station) {
        if (!recommendedStationIds.isEmpty()) {
            station.setScanEnabled(true);
            setLiveStation(station);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        LiveRadioStationRecommendation recommendation = getLiveRadioRecommendations(station.getId());
                        if (recommendation != null && recommendation.getLiveRadioStationRecs() != null
                                && recommendation.getLiveRadioStationRecs().length > 0) {
                            int[] stationIds = recommendation.getLiveRadioStationRecs();
                            for (int stationId : stationIds) {
                                Integer boxedId = stationId;
                                recommendedStationIds.add(boxedId);
                            }
                            station.setScanEnabled(true);
                            setLiveStation(station);
                            if (recommendationCallback != null) {
                                recommendationCallback.onRecommendationsReady();
                            }
                        }
                    } catch (JalsaLinException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Helper method which returns the hostname to hit depending on the subscription information available for the current user.
     *
     * @return hostname the hostname returned from the subscription information if available, otherwise the default hostname is returned.
     */
    private String getHostName() {
        // Uses the subscription's host when it is non-empty, else a fixed default.
        UserSubscriptionInfo info = this.subscriptionInfo;
        return info != null && StringUtils.isNotEmpty(info.getHostName()) ? this.subscriptionInfo.getHostName() : "YOUR_HOST_NAME";
    }

    /**
     * gotoNext's way of starting a live station, with its own fallback across stream types.
     * Example: HLS fails, so resolveStreamUrl(HLS) yields SHOUTCAST and playStream tries it; when
     * every type has failed, a null URL ends the loop, the failure is counted and gotoNext moves
     * on while under the threshold. With scanning off, gotoNext comes back here for the current
     * live station, so retries repeat until five failures deactivate the zone.
     */
    private boolean playLiveStation(MediaSource source, LiveStation station, ZoneId zoneId) {
        // Leftover PLS URLs from an earlier station are dropped before resolving from INIT.
        if (!plsUrls.isEmpty()) {
            plsUrls.clear();
        }
        String playbackUrl = resolveStreamUrl(PlaybackType.INIT, station);
        if (playbackUrl == null) {
            incrementFailureState();
            return isWithinFailureThreshold(zoneId) && gotoNext(source, false, zoneId);
        }
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying Live Radio : URL = " + playbackUrl);
        IHeartLog.logInfo(logTag,
                playbackLogPrefix + "Live Radio : " + station.getName() + ", id= " + station.getId() + ", URL= " + playbackUrl + " type: "
                + this.playbackType.getValue());
        String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(station.getId()),
                ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_MEDIUM);
        // Listeners are registered before the start, so events from the new stream reach this
        // object.
        setZoneActive(true, zoneId);
        registerStatusListener(zoneId);
        registerPlaybackListener(zoneId);
        String name = station.getName();
        String stationId = "" + station.getId();
        String description = station.getDescription();
        MediaSource liveSource = MediaSource.JALSALIN_LIVE_RADIO;
        // startStationPlayback does not retry live radio, so a failure returns here for the
        // stream-type loop below.
        PlaybackError result = startStationPlayback(playbackUrl, name, stationId, name, description, "", scaledImageUrl, liveSource, zoneId);
        if (result == PlaybackError.NO_ERROR) {
            currentPlayerType = liveSource;
            resetFailureState();
            station.setNowPlayingUrl(playbackUrl);
            setLiveStation(station);
            setCurrentTrack(null);
            enableScan(station);
            setCurrentZone(zoneId);
            return true;
        }
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "  JALSALIN Nowplaying LIVE_STATION :  CHECKTYPE ERROR  = " + result);
        PlayerFacade facade = PlayerFacade.getInstance();
        // Retries call facade.playStream directly rather than startPlayback, so they skip its
        // service-info command and extra data.
        while (true) {
            String nextUrl = resolveStreamUrl(this.playbackType, station);
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "NEXT playbackUrl: " + nextUrl);
            IHeartLog.logInfo(logTag,
                    playbackLogPrefix + "Live Radio : " + station.getName() + ", id= " + station.getId() + ", URL= " + nextUrl + " type: "
                    + this.playbackType.getValue());
            if (nextUrl != null && this.playbackType != PlaybackType.INVALID) {
                IHeartLog.logInfo("preset",
                        "stationName = " + name + " stationId = " + stationId + "UserName = " + getUserName()
                        + " trackName = EMPTY artistName = " + description + " albumName = EMPTY albumArtUrl = "
                        + scaledImageUrl + " nextPlaybackUrl = " + nextUrl);
                String user = getUserName();
                MediaSource retrySource = MediaSource.JALSALIN_LIVE_RADIO;
                PlaybackError retryResult = facade.playStream(nextUrl, name, stationId, user, name, description, "",
                        scaledImageUrl, retrySource, zoneId);
                IHeartLog.logInfo(logTag, "============================= FORMAT ERROR = " + retryResult);
                if (PlaybackError.NO_ERROR == retryResult) {
                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "GREAT! playback started with :  " + nextUrl);
                    currentPlayerType = retrySource;
                    resetFailureState();
                    // Remaining PLS URLs are dropped once one plays. A later media error with
                    // playbackType PLS then finds none, and the fallback stops.
                    plsUrls.clear();
                    station.setNowPlayingUrl(nextUrl);
                    setLiveStation(station);
                    setCurrentTrack(null);
                    enableScan(station);
                    setCurrentZone(zoneId);
                    return true;
                }
                IHeartLog.logInfo(logTag, garraBexLogPrefix + "Failed! Try next url ");
                if (this.playbackType == PlaybackType.INVALID) {
                    return false;
                }
                continue;
            }
            incrementFailureState();
            return isWithinFailureThreshold(zoneId) && gotoNext(source, false, zoneId);
        }
    }

    private void setQueuedItems(StreamItems items) {
        this.queuedItems = items;
    }

    /**
     * Opens a HTTP url connection and returns.
     *
     * @param url      URL to be opened and returned.
     * @return         HttpUrlConnection to the url.
     * @throws IOException
     */
    private HttpURLConnection openHttpConnection(String url) throws IOException {
        // Sets 10-second connect and read timeouts. Redirects are left to the caller, so
        // resolvePlsPlaylist can inspect 301 and 302 responses itself.
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        urlConnection.setInstanceFollowRedirects(false);
        return urlConnection;
    }

    /**
     * position must index playlistItems; ArrayList.get throws outside that range. Items with a
     * duration below 5 are refused without counting a failure.
     */
    private boolean playPlaylistTrack(MediaSource source, boolean skip, int position, ZoneId zoneId) {
        StreamItems items = (StreamItems) playlistItems.get(position);
        if (items == null) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : getPlaylistTrack returned NULL track");
            return false;
        }
        if (items.getItemContent() != null && items.getItemContent().getDuration() < 5) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : track duration is < 5 ");
            return false;
        }
        try {
            if (items.getItemContent() != null) {
                ItemContent itemContent = items.getItemContent();
                String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(itemContent.getId()),
                        ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_LARGE);
                IHeartLog.logInfo(logTag,
                        garraBexLogPrefix + "JALSALIN Nowplaying playlist track : Track Id = " + itemContent.getId() + " Url = "
                        + items.getStreamUrl() + " and ArtistName = " + itemContent.getArtistName() + "Album Name = "
                        + itemContent.getAlbumName() + " CoverUrl = " + scaledImageUrl);
                setZoneActive(true, zoneId);
                registerStatusListener(zoneId);
                registerPlaybackListener(zoneId);
                // playlistPosition moves only when the item has content. For playlists,
                // playStreamItem then lets the play queue advance on its own.
                this.playlistPosition = position;
            }
            return playStreamItem(source, skip, items, items.getStreamUrl(), zoneId);
        } catch (JalsaLinException e) {
            if (e.getJalsaLinErrorEnum() != JalsaLinErrorCode.COULDNT_RESOLVE_HOST
                    && e.getJalsaLinErrorEnum() != JalsaLinErrorCode.OPERATION_TIMEDOUT) {
                incrementFailureState();
                if (isWithinFailureThreshold(zoneId)) {
                    return gotoNext(source, false, zoneId);
                }
                onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
                GarraBexController.getInstance().notifyError(zoneId, ErrorType.GARRABEX_PLAYBACK_ERROR);
                return false;
            }
            reportPlaylistStatus(currentPlayerType, TrackStatus.TRACK_STATUS_DONE);
            GarraBexController.getInstance().reportNoInternet();
            return false;
        }
    }

    private void setCustomRadioInfo(CustomRadioInfo customRadioInfo) {
        this.customRadio = customRadioInfo;
    }

    /**
     * Opens a HTTPS url connection and returns.
     *
     * @param url                        URL to be opened and returned.
     * @return                           HttpsUrlConnection to the url.
     * @throws IOException
     * @throws KeyManagementException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    private HttpsURLConnection openHttpsConnection(String url) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        // Same timeouts and redirect handling as openHttpConnection, plus the default hostname
        // verifier and a TLS context whose trust checks come from ValidatingTrustManager.
        final HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(url).openConnection();
        urlConnection.setConnectTimeout(10000);
        urlConnection.setReadTimeout(10000);
        urlConnection.setInstanceFollowRedirects(false);
        urlConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[]{new ValidatingTrustManager()}, null);
        urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        return urlConnection;
    }

    private void setTalkStation(TalkStation talkStation) {
        this.talkStation = talkStation;
    }

    /**
     * For playlists the item is ignored and the play queue advances itself. Other sources start
     * the item with the custom radio's name and id, or else with the playlist's name, id and
     * owner. Without item content nothing starts, and false is returned without counting a
     * failure.
     */
    private boolean playStreamItem(MediaSource source, boolean skip, StreamItems items, String streamUrl,
            ZoneId zoneId) {
        if (source == MediaSource.JALSALIN_PLAYLIST) {
            if (playQueue.goToNextTrack(skip, zoneId) == CheckResult.NO_ERROR) {
                currentPlayerType = source;
                resetFailureState();
                setCurrentZone(zoneId);
                return true;
            }
            incrementFailureState();
            if (isWithinFailureThreshold(zoneId)) {
                return gotoNext(source, true, zoneId);
            }
            onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
            GarraBexController.getInstance().notifyError(zoneId, ErrorType.GARRABEX_PLAYBACK_ERROR);
            return false;
        }
        String id;
        long ownerId;
        String name;
        // Custom radio info wins when both are set, and its owner id is always 0.
        if (getCustomRadioInfo() != null) {
            name = getCustomRadioInfo().getName();
            id = getCustomRadioInfo().getId();
            ownerId = 0L;
        } else if (getStreamingInfo() != null) {
            name = getStreamingInfo().getPlaylistName();
            id = getStreamingInfo().getPlaylistId();
            ownerId = getStreamingInfo().getOwnerId();
        } else {
            id = null;
            ownerId = 0L;
            name = null;
        }
        if (items != null && items.getItemContent() != null) {
            if (startPlayback(streamUrl, name, id, items.getItemContent().getTitle(), items.getItemContent().getArtistName(),
                    items.getItemContent().getAlbumName(),
                    ImageUtils.getScaledImageUrl(String.valueOf(items.getItemContent().getId()),
                    ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_LARGE), source, ownerId, zoneId)
                    == PlaybackError.NO_ERROR) {
                currentPlayerType = source;
                resetFailureState();
                setNowPlayingItems(items);
                setCurrentZone(zoneId);
                return true;
            }
            incrementFailureState();
            if (isWithinFailureThreshold(zoneId)) {
                return gotoNext(source, true, zoneId);
            }
            onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
            GarraBexController.getInstance().notifyError(zoneId, ErrorType.GARRABEX_PLAYBACK_ERROR);
        }
        return false;
    }

    private void setEpisodeIndex(int index) {
        this.episodeIndex = index;
    }

    /**
     * Plays an earlier playlist item that the caller has already chosen. It needs the playlist
     * streaming info for names; without it nothing starts and false is returned. A failed start is
     * counted and, while under the threshold, calls gotoPrevious with skip=true, which steps back
     * one more item.
     */
    private boolean playPreviousPlaylistTrack(MediaSource source, int position, StreamItems items,
            ZoneId zoneId) {
        if (items == null) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : getPlaylistTrack returned NULL track");
            return false;
        }
        if (items.getItemContent() != null && items.getItemContent().getDuration() < 5) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : track duration is < 5 ");
            return false;
        }
        if (items.getItemContent() != null && getStreamingInfo() != null) {
            String playlistName = getStreamingInfo().getPlaylistName();
            String playlistId = getStreamingInfo().getPlaylistId();
            long ownerId = getStreamingInfo().getOwnerId();
            String title = items.getItemContent().getTitle();
            String artistName = items.getItemContent().getArtistName();
            String albumName = items.getItemContent().getAlbumName();
            String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(items.getItemContent().getId()),
                    ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_LARGE);
            IHeartLog.logInfo(logTag,
                    garraBexLogPrefix + "JALSALIN Nowplaying Playlist track : Track Id = " + items.getItemContent().getId()
                    + " Url = " + items.getStreamUrl() + " and ArtistName = " + artistName + "Album Name = " + albumName
                    + " CoverUrl = " + scaledImageUrl);
            if (startPlayback(items.getStreamUrl(), playlistName, playlistId, title, artistName, albumName, scaledImageUrl, source,
                    ownerId, zoneId) == PlaybackError.NO_ERROR) {
                currentPlayerType = source;
                resetFailureState();
                setNowPlayingItems(items);
                setCurrentZone(zoneId);
                this.playlistPosition = position;
                return true;
            }
            incrementFailureState();
            if (isWithinFailureThreshold(zoneId)) {
                return gotoPrevious(source, true, zoneId);
            }
            onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
            GarraBexController.getInstance().notifyError(zoneId, ErrorType.GARRABEX_PLAYBACK_ERROR);
        }
        return false;
    }

    private void setCurrentEpisode(Episode episode) {
        this.currentEpisode = episode;
    }

    /**
     * Holder-class idiom: InstanceHolder is initialized on the first call, and JVM class
     * initialization ensures that happens once, even with concurrent callers.
     */
    static JalsaLinSingleton getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void setLiveStation(LiveStation liveStation) {
        this.liveStation = liveStation;
    }

    private void incrementFailureState() {
        this.failureCount++;
    }

    private void setCurrentTrack(Track track) {
        this.currentTrack = track;
    }

    private void setStreamingInfo(StreamingUrlInfo streamingInfo) {
        this.playlistInfo = streamingInfo;
    }

    private void setPodcastItems(StreamItems items) {
        this.podcastItems = items;
    }

    private void setNowPlayingItems(StreamItems items) {
        this.nowPlayingItems = items;
    }

    /**
     * Synchronized on this, as is cycleRepeatMode. It pushes the mode to the facade and to the
     * play queue together so both agree. playPlaylist calls it after the queue has started.
     */
    private synchronized void setRepeatMode(RepeatMode mode) {
        MediaSource source = PlayerFacade.getInstance().getMediaSource(getZone());
        MediaSource playlistSource = MediaSource.JALSALIN_PLAYLIST;
        // repeat mode only applies while a playlist is playing
        if (source == playlistSource) {
            this.repeatMode = mode;
            PlayerFacade.getInstance().setRepeatMode(playlistSource, this.repeatMode);
            playQueue.setRepeatMode(this.repeatMode);
        }
    }

    private void setReplayFlag(boolean replayFlag) {
        this.replayFlag = replayFlag;
    }

    private void setCurrentZone(ZoneId zoneId) {
        this.currentZone = zoneId;
    }

    /**
     * Maps back the other way from mapMetadataResult, again by ordinal. It falls back to
     * INVALID_METADATA when CheckResult has fewer values.
     */
    private CheckResult toCheckResult(PlaybackError playbackError) {
        int index = playbackError.ordinal();
        CheckResult[] results = CheckResult.values();
        return results.length > index ? results[index] : CheckResult.INVALID_METADATA;
    }

    /**
     * Advances one entry in the shuffle order and wraps to the start. Example: with four entries
     * and shuffleIndex 3, the index becomes 4 and wraps to 0.
     */
    private int getNextShuffledPosition() {
        if (shuffleOrder == null) {
            buildShuffleOrder();
        }
        int index = shuffleIndex + 1;
        shuffleIndex = index;
        if (index >= shuffleOrder.size()) {
            index = 0;
            shuffleIndex = 0;
        }
        return (Integer) shuffleOrder.get(index);
    }

    /**
     * Empties each cached id list in place, so the lists stay allocated and later adds need no
     * init. It also drops the subscription, which sends host, country and default-id lookups back
     * to their fixed fallbacks.
     */
    private void clearCaches() {
        if (customThumbsUpIds != null) {
            customThumbsUpIds.clear();
        }
        if (liveThumbsUpIds != null) {
            liveThumbsUpIds.clear();
        }
        if (customThumbsDownIds != null) {
            customThumbsDownIds.clear();
        }
        if (liveThumbsDownIds != null) {
            liveThumbsDownIds.clear();
        }
        if (recommendedStationIds != null) {
            recommendedStationIds.clear();
        }
        if (favoriteStationIds != null) {
            favoriteStationIds.clear();
        }
        if (plsUrls != null) {
            plsUrls.clear();
        }
        if (followedShowIds != null) {
            followedShowIds.clear();
        }
        subscriptionInfo = null;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first. Example: byte 0xAB is -85 as an
     * int; value >>> 4 & 0xf gives 0xA, written 'a', then value & 0xf gives 0xB, written 'b'. The
     * mask strips the sign-extended bits.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            int nibble = value >>> 4 & 0xf;
            for (int half = 0; half < 2; half++) {
                // Values 0-9 are offset from '0', and 10-15 from 'a'.
                builder.append((char) (nibble <= 9 ? nibble + '0' : nibble - 10 + 'a'));
                nibble = value & 0xf;
            }
        }
        return builder.toString();
    }

    /**
     * Sends the start report (REPORT_STREAM_ONE) or the 15-second report (REPORT_STREAM_TWO) on a
     * new thread, so the player callback does not wait for the request. Talk and custom radio send
     * START at progress 0 and PLAYED_15 at 15; playlists send only PLAYED_15, with progress 0.
     * Each needs its current item plus a station or reporting key, or nothing is sent.
     */
    private void sendStreamReport(final MediaSource source, final StreamReport report) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (source) {
                        case JALSALIN_CUSTOM_TALK:
                            if (getTalkStation() != null && getPodcastItems() != null) {
                                switch (report) {
                                    case REPORT_STREAM_ONE:
                                        reportStreamStatus(0, TrackStatus.TRACK_STATUS_START.ordinal(),
                                                getPodcastItems().getReportPayload(),
                                                String.valueOf(getTalkStation().getSeedShow()),
                                                StationType.STATION_PODCAST.ordinal(), System.currentTimeMillis());
                                        break;
                                    case REPORT_STREAM_TWO:
                                        reportStreamStatus(15, TrackStatus.TRACK_STATUS_PLAYED_15.ordinal(),
                                                getPodcastItems().getReportPayload(),
                                                String.valueOf(getTalkStation().getSeedShow()),
                                                StationType.STATION_PODCAST.ordinal(), System.currentTimeMillis());
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case JALSALIN_CUSTOM_RADIO:
                            if (getNowPlayingItems() != null && getCustomRadioInfo() != null) {
                                switch (report) {
                                    case REPORT_STREAM_ONE:
                                        IHeartLog.logInfo(logTag, akamaiLogPrefix + " : REPORT_STREAM_ONE");
                                        reportStreamStatus(0, TrackStatus.TRACK_STATUS_START.ordinal(),
                                                getNowPlayingItems().getReportPayload(), getCustomRadioInfo().getId(),
                                                StationType.STATION_RADIO.ordinal(), System.currentTimeMillis());
                                        break;
                                    case REPORT_STREAM_TWO:
                                        reportStreamStatus(15, TrackStatus.TRACK_STATUS_PLAYED_15.ordinal(),
                                                getNowPlayingItems().getReportPayload(), getCustomRadioInfo().getId(),
                                                StationType.STATION_RADIO.ordinal(), System.currentTimeMillis());
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case JALSALIN_PLAYLIST: {
                            StreamingUrlInfo info = getStreamingInfo();
                            if (info != null && info.getReportingKey() != null && getNowPlayingItems() != null) {
                                StreamItems items = getNowPlayingItems();
                                switch (report) {
                                    case REPORT_STREAM_TWO:
                                        reportStreamStatus(0, TrackStatus.TRACK_STATUS_PLAYED_15.ordinal(),
                                                items.getReportPayload(), info.getReportingKey(),
                                                StationType.STATION_COLLECTION.ordinal(), System.currentTimeMillis());
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } catch (JalsaLinException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Restarts the shuffle at index 0 and copies the play queue's shuffled positions into the
     * existing list, creating it only once.
     */
    private void buildShuffleOrder() {
        shuffleIndex = 0;
        ArrayList order = this.shuffleOrder;
        if (order == null) {
            this.shuffleOrder = new ArrayList<>();
        } else {
            order.clear();
        }
        this.shuffleOrder.addAll(playQueue.getShuffledPlayQueue());
    }

    /**
     * Replaces any running timer and pings every pingIntervalSeconds, the first time after one
     * interval. A tick pings only while the current zone is playing custom radio and a token
     * exists. The request runs on its own thread, so a slow response does not hold the timer
     * thread. currentZone and pingToken are read at each tick, not when scheduling.
     */
    private void startPingTimer() {
        final PlayerFacade facade = PlayerFacade.getInstance();
        Timer timer = this.pingTimer;
        if (timer != null) {
            timer.cancel();
            this.pingTimer = null;
        }
        this.pinging = true;
        Timer newTimer = this.pingTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (facade.isPlaying(currentZone) && facade.getMediaSource(currentZone) == MediaSource.JALSALIN_CUSTOM_RADIO
                        && pingToken != null) {
                    final long cacheBuster = new Random().nextLong();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String response = pingAndo(pingToken, cacheBuster);
                                IHeartLog.logInfo(logTag, andoLogPrefix + " PingAndoTracking: " + response + ", cacheBuster " + cacheBuster);
                            } catch (JalsaLinException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        };
        int interval = pingIntervalSeconds;
        // Converts seconds to milliseconds: an interval of 30 gives a 30000 ms delay and period. A
        // value of zero or less makes scheduleAtFixedRate throw IllegalArgumentException.
        newTimer.scheduleAtFixedRate(task, interval * 1000, interval * 1000);
    }

    /**
     * TrackChecker callback that resumes the zone's player.
     */
    @Override
    public void reset(ZoneId zoneId) {
        player.resume(zoneId);
    }

    /**
     * Talk, playlist and any other source get PlayerComponents.queue; custom and live radio get
     * stats.
     */
    PlaybackResult getDefaultControls(MediaSource source) {
        switch (source) {
            case JALSALIN_CUSTOM_TALK:
                return PlayerComponents.queue;
            case JALSALIN_CUSTOM_RADIO:
                return PlayerComponents.stats;
            case JALSALIN_LIVE_RADIO:
                return PlayerComponents.stats;
            case JALSALIN_PLAYLIST:
                return PlayerComponents.queue;
            default:
                return PlayerComponents.queue;
        }
    }

    public StreamItems getNowPlayingItems() {
        return nowPlayingItems;
    }

    /**
     * Runs under lock, so it cannot interleave with gotoNext or gotoPrevious. A talk episode that
     * is playing or paused first gets a station-change report, while its state is still set. Then
     * the API session ends, skip flags and caches are cleared, the listener is told and the zone
     * gets a player command.
     */
    protected void logout() {
        synchronized (lock) {
            PlayerFacade facade = PlayerFacade.getInstance();
            ZoneId zoneId = currentZone;
            if (zoneId != null && currentPlayerType != null && (facade.isPaused(zoneId) || facade.isPlaying(currentZone))
                    && currentPlayerType == MediaSource.JALSALIN_CUSTOM_TALK) {
                reportTalkStatus(TrackStatus.TRACK_STATUS_STATIONCHANGE, false);
            }
            api.logout();
            hourSkipsExhausted = false;
            daySkipsExhausted = false;
            clearCaches();
            notifyListenerChanged();
            facade.sendCommand(getZone(), 9932691);
        }
    }

    protected CustomRadioDataSet fetchCustomRadio(String profileId) {
        return api.getCustomRadioStations(profileId);
    }

    protected boolean updateCustomRadio(String stationId, String value) {
        return api.updateCustomRadio(stationId, value);
    }

    /**
     * Stops pinging first. When talk was the last source on a known zone, reportTalkStatus with
     * reset=true clears the caches and session, and the method returns early with context still
     * set. Otherwise the clearing happens here and context is dropped, so resolveStreamUrl returns
     * null until init runs again.
     */
    protected void release() {
        stopPingTimer();
        if (currentZone != null) {
            MediaSource source = currentPlayerType;
            if (source != null && source == MediaSource.JALSALIN_CUSTOM_TALK) {
                reportTalkStatus(TrackStatus.TRACK_STATUS_STATIONCHANGE, true);
                return;
            }
        }
        clearCaches();
        api.clearSession();
        notifyListenerChanged();
        context = null;
    }

    protected boolean deleteCustomRadio(String stationId) {
        return api.deleteCustomRadio(stationId);
    }

    protected int getPlaylistPosition() {
        return playlistPosition;
    }

    protected LiveRadioDataSet removeLiveThumb(String trackId, String stationId) {
        return api.removeLiveThumb(trackId, stationId);
    }

    /**
     * Chooses the control set the player shows for a source. Custom radio gets events for a skip
     * while a skip limit is hit; live radio gets queue only with scanning on. A playlist skip gets
     * queue unless the last track is playing with no multi-item shuffle and no repeat-all.
     * Example: ten tracks at position 9, shuffle off and repeat off give config. A non-skip
     * playlist request, like any other source, gets config.
     */
    protected PlaybackResult getControls(MediaSource source, boolean skip, ZoneId zoneId) {
        if (source == MediaSource.JALSALIN_CUSTOM_RADIO) {
            return skip && (hourSkipsExhausted || daySkipsExhausted) ? PlayerComponents.events : PlayerComponents.queue;
        }
        if (source == MediaSource.JALSALIN_LIVE_RADIO) {
            return getLiveStation() != null && getLiveStation().isScanEnabled() ? PlayerComponents.queue : PlayerComponents.config;
        }
        if (source == MediaSource.JALSALIN_CUSTOM_TALK) {
            return PlayerComponents.queue;
        }
        if (source == MediaSource.JALSALIN_PLAYLIST && skip) {
            if (hourSkipsExhausted || daySkipsExhausted) {
                return PlayerComponents.events;
            }
            if (playlistItems != null && (getPlaylistPosition() != playlistItems.size() - 1 || shuffleEnabled && playlistItems.size() != 1 || getRepeatMode() == RepeatMode.REPEAT_ALL)) {
                return PlayerComponents.queue;
            }
        }
        return PlayerComponents.config;
    }

    protected boolean deleteItems(String profileId, String[] ids) {
        return api.deleteItems(profileId, ids);
    }

    /**
     * Returns the stored password only when the stored user name equals user; otherwise it returns
     * null. Needs init to have created prefs.
     */
    String getSavedPassword(String user) {
        if (prefs.getString("jalsalin_username", "").equals(user)) {
            return prefs.getString("jalsalin_password", null);
        }
        return null;
    }

    /**
     * Renames the cached playlist info; a null info is ignored.
     */
    protected void setPlaylistName(String name) {
        StreamingUrlInfo info = this.playlistInfo;
        if (info != null) {
            info.setPlaylistName(name);
        }
    }

    /**
     * Dispatches player events by source. Live radio and playlist events are handled in their own
     * cases and return. Talk and custom radio both break out of the outer switch, so they also run
     * the second switch below, which sends custom radio start reports, manages the ping session
     * and tracks pause time.
     */
    @Override
    public void onPlayerEvent(final ZoneId zoneId, MediaSource source, PlayerEvent event) {
        switch (source) {
            case JALSALIN_CUSTOM_TALK:
                switch (event) {
                    case PLAY_STARTED:
                        // Leaving custom radio: its ping session ends when the new source starts.
                        if (lastPlayerType == MediaSource.JALSALIN_CUSTOM_RADIO) {
                            stopPingTimer();
                        }
                        sendStreamReport(MediaSource.JALSALIN_CUSTOM_TALK, StreamReport.REPORT_STREAM_ONE);
                        break;
                    case END_OF_TRACK: {
                        int duration = (int) PlayerFacade.getInstance().getDuration(zoneId);
                        // Talk reports DONE only when the position has passed the duration.
                        if (PlayerFacade.getInstance().getPosition(zoneId) > duration) {
                            reportTalkStatus(TrackStatus.TRACK_STATUS_DONE, false);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case JALSALIN_CUSTOM_RADIO:
                break;
            case JALSALIN_LIVE_RADIO:
                if (getLiveStation() == null) {
                    return;
                }
                switch (event) {
                    case PLAY_STARTED:
                        // The start report and the history update run only with a session, on a
                        // new thread.
                        if (isLoggedIn()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (lastPlayerType == MediaSource.JALSALIN_CUSTOM_RADIO) {
                                            stopPingTimer();
                                        }
                                        reportLiveStreamStarted(PlayedFromType.PLAYED_FROM_TYPE_LIVE_RADIO.getValue(),
                                                String.valueOf(getLiveStation().getId()));
                                        updateLiveStationHistory(getLiveStation().getId(), true);
                                    } catch (JalsaLinException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                        return;
                    case EXTERNAL_PAUSE:
                    // A pause clears the current track and shows the station itself as now
                    // playing.
                    case PAUSED: {
                        String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(getLiveStation().getId()),
                                ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_MEDIUM);
                        setCurrentTrack(null);
                        String name = getLiveStation().getName();
                        String stationId = "" + getLiveStation().getId();
                        SongInfo song = new SongInfo(getLiveStation().getNowPlayingUrl(), name, stationId, getUserName(), name,
                                getLiveStation().getDescription(), "", scaledImageUrl);
                        PlayerFacade.getInstance().sendCommand(zoneId, 9932694, song, currentPlayerType);
                        return;
                    }
                    case RESUMED: {
                        String name = getLiveStation().getName();
                        String stationId = "" + getLiveStation().getId();
                        String description = getLiveStation().getDescription();
                        String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(getLiveStation().getId()),
                                ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_MEDIUM);
                        SongInfo song = new SongInfo(getLiveStation().getNowPlayingUrl(), name, stationId, getUserName(), name,
                                description, "", scaledImageUrl);
                        PlayerFacade.getInstance().sendCommand(zoneId, 9932694, song, currentPlayerType);
                        return;
                    }
                    default:
                        return;
                }
            case JALSALIN_PLAYLIST:
                switch (event) {
                    case PLAY_STARTED: {
                        if (lastPlayerType == MediaSource.JALSALIN_CUSTOM_RADIO) {
                            stopPingTimer();
                        }
                        // validateMetadata queued this item; it becomes the reported item only
                        // once playback has actually started.
                        StreamItems items = queuedItems;
                        if (items != null) {
                            setNowPlayingItems(items);
                            queuedItems = null;
                        }
                        reportPlaylistStatus(currentPlayerType, TrackStatus.TRACK_STATUS_START);
                        return;
                    }
                    case END_OF_TRACK:
                        reportPlaylistStatus(currentPlayerType, TrackStatus.TRACK_STATUS_DONE);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
        switch (event) {
            case PLAY_STARTED: {
                MediaSource radioSource = MediaSource.JALSALIN_CUSTOM_RADIO;
                sendStreamReport(radioSource, StreamReport.REPORT_STREAM_ONE);
                // Registers a new listener session once per switch into custom radio.
                // lastPlayerType is set to custom radio here, and playCustomRadio records the
                // source that was playing before, so a change between radio stations does not
                // register again.
                if (lastPlayerType != radioSource && getCustomRadioInfo() != null) {
                    lastPlayerType = radioSource;
                    sendNewListenerTracking(getCustomRadioInfo().getId());
                }
                break;
            }
            case END_OF_TRACK:
                reportCustomRadioStatus(source, TrackStatus.TRACK_STATUS_DONE);
                break;
            case EXTERNAL_PAUSE:
            case PAUSED:
                // Pause time is recorded only while a ping session runs; otherwise RESUMED sees 0
                // and only resets it.
                if (pingTimer != null && pinging) {
                    pauseStartMillis = System.currentTimeMillis();
                }
                break;
            case RESUMED:
                // a pause longer than three minutes starts a new listener session
                if (pauseStartMillis != 0L && (System.currentTimeMillis() - pauseStartMillis) / 1000L > 180L && getCustomRadioInfo() != null) {
                    // Whole seconds come from integer division, so a pause of 180999 ms counts as
                    // 180 and does not re-register, while 181000 ms does.
                    sendNewListenerTracking(getCustomRadioInfo().getId());
                }
                pauseStartMillis = 0L;
                break;
            default:
                break;
        }
    }

    /**
     * Follows or unfollows the current talk station's show, depending on whether followedShowIds
     * holds it. The list changes only after the API call succeeds. Returns false with no talk
     * station or when the call fails.
     */
    boolean toggleFollowShow() {
        TalkStation station = talkStation;
        if (station != null) {
            int seedShow = station.getSeedShow();
            if (isFollowingShow()) {
                if (api.unfollowShow(seedShow)) {
                    if (followedShowIds.contains(seedShow)) {
                        // Integer.valueOf makes remove take an object; remove(seedShow) with an
                        // int would remove by index instead.
                        followedShowIds.remove(Integer.valueOf(seedShow));
                    }
                    return true;
                }
            } else if (api.followShow(seedShow)) {
                if (!followedShowIds.contains(seedShow)) {
                    followedShowIds.add(Integer.valueOf(seedShow));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only while the zone is playing live radio and a station is set. The work runs on a new
     * thread, because announceTrack may fetch the track. Both id strings must be non-empty. Type M
     * with a new track id announces it, with voting only for non-zero ids. Types T and O clear
     * currentTrack and show the station itself; other types are ignored.
     */
    public void onLiveMetadata(final ZoneId zoneId, final String title, final String type, final String idText, final String trackIdText, String extra) {
        if (getLiveStation() != null && PlayerFacade.getInstance().isPlaying(zoneId) && PlayerFacade.getInstance().getMediaSource(zoneId) == MediaSource.JALSALIN_LIVE_RADIO) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (StringUtils.isNotEmpty(idText) && StringUtils.isNotEmpty(trackIdText)) {
                        Integer.valueOf(idText).intValue();
                        int trackId = Integer.valueOf(trackIdText);
                        boolean votingEnabled;
                        if (type.contentEquals("M")) {
                            votingEnabled = trackId != 0;
                        } else {
                            votingEnabled = false;
                        }
                        try {
                            if (type.contentEquals("M")) {
                                if (getCurrentTrack() != null) {
                                    if (getCurrentTrack().getTrackId() != trackId) {
                                        announceTrack(trackId, title, true, votingEnabled, zoneId);
                                    }
                                } else {
                                    announceTrack(trackId, title, true, votingEnabled, zoneId);
                                }
                            } else if (type.contentEquals("T") || type.contentEquals("O")) {
                                String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(getLiveStation()
                                        .getId()), ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_MEDIUM);
                                setCurrentTrack(null);
                                String name = getLiveStation().getName();
                                String stationId = "" + getLiveStation().getId();
                                SongInfo song = new SongInfo(getLiveStation().getNowPlayingUrl(), name, stationId, getUserName(), name,
                                        getLiveStation().getDescription(), "", scaledImageUrl);
                                PlayerFacade.getInstance().sendCommand(zoneId, 9932694, song, currentPlayerType);
                            }
                        } catch (JalsaLinException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }
    }

    protected String pingAndo(String token, long cacheBuster) {
        return api.pingAndo(token, cacheBuster);
    }

    protected Reporting reportStreamStatus(int progress, int status, String payload, String reportingKey, int stationType, long timestamp) {
        return api.reportStreamStatus(progress, status, payload, reportingKey, stationType, timestamp);
    }

    /**
     * Cycles OFF to ALL to ONE and back to OFF. Entering ONE also turns shuffle off, the
     * counterpart of setShuffleMode raising ONE to ALL. Because setRepeatMode acts only while a
     * playlist plays, cycling at other times leaves the mode as it was.
     */
    synchronized void cycleRepeatMode() {
        switch (getRepeatMode()) {
            case REPEAT_OFF:
                setRepeatMode(RepeatMode.REPEAT_ALL);
                break;
            case REPEAT_ONE:
                setRepeatMode(RepeatMode.REPEAT_OFF);
                break;
            case REPEAT_ALL:
                setRepeatMode(RepeatMode.REPEAT_ONE);
                if (isShuffleEnabled()) {
                    setShuffleMode(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds an https URI with an activate path and the code as a query parameter; Uri.Builder
     * encodes the code.
     */
    Uri getActivationUri(String code) {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https");
        builder.authority("www.iheart.com").appendPath("activate").appendQueryParameter("code", code);
        return Uri.parse(builder.toString());
    }

    /**
     * Removes the station when the local set marks it a favourite and adds it otherwise. The set
     * changes only after the API call succeeds. favoriteStationIds must have been created by init.
     */
    protected boolean toggleFavoriteStation(String stationId, String name, FavoriteStationType type) {
        if (isFavoriteStation(stationId)) {
            if (api.removeFavoriteStation(stationId, type.getValue())) {
                if (favoriteStationIds.contains(stationId)) {
                    favoriteStationIds.remove(stationId);
                }
                return true;
            }
        } else if (api.addFavoriteStation(stationId, name, type.getValue())) {
            if (!favoriteStationIds.contains(stationId)) {
                favoriteStationIds.add(stationId);
            }
            return true;
        }
        return false;
    }

    protected FollowedPodcastDataSet getFollowedPodcasts(int limit) {
        return api.getFollowedPodcasts(limit);
    }

    protected CategoryDataSet getCategories() {
        return api.getCategories();
    }

    synchronized void setListener(JalsaLinListener listener) {
        this.listener = listener;
    }

    /**
     * Thumbs up and thumbs down call the API directly; RESET counts as success when the reset
     * response has no errors. On success the vote is applied to the current custom radio info, so
     * that info must be set.
     */
    protected boolean voteOnCustomRadioTrack(long trackId, String stationId, VoteType vote) {
        boolean success;
        switch (vote) {
            case THUMBS_UP:
                success = api.thumbsUpCustomTrack(trackId, stationId);
                break;
            case THUMBS_DOWN:
                success = api.thumbsDownCustomTrack(trackId, stationId);
                break;
            case RESET: {
                CustomRadioDataSet set = resetCustomRadioVote(stationId, trackId);
                success = set != null && set.getErrors() == null;
                break;
            }
            default:
                success = false;
                break;
        }
        if (success) {
            CustomRadioInfo info = getCustomRadioInfo();
            info.voteOnTrack(vote, trackId);
            setCustomRadioInfo(info);
        }
        return success;
    }

    MediaSource getCurrentPlayerType() {
        return currentPlayerType;
    }

    protected EpisodeDataSet getEpisodes(int showId, int limit, String nextLink) {
        return api.getEpisodes(showId, limit, nextLink);
    }

    /**
     * Voting the same way twice removes the thumb: THUMBS_UP on a track already thumbed up calls
     * removeLiveThumb. A new vote also takes the id out of the opposite list, so the lists stay
     * disjoint. Example: track 7 is in the down list and a thumbs up succeeds, so 7 moves to the
     * up list. boxedId makes remove act on the value, not on an index.
     */
    protected boolean voteOnLiveTrack(int trackId, String stationId, VoteType vote) {
        Integer boxedId = trackId;
        if (vote == VoteType.THUMBS_UP) {
            if (!isThumbsUp(trackId)) {
                if (api.thumbsUpLiveTrack(trackId, stationId)) {
                    if (liveThumbsDownIds.contains(boxedId)) {
                        liveThumbsDownIds.remove(boxedId);
                    }
                    if (!liveThumbsUpIds.contains(boxedId)) {
                        liveThumbsUpIds.add(boxedId);
                    }
                    return true;
                }
            } else {
                LiveRadioDataSet set = removeLiveThumb(String.valueOf(trackId), stationId);
                if (set != null && set.getErrors() == null) {
                    if (liveThumbsUpIds.contains(boxedId)) {
                        liveThumbsUpIds.remove(boxedId);
                    }
                    return true;
                }
            }
        } else if (vote == VoteType.THUMBS_DOWN) {
            if (!isThumbsDown(trackId)) {
                if (api.thumbsDownLiveTrack(trackId, stationId)) {
                    if (liveThumbsUpIds.contains(boxedId)) {
                        liveThumbsUpIds.remove(boxedId);
                    }
                    if (!liveThumbsDownIds.contains(boxedId)) {
                        liveThumbsDownIds.add(boxedId);
                    }
                    return true;
                }
            } else {
                LiveRadioDataSet set = removeLiveThumb(String.valueOf(trackId), stationId);
                if (set != null && set.getErrors() == null) {
                    if (liveThumbsDownIds.contains(boxedId)) {
                        liveThumbsDownIds.remove(boxedId);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected Context getContext() {
        return context;
    }

    /**
     * Retries only when the host cannot be resolved or the call times out, sleeping 100 ms between
     * tries. That allows five retries after the first call, so the sixth such failure is rethrown.
     * Other errors are thrown at once, and interrupted sleeps are ignored.
     */
    protected CitiesDataSet getCities() throws JalsaLinException {
        int attempts = 0;
        CitiesDataSet set = null;
        do {
            try {
                set = api.getCities();
            } catch (JalsaLinException e) {
                if (e.getJalsaLinErrorEnum() != JalsaLinErrorCode.COULDNT_RESOLVE_HOST
                        && e.getJalsaLinErrorEnum() != JalsaLinErrorCode.OPERATION_TIMEDOUT || attempts >= 5) {
                    throw e;
                }
                attempts++;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {}
            }
        } while (set == null);
        return set;
    }

    protected PodcastDataSet getPodcast(int showId) {
        return api.getPodcast(showId);
    }

    protected RegisterClient registerClient(String deviceId, String deviceName, String deviceType) {
        return api.registerClient(deviceId, deviceName, deviceType);
    }

    protected CodeDataSet getActivationCode(String deviceId) {
        // Uses the fixed default host, not getHostName.
        return api.getActivationCode(deviceId, "YOUR_HOST_NAME");
    }

    /**
     * Example: the Content-Type text/plain; charset=ISO-8859-1 is split on ';', the trimmed part
     * charset=ISO-8859-1 matches case-insensitively, and substring(8) yields ISO-8859-1. If
     * several parts match, the last wins; if none does, UTF-8 is used.
     */
    protected String getCharset(URLConnection connection) {
        if (connection == null) {
            throw new IllegalArgumentException("URLConnection may not be null");
        }
        String contentType = connection.getContentType();
        String charset = null;
        if (contentType != null) {
            String[] parts = contentType.split(";");
            for (String part : parts) {
                String trimmed = part.trim();
                if (trimmed.toLowerCase(Locale.getDefault()).startsWith("charset=")) {
                    charset = trimmed.substring(8);
                }
            }
        }
        return charset == null ? "UTF-8" : charset;
    }

    protected Profile getProfile() {
        return api.getProfile();
    }

    protected CuratedPlaylists getCuratedPlaylists(long ownerId, String playlistId) {
        return api.getCuratedPlaylists(ownerId, playlistId);
    }

    protected RecentPlayListInfo getRecentlyPlayed(int offset, int limit, int type, int campaign) {
        return api.getRecentlyPlayed(offset, limit, type, campaign);
    }

    protected CustomRadioDataSet loadCustomRadio(String stationId) {
        return api.loadCustomRadio(stationId);
    }

    protected DeviceProfile getDeviceProfileForHost(String deviceId) {
        return api.getDeviceProfileForHost(getHostName(), deviceId);
    }

    /**
     * Falls back to the controller's active zone until some stream has started.
     */
    protected ZoneId getZone() {
        ZoneId zoneId = currentZone;
        return zoneId == null ? GarraBexController.getInstance().getActiveZone() : zoneId;
    }

    protected void removeFavoriteStation(String stationId) {
        if (stationId != null) {
            ArrayList list = favoriteStationIds;
            if (list != null && list.contains(stationId)) {
                favoriteStationIds.remove(stationId);
            }
        }
    }

    protected ArtistDataSet getArtist(long artistId) {
        return api.getArtist(artistId);
    }

    protected CuratedPlaylists getCategoryPlaylists(String categoryId, String country) {
        return api.getCategoryPlaylists(categoryId, country);
    }

    /**
     * Uses the subscription's country when it is non-empty, else US.
     */
    String getCountryCode() {
        UserSubscriptionInfo info = this.subscriptionInfo;
        if (info != null && StringUtils.isNotEmpty(info.getCountryCode())) {
            return this.subscriptionInfo.getCountryCode();
        }
        return "US";
    }

    /**
     * Same retry scheme as getCities: up to six calls, retrying only on host-resolution failures
     * and timeouts.
     */
    protected StateDataSet getStates() throws JalsaLinException {
        int attempts = 0;
        StateDataSet set = null;
        do {
            try {
                set = api.getStates();
            } catch (JalsaLinException e) {
                if (e.getJalsaLinErrorEnum() != JalsaLinErrorCode.COULDNT_RESOLVE_HOST
                        && e.getJalsaLinErrorEnum() != JalsaLinErrorCode.OPERATION_TIMEDOUT || attempts >= 5) {
                    throw e;
                }
                attempts++;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {}
            }
        } while (set == null);
        return set;
    }

    protected CuratedPlaylists updatePlaylist(String playlistId, int[] trackIds, String[] ids, String name) {
        return api.updatePlaylist(playlistId, trackIds, ids, name);
    }

    /**
     * A missing config, or a value of -1, falls back to the fixed state id.
     */
    String getDefaultLiveStateId() {
        UserSubscriptionInfo info = this.subscriptionInfo;
        if (info != null && info.getConfig() != null && this.subscriptionInfo.getConfig().getDefaultLiveStateId() != -1) {
            return String.valueOf(this.subscriptionInfo.getConfig().getDefaultLiveStateId());
        }
        return "37";
    }

    protected DeviceProfile getDeviceProfile(String deviceId, String hostName) {
        return api.getDeviceProfile(deviceId, hostName);
    }

    /**
     * A missing config, or a value of -1, falls back to the fixed market id.
     */
    String getDefaultLiveMarketId() {
        UserSubscriptionInfo info = this.subscriptionInfo;
        if (info != null && info.getConfig() != null && this.subscriptionInfo.getConfig().getDefaultLiveMarketId() != -1) {
            return String.valueOf(this.subscriptionInfo.getConfig().getDefaultLiveMarketId());
        }
        return "159";
    }

    String getOptOutUrl() {
        return "https://iheart.com/optout/";
    }

    /**
     * The host comes from the subscription, through getHostName.
     */
    protected StreamingUrlInfo getStreamingUrlInfo(String stationId, int stationType, int playedFromType, int limit, int[] ids, int idCount, int startReason) {
        return api.getStreamingUrlInfo(stationId, stationType, getHostName(), playedFromType, limit, ids, idCount, startReason);
    }

    protected TrackDataSet getTrackDataSet(int trackId) {
        return api.getTrack(trackId);
    }

    protected boolean reportLiveStreamStarted(int playedFromType, String stationId) {
        IHeartLog.logInfo(logTag, akamaiLogPrefix + " LIVE : REPORT_STREAM_STARTED ");
        return api.reportLiveStreamStarted(playedFromType, getHostName(), stationId);
    }

    /**
     * Null when no external id is stored. buildExtraData and hasDeviceExternalId read it.
     */
    String getDeviceExternalId() {
        return prefs.getString("jalsalin_device_external_id", null);
    }

    protected UserCollectionInfo getUserCollection(int offset, int limit, String name, boolean includePublic, String pageKey) {
        return api.getUserCollection(offset, limit, name, includePublic, getHostName(), pageKey);
    }

    /**
     * Builds the JSON sent with each play call. Example: a playlist owned by 42, for a user with a
     * stored external device id, gives an object with ownerId 42 and loginType 3rdparty. Other
     * sources with no external id give {}. A JSONException leaves the result empty.
     */
    String buildExtraData(MediaSource source, long ownerId) {
        String extraData = "";
        try {
            JSONObject object = new JSONObject();
            if (source == MediaSource.JALSALIN_PLAYLIST) {
                object.put("ownerId", ownerId);
            }
            if (getDeviceExternalId() != null) {
                object.put("loginType", "3rdparty");
            }
            extraData = object.toString();
            IHeartLog.logInfo(logTag, " iHR extra data : " + extraData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extraData;
    }

    /**
     * Returns the in-memory name first, then the saved preference, otherwise an empty string.
     */
    String getUserName() {
        if (StringUtils.isNotEmpty(userName)) {
            return userName;
        }
        if (StringUtils.isNotEmpty(prefs.getString("jalsalin_username", ""))) {
            return prefs.getString("jalsalin_username", "");
        }
        return "";
    }

    protected CustomRadioDataSet resetCustomRadioVote(String stationId, long trackId) {
        return api.resetCustomRadioVote(stationId, trackId);
    }

    protected FavoriteStation[] getFavoriteStations(int offset, int limit) {
        return api.getFavoriteStations(offset, limit);
    }

    /**
     * Forwards the subscription request. applyLogin supplies fixed app values and the profile
     * email here.
     */
    protected UserSubscriptionInfo fetchUserSubscription(String appId, String appVersion, String countryCode, String email, String sdkVersion, String platform, String accountType,
            String doNotSellMyInfo, String userOptOutOfSms, String userName) {
        return api.getUserSubscription(appId, appVersion, countryCode, email, sdkVersion, platform, accountType, doNotSellMyInfo, userOptOutOfSms, userName);
    }

    protected SearchSuperSet search(String keywords, String startIndex, String maxRows, String bundle, int limit, boolean artists, boolean albums, boolean tracks,
            boolean stations, boolean talkShows, boolean talkThemes, boolean keywordsFlag, boolean featured, boolean playlists, boolean podcasts, boolean bestMatch) {
        return api.search(keywords, startIndex, maxRows, bundle, getCountryCode(), limit, artists, albums, tracks, stations, talkShows, talkThemes, keywordsFlag, featured, playlists, podcasts, bestMatch);
    }

    /**
     * Only progress from currentPlayerType counts. Talk sends the 15-second report once per
     * episode, at the first position of 15 or more, guarded by reportedPlayed15. Other sources
     * send it on each callback whose position is exactly 15.
     */
    @Override
    public void onProgressChanged(ZoneId zoneId, MediaSource source, long position, long duration) {
        if (source == currentPlayerType) {
            progressSeconds = position;
            if (position >= 15L && !reportedPlayed15 && source == MediaSource.JALSALIN_CUSTOM_TALK) {
                reportedPlayed15 = true;
                sendStreamReport(source, StreamReport.REPORT_STREAM_TWO);
            } else if (position == 15L && source != MediaSource.JALSALIN_CUSTOM_TALK) {
                sendStreamReport(source, StreamReport.REPORT_STREAM_TWO);
            }
        }
    }

    UserSubscriptionInfo getSubscriptionInfo() {
        return subscriptionInfo;
    }

    /**
     * Appends the ids of non-null stations without checking for duplicates.
     */
    protected void addFavoriteStations(FavoriteStation[] stations) {
        if (stations != null && stations.length > 0) {
            for (FavoriteStation station : stations) {
                if (station != null) {
                    favoriteStationIds.add(station.getId());
                }
            }
        }
    }

    protected ForYouDataSet getForYou(int offset, int limit, int count, String zip, String country, String profileId) {
        return api.getForYou(offset, limit, count, zip, country, profileId);
    }

    /**
     * An explicit zip set through setZipCode wins; otherwise the subscription's default zip is
     * used if present; otherwise the stored value is returned, which may be null or empty.
     */
    String getZipCode() {
        if (StringUtils.isEmpty(zipCode)) {
            UserSubscriptionInfo info = this.subscriptionInfo;
            if (info != null && info.getConfig() != null && StringUtils.isNotEmpty(this.subscriptionInfo.getConfig().getDefaultZip())) {
                return this.subscriptionInfo.getConfig().getDefaultZip();
            }
        }
        return zipCode;
    }

    /**
     * Replaces the followed-show list with the given one. The previous list object is cleared
     * first, which anyone still holding it will see. Null is ignored.
     */
    void setFollowedShowIds(ArrayList showIds) {
        if (showIds != null) {
            ArrayList current = followedShowIds;
            if (current != null && !current.isEmpty()) {
                followedShowIds.clear();
            }
            followedShowIds = showIds;
        }
    }

    /**
     * Restarts a source from stored state. Talk and custom radio advance through gotoNext without
     * a skip. Live radio goes through playLiveRadio, which returns NO_ERROR at once if that
     * station is already playing or paused. A playlist restarts at position 0 with the current
     * shuffle and repeat settings. Returns false when the needed state is missing or the start
     * fails.
     */
    boolean restartPlayback(MediaSource source, ZoneId zoneId, boolean unused) {
        MediaSource talkSource = MediaSource.JALSALIN_CUSTOM_TALK;
        boolean started = false;
        if (source == talkSource && talkStation != null) {
            started = gotoNext(source, false, zoneId);
        } else if (source == MediaSource.JALSALIN_CUSTOM_RADIO && customRadio != null) {
            started = gotoNext(source, false, zoneId);
        } else {
            if (source == MediaSource.JALSALIN_LIVE_RADIO) {
                LiveStation station = liveStation;
                if (station != null) {
                    try {
                        if (PlaybackError.NO_ERROR == playLiveRadio(station, zoneId)) {
                            started = true;
                        }
                        return started;
                    } catch (JalsaLinException e) {
                        return started;
                    }
                }
            }
            if (source == MediaSource.JALSALIN_PLAYLIST && getStreamingInfo() != null) {
                try {
                    return playPlaylist(getStreamingInfo(), 0, isShuffleEnabled(), getRepeatMode(), zoneId) == PlaybackError.NO_ERROR ? true
                            : started;
                } catch (JalsaLinException e) {
                    e.printStackTrace();
                    return started;
                }
            }
        }
        return started;
    }

    String getForgotPasswordUrl() {
        return "http://www.iheart.com/account/forgot-password/";
    }

    boolean isShuffleEnabled() {
        return shuffleEnabled;
    }

    /**
     * Advances the given source, under lock and only while logged in. Returns true when something
     * started, or for talk when it merely seeked. Failed starts below recurse back here while
     * failureCount stays under five.
     */
    protected boolean gotoNext(MediaSource source, boolean skip, ZoneId zoneId) {
        synchronized (lock) {
            if (isLoggedIn()) {
                if (source == MediaSource.JALSALIN_CUSTOM_RADIO) {
                    // A skip is refused while an hourly or daily limit is hit; an automatic
                    // advance (skip=false) still goes ahead.
                    if (skip && (hourSkipsExhausted || daySkipsExhausted)) {
                        return false;
                    }
                    if (skip) {
                        reportCustomRadioStatus(source, TrackStatus.TRACK_STATUS_SKIP);
                    }
                    if (getCustomRadioInfo() != null) {
                        ArrayList queue = customRadioQueue;
                        if (queue != null && !queue.isEmpty()) {
                            // Items are removed from the front, so each queued item plays once.
                            StreamItems items = (StreamItems) customRadioQueue.remove(0);
                            if (items == null) {
                                IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : getCustomRadioTrack returned NULL track");
                                return false;
                            }
                            // An item shorter than 5 returns false, with no retry and no failure
                            // counted.
                            if (items.getItemContent() != null && items.getItemContent().getDuration() < 5) {
                                IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : track duration is < 5 ");
                                return false;
                            }
                            try {
                                if (items.getItemContent() != null) {
                                    ItemContent itemContent = items.getItemContent();
                                    String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(itemContent.getId()),
                                            ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_LARGE);
                                    IHeartLog.logInfo(logTag,
                                            garraBexLogPrefix + "JALSALIN Nowplaying CustomRadio : Track Id = "
                                            + itemContent.getId() + " Url = " + items.getStreamUrl()
                                            + " and ArtistName = " + itemContent.getArtistName() + "Album Name = "
                                            + itemContent.getAlbumName() + " CoverUrl = " + scaledImageUrl);
                                    setZoneActive(true, zoneId);
                                    registerStatusListener(zoneId);
                                    registerPlaybackListener(zoneId);
                                }
                                return playStreamItem(source, skip, items, items.getStreamUrl(), zoneId);
                            } catch (JalsaLinException e) {
                                if (e.getJalsaLinErrorEnum() != JalsaLinErrorCode.COULDNT_RESOLVE_HOST
                                        && e.getJalsaLinErrorEnum() != JalsaLinErrorCode.OPERATION_TIMEDOUT) {
                                    incrementFailureState();
                                    if (isWithinFailureThreshold(zoneId)) {
                                        return gotoNext(source, false, zoneId);
                                    }
                                    onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
                                    GarraBexController.getInstance().notifyError(zoneId, ErrorType.GARRABEX_PLAYBACK_ERROR);
                                    return false;
                                }
                                reportCustomRadioStatus(currentPlayerType, TrackStatus.TRACK_STATUS_DONE);
                                GarraBexController.getInstance().reportNoInternet();
                                return false;
                            }
                        }
                        // With the queue empty, fetches more items as a continuation (no seed)
                        // with the stored played-from type, appends them and recurses to play the
                        // first one.
                        try {
                            StreamingUrlInfo info = fetchCustomRadioStream(getCustomRadioInfo().getId(), getCustomRadioInfo().getSeedArtistId(),
                                    getCustomRadioInfo().getStartStreamReason(), true, playedFrom);
                            if (info == null || info.getStreamItems() == null) {
                                return false;
                            }
                            Collections.addAll(customRadioQueue, info.getStreamItems());
                            if (customRadioQueue.isEmpty()) {
                                onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
                                GarraBexController.getInstance().notifyError(zoneId, ErrorType.GARRABEX_PLAYBACK_ERROR);
                                return false;
                            }
                            return gotoNext(source, false, zoneId);
                        } catch (JalsaLinException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN gotoNext CUSTOM_RADIO : getting NowplayingCustomRadio as NULL ");
                    onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
                    GarraBexController.getInstance().notifyError(zoneId, ErrorType.GARRABEX_PLAYBACK_ERROR);
                    return false;
                }
                if (source == MediaSource.JALSALIN_CUSTOM_TALK) {
                    // While the player property checked here is false, forward skips seek within
                    // the episode before moving to the next one.
                    if (!(Boolean) PlayerFacade.getInstance().getProperty(391809, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneId)) {
                        // skipping forward within an episode jumps 30 seconds
                        int duration = (int) PlayerFacade.getInstance().getDuration(zoneId);
                        int target = PlayerFacade.getInstance().getPosition(zoneId) + 30;
                        // Example: position 100 of duration 120 gives 130, which is not below 120,
                        // so the next episode plays instead of a seek.
                        if (target < duration) {
                            PlayerFacade.getInstance().seekTo(target, zoneId);
                            return true;
                        }
                        if (skip) {
                            reportTalkStatus(TrackStatus.TRACK_STATUS_SKIP, false);
                        }
                        // The episode index moves on before the queue is checked.
                        int index = episodeIndex + 1;
                        episodeIndex = index;
                        ArrayList queue = talkQueue;
                        if (queue != null && !queue.isEmpty()) {
                            try {
                                EpisodeDataSet episodeDataSet = getTalkStation().getEpisodeDataSet();
                                // Past the loaded episodes, either the next page of 20 is fetched
                                // and its items appended, or, with no next link, playback wraps to
                                // the first episode.
                                if (index >= talkQueue.size()) {
                                    String nextLink = "";
                                    if (getTalkStation().getEpisodeDataSet() != null && getTalkStation().getEpisodeDataSet().getLink() != null) {
                                        nextLink = getTalkStation().getEpisodeDataSet().getLink().getNext();
                                    }
                                    if (StringUtils.isEmpty(nextLink)) {
                                        episodeIndex = 0;
                                        index = 0;
                                    } else {
                                        episodeDataSet = getEpisodes(getTalkStation().getSeedShow(), 20, nextLink);
                                        getTalkStation().setEpisodeDataSet(episodeDataSet);
                                        int[] episodeIds = getEpisodeIds(episodeDataSet.getEpisodes());
                                        StreamingUrlInfo info = fetchPodcastStream(getTalkStation().getSeedShow(), episodeIds, StartReason.SONG2START, false,
                                                PlayedFromType.PLAYED_FROM_TYPE_CUSTOM_TALK.getValue());
                                        if (info != null && info.getStreamItems() != null
                                                && info.getStreamItems().length > 0) {
                                            Collections.addAll(talkQueue, info.getStreamItems());
                                        }
                                    }
                                }
                                StreamItems items = getTalkStreamItem(index);
                                if (items == null) {
                                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : getCustomTalk returned NULL track");
                                    return false;
                                }
                                if (items.getItemContent() != null && items.getItemContent().getDuration() < 5) {
                                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : track duration is < 5 ");
                                    return false;
                                }
                                if (items.getItemContent() != null) {
                                    ItemContent itemContent = items.getItemContent();
                                    String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(itemContent.getId()),
                                            ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_LARGE);
                                    IHeartLog.logInfo(logTag,
                                            garraBexLogPrefix + "JALSALIN Nowplaying CustomRadio : Track Id = "
                                            + itemContent.getId() + " Url = " + items.getStreamUrl()
                                            + " and ArtistName = " + itemContent.getArtistName() + "Album Name = "
                                            + itemContent.getAlbumName() + " CoverUrl = " + scaledImageUrl);
                                    setZoneActive(true, zoneId);
                                    registerStatusListener(zoneId);
                                    registerPlaybackListener(zoneId);
                                    return playTalkItem(source, episodeDataSet, getTalkStation().getName(), String.valueOf(getTalkStation().getSeedShow()),
                                            items, zoneId);
                                }
                            } catch (JalsaLinException e) {
                                e.printStackTrace();
                            }
                        } else {
                            onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
                            GarraBexController.getInstance().notifyError(zoneId, ErrorType.GARRABEX_PLAYBACK_ERROR);
                        }
                    }
                    // Every talk path that did not return above ends here and deactivates the
                    // zone, which clears the now-playing state.
                    setZoneActive(false, zoneId);
                } else if (source == MediaSource.JALSALIN_LIVE_RADIO) {
                    IHeartLog.logInfo(logTag, "gotoNext Live Station called: ");
                    if (getLiveStation() != null) {
                        if (!getLiveStation().isScanEnabled()) {
                            try {
                                return playLiveStation(source, getLiveStation(), zoneId);
                            } catch (JalsaLinException e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                        // Scanning moves to the next recommended station id; -1 means none could
                        // be found.
                        int nextStationId = getNextRecommendedStationId(getLiveStation().getId());
                        if (nextStationId == -1) {
                            return false;
                        }
                        // Only stations already in the local station cache can be scanned to. Any other
                        // id ends the call with false.
                        LiveStation station = JalsaLinManager.getInstance().getLiveStation(String.valueOf(nextStationId));
                        if (station != null) {
                            try {
                                // When the session reports logged in, the station is registered
                                // first, and a failed registration returns false.
                                if (!isLoggedIn()) {
                                    return playLiveStation(source, station, zoneId);
                                }
                                LiveRadioDataSet set = registerLiveStation(station.getId(), station.getName());
                                if (set == null || set.getErrors() != null) {
                                    return false;
                                }
                                return playLiveStation(source, station, zoneId);
                            } catch (JalsaLinException e) {
                                e.printStackTrace();
                                return false;
                            }
                        }
                    }
                } else if (source == MediaSource.JALSALIN_PLAYLIST) {
                    if (skip) {
                        reportPlaylistStatus(source, TrackStatus.TRACK_STATUS_SKIP);
                    }
                    IHeartLog.logInfo(logTag, "gotoNext playlist track called: ");
                    // In shuffle, reaching the last shuffled entry stops playback unless
                    // repeat-all is on, in which case the order is rebuilt from index 0.
                    if (isShuffleEnabled()) {
                        if (getShuffleIndex() + 1 >= playlistItems.size()) {
                            if (getRepeatMode() != RepeatMode.REPEAT_ALL) {
                                return false;
                            }
                            buildShuffleOrder();
                        }
                        int position;
                        // A negative position, as left by clearNowPlaying, starts at the first
                        // shuffled entry without advancing.
                        if (getPlaylistPosition() >= 0) {
                            position = getNextShuffledPosition();
                        } else {
                            position = (Integer) shuffleOrder.get(0);
                        }
                        if (position > playlistItems.size()) {
                            setNowPlayingItems(null);
                            return false;
                        }
                        return playPlaylistTrack(source, skip, position, zoneId);
                    }
                    // Repeat-one replays the current track on an automatic advance and reports a
                    // replay. A user skip moves to the next track without wrapping.
                    if (getRepeatMode() == RepeatMode.REPEAT_ONE) {
                        int position = this.playlistPosition;
                        if (skip) {
                            position++;
                            if (position >= playlistItems.size()) {
                                return false;
                            }
                            StreamItems items = (StreamItems) playlistItems.get(position);
                            if (items == null || items.getItemContent() == null
                                    || items.getItemContent().getDuration() <= 5) {
                                incrementFailureState();
                                if (isWithinFailureThreshold(zoneId)) {
                                    this.playlistPosition = position;
                                    return gotoNext(source, false, zoneId);
                                }
                                return false;
                            }
                        } else {
                            reportPlaylistStatus(source, TrackStatus.TRACK_STATUS_REPLAY);
                        }
                        return playPlaylistTrack(source, skip, position, zoneId);
                    }
                    // Sequential mode steps forward and wraps to 0 only with repeat-all. Example:
                    // three tracks at position 2 with repeat-all give position 0. An item with no
                    // content or a duration of 5 or less counts a failure and is passed over by
                    // recursing from its position.
                    int position = this.playlistPosition + 1;
                    if (position >= playlistItems.size()) {
                        if (getRepeatMode() != RepeatMode.REPEAT_ALL) {
                            return false;
                        }
                        position = 0;
                    }
                    StreamItems items = (StreamItems) playlistItems.get(position);
                    if (items != null && items.getItemContent() != null && items.getItemContent().getDuration() > 5) {
                        return playPlaylistTrack(source, skip, position, zoneId);
                    }
                    incrementFailureState();
                    if (isWithinFailureThreshold(zoneId)) {
                        this.playlistPosition = position;
                        return gotoNext(source, false, zoneId);
                    }
                    return false;
                }
                return false;
            }
        }
        return false;
    }

    protected String getWebHost() {
        return "www.iheart.com";
    }

    protected StreamFormat getStreamFormat(String url, ZoneId zoneId) {
        StreamFormat format = StreamFormat.UNKNOWN;
        return url != null && url.contains(".m3u8") ? StreamFormat.HLS : format;
    }

    /**
     * For playlists, a call with skip=false sends a replay report. Without shuffle, skip=false
     * replays the current position and a skip steps back. Example: position 0 with a skip goes to
     * the last track, unless repeat is off, in which case it stays at 0. In shuffle the previous
     * shuffled entry plays either way. Talk, with the property false, seeks back and returns true.
     */
    protected boolean gotoPrevious(MediaSource source, boolean skip, ZoneId zoneId) {
        synchronized (lock) {
            if (source == MediaSource.JALSALIN_PLAYLIST) {
                IHeartLog.logInfo(logTag, "gotoPrevious playlist track called: ");
                if (!skip) {
                    reportPlaylistStatus(source, TrackStatus.TRACK_STATUS_REPLAY);
                }
                if (isShuffleEnabled()) {
                    int position = getPreviousShuffledPosition();
                    StreamItems items = (StreamItems) playlistItems.get(position);
                    if (items != null && items.getItemContent() != null) {
                        setZoneActive(true, zoneId);
                        registerStatusListener(zoneId);
                        registerPlaybackListener(zoneId);
                        return playPreviousPlaylistTrack(source, position, items, zoneId);
                    }
                } else {
                    int position = this.playlistPosition;
                    if (skip) {
                        if (--position < 0 && getRepeatMode() != RepeatMode.REPEAT_OFF) {
                            position = playlistItems.size() - 1;
                        } else if (position < 0) {
                            position = 0;
                        }
                    }
                    StreamItems items = (StreamItems) playlistItems.get(position);
                    if (items != null && items.getItemContent() != null) {
                        setZoneActive(true, zoneId);
                        registerStatusListener(zoneId);
                        registerPlaybackListener(zoneId);
                        return playPreviousPlaylistTrack(source, position, items, zoneId);
                    }
                }
            } else if (source == MediaSource.JALSALIN_CUSTOM_TALK
                    && !(Boolean) PlayerFacade.getInstance().getProperty(391809, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneId)) {
                // skipping back within an episode jumps 10 seconds
                int target = PlayerFacade.getInstance().getPosition(zoneId) - 10;
                // Example: at position 6 the target is -4, so playback seeks to 0.
                if (target > 0) {
                    PlayerFacade.getInstance().seekTo(target, zoneId);
                } else {
                    PlayerFacade.getInstance().seekTo(0, zoneId);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * A null mode, never set, reads as REPEAT_OFF.
     */
    RepeatMode getRepeatMode() {
        RepeatMode mode = this.repeatMode;
        return mode == null ? RepeatMode.REPEAT_OFF : mode;
    }

    /**
     * TrackChecker status is the zone's player position.
     */
    @Override
    public int getStatus(ZoneId zoneId) {
        return player.getPosition(zoneId);
    }

    /**
     * For live radio, a media error continues the stream-type fallback from the failed
     * playbackType on a new thread. Any other source, or running out of stream types, notifies a
     * playback error and deactivates the zone. A null currentZone is set to ZONE_0 before the
     * source is checked.
     */
    @Override
    public void onPlayerError(final ZoneId zoneId, MediaSource source, MediaError error) {
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "MEDIA ERROR OCCURRED , player has encountered an error");
        IHeartLog.logInfo(logTag, playbackLogPrefix + "Live Radio :  MEDIA ERROR  = " + error.name());
        final PlayerFacade facade = PlayerFacade.getInstance();
        if (currentZone == null) {
            currentZone = ZoneId.ZONE_0;
        }
        registerStatusListener(zoneId);
        if (facade.getMediaSource(currentZone) == MediaSource.JALSALIN_LIVE_RADIO && getLiveStation() != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Same loop as in playLiveStation, except that its end notifies ErrorNotifier
                    // instead of counting a failure.
                    while (true) {
                        LiveStation station = getLiveStation();
                        String nextUrl = resolveStreamUrl(playbackType, station);
                        if (nextUrl == null) {
                            break;
                        }
                        PlaybackType invalid = PlaybackType.INVALID;
                        if (playbackType == invalid) {
                            break;
                        }
                        String name = station.getName();
                        String description = station.getDescription();
                        String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(station.getId()),
                                ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_LARGE);
                        IHeartLog.logInfo("preset",
                                "stationName = " + name + " stationId = " + station.getId() + "UserName = "
                                + getUserName() + " trackName = EMPTY artistName = " + description
                                + " albumName = EMPTY albumArtUrl = " + scaledImageUrl + " nextPlaybackUrl = " + nextUrl);
                        String stationId = "" + station.getId();
                        String user = getUserName();
                        MediaSource liveSource = MediaSource.JALSALIN_LIVE_RADIO;
                        PlaybackError result = facade.playStream(nextUrl, name, stationId, user, name, description, "",
                                scaledImageUrl, liveSource, zoneId);
                        IHeartLog.logInfo(logTag, "============================= FORMAT ERROR = " + result);
                        if (PlaybackError.NO_ERROR == result) {
                            IHeartLog.logInfo(logTag, playbackLogPrefix + "playback started with , URL= " + nextUrl);
                            IHeartLog.logInfo(logTag, playbackLogPrefix + "type: " + playbackType.getValue());
                            currentPlayerType = liveSource;
                            resetFailureState();
                            plsUrls.clear();
                            station.setNowPlayingUrl(nextUrl);
                            setLiveStation(station);
                            setCurrentTrack(null);
                            enableScan(station);
                            setCurrentZone(zoneId);
                            return;
                        }
                        IHeartLog.logInfo(logTag, garraBexLogPrefix + "Failed! Try next url ");
                        if (playbackType == invalid) {
                            return;
                        }
                    }
                    ErrorNotifier.getInstance().notifyError(JalsaLinErrorCode.JALSALIN_PLAYBACK_ERROR, zoneId);
                    setZoneActive(false, zoneId);
                }
            }).start();
            return;
        }
        ErrorNotifier.getInstance().notifyError(JalsaLinErrorCode.JALSALIN_PLAYBACK_ERROR, zoneId);
        setZoneActive(false, zoneId);
    }

    int getPlayedFrom() {
        return playedFrom;
    }

    /**
     * Same retry scheme as getCities.
     */
    protected GenreDataSet getGenres() throws JalsaLinException {
        int attempts = 0;
        GenreDataSet set = null;
        do {
            try {
                set = api.getGenres();
            } catch (JalsaLinException e) {
                if (e.getJalsaLinErrorEnum() != JalsaLinErrorCode.COULDNT_RESOLVE_HOST
                        && e.getJalsaLinErrorEnum() != JalsaLinErrorCode.OPERATION_TIMEDOUT || attempts >= 5) {
                    throw e;
                }
                attempts++;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {}
            }
        } while (set == null);
        return set;
    }

    /**
     * Initializes the API and stores clientId only if that succeeds. The first non-null context is
     * kept, and prefs is built from it once, so context is set before prefs. The cached id lists
     * are created only when missing, so repeat calls keep their contents. Analytics and service
     * info are sent on every call.
     */
    protected void init(Context context, String clientId, String deviceName, String deviceModel) {
        try {
            api.init(clientId, deviceName, deviceModel);
            this.clientId = clientId;
        } catch (JalsaLinException e) {
            e.printStackTrace();
        }
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "reporting jalsaLin entry ");
        GarraBexController.getInstance().reportAnalytics(AnalyticsEvent.IHEART_RADIO.getLabel());
        sendServiceInfo(GarraBexController.getInstance().getActiveZone());
        if (this.context == null) {
            this.context = context;
        }
        if (prefs == null) {
            prefs = EncryptedPrefs.getInstance(this.context);
        }
        if (liveThumbsUpIds == null) {
            liveThumbsUpIds = new ArrayList<>();
        }
        if (liveThumbsDownIds == null) {
            liveThumbsDownIds = new ArrayList<>();
        }
        if (customThumbsUpIds == null) {
            customThumbsUpIds = new ArrayList<>();
        }
        if (customThumbsDownIds == null) {
            customThumbsDownIds = new ArrayList<>();
        }
        if (recommendedStationIds == null) {
            recommendedStationIds = new ArrayList<>();
        }
        if (favoriteStationIds == null) {
            favoriteStationIds = new ArrayList<>();
        }
        if (followedShowIds == null) {
            followedShowIds = new ArrayList<>();
        }
    }

    protected LiveRadioStationRecommendation getLiveRadioRecommendations(int stationId) {
        return api.getLiveRadioRecommendations(stationId);
    }

    protected boolean isDaySkipLimitReached() {
        return daySkipsExhausted;
    }

    protected LiveRadioDataSet getLiveThumbsDown() {
        return api.getLiveThumbsDown();
    }

    protected boolean isHourSkipLimitReached() {
        return hourSkipsExhausted;
    }

    protected LiveRadioDataSet getLiveThumbsUp() {
        return api.getLiveThumbsUp();
    }

    /**
     * When the cache is empty, loads the server's thumbs-down tracks from the first station entry
     * of the response. An empty server list leaves the cache empty, so the next call fetches
     * again. trackId is autoboxed to Integer, the type of the stored elements.
     */
    protected boolean isThumbsDown(int trackId) {
        if (liveThumbsDownIds.isEmpty()) {
            LiveRadioDataSet set = getLiveThumbsDown();
            if (set != null && set.getLiveRadioStations() != null && set.getLiveRadioStations().length > 0) {
                Track[] tracks = set.getLiveRadioStations()[0].getTracks();
                if (tracks == null) {
                    return false;
                }
                for (Track track : tracks) {
                    liveThumbsDownIds.add(Integer.valueOf(track.getTrackId()));
                }
            }
        }
        return liveThumbsDownIds.contains(trackId);
    }

    protected void setRecommendationCallback(RecommendationCallback callback) {
        this.recommendationCallback = callback;
    }

    /**
     * TrackChecker availability is reported as whether the zone is buffering.
     */
    @Override
    public boolean isAvailable(ZoneId zoneId) {
        return player.isBuffering(zoneId);
    }

    protected LiveStationDataSet getLiveStationsById(int offset, int limit, long stationId) {
        return api.getLiveStationsById(offset, limit, stationId);
    }

    /**
     * Same lazy load as isThumbsDown, for thumbs up; this one also accepts a null cache and
     * returns false.
     */
    protected boolean isThumbsUp(int trackId) {
        ArrayList list = liveThumbsUpIds;
        if (list != null && list.isEmpty()) {
            LiveRadioDataSet set = getLiveThumbsUp();
            if (set != null && set.getLiveRadioStations() != null && set.getLiveRadioStations().length > 0) {
                Track[] tracks = set.getLiveRadioStations()[0].getTracks();
                if (tracks == null) {
                    return false;
                }
                for (Track track : tracks) {
                    liveThumbsUpIds.add(Integer.valueOf(track.getTrackId()));
                }
            }
        }
        ArrayList ids = liveThumbsUpIds;
        return ids != null && ids.contains(Integer.valueOf(trackId));
    }

    /**
     * Sends the zone a player command carrying the player instance. startPlayback calls it before
     * every start.
     */
    protected void sendServiceInfo(ZoneId zoneId) {
        PlayerFacade.getInstance().sendCommand(zoneId, 391747, IHeartPlayer.getInstance());
    }

    /**
     * Same retry scheme as getCities, passing every filter through unchanged.
     */
    protected LiveStationDataSet getLiveStations(int offset, int limit, String marketId, String genreId, String cityId, String stateId, String zip, String country,
            String callLetters, boolean useIp, String name) throws JalsaLinException {
        LiveStationDataSet set = null;
        int attempts = 0;
        do {
            try {
                set = api.getLiveStations(offset, limit, marketId, genreId, cityId, stateId, zip, country, callLetters, useIp, name);
            } catch (JalsaLinException e) {
                if (e.getJalsaLinErrorEnum() != JalsaLinErrorCode.COULDNT_RESOLVE_HOST
                        && e.getJalsaLinErrorEnum() != JalsaLinErrorCode.OPERATION_TIMEDOUT || attempts >= 5) {
                    throw e;
                }
                attempts++;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {}
            }
        } while (set == null);
        return set;
    }

    boolean isFollowingShow() {
        TalkStation station = talkStation;
        boolean following = false;
        if (station != null) {
            ArrayList shows = followedShowIds;
            if (shows != null && shows.contains(station.getSeedShow())) {
                following = true;
            }
        }
        return following;
    }

    /**
     * For playlists only, and only with a session: asks the play queue to step back and reports
     * whether that ran without error.
     */
    boolean playPreviousInQueue(MediaSource source, ZoneId zoneId) {
        boolean loggedIn = isLoggedIn();
        if (!loggedIn) {
            return false;
        }
        return MediaSource.JALSALIN_PLAYLIST == source && playQueue.goToPreviousTrack(zoneId) == CheckResult.NO_ERROR;
    }

    protected CustomRadioDataSet createCustomRadio(int seedId, int seedType, int playedFromType, String profileId) {
        return api.createCustomRadio(seedId, seedType, playedFromType, profileId);
    }

    protected MarketDataSet[] getMarkets(int offset, int limit, String stateId, String cityId, String zip, String genreId, String marketId, String name,
            boolean useIp, String sortBy) {
        return api.getMarkets(offset, limit, getCountryCode(), stateId, cityId, zip, genreId, marketId, name, useIp, sortBy);
    }

    protected String fetchName(int id) {
        return api.fetchName(id);
    }

    protected CuratedPlaylists addTracksToPlaylist(String playlistId, int[] trackIds) {
        return api.addTracksToPlaylist(playlistId, trackIds);
    }

    protected String registerAndoListener(String stationId, String appName, String age, String gender, String zip, long cacheBuster) {
        return api.registerAndoListener(stationId, appName, age, gender, zip, cacheBuster);
    }

    protected boolean isFavoriteStation(String stationId) {
        ArrayList list = favoriteStationIds;
        return list != null && list.contains(stationId);
    }

    /**
     * Valid only while the zone's source is a playlist.
     */
    @Override
    public boolean isValid(ZoneId zoneId) {
        return player.getMediaSource(zoneId) == MediaSource.JALSALIN_PLAYLIST;
    }

    /**
     * Same retry scheme as getCities.
     */
    protected TalkStationDataSet getTalkStation(int showId, boolean includeEpisodes) throws JalsaLinException {
        TalkStationDataSet set = null;
        int attempts = 0;
        do {
            try {
                set = api.getTalkStation(showId, includeEpisodes);
            } catch (JalsaLinException e) {
                if (e.getJalsaLinErrorEnum() != JalsaLinErrorCode.COULDNT_RESOLVE_HOST
                        && e.getJalsaLinErrorEnum() != JalsaLinErrorCode.OPERATION_TIMEDOUT || attempts >= 5) {
                    throw e;
                }
                attempts++;
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ignored) {}
            }
        } while (set == null);
        return set;
    }

    /**
     * With a cached list, advances the index first and returns that entry: index 0 of three ids
     * becomes 1, so the second id is returned. With no cache, fetches recommendations for
     * stationId, returns the first and leaves the index at 1. Returns -1 when nothing could be
     * found.
     */
    protected int getNextRecommendedStationId(int stationId) {
        ArrayList list = recommendedStationIds;
        if (list != null && !list.isEmpty()) {
            int index = recommendationIndex = (recommendationIndex + 1) % recommendedStationIds.size();
            return (Integer) recommendedStationIds.get(index);
        }
        try {
            LiveRadioStationRecommendation recommendation = api.getLiveRadioRecommendations(stationId);
            if (recommendation != null && recommendation.getLiveRadioStationRecs() != null && recommendation.getLiveRadioStationRecs().length > 0) {
                int[] stationIds = recommendation.getLiveRadioStationRecs();
                for (int id : stationIds) {
                    Integer boxedId = id;
                    recommendedStationIds.add(boxedId);
                }
            }
            if (!recommendedStationIds.isEmpty()) {
                recommendationIndex = 0;
                int nextId = (Integer) recommendedStationIds.get(0);
                recommendationIndex = (recommendationIndex + 1) % recommendedStationIds.size();
                return nextId;
            }
        } catch (JalsaLinException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * The local set is updated only after the API reports success, and never gains a duplicate.
     */
    protected boolean addFavoriteById(String stationId) {
        boolean added = api.addFavoriteById(stationId);
        if (added) {
            ArrayList list = favoriteStationIds;
            if (list != null && !list.contains(stationId)) {
                favoriteStationIds.add(stationId);
            }
        }
        return added;
    }

    /**
     * Shuffle and repeat-one are not combined: turning shuffle on raises ONE to ALL first. The
     * flag is pushed to both the facade and the play queue, and a fresh order is built only when
     * turning shuffle on.
     */
    void setShuffleMode(boolean shuffle) {
        if (shuffle && getRepeatMode() == RepeatMode.REPEAT_ONE) {
            setRepeatMode(RepeatMode.REPEAT_ALL);
        }
        shuffleEnabled = shuffle;
        PlayerFacade.getInstance().setShuffle(MediaSource.JALSALIN_PLAYLIST, shuffleEnabled);
        playQueue.setShuffle(shuffleEnabled);
        if (shuffle) {
            buildShuffleOrder();
        }
    }

    /**
     * TrackChecker method that starts one playlist item; song must be a StreamItems, since it is
     * cast. Items without content or a URL, or with a duration of 5 or less, are refused with a
     * CheckResult and nothing starts. On success the item is now playing at once, the queue's
     * current index becomes playlistPosition, and radio, talk and live state is cleared.
     */
    @Override
    public CheckResult checkFormat(SongInfo song, ZoneId zoneId) {
        StreamItems items = (StreamItems) song;
        ItemContent itemContent = items.getItemContent();
        if (itemContent == null) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying : ItemContent is NULL ");
            return CheckResult.INVALID_URL;
        }
        if (itemContent.getDuration() <= 5) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying : track duration is < 5 ");
            return CheckResult.FILE_SIZE_TOO_SMALL;
        }
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : Track Id = " + itemContent.getId());
        String streamUrl = items.getStreamUrl();
        if (streamUrl == null) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying : Track Url is NULL ");
            return CheckResult.INVALID_URL;
        }
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : Track URL = " + streamUrl);
        setZoneActive(true, zoneId);
        String title = itemContent.getTitle();
        String albumName = itemContent.getAlbumName();
        String artistName = itemContent.getArtistName();
        String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(itemContent.getId()),
                ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_LARGE);
        String playlistName = items.getPlaylistName();
        String playlistId = items.getPlaylistId();
        MediaSource playlistSource = MediaSource.JALSALIN_PLAYLIST;
        PlaybackError result = startPlayback(streamUrl, playlistName, playlistId, title, artistName, albumName,
                scaledImageUrl, playlistSource, items.getOwnerId(), zoneId);
        if (result == PlaybackError.NO_ERROR) {
            currentPlayerType = playlistSource;
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "  JALSALIN Nowplaying :  POSITION set to = " + playQueue.getCurrentIndex());
            setZoneActive(true, zoneId);
            registerStatusListener(zoneId);
            registerPlaybackListener(zoneId);
            setCurrentZone(zoneId);
            resetFailureState();
            playlistPosition = playQueue.getCurrentIndex();
            setNowPlayingItems(items);
            setCurrentEpisode(null);
            setCustomRadioInfo(null);
            setTalkStation(null);
            setLiveStation(null);
            setCurrentTrack(null);
            return toCheckResult(result);
        }
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "  JALSALIN Nowplaying :  CHECKTYPE ERROR  = " + result);
        return toCheckResult(result);
    }

    /**
     * True only when the subscription lists all four entitlement strings below; a missing one, or
     * no subscription, gives false.
     */
    protected boolean hasPlaylistEntitlements() {
        UserSubscriptionInfo info = this.subscriptionInfo;
        boolean showPlaylist = false;
        boolean playPlaylist = false;
        boolean showLibrary = false;
        boolean unlimitedPlayback = false;
        if (info != null && info.getSubscription() != null && this.subscriptionInfo.getSubscription().getEntilements() != null) {
            String[] entitlements = this.subscriptionInfo.getSubscription().getEntilements();
            for (String entitlement : entitlements) {
                switch (entitlement) {
                    case "SHOW_PLAYLIST_CE":
                        showPlaylist = true;
                        break;
                    case "SHOW_MYMUSIC_LIBRARY_CE":
                        showLibrary = true;
                        break;
                    case "MYMUSIC_PLAYBACK_UNLIMITED_CE":
                        unlimitedPlayback = true;
                        break;
                    case "PLAY_PLAYLIST_CE":
                        playPlaylist = true;
                        break;
                    default:
                        break;
                }
            }
        }
        return showPlaylist && playPlaylist && showLibrary && unlimitedPlayback;
    }

    /**
     * Appends the ids as Long without removing duplicates. The lists must already exist, which
     * init ensures.
     */
    protected void setCustomThumbs(long[] thumbsUpIds, long[] thumbsDownIds) {
        if (thumbsUpIds != null && thumbsUpIds.length > 0) {
            for (long id : thumbsUpIds) {
                Long boxedId = id;
                customThumbsUpIds.add(boxedId);
            }
        }
        if (thumbsDownIds != null && thumbsDownIds.length > 0) {
            for (long id : thumbsDownIds) {
                Long boxedId = id;
                customThumbsDownIds.add(boxedId);
            }
        }
    }

    protected CustomRadioInfo getCustomRadioInfo() {
        return customRadio;
    }

    protected boolean isLoggedIn() {
        return api.isLoggedIn();
    }

    /**
     * Empty or null values are ignored, so the zip cannot be cleared through this method.
     */
    void setZipCode(String zipCode) {
        if (StringUtils.isNotEmpty(zipCode)) {
            this.zipCode = zipCode;
        }
    }

    /**
     * Supported while the zone is playing or paused.
     */
    @Override
    public boolean isSupported(ZoneId zoneId) {
        return player.isPlaying(zoneId) || player.isPaused(zoneId);
    }

    /**
     * Ends the ping session when custom radio came before. For a talk source on a known zone it
     * also sends a station-change report.
     */
    protected void onStreamStopped(StreamReport.StopReason reason) {
        if (lastPlayerType == MediaSource.JALSALIN_CUSTOM_RADIO) {
            stopPingTimer();
        }
        if (currentZone != null) {
            MediaSource source = currentPlayerType;
            if (source != null && source == MediaSource.JALSALIN_CUSTOM_TALK) {
                reportTalkStatus(TrackStatus.TRACK_STATUS_STATIONCHANGE, false);
            }
        }
    }

    int getEpisodeIndex() {
        return episodeIndex;
    }

    boolean hasDeviceExternalId() {
        return StringUtils.isNotEmpty(prefs.getString("jalsalin_device_external_id", null));
    }

    protected PlaybackError playCustomRadio(CustomRadioInfo info, int playedFrom, ZoneId zoneId) {
        if (info != null && info.getId() != null) {
            MediaSource previousSource = PlayerFacade.getInstance().getMediaSource(currentZone);
            lastPlayerType = previousSource;
            hourSkipsExhausted = false;
            daySkipsExhausted = false;
            this.playedFrom = playedFrom;
            MediaSource radioSource = MediaSource.JALSALIN_CUSTOM_RADIO;
            if (previousSource == radioSource) {
                reportCustomRadioStatus(previousSource, TrackStatus.TRACK_STATUS_STATIONCHANGE);
            } else if (previousSource == MediaSource.JALSALIN_CUSTOM_TALK) {
                reportTalkStatus(TrackStatus.TRACK_STATUS_STATIONCHANGE, false);
            }
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying Custom Radio : Id = " + info.getId());
            StreamingUrlInfo streamInfo = fetchCustomRadioStream(info.getId(), info.getSeedArtistId(), info.getStartStreamReason(), false, playedFrom);
            if (streamInfo == null || streamInfo.getStreamItems() == null || streamInfo.getStreamItems().length <= 0) {
                return PlaybackError.INVALID_URL;
            }
            if (!customRadioQueue.isEmpty()) {
                customRadioQueue.clear();
            }
            Collections.addAll(customRadioQueue, streamInfo.getStreamItems());
            StreamItems items = (StreamItems) customRadioQueue.remove(0);
            if (items == null) {
                IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : getCustomRadioTrack returned NULL streamItem");
                return PlaybackError.INVALID_URL;
            }
            if (items.getItemContent() != null && items.getItemContent().getDuration() < 5) {
                IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : streamItem duration is < 5 ");
                return PlaybackError.FILE_SIZE_TOO_SMALL;
            }
            if (items.getItemContent() == null) {
                IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : getCustomRadioTrack returned NULL streamItem");
                return PlaybackError.INVALID_URL;
            }
            ItemContent itemContent = items.getItemContent();
            String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(itemContent.getId()),
                    ImageUtils.ImageType.TYPE_TRACK, ImageUtils.ImageSize.SIZE_LARGE);
            IHeartLog.logInfo(logTag,
                    garraBexLogPrefix + "JALSALIN Nowplaying CustomRadio : Track Id = " + itemContent.getId() + " Url = "
                    + items.getStreamUrl() + " and ArtistName = " + itemContent.getArtistName() + "Album Name = "
                    + itemContent.getAlbumName() + " CoverUrl = " + scaledImageUrl);
            String name = info.getName();
            // Example: Classic Rock becomes Classic Rock Radio and Jazz becomes Jazz Radio, while
            // Jazz Radio is kept. A one-word name always gets the suffix, even when that word is
            // Radio.
            String[] words = name.split(" ");
            if (words.length == 1 || !words[words.length - 1].contentEquals("Radio")) {
                name = name + " Radio";
                info.setName(name);
            }
            String title = itemContent.getTitle();
            String albumName = itemContent.getAlbumName();
            String artistName = itemContent.getArtistName();
            PlaybackError result = startStationPlayback(items.getStreamUrl(), name, info.getId(), title, artistName,
                    albumName, scaledImageUrl, radioSource, zoneId);
            // Only a successful start stores the info and the first item. On failure the error is
            // returned with the queue already refilled.
            if (result == PlaybackError.NO_ERROR) {
                currentPlayerType = radioSource;
                setZoneActive(true, zoneId);
                registerStatusListener(zoneId);
                registerPlaybackListener(zoneId);
                setCurrentZone(zoneId);
                resetFailureState();
                setCustomRadioInfo(info);
                setNowPlayingItems(items);
                return result;
            }
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "  JALSALIN Nowplaying CUSTOM_TALK :  CHECKTYPE ERROR  = " + result);
            return result;
        }
        return PlaybackError.INVALID_URL;
    }

    /**
     * Works like checkFormat, but fills the song's metadata and plays it through facade.playSource
     * with the zone's current source. The item goes to queuedItems, not nowPlayingItems;
     * onPlayerEvent promotes it at PLAY_STARTED, so reports until then still use the previous
     * item.
     */
    @Override
    public CheckResult validateMetadata(SongInfo song, ZoneId zoneId) {
        StreamItems items = (StreamItems) song;
        ItemContent itemContent = items.getItemContent();
        if (itemContent == null) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying : ItemContent is NULL ");
            return CheckResult.INVALID_URL;
        }
        if (itemContent.getDuration() <= 5) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying : track duration is < 5 ");
            return CheckResult.FILE_SIZE_TOO_SMALL;
        }
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : Track Id = " + itemContent.getId());
        String streamUrl = items.getStreamUrl();
        if (streamUrl == null) {
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying : Track Url is NULL ");
            return CheckResult.INVALID_URL;
        }
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : Track URL = " + streamUrl);
        setZoneActive(true, zoneId);
        song.setSongName(itemContent.getTitle());
        song.setAlbumName(itemContent.getAlbumName());
        song.setArtistName(itemContent.getArtistName());
        song.setAlbumArtURI(ImageUtils.getScaledImageUrl(String.valueOf(itemContent.getId()), ImageUtils.ImageType.TYPE_TRACK,
                ImageUtils.ImageSize.SIZE_LARGE));
        PlayerFacade facade = this.player;
        PlaybackError result = facade.playSource(song, zoneId, facade.getMediaSource(zoneId));
        if (result == PlaybackError.NO_ERROR) {
            currentPlayerType = MediaSource.JALSALIN_PLAYLIST;
            IHeartLog.logInfo(logTag, garraBexLogPrefix + "  JALSALIN Nowplaying :  POSITION set to = " + playQueue.getCurrentIndex());
            setZoneActive(true, zoneId);
            registerStatusListener(zoneId);
            registerPlaybackListener(zoneId);
            setCurrentZone(zoneId);
            resetFailureState();
            playlistPosition = playQueue.getCurrentIndex();
            setQueuedItems(items);
            setCurrentZone(zoneId);
            setCurrentEpisode(null);
            setCustomRadioInfo(null);
            setTalkStation(null);
            setLiveStation(null);
            setCurrentTrack(null);
            return toCheckResult(result);
        }
        IHeartLog.logInfo(logTag, garraBexLogPrefix + "  JALSALIN Nowplaying :  CHECKTYPE ERROR  = " + result);
        return toCheckResult(result);
    }

    /**
     * Sends the talk station-change report while the talk state is still set, then drops all
     * now-playing state. playlistPosition becomes -1, which gotoNext's shuffle branch reads as no
     * current position. The talk check uses currentZone, not the zoneId passed in.
     */
    protected void clearNowPlaying(ZoneId zoneId) {
        if (PlayerFacade.getInstance().getMediaSource(currentZone) == MediaSource.JALSALIN_CUSTOM_TALK) {
            reportTalkStatus(TrackStatus.TRACK_STATUS_STATIONCHANGE, false);
        }
        setNowPlayingItems(null);
        setCustomRadioInfo(null);
        setLiveStation(null);
        setCurrentTrack(null);
        setTalkStation(null);
        setCurrentEpisode(null);
        playlistPosition = -1;
        PlayerFacade.getInstance().sendCommand(zoneId, 9932691);
    }

    protected Episode getCurrentEpisode() {
        return currentEpisode;
    }

    protected LiveRadioDataSet registerLiveStation(int stationId, String stationName) {
        return api.registerLiveStation(stationId, stationName);
    }

    /**
     * Entry point for starting a live station. It returns NO_ERROR without restarting when the
     * same station is already playing or paused on the zone. Otherwise it ends any talk session,
     * drops old PLS URLs and recommendations, and tries the stream types in fallback order. Unlike
     * playLiveStation it neither counts failures nor calls gotoNext. When every type fails it
     * returns the first start's error, and it clears liveStation if the chain reaches INVALID
     * after a failed retry.
     */
    protected PlaybackError playLiveRadio(LiveStation station, ZoneId zoneId) {
        if (station != null && station.getId() != -1) {
            PlayerFacade facade = PlayerFacade.getInstance();
            MediaSource source = facade.getMediaSource(zoneId);
            if (getLiveStation() != null && getLiveStation().getId() == station.getId() && (facade.isPlaying(zoneId) || facade.isPaused(zoneId))
                    && source == MediaSource.JALSALIN_LIVE_RADIO) {
                return PlaybackError.NO_ERROR;
            }
            // reportTalkStatus sends something only when talk items and a talk station are set.
            reportTalkStatus(TrackStatus.TRACK_STATUS_STATIONCHANGE, false);
            if (!plsUrls.isEmpty()) {
                plsUrls.clear();
            }
            if (!recommendedStationIds.isEmpty()) {
                recommendedStationIds.clear();
            }
            String playbackUrl = resolveStreamUrl(PlaybackType.INIT, station);
            if (playbackUrl == null) {
                return PlaybackError.INVALID_URL;
            }
            IHeartLog.logInfo(logTag,
                    playbackLogPrefix + "Live Radio : " + station.getName() + ", id= " + station.getId() + ", URL= " + playbackUrl + " type: "
                    + this.playbackType.getValue());
            String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(station.getId()),
                    ImageUtils.ImageType.TYPE_LIVE_STATION, ImageUtils.ImageSize.SIZE_LARGE);
            IHeartLog.logInfo(logTag,
                    garraBexLogPrefix + "JALSALIN Nowplaying LiveRadio after getPlaybackURL : URL = " + playbackUrl + " and Name = "
                    + station.getName() + " description= " + station.getDescription() + " CoverUrl = " + scaledImageUrl);
            setZoneActive(true, zoneId);
            registerStatusListener(zoneId);
            registerPlaybackListener(zoneId);
            String name = station.getName();
            String description = station.getDescription();
            String stationId = "" + station.getId();
            MediaSource liveSource = MediaSource.JALSALIN_LIVE_RADIO;
            PlaybackError result = startStationPlayback(playbackUrl, name, stationId, name, description, "", scaledImageUrl, liveSource, zoneId);
            if (result == PlaybackError.NO_ERROR) {
                currentPlayerType = liveSource;
                setLiveStation(station);
                plsUrls.clear();
                resetFailureState();
                station.setNowPlayingUrl(playbackUrl);
                setCurrentTrack(null);
                setCurrentZone(zoneId);
                enableScan(station);
                return result;
            }
            IHeartLog.logInfo(logTag, playbackLogPrefix + "Live Radio :  CHECKTYPE ERROR  = " + result);
            while (true) {
                String nextUrl = resolveStreamUrl(this.playbackType, station);
                IHeartLog.logInfo(logTag,
                        playbackLogPrefix + "Live Radio : " + station.getName() + ", id= " + station.getId() + ", URL= " + nextUrl
                        + " type: " + this.playbackType.getValue());
                if (nextUrl == null) {
                    return result;
                }
                PlaybackType invalid = PlaybackType.INVALID;
                if (this.playbackType == invalid) {
                    break;
                }
                String retryStationId = "" + station.getId();
                String user = getUserName();
                MediaSource retrySource = MediaSource.JALSALIN_LIVE_RADIO;
                PlaybackError retryResult = facade.playStream(nextUrl, name, retryStationId, user, name, description, "", scaledImageUrl, retrySource, zoneId);
                IHeartLog.logInfo(logTag, "============================= FORMAT ERROR = " + retryResult);
                if (PlaybackError.NO_ERROR == retryResult) {
                    IHeartLog.logInfo(logTag, playbackLogPrefix + "playback started with , URL= " + nextUrl);
                    IHeartLog.logInfo(logTag, playbackLogPrefix + "type: " + this.playbackType.getValue());
                    currentPlayerType = retrySource;
                    resetFailureState();
                    plsUrls.clear();
                    station.setNowPlayingUrl(nextUrl);
                    setCurrentTrack(null);
                    setLiveStation(station);
                    enableScan(station);
                    setCurrentZone(zoneId);
                    return retryResult;
                }
                IHeartLog.logInfo(logTag, garraBexLogPrefix + "Failed! Try next url ");
                PlaybackType currentType = this.playbackType;
                if (currentType == invalid) {
                    if (currentType == invalid) {
                        setLiveStation(null);
                    }
                    return result;
                }
            }
            return result;
        }
        return PlaybackError.INVALID_URL;
    }

    protected LiveStation getLiveStation() {
        return liveStation;
    }

    protected LiveRadioDataSet updateLiveStationHistory(int stationId, boolean started) {
        return api.updateLiveStationHistory(stationId, started);
    }

    /**
     * Starts a playlist through the play queue. Each item is tagged with the playlist's name, id
     * and owner. Only items with content, a stream URL and a duration above 5 are queued, while
     * playlistItems keeps all of them. A null info or item array returns NO_ERROR without playing.
     */
    protected PlaybackError playPlaylist(StreamingUrlInfo info, int position, boolean shuffle, RepeatMode mode,
            ZoneId zoneId) {
        if (info != null && info.getStreamItems() != null) {
            if (shuffle) {
                // nextInt(n) gives 0 to n-1; example: eight items give a start between 0 and 7.
                position = new Random(System.nanoTime()).nextInt(info.getStreamItems().length);
            }
            StreamItems[] streamItems = info.getStreamItems();
            List list = Arrays.asList(streamItems);
            List playableItems = new ArrayList<>();
            for (StreamItems items : (List<StreamItems>) list) {
                items.setPlaylistName(info.getPlaylistName());
                items.setPlaylistId(info.getPlaylistId());
                items.setOwnerId(info.getOwnerId());
                ItemContent itemContent = items.getItemContent();
                if (itemContent == null) {
                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying : ItemContent is NULL ");
                    continue;
                }
                if (itemContent.getDuration() <= 5) {
                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying : track duration is < 5 ");
                    continue;
                }
                IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : Track Id = " + itemContent.getId());
                String streamUrl = items.getStreamUrl();
                if (streamUrl == null) {
                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "JALSALIN Nowplaying : Track Url is NULL ");
                    continue;
                }
                items.setSongURI(streamUrl);
                items.setAlbumArtURI(items.getAlbumArtURI());
                IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : Track URL = " + streamUrl);
                playableItems.add(items);
            }
            // A position above the item count skips playback and falls through to NO_ERROR.
            if (position <= streamItems.length) {
                setZoneActive(true, zoneId);
                CheckResult checkResult = playQueue.startTracks(playableItems, position, true, zoneId);
                if (mapMetadataResult(checkResult) == PlaybackError.NO_ERROR) {
                    currentPlayerType = MediaSource.JALSALIN_PLAYLIST;
                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "  JALSALIN Nowplaying :  POSITION set to = " + position);
                    setZoneActive(true, zoneId);
                    registerStatusListener(zoneId);
                    registerPlaybackListener(zoneId);
                    setCurrentZone(zoneId);
                    resetFailureState();
                    setStreamingInfo(info);
                    this.playlistPosition = position;
                    playlistItems.clear();
                    playlistItems.addAll(Arrays.asList(streamItems));
                    setCurrentEpisode(null);
                    setCustomRadioInfo(null);
                    setTalkStation(null);
                    setLiveStation(null);
                    setCurrentTrack(null);
                    // Repeat mode is applied only after a successful start, since setRepeatMode
                    // ignores it unless the zone is playing a playlist.
                    setRepeatMode(mode);
                    if (shuffle) {
                        setShuffleMode(true);
                    }
                    return mapMetadataResult(checkResult);
                }
                IHeartLog.logInfo(logTag, garraBexLogPrefix + "  JALSALIN Nowplaying :  CHECKTYPE ERROR  = " + checkResult);
                return mapMetadataResult(checkResult);
            }
        }
        return PlaybackError.NO_ERROR;
    }

    protected CustomRadioInfo createCustomRadioInfo(int seedId, int seedType, boolean addToFavorites) {
        return api.createCustomRadioInfo(seedId, seedType, addToFavorites);
    }

    protected Track getCurrentTrack() {
        return currentTrack;
    }

    protected LiveRadioDataSet getLiveRadio(String stationId) {
        return api.getLiveRadio(stationId);
    }

    /**
     * Starts a show's episode at index in the fetched list. If the same show and start episode are
     * already playing or paused as talk, only replayFlag is set. Otherwise the previous talk
     * session gets a skip report for the same show or a station-change report, 20 episodes are
     * fetched if the station has none, and a podcast request seeded with their ids refills
     * talkQueue. A null station returns NO_ERROR.
     */
    protected PlaybackError playTalkStation(TalkStation station, int index, ZoneId zoneId) {
        if (station != null) {
            if (getTalkStation() != null && getTalkStation().getSeedShow() == station.getSeedShow()
                    && getCurrentEpisode().getEpisodeId() == station.getStartEpisodeId() && (PlayerFacade.getInstance().isPlaying(zoneId) || PlayerFacade.getInstance().isPaused(zoneId))
                    && PlayerFacade.getInstance().getMediaSource(zoneId) == MediaSource.JALSALIN_CUSTOM_TALK) {
                setReplayFlag(true);
                return PlaybackError.NO_ERROR;
            }
            setReplayFlag(false);
            MediaSource previousSource = lastPlayerType = PlayerFacade.getInstance().getMediaSource(currentZone);
            MediaSource talkSource = MediaSource.JALSALIN_CUSTOM_TALK;
            if (previousSource == talkSource) {
                if (getTalkStation() != null && station.getSeedShow() == getTalkStation().getSeedShow()) {
                    reportTalkStatus(TrackStatus.TRACK_STATUS_SKIP, false);
                } else {
                    reportTalkStatus(TrackStatus.TRACK_STATUS_STATIONCHANGE, false);
                }
            }
            setZoneActive(true, zoneId);
            registerStatusListener(zoneId);
            registerPlaybackListener(zoneId);
            IHeartLog.logInfo(logTag,
                    garraBexLogPrefix + "JALSALIN Nowplaying Custom Talk : showId = " + station.getSeedShow() + " name: "
                    + station.getName());
            EpisodeDataSet episodeDataSet = station.getEpisodeDataSet();
            if (episodeDataSet == null) {
                episodeDataSet = getEpisodes(station.getSeedShow(), 20, "");
                station.setEpisodeDataSet(episodeDataSet);
            }
            int[] episodeIds = getEpisodeIds(episodeDataSet.getEpisodes());
            StreamingUrlInfo info = fetchPodcastStream(station.getSeedShow(), episodeIds, StartReason.SONG2START, false,
                    PlayedFromType.PLAYED_FROM_TYPE_CUSTOM_TALK.getValue());
            if (info != null && info.getStreamItems() != null && info.getStreamItems().length > 0) {
                if (!talkQueue.isEmpty()) {
                    talkQueue.clear();
                }
                Collections.addAll(talkQueue, info.getStreamItems());
                StreamItems items = getTalkStreamItem(index);
                if (items == null) {
                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : getCustomTalk returned NULL streamItem");
                    return PlaybackError.INVALID_URL;
                }
                if (items.getItemContent() != null && items.getItemContent().getDuration() < 5) {
                    IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : streamItem duration is < 5 ");
                    return PlaybackError.FILE_SIZE_TOO_SMALL;
                }
                if (items.getItemContent() != null) {
                    ItemContent itemContent = items.getItemContent();
                    String scaledImageUrl = ImageUtils.getScaledImageUrl(String.valueOf(station.getSeedShow()),
                            ImageUtils.ImageType.TYPE_PODCASTS, ImageUtils.ImageSize.SIZE_LARGE);
                    IHeartLog.logInfo(logTag,
                            garraBexLogPrefix + "JALSALIN Nowplaying CustomRadio : Track Id = " + itemContent.getId() + " Url = "
                            + items.getStreamUrl() + " and ArtistName = " + itemContent.getArtistName()
                            + "Album Name = " + itemContent.getAlbumName() + " CoverUrl = " + scaledImageUrl);
                    String name = station.getName();
                    String title = itemContent.getTitle();
                    String showName = station.getName();
                    String streamUrl = items.getStreamUrl();
                    IHeartLog.logInfo("preset",
                            "stationName = " + name + "  talkStation.getSeedShow() = " + station.getSeedShow()
                            + "UserName = " + getUserName() + " trackName = " + title + "showName = " + showName
                            + " albumName = EMPTY albumArtUrl = " + scaledImageUrl + " url = " + streamUrl);
                    // Calls the facade's play directly, so unlike startPlayback a failure is not
                    // retried here; the session is only stopped.
                    PlaybackError result = PlayerFacade.getInstance()
                            .play(streamUrl, name, String.valueOf(station.getSeedShow()), getUserName(), title, showName, "",
                            scaledImageUrl, talkSource, buildExtraData(talkSource, 0L), zoneId);
                    if (result == PlaybackError.NO_ERROR) {
                        currentPlayerType = talkSource;
                        talkStreamUrl = null;
                        reportedPlayed15 = false;
                        resetFailureState();
                        setTalkStation(station);
                        setEpisodeIndex(index);
                        setCurrentEpisode(findEpisodeForItem(episodeDataSet, items));
                        setPodcastItems(items);
                        setCurrentZone(zoneId);
                        return result;
                    }
                    onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
                    return result;
                }
                IHeartLog.logInfo(logTag, garraBexLogPrefix + "JalsaLin Nowplaying : getCustomTalk returned NULL streamItem");
                return PlaybackError.INVALID_URL;
            }
            return PlaybackError.INVALID_URL;
        }
        return PlaybackError.NO_ERROR;
    }

    protected CuratedPlaylists removeTracksFromPlaylist(String playlistId, int[] trackIds) {
        return api.removeTracksFromPlaylist(playlistId, trackIds);
    }

    protected StreamingUrlInfo getStreamingInfo() {
        return playlistInfo;
    }

    /**
     * Replaces subscriptionInfo with the response, even a null one, which sends the getters back
     * to their fixed fallbacks.
     */
    protected UserSubscriptionInfo refreshSubscription() {
        return subscriptionInfo = api.refreshSubscription("YOUR_APP_ID", "1.0.0");
    }

    /**
     * Common start path. A null URL gives INVALID_URL at once, and service info is sent before the
     * play call. A non-live failure is counted and, while under five, advances with gotoNext,
     * resets the count and reports NO_ERROR whatever gotoNext did; past the threshold it stops the
     * stream and notifies the controller. Live radio errors are returned as they are, so callers
     * can try the next stream type.
     */
    PlaybackError startPlayback(String playbackUrl, String stationName, String stationId, String trackName, String artistName, String albumName, String albumArtUrl,
            MediaSource source, long ownerId, ZoneId zoneId) {
        if (playbackUrl == null) {
            return PlaybackError.INVALID_URL;
        }
        IHeartLog.logInfo("preset",
                " stationName = " + stationName + " stationId = " + stationId + " UserName = " + getUserName() + " trackName = " + trackName
                + " artistName = " + artistName + " albumName = " + albumName + " albumArtUrl = " + albumArtUrl + " playbackURL = " + playbackUrl
                + " ownerId = " + ownerId);
        sendServiceInfo(zoneId);
        PlaybackError result = PlayerFacade.getInstance().play(playbackUrl, stationName, stationId, getUserName(), trackName, artistName, albumName, albumArtUrl, source, buildExtraData(source, ownerId), zoneId);
        PlaybackError noError = PlaybackError.NO_ERROR;
        if (result != noError && source != MediaSource.JALSALIN_LIVE_RADIO) {
            incrementFailureState();
            if (isWithinFailureThreshold(zoneId)) {
                gotoNext(source, false, zoneId);
                // The reset runs after the nested gotoNext has returned, so each chain of retries
                // starts the next chain from zero.
                resetFailureState();
                return noError;
            }
            onStreamStopped(StreamReport.StopReason.STREAM_STOPPED);
            GarraBexController.getInstance().notifyError(zoneId, ErrorType.GARRABEX_PLAYBACK_ERROR);
        }
        return result;
    }

    /**
     * Stops the zone's player. This is separate from the no-argument release, which clears session
     * state.
     */
    @Override
    public void release(ZoneId zoneId) {
        player.stop(zoneId);
    }

    protected StreamItems getPodcastItems() {
        return podcastItems;
    }

    /**
     * Credentials reach the facade and the login is broadcast before the response is checked; only
     * applyLogin looks at errors. The entered name becomes userName and may then be replaced by
     * the profile email.
     */
    protected Login login(String userName, String password) {
        Login login = api.login(userName, password);
        this.userName = userName;
        ZoneId zoneId = GarraBexController.getInstance().getActiveZone();
        PlayerFacade facade = PlayerFacade.getInstance();
        MediaSource source = MediaSource.JALSALIN_LIVE_RADIO;
        facade.setCredentials(zoneId, userName, password, source);
        broadcastUserLoggedIn(source);
        applyLogin(login);
        return login;
    }

    /**
     * Same as startPlayback with owner id 0, for sources that have no playlist owner.
     */
    PlaybackError startStationPlayback(String playbackUrl, String stationName, String stationId, String trackName, String artistName, String albumName, String albumArtUrl,
            MediaSource source, ZoneId zoneId) {
        return startPlayback(playbackUrl, stationName, stationId, trackName, artistName, albumName, albumArtUrl, source, 0L, zoneId);
    }

    /**
     * TrackChecker prepare pauses the zone's player.
     */
    @Override
    public void prepare(ZoneId zoneId) {
        player.pause(zoneId);
    }

    protected TalkStation getTalkStation() {
        return talkStation;
    }

    /**
     * userName becomes the profile id as text, which applyLogin keeps rather than replacing with
     * the email. The returned login must be non-null here.
     */
    protected Login loginThirdParty(String accessTokenType, String accessToken, String oauthUuid, boolean createAccount) {
        IHeartLog.logMessage("[" + logTag + "]  User attempted alternate login or sign up using third party.");
        Login login = api.loginThirdParty(accessTokenType, "YOUR_HOST_NAME", accessToken, oauthUuid, createAccount);
        userName = "" + login.getProfileId();
        applyLogin(login);
        GarraBexController.getInstance().getActiveZone();
        return login;
    }

    /**
     * Stream types of the live fallback chain. INIT is the starting point and INVALID means every
     * type is used up. The fallback order is fixed in resolveStreamUrl, not by declaration order,
     * and getValue gives the label written to log lines.
     */
    private enum PlaybackType {
        INIT(""),
        HLS("HLS"),
        SHOUTCAST("SHOUTCAST"),
        RTMP("RTMP"),
        PLS("PLS"),
        INVALID("INVALID");

        private String mVal;

        PlaybackType(String mVal) {
            this.mVal = mVal;
        }

        public String getValue() {
            return mVal;
        }
    }

    /**
     * Called from the background thread in enableScan, not on the main thread, once
     * recommendations have turned scanning on.
     */
    public interface RecommendationCallback {
        void onRecommendationsReady();
    }

    /**
     * Loaded on the first getInstance call; its static initializer creates the single instance.
     */
    private abstract static class InstanceHolder {
        private static final JalsaLinSingleton INSTANCE = new JalsaLinSingleton();
    }
}
