/*
 * Adapts index-based PlayerController calls onto the GarraBexPlayer singleton, turning each int
 * index into a ZoneId through GarraBexController. Most methods first check that the player
 * contains that zone and then delegate; otherwise they send an IllegalStateException to the
 * player's error handler, if one is set, and return false, null or an empty string. A few methods
 * only read or write one of four 4-slot boolean arrays kept here, with no zone check. The bridge
 * is a lazily created singleton reached through getInstance().
 */
package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.PlayerController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Bridge between PlayerZone & PlayerController, required for initiating PlaybackSession without
 * changing the interface of the PlayerController
 * 
 */

public class PlayerZoneBridge implements PlayerController {
    
    
    /**
     * Player captured once in the constructor; every delegating call below goes through this
     * reference.
     */
    private GarraBexPlayer playerZone;
    /**
     * Each flag array has one slot for each index 0 to 3, so any method that touches one throws
     * ArrayIndexOutOfBoundsException for other indexes. This array is written by setOpen and read
     * by isLinked.
     */
    private boolean[] repeatEnabled;
    /**
     * Written by setEnabled and read by isSupported.
     */
    private boolean[] shuffleEnabled;
    /**
     * Written by setRepeat and read by isFlagSet.
     */
    private boolean[] muteEnabled;
    /**
     * Written by setLinked and read by isNormalizeEnabled.
     */
    private boolean[] normalizeEnabled;
    
    /**
     * Returns the one shared instance; the holder class is initialised, and the constructor run,
     * only on the first call.
     */
    static PlayerZoneBridge getInstance() {
        return InstanceHolder.instance;
    }
    
    private PlayerZoneBridge(){
        playerZone = GarraBexPlayer.getInstance();
        repeatEnabled = new boolean[4];
        shuffleEnabled = new boolean[4];
        muteEnabled = new boolean[4];
        normalizeEnabled = new boolean[4];
    }
    
    /**
     * The JVM initialises this class once, on first access, so the instance is created exactly
     * once without explicit locking.
     */
    private static abstract class InstanceHolder {
        private static final PlayerZoneBridge instance = new PlayerZoneBridge();
    }
    
    /**
     * Asks the controller singleton on every call; nothing is cached here.
     */
    private ZoneId getZone(int i) {
        return GarraBexController.getInstance().toZoneId(i);
    }
    /**
     * Only reports the problem; it never throws or stops the caller, which then returns its own
     * default. With no error handler set, nothing is reported.
     */
    private void reportInvalidZone(int idx) {
        if(playerZone.getErrorHandler() != null) {
            playerZone.getErrorHandler().onError(
                new IllegalStateException("The " + getZone(idx) +
                    " is not the part of GarraBexPlayerZone")
            );
        }
    }

    /**
     * Reads back the flag stored by setEnabled, not anything from the player.
     */
    @Override
    public boolean isSupported(int i) {
        return shuffleEnabled[i];
    }

