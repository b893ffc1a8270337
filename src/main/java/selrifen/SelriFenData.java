package selrifen;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Data structure encapsulating information associated with a given preset
 */
public class SelriFenData implements Serializable {

  /**
   * Device id of the preset
   */
  private String primaryDeviceId;

  /**
   * Primary device volume
   */
  private int primaryVolume;

  /**
   * Whether the primary volume override is enabled
   */
  private boolean primaryVolumeOverrideEnabled;

  /**
   * Type of hardware preset
   */
  private int selriFenType;

  /**
   * Preset id
   */
  private int presetId;

  /**
   * Playlist token
   */
  private String playlistToken;

  /**
   * The media content artist for a track
   */
  private String artistName;

  /**
   * The media content album for a track
   */
  private String albumName;

  /**
   * The media content name for a track
   */
  private String trackName;

  /**
   * Url of the track/station/album art
   */
  private String stationArtUrl;

  /**
   * Description of the audio content source, stored as a String
   */
  private String audioContentSourceDescription;

  /**
   * A station's id
   */
  private String stationId;

  /**
   * The service icon that a source uses
   */
  private String serviceIcon;

  /**
   * Extra data of the preset
   */
  private String extra;

  /**
   * Content type of the preset
   */
  private String contentType;

  /**
   * Current position of the track
   */
  private int trackPosition;

  /**
   * The playback offset for the current track
   */
  private int trackOffset;

  /**
   * Shuffle state value
   */
  private int shuffleState;

  /**
   * Repeat state value
   */
  private int repeatState;

  /**
   * Username of the account associated with this preset
   */
  private String username;

  /**
   * The streaming quality
   */
  private int streamingQuality;

  /**
   * Critical listening mode status for the speaker
   */
  private int criticalListeningMode;

  /**
   * The three lists are stored exactly as passed in. getIdStrings expects ids to hold Integer
   * elements.
   */
  private List items;
  private List ids;
  private List options;


  /**
   * Only the type is set here. Every other field keeps its default of null, 0 or false until a
   * setter assigns it.
   */
  public SelriFenData(int _selriFenType) {
    selriFenType = _selriFenType;
  }

  public String getUsername() {
    return username;
  }

  /**
   * The full constructor derives this flag from the volume, but setPrimaryVolume does not touch
   * it, so the two can drift apart.
   */
  public boolean isPrimaryVolumeOverrideEnabled() {
    return primaryVolumeOverrideEnabled;
  }

  public void setCriticalListeningMode(int criticalListeningMode) {
    this.criticalListeningMode = criticalListeningMode;
  }

  public void setItems(List items) {
    this.items = items;
  }

  public void setIds(List ids) {
    this.ids = ids;
  }

  public void setOptions(List options) {
    this.options = options;
  }

  /**
   * This does not update the override flag. Call setPrimaryVolumeOverrideEnabled as well to keep
   * them consistent.
   */
  public void setPrimaryVolume(int primaryVolume) {
    this.primaryVolume = primaryVolume;
  }

  public void setPrimaryVolumeOverrideEnabled(boolean primaryVolumeOverrideEnabled) {
    this.primaryVolumeOverrideEnabled = primaryVolumeOverrideEnabled;
  }

  public void setRepeatState(int repeatState) {
    this.repeatState = repeatState;
  }

  public void setShuffleState(int shuffleState) {
    this.shuffleState = shuffleState;
  }

  public String getAlbumName() {
    return albumName;
  }

  public String getArtistName() {
    return artistName;
  }

  public String getAudioContentSourceDescription() {
    return audioContentSourceDescription;
  }

  public String getContentType() {
    return contentType;
  }

  public int getCriticalListeningMode() {
    return criticalListeningMode;
  }

  public String getExtra() {
    return extra;
  }

  public int getSelriFenType() {
    return selriFenType;
  }

  public List getItems() {
    return items;
  }

  public List<Integer> getIds() {
    return ids;
  }

