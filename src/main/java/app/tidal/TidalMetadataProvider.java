/*
 * Builds the SlingData record that describes a streaming-service source for a zone, either from a
 * saved preset or from what the zone is playing now. Both builders switch on the media source and
 * return null for anything but TIDAL_MEDIA. createSource fills container fields from the preset
 * and leaves song details blank with position and count at zero. createSourceForController reads
 * container, user, position and settings from the TidalApi singleton and the queue count and
 * current song from PlayerFacade, returning null when a required field is missing.
 */
package app.tidal;

import android.text.TextUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import app.preset2.Preset;
import app.sling2.SlingData;
import app.source.factory.SourceFactory;
import app.zone.control.SpeakerZoneUtils;
import util.StringUtils;

import java.util.List;

public class TidalMetadataProvider implements SourceFactory {

  @Override
  public SlingData createSource(Preset preset, MediaSource mediaSource, String zoneId, List slingQueueDataList) {
    SlingData slingData = null;

    switch (mediaSource) {
      case TIDAL_MEDIA: {
        // The icon URL may be null and is then replaced by an empty string in the constructor
        // call.
        String iconURL = ApplicationSingleton.getInstance().getServiceIconUrl(
          ApplicationSingleton.MusicServiceType.TIDAL);
        GarraBexController garraBexController = GarraBexController.getInstance();
        TidalApi tidalApi = TidalApi.getInstance();
        String serviceName = mediaSource.getDisplayName();
        // The preset's container becomes the service ID, its path the hash key, and its extra data
        // the display number, the same value TidalServiceAdapter parses into a PlayerContentType.
        String serviceId = preset.getPresetContainer();
        String alphanumericHashKey = preset.getPresetPath();
        String displayNumber = preset.getPresetExtraData();

        // Shuffle and repeat are the controller's codes for the preset's flags, converted to ints
        // by parseIntSafe.
        int shuffle = ApplicationSingleton.parseIntSafe(
          garraBexController.getStreamingQualityCode(preset.isShuffleEnabled()));
        int repeat = ApplicationSingleton.parseIntSafe(
          garraBexController.getAudioQualityCode(preset.getRepeatModeEnum()));

        // A preset source carries no queue state, so position and count are sent as 0.
        int position = 0;
        int totalSongsInPlaylist = 0;

        // The blank strings fill the container name, album art, station, curated profile and song
        // name slots that createSourceForController sets from live data; sound quality is sent as
        // the enum's ordinal, so it follows the declared order of its constants.
        slingData = new SlingData(
          zoneId,
          slingQueueDataList,
          serviceName,
          preset.getUsername(),
          iconURL != null ? iconURL : "",
          alphanumericHashKey,
          serviceId,
          "",
          "",
          "",
          "",
          displayNumber,
          "",
          position,
          totalSongsInPlaylist,
          shuffle,
          repeat,
          preset.isCriticalListeningEnabled() ? 1 : 0,
          tidalApi.getSoundQuality().ordinal()
        );
      }
    }

    return slingData;
  }

  @Override
  public SlingData createSourceForController(ZoneId zoneId,
    MediaSource mediaSource, String zoneSource, List slingQueueDataList) {
    SlingData slingData = null;

    switch (mediaSource) {
      case TIDAL_MEDIA: {
        TidalApi tidalApi = TidalApi.getInstance();
        String containerName = tidalApi.getContainerName();
        String containerId = tidalApi.getContainerId();
        PlayerContentType contentTypeEnum = tidalApi.getContentType();
        String username = tidalApi.getUsername();

        // Names only need to be non-null, but the username must be non-empty and the content type
        // something other than NO_CONTENT; otherwise no record is built.
        if ((containerName != null) && (containerId != null) &&
          !TextUtils.isEmpty(username) &&
          (contentTypeEnum != null) && (contentTypeEnum != PlayerContentType.NO_CONTENT)) {

          String serviceName = mediaSource.getDisplayName();
          GarraBexController garraBexController = GarraBexController.getInstance();
          PlayerFacade playerFacade = PlayerFacade.getInstance();

          int position = tidalApi.getPosition();
          // Queue length for this zone comes from the player, not from TidalApi.
          int totalSongsInPlaylist = playerFacade.getCount(zoneId);

          int shuffle = ApplicationSingleton.parseIntSafe(
            garraBexController.getStreamingQualityCode(tidalApi.isShuffleOn()));
          int repeat = ApplicationSingleton.parseIntSafe(
            garraBexController.getAudioQualityCode(tidalApi.getRepeatMode()));
          String displayNumber = contentTypeEnum.getValue();
          String iconURL = ApplicationSingleton.getInstance().getServiceIconUrl(
            ApplicationSingleton.MusicServiceType.TIDAL);

          SongInfo currentSongInfo = playerFacade.getCurrentSource(zoneId);
          // Quality comes from the current source, unlike createSource, which sends TidalApi's
          // sound quality ordinal.
          int streamingQuality = currentSongInfo.getStreamingQuality();

          String stationId = "";
          String curatedProfileId = "";
          // Album art is kept only when it is non-null and the song name is non-empty; otherwise
          // an empty string is sent.
          String albumArtUri = currentSongInfo.getAlbumArtURI() != null
            && StringUtils.isNotEmpty(currentSongInfo.getSongName())
            ? currentSongInfo.getAlbumArtURI() : "";
          // Example: a null or empty song name sends the container name instead.
          String currentSongName = currentSongInfo.getSongName() != null
            && StringUtils.isNotEmpty(currentSongInfo.getSongName())
            ? currentSongInfo.getSongName() : currentSongInfo.getContainerName();

          // This record is keyed by the zoneSource string, while the ZoneId is used only for
          // lookups.
          slingData = new SlingData(
            zoneSource,
            slingQueueDataList,
            serviceName,
            username,
            iconURL != null ? iconURL : "",
            containerId,
            containerName,
            albumArtUri,
            stationId,
            curatedProfileId,
            currentSongName,
            displayNumber,
            "",
            position,
            totalSongsInPlaylist,
            shuffle,
            repeat,
            SpeakerZoneUtils.isCriticalListeningZone(zoneId) ? 1 : 0,
            streamingQuality
          );
        }
        else {
          String formattedSource = String.format("Info was NULL! containerName[%s], "
              + "containerId[%s], username[%s], contentTypeEnum[%s]", containerName,
            containerId, username, contentTypeEnum);
        }
      }
    }

    return slingData;
  }

  @Override
  public boolean isPlayerSupported(MediaSource mediaSource) {
    // Support is limited to TIDAL_MEDIA, matching the two builders.
    boolean supported = false;

    switch (mediaSource) {
      case TIDAL_MEDIA:
        supported = true;
        break;
    }

    return supported;
  }
}
