/*
 * Plays radio stations and podcast episodes on a player zone through PlayerFacade, and runs an
 * automated test that plays listed stream URLs while it measures the microphone level. The
 * playback entry points (playStation, playPodcastEpisode and the ZoneAwarePlayer callbacks) all go
 * through playUrl. playUrl probes the URL with detectContentType, expands ASX, reference or RTSP
 * playlists into the shared streamUrls queue, and plays the first queued URL. Directory, favorites
 * and resume-position work uses the session and context set up in initialize, so initialize must
 * run first. A 30 second poll refreshes radio song info and a 500 ms task tracks podcast progress,
 * while the test reads tab-separated rows from a stations file, writes verdicts to a temp file and
 * swaps the two files at the end of each pass.
 */
package telretia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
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
import com.solrovia.garrabex.sdk.player.PlayerQueue;
import com.solrovia.garrabex.sdk.player.StreamFormat;
import com.solrovia.garrabex.sdk.player.ZoneAwarePlayer;
import lombok.SneakyThrows;
import network.NetworkException;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import util.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves as the zone player, the player error listener and the player event listener for this
 * source, and keeps all browsing, favorites and test state in instance fields shared by the
 * playback, timer and test threads. The shared instance comes from getInstance.
 */
class GarraBexBralavioSingleton implements PlayerErrorListener, ZoneAwarePlayer, PlayerEventListener {
    private final String logTag = "sdk.vtunersdk";
    private final String logPrefix = "GarraBexBralavioSingleton - ";
    /**
     * Session handed to every BralavioRequests call. It is created on the first initialize call
     * and stays null before that.
     */
    private BralavioSession bralavioApi;
    private PackageInfo packageInfo;
    /**
     * Preferences named "AlreadyPlayedEpisode", mirrored into alreadyPlayed. Keys are episode ids
     * and values are episode URLs.
     */
    private SharedPreferences alreadyPlayedPrefs;
    private SharedPreferences.Editor alreadyPlayedEditor;
    /**
     * In-memory copy of the played-episode preferences, loaded in initialize and written back in
     * full by markEpisodeAsPlayed.
     */
    private HashMap alreadyPlayed;
    /**
     * First BralavioSearchUrls entry among the top-level browse items. It is looked up lazily
     * before searches and category previews, and stays null when the browse list has none.
     */
    private BralavioSearchUrls rootDirectory;
    /**
     * Top-level list request whose name equals "Favorites", ignoring case. It is found by
     * getFavoritesDirectory or loadTopLevelItems.
     */
    private BralavioListRequest favoritesDirectory;
    /**
     * Resource id passed to initialize; loadTopLevelItems resolves it through the context.
     */
    private int favoritesStringId;
    private StationItem currentPodcast;
    private BralavioEpisode currentEpisode;
    private BralavioPlaybackInfo currentStationInfo;
    private TrackItem currentStation;
    /**
     * Maps a favorite's id to its bookmark URL, using the station id for TrackItem entries and the
     * show id for StationItem entries. An id that is already present keeps its first URL.
     */
    private HashMap favoriteUrls;
    private Context context;
    /**
     * Tracks which way updateAdState last toggled, and is reset to false each time a podcast
     * episode starts.
     */
    private boolean adPending;
    /**
     * Resume-position store, created and loaded on first use by getResumeStore.
     */
    private PlayerFactory resumeStore;
    /**
     * Monitor shared by the play methods, the timer start and stop methods, the test verdict
     * writers and markEpisodeAsPlayed. Java monitors are reentrant, so playPodcastEpisode can call
     * playUrl while it holds the lock.
     */
    private Object lock = new Object();
    /**
     * Radio metadata poll. It is non-null only between startStationPolling and
     * cancelStationPolling.
     */
    private Timer pollTimer;
    /**
     * Podcast progress timer running RefreshTask every 500 ms. At most one exists, because
     * startRefreshTimer checks for null under the lock.
     */
    private Timer refreshTimer;
    private BralavioCallback completionListener;
    /**
     * Bound to the main looper, so runnables posted here, such as the completion listener release,
     * run on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaSource playerType;
    /**
     * Zone most recently used for playback. Several methods fall back to the controller's default
     * zone while it is null.
     */
    private ZoneId playbackSession;
    /**
     * Callback supplied to startAutomatedTesting. resetAll calls its onFailure.
     */
    private BralavioMediaItem testCallback;
    /**
     * Absolute target of the last 301/302 answer seen by detectContentType. It is cleared at the
     * start of every probe, so it only ever describes the most recent URL.
     */
    private String redirectUrl;
    /**
     * FIFO of resolved stream URLs. Parsers fill it and players take from index 0, so a leftover
     * entry is played before any new probe.
     */
    private Vector streamUrls;
    private AudioRecord recorder = null;
    /**
     * Minimum AudioRecord buffer size in bytes for 44100 Hz stereo 16-bit, set in
     * startAutomatedTesting. The recorder gets four times this size, and measureAudioLevel reads
     * this many bytes at a time.
     */
    private int bufferSize = 0;
    private Thread recordThread = null;
    /**
     * Volatile because the recorder thread loops on it while other threads clear it to stop the
     * loop.
     */
    private volatile boolean recording = false;
    /**
     * Smoothed mean absolute sample value. A level of 26 or more counts as a passing test row.
     */
    private int averageLevel;
    private boolean recorderReady;
    /**
     * Fires finishAutomatedTest 40 seconds after test playback is seen as pending.
     */
    protected Timer testTimer;
    /**
     * Whether the player had a source when testing started. When it had none, the player was
     * paused then and resetPlaybackState unpauses it.
     */
    private boolean previousTestState;
    private int position;
    private int duration;
    /**
     * Copy of the last non-empty Favorites list. loadFavoritesDirectory returns a clone of it when
     * no refresh is forced.
     */
    private ArrayList favoritesCache;
    /**
     * Created with the looper of the thread that builds the singleton. The wait-for-playback
     * polling runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Set when playback is requested and cleared when it stops. It is volatile because
     * playPodcastEpisode spins on it while the player error callback can clear it from another
     * thread.
     */
    private volatile boolean playbackPending = false;
    private boolean playbackStarted;
    /**
     * Input list of test rows on external storage. At the end of a pass closeTestFiles replaces it
     * with the temp file holding the new verdicts.
     */
    private File stationsFile;
    private File stationsTempFile;
    /**
     * Reader over the stations file, advanced row by row by the test code.
     */
    private BufferedReader resultReader;
    /**
     * Writer for the temp results file, which receives one line per row as verdicts are made.
     */
    private OutputStreamWriter resultWriter;
    /**
     * Number of completed passes over the stations file. Verification stops rerunning once it
     * reaches four.
     */
    private int verifyPassCount;
    /**
     * False during the first pass. Once set, later passes skip rows that did not fail and copy
     * them straight to the output.
     */
    private boolean verifyFinished;
    /**
     * Current test row split on tabs. Index 0 is the URL, index 1 the SUCCESS or FAILED verdict
     * and index 2 the measured level.
     */
    private String[] lastResult;
    /**
     * Polls every 500 ms until the test zone has pending playback, then starts recording and
     * judges the row 40 seconds later. No timeout applies, so the poll continues until resetAll or
     * resetPlaybackState removes it.
     */
    private Runnable waitForPlaybackRunnable = new Runnable() {
        @Override
        public void run() {
            boolean hasPending = PlayerFacade.getInstance().hasPending(playbackSession);
            if (hasPending) {
                startRecorder();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        finishAutomatedTest(playbackSession);
                        testTimer = null;
                    }
                };
                testTimer = new Timer();
                testTimer.schedule(task, 40000);
            } else {
                handler.postDelayed(waitForPlaybackRunnable, 500);
            }
        }
    };

    /**
     * Plain HTTP connection with 10 second connect and read timeouts. Automatic redirects are off,
     * so callers read a single 301/302 Location themselves and follow at most one hop.
     */
    private HttpURLConnection openHttpConnection(String urlText) throws IOException {
        URL url = new URL(urlText);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(10 * 1000);
        conn.setInstanceFollowRedirects(false);
        return conn;
    }

    /**
     * Same settings as openHttpConnection, plus a fresh TLS context that uses
     * ValidatingTrustManager and the platform's default hostname verifier.
     */
    private HttpsURLConnection openHttpsConnection(String urlText) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
        URL url = new URL(urlText);
        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(10 * 1000);
        conn.setInstanceFollowRedirects(false);
        conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new ValidatingTrustManager()}, null);
        conn.setSSLSocketFactory(context.getSocketFactory());
        return conn;
    }

    /**
     * Holder idiom: the JVM creates the instance when this class is first initialized, which
     * happens on the first getInstance call.
     */
    private static abstract class SingletonHolder {
        private static final GarraBexBralavioSingleton instance = new GarraBexBralavioSingleton();
    }

    static synchronized GarraBexBralavioSingleton getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Opens the microphone at 44100 Hz stereo 16-bit with four times the minimum buffer and starts
     * measureAudioLevel on its own thread. If the recorder does not initialize or refuses to
     * start, averageLevel is zero, so the row fails the threshold of 26.
     */
    private void startRecorder() {
        int sampleRate = 44100;

        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4);

        if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
            try {
                recorder.startRecording();
                // The flag must be set before the thread starts, or measureAudioLevel would see
                // false and exit right away.
                recording = true;

                recordThread = new Thread(new Runnable() {
                    public void run() {
                        measureAudioLevel();
                    }
                }, "AudioRecorder Thread");
                recordThread.start();
            } catch (IllegalStateException e) {
                // Silently pass this error
                averageLevel = 0;
            }
        } else {
            averageLevel = 0;
        }
    }

    /**
     * Starts a fixed-rate task that runs at once and then every 30 seconds, and sends the player
     * fresh song info whenever the station's media id changes. A second call does nothing while
     * the timer exists.
     */
    private void startStationPolling() {
        if (pollTimer == null) {
            pollTimer = new Timer();
            pollTimer.scheduleAtFixedRate(new TimerTask() {
                public void run() {
                    String stationMediaId;
                    String songURI;
                    BralavioPlaybackInfo currentStationInfo;

                    PlayerFacade facade = PlayerFacade.getInstance();
                    if (getCurrentStation() != null) {
                        TrackItem currentStation = getCurrentStation();

                        currentStationInfo = getCurrentStationInfo();
                        BralavioPlaybackInfo newStationInfo = findStationInfo(currentStation);
                        // Nothing changes when both lookups give the same media id, or when both
                        // give nothing; every other case pushes new song info.
                        if (currentStationInfo != null && newStationInfo != null && currentStationInfo.getMediaId().equals(newStationInfo.getMediaId())) {
                            return;
                        } else if (currentStationInfo == null && newStationInfo == null) {
                            return;
                        }
                        if (newStationInfo != null) {
                            stationMediaId = newStationInfo.getMediaId();
                        } else {
                            // When the station info is gone, the song info carries an empty media
                            // id.
                            stationMediaId = "";
                        }
                        setCurrentStationInfo(newStationInfo);
                        // The zone's current source URI decides whether song info is sent: only
                        // the listed streaming schemes go on, and HTTP(S) ones must parse as URLs.
                        songURI = facade.getCurrentSource(playbackSession).getSongURI();
                        if (songURI == null) {
                            return;
                        }

                        if (songURI.startsWith("mms://") || songURI.startsWith("http://") || songURI.startsWith("https://") || songURI.startsWith("mmsh://") || songURI.startsWith("rtsp://")) {
                            if (songURI.startsWith("http://") || songURI.startsWith("https://")) {
                                try {
                                    URL url = new URL(songURI);
                                    songURI = url.toExternalForm();
                                } catch (MalformedURLException badurl) {
                                    return;
                                }
                            }

                            SongInfo songInfo;
                            // The station image is preferred, and the fallback image is used when
                            // it is null.
                            if (currentStation.getImageUrl() != null) {
                                songInfo = new SongInfo(facade.getCurrentSource(playbackSession).getSongURI(), currentStation.getName(), songURI, "", currentStation.getName(), currentStation.getName(), stationMediaId, currentStation.getImageUrl());
                            } else {
                                songInfo = new SongInfo(facade.getCurrentSource(playbackSession).getSongURI(), currentStation.getName(), songURI, "", currentStation.getName(), currentStation.getName(), stationMediaId, currentStation.getFallbackImageUrl());
                            }

                            facade.sendCommand(playbackSession, 9932694, songInfo, playerType);
                        }
                    }
                }
            }, 0, 30000);
        }
    }

    /**
     * Stops the measuring thread before stopping the recorder. Joining first ensures no read is in
     * progress when stop and release run. When stop throws, the recorder is released at once and
     * the readiness wait is skipped.
     */
    private void stopRecorder() {
        if (recorder != null) {
            recording = false;
            if (recordThread != null) {
                try {
                    recordThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                // When stop throws, the recorder is released and dropped.
                recorder.release();
                recorder = null;
                recordThread = null;
                return;
            }

            // Wait up to a minute for the recorder to report an initialized state before releasing it
            recorderReady = false;
            Timer timer = null;
            // Loops without sleeping until the recorder reports STATE_INITIALIZED or the one-shot
            // timer sets the flag after 60 seconds. The timer is created once, on the first turn.
            while (!recorderReady) {
                if (timer == null) {
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            recorderReady = true;
                        }
                    };

                    timer = new Timer();
                    timer.schedule(task, 60000);
                }

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                    timer.cancel();
                    recorderReady = true;
                }
            }

            recorder.release();
            recorder = null;
            recordThread = null;
        }
    }

    /**
     * Ends the recording and judges the row. For example, a smoothed level of 30 is reported as
     * SUCCESS and 12 as FAILED.
     */
    private void finishAutomatedTest(ZoneId zoneId) {
        stopRecorder();
        if (averageLevel >= 26) {
            reportSuccess(averageLevel, zoneId);
        } else {
            reportFailure(averageLevel, zoneId);
        }
    }

    /**
     * Idempotent: the timer is cancelled and cleared only when one exists.
     */
    private void cancelStationPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    /**
     * Writes "SUCCESS" and the level into the current row, appends it to the results file and
     * starts the next verification step. The lock keeps this from interleaving with a failure
     * report for the same row.
     */
    private void reportSuccess(int level, ZoneId zoneId) {
        synchronized (lock) {
            lastResult[1] = "SUCCESS";
            lastResult[2] = "" + level;
            writeResultLine();
            runTestVerification(zoneId);
        }
    }

    /**
     * Builds and loads the store on first use from context, so initialize must have set context
     * before any resume position is read or saved.
     */
    private PlayerFactory getResumeStore() {
        if (resumeStore == null) {
            resumeStore = new PlayerFactory(context);
            resumeStore.load();
        }
        return resumeStore;
    }

    /**
     * Appends the current row as three tab-separated columns and flushes, so every verdict reaches
     * the file at once. Does nothing when no results file is open.
     */
    private void writeResultLine() {
        if (resultWriter != null) {
            try {
                resultWriter.write(lastResult[0] + "\t" + lastResult[1] + "\t" + lastResult[2] + "\n");
                resultWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the browse list and returns the first BralavioSearchUrls entry, or null if there is
     * none.
     */
    private BralavioSearchUrls findTopLevelDirectory() throws BralavioException {
        List topLevelItems = BralavioRequests.fetchBrowseItems(bralavioApi);
        for (Object object : topLevelItems) {
            if (object instanceof BralavioSearchUrls) {
                return (BralavioSearchUrls) object;
            }
        }
        return null;
    }

    /**
     * Returns null when the request throws BralavioException, so the poll and playStation treat a
     * failed lookup the same as a station with no info.
     */
    private BralavioPlaybackInfo findStationInfo(TrackItem station) {
        BralavioPlaybackInfo bralavioStationInfo = null;

        try {
            bralavioStationInfo = BralavioRequests.fetchStationInfo(bralavioApi, station);
        } catch (BralavioException e) {
        }

        return bralavioStationInfo;
    }

    /**
     * Returns the controller's MAC address with the colons removed, for example "00:11:22" becomes
     * "001122".
     */
    private String getDeviceMacAddress() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(logPrefix);
        stringBuilder.append("obtainDevicesMacAddress() ");
        stringBuilder.append("no account? ");
        stringBuilder.append(" ");
        stringBuilder.append(GarraBexController.getInstance().getMacAddress().replaceAll(":", ""));
        return GarraBexController.getInstance().getMacAddress().replaceAll(":", "");
    }

    /**
     * Hashes the colon-free MAC address as UTF-8 with SHA-1 and hex-encodes the 20-byte digest
     * into 40 uppercase characters. If hashing throws, sha1hash stays null when it is passed to
     * toHexString.
     */
    private String computeHashedMacAddress() {
        byte sha1hash[] = null;

        try {
            String macAddress = getDeviceMacAddress();

            if (macAddress != null) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(macAddress.getBytes("UTF-8"));
                sha1hash = md.digest();
            }
        } catch (Exception e) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("an exception occurred.. ");
            stringBuilder.append("exception = ");
            stringBuilder.append(e);
        }

        return toHexString(sha1hash);
    }

    private void parseRtspPlaylist(String songUri) {
        if (streamUrls == null) {
            streamUrls = new Vector();
        } else {
            streamUrls.removeAllElements();
        }

        try {
            URL url = new URL(songUri);

            HttpURLConnection httpCon;
            if (songUri.startsWith("https://")) {
                httpCon = openHttpsConnection(songUri);
            } else {
                httpCon = openHttpConnection(songUri);
            }

            // At most one redirect hop is followed; the Location value is resolved against the
            // requested URL, so relative locations work.
            if (httpCon.getResponseCode() == 301 || httpCon.getResponseCode() == 302) {
                if (httpCon.getHeaderField("Location") != null || StringUtils.hasText(httpCon.getHeaderField("Location"))) {
                    url = new URL(url, httpCon.getHeaderField("Location"));
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(logPrefix);
                    stringBuilder.append(url.toExternalForm());

                    if (url.toString().startsWith("https://")) {
                        httpCon = openHttpsConnection(url.toString());
                    } else {
                        httpCon = openHttpConnection(url.toString());
                    }
                }
            }

            String charSet = getCharset(httpCon);
            InputStreamReader streamReader = new InputStreamReader(httpCon.getInputStream(), charSet);
            StringBuilder builder = new StringBuilder();
            char[] buf = new char[1024];

            int length = 0;
            while (length != -1) {
                length = streamReader.read(buf);
                if (length != -1) {
                    builder.append(buf, 0, length);
                }

                // A body over 100 KiB of characters ends the method with the queue left empty.
                if (builder.length() > 100 * 1024) {
                    streamReader.close();
                    return;
                }
            }

            String asxText = builder.toString();
            if (asxText != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(asxText.getBytes()), charSet));
                String newline = reader.readLine();
                while (newline != null) {
                    if (newline.startsWith("rtsp://")) {
                        streamUrls.add(newline);
                    }
                    newline = reader.readLine();
                }
                reader.close();
            }

            streamReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseReferenceFile(String referenceText, String charSet) throws IOException {
        BufferedReader reader = null;
        reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(referenceText.getBytes()), charSet));
        String newline = reader.readLine();
        while (newline != null) {
            String lowerCaseLine = newline.toLowerCase(Locale.getDefault());
            if (lowerCaseLine.startsWith("ref1=")) {
                // The URL is cut after the first '=', so an '=' inside the URL's query string is
                // kept.
                int index = newline.indexOf('=');
                String newSongUri = newline.substring(index + 1);
                if (newSongUri.startsWith("http://")) {
                    newSongUri = newSongUri.replace("http://", "mmsh://");
                }
                streamUrls.add(newSongUri);
            }
            newline = reader.readLine();
        }
        reader.close();
    }

    /**
     * Refills streamUrls from a playlist answer in one of three forms: ASX XML when the body
     * contains "<asx", a reference file when it starts with "[reference]", otherwise a plain list
     * of URLs. Bodies larger than 100 KiB of characters and any thrown exception leave the queue
     * as far as it got.
     */
    private void parseAsxPlaylist(String songUri) {
        if (streamUrls == null) {
            streamUrls = new Vector();
        } else {
            streamUrls.removeAllElements();
        }

        try {
            URL url = new URL(songUri);
            HttpURLConnection httpCon;
            if (songUri.startsWith("https://")) {
                httpCon = openHttpsConnection(songUri);
            } else {
                httpCon = openHttpConnection(songUri);
            }

            if (httpCon.getResponseCode() == 301 || httpCon.getResponseCode() == 302) {
                if (httpCon.getHeaderField("Location") != null || StringUtils.hasText(httpCon.getHeaderField("Location"))) {
                    url = new URL(url, httpCon.getHeaderField("Location"));
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(logPrefix);
                    stringBuilder.append(url.toExternalForm());

                    if (url.toString().startsWith("https://")) {
                        httpCon = openHttpsConnection(url.toString());
                    } else {
                        httpCon = openHttpConnection(url.toString());
                    }
                }
            }

            String charSet = getCharset(httpCon);
            InputStreamReader streamReader = new InputStreamReader(httpCon.getInputStream(), charSet);
            StringBuilder builder = new StringBuilder();
            char[] buf = new char[1024];

            int length = 0;
            while (length != -1) {
                length = streamReader.read(buf);
                if (length != -1) {
                    builder.append(buf, 0, length);
                }

                if (builder.length() > 100 * 1024) {
                    streamReader.close();
                    return;
                }
            }

            String asxText = builder.toString();
            if (asxText != null) {
                if (asxText.toLowerCase(Locale.getDefault()).contains("<asx")) {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser xpp = factory.newPullParser();

                    // The network stream was fully read into asxText, so the parser reads a fresh
                    // in-memory stream decoded with the same charset.
                    streamReader.close();
                    streamReader = new InputStreamReader(new ByteArrayInputStream(asxText.getBytes()), charSet);
                    xpp.setInput(streamReader);

                    int eventType = xpp.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            if (xpp.getName().equalsIgnoreCase("ENTRY")) {
                                // A parse error inside an entry is skipped and reading goes on with the next tag
                                while (true) {
                                    try {
                                        while (true) {
                                            // nextTag yields START_TAG or END_TAG. A closing tag
                                            // other than ENTRY, such as the end of REF, just
                                            // continues the scan.
                                            if (xpp.nextTag() != XmlPullParser.END_TAG) {
                                                String entryName = xpp.getName();
                                                if (entryName.equalsIgnoreCase("TITLE")) {
                                                    // We have found the title info inside the entry of the asx file
                                                    // It is currently not used
                                                    xpp.nextText();
                                                    continue;
                                                }

                                                if (entryName.equalsIgnoreCase("REF")) {
                                                    String songUrl = null;
                                                    String attributeName;
                                                    boolean bUseOldDetection = true;
                                                    for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                                        attributeName = xpp.getAttributeName(i);
                                                        if (attributeName.equalsIgnoreCase("HREF")) {
                                                            songUrl = xpp.getAttributeValue(i);
                                                            if (songUrl.startsWith("mms://")) {
                                                                streamUrls.add(songUrl);
                                                                bUseOldDetection = false;
                                                            }
                                                        }
                                                    }

                                                    if (bUseOldDetection) {
                                                        if (songUrl != null) {
                                                            if (songUrl.startsWith("http://")) {
                                                                // the replaced url is not used
                                                                songUrl.replace("http://", "mmsh://");
                                                            }
                                                        }
                                                    }
                                                }
                                                continue;
                                            }

                                            if (xpp.getName().equalsIgnoreCase("ENTRY")) {
                                                break;
                                            }
                                        }
                                        break;
                                    } catch (Exception e) {
                                        if (xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        eventType = xpp.next();
                    }
                } else if (asxText.toLowerCase(Locale.getDefault()).startsWith("[reference]")) {
                    parseReferenceFile(asxText, charSet);
                } else {
                    // A plain list of stream urls, one per line
                    BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(asxText.getBytes()), charSet));
                    String newline = reader.readLine();
                    while (newline != null) {
                        if (newline.startsWith("http://")) {
                            newline = newline.replace("http://", "mmsh://");
                        }
                        if (newline.startsWith("mms")) {
                            streamUrls.add(newline);
                        }
                        newline = reader.readLine();
                    }
                    reader.close();
                }
            }

            streamReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Parse and extract the stream urls from reference playlist type
     * reference playlist example
     * [Reference]
     * Ref1=stream_uri
     * Ref2=stream_url
     * Ref3=stream_uri
     * @param songUri
     **/
    private void parseReferencePlaylist(String songUri) {
        if (streamUrls == null) {
            streamUrls = new Vector();
        } else {
            streamUrls.removeAllElements();
        }

        try {
            URL url = new URL(songUri);
            HttpURLConnection httpCon;
            if (songUri.startsWith("https://")) {
                httpCon = openHttpsConnection(songUri);
            } else {
                httpCon = openHttpConnection(songUri);
            }

            if (httpCon.getResponseCode() == 301 || httpCon.getResponseCode() == 302) {
                if (httpCon.getHeaderField("Location") != null || StringUtils.hasText(httpCon.getHeaderField("Location"))) {
                    url = new URL(url, httpCon.getHeaderField("Location"));
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(logPrefix);
                    stringBuilder.append(url.toExternalForm());

                    if (url.toString().startsWith("https://")) {
                        httpCon = openHttpsConnection(url.toString());
                    } else {
                        httpCon = openHttpConnection(url.toString());
                    }
                }
            }

            String charSet = getCharset(httpCon);
            InputStreamReader streamReader = new InputStreamReader(httpCon.getInputStream(), charSet);
            StringBuilder builder = new StringBuilder();
            char[] buf = new char[1024];

            int length = 0;
            while (length != -1) {
                length = streamReader.read(buf);
                if (length != -1) {
                    builder.append(buf, 0, length);
                }

                if (builder.length() > 100 * 1024) {
                    streamReader.close();
                    return;
                }
            }

            String asxText = builder.toString();
            if (asxText != null) {
                // A body that does not start with "[reference]", ignoring case, leaves the queue
                // empty, so the caller plays the original URL.
                if (asxText.toLowerCase(Locale.getDefault()).startsWith("[reference]")) {
                    parseReferenceFile(asxText, charSet);
                }
            }

            streamReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the test zone as playing, then resolves and plays the URL on a new thread so the
     * network probe stays off the calling thread. Every failure path reports level -1 for the row.
     */
    private void playTestUrl(String songUri, ZoneId zoneId) {
        setPlaying(true, zoneId);

        final String url = songUri;
        Thread playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean abortPlayback = false;
                // Use a queued stream url when there is more than one, else detect the playlist type first
                String playbackUrl = url;
                int streamUrlCount = getStreamUrlCount();
                // With several queued stream URLs left from an earlier expansion, the next one is
                // played without probing again.
                if (streamUrlCount > 1) {
                    playbackUrl = (String) streamUrls.remove(0);
                } else {
                    // A single leftover URL replaces the row URL and is then probed and expanded
                    // like a fresh one.
                    if (getStreamUrlCount() == 1) {
                        playbackUrl = (String) streamUrls.remove(0);
                    }
                    int contentType = detectContentType(playbackUrl);
                    if (contentType > 0) {
                        parseStreamUrls(playbackUrl, contentType);
                        if (getStreamUrlCount() != 0) {
                            // The playlist URL itself goes to the end of the queue behind the
                            // parsed streams. For example, when the playlist yields a and b, the
                            // queue becomes a, b, playlist; a is played and b and the playlist URL
                            // remain.
                            streamUrls.add(playbackUrl);
                            playbackUrl = (String) streamUrls.remove(0);
                        }
                    } else if (contentType == -1) {
                        // Error
                        abortPlayback = true;
                    }
                }

                if (!abortPlayback) {
                    PlayerFacade player = PlayerFacade.getInstance();

                    PlaybackError ret = player.playPreset(playbackUrl, "Automated Testing", "bralaVio", null, null, MediaSource.BRALAVIO_AUTOMATED_TEST, zoneId);

                    // Any earlier wait poll is removed before a new one is posted, so a single
                    // poll chain runs per test URL.
                    if(ret == PlaybackError.NO_ERROR) {
                        handler.removeCallbacks(waitForPlaybackRunnable);
                        handler.postDelayed(waitForPlaybackRunnable, 500);
                    } else {
                        // The specific format error only feeds the message text; the row is
                        // reported as a failure with level -1 whatever the cause.
                        String error = "File_Format_Error_Generic";
                        switch(ret)
                        {
                            case UNKNOWN_FILE_FORMAT:
                                error = "File_Format_Error_Unknown";
                                break;
                            case UNSUPPORTED_FILE_FORMAT:
                                error = "File_Format_Error_Unsupported";
                                break;
                            case FILE_SIZE_TOO_SMALL:
                            case AUDIO_DURATION_TOO_SHORT:
                                error = "File_Format_Error_Too_Short";
                                break;
                            case SAMPLE_RATE_NOT_SUPPORTED:
                                error = "File_Format_Error_Sample_Rate";
                                break;
                            case BIT_DEPTH_NOT_SUPPORTED:
                                error = "File_Format_Error_Bit_Depth";
                                break;
                            case NUMBER_OF_CHANNELS_NOT_SUPPORTED:
                                error = "File_Format_Error_Channels";
                                break;
                            case ERROR_IN_CHECKTYPE:
                                break;
                            case INVALID_URL:
                                break;
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("BRALAVIO track error ");
                        stringBuilder.append(error);
                        reportFailure(-1, zoneId);
                    }
                } else {
                    reportFailure(-1, zoneId);
                }
            }
        });
        playThread.start();
    }

    /**
     * Runs on the recorder thread until recording turns false. For each buffer it takes the mean
     * absolute value of its bufferSize/2 samples and averages that with the previous level. For
     * example, a previous level of 40 and a buffer mean of 20 give (40+20)/2 = 30, so each older
     * buffer's weight halves with every new one.
     */
    private void measureAudioLevel() {
        long sampleSum;
        byte[] buff = new byte[bufferSize];
        byte[] sample = new byte[2];
        int value;
        int count = buff.length / 2;
        averageLevel = 0;

        while (recording) {
            int noteRead = recorder.read(buff, 0, bufferSize);
            if (noteRead != AudioRecord.ERROR_INVALID_OPERATION) {
                sampleSum = 0;
                // Steps through the buffer two bytes at a time, treating each pair as one
                // little-endian 16-bit sample; stereo channels are mixed into the same sum.
                for (int i = 0; i < buff.length; i += 2) {
                    sample[0] = buff[i];
                    sample[1] = buff[i + 1];
                    sampleSum += toAbsoluteSample(sample);
                }
                averageLevel += (sampleSum / count);
                averageLevel /= 2;
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Average Value ");
        stringBuilder.append(averageLevel);
    }

    /**
     * Replaces favoritesCache with a clone of the list and records bookmark URLs for ids not yet
     * in favoriteUrls. The argument must be an ArrayList because of the cast. Entries of other
     * types are ignored, and ids already present keep their first URL, so the remove methods clear
     * the map first.
     */
    private void cacheFavorites(List favorites) {
        favoritesCache = (ArrayList) ((ArrayList) favorites).clone();

        for (int i = 0; i < favorites.size(); i++) {
            Object favorite = favorites.get(i);
            if (favorite instanceof TrackItem) {
                if (favoriteUrls.get(((TrackItem) favorite).getStationId()) == null) {
                    favoriteUrls.put(((TrackItem) favorite).getStationId(), ((TrackItem) favorite).getBookmarkUrl());
                }
            } else if (favorite instanceof StationItem) {
                if (favoriteUrls.get(((StationItem) favorite).getShowId()) == null) {
                    favoriteUrls.put(((StationItem) favorite).getShowId(), ((StationItem) favorite).getBookmarkUrl());
                }
            }
        }
    }

    /**
     * Sets player status
     * @return  always true
     */
    private boolean setPlaying(boolean state, ZoneId zoneId) {
        return setPlayingReportingError(state, zoneId, false);
    }

    /**
     * Stopping clears the pending flag, sends command 9932679 to the zone and then applies
     * source-specific cleanup. With reportError set, the current podcast episode or radio station
     * is dropped and a playback error is reported. Starting marks playback pending and registers
     * this object as the zone's listener. The result is always true.
     */
    private boolean setPlayingReportingError(boolean state, ZoneId zoneId, boolean reportError) {
        if (state == false) {
            playbackPending = false;
            PlayerFacade.getInstance().sendCommand(zoneId, 9932679);

            if (getPlayerType() == MediaSource.BRALAVIO_PODCAST) {
                stopPodcastPlayback(zoneId);

                // On a player error the current episode is dropped and the error is reported
                if (reportError) {
                    currentEpisode = null;
                    ErrorReporter.getInstance().report(ErrorCode.GARRABEX_PLAYBACK_ERROR, zoneId);
                }
            } else if (getPlayerType() == MediaSource.BRALAVIO_RADIO) {
                // On a player error the current station is dropped and the error is reported
                if (reportError) {
                    currentStation = null;
                    ErrorReporter.getInstance().report(ErrorCode.GARRABEX_PLAYBACK_ERROR, zoneId);
                }
            } else if (getPlayerType() == MediaSource.BRALAVIO_AUTOMATED_TEST) {
                // An early stop of test playback cancels the 40 second timer. The row is then
                // judged on the level so far when recording had started, or reported as failed
                // with level 0 when the zone has nothing pending.
                if (testTimer != null) {
                    testTimer.cancel();
                    testTimer = null;
                }

                if (recording) {
                    finishAutomatedTest(zoneId);
                } else {
                    if (PlayerFacade.getInstance().hasPending(zoneId) == false) {
                        reportFailure(0, zoneId);
                    }
                }
            }
        } else {
            playbackPending = true;

            // Register as zone listener for this zone
            PlayerFacade.getInstance().setZoneListener(this, zoneId);
        }
        return true;
    }

    /**
     * Ends the test run: the callback hears onFailure, the playback poll is removed, command
     * 9932679 goes to the playback zone or the default zone, and resetPlaybackState closes the
     * result files.
     */
    private void resetAll() {
        // The callback hears when the tests stop before playback and files are torn down.
        if (testCallback != null) {
            testCallback.onFailure();
        }

        if (waitForPlaybackRunnable != null) {
            handler.removeCallbacks(waitForPlaybackRunnable);
        }

        PlayerFacade.getInstance().sendCommand(playbackSession != null ? playbackSession : GarraBexController.getInstance().getDefaultZoneId(), 9932679);
        resetPlaybackState();
    }


    /**
     * Asks PlayerFacade to prepare the zone with this object before playUrl runs, in both play
     * paths.
     */
    private void markPlaybackStarting(ZoneId zoneId)
    {
        PlayerFacade.getInstance().prepareZone(this, zoneId);
    }

    /**
     * Expects a non-null array and encodes each byte as two uppercase hex digits, high nibble
     * first. For example the byte 0x3C becomes "3C" and a 20-byte digest becomes 40 characters.
     */
    private String toHexString(byte[] buf) {
        char[] HEX_DIGITS = {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'A', 'B', 'C', 'D', 'E', 'F'
        };
        char[] chars = new char[2 * buf.length];
        for (int i = 0; i < buf.length; ++i) {
            chars[2 * i] = HEX_DIGITS[(buf[i] & 0xF0) >>> 4];
            chars[2 * i + 1] = HEX_DIGITS[buf[i] & 0x0F];
        }
        return new String(chars);
    }

    /**
     * Stores the position under the current episode's id only when both an episode and a podcast
     * are current. It returns false otherwise, and the store's result when it saves.
     */
    private boolean saveResumePosition(int timeInSec) {
        boolean savedResumePosition = false;
        if (getCurrentEpisode() != null && getCurrentPodcast() != null) {
            savedResumePosition = getResumeStore().savePosition(getCurrentEpisode().getId(), timeInSec);
        }
        return savedResumePosition;
    }

    /**
     * Plays a preset with all fields null for the current player type, then clears the zone's
     * playback.
     */
    private void stopPodcastPlayback(ZoneId zoneId) {
        PlayerFacade.getInstance().playPreset(null, null, null, null, null, playerType, zoneId);
        PlayerFacade.getInstance().clearPlayback(zoneId);
    }

    private void setPlayerType(MediaSource type) {
        playerType = type;
    }

    // Combines a little-endian 16 bit sample and returns its magnitude
    private int toAbsoluteSample(byte[] s) {
        int retVal;
        // The high byte keeps its sign through the shift. For example bytes 0x34, 0x12 give 0x1234
        // = 4660, and bytes 0x00, 0xFF give -256, whose magnitude is 256.
        retVal = s[1] << 8;
        retVal |= s[0] & 0xFF;
        if (retVal < 0) {
            retVal *= -1;
        }
        return retVal;
    }

    /**
     * Closes both test streams and then replaces the stations file with the temp results file by
     * deleting one and renaming the other. The next pass therefore reads the verdicts just
     * written, and the File fields are rebuilt for the same two paths.
     */
    private void closeTestFiles() {
        if (resultWriter != null) {
            try {
                resultWriter.close();
                resultWriter = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (resultReader != null) {
            try {
                resultReader.close();
                resultReader = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (stationsFile != null && stationsTempFile != null) {
            // The reader and writer must be closed before the delete and rename, which is why
            // those steps come last.
            stationsFile.delete();
            stationsTempFile.renameTo(stationsFile);

            stationsFile = new File(Environment.getExternalStorageDirectory().getPath() + "/.solrovia/", "bralaVio_test_stations.txt");
            stationsTempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/.solrovia/", "bralaVio_test_stations_temp.txt");
        }
    }

    /**
     * Writes "FAILED" and the level into the current row, appends it to the results file and
     * starts the next verification step. A level of -1 marks a row that could not be played at
     * all.
     */
    private void reportFailure(int level, ZoneId zoneId) {
        synchronized (lock) {
            lastResult[1] = "FAILED";
            lastResult[2] = "" + level;
            writeResultLine();
            runTestVerification(zoneId);
        }
    }

    /**
     * Switches the player type to the test source and adopts the given array as the current row.
     * Later verdicts overwrite columns 1 and 2 in place.
     */
    private void startAutomatedTest(String[] lastResult) {
        setPlayerType(MediaSource.BRALAVIO_AUTOMATED_TEST);
        this.lastResult = lastResult;
    }

    /**
     * Looks up the Favorites list request only while none is known, loading and caching its
     * contents when found. It returns null when the browse list has no entry named Favorites, in
     * which case each later call fetches the browse list again.
     */
    private BralavioListRequest getFavoritesDirectory() throws BralavioException {
        if (favoritesDirectory == null) {
            List topLevelItems = BralavioRequests.fetchBrowseItems(bralavioApi);
            for (Object object : topLevelItems) {
                if (object instanceof BralavioListRequest) {
                    BralavioListRequest bralavioListRequest = (BralavioListRequest) object;
                    if (bralavioListRequest.getName() != null && bralavioListRequest.getName().equalsIgnoreCase("Favorites")) {
                        favoritesDirectory = bralavioListRequest;
                        loadFavoritesDirectory(bralavioListRequest, true);
                    }
                }
            }
        }
        return favoritesDirectory;
    }

    /**
     * Records the station as current and remembers the zone. A non-null station also sets the
     * radio player type and starts playback when none is pending. Station info is fetched only for
     * stations with an id, and a null station clears the current station but keeps the previous
     * info and player type.
     */
    protected void startRadio(TrackItem station, ZoneId zoneId) {
        if (station != null && station.getStationId() != null) {
            setCurrentStationInfo(findStationInfo(station));
        }
        currentStation = station;

        playbackSession = zoneId;  // Keep the zone used for playback
        if(null != station) {
            setPlayerType(MediaSource.BRALAVIO_RADIO);
            if(!playbackPending) {
                setPlaying(true, zoneId);
            }
        }
    }

    @Override
    public boolean requestPlay(MediaSource source, boolean isLocalDevice, ZoneId zoneId) {
        boolean handled = false;
        if(playerType == MediaSource.BRALAVIO_PODCAST) {
            Boolean test = (Boolean) PlayerFacade.getInstance().dispatchCommand(391809, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneId);
            if(false == test)
            {
                final int SKIP_BACK_SECONDS = 10;
                int targetPosition = PlayerFacade.getInstance().getCount(zoneId) - SKIP_BACK_SECONDS;
                if(targetPosition > 0)
                {
                    PlayerFacade.getInstance().setZoneVolume(targetPosition,zoneId);
                }
                else
                {
                    PlayerFacade.getInstance().setZoneVolume(0,zoneId);
                }
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Sends command 3917400 carrying this object to the zone. playUrl does this before every
     * playback attempt, and initialize does it for the default zone.
     */
    protected void registerPlayback(ZoneId zoneId)
    {
        PlayerFacade.getInstance().sendCommand(zoneId, 3917400, this);
    }

    @Override
    public void release() {
        try {
            cancelStationPolling();
            PlayerFacade playerFacade = PlayerFacade.getInstance();
            if (playbackSession != null && (playerFacade.hasPending(playbackSession) || playerFacade.isBusy(playbackSession)) && playerFacade.getSource(playbackSession) == MediaSource.BRALAVIO_PODCAST) {
                saveResumePosition(playerFacade.getCount(playbackSession));
            }
        } catch (Exception error) {
            error.printStackTrace();
        }

        mainHandler.post(new Runnable() {

            public void run() {
                if (completionListener != null) {
                    completionListener.release();
                    completionListener = null;
                }
            }
        });
        System.gc();
    }

    /**
     * Validates and normalizes the URL, resolves it to a stream URL and asks the player to play
     * it, all under the lock. It returns INVALID_URL for null, unsupported schemes or malformed
     * HTTP URLs, ERROR_IN_CHECKTYPE when the probe hit a network error, otherwise the player's
     * result.
     */
    PlaybackError playUrl(String songUri, String channelName, String detail, String category, String logoUri, String playlistUri, MediaSource sourceType, String presetExtra, ZoneId zoneId) {
        PlaybackError retVal = PlaybackError.NO_ERROR;
        synchronized (lock) {
            if (songUri != null) {
                // Registration happens before the scheme check, so even a rejected URL registers
                // the zone.
                registerPlayback(zoneId);

                // Only these schemes can be played
                if ((songUri.startsWith("mms://") == true) || (songUri.startsWith("http://") == true) || (songUri.startsWith("https://") == true)
                        || (songUri.startsWith("mmsh://") == true) || (songUri.startsWith("rtsp://") == true)) {
                    String songURI = songUri;  // The normalized item url, passed along with the stream url that gets played
                    boolean abortPlayback = false;
                    // Only HTTP(S) URLs are normalized through java.net.URL. A malformed one
                    // returns INVALID_URL at once, and the synchronized block still releases the
                    // lock.
                    if ((songUri.startsWith("http://") == true) || songUri.startsWith("https://")) {
                        try {
                            URL url = new URL(songUri);
                            songUri = url.toExternalForm();
                            songURI = songUri;
                        } catch (MalformedURLException badurl) {
                            return PlaybackError.INVALID_URL;
                        }
                    }

                    // Play a stream url left over from a parsed playlist first
                    if (getStreamUrlCount() > 0) {
                        songUri = (String) streamUrls.remove(0);
                    } else {
                        int contentType = detectContentType(songUri);
                        if (contentType > 0) {
                            // Redirects, HLS and DASH play the redirect target when there is one
                            if ((contentType == 1) || (contentType == 6) || (contentType == 7)) {
                                if (redirectUrl != null) {
                                    songUri = redirectUrl;
                                } else {
                                    // When an HLS or DASH answer came without a redirect,
                                    // parseStreamUrls only empties the queue, so the original URL
                                    // is played as it is.
                                    parseStreamUrls(songUri, contentType);
                                    if (getStreamUrlCount() != 0) {
                                        songUri = (String)streamUrls.remove(0);
                                    }
                                }
                            } else {
                                // ASX, reference and RTSP lists are expanded, and the original URL
                                // is played when the expansion finds nothing.
                                parseStreamUrls(songUri, contentType);
                                if (getStreamUrlCount() != 0) {
                                    songUri = (String) streamUrls.remove(0);
                                }
                            }
                        } else if (contentType == -1) {
                            // Error
                            abortPlayback = true;
                            retVal = PlaybackError.ERROR_IN_CHECKTYPE;
                        }
                    }

                    if (!abortPlayback) {
                        PlayerFacade player = PlayerFacade.getInstance();

                        // The resolved stream URL is played and the normalized item URL is passed
                        // alongside it. Player errors replace the NO_ERROR result.
                        PlaybackError ret = player.playItem(songUri, channelName, songURI, null, detail, category, logoUri, playlistUri, sourceType, presetExtra, zoneId);
                        if(PlaybackError.NO_ERROR != ret)
                        {
                            retVal = ret;
                        }
                    }
                } else {
                    retVal = PlaybackError.INVALID_URL;
                }
            } else {
                retVal = PlaybackError.INVALID_URL;
            }
        }
        return retVal;
    }

    @Override
    public PlaybackResult prepare(MediaSource source, boolean isLocalDevice, ZoneId zoneId) {
        PlaybackResult ret = PlayerComponents.config;
        double topUsage = 30.0;
        if((PlayerFacade.getInstance().getCount(zoneId) + topUsage) < PlayerFacade.getInstance().getIndex(zoneId)) {
            ret = PlayerComponents.queue;
        }

        return ret;
    }

    /**
     * Goes to the network when a refresh is forced, when the list is not named Favorites or when
     * no cache exists; otherwise it returns a clone of the cached favorites. Only a non-empty
     * Favorites result refreshes the cache and the id map.
     */
    protected List loadFavoritesDirectory(BralavioListRequest bralavioListRequest, boolean bForceRefresh) throws BralavioException {
        List returnList = null;

        if ((bForceRefresh) || bralavioListRequest.getName() == null || !bralavioListRequest.getName().equalsIgnoreCase("Favorites") || favoritesCache == null) {
            returnList = BralavioRequests.fetchSearchList(bralavioApi, bralavioListRequest);
            if (returnList != null && returnList.size() > 0 && bralavioListRequest.getName() != null && bralavioListRequest.getName().equalsIgnoreCase("Favorites")) {
                cacheFavorites(returnList);
            }
        } else {
            returnList = (List) favoritesCache.clone();
        }
        return returnList;
    }

    /**
     * Starts an episode on the zone under the lock. It empties the stream queue, saves the
     * position of a podcast still playing on the old zone, and plays the episode's stream URL or,
     * when that is null, its page URL. On success it clears the current station, sets the current
     * episode and podcast, which starts the refresh timer and selects the podcast source, and then
     * seeks to any saved resume position.
     */
    PlaybackError playPodcastEpisode(StationItem podcast, BralavioEpisode episode, ZoneId zoneId) {
        PlaybackError retVal = PlaybackError.NO_ERROR;
        synchronized (lock) {
            clearStreamUrls();
            PlayerFacade playerFacade = PlayerFacade.getInstance();
            // Clearing this makes the next updateAdState call send its command again when the
            // queue state calls for it.
            adPending = false;

            if (episode == null || podcast == null) {
                return PlaybackError.INVALID_URL;
            }

            if (playbackSession != null && (playerFacade.hasPending(playbackSession) || playerFacade.isBusy(playbackSession)) && playerFacade.getSource(playbackSession) == MediaSource.BRALAVIO_PODCAST) {
                saveResumePosition(playerFacade.getCount(playbackSession));
            }

            String itemUri = episode.getStreamUrl();
            if (itemUri == null) {
                itemUri = episode.getUrl();
            }
            setPlaying(true, zoneId);
            markPlaybackStarting(zoneId);
            PlaybackError ret = playUrl(itemUri, null, podcast.getName(), episode.getCategory(), episode.getLogoUrl(), podcast.getPlaylistUrl(), MediaSource.BRALAVIO_PODCAST, buildPresetExtra(podcast, episode), zoneId);

            if (ret == PlaybackError.NO_ERROR) {
                retVal = ret;
                // Passing null records no station and only remembers the zone; the player type is
                // set by setCurrentPodcast below.
                startRadio(null, zoneId);
                setCurrentEpisode(episode);
                setCurrentPodcast(podcast, zoneId);
                setPlaybackStarted(true);
                setCurrentStationInfo(null);

                // A stored negative position or a missing one yields 0, which skips the wait and
                // the seek.
                int resumeInSeconds = getResumeSeconds(episode.getId());
                // The wait runs inside the lock, so other locked calls block until the zone
                // turns active or busy, or a player error clears the pending state. The 100 ms
                // sleep keeps it from spinning.
                if (resumeInSeconds > 0) {
                    // Wait until the zone is active or busy before seeking to the resume position
                    while (playbackPending && !playerFacade.isActive(zoneId) && !playerFacade.isBusy(zoneId)) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(logPrefix);
                    stringBuilder.append("==>>>> Before Seek ");
                    stringBuilder.append("timeInSec =  ");
                    stringBuilder.append(resumeInSeconds);

                    // The seek goes through setZoneVolume with the resume position, the same call
                    // used for the 10 back and 30 ahead jumps.
                    playerFacade.setZoneVolume(resumeInSeconds, zoneId);
                }
            } else {
                retVal = ret;
            }
        }
        return retVal;
    }

    protected List loadPodcastEpisodes(StationItem station) throws BralavioException {
        return BralavioRequests.fetchEpisodes(bralavioApi, station);
    }

    @Override
    public void onPlayerEvent(ZoneId zoneId, MediaSource source, PlayerEvent event) {
        if(source != MediaSource.BRALAVIO_RADIO) {
            cancelStationPolling();
        }
    }

    protected List loadDirectoryItems(BralavioCategory category) throws BralavioException {
        return BralavioRequests.fetchCategory(bralavioApi, category);
    }

    /**
     * Starts a radio station on the zone under the lock and starts the 30 second metadata poll
     * when playback begins. It returns INVALID_URL for a null station, otherwise playUrl's result.
     * A podcast still pending or busy on the old zone has its position saved first.
     */
    PlaybackError playStation(TrackItem station, ZoneId zoneId) {
        PlaybackError retVal = PlaybackError.NO_ERROR;
        synchronized (lock) {
            clearStreamUrls();
            if (station != null) {
                PlayerFacade playerFacade = PlayerFacade.getInstance();
                if (playbackSession != null && (playerFacade.hasPending(playbackSession) || playerFacade.isBusy(playbackSession)) && playerFacade.getSource(playbackSession) == MediaSource.BRALAVIO_PODCAST) {
                    saveResumePosition(playerFacade.getCount(zoneId));
                }

                // Prefer the station's playlist location when it has one
                String itemUri = StringUtils.isNotEmpty(station.getPlaylistUrl()) ? station.getPlaylistUrl() : station.getStreamUrl();

                markPlaybackStarting(zoneId);

                BralavioPlaybackInfo info = findStationInfo(station);
                // The station info lookup runs before playing, and a missing result turns into an
                // empty media id.
                String songId = (info != null) ? info.getMediaId() : "";
                PlaybackError ret = playUrl(itemUri, station.getName(), station.getName(), station.getCategory(), songId, station.getImageUrl() != null ? station.getImageUrl() : station.getFallbackImageUrl(), MediaSource.BRALAVIO_RADIO, buildPresetExtra(station, null), zoneId);
                if (ret == PlaybackError.NO_ERROR) {
                    retVal = ret;
                    setPlaybackStarted(true);
                    startRadio(station, zoneId);
                    setCurrentEpisode(null);
                    setCurrentPodcast(null, zoneId);

                    startStationPolling();
                } else {
                    retVal = ret;
                }
            } else {
                retVal = PlaybackError.INVALID_URL;
            }
        }
        return retVal;
    }

    // Radio replays the current station, a podcast skips 30 seconds ahead or stops at the end
    @Override
    public boolean requestPause(MediaSource source, boolean isLocalDevice, ZoneId zoneId) {
        // For radio, replays the station's playlist URL, or its stream URL when there is no
        // playlist, and returns true when playUrl succeeds.
        if (source == MediaSource.BRALAVIO_RADIO) {
            TrackItem station = getCurrentStation();
            if (station != null && playUrl(station.getPlaylistUrl() != null ? station.getPlaylistUrl() : station.getStreamUrl(), null, station.getName(), station.getCategory(), station.getLogoUrl(), station.getStreamUrl(), MediaSource.BRALAVIO_RADIO, buildPresetExtra(station, null), zoneId) == PlaybackError.NO_ERROR) {
                setPlaybackStarted(true);
                return true;
            }
        } else if (source == MediaSource.BRALAVIO_PODCAST) {
            // For podcasts, when command 391809 answers false, seeks 30 ahead if that stays before
            // the duration. For example count 100 with index 200 seeks to 130, while count 100
            // with index 120 runs updateAdState and stops. Any other podcast outcome ends with
            // playback stopped and returns false.
            Boolean test = (Boolean) PlayerFacade.getInstance().dispatchCommand(391809, "fe23ht2207d99r74oif169a5fwz035h634g65q64", zoneId);
            if (false == test) {
                int trackDuration = PlayerFacade.getInstance().getIndex(zoneId);
                int targetPosition = PlayerFacade.getInstance().getCount(zoneId) + 30;
                if (targetPosition < trackDuration) {
                    PlayerFacade.getInstance().setZoneVolume(targetPosition, zoneId);
                    return true;
                }
                updateAdState();
            }
            setPlaying(false, zoneId);
        }
        return false;
    }

    /**
     * Packs the current episode and podcast into a new data set; either may be null.
     */
    BralavioCommonDataSet buildPlaybackInfo() {
        BralavioCommonDataSet info = new BralavioCommonDataSet();
        info.setEpisode(currentEpisode);
        info.setPodcast(currentPodcast);

        return info;
    }

    /**
     * Continues a test run that startAutomatedTesting opened: it reads the next row, adopts it as
     * the current row and plays its URL. It throws FileNotFoundException when no test files are
     * set or the stations file is empty, and does nothing at the end of the file.
     */
    protected void resumeTestFromFile(ZoneId zoneId) throws IOException {
        if(stationsFile == null || stationsTempFile == null)
        {
            throw new FileNotFoundException();
        }

        if(stationsFile.length() <= 0)
        {
            throw new FileNotFoundException("File contains no data");
        }

        String result = resultReader.readLine();
        if (result != null) {
            String[] temp = result.split("\t");
            startAutomatedTest(temp);
            playTestUrl(lastResult[0], zoneId);
        }
    }

    protected BralavioEpisode getCurrentEpisode() {
        return currentEpisode;
    }

    /**
     * Creates the podcast progress timer once; its first run is after 500 ms and it then repeats
     * every 500 ms.
     */
    void startRefreshTimer() {
        synchronized (lock) {
            if (refreshTimer == null) {
                TimerTask timerTask = new RefreshTask();
                refreshTimer = new Timer();
                refreshTimer.schedule(timerTask, 500, 500);
            }
        }
    }

    protected StationItem getCurrentPodcast() {
        return currentPodcast;
    }

    protected BralavioPlaybackInfo getCurrentStationInfo() {
        return currentStationInfo;
    }

    protected TrackItem getCurrentStation() {
        return currentStation;
    }

    /**
     * Stops any recording and its timer and unpauses the player if testing paused it. It also
     * removes the playback poll and sends command 9932679. When both files are open it writes the
     * current row's verdict from the level so far and copies every remaining input row unchanged.
     * Finally it resets the pass counters and closes the files. Unlike closeTestFiles it does not
     * rename the temp file over the stations file, so the results stay in the temp file.
     */
    protected void resetPlaybackState() {
        if(recording) {
            stopRecorder();
            if (testTimer != null) {
                testTimer.cancel();
            }
        }

        if(previousTestState == false) {
            PlayerFacade.getInstance().setPaused(previousTestState);
        }

        if (waitForPlaybackRunnable != null) {
            handler.removeCallbacks(waitForPlaybackRunnable);
        }
        PlayerFacade.getInstance().sendCommand(playbackSession != null ? playbackSession : GarraBexController.getInstance().getDefaultZoneId(), 9932679);

        if (resultWriter != null && resultReader != null) {
            try {
                // Uses the same threshold of 26 as finishAutomatedTest, so an interrupted row is
                // judged on the level measured up to now.
                lastResult[1] = (averageLevel >= 26) ? "SUCCESS" : "FAILED";
                lastResult[2] = "" + averageLevel;
                writeResultLine();

                String result = resultReader.readLine();
                while (result != null) {
                    String[] temp = result.split("\t");
                    lastResult = temp;
                    writeResultLine();
                    result = resultReader.readLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        verifyPassCount = 0;
        verifyFinished = false;

        stationsFile = null;
        stationsTempFile = null;

        if (resultWriter != null) {
            try {
                resultWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            resultWriter = null;
        }

        if (resultReader != null) {
            try {
                resultReader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            resultReader = null;
        }
    }

    /**
     * Zero when the queue has never been created.
     */
    int getStreamUrlCount() {
        if (streamUrls != null) {
            return streamUrls.size();
        }
        return 0;
    }

    // Returns -1 on a network error, 3 to 7 for a known playlist or stream type, 1 for another redirect, else 0
    int detectContentType(String playListUrl) {
        boolean abortPlayback = false;
        boolean bWasRedirect = false;
        int retVal = 0;
        // Forget the redirect target of an earlier url
        redirectUrl = null;
        HttpURLConnection httpCon = null;
        try {
            URL url = new URL(playListUrl);

            if(playListUrl.startsWith("https://")) {
                httpCon = openHttpsConnection(playListUrl);
            } else {
                httpCon = openHttpConnection(playListUrl);
            }

            if (httpCon.getResponseCode() == 301 || httpCon.getResponseCode() == 302) {
                if (httpCon.getHeaderField("Location") != null || StringUtils.hasText(httpCon.getHeaderField("Location"))) {
                    redirectUrl = new URL(url, httpCon.getHeaderField("Location")).toString();
                    bWasRedirect = true;
                    url = new URL(redirectUrl);
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append(logPrefix);
                    stringBuilder.append(url.toExternalForm());

                    httpCon.disconnect();
                    if(redirectUrl.startsWith("https://")) {
                        httpCon = openHttpsConnection(redirectUrl);
                    } else {
                        httpCon = openHttpConnection(redirectUrl);
                    }
                }
            }

            // Only a 200 answer is classified. The Content-Type is compared as a whole string, so
            // a value carrying parameters such as a charset matches none of the types, and a
            // missing header throws inside the try and ends in the general catch.
            if (httpCon.getResponseCode() == 200) {
                String mimeType = httpCon.getContentType();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(logPrefix);
                stringBuilder.append(" URL");
                stringBuilder.append(" : ");
                stringBuilder.append(playListUrl);
                stringBuilder.append(" ");
                stringBuilder.append("mimeType");
                stringBuilder.append(" : ");
                stringBuilder.append(mimeType);

                if (mimeType.equals("video/x-ms-asf") || mimeType.equals("text/html") || mimeType.equals("text/plain")) {
                    // we shall assume text/html as an asx file 
                    retVal = 3;
                } else if (mimeType.equals("audio/x-ms-wax")) {
                    retVal = 4;
                } else if (mimeType.equals("audio/x-pn-realaudio") || mimeType.equals("audio/vnd.pn-realaudio") || mimeType.equals("audio/x-pn-realaudio-plugin") || mimeType.equals("audio/x-pn-realvideo") || mimeType.equals("audio/x-realaudio")) {
                    // Treat it as an rtsp stream
                    retVal = 5;
                } else if (mimeType.equals("application/x-mpegurl") || mimeType.equals("application/vnd.apple.mpegurl")) {
                    retVal = 6;
                } else if (mimeType.equals("application/dash+xml")) {
                    retVal = 7;
                }
            }
        } catch (SocketException | NetworkException | SocketTimeoutException e) {
            abortPlayback = true;
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (httpCon != null) {
                httpCon.disconnect();
            }
        }

        if (abortPlayback) {
            retVal = -1;
        } else if (retVal == 0 && bWasRedirect) {
            retVal = 1;
        }

        return retVal;
    }

    StationItem fetchPodcastDetails(StationItem podcast) throws BralavioException {
        return BralavioRequests.fetchPodcast(bralavioApi, podcast);
    }

    /**
     * Returns the stored position for the episode, or 0 when none is stored or the stored value is
     * negative.
     */
    protected int getResumeSeconds(String episodeId) {
        int ret = 0;
        HashMap map = getResumeStore().getPositions();
        if(map.get(episodeId) != null)
        {
            int value = (int)map.get(episodeId);
            if(value >= 0)
            {
                ret = value;
            }
        }
        return ret;
    }

    /**
     * Falls back to the controller's default zone until a playback zone is recorded.
     */
    ZoneId getPlaybackSession() {
        return playbackSession != null ? playbackSession : GarraBexController.getInstance().getDefaultZoneId();
    }

    /**
     * Only for the podcast source: sends command 391807 when prepare's choice and adPending
     * disagree, then flips adPending. When prepare does not return a PlayerQueue while adPending
     * is false, the command is sent and the flag becomes true; the opposite mismatch sends it and
     * clears the flag. It returns whether the command was sent.
     */
    boolean updateAdState() {
        boolean notify = false;
        MediaSource type = playerType;
        if(type != null) {
            if (type == MediaSource.BRALAVIO_PODCAST) {
                boolean usingQueue = (prepare(type, true, playbackSession) instanceof PlayerQueue);
                if (usingQueue == false && adPending == false) {
                    PlayerFacade.getInstance().dispatchCommand(391807, "fe23ht2207d99r74oif169a5fwz035h634g65q64", playbackSession);
                    adPending = true;
                    notify = true;
                } else if (usingQueue == true && adPending == true) {
                    PlayerFacade.getInstance().dispatchCommand(391807, "fe23ht2207d99r74oif169a5fwz035h634g65q64", playbackSession);
                    adPending = false;
                    notify = true;
                }
            }
        }

        return notify;
    }

    TrackItem fetchStationDetails(TrackItem station) throws BralavioException {
        return BralavioRequests.fetchStation(bralavioApi, station);
    }

    /**
     * Fetches the browse list and returns it unchanged. On the way it records the root search
     * entry and the Favorites list, whose contents are loaded so bookmark checks work, and then
     * stores the default zone group's device id. Resolving favoritesStringId through context needs
     * initialize to have run with a valid resource id whenever a list request is present.
     */
    protected List loadTopLevelItems() throws BralavioException {
        List items = BralavioRequests.fetchBrowseItems(bralavioApi);
        for (Object object : items) {
            if (object instanceof BralavioListRequest) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(logPrefix);
                stringBuilder.append("return top level items -- ");
                stringBuilder.append(" ( ( BralavioDirectory )object ).getBralavioDirectoryTitle() == ");
                stringBuilder.append(((BralavioListRequest) object).getTitle());
                stringBuilder.append(", mContext.getResources().getString( mFavoritesStringID )==");
                stringBuilder.append(context.getResources().getString(favoritesStringId));
                stringBuilder.append(", mFavoritesStringID==");
                stringBuilder.append(favoritesStringId);
            }
            if (object instanceof BralavioSearchUrls) {
                rootDirectory = (BralavioSearchUrls) object;
            } else if (object instanceof BralavioListRequest) {
                // Need the favorites directory at this point so that we can track bookmarks
                BralavioListRequest bralavioListRequest = (BralavioListRequest) object;
                if (bralavioListRequest.getName() != null && bralavioListRequest.getName().equalsIgnoreCase("Favorites")) {
                    favoritesDirectory = (BralavioListRequest) object;
                    loadFavoritesDirectory(bralavioListRequest, true);
                }
            }
        }

        // Store the device ID in the controller
        DeviceGroup account = null;
        // The device id of the default zone's group is saved under "bralaVio".
        account = GarraBexController.getInstance().getDeviceGroup(GarraBexController.getInstance().getDefaultZoneId());
        if (account != null) {
            String deviceId = account.getDeviceId();

            // Saved under the "bralaVio" section and the "Device ID" key only when the default
            // zone has a device group.
            GarraBexController.getInstance().saveValue("bralaVio", "Device ID", deviceId, 0);
        }

        return items;
    }

    /**
     * Registers the default zone and records an entry analytics event on every call. The first
     * call also stores the context and creates the favorites map, the session and the
     * played-episode map. Every call then sends the client version, hardware version, language and
     * time zone to the session. It returns true only when the device language maps to one of the
     * listed languages; anything else falls back to English and returns false.
     */
    protected boolean initialize(Context appContext, int favoritesId) {
        boolean initialized = false;

        registerPlayback(GarraBexController.getInstance().getDefaultZoneId());

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(AnalyticsEvent.BRALAVIO.getLabel());
        stringBuilder.append("_");
        stringBuilder.append(AnalyticsEvent.ENTRY.getLabel());
        GarraBexController.getInstance().trackEvent(stringBuilder.toString());

        if (context == null) {
            context = appContext;

            favoriteUrls = new HashMap();

            bralavioApi = new BralavioSession();

            try {
                packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                alreadyPlayedPrefs = context.getSharedPreferences("AlreadyPlayedEpisode", Context.MODE_PRIVATE);
                alreadyPlayedEditor = alreadyPlayedPrefs.edit();

                alreadyPlayed = new HashMap();

                // A stored value that is not a String makes the cast throw, and the catch then
                // starts with an empty played-episode map.
                HashMap<String, ?> allVars = (HashMap<String, ?>) alreadyPlayedPrefs.getAll();

                for (String key : allVars.keySet()) {
                    alreadyPlayed.put(key, (String) allVars.get(key));
                }

            } catch (Exception error) {
                error.printStackTrace();
                alreadyPlayed = new HashMap();
            }
        }
        favoritesStringId = favoritesId;
        if (bralavioApi != null) {
            String version = "1.0";
            if (packageInfo != null) {
                // The app's version name replaces the "1.0" default when the package info could be
                // read.
                version = packageInfo.versionName;
            }

            // Setting Hardware Version and Language Parameter
            String hardwareVersionName = "1.0";
            ZoneId accountId = GarraBexController.getInstance().getDefaultZoneId();

            if (GarraBexController.getInstance().getDeviceGroup(accountId) != null) {
                hardwareVersionName = GarraBexController.getInstance().getHardwareVersion(GarraBexController.getInstance().getDeviceGroup(accountId));
            }
            String language = Locale.getDefault().getLanguage();

            StringBuilder lstringBuilder = new StringBuilder();
            lstringBuilder.append(logPrefix);
            lstringBuilder.append(" hardwareVersionName : ");
            lstringBuilder.append(hardwareVersionName);
            lstringBuilder.append(", current language ");
            lstringBuilder.append(language);

            Language languageType;
            boolean languageSupported = true;
            if (language.equals("fr")) { // French
                languageType = Language.FRENCH;
            } else if (language.equals("en")) {
                languageType = Language.ENGLISH;
            } else if (language.startsWith("zh")) { //Chinese
                // Chinese resolves to Traditional only for the TW country code and to Simplified
                // for every other country.
                if (Locale.getDefault().getCountry().equals("TW")) {
                    languageType = Language.CHINESE_TRADITIONAL; // Traditional
                } else {
                    languageType = Language.CHINESE_SIMPLIFIED; // Simplified
                }
            } else if (language.equals("ja")) {
                languageType = Language.JAPANESE; //Japanese
            } else if (language.equals("ko")) {
                languageType = Language.KOREAN; //Korean
            } else if (language.equals("de")) {
                languageType = Language.GERMAN; //German
            } else if (language.equals("it")) {
                languageType = Language.ITALIAN; //Italian
            } else if (language.equals("es")) {
                languageType = Language.SPANISH; //Spanish
            } else if (language.equals("pt")) {
                languageType = Language.PORTUGUESE; //Portuguese
            } else if (language.equals("nl")) {
                languageType = Language.DUTCH; //Dutch
            } else if (language.equals("ru")) {
                languageType = Language.RUSSIAN; //Russian
            } else {
                languageType = Language.ENGLISH;
                languageSupported = false;
            }

            bralavioApi.setClientInfo(null, version, hardwareVersionName, languageType);

            // Calculating and Setting Time Zone Parameter
            float timezoneOffset = (float) (TimeZone.getDefault().getRawOffset()) / (60 * 60 * 1000);
            bralavioApi.setTimeZone(String.valueOf(timezoneOffset));

            resumeStore = getResumeStore();

            // Only a supported device language counts as initialized
            initialized = languageSupported;
        }
        return initialized;
    }

    /**
     * Returns true only when storage is mounted, the .solrovia directory exists and a non-empty
     * stations file was opened.
     */
    @SneakyThrows
    protected boolean startAutomatedTesting(BralavioMediaItem callback) {
        // It returns false at once for a null callback.
        int state;
        if (callback == null) {
            return false;
        }

        // Remembers whether the player had a source. When it had none, the player is paused for
        // the test run and resetPlaybackState later unpauses it.
        if((previousTestState = PlayerFacade.getInstance().hasSource()) == false) {
            PlayerFacade.getInstance().setPaused(!previousTestState);
        }

        verifyPassCount = 0;
        verifyFinished = false;
        recording = false;

        // Storage must be mounted and the .solrovia directory must exist, or the method returns
        // false before any file is opened.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/.solrovia");
            if (dir.exists()) {
                testCallback = callback;
                state = AudioRecord.STATE_INITIALIZED;
                // Every later recorder buffer depends on this value: startRecorder allocates four
                // times it and measureAudioLevel reads this many bytes per loop.
                bufferSize = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(" AutomatedTesting - min buffer size = ");
                stringBuilder.append(bufferSize);

                stationsFile = new File(Environment.getExternalStorageDirectory().getPath() + "/.solrovia/", "bralaVio_test_stations.txt");
                stationsTempFile = new File(Environment.getExternalStorageDirectory().getPath() + "/.solrovia/", "bralaVio_test_stations_temp.txt");


                startAutomatedTest(new String[3]);
                try {
                    // A missing stations file throws FileNotFoundException from FileReader, and
                    // @SneakyThrows lets that checked exception escape without a throws clause.
                    // The writer truncates the temp file even when the stations file turns out to
                    // be empty.
                    resultReader = new BufferedReader(new FileReader(stationsFile));
                    resultWriter = new OutputStreamWriter(new FileOutputStream(stationsTempFile, false), "UTF8");

                    if(stationsFile != null && stationsFile.length() > 0)
                    {
                        // STATE_INITIALIZED is 1, so the AND keeps it at 1 and success depends
                        // only on the stations file having data.
                        state &= AudioRecord.STATE_INITIALIZED;
                    } else {
                        state = AudioRecord.STATE_UNINITIALIZED;
                    }

                } catch (UnsupportedEncodingException e) {
                    state = AudioRecord.STATE_UNINITIALIZED;
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    throw e;
                }
            } else {
                state = AudioRecord.STATE_UNINITIALIZED;
            }
        } else {
            state = AudioRecord.STATE_UNINITIALIZED;
        }

        return (state == AudioRecord.STATE_INITIALIZED);
    }

    /**
     * True only when the podcast has a bookmark URL and its show id is in the favorites map.
     */
    protected boolean isPodcastFavorite(StationItem station) {
        boolean favorite = false;
        if (station != null) {
            if (station.getBookmarkUrl() != null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(logPrefix);
                stringBuilder.append("BookmarkUrl : ");
                stringBuilder.append(station.getBookmarkUrl());
                if (favoriteUrls.get(station.getShowId()) != null) {
                    stringBuilder.setLength(0);
                    stringBuilder.append(logPrefix);
                    stringBuilder.append(station.getName());
                    stringBuilder.append(" is favorite returning true");
                    favorite = true;
                }
            }
        }
        return favorite;
    }

    /**
     * True only when the station has a bookmark URL and its station id is in the favorites map.
     */
    protected boolean isStationFavorite(TrackItem station) {
        boolean favorite = false;
        if (station != null) {
            if (station.getBookmarkUrl() != null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(logPrefix);
                stringBuilder.append("BookmarkUrl : ");
                stringBuilder.append(station.getBookmarkUrl());
                if (favoriteUrls.get(station.getStationId()) != null) {
                    stringBuilder.setLength(0);
                    stringBuilder.append(logPrefix);
                    stringBuilder.append(station.getName());
                    stringBuilder.append(" is favorite returning true");
                    favorite = true;
                }
            }
        }
        return favorite;
    }

    /**
     * Checks for the stations file under ".solrovia" on mounted external storage without opening
     * it.
     */
    protected boolean hasTestStationsFile() {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/.solrovia",
                    "bralaVio_test_stations.txt");
            if (file.exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean startPlayback(MediaSource type, ZoneId zoneId, boolean isLocalDevice) {
        boolean success = false;

        if((type == MediaSource.BRALAVIO_PODCAST) && (currentPodcast != null) && (currentEpisode != null))
        {
            PlaybackError ret = playPodcastEpisode(currentPodcast, currentEpisode, zoneId);
            if (ret == PlaybackError.NO_ERROR) {
                success = true;
            }
        }
        else if(type == MediaSource.BRALAVIO_RADIO)
        {
            if(null != currentStation)
            {
                PlaybackError ret = playStation(currentStation, zoneId);
                if (ret == PlaybackError.NO_ERROR) {
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Maps the probe code to a parser: 3 for ASX or plain lists, 4 for reference files, 5 for RTSP
     * lists. Any other code just creates or empties the queue.
     */
    void parseStreamUrls(String playListUrl, int contentType) {
        if (contentType == 3) {
            parseAsxPlaylist(playListUrl);
        } else if (contentType == 4) {
            parseReferencePlaylist(playListUrl);
        } else if (contentType == 5) {
            parseRtspPlaylist(playListUrl);
        } else {
            if (streamUrls == null) {
                streamUrls = new Vector();
            } else {
                streamUrls.removeAllElements();
            }
        }
    }

    @Override
    public void onZoneChanged(ZoneId zoneId) {
        synchronized(lock) {
            setPlaying(false, zoneId);
        }
    }

    @Override
    public StreamFormat createPlayer(String url, ZoneId zoneId) {
        StreamFormat ret = StreamFormat.UNKNOWN;
        if(url != null) {
            int value = detectContentType(url);
            if((value == 6) || url.endsWith(".m3u8")) {
                ret = StreamFormat.HLS;
            } else if((value == 7) || url.endsWith(".mpd")) {
                ret = StreamFormat.DASH;
            }
        }

        return ret;
    }

    @Override
    public void onPlayerError(ZoneId zoneId, MediaSource source, MediaError error) {
        cancelRefreshTimer();
        setPlayingReportingError(false, zoneId, true);

    }

    /**
     * Advances the test on a new thread after each verdict. During the first pass it plays the
     * next row. At the end of a pass it swaps the files, counts the pass and, below four passes,
     * reopens the new file, copies rows until the first FAILED one and replays that. When no
     * failure is left, or the fourth pass ends, it calls resetAll.
     */
    public void runTestVerification(final ZoneId zoneId) {
        Thread verifyThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                clearStreamUrls();

                try {
                    // On later passes rows that did not fail are copied unchanged. For example,
                    // with rows a SUCCESS, b FAILED, c SUCCESS, the second pass writes a, replays
                    // b and, after b's verdict, copies c and reaches the end.
                    if (verifyFinished == true) {
                        result = resultReader.readLine();
                        while (result != null) {
                            lastResult = result.split("\t");

                            if ((lastResult[1].equalsIgnoreCase("FAILED"))) {
                                // failed stop and we handle below
                                break;
                            } else {
                                writeResultLine();
                            }
                            result = resultReader.readLine();
                        }
                    } else {
                        result = resultReader.readLine();
                    }

                    if (result == null) {
                        verifyFinished = true;
                        verifyPassCount++;
                        closeTestFiles();

                        if (verifyPassCount < 4) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("BRALAVIO All url verified. Again verifing ");
                            stringBuilder.append(verifyPassCount);
                            try {
                                // If reopening fails the error is printed, and the readLine that
                                // follows throws into the outer catch, which ends verification.
                                resultReader = new BufferedReader(new FileReader(stationsFile));
                                resultWriter = new OutputStreamWriter(new FileOutputStream(stationsTempFile, false), "UTF8");
                            } catch (UnsupportedEncodingException | FileNotFoundException e) {
                                e.printStackTrace();
                            }

                            result = resultReader.readLine();
                            while (result != null) {
                                lastResult = result.split("\t");

                                if ((lastResult[1].equalsIgnoreCase("FAILED"))) {
                                    // failed stop and we handle below
                                    break;
                                } else {
                                    writeResultLine();
                                }
                                result = resultReader.readLine();
                            }

                            if(result == null)
                            {
                                closeTestFiles();
                                resetAll();
                            }
                            else
                            {
                                // Only the first FAILED row found is replayed here; the rows after
                                // it are handled by the next verification call after its verdict.
                                playTestUrl(lastResult[0], zoneId);
                            }
                            return;
                        } else {
                            resetAll();
                        }
                    } else {
                        lastResult = result.split("\t");
                        playTestUrl(lastResult[0], zoneId);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        verifyThread.start();
    }

    /**
     * Synchronized on this object, not on lock; release reads and clears the listener on the main
     * thread.
     */
    synchronized void setCompletionListener(BralavioCallback listener) {
        completionListener = listener;
    }

    /**
     * Saves the resume position of the current episode
     */
    @Override
    public void stopAll() {
        // Reads the count from the recorded playback zone, which may still be null before any
        // playback started.
        PlayerFacade playerFacade = PlayerFacade.getInstance();
        saveResumePosition(playerFacade.getCount(playbackSession));
    }

    /**
     * Throws when the podcast is already a favorite. Otherwise it requests the bookmark URL, and
     * on a non-null answer reloads the Favorites list so the cache and id map pick up the new
     * entry. The request's response text is returned.
     */
    protected String addPodcastFavorite(StationItem station) throws BralavioException {
        String returnString;
        if (isPodcastFavorite(station)) {

            throw new BralavioException(ErrorCode.PODCAST_ALREADY_FAVORITE);
        }
        returnString = BralavioRequests.fetchDocument(bralavioApi, station.getBookmarkUrl());
        if (returnString != null) {
            if (getFavoritesDirectory() != null) {
                List list = BralavioRequests.fetchSearchList(bralavioApi, getFavoritesDirectory());
                cacheFavorites(list);
            }
        }

        return returnString;
    }

    protected boolean isEpisodeAlreadyPlayed(BralavioEpisode episode) {
        // An episode counts as played when its id is a key in the played map, whatever URL is
        // stored.
        return alreadyPlayed.get(episode.getId()) != null;
    }

    /**
     * Throws when the station is already a favorite. Otherwise it requests the bookmark URL and,
     * on a non-null answer, reloads the Favorites list into the cache. The response text is
     * returned.
     */
    protected String addStationFavorite(TrackItem station) throws BralavioException {
        String returnString;
        if (isStationFavorite(station)) {

            throw new BralavioException(ErrorCode.STATION_ALREADY_FAVORITE);
        } else {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPrefix);
            stringBuilder.append("BookmarkUrl : ");
            stringBuilder.append(station.getBookmarkUrl());
            returnString = BralavioRequests.fetchDocument(bralavioApi, station.getBookmarkUrl());
            stringBuilder.setLength(0);
            stringBuilder.append(logPrefix);
            stringBuilder.append("addFavorite( bralavioStation ) ");
            stringBuilder.append("just retuned ");
            stringBuilder.append("response");
            stringBuilder.append(" : ");
            stringBuilder.append(returnString);
            if (returnString != null) {
                if (getFavoritesDirectory() != null) {
                    List list = BralavioRequests.fetchSearchList(bralavioApi, getFavoritesDirectory());
                    cacheFavorites(list);
                }
            }
        }
        return returnString;
    }

    @Override
    public boolean isReady(MediaSource type, ZoneId zoneId) {
        // The answer is false for every source and zone.
        return false;
    }

    /**
     * Finds the root search entry on first use; it stays null when the browse list has none.
     */
    protected List loadCategory(String category, boolean refresh) throws BralavioException {
        if (rootDirectory == null) {
            rootDirectory = findTopLevelDirectory();
        }
        return BralavioRequests.searchPreview(bralavioApi, rootDirectory, category, refresh);
    }

    /**
     * Looks up the URL stored for the podcast's show id and throws when the podcast is not a
     * favorite. After a successful request the id map is cleared before rebuilding, so the removed
     * show's id disappears from it.
     */
    protected String removePodcastFavorite(StationItem station) throws BralavioException {
        String returnString = null;
        String favoriteUrl = null;
        if (favoriteUrls.get(station.getShowId()) != null) {
            favoriteUrl = (String) favoriteUrls.get(station.getShowId());
        } else {
            favoriteUrl = null;
        }

        if (favoriteUrl == null) {
            throw new BralavioException(ErrorCode.PODCAST_NOT_FAVORITE);
        } else {
            returnString = BralavioRequests.fetchDocument(bralavioApi, favoriteUrl);
        }

        if (returnString != null) {
            if (getFavoritesDirectory() != null) {
                List list = BralavioRequests.fetchSearchList(bralavioApi, getFavoritesDirectory());
                favoriteUrls.clear();
                cacheFavorites(list);
            }
        }
        return returnString;
    }

    /**
     * Same as removePodcastFavorite but keyed by the station id.
     */
    protected String removeStationFavorite(TrackItem station) throws BralavioException {
        String returnString = null;
        String favoriteUrl = null;

        if (favoriteUrls.get(station.getStationId()) != null) {
            favoriteUrl = (String) favoriteUrls.get(station.getStationId());
        } else {
            favoriteUrl = null;
        }

        if (favoriteUrl == null) {
            throw new BralavioException(ErrorCode.STATION_NOT_FAVORITE);
        } else {
            returnString = BralavioRequests.fetchDocument(bralavioApi, favoriteUrl);
        }

        if (returnString != null) {
            if (getFavoritesDirectory() != null) {
                List list = BralavioRequests.fetchSearchList(bralavioApi, getFavoritesDirectory());
                favoriteUrls.clear();
                cacheFavorites(list);
            }
        }
        return returnString;
    }

    /**
     * Idempotent and guarded by lock, so it cannot race startRefreshTimer.
     */
    void cancelRefreshTimer() {
        synchronized (lock) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    /**
     * Finds the root search entry on first use before searching every category with the query.
     */
    protected List loadSearchResults(String query, boolean refresh) throws BralavioException {
        if (rootDirectory == null) {
            rootDirectory = findTopLevelDirectory();
        }
        return BralavioRequests.searchAll(bralavioApi, rootDirectory, query, refresh);
    }

    protected void clearStreamUrls() {
        if (streamUrls != null) {
            streamUrls.removeAllElements();
        }
    }

    /**
     * Records the episode as played and writes the whole played map to preferences with a
     * synchronous commit. Errors while saving are printed and the in-memory entry is kept.
     */
    void markEpisodeAsPlayed(String id, String url) {
        synchronized (lock) {
            String callingMethodName = Thread.currentThread().getStackTrace()[3].getMethodName();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(logPrefix);
            stringBuilder.append("setEpisodeAsAlreadyPlayed() ");
            stringBuilder.append("callingMethodName");
            stringBuilder.append(" : ");
            stringBuilder.append(callingMethodName);

            alreadyPlayed.put(id, url);

            // Persist the already played episodes in the shared preferences
            try {
                // Each key in the map is written, not only the new one, so the preferences end up
                // matching the map.
                for (String key : (Set<String>) alreadyPlayed.keySet()) {
                    alreadyPlayedEditor.putString(key, (String) alreadyPlayed.get(key));
                }
                alreadyPlayedEditor.commit();
            } catch (Exception error) {
                error.printStackTrace();
            }
        }
    }

    /**
     * Hands the hashed MAC address to the session as its device id; does nothing before initialize
     * has created the session.
     */
    protected void registerDevice() {
        String deviceId = computeHashedMacAddress();

        if(bralavioApi != null) {
            bralavioApi.setDeviceId(deviceId);
        }
    }

    @Override
    public PlaybackResult getPlaybackStatus(MediaSource source, ZoneId zoneId) {
        PlaybackResult result = PlayerComponents.stats;

        switch(source) {
            case BRALAVIO_PODCAST:
                result = PlayerComponents.queue;
                break;
            case BRALAVIO_RADIO:
                result = PlayerComponents.stats;
                break;
        }

        return result;
    }


    protected void setPlaybackStarted(boolean started) {
        playbackStarted = started;
    }


    /**
     * Supported request languages, each with a fixed numeric code; initialize picks one from the
     * device locale.
     */
    protected enum Language {
        FRENCH(1), ENGLISH(2), CHINESE_TRADITIONAL(3), CHINESE_SIMPLIFIED(4), JAPANESE(5), KOREAN(6), PORTUGUESE(
                7), GERMAN(8), DUTCH(9), ITALIAN(10), SPANISH(11),RUSSIAN(12);
        private int code;

        private Language(int code) {
            this.code = code;
        }
    }

    MediaSource getPlayerType() {
        return playerType;
    }

    /**
     * Returns the last "charset=" parameter of the Content-Type header, ignoring case, or UTF-8
     * when there is none. For example "audio/x-mpegurl; charset=ISO-8859-1" gives "ISO-8859-1". A
     * missing header makes split throw, which the parsers' general catch handles.
     */
    protected String getCharset(URLConnection httpConection) {
        if (httpConection == null) {
            throw new IllegalArgumentException("URLConnection may not be null");
        }

        String charset = null;
        String httpHeaderContentType = httpConection.getContentType();
        String[] httpContentTypes = httpHeaderContentType.split(";");
        for (String contentType : httpContentTypes) {
            if (contentType == null) {
                continue;
            }

            contentType = contentType.trim();
            if (contentType.toLowerCase(Locale.getDefault()).startsWith("charset=")) {
                charset = contentType.substring("charset=".length());
            }
        }

        if (charset == null) {
            charset = "UTF-8";
        }

        return charset;
    }

    /**
     * Changing the episode always restarts progress tracking, and a null episode leaves the
     * refresh timer stopped.
     */
    protected void setCurrentEpisode(BralavioEpisode episode) {
        cancelRefreshTimer();
        currentEpisode = episode;
        if (currentEpisode != null) {
            startRefreshTimer();
        }
    }

    /*
     * Builds the preset extra json passed along with a podcast episode.
     * Radio stations get an empty json object.
     */
    String buildPresetExtra(Object stream, BralavioEpisode episode) {
        // Returns null for a null stream and "{}" for a radio station.
        String retVal = null;
        if (stream != null) {
            JSONObject presetInfo = null;
            try {
                presetInfo = new JSONObject();
                if (stream instanceof StationItem) {

                    StationItem podcast = (StationItem) stream;
                    // The show URLs get the session's URL suffix; when building the URL fails, the
                    // raw value is kept.
                    URL originalShowURL = BralavioRequests.buildUrl(podcast.getShowUrl(), bralavioApi.getUrlSuffix());
                    String showUrl = originalShowURL != null ? originalShowURL.toString() :
                            podcast.getShowUrl();

                    URL originalBackupShowURL = BralavioRequests.buildUrl(podcast.getBackupShowUrl(), bralavioApi.getUrlSuffix());
                    String backupUrl = originalBackupShowURL != null ? originalBackupShowURL.toString() : podcast.getBackupShowUrl();

                    // The suffix is appended to the bookmark text before conversion, and the raw
                    // bookmark is used when conversion gives null.
                    URL origBmkUrl = BralavioRequests.convertToUrl(podcast.getBookmarkUrl() + bralavioApi.getUrlSuffix());
                    String bmkUrl = origBmkUrl != null ? origBmkUrl.toString() : podcast.getBookmarkUrl();

                    presetInfo.put("ShowOnDemandID", podcast.getShowId());
                    // A podcast needs a non-null episode here, since its id is read directly.
                    presetInfo.put("ShowEpisodeID", episode.getId());
                    presetInfo.put("ShowOnDemandName", podcast.getName());
                    presetInfo.put("ShowOnDemandURL", showUrl);
                    presetInfo.put("ShowOnDemandURLBackUp", backupUrl);
                    presetInfo.put("Bookmark", bmkUrl);
                    presetInfo.put("Logo", podcast.getLogo());
                    presetInfo.put("LogoPl", podcast.getLogoPl());

                } else if (stream instanceof TrackItem) {
                    // radio stations carry no preset extras
                }
                retVal = presetInfo.toString();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("preset extra: ");
                stringBuilder.append(retVal);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }


    /**
     * Records the podcast and its zone. A non-null podcast selects the podcast source and starts
     * playback when none is pending, while null only clears the podcast.
     */
    protected void setCurrentPodcast(StationItem podcast, ZoneId zoneId) {
        currentPodcast = podcast;
        playbackSession = zoneId;  // Keep the zone used for playback
        if(null != podcast) {
            setPlayerType(MediaSource.BRALAVIO_PODCAST);
            if (!playbackPending) {
                setPlaying(true, zoneId);
            }
        }
    }

    protected void setCurrentStationInfo(BralavioPlaybackInfo stationInfo) {
        currentStationInfo = stationInfo;
    }

    /**
     * Runs every 500 ms while the playback zone has pending, active playback. When the source is
     * not a podcast it cancels its own timer. When 60 or fewer units remain, the episode is marked
     * played once and a reload broadcast is sent.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            PlayerFacade player = PlayerFacade.getInstance();
            if (player.hasPending(playbackSession) && player.isActive(playbackSession)) {
                if (player.getSource(playbackSession) == MediaSource.BRALAVIO_PODCAST) {
                    position = player.getCount(playbackSession);
                    duration = player.getIndex(playbackSession);

                    // Mark the episode as played once a minute or less is left and ask for the podcast list to reload
                    if ((duration != 0) && (duration - position <= 60)) {
                        // The played-map check makes each episode be recorded and broadcast only
                        // once, although the task keeps firing near the end.
                        if (currentEpisode != null && currentEpisode.getId() != null && alreadyPlayed.get(currentEpisode.getId()) == null) {
                            markEpisodeAsPlayed(currentEpisode.getId(), currentEpisode.getUrl());

                            if (context != null) {
                                LocalBroadcastManager broadMan = LocalBroadcastManager.getInstance(context);
                                Intent intent = new Intent("com.solrovia.garrabex.sdk.bralavio_reload_podcast_list_on_end_of_track");
                                broadMan.sendBroadcast(intent);
                            }
                        }
                    }
                } else {
                    cancelRefreshTimer();
                }
            }
        }
    }

}