  /**
   * Builds a new list of decimal strings, for example ids [3, 12] gives ["3", "12"]. The ids list
   * must be set and must hold only Integers, or the loop or the cast throws.
   */
  public List getIdStrings() {
    List<String> ids = new ArrayList<>();
    for (Integer id : (List<Integer>) this.ids) {
      ids.add(String.valueOf(id.intValue()));
    }
    return ids;
  }

  public List<Boolean> getOptions() {
    return options;
  }

  public String getPlaylistToken() {
    return playlistToken;
  }

  public int getPresetId() {
    return presetId;
  }

  public String getPrimaryDeviceId() {
    return primaryDeviceId;
  }

  public int getPrimaryVolume() {
    return primaryVolume;
  }

  public int getRepeatState() {
    return repeatState;
  }

  public String getServiceIcon() {
    return serviceIcon;
  }

  public int getShuffleState() {
    return shuffleState;
  }

  /**
   * The items, ids and options lists are not included in this text.
   */
  @Override
  public String toString() {
    return "SelriFenData " +
        "{selriFenType=" + selriFenType +
        ", primaryDeviceId='" + primaryDeviceId + '\'' +
        ", primaryVolume='" + primaryVolume + '\'' +
        ", primaryVolumeOverrideEnabled='" + primaryVolumeOverrideEnabled + '\'' +
        ", presetId='" + presetId + '\'' +
        ", playlistToken='" + playlistToken + '\'' +
        ", artistName='" + artistName + '\'' +
        ", albumName='" + albumName + '\'' +
        ", trackName='" + trackName + '\'' +
        ", stationArtUrl='" + stationArtUrl + '\'' +
        ", audioContentSourceDescription=" + audioContentSourceDescription +
        ", stationId=" + stationId +
        ", serviceIcon=" + serviceIcon +
        ", extra=" + extra +
        ", contentType=" + contentType +
        ", trackPosition=" + trackPosition +
        ", trackOffset=" + trackOffset +
        ", shuffleState=" + shuffleState +
        ", repeatState=" + repeatState +
        ", username=" + username +
        ", streamingQuality=" + streamingQuality +
        ", criticalListeningMode='" + criticalListeningMode + '\'' +
        '}';
  }

  public String getStationArtUrl() {
    return stationArtUrl;
  }

  public String getStationId() {
    return stationId;
  }

  public int getStreamingQuality() {
    return streamingQuality;
  }

  public String getTrackName() {
    return trackName;
  }

  public int getTrackOffset() {
    return trackOffset;
  }

  public int getTrackPosition() {
    return trackPosition;
  }

  /**
   * This is the full-state constructor. The lists are kept by reference, so later changes by the
   * caller show through the getters.
   */
  public SelriFenData(String primaryDeviceId, int primaryVolume, int presetId,
      String playlistToken, String artistName, String albumName, String trackName,
      String stationArtUrl, String audioContentSourceDescription, String stationId,
      String serviceIcon, String extra, String contentType, int trackPosition, int trackOffset,
      int shuffleState, int repeatState, String username, int criticalListeningMode,
      int streamingQuality, List items, List ids, List options) {
    // The type is always 1 here, whatever the other arguments are.
    selriFenType = 1;
    this.primaryDeviceId = primaryDeviceId;
    this.primaryVolume = primaryVolume;
    // The override is enabled whenever a positive volume is given
    primaryVolumeOverrideEnabled = primaryVolume > 0;
    this.presetId = presetId;
    this.playlistToken = playlistToken;
    this.artistName = artistName;
    this.albumName = albumName;
    this.trackName = trackName;
    this.stationArtUrl = stationArtUrl;
    this.audioContentSourceDescription = audioContentSourceDescription;
    this.stationId = stationId;
    this.serviceIcon = serviceIcon;
    this.extra = extra;
    this.contentType = contentType;
    this.trackPosition = trackPosition;
    this.trackOffset = trackOffset;
    this.shuffleState = shuffleState;
    this.repeatState = repeatState;
    this.username = username;
    this.criticalListeningMode = criticalListeningMode;
    this.streamingQuality = streamingQuality;
    this.items = items;
    this.ids = ids;
    this.options = options;
  }
}
