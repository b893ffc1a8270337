/*
 * Connects presets and sign-in for the streaming service to the TidalApi singleton.
 * getSignInStatus compares the stored username with the caller's and checks the session or a saved
 * refresh token, ensureSignedIn starts a login when no session exists, and startSignIn broadcasts
 * a request for the login screen. createSession finds the current device's slot in the preset,
 * takes its volume, drops it from the device lists, fetches up to 50 tracks for the preset's
 * content, and builds SelriFenData only when at least one track comes back. Fetch errors are
 * printed and turned into null results.
 */
package app.tidal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.tidal.BrowseCategory;
import com.solrovia.garrabex.sdk.tidal.LoginData;
import com.solrovia.garrabex.sdk.tidal.MixTrackResultSet;
import com.solrovia.garrabex.sdk.tidal.SortDirectionEnum;
import com.solrovia.garrabex.sdk.tidal.SortOrder;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalSortField;
import com.solrovia.garrabex.sdk.tidal.Track;
import com.solrovia.garrabex.sdk.tidal.TrackResultSet;
import app.devices.DeviceUtils;
import app.preset2.Preset;
import selrifen.SelriFenData;
import util.StringUtils;
import signin.SignInProvider;

import java.util.List;

public class TidalServiceAdapter implements SignInProvider {

   /**
    * Turns the preset's extra data into a content type and fetches the first page of 50 tracks for
    * it; a null type, a type with no case here such as MIX, or a TidalException all yield null.
    */
   private TrackResultSet fetchTrackSet(Preset preset) {
      TrackResultSet trackResultSet = null;
      TidalApi tidalApi = TidalApi.getInstance();
      PlayerContentType contentType = PlayerContentType.fromValue(preset.getPresetExtraData());

      if (contentType != null) {
         try {
            switch (contentType) {
               case ALBUM:
                  // For ALBUM and ARTIST the preset path must be a decimal number, since
                  // Long.valueOf throws NumberFormatException and only TidalException is caught.
                  trackResultSet = tidalApi.getAlbumTracks(Long.valueOf(preset.getPresetPath()), 0, 50);
                  break;
               case PLAYLIST:
                  trackResultSet = tidalApi.getPlaylistTracks(preset.getPresetPath(),SortOrder.ASC,TidalSortField.INDEX, 0, 50);
                  break;
               case FEATURED:
               case GENRE:
               case DISCOVERY:
               case RISING:
                  // Category types map to a BrowseCategory through the same value string.
                  trackResultSet = tidalApi.getCategoryTracks(preset.getPresetPath(),
                    BrowseCategory.fromValue(contentType.getValue()), 0, 50);
                  break;
               case FAVORITE:
                  // Favorites ignore the preset path and are sorted by name.
                  trackResultSet = tidalApi.getFavoriteTracks(SortOrder.ASC,TidalSortField.NAME,SortDirectionEnum.ALL,0,50);
                  break;
               case ARTIST:
                  trackResultSet = tidalApi.getArtistTracks(Long.valueOf(preset.getPresetPath()),0, 50);
                  break;
            }
         } catch (TidalException e) {
            e.printStackTrace();
         }
      }

      return trackResultSet;
   }

   private MixTrackResultSet fetchMixTracks(Preset preset) {
      MixTrackResultSet resultSet = null;
      TidalApi tidalApi = TidalApi.getInstance();
      try{
         // The preset path is the mix ID; the second argument is passed empty.
         resultSet = tidalApi.getMixTracks(preset.getPresetPath(),"");
      } catch (TidalException e) {
         e.printStackTrace();
      }
      return resultSet;
   }

   @Override
   public SignInStatus getSignInStatus(DeviceGroup controller, String currentUsername) {
      // Outcomes: a blank stored username gives SIGN_IN_FAILED, a different one USER_DIFFERENT, a
      // match with a live session SIGNED_IN, and a match without one SIGNED_IN only if saved login
      // data holds a non-blank refresh token.
      SignInStatus status = SignInStatus.SIGN_IN_FAILED;
      TidalApi tidalApi = TidalApi.getInstance();

      if (!StringUtils.isBlank(tidalApi.getUsername())) {
         // A null currentUsername never equals the stored name, so it gives USER_DIFFERENT.
         if (tidalApi.getUsername().equals(currentUsername)) {
            if (tidalApi.isSignedIn()) {
               status = SignInStatus.SIGNED_IN;
            }
            else {
               try {
                  LoginData loginData = tidalApi.getLoginData();
                  if (loginData != null && StringUtils.isNotBlank(loginData.getRefreshToken())) {
                     status = SignInStatus.SIGNED_IN;
                  }
               } catch (TidalException e) {
                  e.printStackTrace();
               }
            }
         }
         else {
            status = SignInStatus.USER_DIFFERENT;
         }
      }

      return status;
   }

   @Override
   public boolean ensureSignedIn(Context context, DeviceGroup controller, Preset preset) {
      TidalApi tidalApi = TidalApi.getInstance();
      // Login is started only when no session exists, and the method returns true without waiting
      // for it.
      if (!tidalApi.hasSession()) {
         tidalApi.login(context, BrandConstants.brand);
      }

      return true;
   }

