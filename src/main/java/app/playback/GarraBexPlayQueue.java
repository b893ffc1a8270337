/*
 * Keeps one player's ordered SongInfo queue and an optional shuffled order. It turns next,
 * previous, restart, add, remove and move requests into a slot to play and calls on a TrackChecker
 * for a given zone. currentIndex names a slot in playQueue, while shuffleIndex names a position in
 * shuffledQueue, whose Integer entries are themselves playQueue slots. Queue edits and playback
 * run under the private lock, except movePlayQueueItem2. Starting a track goes through
 * playCurrentQueueAtIndex, which can fall back to attemptPlayNextTrack to skip failures. A
 * PlayQueueListener hears queue changes through onComplete and index changes through onProgress.
 */
package app.playback;

import androidx.core.util.Pair;

import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Holds no zone of its own: every playback method takes the ZoneId to act on, while the queue,
 * shuffle order, positions and modes are shared by all zones passed in.
 */
public class GarraBexPlayQueue {

    /**
     * Tracks in play order, as SongInfo objects in a raw List, so reads cast each element. The
     * synchronizedList wrapper makes a single call atomic, but a read followed by a write is
     * atomic only while lock or the list itself is held.
     */
    private final List playQueue;
    /**
     * Integer entries giving the shuffled order: position p holds the playQueue slot played p-th.
     * The shuffle-mode insert and remove paths renumber these entries so they keep pointing at the
     * same songs.
     */
    private final List shuffledQueue;
    /**
     * Slot in playQueue of the current track in both modes. In shuffle mode
     * playCurrentQueueAtIndex sets it to the entry found at shuffleIndex, so getCurrentMetaData
     * can read playQueue directly.
     */
    private int currentIndex;
    /**
     * Position within shuffledQueue, used only while shuffle is on. getNextTrackIndex and
     * getPreviousTrackIndex move it themselves, unlike currentIndex, which the play step commits.
     */
    private int shuffleIndex;
    /**
     * Guards compound updates across both lists and both positions; the lists' own wrappers only
     * make single calls atomic. movePlayQueueItem2, the setters and the plain getters run without
     * it.
     */
    private final Object lock = new Object();
    /**
     * Optional; each notify helper checks it for null, so events are dropped until
     * setPlayQueueListener is called.
     */
    private PlayQueueListener listener;
    private final String playerName;
    /**
     * Receives every zone operation; each private helper below wraps exactly one of its methods.
     */
    private final TrackChecker controller;
    /**
     * Starts at REPEAT_OFF. REPEAT_ONE and REPEAT_ALL change how getNextTrackIndex,
     * getPreviousTrackIndex and attemptPlayNextTrack choose the next slot.
     */
    private RepeatMode repeatMode;
    /**
     * Read through isShuffle and written only by setShuffle, which rebuilds or clears
     * shuffledQueue at the same time.
     */
    private boolean shuffle;

    /**
     * Both lists start empty and shuffle starts false, so shuffledQueue gets entries only once
     * setShuffle, startTracks or an add method fills it.
     */
    public GarraBexPlayQueue(String playerName, TrackChecker controller) {
        this.playerName = playerName;
        this.controller = controller;
        playQueue = Collections.synchronizedList(new ArrayList());
        shuffledQueue = Collections.synchronizedList(new ArrayList());
        repeatMode = RepeatMode.REPEAT_OFF;
    }

    /**
     * Sends the argument, not the field; callers pass the new value right after assigning it. The
     * event is logged at warning level along with the index.
     */
    private void notifyCurrentIndexUpdated(int currentIndex) {
        if (listener != null) {
            PlaybackLog.logWarning("GarraBexPlayQueue - " + playerName, "PlayQueueUpdate - onCurrentlyPlayingIndexUpdated(): " + currentIndex);
            listener.onProgress(currentIndex);
        }
    }

    /**
     * Carries no data, so a listener has to read the queue back itself after onComplete.
     */
    private void notifyPlayQueueUpdated() {
        if (listener != null) {
            PlaybackLog.logWarning("GarraBexPlayQueue - " + playerName, "PlayQueueUpdate - onPlayQueueUpdated()");
            listener.onComplete();
        }
    }

    /**
     * Plays without moving currentIndex first: incrementOnError is false, so the slot is committed
     * only on success, and a failure is returned instead of skipped.
     */
    private CheckResult playTrackAtIndex(int indexToPlay, ZoneId zone) {
        return playTrackAtIndexWithOptions(indexToPlay, zone, false, true);
    }

    /**
     * Leaves shuffleIndex alone, because updateShuffle is passed as false.
     */
    private CheckResult playTrackAtIndexWithOptions(int indexToPlay, ZoneId zone, boolean incrementOnError, boolean autoRecovery) {
        return playCurrentQueueAtIndex(indexToPlay, zone, incrementOnError, autoRecovery, false, 0);
    }

