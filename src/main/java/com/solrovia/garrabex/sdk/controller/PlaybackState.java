package com.solrovia.garrabex.sdk.controller;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * This class represents a single source on a GarraBex system.
 */
@SuppressWarnings("unused")//Public API
public class PlaybackState implements Serializable {
    /**
     * The comparator keeps no state, so this one instance serves every sort.
     */
    private final static EntryNameComparator NAME_COMPARATOR = new EntryNameComparator();

    /**
     * GarraBex playback status.
     */
    public enum PlaybackStatus {
        PLAYING,
        PAUSED,
        NOT_PLAYING,
        UNKNOWN;

        /**
         * "1" is PLAYING, "2" is PAUSED and "0" is NOT_PLAYING. Any other code maps to UNKNOWN. A
         * null code throws NullPointerException, because a switch on a String cannot take null.
         */
        static PlaybackStatus fromCode(String code) {
            PlaybackStatus status;
            switch (code) {
                case "1":
                    status = PLAYING;
                    break;
                case "2":
                    status = PAUSED;
                    break;
                case "0":
                    status = NOT_PLAYING;
                    break;
                default:
                    status = UNKNOWN;
                    break;
            }
            return status;
        }
    }

    /**
     * A normal Java Comparator for Device to sort them by their name.
     */
    private static class EntryNameComparator implements Comparator {
        @Override
        public int compare(Object a, Object b) {
            return compareEntries((DeviceGroup) a, (DeviceGroup) b);
        }

        /**
         * The comparison ignores case, so "kitchen" and "Kitchen" tie. Collections.sort is stable,
         * so tied names keep their key order from the map.
         */
        public int compareEntries(DeviceGroup a, DeviceGroup b) {
            return a.getSelectedName().compareToIgnoreCase(b.getSelectedName());
        }
    }

    /**
     * Sends the volumes collected from the given devices, either in one batch or device by device.
     */
    private void applyValues(List allEntries, final NetworkInformation dh) {
        final ArrayList<String> paths = new ArrayList<>();
        final ArrayList<String> volumes = new ArrayList<>();
        final ArrayList<String> balances = new ArrayList<>();

        // The three lists are filled in parallel, so the per-device branch reads volumes.get(i)
        // for paths.get(i).
        dh.collectDeviceInfoSync(paths, volumes, balances, allEntries, -1);

        // The leader is dereferenced here. Callers therefore need attachZone to have set one
        // first.
        if (leader.hasAnySOrB() || isModernProtocol()) {
            playerManager.batchRemoteVolumeNegotiation(leader.findConnectedName(), paths, volumes, balances);
        } else {
            int count = 0;
            for (String path : paths) {
                // Every volume string must parse as an int, or this throws NumberFormatException.
                // Balances are not sent on this path.
                final int actualVal = Integer.parseInt(volumes.get(count++));
                playerManager.remoteVolumeNegotiation(path, actualVal);
            }
        }

    }

    /**
     * The version check is strictly greater than. A version of 0, which is the value before any
     * leader is attached, takes the per-device path.
     */
    private boolean isModernProtocol() {
        return sessionType != SessionType.GARRABEX_WINDOWS_VIDEO_SESSION && version > 330098;
    }

    /**
     * This field is not serialized. A deserialized copy holds null here, so its volume methods
     * cannot reach the controller.
     */
    private transient final GarraBexSingleton playerManager;
    /**
     * Keys are paired host ids, so iteration follows key order. entryKeys only lists ids attached
     * with sync set, and it can hold repeats.
     */
    private final TreeMap entries = new TreeMap();
    private final List entryKeys = new ArrayList();

    private String name, genre;

