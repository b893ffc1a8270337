/*
 * Turns JalsaLin playback into SlingData records for a device and its group, either from a saved
 * preset (createSource) or from what a zone is currently playing (createSourceForController). For
 * a preset, JalsaLinHelper deserialises the preset's extra data into a type chosen by the media
 * source, and that type's id and name fill the record. Playlists also request a streaming URL from
 * the JalsaLin SDK manager and tag its items before the record is built. An unsupported source,
 * missing deserialised data or a failed playlist request makes createSource return null, so
 * callers must handle null.
 */
package app.jalsalin.service;

import android.text.TextUtils;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.CustomRadioInfo;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.PlayedFromType;
import com.solrovia.garrabex.sdk.jalsalin.StationType;
import com.solrovia.garrabex.sdk.jalsalin.StreamingUrlInfo;
import com.solrovia.garrabex.sdk.jalsalin.TalkStation;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import app.briraria.JalsaLinHelper;
import app.briraria.SyncState;

import app.preset2.Preset;
import app.source.factory.SourceFactory;
import app.sling2.SlingData;

import app.zone.control.SpeakerZoneUtils;

import java.util.List;

import util.StringUtils;

/**
 * Media info provider for JalsaLin music service.
 */
public class JalsaLinMediaInfoProvider implements SourceFactory {

    /*********************************************************************************************
     * SourceFactory Methods
     ********************************************************************************************/

    @Override
    public boolean isPlayerSupported(final MediaSource mediaSource){
        // The same four sources that JalsaLinServiceHandler.supportsService accepts.
        switch(mediaSource){
            // The four grouped cases all return true, and every other MediaSource falls through to
            // false.
            case JALSALIN_CUSTOM_RADIO:
            case JALSALIN_LIVE_RADIO:
            case JALSALIN_CUSTOM_TALK:
            case JALSALIN_PLAYLIST:
                return true;

            default:
                return false;
        }
    }

    @Override
    public SlingData createSource(Preset preset, MediaSource mediaSource, String deviceId, List groupDeviceIds){

        // One SDK manager instance supplies the stream URLs for every branch below.
        com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager sdkManager = com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager.getInstance();

        // May be null; each SlingData below substitutes an empty string for it.
        String serviceUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.JALSALIN);
        String playFromTitle = mediaSource.getDisplayName();