   @Override
   public void startSignIn(Context context, DeviceGroup controller, String username,
      String containerId, String container, String containerExtraData) {
      Intent returnIntent = new Intent();
      Bundle bundle = new Bundle();

      // Only the username and the media source are put in the bundle.
      bundle.putString("com.solrovia.garrabex.preset.hardware.preset_sign_in_result_intent_extra_username", username);
      bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login",
                             MediaSource.TIDAL_MEDIA);
      returnIntent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
      returnIntent.putExtras(bundle);
      LocalBroadcastManager.getInstance(context).sendBroadcast(returnIntent);
   }

   @Override
   public boolean supportsService(MediaSource mediaSource) {
      boolean supported = false;

      switch (mediaSource) {
         case TIDAL_MEDIA:
            supported = true;
            break;
      }

      return supported;
   }

   @Override
   public SelriFenData createSession(Preset updatedPreset, MediaSource mediaSource,
      String currentDeviceId, int currentPresetNumber) {
      SelriFenData selriFenData = null;

      switch (mediaSource) {
         case TIDAL_MEDIA: {
            // Associate device ID w/volume.
            // Determine which zone number we are setting ourselves up on.
            int zoneNumber = 0;
            boolean zoneFound = false;
            for (Object deviceId : updatedPreset.getDeviceIds()) {
               if (currentDeviceId.equals(deviceId)) {
                  zoneFound = true;
                  break;
               }
               zoneNumber++;
            }

            if (!zoneFound) {
               zoneNumber = -1;
            }

            // Default the startup volume to low.
            int deviceVolume = 25;
            if (zoneFound) {
               // Volumes are indexed in step with device IDs, so the same index picks this
               // device's volume.
               deviceVolume = (Integer) updatedPreset.getDeviceVolumes().get(zoneNumber);
            }

            // The current device's entry is removed so the lists describe the other devices only.
            List<String> deviceIds = DeviceUtils
               .removeStringAt(updatedPreset.getDeviceIds(), zoneNumber);
            List<Integer> deviceVolumes = DeviceUtils
               .removeIntegerAt(updatedPreset.getDeviceVolumes(), zoneNumber);
            List<Boolean> updatedCLStates = DeviceUtils.toBooleanListExcluding(
               updatedPreset.getDeviceVolumes(), zoneNumber);
            String iconURL = ApplicationSingleton.getInstance().getServiceIconUrl(
               ApplicationSingleton.MusicServiceType.TIDAL);
            // Starts empty so a null result set and an empty one both end with no session data.
            Track[] tracks = new Track[0];

            PlayerContentType contentType
               = PlayerContentType.fromValue(updatedPreset.getPresetExtraData());

            if (contentType == PlayerContentType.MIX) {
               MixTrackResultSet mixTrackResultSet = fetchMixTracks(updatedPreset);

               if (mixTrackResultSet != null) {
                  tracks = mixTrackResultSet.getMixTrackData();
               }
            }
            else {
               TrackResultSet trackResultSet = fetchTrackSet(updatedPreset);

               if (trackResultSet != null) {
                  tracks = trackResultSet.getTracks();
               }
            }

            // Tracks only decide whether a session is built; none of them goes into SelriFenData.
            if ((tracks != null) && (tracks.length > 0)) {
               TidalApi tidalApi = TidalApi.getInstance();
               GarraBexController garraBexController = GarraBexController.getInstance();
               String serviceName = mediaSource.getDisplayName();
               String serviceId = updatedPreset.getPresetContainer();
               String alphanumericHashKey = updatedPreset.getPresetPath();
               String displayNumber = updatedPreset.getPresetExtraData();

               int shuffle = ApplicationSingleton.parseIntSafe(
                  garraBexController.getStreamingQualityCode(tidalApi.isShuffleOn()));
               int repeat = ApplicationSingleton.parseIntSafe(
                  garraBexController.getAudioQualityCode(tidalApi.getRepeatMode()));

               // Position and track count are sent as 0, and shuffle and repeat come from
               // TidalApi's current settings rather than the preset.
               selriFenData = new SelriFenData(
                  currentDeviceId,
                  deviceVolume,
                  currentPresetNumber,
                  alphanumericHashKey,
                  "",
                  "",
                  "",
                  "",
                  serviceName,serviceId,
                  iconURL != null ? iconURL : "",
                  "",
                  displayNumber,
                  0,
                  0,
                  shuffle,
                  repeat,
                  updatedPreset.getUsername(),
                  updatedPreset.isCriticalListeningEnabled() ? 1 : 0,
                  tidalApi.getSoundQuality().ordinal(),
                  deviceIds,
                  deviceVolumes,
                  updatedCLStates
               );
            }
         }
      }

      return selriFenData;
   }

   @Override
   public String[] getRequiredServices() {
      // Returns null rather than an empty array, so callers must handle null.
      return null;
   }
}