    /**
     * The CheckResult from checkFormat is what playCurrentQueueAtIndex treats as the play outcome.
     * metaData must not be null, since toString is called for the log first.
     */
    private CheckResult startPlayingMetaData(SongInfo metaData, ZoneId zone) {
        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "startPlayingMetaData - metaData: " + metaData.toString() + ", zone: " + zone);
        return controller.checkFormat(metaData, zone);
    }

    private void stopZone(ZoneId zone) {
        controller.release(zone);
    }

    /**
     * Queues playQueue[indexToGapless] through validateMetadata rather than starting it. Only a
     * NO_ERROR result moves currentIndex, so a refused track leaves the current track in place. An
     * index past the end returns INVALID_METADATA without contacting the controller.
     */
    private CheckResult addCurrentQueueAtIndexToGapless(int indexToGapless, ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addCurrentQueueAtIndexToGapless - zone: " + zone + ", index: " + indexToGapless);
            if (playQueue.size() > indexToGapless) {
                SongInfo metaDataToGapless = (SongInfo) playQueue.get(indexToGapless);
                CheckResult error = addToGaplessMetaData(metaDataToGapless, zone);
                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addCurrentQueueAtIndexToGapless - zone: " + zone + ", index: " + indexToGapless + ", error: " + error);
                if (error == CheckResult.NO_ERROR) {
                    currentIndex = indexToGapless;
                    notifyCurrentIndexUpdated(indexToGapless);
                }
                return error;
            } else {
                return CheckResult.INVALID_METADATA;
            }
        }
    }

    /**
     * Called whenever a step finds nothing more to play; it resets the zone through the controller
     * but leaves the queue and both positions alone.
     */
    private void endOfPlayQueue(ZoneId zone) {
        controller.reset(zone);
    }

    private CheckResult addToGaplessMetaData(SongInfo metaData, ZoneId zone) {
        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addToGaplessMetaData - metaData: " + metaData.toString() + ", zone: " + zone);
        return controller.validateMetadata(metaData, zone);
    }

    /**
     * Combined with isPlayerBusy and isZoneReady to decide whether a request replaces the queue,
     * adds to it, or is refused as PLAYER_IS_BUSY.
     */
    private boolean isPlaying(ZoneId zone) {
        return controller.isAvailable(zone);
    }

    /** Whether the queue holds tracks. */
    public boolean hasActiveQueue() {
        return !playQueue.isEmpty();
    }

    /**
     * startTracks and startCurrentPlayQueueFromIndex refuse with PLAYER_IS_BUSY when isPlaying
     * holds and this returns false.
     */
    public boolean isPlayerBusy(ZoneId zone) {
        return controller.isSupported(zone);
    }

    private boolean isZoneReady(ZoneId zone) {
        return controller.isValid(zone);
    }

    /**
     * Steps forward (bNextTrack true) or backward from the current position until a track starts
     * or the queue runs out. bUserManuallySelected is passed to the index getter so that a user
     * request skips past a REPEAT_ONE track.
     */
    private CheckResult attemptPlayNextTrack(boolean bNextTrack, boolean bUserManuallySelected, ZoneId zone) {

        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "attemptToPlayTrackAfterFail - bNextTrack: " + bNextTrack + ", bUserManuallySelected: " + bUserManuallySelected + ", zone: " + zone);

        // Under REPEAT_ONE, an automatic advance would pick the same slot again through
        // getNextTrackIndex, so it stops at once.
        if ((getRepeatMode() == RepeatMode.REPEAT_ONE) && (!bUserManuallySelected)) {
            endOfPlayQueue(zone);
            return CheckResult.END_OF_PLAY_QUEUE;
        }

        CheckResult error;

        // Tries at most one step per track, and each step moves on by itself. In shuffle mode the
        // getter advances shuffleIndex; otherwise the play call with incrementOnError true commits
        // currentIndex before trying. Example: 3 tracks, current 0, forward, all failing: slots 1
        // and 2 are tried, then the end flag stops the loop, or under REPEAT_ALL slot 0 is the
        // third and last try.
        int queueSize = playQueue.size();
        for (int numberOfTries = 0; numberOfTries < queueSize; numberOfTries++) {
            int indexOfTrack;
            AtomicBoolean bReachedEndOfPlayQueue = new AtomicBoolean(false);
            if (bNextTrack) {
                indexOfTrack = getNextTrackIndex(bUserManuallySelected, bReachedEndOfPlayQueue);
            } else {
                indexOfTrack = getPreviousTrackIndex(bReachedEndOfPlayQueue, zone);
            }

            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "attemptToPlayTrackAfterFail - iteration: " + numberOfTries + ", indexOfTrack: " + indexOfTrack + ", bReachedEndOfPlayQueue: " + bReachedEndOfPlayQueue);
            if (bReachedEndOfPlayQueue.get()) {
                break;
            }

            // autoRecovery false keeps the inner call from re-entering this method, so only this
            // loop retries.
            error = playTrackAtIndexWithOptions(indexOfTrack, zone, true, false);
            if (error == CheckResult.NO_ERROR) {
                return error;
            }
        }

        PlaybackLog.logInfo("GarraBexPlayQueue - " + playerName, "attemptToPlayTrackAfterFail - failed attempt to play next track after 10 tries.");
        // Reached when every try failed or the end was hit. Callers therefore only get NO_ERROR or
        // END_OF_PLAY_QUEUE from this method.
        endOfPlayQueue(zone);

        return CheckResult.END_OF_PLAY_QUEUE;
    }

    private void clearZoneState(ZoneId zone) {
        controller.prepare(zone);
    }

    /**
     * Returns the controller's getStatus value for the zone; getPreviousTrackIndex compares it
     * with 4.
     */
    private int getZoneRetryCount(ZoneId zone) {
        return controller.getStatus(zone);
    }

    /**
     * Builds a new list of songs in shuffled order by looking up each shuffledQueue entry in
     * playQueue. It holds the shuffled list's monitor, then the play queue's; these are the
     * monitors the synchronizedList wrappers use, so neither list changes mid-walk. Entries
     * outside playQueue are skipped, so the result can be shorter than shuffledQueue.
     */
    public List getShuffledPlayQueue() {
        synchronized (shuffledQueue) {
            synchronized (playQueue) {
                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "getShuffledPlayQueue");
                List metaDataList = new ArrayList();
                for (Integer index : (List<Integer>) shuffledQueue) {
                    if (index >= 0 && index < playQueue.size()) {
                        metaDataList.add(playQueue.get(index));
                    }
                }
                return metaDataList;
            }
        }
    }

    /**
     * Returns the live shuffledQueue, not a copy; changes made through it bypass lock and the
     * position bookkeeping.
     */
    public List getShuffledQueueList() {
        return this.shuffledQueue;
    }

    /**
     * Replays whatever the current position names: shuffleIndex in shuffle mode, currentIndex
     * otherwise. startCurrentPlayQueueFromIndex reads its argument as a shuffle position when
     * shuffle is on. The removal methods use this to play the track that slid into a removed slot.
     */
    public CheckResult goToCurrentTrack(boolean userSelected, ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "goToCurrentTrack - userSelected: " + userSelected + ", zone: " + zone);
            CheckResult error = CheckResult.NO_ERROR;
            if (playQueue.isEmpty()) {
                currentIndex = 0;
                notifyCurrentIndexUpdated(currentIndex);
                shuffleIndex = 0;
                error = CheckResult.END_OF_PLAY_QUEUE;
            } else {
                int indexToPlay = isShuffle() ? shuffleIndex : currentIndex;
                error = startCurrentPlayQueueFromIndex(indexToPlay, zone, true);
                // Any other outcome, such as PLAYER_IS_BUSY or INVALID_METADATA, falls back to
                // stepping forward from the current slot.
                if (error != CheckResult.END_OF_PLAY_QUEUE && error != CheckResult.NO_ERROR) {
                    PlaybackLog.logInfo("GarraBexPlayQueue - " + playerName, "goToCurrentTrack error on startCurrentPlayQueueFromIndex - " + indexToPlay + ", error: " + error);
                    error = attemptPlayNextTrack(true, userSelected, zone);
                }
                // Any failure, END_OF_PLAY_QUEUE included, rewinds both positions to 0 so a later
                // call starts from the top.
                if (error != CheckResult.NO_ERROR) {
                    currentIndex = 0;
                    notifyCurrentIndexUpdated(currentIndex);
                    shuffleIndex = 0;
                }
            }
            return error;
        }
    }

    /**
     * Picks the next slot as a non-user request, so REPEAT_ONE yields the current track again,
     * then queues that track for gapless playback. In shuffle mode shuffleIndex has already moved
     * even if the controller refuses the track.
     */
    public CheckResult goToNextGaplessTrack(ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "goToNextGaplessTrack - zone: " + zone);
            int indexToGapless;
            AtomicBoolean bReachedEndOfPlayQueue = new AtomicBoolean(false);
            indexToGapless = getNextTrackIndex(false, bReachedEndOfPlayQueue);
            if (bReachedEndOfPlayQueue.get()) {
                return CheckResult.END_OF_PLAY_QUEUE;
            } else {
                return addCurrentQueueAtIndexToGapless(indexToGapless, zone);
            }
        }
    }

    /**
     * userSelected true lets a skip leave a REPEAT_ONE track; false repeats it.
     */
    public CheckResult goToNextTrack(boolean userSelected, ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "goToNextTrack - userSelected: " + userSelected + ", zone: " + zone);
            CheckResult error;
            int indexToPlay;
            AtomicBoolean bReachedEndOfPlayQueue = new AtomicBoolean(false);
            indexToPlay = getNextTrackIndex(userSelected, bReachedEndOfPlayQueue);
            if (bReachedEndOfPlayQueue.get()) {
                return CheckResult.END_OF_PLAY_QUEUE;
            }
            // incrementOnError true commits the slot first and lets a failure skip onward inside
            // playCurrentQueueAtIndex. That call then returns only NO_ERROR, END_OF_PLAY_QUEUE or
            // INVALID_METADATA, so the fallback below runs only when the slot was past the end of
            // playQueue.
            error = playTrackAtIndexWithOptions(indexToPlay, zone, true, true);
            if (error != CheckResult.END_OF_PLAY_QUEUE && error != CheckResult.NO_ERROR) {
                PlaybackLog.logInfo("GarraBexPlayQueue - " + playerName, "goToNextTrack error on playCurrentQueueAtIndex - " + indexToPlay + ", error: " + error);
                error = attemptPlayNextTrack(true, userSelected, zone);
            }
            return error;
        }
    }

    /**
     * Ignores the end flag. At the first track without REPEAT_ALL, the getter returns the current
     * slot, so the current track is started again.
     */
    public CheckResult goToPreviousTrack(ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "goToPreviousTrack - " + zone);
            int indexToPlay;
            AtomicBoolean bReachedEndOfPlayQueue = new AtomicBoolean(false);
            indexToPlay = getPreviousTrackIndex(bReachedEndOfPlayQueue, zone);
            // incrementOnError false moves currentIndex only when the track starts, and no
            // skipping happens inside. A failure is handled below by stepping backward as a user
            // request, which avoids the REPEAT_ONE stop in attemptPlayNextTrack.
            CheckResult error = playTrackAtIndexWithOptions(indexToPlay, zone, false, true);
            if (error != CheckResult.END_OF_PLAY_QUEUE && error != CheckResult.NO_ERROR) {
                PlaybackLog.logInfo("GarraBexPlayQueue - " + playerName, "goToPreviousTrack error on playCurrentQueueAtIndex - " + indexToPlay + ", error: " + error);
                error = attemptPlayNextTrack(false, true, zone);
            }
            return error;
        }
    }

    /**
     * Moves one entry within the list that defines the order in use: shuffledQueue when shuffle is
     * on, playQueue otherwise. The other list is left untouched, and the shuffle branch makes no
     * listener call. An out-of-range from or to returns with nothing changed.
     */
    public void movePlayQueueItem2(int from, int to) {
        if (isShuffle()) {
            if (from >= 0 && from < shuffledQueue.size() && to >= 0 && to < shuffledQueue.size()) {
                Integer index = (Integer) shuffledQueue.remove(from);
                shuffledQueue.add(to, index);
                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(shuffle) - mCurrentShuffleIndex: " + shuffleIndex + ", from: " + from + ", to: " + to);
                // Keeps shuffleIndex on the same track. Example with shuffleIndex 2: moving 4 to 1
                // pushes positions 1 to 3 right, so it becomes 3. Moving 0 to 3 pulls positions 1
                // to 3 left, so it becomes 1. Moving 4 to 3 touches neither side, so it stays 2.
                if (shuffleIndex == from) {
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(shuffle) -  mCurrentShuffleIndex == from");
                    shuffleIndex = to;
                } else if (to <= shuffleIndex && from > shuffleIndex) {
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(shuffle) -  moving track from GREATER position than now playing");
                    shuffleIndex++;
                } else if (from < shuffleIndex && to >= shuffleIndex) {
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(shuffle) -  moving track from LESSER position than now playing");
                    shuffleIndex--;
                } else {
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(shuffle) -  other condition?");
                }
            } else {
                return;
            }
        } else {
            if (from >= 0 && from < playQueue.size() && to >= 0 && to < playQueue.size()) {
                SongInfo temp = (SongInfo) playQueue.remove(from);
                playQueue.add(to, temp);
                // Fired before currentIndex is adjusted, so a listener reading the index in
                // onComplete still sees the old value.
                notifyPlayQueueUpdated();
                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(normal) - mCurrentPlayingIndex: " + currentIndex + ", from: " + from + ", to: " + to);
                // Same three cases as the shuffle branch, applied to currentIndex with a
                // notification for each change.
                if (currentIndex == from) {
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(normal) -  mCurrentPlayingIndex == from");
                    currentIndex = to;
                    notifyCurrentIndexUpdated(to);
                } else if (to <= currentIndex && from > currentIndex) {
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(normal) -  moving track from GREATER position than now playing");
                    currentIndex++;
                    notifyCurrentIndexUpdated(currentIndex);
                } else if (from < currentIndex && to >= currentIndex) {
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(normal) -  moving track from LESSER position than now playing");
                    currentIndex--;
                    notifyCurrentIndexUpdated(currentIndex);
                } else {
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "movePlayQueueItem(normal) -  other condition?");
                }
            } else {
                return;
            }
        }
    }

    /**
     * Central play step. incrementOnError true commits indexToPlay, and updatedIndex as
     * shuffleIndex when updateShuffle is set in shuffle mode, before asking the controller; false
     * commits them only after NO_ERROR. autoRecovery matters only together with incrementOnError,
     * where a failure hands over to attemptPlayNextTrack.
     */
    public CheckResult playCurrentQueueAtIndex(int indexToPlay, ZoneId zone, boolean incrementOnError, boolean autoRecovery, boolean updateShuffle, int updatedIndex) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "playCurrentQueueAtIndex - zone: " + zone + ", index: " + indexToPlay + ", incrementOnError: " + incrementOnError + ", enableErrorHandling: " + autoRecovery);
            // Only indexToPlay is range-checked; in shuffle mode the slot actually played comes
            // from shuffledQueue[shuffleIndex] below.
            if (playQueue.size() <= indexToPlay) {
                return CheckResult.INVALID_METADATA;
            }

            // Committing first leaves currentIndex on a failing slot, so the next step from
            // attemptPlayNextTrack starts after that slot instead of going back over it.
            if (incrementOnError) {
                currentIndex = indexToPlay;
                if (updateShuffle && isShuffle()) {
                    shuffleIndex = updatedIndex;
                }
                notifyCurrentIndexUpdated(currentIndex);
            }

            // in shuffle mode the track comes from the shuffled order, not from the requested index
            int metaDataIndex;
            if (isShuffle()) {
                metaDataIndex = (int) shuffledQueue.get(shuffleIndex);
                // In shuffle mode currentIndex follows the shuffle entry here, before the
                // controller answers, whatever incrementOnError says.
                currentIndex = metaDataIndex;
                notifyCurrentIndexUpdated(currentIndex);
            } else {
                metaDataIndex = indexToPlay;
            }

            SongInfo metaDataToPlay = (SongInfo) playQueue.get(metaDataIndex);
            CheckResult error = startPlayingMetaData(metaDataToPlay, zone);
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "playCurrentQueueAtIndex - zone: " + zone + ", index: " + indexToPlay + ", error: " + error);
            // With both flags set, a failure is replaced by attemptPlayNextTrack's result, so the
            // caller gets NO_ERROR or END_OF_PLAY_QUEUE rather than the controller's own code.
            if (autoRecovery) {
                if (incrementOnError) {
                    if (error != CheckResult.NO_ERROR) {
                        error = attemptPlayNextTrack(true, false, zone);
                    }
                }
            }
            // The deferred commit for incrementOnError false. On failure shuffleIndex keeps its
            // earlier value, and outside shuffle mode so does currentIndex.
            if (!incrementOnError && error == CheckResult.NO_ERROR) {
                currentIndex = metaDataIndex;
                if (updateShuffle && isShuffle()) {
                    shuffleIndex = updatedIndex;
                }
                notifyCurrentIndexUpdated(currentIndex);
            }
            return error;
        }
    }

    /**
     * Returns a Pair of the removed SongInfo, or null if none was removed, and a Boolean success
     * flag. removeIndex is a shuffledQueue position in shuffle mode and a playQueue slot
     * otherwise. An out-of-range removeIndex removes nothing yet reports success, because error
     * keeps its NO_ERROR start value.
     */
    public Pair removeTrackFromQueue2(int removeIndex, ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "removeTrackFromQueue - removeIndex: " + removeIndex);
            if (isShuffle()) {
                CheckResult error = CheckResult.NO_ERROR;
                SongInfo pRemovedItemFromPlayQueue = null;
                boolean success = false;
                if (removeIndex >= 0 && removeIndex < shuffledQueue.size()) {
                    int metaDataIndex = (int) shuffledQueue.remove(removeIndex);
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "removeTrackFromQueue - metaDataIndex: " + metaDataIndex);
                    if (metaDataIndex >= 0 && metaDataIndex < playQueue.size()) {
                        pRemovedItemFromPlayQueue = (SongInfo) playQueue.remove(metaDataIndex);
                        notifyPlayQueueUpdated();
                        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "removeTrackFromQueue - metaDataIndex: " + metaDataIndex + ", mCurrentPlayingIndex: " + currentIndex + ", removedMetaData: " + pRemovedItemFromPlayQueue);
                        // currentIndex is a playQueue slot, so it shifts whenever an earlier song
                        // goes, whatever the shuffle order.
                        if (metaDataIndex < currentIndex) {
                            currentIndex--;
                            notifyCurrentIndexUpdated(currentIndex);
                        }

                        // Renumbers the remaining entries so each still points at its song.
                        // Example: entries [2,0,3,1], shuffleIndex 2, currentIndex 3, removeIndex
                        // 1. Entry 0 and song 0 are removed, currentIndex drops to 2, and entries
                        // become [1,2,0]. shuffleIndex then drops to 1, whose entry 2 is the same
                        // track as before.
                        for (int i = 0; i < shuffledQueue.size(); i++) {
                            int value = (int) shuffledQueue.get(i);
                            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "removeTrackFromQueue(shuffle) - i: " + i + ", value: " + value);
                            if (value >= metaDataIndex) {
                                value--;
                                shuffledQueue.set(i, value);
                                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "removeTrackFromQueue(shuffle) - value decremented: " + shuffledQueue.get(i));
                            }
                        }
                    }
                    // Removing the current entry starts what now sits at that position, the next
                    // track in shuffle order.
                    if (removeIndex == shuffleIndex) {
                        error = goToCurrentTrack(true, zone);
                    } else if (removeIndex < shuffleIndex) {
                        shuffleIndex--;
                    }
                }
                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "removeTrackFromQueue(shuffle) - error: " + error);
                if (error == CheckResult.NO_ERROR) {
                    success = true;
                }
                // Success is false only when goToCurrentTrack did not return NO_ERROR,
                // END_OF_PLAY_QUEUE included; the zone is then reset.
                if (!success) {
                    endOfPlayQueue(zone);
                }
                return new Pair(pRemovedItemFromPlayQueue, success);
            } else {
                CheckResult error = CheckResult.NO_ERROR;
                SongInfo pRemovedItemFromPlayQueue = null;
                boolean success = false;
                if (removeIndex >= 0 && removeIndex < playQueue.size()) {
                    pRemovedItemFromPlayQueue = (SongInfo) playQueue.remove(removeIndex);
                    notifyPlayQueueUpdated();
                    // Same rule by slot: removing the current track plays the one that moved into
                    // its slot. Removing the only track yields END_OF_PLAY_QUEUE, so success is
                    // false and the zone is reset.
                    if (removeIndex == currentIndex) {
                        error = goToCurrentTrack(true, zone);
                    } else if (removeIndex < currentIndex) {
                        currentIndex--;
                        notifyCurrentIndexUpdated(currentIndex);
                    }
                }
                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "removeTrackFromQueue - error: " + error);
                if (error == CheckResult.NO_ERROR) {
                    success = true;
                }
                if (!success) {
                    endOfPlayQueue(zone);
                }
                return new Pair(pRemovedItemFromPlayQueue, success);
            }
        }
    }

    /**
     * Grows shuffledQueue to match playQueue and re-randomizes its tail; it does nothing unless
     * playQueue is longer. The missing slots are appended in order, then positions from
     * indexToStart on are shuffled, so earlier positions keep their order. Example: entries
     * [2,0,1], playQueue grows to 5, indexToStart 2: 3 and 4 are appended and positions 2 to 4 are
     * mixed among 1, 3 and 4.
     */
    protected void reshuffleFromIndex(int indexToStart) {
        synchronized (lock) {
            int i, j;
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "reshuffleFromIndex - indexToStart: " + indexToStart);
            int playQueueSize = playQueue.size();
            int currentNumberOfItemsInShuffleQueue = shuffledQueue.size();
            if (playQueueSize > currentNumberOfItemsInShuffleQueue) {
                // get the difference and add those items to the shuffle queue
                for (i = currentNumberOfItemsInShuffleQueue; i < playQueueSize; i++) {
                    shuffledQueue.add(i);
                }
                // shuffle from index to end
                if (indexToStart < shuffledQueue.size()) {
                    Random rng = new Random(System.nanoTime());
                    //split the list into shuffled chunk
                    List toShuffle = shuffledQueue.subList(indexToStart, shuffledQueue.size());
                    // Fisher–Yates from the end: position j swaps with a random position in 0..j,
                    // which may be j itself, so an entry can stay put.
                    for (j = toShuffle.size() - 1; j > 0; j--) {
                        int randomPosition = rng.nextInt(j + 1);
                        Integer temp = (Integer) toShuffle.get(j);
                        toShuffle.set(j, toShuffle.get(randomPosition)); //set the item at j to the random item
                        toShuffle.set(randomPosition, temp); //set the random item to item at j
                    }
                }
            }
        }
    }

    /**
     * start true aims at slot 0 and false at the last slot; an empty queue puts either value out
     * of range and returns INVALID_METADATA.
     */
    public CheckResult restartPlayQueue(boolean start, ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "restartPlayQueue - start: " + start + ", zone: " + zone);
            int indexToPlay;
            if (start) {
                indexToPlay = 0;
            } else {
                indexToPlay = playQueue.size() - 1;
            }

            if (indexToPlay >= playQueue.size() || indexToPlay < 0) {
                return CheckResult.INVALID_METADATA;
            } else {
                // A fresh full shuffle is made with no track kept on top and shuffleIndex at 0, so
                // the track played is the first of the new order. start only decides the
                // currentIndex announced in between.
                if (isShuffle()) {
                    createShuffledPlayQueue(false);
                    currentIndex = indexToPlay;
                    notifyCurrentIndexUpdated(indexToPlay);
                    indexToPlay = (int) shuffledQueue.get(shuffleIndex);
                }
                // incrementOnError true: a failing first track skips onward through
                // attemptPlayNextTrack.
                return playTrackAtIndexWithOptions(indexToPlay, zone, true, true);
            }
        }
    }

    /**
     * Swaps in a new track list and sets currentIndex with no range check, no listener call and no
     * playback. shuffledQueue and shuffleIndex are left as they were. An empty list returns
     * INVALID_METADATA and keeps the old queue.
     */
    public CheckResult replacePlayQueue(List metaDataList, int indexToPlay) {
        synchronized (lock) {
            if (metaDataList.size() >= 1) {
                playQueue.clear();
                playQueue.addAll(metaDataList);
                currentIndex = indexToPlay;
                return CheckResult.NO_ERROR;
            } else {
                return CheckResult.INVALID_METADATA;
            }
        }
    }

    public void setPlayQueueListener(PlayQueueListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect at the next index lookup; nothing is replayed or reordered.
     */
    public void setRepeatMode(RepeatMode mode) {
        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "setRepeatMode - " + mode);
        repeatMode = mode;
    }

    /**
     * Turning shuffle on builds a new order with the current track at position 0; turning it off
     * drops the order and resets shuffleIndex. Calling it with the current value does the work
     * again, so a second setShuffle(true) reshuffles.
     */
    public void setShuffle(boolean shuffle) {
        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "setShuffle - " + shuffle);
        this.shuffle = shuffle;
        if (isShuffle()) {
            createShuffledPlayQueue(true);
        } else {
            clearShuffledPlayQueue();
        }
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /**
     * useCurrentQueue false: positions are committed only on success, and a failing track is
     * reported, not skipped.
     */
    public CheckResult startPlayQueueFromIndex(int indexToStart, ZoneId zone) {
        return startCurrentPlayQueueFromIndex(indexToStart, zone, false);
    }

    /**
     * indexToStart is a shuffle position when shuffle is on and a playQueue slot otherwise, but it
     * is range-checked against playQueue either way. useCurrentQueue is passed on as
     * incrementOnError.
     */
    public CheckResult startCurrentPlayQueueFromIndex(int indexToStart, ZoneId zone, boolean useCurrentQueue) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "startCurrentPlayQueueFromIndex - index: " + indexToStart + ", zone: " + zone);
            if (indexToStart < 0 || indexToStart >= playQueue.size() || playQueue.size() == 0) {
                return CheckResult.INVALID_METADATA;
            } else if (isPlaying(zone) && !isPlayerBusy(zone)) {
                return CheckResult.PLAYER_IS_BUSY;
            } else {
                int indexToPlay;
                if (isShuffle()) {
                    // shuffleIndex moves before playing, whatever the outcome.
                    shuffleIndex = indexToStart;
                    indexToPlay = (int) shuffledQueue.get(indexToStart);
                } else {
                    indexToPlay = indexToStart;
                }
                return playTrackAtIndexWithOptions(indexToPlay, zone, useCurrentQueue, true);
            }
        }
    }

    /**
     * No auto-retry: a player that is not ready returns PLAYER_IS_BUSY at once, and the start
     * track is committed only if it plays.
     */
    public CheckResult startTracksFromIndex(List metaDataList, int indexToStart, ZoneId zone) {
        return startTracks(metaDataList, indexToStart, false, zone);
    }

    /**
     * Replaces the whole queue with metaDataList and starts at indexToStart, an index into that
     * list. shouldAutoRetry both enables the wait below and is passed as incrementOnError, so
     * failing tracks are skipped instead of reported.
     */
    public CheckResult startTracks(List metaDataList, int indexToStart, boolean shouldAutoRetry, ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "startTracks - tracks: " + metaDataList.size() + ", index: " + indexToStart + ", zone: " + zone);
            if (indexToStart >= metaDataList.size() || indexToStart < 0) {
                return CheckResult.INVALID_METADATA;
            } else {
                int autoRetryCount = 0;
                // With shouldAutoRetry, rechecks up to 10 more times one second apart, about 10
                // seconds in all, before returning PLAYER_IS_BUSY. The sleep runs while lock is
                // held, so every method that takes lock waits as well.
                do {
                    try {
                        boolean notReady = false;
                        if ((isPlaying(zone) && !isPlayerBusy(zone))) {
                            notReady = true;
                        }
                        if (notReady) {
                            if (shouldAutoRetry && (autoRetryCount < 10)) {
                                autoRetryCount++;
                                Thread.sleep(1000);
                            } else {
                                return CheckResult.PLAYER_IS_BUSY;
                            }
                        } else {
                            break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        return CheckResult.PLAYER_IS_BUSY;
                    }
                }
                while (true);
                playQueue.clear();
                playQueue.addAll(metaDataList);
                notifyPlayQueueUpdated();
                // currentIndex is set first because createShuffledPlayQueue(true) keeps the track
                // at currentIndex at shuffle position 0. Example: five tracks and indexToStart 3
                // give an order starting with 3, with shuffleIndex 0.
                if (isShuffle()) {
                    currentIndex = indexToStart;
                    notifyCurrentIndexUpdated(currentIndex);
                    createShuffledPlayQueue(true);
                }
                // In shuffle mode the start becomes position 0, passed both as the index and as
                // the shuffleIndex to commit.
                indexToStart = isShuffle() ? 0 : indexToStart;
                return playCurrentQueueAtIndex(indexToStart, zone, shouldAutoRetry, true, true, indexToStart);
            }
        }
    }

    /**
     * Changes genreId in place on every queued SongInfo whose genreId matches oldPlaylistId.
     * Copies from getPlayQueue hold the same objects and see the change. No listener call is made.
     */
    public void updateCurrentPlayQueuePlaylistId(String oldPlaylistId, String newPlaylistId) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "updateCurrentPlayQueuePlaylistId - oldId: " + oldPlaylistId + ", newId: " + newPlaylistId);
            for (SongInfo metaData : (List<SongInfo>) playQueue) {
                if (metaData != null && metaData.getGenreId() != null) {
                    if (metaData.getGenreId().contentEquals(oldPlaylistId)) {
                        metaData.setGenreId(newPlaylistId);
                    }
                }
            }
        }
    }

    public CheckResult addTrack(SongInfo metaData, ZoneId zone) {
        return addTrackToEndOfQueue(metaData, zone, true);
    }

    /**
     * Appends one track. It first discards the old queue when isPlaying is false while
     * isPlayerBusy is true, or when isZoneReady is false. currentIndex is not reset in that case.
     */
    public CheckResult addTrackToEndOfQueue(SongInfo metaData, ZoneId zone, boolean shouldStartPlayingFY) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToEndOfQueue - " + metaData.getSongName());
            if ((!isPlaying(zone) && isPlayerBusy(zone)) || !isZoneReady(zone)) {
                playQueue.clear();
                shuffledQueue.clear();
                shuffleIndex = 0;
            }
            playQueue.add(metaData);
            notifyPlayQueueUpdated();
            // The new entry is the old shuffle length, which names the new slot when both lists
            // were the same length. It goes at the end of the order without randomizing and is
            // added even with shuffle off.
            shuffledQueue.add(shuffledQueue.size());
            // Plays slot 0, or in shuffle mode the entry at shuffleIndex, only when asked and when
            // the zone is not both playing and ready; otherwise the track waits in the queue.
            return shouldStartPlayingFY && !(isPlaying(zone) && isZoneReady(zone)) ? playTrackAtIndex(0, zone) : CheckResult.NO_ERROR;
        }
    }

    /**
     * index may equal the size, which appends. Playback of slot 0 (shuffle position shuffleIndex)
     * is attempted whenever the zone is not both playing and ready.
     */
    public CheckResult addTrackToIndexInQueue(SongInfo metaData, int index, ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToIndexInQueue - index: " + index + ", zoneEnum: " + zone);
            int playQueueSize = playQueue.size();
            if (index >= 0 && index <= playQueueSize) {
                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToIndexInQueue - start - mCurrentPlayingIndex: " + currentIndex + ", mCurrentShuffleIndex: " + shuffleIndex);
                playQueue.add(index, metaData);
                notifyPlayQueueUpdated();
                // playQueueSize > 0 leaves currentIndex unchanged when inserting into an empty
                // queue.
                if (index <= currentIndex && playQueueSize > 0) {
                    currentIndex++;
                    notifyCurrentIndexUpdated(currentIndex);
                }
                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToIndexInQueue - incremented? - mCurrentPlayingIndex: " + currentIndex);
                if (isShuffle()) {
                    int i;
                    // Shift first, then insert: entries at or past index move up so they keep
                    // naming their songs, and the new song takes shuffle position index, equal to
                    // its slot. Example: entries [2,0,3,1], shuffleIndex 1, insert at 2. The shift
                    // gives [3,0,4,1], the insert gives [3,0,2,4,1], and shuffleIndex stays 1.
                    for (i = 0; i < shuffledQueue.size(); i++) {
                        int value = (int) shuffledQueue.get(i);
                        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToIndexInQueue - i: " + i + ", value: " + value);
                        if (value >= index) {
                            value++;
                            shuffledQueue.set(i, value);
                            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToIndexInQueue - value incremented: " + shuffledQueue.get(i));
                        }
                    }
                    shuffledQueue.add(index, index);
                    if (index <= shuffleIndex && playQueueSize > 0) {
                        shuffleIndex++;
                    }
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToIndexInQueue - incremented? - mCurrentShuffleIndex: " + shuffleIndex);
                }
                return !(isPlaying(zone) && isZoneReady(zone)) ? playTrackAtIndex(0, zone) : CheckResult.NO_ERROR;
            } else {
                return CheckResult.INVALID_METADATA;
            }
        }
    }

    /**
     * Queues the track after the current one without jumping to it.
     */
    public CheckResult addTrackToNext(SongInfo metaData, ZoneId zone) {
        return addTrackToNextInQueue(metaData, zone, false);
    }

    /**
     * When the zone is playing and ready, the track goes right after currentIndex in playQueue
     * and, in shuffle mode, right after shuffleIndex in the order, so it comes up next either way.
     * Otherwise the queue is replaced by this single track.
     */
    public CheckResult addTrackToNextInQueue(SongInfo metaData, ZoneId zone, boolean shouldStartPlayback) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToNextInQueue - " + metaData.getSongName());
            int shufflePositionToPlay = 0;
            if (isPlaying(zone) && isZoneReady(zone)) {
                if (currentIndex >= 0 && currentIndex < playQueue.size()) {
                    int queuePositionToAdd = currentIndex + 1;
                    // Announces currentIndex unchanged; inserting after it does not move it.
                    notifyCurrentIndexUpdated(currentIndex);
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToNextInQueue - queuePositionToAdd: " + queuePositionToAdd);
                    playQueue.add(queuePositionToAdd, metaData);
                    notifyPlayQueueUpdated();

                    if (isShuffle()) {
                        int shufflePositionToAdd = shuffleIndex + 1;
                        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToNextInQueue - shufflePositionToAdd: " + shufflePositionToAdd);

                        int i;
                        for (i = 0; i < shuffledQueue.size(); i++) {
                            int value = (int) shuffledQueue.get(i);
                            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToNextInQueue - i: " + i + ", value: " + value);
                            // Entries past the insertion slot shift up before the new entry is
                            // added, so the new entry alone names queuePositionToAdd.
                            if (value >= queuePositionToAdd) {
                                value++;
                                shuffledQueue.set(i, value);
                                PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToNextInQueue - value incremented: " + shuffledQueue.get(i));
                            }
                        }

                        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToNextInQueue - added " + queuePositionToAdd + " to " + shufflePositionToAdd);
                        shuffledQueue.add(shufflePositionToAdd, queuePositionToAdd);
                        // Kept so the optional immediate play below commits shuffleIndex to the
                        // new entry.
                        shufflePositionToPlay = shufflePositionToAdd;
                    }
                } else {
                    // currentIndex lies outside the queue: the track is appended, with
                    // shuffleIndex as its shuffle entry.
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToNextInQueue - nothing in queue adding to " + currentIndex);
                    playQueue.add(metaData);
                    notifyPlayQueueUpdated();
                    shuffledQueue.add(shuffleIndex);
                }
            } else {
                playQueue.clear();
                playQueue.add(0, metaData);
                notifyPlayQueueUpdated();
                currentIndex = 0;
                notifyCurrentIndexUpdated(currentIndex);
                if (isShuffle()) {
                    createShuffledPlayQueue(true);
                }
            }
            // The zone checks are read again after the edit. With shouldStartPlayback, slot
            // currentIndex + 1 is played with incrementOnError true. That slot and
            // shufflePositionToPlay, used only in shuffle mode, are committed before the attempt.
            return !(isPlaying(zone) && isZoneReady(zone)) ? playTrackAtIndex(0, zone) : (shouldStartPlayback ? playCurrentQueueAtIndex(currentIndex + 1, zone, true, true, true, shufflePositionToPlay) : CheckResult.NO_ERROR);
        }
    }

    /**
     * Uses the same replace-or-append test as addTrackToEndOfQueue. Replacing starts slot 0 at
     * once. Appending makes no play call, and in shuffle mode mixes the new tracks into the order
     * after shuffleIndex.
     */
    public CheckResult addTracksToQueue(List metaDataList, ZoneId zone) {
        synchronized (lock) {
            if (metaDataList.size() >= 1) {
                if ((!isPlaying(zone) && isPlayerBusy(zone)) || !isZoneReady(zone)) {
                    playQueue.clear();
                    playQueue.addAll(metaDataList);
                    notifyPlayQueueUpdated();
                    currentIndex = 0;
                    notifyCurrentIndexUpdated(currentIndex);
                    if (isShuffle()) {
                        // currentIndex is 0 here, so slot 0 stays at shuffle position 0 and
                        // playTrackAtIndex(0) plays it in both modes.
                        createShuffledPlayQueue(true);
                    }
                    return playTrackAtIndex(0, zone);
                } else {
                    playQueue.addAll(metaDataList);
                    notifyPlayQueueUpdated();
                    if (isShuffle()) {
                        // Positions after the current one are reshuffled together with the new
                        // slots, so the upcoming order changes too, not only the new tracks'
                        // places.
                        reshuffleFromIndex(shuffleIndex + 1);
                    }
                    return CheckResult.NO_ERROR;
                }
            } else {
                return CheckResult.INVALID_METADATA;
            }
        }
    }

    /**
     * Same as addTracksToQueue, except that appended tracks are shuffled in from position toIndex
     * + 1, which the caller supplies instead of shuffleIndex. Positions up to toIndex keep their
     * order.
     */
    public CheckResult addTracksToQueueFromIndex(List metaDataList, ZoneId zone, int toIndex) {
        synchronized (lock) {
            if (metaDataList.size() >= 1) {
                if ((!isPlaying(zone) && isPlayerBusy(zone)) || !isZoneReady(zone)) {
                    playQueue.clear();
                    playQueue.addAll(metaDataList);
                    notifyPlayQueueUpdated();
                    currentIndex = 0;
                    notifyCurrentIndexUpdated(currentIndex);
                    if (isShuffle()) {
                        createShuffledPlayQueue(true);
                    }
                    return playTrackAtIndex(0, zone);
                } else {
                    playQueue.addAll(metaDataList);
                    notifyPlayQueueUpdated();
                    if (isShuffle()) {
                        reshuffleFromIndex(toIndex + 1);
                    }
                    return CheckResult.NO_ERROR;
                }
            } else {
                return CheckResult.INVALID_METADATA;
            }
        }
    }

    /**
     * Inserts the whole list, in its own order, after currentIndex when the zone is playing and
     * ready, without playing anything. Otherwise it replaces the queue with the list and plays
     * slot 0.
     */
    public CheckResult addTracksToNextInQueue(List metaDataList, ZoneId zone) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTracksToNextInQueue - " + metaDataList.size());
            if (metaDataList.size() >= 1) {
                if (isPlaying(zone) && isZoneReady(zone)) {
                    int position = currentIndex + 1;
                    PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "addTrackToNextInQueue - queuePositionToAdd: " + position);
                    // A position equal to the size is a valid point for addAll(int, ...), but a
                    // larger one would throw, so the list is appended instead.
                    if (position > playQueue.size()) {
                        playQueue.addAll(metaDataList);
                    } else {
                        playQueue.addAll(position, metaDataList);
                    }
                    notifyPlayQueueUpdated();
                    if (isShuffle()) {
                        // oldSize is the length before the insert, so values from oldSize on are
                        // the entries reshuffleFromIndex appends.
                        int oldSize = playQueue.size() - metaDataList.size();
                        // Appends entries oldSize onward and shuffles positions after
                        // shuffleIndex. When position is oldSize or more the tracks really were
                        // appended, so those entries are already right and the remap below is
                        // skipped.
                        reshuffleFromIndex(shuffleIndex + 1);
                        // Entries appended for the new tracks are mapped to where they were
                        // inserted, and entries past the insertion point move up to match.
                        if (position < oldSize) {
                            // Example: oldSize 5, position 2, two tracks. New entries 5 and 6
                            // become 2 and 3, and old entries 2, 3 and 4 become 4, 5 and 6.
                            for (int i = 0; i < shuffledQueue.size(); i++) {
                                int value = (int) shuffledQueue.get(i);
                                if (value >= oldSize) {
                                    shuffledQueue.set(i, value - oldSize + position);
                                } else if (value >= position) {
                                    shuffledQueue.set(i, value + metaDataList.size());
                                }
                            }
                        }
                    }
                    return CheckResult.NO_ERROR;
                } else {
                    playQueue.clear();
                    playQueue.addAll(0, metaDataList);
                    notifyPlayQueueUpdated();
                    currentIndex = 0;
                    notifyCurrentIndexUpdated(currentIndex);
                    if (isShuffle()) {
                        createShuffledPlayQueue(true);
                    }
                    return playTrackAtIndex(0, zone);
                }
            } else {
                return CheckResult.INVALID_METADATA;
            }
        }
    }

    /**
     * Stops and prepares the zone, empties everything and notifies the listener.
     */
    public CheckResult clearPlayQueue(ZoneId zone) {
        return clearPlayQueueInternal(zone, true);
    }

    /**
     * When a zone is given, releases and then prepares it; a null zone clears only the queue
     * state. Both lists are emptied and both positions zeroed. fireUpdate false suppresses both
     * listener calls. Always returns NO_ERROR.
     */
    public CheckResult clearPlayQueueInternal(ZoneId zone, boolean fireUpdate) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "clearPlayQueue");
            if (zone != null) {
                stopZone(zone);
                clearZoneState(zone);
            }
            playQueue.clear();
            if (fireUpdate) {
                notifyPlayQueueUpdated();
            }
            shuffledQueue.clear();
            currentIndex = 0;
            if (fireUpdate) {
                notifyCurrentIndexUpdated(currentIndex);
            }
            shuffleIndex = 0;
            return CheckResult.NO_ERROR;
        }
    }

    /**
     * Leaves the shuffle flag as it is; setShuffle(false) is what turns the flag off along with
     * this.
     */
    protected void clearShuffledPlayQueue() {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "clearShuffledPlayQueue");
            shuffleIndex = 0;
            shuffledQueue.clear();
        }
    }

    /**
     * Rebuilds the order from scratch over all playQueue slots and sets shuffleIndex to 0. With
     * keepTopOfShuffledPlayQueue, the track at currentIndex is taken out, the rest are shuffled,
     * and that track goes back at position 0, so position 0 continues the current track.
     */
    protected void createShuffledPlayQueue(boolean keepTopOfShuffledPlayQueue) {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "createShuffledPlayQueue - " + keepTopOfShuffledPlayQueue);
            int i;
            shuffleIndex = 0;
            shuffledQueue.clear();
            int size = playQueue.size();
            int topItem = getCurrentMetaDataIndex();
            for (i = 0; i < size; i++) {
                shuffledQueue.add(i);
            }
            if (keepTopOfShuffledPlayQueue && topItem < shuffledQueue.size()) {
                // remove(int) removes by position, and the list still holds 0 to size - 1 in
                // order, so position topItem holds value topItem. Example: size 4, current 2:
                // [0,1,2,3] becomes [0,1,3], is shuffled to say [3,0,1], and ends as [2,3,0,1].
                shuffledQueue.remove(topItem);
            }
            Random rng = new Random(System.nanoTime());
            for (i = shuffledQueue.size() - 1; i > 0; i--) {
                // rng.nextInt needs a positive bound. The loop runs only while i is at least 1,
                // so i + 1 is at least 2.
                int randomPosition = rng.nextInt(i + 1);
                Integer randomChoice = (Integer) shuffledQueue.get(i);
                shuffledQueue.set(i, (Integer) shuffledQueue.get(randomPosition));
                shuffledQueue.set(randomPosition, randomChoice);
            }
            // This test matches the one before the removal, so it is true exactly when the
            // removal took place.
            if (keepTopOfShuffledPlayQueue && topItem < size) {
                shuffledQueue.add(0, topItem);
            }
        }
    }

    /**
     * Gives a shuffle position in shuffle mode and a playQueue slot otherwise;
     * getCurrentMetaDataIndex gives the slot in both modes.
     */
    public int getCurrentIndex() {
        return isShuffle() ? getCurrentShuffleIndex() : getCurrentMetaDataIndex();
    }

    /**
     * currentIndex is a playQueue slot in both modes. Returns null rather than failing when it is
     * out of range, as after clearing, where currentIndex is 0 and the queue empty.
     */
    public SongInfo getCurrentMetaData() {
        synchronized (lock) {
            PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "getCurrentMetaData");
            if (currentIndex >= 0 && currentIndex < playQueue.size()) {
                return (SongInfo) playQueue.get(currentIndex);
            } else {
                return null;
            }
        }
    }

    /**
     * Reads the field without lock.
     */
    public int getCurrentMetaDataIndex() {
        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "getCurrentMetaDataIndex - " + currentIndex);
        return currentIndex;
    }

    /**
     * Both branches return a new list, so edits to the result do not reach the queue; the shuffle
     * branch lists songs in play order.
     */
    public List getActivePlayQueue() {
        return isShuffle() ? getShuffledPlayQueue() : getPlayQueue();
    }

    public int getCurrentShuffleIndex() {
        return shuffleIndex;
    }

    /**
     * Returns the playQueue slot to play next and sets reachedEndOfPlayQueue when there is none;
     * callers check the flag first, since the value returned with it is not meant to be played. In
     * shuffle mode it advances shuffleIndex itself. Outside shuffle mode it only reads
     * currentIndex and leaves the commit to the play step.
     */
    protected int getNextTrackIndex(boolean userSelected, AtomicBoolean reachedEndOfPlayQueue) {
        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "getNextTrackIndex");
        int indexToPlay = 0;
        boolean shouldRepeatTrack = (getRepeatMode() == RepeatMode.REPEAT_ONE) && (!userSelected);
        boolean shouldRepeatQueue = getRepeatMode() == RepeatMode.REPEAT_ALL;
        boolean shuffleOn = isShuffle();
        // REPEAT_ONE on an automatic advance returns the current slot and moves nothing; a user
        // skip falls through to the normal order.
        if (shouldRepeatTrack) {
            indexToPlay = currentIndex;
        } else if (shuffleOn) {
            // A missing or stale order is rebuilt with the current track first, which also resets
            // shuffleIndex to 0 before the step below.
            if (shuffledQueue.isEmpty() || (shuffledQueue.size() != playQueue.size())) {
                createShuffledPlayQueue(true);
            }
            // At the last shuffle position, REPEAT_ALL makes a whole new order with nothing kept
            // on top and returns its first entry. Otherwise the end is reported and shuffleIndex
            // stays put.
            if ((shuffleIndex + 1) >= playQueue.size()) {
                if (shouldRepeatQueue && !shuffledQueue.isEmpty() && shuffledQueue.size() > shuffleIndex) {
                    createShuffledPlayQueue(false);
                    indexToPlay = (int) shuffledQueue.get(shuffleIndex);
                } else {
                    reachedEndOfPlayQueue.set(true);
                }
            } else {
                shuffleIndex++;
                if (shuffleIndex >= shuffledQueue.size()) {
                    shuffleIndex = 0;
                    reachedEndOfPlayQueue.set(true);
                }
                if (!shuffledQueue.isEmpty() && shuffledQueue.size() > shuffleIndex) {
                    indexToPlay = (int) shuffledQueue.get(shuffleIndex);
                }
            }
        } else if ((currentIndex + 1) >= playQueue.size()) {
            // At the last slot, REPEAT_ALL wraps to 0 through the initial value of indexToPlay
            // without setting the flag. Example with 5 tracks and currentIndex 4: REPEAT_ALL
            // returns 0, REPEAT_OFF sets the flag.
            if (!shouldRepeatQueue) {
                reachedEndOfPlayQueue.set(true);
            }
        } else {
            indexToPlay = currentIndex + 1;
        }
        return indexToPlay;
    }

    /**
     * Shallow copy: list edits do not reach the queue, but the SongInfo objects are the queued
     * ones.
     */
    public List getPlayQueue() {
        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "getPlayQueue");
        return new ArrayList(playQueue);
    }

    /**
     * Returns the playQueue slot to go back to. A getStatus value of 4 or more for the zone
     * returns currentIndex at once and moves nothing. In shuffle mode it steps shuffleIndex back
     * itself. At position 0 it wraps to the last position under REPEAT_ALL; otherwise it sets the
     * flag and returns the current entry, which goToPreviousTrack then replays.
     */
    protected int getPreviousTrackIndex(AtomicBoolean reachedEndOfPlayQueue, ZoneId zone) {
        PlaybackLog.logDebug("GarraBexPlayQueue - " + playerName, "getPreviousTrackIndex");
        int count = getZoneRetryCount(zone);
        if (count >= 4) {
            return currentIndex;
        }
        int indexToPlay = 0;
        boolean shouldRepeatQueue = getRepeatMode() == RepeatMode.REPEAT_ALL;
        if (isShuffle()) {
            if (shuffledQueue.isEmpty() || shuffledQueue.size() != playQueue.size()) {
                createShuffledPlayQueue(true);
            }
            if (shuffleIndex < 1) {
                if (shouldRepeatQueue) {
                    shuffleIndex = shuffledQueue.size() - 1;
                    indexToPlay = (int) shuffledQueue.get(shuffleIndex);
                } else {
                    reachedEndOfPlayQueue.set(true);
                    indexToPlay = (int) shuffledQueue.get(shuffleIndex);
                }
            } else {
                shuffleIndex = shuffleIndex - 1;
                indexToPlay = (int) shuffledQueue.get(shuffleIndex);
            }
        } else if (currentIndex == 0) {
            // At slot 0, REPEAT_ALL wraps to the last slot; otherwise the flag is set and slot 0
            // is returned.
            if (shouldRepeatQueue) {
                indexToPlay = playQueue.size() - 1;
            } else {
                reachedEndOfPlayQueue.set(true);
                indexToPlay = currentIndex;
            }
        } else {
            indexToPlay = currentIndex - 1;
        }
        return indexToPlay;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }
}