        switch(mediaSource){

            case JALSALIN_CUSTOM_RADIO:
                // The cast holds only because deserialize receives the same mediaSource that
                // selected this case.
                CustomRadioInfo radioInfo = (CustomRadioInfo)JalsaLinHelper.getInstance().deserialize(preset.getPresetExtraData(), mediaSource);

                // A null result breaks out of the switch, and the method then returns null.
                if(radioInfo != null){
                    String customRadioCallLetters = radioInfo.getId();
                    String customRadioName = radioInfo.getName();

                    // Passes 0 to getStreamUrl and 0, 0, -1, -1 for the numeric fields, with the
                    // -1 values in the positions where the playlist case passes shuffle and repeat
                    // modes; the last argument maps critical listening to 1 or 0.
                    SlingData customRadioData = new SlingData(deviceId, groupDeviceIds,
                                                              playFromTitle, preset.getUsername(), serviceUrl != null ? serviceUrl : "",
                                                              customRadioCallLetters, customRadioName, "", "", "", "", "",
                                sdkManager.getStreamUrl(mediaSource, 0), 0, 0, -1, -1, preset.isCriticalListeningEnabled() ? 1 : 0);
                    return customRadioData;
                }

                break;

            case JALSALIN_LIVE_RADIO:

                LiveStation liveRadioStationInfo = (LiveStation)JalsaLinHelper.getInstance().deserialize(preset.getPresetExtraData(), mediaSource);

                if(liveRadioStationInfo != null){
                    // Concatenation with an empty string gives the string form of the id.
                    String liveRadioId = liveRadioStationInfo.getId() + "";
                    String liveRadioCallsign = liveRadioStationInfo.getName();
                    String liveRadioTagline = liveRadioStationInfo.getDescription();

                    // The station name fills two fields and the description fills the tagline
                    // field.
                    SlingData liveRadioData = new SlingData(deviceId, groupDeviceIds,
                                                            playFromTitle, preset.getUsername(), serviceUrl != null ? serviceUrl : "",
                                                            liveRadioId, liveRadioCallsign, "", liveRadioTagline, "", liveRadioCallsign, "",
                                sdkManager.getStreamUrl(mediaSource, 0), 0, 0, -1, -1, preset.isCriticalListeningEnabled() ? 1 : 0);
                    return liveRadioData;
                }

                break;

            case JALSALIN_CUSTOM_TALK:
                TalkStation customTalkStationInfo = (TalkStation)JalsaLinHelper.getInstance().deserialize(preset.getPresetExtraData(), mediaSource);

                if(customTalkStationInfo != null){
                    String customTalkId = String.valueOf(customTalkStationInfo.getSeedShow());
                    String customTalkTitle = customTalkStationInfo.getName();
                    // The preset path must hold a decimal integer here; anything else makes
                    // Integer.valueOf throw NumberFormatException, which this method does not
                    // catch.
                    int customTalkType = Integer.valueOf(preset.getPresetPath());

                    SlingData customTalkData = new SlingData(deviceId, groupDeviceIds,
                                                             playFromTitle, preset.getUsername(), serviceUrl != null ? serviceUrl : "",
                                                             customTalkId, customTalkTitle, "", "", "", "", "",
                            sdkManager.getStreamUrl(mediaSource, 0), customTalkType, 0, -1, -1, preset.isCriticalListeningEnabled() ? 1 : 0);
                    return customTalkData;
                }

                break;

            case JALSALIN_PLAYLIST:
                try {
                    SyncState syncState = (SyncState)JalsaLinHelper.getInstance().deserialize(preset.getPresetExtraData(), mediaSource);
                    String playlistId = preset.getPresetPath();
                    StreamingUrlInfo streamingUrl = null;

                    // A streaming URL is requested only when there is a non-empty playlist id and
                    // at least one synced id; otherwise streamingUrl stays null and this case ends
                    // with null.
                    if(StringUtils.isNotEmpty(playlistId) && syncState != null && syncState.getIds() != null && syncState.getIds().length > 0){
                        // Requests the collection as a playlist-collection play, passing the
                        // synced ids together with their count.
                        streamingUrl = sdkManager.getStreamingUrl(playlistId,
                                                                  StationType.STATION_COLLECTION.ordinal(),
                                                                  PlayedFromType.PLAYED_FROM_TYPE_PLAYLIST_COLLECTION.ordinal(),
                                                                  1000,
                                                                  syncState.getIds(),
                                                                  syncState.getIds().length,
                                                                  -1);
                    }

                    // A response that carries any errors object counts as a failure, even if it
                    // also has items.
                    if(streamingUrl != null && streamingUrl.getErrors() == null) {

                        // Names are copied only when the item count equals the synced id count,
                        // and then only at positions where the item id equals the synced id at the
                        // same index; for example ids [5, 7] against items [5, 9] tag only the
                        // first item, with names[0].
                        if(streamingUrl.getStreamItems() != null && streamingUrl.getStreamItems().length == syncState.getIds().length) {
                            for(int i = 0; i < streamingUrl.getStreamItems().length; ++i) {
                                if(streamingUrl.getStreamItems()[i].getItemContent().getId() == syncState.getIds()[i]) {
                                    streamingUrl.getStreamItems()[i].getItemContent().setUniqueId(syncState.getNames()[i]);
                                }
                            }
                        }

                        streamingUrl.setPlaylistId(playlistId);
                        streamingUrl.setPlaylistName(preset.getPresetContainer());
                        // The sync timestamp is stored as the owner id and is then passed to
                        // getStreamUrl to build the stream address.
                        streamingUrl.setOwnerId(syncState.getTimestamp());

                        // The preset's art is used only when the service sent no image URL.
                        if(StringUtils.isEmpty(streamingUrl.getImageUrl())){
                            streamingUrl.setImageUrl(preset.getPresetArtUrl());
                        }

                        GarraBexController controller = GarraBexController.getInstance();
                        long ownerId = streamingUrl.getOwnerId();
                        String playlistName = streamingUrl.getPlaylistName();
                        // Here shuffle and repeat come from the preset, while
                        // JalsaLinServiceHandler.createSession reads them from the SDK manager.
                        int shuffleMode = ApplicationSingleton.parseIntSafe(controller.getShuffleValue(preset.isShuffleEnabled()));
                        int repeatMode = ApplicationSingleton.parseIntSafe(controller.getRepeatValue(preset.getRepeatModeEnum()));

                        SlingData playlistData = new SlingData(deviceId, groupDeviceIds,
                                                               playFromTitle, preset.getUsername(), serviceUrl != null ? serviceUrl : "",
                                                               playlistId, playlistName, "", "", "", "", "",
                                              sdkManager.getStreamUrl(mediaSource, ownerId), 0, 0,
                                              shuffleMode, repeatMode, preset.isCriticalListeningEnabled() ? 1 : 0);
                        return playlistData;
                    }
                }
                catch (com.solrovia.garrabex.sdk.jalsalin.JalsaLinException e) {
                    // A JalsaLinException is only printed; control breaks out of the switch and
                    // null is returned.
                    e.printStackTrace();
                }

                break;

            default:
                break;
        }