    /**
     * Synchronized on this bridge, as are remove, setSelected and mute; the other delegating
     * methods take no lock.
     */
    @Override
    public synchronized void setFlag(boolean b, int i) {
        if(playerZone.containsZone(getZone(i))){
            playerZone.setFlag(b, getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public boolean isFlagSet(int i) {
        return muteEnabled[i];
    }

    /**
     * Unlike setFlag, passes the raw index to the player rather than the ZoneId.
     */
    @Override
    public void clearFlag(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.clearFlag(i);
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void select(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.select(i);
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * Only sets the zone's mute state to false; mute sets the same state to true.
     */
    @Override
    public synchronized void remove(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.setMuteState(getZone(i), false);
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * No zone check, so any index from 0 to 3 is stored, even one the player does not contain.
     */
    @Override
    public void setEnabled(boolean b, int i) {
        shuffleEnabled[i] = b;
    }

    /**
     * Not per zone: returns the player's single playback state.
     */
    @Override
    public PlaybackState getState() {
        return playerZone.getPlaybackState();
    }

    @Override
    public boolean isAvailable(int i) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.isAvailable(getZone(i));
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    /**
     * Maps the zone's codec to a name, starting from flac: MP3 gives mp3, M4A or AAC give aac,
     * OPUS gives opus, and FLAC or a null codec keep flac. No zone check is made here.
     */
    @Override
    public String getName(int i) {
        String name = "flac";
        GarraBexConstants.AudioCodec codec = playerZone.getAudioCodec(getZone(i));

        if (GarraBexConstants.AudioCodec.MP3 == codec) {
            name = "mp3";
        } else if (GarraBexConstants.AudioCodec.M4A == codec || GarraBexConstants.AudioCodec.AAC == codec) {
            name = "aac";
        } else if (GarraBexConstants.AudioCodec.OPUS == codec || GarraBexConstants.AudioCodec.WAV == codec) {
            name = "opus";
        }

        return name;
    }

    @Override
    public boolean isConnected(int i) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.isConnected(getZone(i));
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    /**
     * A zone counts as paired when the player reports a paired source other than NO_MUSIC_SOURCE.
     */
    @Override
    public boolean isPaired(int i) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.getPairedSource(getZone(i)) != MediaSource.NO_MUSIC_SOURCE;
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    @Override
    public boolean isLinked(int i) {
        return repeatEnabled[i];
    }

    @Override
    public void setName(String s, int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.setName(s, getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * Judged from the current source only: any source other than NO_MUSIC_SOURCE counts as
     * playing, whatever the playback state.
     */
    @Override
    public boolean isPlaying(int i) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.getCurrentSource(getZone(i)) != MediaSource.NO_MUSIC_SOURCE;
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    @Override
    public boolean isMuted(int i) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.isMuted(getZone(i));
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    @Override
    public void setMuted(boolean b, int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.setMuted(b, getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public synchronized void setSelected(boolean b, int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.setActive(b, getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void moveTo(int i, int to) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.moveTo(i, to);
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void pause(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.pause(getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public boolean isPresent(int i) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.isPresent(getZone(i));
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    @Override
    public boolean isValid(int i) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.isValid(getZone(i));
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    /**
     * Delegates with the raw index and no zone check, so an unknown index is passed straight to
     * the player.
     */
    @Override
    public void setConnected(boolean b, int i) {
        playerZone.setConnected(b, i);
    }

    /**
     * Returns null, not an empty SongInfo, when the player does not contain the zone.
     */
    @Override
    public SongInfo getItem(int i) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.getSongInfo(getZone(i));
        } else {
            reportInvalidZone(i);
            return null;
        }
    }

    @Override
    public void setPaired(boolean b, int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.setPaired(b, getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * Builds the decimal text of the player's split selection, so 3 gives "3"; zero, a negative
     * value or an unknown zone all give an empty string.
     */
    @Override
    public String getDescription(int i) {
        int splitSelection = 0;
        String splitSelectionString = "";
        if (playerZone.containsZone(getZone(i))) {
            splitSelection = playerZone.getSplitSelection(i);
        } else {
            reportInvalidZone(i);
        }

        if (splitSelection > 0) {
            splitSelectionString += splitSelection;
        }

        return splitSelectionString;
    }

    /**
     * Stores into normalizeEnabled, which isNormalizeEnabled reads back; nothing is sent to the
     * player.
     */
    @Override
    public void setLinked(boolean b, int i) {
        normalizeEnabled[i] = b;
    }

    @Override
    public void start(int i) {
        if(playerZone.containsZone(getZone(i))) {
            playerZone.start(i);
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * True when either the primary or the secondary path is usable; the secondary is asked only
     * when the primary returns false.
     */
    @Override
    public boolean canUse(int i) {
        ZoneId zone = getZone(i);
        if (playerZone.containsZone(zone)) {
            return playerZone.canUsePrimary(zone) || playerZone.canUseSecondary(zone);
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    @Override
    public boolean hasFlag(int i, boolean b) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.hasFlag(getZone(i), b);
        } else {
            reportInvalidZone(i);
            return false;
        }
    }
    /**
     * Not part of PlayerController; returns only what setLinked last stored.
     */
    public boolean isNormalizeEnabled(int i) {
        return normalizeEnabled[i];
    }

    @Override
    public void setPresent(boolean b, int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.setPresent(b, getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * Stops first, then writes the position back clamped at zero: a stored position of -5 becomes
     * 0, while 12 is written back as 12.
     */
    @Override
    public void stop(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.stop(getZone(i));
            playerZone.setPosition(Math.max(playerZone.getPosition(i), 0), getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void next(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.next(getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void previous(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.previous(getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * Works like getDescription but uses the split group id: 7 gives "7", and zero, a negative
     * value or an unknown zone give an empty string.
     */
    @Override
    public String getTitle(int i) {
        int splitGroupId = 0;
        String splitGroupIdString = "";
        if (playerZone.containsZone(getZone(i))) {
            splitGroupId = playerZone.getSplitGroupId(i);
        } else {
            reportInvalidZone(i);
        }

        if (splitGroupId > 0){
            splitGroupIdString += splitGroupId;
        }
        return splitGroupIdString;
    }

    /**
     * Delegates with the raw index, with no zone check and no error report.
     */
    @Override
    public boolean isShuffled(int i) {
        return playerZone.isShuffled(i);
    }

    @Override
    public void toggle(int i) {
        if(playerZone.containsZone(getZone(i))) {
            playerZone.toggle(getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void reset(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.reset(i);
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void setShuffle(boolean b, int i) {
        if(playerZone.containsZone(getZone(i))) {
            playerZone.setShuffle(b, getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void skip(int i) {
        if(playerZone.containsZone(getZone(i))) {
            playerZone.skip(getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * Stores into muteEnabled, which isFlagSet reads; the player's mute state is left untouched.
     */
    @Override
    public void setRepeat(boolean b, int i) {
        muteEnabled[i]= b;
    }

    /**
     * Sets the zone's mute state to true through the same setter that remove calls with false.
     */
    @Override
    public synchronized void mute(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.setMuteState(getZone(i), true);
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * Passes the arguments to the player in the order write, zone, read, delete, always adding
     * false as the last argument.
     */
    @Override
    public boolean checkAccess(int i, boolean write, boolean read, boolean delete) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.checkAccess(write, getZone(i), read, delete, false);
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    @Override
    public void setVisible(boolean b, int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.setVisible(b, getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void hide(int i) {
        if(playerZone.containsZone(getZone(i))) {
            playerZone.hide(i);
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public void setVolume(int volume, int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.setVolume(volume, getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    /**
     * Passes the raw index, whereas mute and remove pass the ZoneId.
     */
    @Override
    public void unmute(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.unmute(i);
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public boolean matches(int i, boolean b) {
        if (playerZone.containsZone(getZone(i))) {
            return (playerZone.matches(getZone(i), b));
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    @Override
    public void close(int i) {
        if (playerZone.containsZone(getZone(i))) {
            playerZone.close(getZone(i));
        } else {
            reportInvalidZone(i);
        }
    }

    @Override
    public boolean isOpen(int i) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.isOpen(getZone(i));
        } else {
            reportInvalidZone(i);
            return false;
        }
    }

    /**
     * Stores into repeatEnabled, which isLinked reads back.
     */
    @Override
    public void setOpen(boolean b, int i) {
        repeatEnabled[i] = b;
    }

    /**
     * Passes the raw index and the three strings on unchanged; returns false for an unknown zone.
     */
    @Override
    public boolean verify(int i, String oldName, String newName, String extra) {
        if (playerZone.containsZone(getZone(i))) {
            return playerZone.verify(i, oldName, newName, extra);
        } else {
            reportInvalidZone(i);
            return false;
        }
    }
}