    private String coverUrl;
    private DeviceGroup leader;
    private String service;
    private String station;
    private String podcast;
    private String track;
    private String artist;
    private String album;
    private String extra;
    private String url;
    private String mediaId;
    private SessionType sessionType;
    private String comment = "";
    private String displayName = "";
    private List extras;
    private boolean locked;
    /**
     * lastVolume keeps the last volume other than 0xFF, which is what restoreVolume returns to.
     */
    private int volume, lastVolume;
    private int version;
    private RepeatMode repeatMode;
    private boolean shuffle = false;
    private int length;
    private boolean mutable = false;
    private boolean leaderFlag = false;
    private boolean controllable = false;
    private boolean remote = false;
    private boolean primary;
    private PlaybackStatus status = PlaybackStatus.UNKNOWN;

    /**
     * sessionType stays null until setSessionType is called. hashCode and refreshDisplayName both
     * dereference it.
     */
    PlaybackState(String name) {
        playerManager = GarraBexSingleton.getInstance();
        repeatMode = RepeatMode.REPEAT_OFF;

        this.name = name;
    }

    /**
     * With no network, this returns the cached volume. Otherwise it returns the rounded average
     * over every resolved device.
     */
    int computeVolume() {
        final NetworkInformation dh = playerManager.getCurrentNetwork();
        if (dh == null) {
            return volume;
        } else {
            return Math.round(dh.getAverageVolumeOf(resolveEntries(dh), -1));
        }
    }

    public String getService() {
        return service;
    }

    public String getProvider() {
        return genre;
    }

    /**
     * This returns a new list, so callers may change it without touching the entries.
     */
    public List getSortedEntries() {
        ArrayList list = new ArrayList(entries.values());
        Collections.sort(list, NAME_COMPARATOR);
        return list;
    }

    public boolean isPrimary() {
        return primary;
    }

    /**
     * The cached volume is restored even with no network. When a network exists, device volumes
     * are also reset and pushed.
     */
    void restoreVolume() {
        final NetworkInformation dh = playerManager.getCurrentNetwork();
        if (dh == null) {
            volume = lastVolume;
        } else {
            volume = lastVolume;
            final List allEntries = resolveEntries(dh);
            dh.resetVolumesOf(allEntries, -1);
            applyValues(allEntries, dh);
        }
    }

    /**
     * Each entry expands to all the names it reports. Names the registry does not know are
     * dropped. A device reachable from two entries appears twice.
     */
    private List resolveEntries(NetworkInformation dh) {
        final List allEntries = new ArrayList();
        for (DeviceGroup aliasEntry : (Collection<DeviceGroup>) entries.values()) {
            final List<String> connectedNames = aliasEntry.getAllNames();

            for (String name : connectedNames) {
                PlayerDevice device = dh.getDevice(name);
                if (device != null) {
                    allEntries.add(device);
                }
            }
        }
        return allEntries;
    }

    /**
     * With no network, this falls back to the last remembered volume.
     */
    int computeSavedVolume() {
        final NetworkInformation dh = playerManager.getCurrentNetwork();
        if (dh == null) {
            return lastVolume;
        } else {
            return Math.round(dh.averageVolumeOf(resolveEntries(dh), -1));
        }
    }

    /**
     * The result is always false for these four session types, whatever fields are set. mediaId is
     * not considered.
     */
    public boolean hasMetadata() {
        return sessionType != SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION &&
                sessionType != SessionType.GARRABEX_REDISTRIBUTION_SESSION &&
                sessionType != SessionType.GARRABEX_TV_MULTIROOM_SESSION &&
                sessionType != SessionType.GARRABEX_WINDOWS_VIDEO_SESSION &&
                (genre != null || service != null || station != null || podcast != null || url != null || extra != null);
    }

    /**
     * @return the mutable flag, always false for external source sessions.
     */
    public boolean isMutable() {
        return sessionType != SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION && mutable;
    }

    /**
     * @return the controllable flag, always false for external source sessions.
     */
    public boolean isControllable() {
        return sessionType != SessionType.GARRABEX_EXTERNAL_SOURCE_SESSION && controllable;
    }

