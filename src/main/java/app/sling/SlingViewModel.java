/*
 * Holds the state for handing one session to a zone: the SlingData session, the target zone,
 * display fields and a pending preset. startPairingSearch builds a preset snapshot, then runs a
 * background PairingTask that sends the playback request and polls the controller's session list
 * until the primary device shows up, posting the outcome to progressLiveData. Separately,
 * startTracking starts a polling thread whose ticks run checkMetadata, which posts 1 to
 * resultLiveData once the device's session reports metadata or the check limit is passed.
 * setSession and setDevice must be called before startPairingSearch, and savePreset only writes
 * what saveToPreset last built.
 */
package app.sling;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.InfoListener;
import com.solrovia.garrabex.preset.PresetFactory;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.speaker.ZoneModuleStore;

import app.preset2.Preset;
import app.preset2.PresetRepository;
import app.sling2.SlingData;
import app.ui.MediumPriorityAsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

public class SlingViewModel extends ViewModel {

    /**
     * Every field of the playback request and the preset is read from this session, so it must be
     * set before startPairingSearch or saveToPreset, which read it directly.
     */
    private SlingData session;
    /**
     * Zone handed to the pairing task, used to list zone devices for the preset and to report
     * preset save failures.
     */
    private ZoneId device;
    private PairingTask pairingTask;

    /**
     * Created afresh by each startTracking; checkMetadata posts only while it is non-null, so
     * after clearResult no further result is delivered.
     */
    private MutableLiveData<Integer> resultLiveData;
    /**
     * Replaced by each startPairingSearch, so observers must fetch it again after every new
     * search; the task keeps its own reference, so clearProgress does not stop the task from
     * posting.
     */
    private MutableLiveData<Integer> progressLiveData;

    private Bitmap artwork;
    private String title;
    private int position;

    private ZoneId target;
    private MediaSource playerSource;
    private String sessionKey;
    private String sessionName;

    /**
     * Snapshot built by saveToPreset, or null when that method bailed out; savePreset writes it
     * only when non-null.
     */
    private Preset presetSave;

    /**
     * Counts ticks since startTracking; checkMetadata compares it against the limit.
     */
    private int metadataChecks = 0;
    private ViewModelHandler tickHandler;
    private PollingThread countdownTimer;

    /**
     * Forwards ticks through a weak reference, so queued messages do not keep a cleared view model
     * reachable, and a tick arriving after collection is dropped. Built with the no-argument
     * Handler constructor, it runs on the looper of the thread that creates it in startTracking.
     */
    private static class ViewModelHandler extends Handler {
        private final WeakReference owner;

        private ViewModelHandler(SlingViewModel owner) {
            this.owner = new WeakReference(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            SlingViewModel activity = (SlingViewModel) this.owner.get();
            if (activity != null) {
                SlingViewModel.tick(activity);
            }
        }
    }

    /**
     * Queries the controller's session list once and looks for the session led by our primary
     * device, returning true only when that session is found and reports metadata. Only the
     * session list out-parameter is read; the map and the three flags are filled but ignored. Ids
     * are compared here by case-insensitive equality.
     */
    private boolean isDeviceInSession() {
        TreeMap<String, String> sessions = new TreeMap();
        AtomicReference<List<PlaybackState>> sessionList = new AtomicReference();
        AtomicReference<Boolean> protectionRestricted = new AtomicReference();
        AtomicReference<Boolean> premiumServiceSupported = new AtomicReference();
        AtomicReference<Boolean> instantMixSupported = new AtomicReference();
        boolean result = false;
        GarraBexController.getInstance().getSessions(sessions, sessionList, protectionRestricted, premiumServiceSupported, instantMixSupported);
        List<PlaybackState> remoteSessions = sessionList.get();
        PlaybackState remoteSession = null;

        if (remoteSessions != null) {
            // Try to find our session on remote sessions to verify it was created with our device inside
            for (PlaybackState session : remoteSessions) {
                // Paired groups are matched by the names of their members
                if (session.getLeaderEntry().getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    // Stops at the first member name matching the primary id; the check below then
                    // leaves the outer loop as well.
                    for(String deviceId : session.getLeaderEntry().getAllNames()) {
                        if(deviceId.equalsIgnoreCase(this.session.getPrimaryDeviceId())) {
                            remoteSession = session;
                            break;
                        }
                    }
                    if(remoteSession != null) {
                        break;
                    }
                } else {
                    if(session.getLeaderEntry().getPairedHostId().equalsIgnoreCase(this.session.getPrimaryDeviceId())) {
                        remoteSession = session;
                        break;
                    }
                }
            }
        }

        if(remoteSession != null) {
            if(remoteSession.hasMetadata()) {
                result = true;
            }
        }

        return result;
    }