        return null;
    }

    @Override
    public SlingData createSourceForController(ZoneId zone, MediaSource mediaSource, String deviceId, List groupDeviceIds){

        PlayerFacade playerFacade = PlayerFacade.getInstance();
        // With no current source for the zone there is nothing to describe, so the method returns
        // null.
        SongInfo songInfo = playerFacade.getCurrentSource(zone);

        if (songInfo != null) {

            com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager sdkManager = com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager.getInstance();

            // The SDK's current track id is required; it fills the fourth SlingData argument,
            // where createSource passes the preset username.
            String trackId = sdkManager.getCurrentTrackId();
            if(TextUtils.isEmpty(trackId)){
                return null;
            }

            String playServiceUrl = ApplicationSingleton.getInstance().getServiceIconUrl(ApplicationSingleton.MusicServiceType.JALSALIN);
            String playServiceName = mediaSource.getDisplayName();
            String containerId = songInfo.getContainerId();
            String containerName = songInfo.getContainerName();
            // A null extra becomes an empty string.
            String extra = songInfo.getExtra() == null ? "" : songInfo.getExtra();

            String albumArtUri = songInfo.getAlbumArtURI();
            // A blank but non-null art URI, such as one of only spaces, is normalised to empty,
            // while a null URI is passed on as null.
            if (albumArtUri != null && StringUtils.isBlank(albumArtUri)) {
                albumArtUri = "";
            }

            // Defaults kept by sources without their own case: empty artist and album, zero
            // position and size, and -1 for shuffle and repeat.
            String currentSongArtist = "";
            String currentSongAlbum = "";
            int currentQueuePosition = 0;
            int totalListSize = 0;
            int shuffleMode = -1;
            int repeatMode = -1;

            switch(mediaSource){

                // Live radio reports the artist and uses the container name as the album, while
                // position and size stay 0.
                case JALSALIN_LIVE_RADIO:
                    currentSongArtist = songInfo.getArtistName();
                    currentSongAlbum = containerName;
                    break;

                case JALSALIN_CUSTOM_TALK:
                    // For talk stations the position comes from the SDK's total count and the size
                    // from the player's count for the zone.
                    currentQueuePosition = sdkManager.getTotalCount();
                    totalListSize = PlayerFacade.getInstance().getCount(zone);
                    break;

                case JALSALIN_PLAYLIST:
                    // Playlists read the position, shuffle and repeat from the SDK manager rather
                    // than from a preset.
                    currentQueuePosition = sdkManager.getPlaybackPosition();
                    totalListSize = playerFacade.getCount(zone);
                    GarraBexController controller = GarraBexController.getInstance();
                    shuffleMode = ApplicationSingleton.parseIntSafe(controller.getShuffleValue(sdkManager.isShuffled()));
                    repeatMode = ApplicationSingleton.parseIntSafe(controller.getRepeatValue(sdkManager.getRepeatSetting()));
                    break;

                default:
                    break;
            }

            // Critical listening here comes from the zone, not from a preset as in createSource.
            SlingData sourceData = new SlingData(deviceId, groupDeviceIds, playServiceName, trackId,
                                                 playServiceUrl != null ? playServiceUrl : "", containerId, containerName, albumArtUri,
                                                 currentSongArtist, "", currentSongAlbum, "", extra, currentQueuePosition, totalListSize,
                                                 shuffleMode, repeatMode, SpeakerZoneUtils.isCriticalListeningZone(zone) ? 1 : 0);
            return sourceData;
        }

        return null;
    }

}