    public boolean isLeader() {
        return leaderFlag;
    }

    public boolean hasExtras() {
        return extras != null;
    }

    public boolean isRemote() {
        return remote;
    }

    public DeviceGroup getLeaderEntry() {
        return leader;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Get the session type for this alias.
     *
     * @return the session type associated with this alias.
     */
    public SessionType getSessionType() {
        return sessionType;
    }

    public String getPodcast() {
        return podcast;
    }

    public String getStation() {
        return station;
    }

    public List getExtras() {
        return extras;
    }

    /**
     * The devices are updated before the fields. For example, setVolume(40) followed by
     * setVolume(0xFF) leaves lastVolume at 40.
     */
    void setVolume(int volume) {
        final NetworkInformation dh = playerManager.getCurrentNetwork();
        if (dh != null) {
            final List allEntries = resolveEntries(dh);
            dh.applyVolume(volume, allEntries, -1);
            applyValues(allEntries, dh);
        }
        if (volume != 0xFF) {
            lastVolume = volume;
        }
        this.volume = volume;
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * All eight fields are replaced, and a null clears its field. The extras list is kept without
     * copying.
     */
    void setMetadata(final String service, final String provider, final String station, final String podcast, final String url, final String mediaId, final String extra, final List extras) {
        this.service = service;
        this.genre = provider;
        this.station = station;
        this.podcast = podcast;
        this.url = url;
        this.mediaId = mediaId;
        this.extra = extra;
        this.extras = extras;
    }

    void setControllable(boolean controllable) {
        this.controllable = controllable;
    }

    void setLeader(boolean leaderFlag) {
        this.leaderFlag = leaderFlag;
    }

    void setMutable(boolean mutable) {
        this.mutable = mutable;
    }

    void setPlaybackDetails(String location, String title, int length, String status, String capabilities, String coverUrl, boolean isOpaque) {
        displayName = location;
        this.coverUrl = coverUrl;
        this.length = length;
        remote = isOpaque;
        this.status = PlaybackStatus.fromCode(status);
        // Capabilities are split on "$". Field 0 is shuffle ("1" means on). Field 1 is repeat:
        // "10" is one, "11" is all, anything else is off. Later fields are ignored.
        StringTokenizer tokenizer = new StringTokenizer(capabilities, "$");
        int field = 0;
        // StringTokenizer skips empty tokens. So "$11" reads "11" as the shuffle field (off), and
        // repeat keeps its previous value.
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            switch (field) {
                case 0:
                    shuffle = "1".equals(token);
                    break;
                case 1:
                    repeatMode = "10".equals(token) ? RepeatMode.REPEAT_ONE : ("11".equals(token) ? RepeatMode.REPEAT_ALL : RepeatMode.REPEAT_OFF);
                    break;
            }
            field++;
        }
        // The title is split on spaces into artist, album and track. "A B C D" gives A, B and C
        // and drops D. Fields that are absent keep their old values.
        tokenizer = new StringTokenizer(title, " ");
        field = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            switch (field) {
                case 0:
                    artist = token;
                    break;
                case 1:
                    album = token;
                    break;
                case 2:
                    track = token;
                    break;
            }
            field++;
        }
    }

