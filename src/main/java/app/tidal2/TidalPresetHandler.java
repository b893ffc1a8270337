/*
 * Adapts the Tidal API to the preset system: it reports whether Tidal has content, builds a preset
 * from the playing track, replays a saved preset on a zone and answers sign-in checks.
 * createPlayer() fetches up to 50 tracks for the preset's content type, or a mix, stamps each
 * track with the preset's container name, id, art URL and content type, and hands them to TidalApi
 * to play. getPresetInfo() later reads those same track fields back to rebuild a preset. Sign-in
 * works off the username and login data TidalApi already holds, and a credential sign-in is
 * requested through a local broadcast.
 */
package app.tidal2;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.music.auth.ServiceAuthenticator;
import app.preset.ui2.AbstractPresetFragment;
import app.preset2.Preset;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.preset.PresetInfo;
import com.solrovia.garrabex.preset.PresetProvider;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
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

import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public class TidalPresetHandler implements ServiceAuthenticator, PresetProvider {

	private TidalPresetHandler(){
		
	}
		
	/**
	 * Eagerly created single instance; the private constructor keeps it the only one.
	 */
	private static final TidalPresetHandler instance = new TidalPresetHandler();
	
	public static TidalPresetHandler getInstance()
	{
		return instance;
	}

	@Override
	public int getProviderId() {
		return -1;
	}

	@Override
	public void setSessionListener(ZoneId zoneId) {
		// Sets the zone on the shared TidalApi instance.
		final TidalApi tidalApi = TidalApi.getInstance();
		tidalApi.setZone(zoneId);
	}

	private TrackResultSet loadTracks(Preset preset)
	{
		TrackResultSet trackResultSet = null;
		
		final TidalApi tidalApi = TidalApi.getInstance();
		// The preset's extra data holds the content type value; if it maps to no type, nothing is
		// fetched and null is returned.
		PlayerContentType contentType = PlayerContentType.fromValue(preset.getPresetExtraData());
    	
    	if(contentType != null){
			try {
				// Each branch asks for the first page, offset 0 and at most 50 tracks; types not
				// listed here, such as MIX, leave the result null.
				switch (contentType) {
				case ALBUM:
					// Album and artist paths are parsed as longs, so they must be decimal numbers;
					// a NumberFormatException is not caught here and reaches the caller.
					trackResultSet = tidalApi.getAlbumTracks(Long.valueOf(preset.getPresetPath()), 0, 50);
					break;
				case ARTIST:
					trackResultSet = tidalApi.getArtistTracks(Long.valueOf(preset.getPresetPath()), 0, 50);
					break;
				case FAVORITE:
					// Favorites ignore the preset path and are fetched sorted by name ascending.
					trackResultSet = tidalApi.getFavoriteTracks(SortOrder.ASC, TidalSortField.NAME, SortDirectionEnum.ALL, 0, 50);
					break;
				case FEATURED:
				case GENRE:
				case DISCOVERY:
				case RISING:
					// These four types share one call, with the path as the category id and the
					// browse category derived from the content type's value.
					trackResultSet = tidalApi.getCategoryTracks(preset.getPresetPath(), BrowseCategory.fromValue(contentType.getValue()), 0, 50);
					break;
				case PLAYLIST:
					trackResultSet = tidalApi.getPlaylistTracks(preset.getPresetPath(), SortOrder.ASC, TidalSortField.INDEX, 0, 50);
					break;
				case SEARCH:
					trackResultSet = tidalApi.searchTracks(preset.getPresetPath(), 0, 50);
					break;
				}
			} catch (TidalException e) {
				e.printStackTrace();
			}
    	}
		return trackResultSet;
	}

	private MixTrackResultSet loadMixTracks(Preset preset) {
		MixTrackResultSet mixTrackResultSet = null;

		TidalApi tidalApi = TidalApi.getInstance();

		try
		{
			// Mixes are fetched as one set keyed by the path, with an empty second argument and no
			// paging.
			mixTrackResultSet = tidalApi.getMixTracks(preset.getPresetPath(), "");

		} catch (final TidalException e)
		{
			e.printStackTrace();
		}

		return mixTrackResultSet;
	}

	@Override
	public boolean isSamePreset(Preset preset1, Preset preset2)
	{
    	// Values of preset1 are dereferenced, so its name, art URL, container and path must be
    	// non-null; device ids compare as sets, so [a, b] matches [b, a, a].
    	return preset1.getPresetName().equals(preset2.getPresetName())	
    			&& preset1.getPresetArtUrl().equals(preset2.getPresetArtUrl()) 
    			&& preset1.getPresetContainer().equals(preset2.getPresetContainer()) 
    			&& preset1.getPresetPath().equals(preset2.getPresetPath())
    			&& new HashSet<>(preset1.getDeviceIds()).equals(new HashSet<>(preset2.getDeviceIds()));
    }

	@Override
	public PlaybackError createPlayer(Preset preset, ZoneId zoneId)
	{
		PlaybackError result = null;

		String.format(Locale.getDefault(), "startPlaybackOfService - preset %s", preset);

		TidalApi tidalApi = TidalApi.getInstance();

		// INVALID_URL is returned whenever there is no extra data or no track could be loaded;
		// only the play call replaces it.
		result = PlaybackError.INVALID_URL;

		if(StringUtils.isNotEmpty(preset.getPresetExtraData()))
		{
			Track[] trackResults = new Track[0];

			// MIX presets use the mix endpoint; every other type goes through loadTracks().
			if(PlayerContentType.fromValue(preset.getPresetExtraData()) == PlayerContentType.MIX)
			{
				MixTrackResultSet mixTrackResultSet = loadMixTracks(preset);

				if(mixTrackResultSet != null)
				{
					trackResults = mixTrackResultSet.getMixTrackData();
				}
			}
			else
			{
				TrackResultSet trackResultSet = loadTracks(preset);
				if(trackResultSet != null)
				{
					trackResults = trackResultSet.getTracks();
				}
			}


			// A null array from the result set and an empty one are both treated as nothing to
			// play.
			if(trackResults != null && trackResults.length > 0)
			{
				// These fields are exactly what getPresetInfo() reads back from the current track
				// to rebuild this preset.
				for(Track track : trackResults)
				{
					track.setContainerName(preset.getPresetContainer()); // name of playlist/album/etc...
					track.setContainerId(preset.getPresetPath());
					track.setContainerImageUrl(preset.getPresetArtUrl());
					track.setContentTypeString(preset.getPresetExtraData());
				}

				
				// Playback starts at index 0 on the given zone; shuffle and repeat are applied
				// afterwards, and only when playback started with no error.
				result = tidalApi.playTracks(new ArrayList<>(Arrays.asList(trackResults)), 0, zoneId);
				if(result == PlaybackError.NO_ERROR)
				{
					tidalApi.setShuffle(preset.isShuffleEnabled());
					tidalApi.setRepeatMode(preset.getRepeatModeEnum());
				}
			}
		}

		return result;
	} 
	
	@Override
    public boolean isEnabled()
    {
		final TidalApi api = TidalApi.getInstance();

		// Enabled whenever Tidal reports any content type other than NO_CONTENT.
		return api.getContentType() != PlayerContentType.NO_CONTENT;
    }
	
	@Override
    public PresetInfo getPresetInfo()
    {
		PresetInfo preset = null;

		final TidalApi api = TidalApi.getInstance();
		final MediaSource source = MediaSource.TIDAL_MEDIA;
		final Track track = api.getCurrentTrack();

		if(track != null)
		{
			// Name and container both come from the track's container name.
			final String presetContainer = track.getContainerName();
			final String name = track.getContainerName();
			final String path = track.getContainerId();
			final String extraData = track.getContentType();
			final String imageUrl = track.getContainerImageUrl();
			String accountName = api.getUsername();

			// A preset is built only when container name, container id, content type and username
			// are all present; a missing image URL becomes an empty string, and otherwise null is
			// returned.
			if(name != null && presetContainer != null && path != null && extraData != null && accountName != null) {
                preset =
                        new PresetInfo(source.getDisplayName(), name, (imageUrl != null) ? imageUrl : "",
                                presetContainer, path, extraData, "", accountName, true, api.isShuffleOn(),
						true, api.getRepeatMode(), false);
			}
		}

        return preset;
    }

	@Override
	public SignInResult signIn(DeviceGroup primaryDevice, String username)
	{
		final TidalApi tidalApi = TidalApi.getInstance();
		final String currentUsername = tidalApi.getUsername();

		// With no stored username there is nothing to match, so sign-in fails before comparing.
		if(StringUtils.isEmpty(currentUsername))
			return SignInResult.SIGN_IN_FAILED;

		// Only an exact, case-sensitive match counts as the same user; anything else returns
		// USER_DIFFERENT.
		if(currentUsername.equals(username))
		{
			if(tidalApi.isLoggedIn())
				return SignInResult.SIGNED_IN;
			else
			{
				LoginData loginData;
				try
				{
					// A logged-out matching user still counts as signed in if the stored login
					// data has a non-empty refresh token; missing data, an empty token or a Tidal
					// exception all fail.
					loginData = tidalApi.getLoginData();
					if(loginData == null || !StringUtils.isNotEmpty(loginData.getRefreshToken()))
						return SignInResult.SIGN_IN_FAILED;
				}
				catch (TidalException e)
				{
					e.printStackTrace();
					return SignInResult.SIGN_IN_FAILED;
				}

				return SignInResult.SIGNED_IN;
			}
		}

		return SignInResult.USER_DIFFERENT;
	}

	@Override
	public boolean checkSignedIn(Context context, DeviceGroup primaryDevice, Preset preset)
	{
		TidalApi tidalApi = TidalApi.getInstance();
		// Initializes the API with the brand on first use; the method returns true whether or not
		// it was already initialized.
		boolean isSignedIn = tidalApi.isInitialized();
		if (!isSignedIn) {
			tidalApi.initialize(context, BrandConstants.brand);
		}
		return true;
	}

	@Override
	public String[] getRequiredPermissions()
	{
        return null;
	}

	@Override
	public void startSignInWithCredentials(Context context,
			                               DeviceGroup primaryDevice,
			                               String username, 
                                           String password,
			                               String browserUrl,
			                               String browserTitle,
			                               AbstractPresetFragment.PlaybackType playbackType,
                                           String presetName) {
		// The bundle carries the primary device, username, preset name, the Tidal media source and
		// the playback type, and is broadcast locally under the login-launch action; the password,
		// browser URL and browser title are not put in the intent.
		final Intent intent = new Intent();
		final Bundle bundle = new Bundle();
		bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_primary_device", primaryDevice);
		bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
		bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_service_name", presetName);
		bundle.putSerializable("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_login", MediaSource.TIDAL_MEDIA);
		bundle.putSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type", playbackType);
		intent.setAction("com.solrovia.garrabex.speaker.action.launch_music_service_activity_login");
		intent.putExtras(bundle);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