    public Bitmap getArtwork() {
        return this.artwork;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public SlingData getSession() {
        return this.session;
    }

    public void setPosition(int battery) {
        this.position = battery;
    }

    public MutableLiveData<Integer> getProgressLiveData() {
        return this.progressLiveData;
    }

    public void setSession(SlingData session) {
        this.session = session;
    }

    public MediaSource getPlayerSource() {
        return playerSource;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public ZoneId getTarget() {
        return target;
    }

    /**
     * Order matters: a running task is cancelled first, a fresh LiveData is made so the new result
     * cannot mix with the old task's, and the preset snapshot is taken on the caller's thread
     * before the background work starts.
     */
    public void startPairingSearch() {
        cancelPairingTask();
        this.progressLiveData = new MutableLiveData();
        pairingTask = new PairingTask(progressLiveData, session, device);

        saveToPreset();

        pairingTask.execute();
    }

    /**
     * Nulling the field keeps requestRetry, pauseSearch and resumeSearch from reaching a task that
     * was told to cancel.
     */
    public void cancelPairingTask() {
        if (pairingTask != null) {
            pairingTask.cancel2(true);
            pairingTask = null;
        }
    }

    /**
     * Stops the metadata timer and asks any pairing task to cancel when the view model is
     * discarded; the progress LiveData reference is dropped first.
     */
    @Override
    protected void onCleared() {
        super.onCleared();

        clearProgress();
        cancelTimer();

        if (pairingTask != null) {
            pairingTask.cancel2(true);
        }
    }

    public void clearResult() {
        this.resultLiveData = null;
    }

    public void clearProgress() {
        this.progressLiveData = null;
    }

    /**
     * Only acts while a task exists; the task's requestRetry explains how the waiting state and
     * attempt counter react.
     */
    public void requestRetry() {
        if (pairingTask != null) {
            pairingTask.requestRetry();
        }
    }

    /**
     * While paused, the task resets its attempt counter on every pass, so a paused search does not
     * run out of attempts until it is resumed or cancelled.
     */
    public void pauseSearch() {
        if (pairingTask != null) {
            pairingTask.pausePolling();
        }
    }

    public void resumeSearch() {
        if (pairingTask != null) {
            pairingTask.resumePolling();
        }
    }

    /**
     * The previous timer is stopped before a new one starts, so only one polling thread ticks at a
     * time. Resetting the counter after start cannot race a tick, because tick messages are
     * handled on this thread's looper, which cannot run them while this method is still executing.
     */
    public MutableLiveData<Integer> startTracking() {
        resultLiveData = new MutableLiveData<>();
        cancelTimer();
        tickHandler = new ViewModelHandler(this);
        countdownTimer = new PollingThread(tickHandler, 1000,"SlingViewModel");
        countdownTimer.start();
        metadataChecks = 0;
        return this.resultLiveData;
    }

    private void cancelTimer() {
        if (countdownTimer != null) {
            countdownTimer.stopPolling();
            countdownTimer = null;
        }
    }

    static void tick(SlingViewModel holder)
    {
        holder.checkMetadata();
    }

    /**
     * Trace: startTracking sets the counter to 0; ticks 1 to 41 see 0 through 40, increment, and
     * query sessions, so at most 41 queries run; tick 42 sees 41, stops the timer and posts 1. A
     * found session also posts 1, so observers get the same value for success and for reaching the
     * limit. If resultLiveData was cleared, a found session neither posts nor stops the timer, and
     * ticking continues up to the limit.
     */
    private void checkMetadata() {
        String.format(Locale.getDefault(), "SlingViewModel - metadataAvailableForCreatedSession %d", metadataChecks);
        // Stop polling once the check limit has been exceeded
        if (metadataChecks > 40) {
            cancelTimer();
            if (resultLiveData != null) {
                resultLiveData.postValue(1);
            }
        } else {
            metadataChecks++;
            if (isDeviceInSession()) {
                if(resultLiveData != null) {
                    cancelTimer();
                    resultLiveData.postValue(1);
                }
            }
        }
    }

    public void setDevice(ZoneId target) {
        this.device = target;
    }

    /**
     * Only stores these values for the getters; nothing else in this class reads them.
     */
    public void setSessionDetails(String sessionKey, ZoneId target, MediaSource playerSource, String sessionName) {
        this.sessionKey = sessionKey;
        this.target = target;
        this.playerSource = playerSource;
        this.sessionName = sessionName;
    }

    public void setArtwork(Bitmap artwork) {
        this.artwork = artwork;
    }

    public void setTitle(String sessionTitle) {
        this.title = sessionTitle;
    }

    /**
     * Builds the preset snapshot: the media source is looked up by the session's audio source
     * description, its provider supplies the preset info, and the zone's devices supply the device
     * lists. Each early exit leaves presetSave null; a missing provider, a disabled provider or
     * missing preset info also report a save failure for the device, while an empty zone list does
     * not.
     */
    public void saveToPreset() {
        GarraBexController controller = GarraBexController.getInstance();

        MediaSource playerSource = MediaSource.fromDisplayName(session.getAudioContentSourceDescription());
        PresetProvider saveInterface = PresetFactory.getPresetProvider(playerSource);

        if (saveInterface == null) {
            ZoneModuleStore.onPresetSaveFailed(device);
            DebugLogger.logException(new IllegalAccessException("Save to preset called without a valid PresetSaveInterface"));
            presetSave = null;
            return;
        } else if (!saveInterface.isEnabled()){
            ZoneModuleStore.onPresetSaveFailed(device);
            presetSave = null;
            return;
        }

        PresetInfo presetSaveData = saveInterface.getPresetInfo();
        if (presetSaveData == null) {
            String errorMsg = String.format("PresetSaveInterface return null PresetSaveData! %s", playerSource);
            ZoneModuleStore.onPresetSaveFailed(device);
            DebugLogger.logException(new IllegalAccessException(errorMsg));
            presetSave = null;
            return;
        }

        List<DeviceGroup> zones = controller.getZoneDevices(device, SortOrder.CONNECTED_TO_ZONE);
        if (zones == null || zones.size() == 0) {
            presetSave = null;
            return;
        }


        // Creates a list of devices and sync delays
        List<String> deviceIds = new ArrayList<>();
        // The three lists stay parallel, one entry per device name. Example: groups with two names
        // and one name give three ids, the first group's getVolumeFor value twice then the second
        // group's once, and three false flags.
        List<Integer> syncDelays = new ArrayList<>();
        List<Boolean> isDeviceUnPaired = new ArrayList<>();

        for (DeviceGroup currentDeviceData : zones) {
            List<String> allNames = currentDeviceData.getAllNames();
            deviceIds.addAll(allNames);
            int syncDelay = controller.getVolumeFor(currentDeviceData);
            // One sync delay and unpaired flag per device of the group
            for (int i = 0; i < allNames.size(); i++) {
                syncDelays.add(syncDelay);
                isDeviceUnPaired.add(false);
            }
        }

        // Go by the getters: the content name comes from getDescription and the content id from
        // getImageUrl.
        String contentName = presetSaveData.getDescription();
        String contentID = presetSaveData.getImageUrl();

        // Timestamped with the wall clock when the snapshot is built, not when savePreset later
        // stores it.
        presetSave = new Preset(System.currentTimeMillis(),
                presetSaveData.getName(),
                contentName,
                contentID,
                presetSaveData.getArtUrl(),
                presetSaveData.getSubtitle(),
                presetSaveData.getId(),
                presetSaveData.getTitle(),
                presetSaveData.getToken(),
                deviceIds,
                syncDelays,
                isDeviceUnPaired,
                ApplicationSingleton.isZonePlayingNonStandard(device),
                presetSaveData.isActive(),
                presetSaveData.isShuffleEnabled(),
                presetSaveData.isRepeatEnabled(),
                presetSaveData.getRepeatMode(),
                0,
                1,
                presetSaveData.isCritical()
        );
    }

    /**
     * Call after saveToPreset; it persists the snapshot through a new repository and then passes
     * the preset's name to the controller. With a null snapshot nothing happens.
     */
    public void savePreset(Application application) {
        if(presetSave != null) {
            PresetRepository presetRepository = new PresetRepository(application);
            presetRepository.savePreset(this.presetSave);
            GarraBexController controller = GarraBexController.getInstance();
            controller.onRecentPresetAdded(InfoListener.getPresetName(this.presetSave));
        }
    }

    /**
     * Sends the playback request and polls for our device on a worker thread; waiting, paused and
     * retryRequested are volatile because the view model sets them from the caller's thread while
     * the polling loop reads them on the worker.
     */
    private static class PairingTask extends MediumPriorityAsyncTask<Void, Integer, Integer> {

        private volatile boolean waiting;
        private volatile boolean paused;
        private volatile boolean retryRequested;
        private final MutableLiveData<Integer> liveData;
        private final SlingData session;
        private final ZoneId device;
        /**
         * Set only inside the polling loop, which runs only when the request response is 0, so a
         * true value always goes with a result of 0.
         */
        private boolean paired;

        private PairingTask(MutableLiveData<Integer> liveData, SlingData session, ZoneId device) {
            this.liveData = liveData;
            this.session = session;
            this.device = device;
            this.paired = false;
        }

        protected Integer pollRemoteSessions(Void... resources) {
            GarraBexController controller = GarraBexController.getInstance();

            String inputName = session.getAudioContentSourceDescription();
            String contentId = session.getStationId();
            String contentName = session.getStationName();
            String artUri = session.getStationArtUrl();
            String artistName = session.getArtistName();
            String albumName = session.getAlbumName();
            String trackName = session.getTrackName();
            String iconUrl = session.getServiceIcon();
            int trackPosition = session.getTrackPosition();
            int trackDuration = session.getTrackOffset();
            int shuffle = session.getShuffleState();
            int repeat = session.getRepeatState();
            String musicService = session.getContentType();
            String streamingQuality = session.getExtra();
            String username = session.getUsername();
            String primaryDeviceId = session.getPrimaryDeviceId();
            int groupUUID = session.getCriticalListeningMode();
            int maxQuality = session.getStreamingQuality();
            String[] linkedDeviceIds = session.getLinkedDeviceIds();

            // The arguments are positional and must follow sendSlingPlaybackRequest's parameter order.
            // Some local names differ from the getter they are read from, so go by the getter.
            int response = controller.sendSlingPlaybackRequest(
                    inputName,
                    contentId,
                    contentName,
                    artUri,
                    artistName,
                    albumName,
                    trackName,
                    iconUrl,
                    trackPosition,
                    trackDuration,
                    shuffle,
                    repeat,
                    musicService,
                    streamingQuality,
                    username,
                    primaryDeviceId,
                    groupUUID,
                    maxQuality,
                    linkedDeviceIds);
            // A response of 0 is the only case that starts polling; any other value is returned at
            // once with paired still false.
            boolean sessionEntryAvailable = response == 0;

            new StringBuilder().append("doInBackground - response: ").append(response);

            if (sessionEntryAvailable) {
                // Try to find our session on remote sessions to verify it was created with our device inside
                int maxAttempts = 40;
                int sleepOnPausedMs = 5000;
                int sleepBetweenAttemptsMs = 1000;
                // Timings: an active attempt sleeps 1000 ms and then queries, so 40 attempts take
                // at least 40 s; a waiting pass sleeps 2250 ms without querying; a paused pass
                // sleeps 5000 ms.
                int sleepWhileWaitingMs = sleepBetweenAttemptsMs + 1250;

                TreeMap<String, String> sessions = new TreeMap<>();
                AtomicReference<List<PlaybackState>> sessionList = new AtomicReference<>();
                AtomicReference<Boolean> protectionRestricted = new AtomicReference<>();
                AtomicReference<Boolean> premiumServiceSupported = new AtomicReference<>();
                AtomicReference<Boolean> instantMixSupported = new AtomicReference<>();

                search:
                for (int i = 0; i < maxAttempts; i++) {
                    // Cancellation is checked once per pass, before the sleep, so it may be
                    // noticed only after the current sleep ends.
                    if (isCancelled()) {
                        return response;
                    } else if (waiting) {
                        try {
                            // Waiting passes still use up attempts, so without a retry the loop
                            // ends after the remaining attempts at 2250 ms each. A pending retry
                            // resets i to 0, which the continue turns into 1, giving a nearly full
                            // new budget; on the first pass the flag is kept for the next one.
                            if (i > 0 && retryRequested) {
                                i = 0;
                                retryRequested = false;
                            }
                            Thread.sleep(sleepWhileWaitingMs);
                        } catch (InterruptedException e) {
                        }
                        continue;
                    } else if (paused) {
                        try {
                            Thread.sleep(sleepOnPausedMs);
                        } catch (InterruptedException e) {
                        }
                        // Start counting attempts again while paused
                        i = 0;
                        continue;
                    } else {
                        try {
                            Thread.sleep(sleepBetweenAttemptsMs);
                        } catch (InterruptedException e) {
                        }
                    }
                    new StringBuilder().append("doInBackground - searching remote sessions - ").append(i);
                    // The out-parameters are reused on every attempt; only the session list is
                    // read afterwards.
                    controller.getSessions(sessions, sessionList, protectionRestricted, premiumServiceSupported, instantMixSupported);

                    List<PlaybackState> remoteSessions = sessionList.get();

                    if (remoteSessions != null) {
                        for (PlaybackState remoteSession : remoteSessions) {
                            // Check if our device has joined the remote session
                            DeviceGroup leaderEntry = remoteSession.getLeaderEntry();

                            if (leaderEntry.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                                // Paired groups are matched by the names of their members
                                List<String> allNames = leaderEntry.getAllNames();
                                for(String deviceId : allNames) {
                                    // Matches when a member name contains the primary id as a
                                    // substring.
                                    if (deviceId.contains(session.getPrimaryDeviceId())) {
                                        paired = true;
                                        break;
                                    }
                                }

                                if (paired) {
                                    // After a match the worker sleeps 5000 ms before leaving both
                                    // loops, so the result is posted about 5 s after the device is
                                    // seen.
                                    SystemClock.sleep(sleepOnPausedMs);
                                    break search;
                                }
                            } else {
                                if (leaderEntry.getPairedHostId().contains(session.getPrimaryDeviceId())) {
                                    paired = true;
                                    SystemClock.sleep(sleepOnPausedMs);
                                    break search;
                                }
                            }
                        }
                    }
                }
            }

            // The return value is the sendSlingPlaybackRequest response. Whether the device joined is
            // carried separately by paired.
            return response;
        }

        /**
         * Posts the response when paired, otherwise the fixed value -666; since paired implies a 0
         * response, observers see 0 for a device that joined.
         */
        protected void deliverResult(Integer result) {
            super.onCancelled(result);
            if(paired) {
                this.liveData.postValue(result);
            } else {
                this.liveData.postValue(-666);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            deliverResult(result);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return pollRemoteSessions(params);
        }

        /**
         * Puts the loop into its waiting state until resumePolling clears it; the retry flag is
         * consumed by the next waiting pass with i above 0.
         */
        public void requestRetry() {
            waiting = true;
            retryRequested = true;
        }

        public void pausePolling() {
            paused = true;
        }

        /**
         * Clears both flags, so a resume also ends a waiting state started by requestRetry.
         */
        public void resumePolling() {
            waiting = false;
            paused = false;
        }
    }
}