    void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
        // The display name depends on the session type, so it is rebuilt here.
        refreshDisplayName();
    }

    boolean hasLeader() {
        return leader != null;
    }

    /**
     * For a known entry, every name under it is set and negotiated, then the volume is recomputed
     * as an average. An unknown path is only forwarded, and its balance is dropped.
     */
    void setEntryVolume(String path, int volume, int balance) {
        DeviceGroup alias = (DeviceGroup) this.entries.get(path);
        if (alias != null) {
            final NetworkInformation dh = playerManager.getCurrentNetwork();
            if (dh == null) {
                this.volume = volume;
            } else {
                List<String> allPaths = alias.getAllNames();
                for (String singlePath : allPaths) {
                    dh.setVolumeAndBalance(singlePath, volume, balance);
                    playerManager.remoteVolumeNegotiation(singlePath, volume);
                }
                this.volume = computeVolume();
            }
        } else {
            playerManager.remoteVolumeNegotiation(path, volume);
        }
    }

    int getEntryVolume(String path) {
        final DeviceGroup alias = (DeviceGroup) entries.get(path);
        // An unknown path reads as 0.
        return (alias != null) ? playerManager.getAverageVolume3(alias) : 0;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * Only primary attachments join entries. A repeated put replaces the entry, but entryKeys
     * gains a duplicate. The primary flag changes only when leader is true.
     */
    void attachZone(DeviceGroup alias, boolean leader, boolean primary, boolean sync) {
        if (leader) {
            this.leader = alias;
            this.primary = primary;
            final String connectedPath = alias.findConnectedName();
            final String left = alias.getOutputByName(connectedPath);
            final String versionText = playerManager.extractDigits(left);
            version = playerManager.parseVersion(versionText);
        }
        if (primary) {
            this.entries.put(alias.getPairedHostId(), alias);
            if (sync) {
                this.entryKeys.add(alias.getPairedHostId());
            }
            refreshDisplayName();
        }
    }

    private void refreshDisplayName() {
        if (leader != null && sessionType.volumeAdjustable()) {
            this.displayName = leader.getSelectedName();
            // The count covers entries beyond the leader. For these three types, when not primary,
            // every entry counts.
            int size = (sessionType == SessionType.GARRABEX_REDISTRIBUTION_SESSION
                    || sessionType == SessionType.GARRABEX_TV_MULTIROOM_SESSION
                    || sessionType == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION) && !primary
                    ? entries.size() : entries.size() - 1;
            if (size > 0) {
                StringBuilder builder = new StringBuilder();
                for (DeviceGroup entry : (Collection<DeviceGroup>) entries.values()) {
                    if (entry != null) {
                        String value = entry.getSelectedName();
                        if (builder.length() != 0) {
                            builder.append(", ");
                            builder.append(value);
                        } else {
                            builder.append(value);
                        }
                    }
                }
                // The names are joined in key order, for example "Den, Kitchen". The " +size" form
                // appears only when every entry is null.
                if (builder.length() > 0) {
                    this.displayName = builder.toString();
                } else {
                    this.displayName = displayName + " +" + size;
                }
            }
        }
    }

    public String getExtra() {
        return extra;
    }

    public String getUrl() {
        return url;
    }

    /**
     * volume, lastVolume, version, leader, primary and extras are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PlaybackState zone = (PlaybackState) o;

        if (!TextUtils.equals(name, zone.name)) return false;
        if (!TextUtils.equals(displayName, zone.displayName)) return false;
        if (!TextUtils.equals(artist, zone.artist)) return false;
        if (!TextUtils.equals(album, zone.album)) return false;
        if (!TextUtils.equals(track, zone.track)) return false;
        if (status != zone.status) return false;
        if (repeatMode != zone.repeatMode) return false;
        if (shuffle != zone.shuffle) return false;
        if (mutable != zone.mutable) return false;
        if (leaderFlag != zone.leaderFlag) return false;
        if (controllable != zone.controllable) return false;

        if (!TextUtils.equals(service, zone.service)) return false;
        if (!TextUtils.equals(genre, zone.genre)) return false;
        if (!TextUtils.equals(station, zone.station)) return false;
        if (!TextUtils.equals(podcast, zone.podcast)) return false;
        if (!TextUtils.equals(url, zone.url)) return false;
        if (!TextUtils.equals(mediaId, zone.mediaId)) return false;
        if (!TextUtils.equals(extra, zone.extra)) return false;
        if (remote != zone.remote) return false;

        if (!TextUtils.equals(comment, zone.comment)) return false;
        if (!TextUtils.equals(coverUrl, zone.coverUrl)) return false;
        if (length != zone.length) return false;
        if (sessionType != zone.sessionType) return false;
        if (locked != zone.locked) return false;
        if (entries.size() != zone.entries.size()) return false;
        // Need to walk through and compare each entry in the map
        for (Map.Entry<String, DeviceGroup> entry : ((Set<Map.Entry<String, DeviceGroup>>) zone.entries.entrySet())) {
            String deviceKey = entry.getKey();
            DeviceGroup deviceValue = entry.getValue();
            DeviceGroup myDevice = (DeviceGroup) entries.get(deviceKey);
            if (myDevice == null || !myDevice.equals(deviceValue)) return false;
        }
        // Key lists are compared by size and containment only, so [a, a, b] equals [a, b, b].
        return entryKeys.size() == zone.entryKeys.size() && zone.entryKeys.containsAll(entryKeys);
    }

    public String getComment() {
        return comment;
    }

    @Override
    public int hashCode() {
        // Only fields that equals also checks are used. sessionType and name must be non-null.
        int result = sessionType.hashCode() * 31 + entries.hashCode();
        return result * 31 + name.hashCode();
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getLength() {
        return length;
    }

    public PlaybackStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // Each name is followed by ", ", giving for example "Den, Kitchen, GARRABEX_DMR_SESSION,
        // null".
        StringBuilder builder = new StringBuilder();
        for (DeviceGroup entry : (Collection<DeviceGroup>) entries.values()) {
            builder.append(entry.getSelectedName());
            builder.append(", ");
        }
        builder.append(sessionType).append(", ").append(extra);
        return builder.toString();
    }

    // -- the session's details under the names their callers use ---------------------------------

    /** The speaker leading the session. */
    public DeviceGroup getPrimaryDevice() {
        return getLeaderEntry();
    }

    /** The session's speakers, sorted by name. */
    public List getDevices() {
        return getSortedEntries();
    }

    public PlaybackStatus getPlaybackStatus() {
        return getStatus();
    }

    /** The name of the music source playing, as MediaSource.fromString reads it. */
    public String getAudioSource() {
        return service;
    }

    public String getSourceName() {
        return service;
    }

    public String getSessionId() {
        return name;
    }

    public String getSessionName() {
        return getDisplayName();
    }

    public String getGroupName() {
        return getDisplayName();
    }

    public int getGroupSize() {
        return entries.size();
    }

    public boolean isPrimaryIncluded() {
        return isPrimary();
    }

    public String getTitle() {
        return track;
    }

    public String getTrack() {
        return track;
    }

    public String getTrackName() {
        return track;
    }

    public String getArtist() {
        return artist;
    }

    public String getArtistName() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumName() {
        return album;
    }

    public String getStationName() {
        return station;
    }

    public String getArtworkUrl() {
        return coverUrl;
    }

    public String getAlbumArtUrl() {
        return coverUrl;
    }

    public String getInputChannel() {
        return extra;
    }

    /** The commands the source offers besides transport, as the speaker listed them. */
    public boolean hasCustomCommands() {
        return hasExtras();
    }

    public List getCustomCommands() {
        return extras != null ? extras : new ArrayList();
    }

    public boolean hasSkipOptions() {
        return hasExtras();
    }

    public List getSkipOptions() {
        return getCustomCommands();
    }

    public boolean supportsRemoteControl() {
        return isControllable();
    }

    /** True while the session is locked against changes by this controller. */
    public boolean isBusy() {
        return locked;
    }

    public boolean isEditLocked() {
        return locked;
    }

    public boolean isSpeakerChangeRestricted() {
        return locked;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /** The session's device: its leader. */
    public DeviceGroup getTarget() {
        return getLeaderEntry();
    }

    public boolean isControlDisabled() {
        return !isControllable();
    }

    public String getCurrentInput() {
        return getInputChannel();
    }

    public boolean containsLeader() {
        return hasLeader();
    }
}
