/*
 * Funnels the app's player requests into one shared GarraBexPlayer engine, putting a zone-support
 * gate in front of most zone-specific calls. The many play overloads reduce to playResource,
 * playTrack, playWithSource or playSource, which hand the engine the content type as its numeric
 * value and a trailing zero. A successful resume through playIfAllowed also pushes the
 * controller's zone volume into the shared PlayerZoneBridge, except for a few talk and podcast
 * sources. Listener alias methods all end in registerZoneListener or unregisterListeners, which
 * pick roles by instanceof. dispatchCommand gives keyed access to reserved engine operations
 * chosen by integer code.
 */
package com.solrovia.garrabex.sdk.player;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.solrovia.garrabex.directstream.SolroviaRtpSender;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.GarraBexErrorCallback;
import com.solrovia.garrabex.sdk.controller.PlaybackState;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Singleton facade over GarraBexPlayer. Most zone methods check isSupportedZone first and return a
 * neutral value otherwise (null, false, 0, NO_MUSIC_SOURCE, STANDARD or UNSUPPORTED), so callers
 * cannot tell an unsupported zone from an empty one.
 */
public class PlayerFacade {

	/**
	 * The engine and bridge are fetched once, when the single instance is built, and the facade
	 * keeps those references for its whole life; getZoneBridge hands out the same bridge object.
	 */
	private GarraBexPlayer engine = GarraBexPlayer.getInstance();
	private PlayerZoneBridge sourceState = PlayerZoneBridge.getInstance();

	/**
	 * The JVM initializes SingletonHolder once, on the first call here, so every caller gets the
	 * same PlayerFacade and construction happens lazily.
	 */
	public static PlayerFacade getInstance() {
		return SingletonHolder.instance;
	}

	/**
	 * Private so the holder's static field is the only way an instance comes into being.
	 */
	private PlayerFacade() {}

	/** Set by the phone-music screen when no speaker is there for local media to play through. */
	private boolean deviceMissing;

	/**
	 * The speaker the phone's local media plays through: the primary speaker of the player's
	 * current zone, or null when that zone has none.
	 */
	public DeviceGroup findDevice(Context context) {
		// Falls back to ZONE_0 when the engine has no current zone, so the controller lookup is
		// always given a zone.
		ZoneId zone = engine.getCurrentZone() != null ? engine.getCurrentZone() : ZoneId.ZONE_0;
		return GarraBexController.getInstance().getPrimaryDevice(zone);
	}

	/**
	 * Only stored; within this class the flag is read back solely through isDeviceMissing.
	 */
	public void setDeviceMissing(boolean missing) {
		deviceMissing = missing;
	}

	public boolean isDeviceMissing() {
		return deviceMissing;
	}

	/**
	 * Rejects a null list before anything reaches the engine. A null context gets past the
	 * instanceof test (null is never an Application) and then throws NullPointerException on
	 * getApplicationContext.
	 */
	public void initialize(Context appContext, List musicServiceCapabilityList) {
        if (musicServiceCapabilityList == null) {
            throw new IllegalArgumentException("Invalid argument: musicServiceCapabilityList can't be null.");
        }
		// Any non-Application context, such as an Activity, is swapped for its application context
		// so the engine receives the application-wide one.
		if (!(appContext instanceof Application)) {
			appContext = appContext.getApplicationContext();
		}
		engine.initialize(appContext, musicServiceCapabilityList);
	}

	public boolean isSourceSupported(DeviceGroup device, MediaSource audioSource, ZoneId zoneId) {
        // Not gated by isSupportedZone; the engine decides for any zone.
        return engine.isSourceSupported(device, audioSource, zoneId);
    }

	public void unregisterListener(MediaChangeListener listener) {
		engine.unregisterListener(listener);
	}

	public void stopStream(ZoneId zone) {
		// isStreaming takes no zone, so a stream running anywhere lets a stop request for any
		// supported zone clear the shared flag and stop that zone's stream. With no stream
		// running, nothing happens.
		if ((isSupportedZone(zone) && engine.isStreaming())) {
			engine.setStreaming(false);
			engine.stopStream(zone);
		}
	}

	public void configureDevice(int serverControlProtocolVersionNumMajor, int serverControlProtocolVersionNumMinor, int localDeviceControlProtocolVersionNumMajor, int localDeviceControlProtocolVersionNumMinor, int serverSoftwareVersionNumMajor, int serverSoftwareVersionNumMinor, int serverSoftwareVersionNumPoint, int localDeviceSoftwareVersionNumMajor, int localDeviceSoftwareVersionNumMinor, int localDeviceSoftwareVersionNumPoint, int apiVersionNumMajor, int apiVersionNumMinor, int apiVersionNumPoint, int apiVersionNumBeta, int serverBinaryVersionNumMajor, int serverBinaryVersionNumMinor, int serverBinaryVersionNumPoint, int localDeviceBinaryVersionNumMajor, int localDeviceBinaryVersionNumMinor, int localDeviceBinaryVersionNumPoint, int maxServerSoftwareVersionNumMajor, int maxServerSoftwareVersionNumMinor, int maxServerSoftwareVersionNumPoint, int maxLocalDeviceSoftwareVersionNumMajor, int maxLocalDeviceSoftwareVersionNumMinor, int maxLocalDeviceSoftwareVersionNumPoint, int maxServerBinaryVersionNumMajor, int maxServerBinaryVersionNumMinor, int maxServerBinaryVersionNumPoint, int maxLocalDeviceBinaryVersionNumMajor, int maxLocalDeviceBinaryVersionNumMinor, int maxLocalDeviceBinaryVersionNumPoint, int softwareUpdateBeta, Class deviceDeclaration) {
		// The 34 parameters are split across two engine calls: control-protocol, software and API
		// numbers, then softwareUpdateBeta and deviceDeclaration, go to setVersionInfo (16
		// values); the binary numbers and all max software and binary numbers go to
		// setBinaryVersionInfo (18 values). softwareUpdateBeta comes last but one in this method's
		// list yet sits ahead of deviceDeclaration in the first call.
		engine.setVersionInfo(serverControlProtocolVersionNumMajor, serverControlProtocolVersionNumMinor, localDeviceControlProtocolVersionNumMajor, localDeviceControlProtocolVersionNumMinor, serverSoftwareVersionNumMajor, serverSoftwareVersionNumMinor, serverSoftwareVersionNumPoint, localDeviceSoftwareVersionNumMajor, localDeviceSoftwareVersionNumMinor, localDeviceSoftwareVersionNumPoint, apiVersionNumMajor, apiVersionNumMinor, apiVersionNumPoint, apiVersionNumBeta, softwareUpdateBeta, deviceDeclaration);
		engine.setBinaryVersionInfo(serverBinaryVersionNumMajor, serverBinaryVersionNumMinor, serverBinaryVersionNumPoint, localDeviceBinaryVersionNumMajor, localDeviceBinaryVersionNumMinor, localDeviceBinaryVersionNumPoint, maxServerSoftwareVersionNumMajor, maxServerSoftwareVersionNumMinor, maxServerSoftwareVersionNumPoint, maxLocalDeviceSoftwareVersionNumMajor, maxLocalDeviceSoftwareVersionNumMinor, maxLocalDeviceSoftwareVersionNumPoint, maxServerBinaryVersionNumMajor, maxServerBinaryVersionNumMinor, maxServerBinaryVersionNumPoint, maxLocalDeviceBinaryVersionNumMajor, maxLocalDeviceBinaryVersionNumMinor, maxLocalDeviceBinaryVersionNumPoint);
	}

	/**
	 * Same engine call as setStreamListener, but with no null check on the callback.
	 */
	public void setInterfaceCallback(ArtworkCallback mInterface, ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			engine.setArtworkCallback(mInterface, zoneId);
		}
	}

	public PlaybackError playStation(String stationInfo, String fiverocksInfo, String serviceId, String contentProvider, String stationKey, String stationType, String stationEncodedInfo, String stationToken, MediaSource mediaSource, ZoneId zoneId) {
		// Station fields are passed by position into playItemAt's track slots: stationInfo becomes
		// trackId, fiverocksInfo becomes artist and so on, up to stationToken as trackHandle; the
		// JSON metadata is null and the index is 0.
		return playItemAt(stationInfo, fiverocksInfo, serviceId, contentProvider, stationKey, stationType, stationEncodedInfo, stationToken, mediaSource, null, zoneId, 0);
	}

	public PlaybackError playStationAt(String stationInfo, String fiverocksInfo, String serviceId, String contentProvider, String stationKey, String stationType, String stationEncodedInfo, String stationToken, MediaSource mediaSource, ZoneId zoneId, int broadcastCallId) {
		// Same positional mapping as playStation, with the caller's broadcastCallId used as the
		// content index.
		return playItemAt(stationInfo, fiverocksInfo, serviceId, contentProvider, stationKey, stationType, stationEncodedInfo, stationToken, mediaSource, null, zoneId, broadcastCallId);
	}

	/**
	 * Goes straight to the engine rather than through playResource, and puts dynamicPlaylist in
	 * the slot playResource uses for JSON metadata. contentType.getValue() is called only for a
	 * supported zone, so a null contentType throws there and nowhere else.
	 */
	public PlaybackError playTrack(String stationInfo, String fiverocksInfo, String serviceId, String contentProvider, String stationKey, String stationType, String stationEncodedInfo, String stationToken, MediaSource mediaSource, PlayerContentType contentType, String dynamicPlaylist, ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.playResource(stationInfo, fiverocksInfo, serviceId, contentProvider, stationKey, stationType, stationEncodedInfo, stationToken, mediaSource, contentType.getValue(), dynamicPlaylist, zoneId, 0, 0);
		}
		return PlaybackError.UNSUPPORTED;
	}

	// Syncs the zone volume after playback starts, except for podcast and talk sources.
	private boolean playIfAllowed(ZoneId zoneId, boolean userRequested) {
		boolean response = false;
		if (isSupportedZone(zoneId)) {
			// The third argument is always false here; userRequested is true when reached from
			// tryPlay and false from reserved command 391801.
			response = engine.play(userRequested, zoneId, false);
			// The volume is synced only when play succeeded and the engine does not skip the sync.
			// The zone volume read from GarraBexController is passed to the bridge.
			if (response && (!engine.skipsVolumeSync(zoneId)) &&
					(getSource(zoneId) != MediaSource.BRALAVIO_PODCAST) &&
					(getSource(zoneId) != MediaSource.TUNEIN_PODCAST) &&
					(getSource(zoneId) != MediaSource.JALSALIN_CUSTOM_TALK) &&
					(getSource(zoneId) != MediaSource.IXSAVEX_MEDIA) &&
					(getSource(zoneId) != MediaSource.EVBEDEX_PODCAST)) {
				// The first argument is always false; the second is the volume the controller
				// reports for this zone at this moment.
				sourceState.setFlag(false, getZoneVolume(zoneId));
			}
		}

		return response;
	}

	private int getZoneVolume(ZoneId zoneId) {
		// Reads the volume from GarraBexController, not from the engine.
		return GarraBexController.getInstance().getZoneVolume(zoneId);
	}

	public boolean tryPlay(ZoneId zoneId) {
		boolean result = false;
		// Unsupported zones return false without reaching playIfAllowed, which would also have
		// returned false.
		if (isSupportedZone(zoneId)) {
			result = playIfAllowed(zoneId, true);
		}
		return result;
	}

public boolean tryStop(ZoneId zoneId){
    // Passes null station metadata, so whether the stop really happens depends on what
    // engine.matchesStation returns for null.
    return stopIfMatching(zoneId, null);
}
	/**
	 * The result says whether the zone was playing, not whether it was stopped: a playing zone
	 * whose station does not match returns true with nothing stopped. The stop itself is the
	 * engine's zone-less stop(), not stop(zoneId).
	 */
	public boolean stopIfMatching(ZoneId zoneId, String stationMetadata) {
		boolean result = false;
		if (isSupportedZone(zoneId)) {
			result = engine.isPlaying(zoneId);
			if (result) {
				if (engine.matchesStation(stationMetadata)) {
					engine.stop();
				}
			}
		}
		return result;
	}

	public void clearPlayback(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			engine.clearPlayback(zoneId);
		}
	}

	public void clearAll() {
		// Not gated; acts on the engine as a whole.
		engine.clearAll();
	}

	public PlaybackError playPreset(String presetInfo, String fiverocksInfo, String serviceId, String contentProvider, String stationKey, MediaSource mediaSource, ZoneId zoneId) {
		// presetInfo goes in the trackId slot, the artist, album and service-content slots are
		// null, and the remaining fields shift by position: fiverocksInfo into albumArtUri,
		// serviceId into albumInfo, contentProvider into trackInfo, stationKey into trackHandle.
		// The content type is always NO_CONTENT.
		return playResource(presetInfo, null, null, null, fiverocksInfo, serviceId, contentProvider, stationKey, mediaSource, PlayerContentType.NO_CONTENT,  null, zoneId, 0);
	}

	public PlaybackError playPresetAt(String presetInfo, String fiverocksInfo, String serviceId, String contentProvider, String broadcastInfo, MediaSource mediaSource, ZoneId zoneId, int broadcastCallId) {
		// Same positional shift as playPreset, with broadcastInfo as trackHandle and
		// broadcastCallId as the content index.
		return playResource(presetInfo, null, null, null, fiverocksInfo, serviceId, contentProvider, broadcastInfo, mediaSource, PlayerContentType.NO_CONTENT, null, zoneId, broadcastCallId);
	}

	public PlaybackError playContent(String trackId, String artist, String albumName, String serviceContent, String albumArtUri, String albumInfo, String trackInfo, String trackHandle, MediaSource mediaSource, PlayerContentType contentType, ZoneId zoneId) {
		// The one content-path overload that takes a caller-chosen content type; no JSON metadata
		// and index 0.
		return playResource(trackId, artist, albumName, serviceContent, albumArtUri, albumInfo, trackInfo, trackHandle, mediaSource, contentType,  null, zoneId, 0);
	}

	public PlaybackError playContentAt(String trackId, String artist, String albumName, String serviceContent, String albumArtUri, String albumInfo, String trackInfo, String trackHandle, MediaSource mediaSource, PlayerContentType contentType, ZoneId zoneId, int contentIndex) {
		return playResource(trackId, artist, albumName, serviceContent, albumArtUri, albumInfo, trackInfo, trackHandle, mediaSource, contentType, null, zoneId, contentIndex);
	}

	public PlaybackError playItem(String trackId, String artist, String albumName, String serviceContent, String albumArtUri, String albumInfo, String trackInfo, String trackHandle, MediaSource mediaSource, String jsonEncodedContentURIMetadata, ZoneId zoneId) {
		// Fixes the type to NO_CONTENT and passes the JSON metadata through, at index 0.
		return playResource(trackId, artist, albumName, serviceContent, albumArtUri, albumInfo, trackInfo, trackHandle, mediaSource, PlayerContentType.NO_CONTENT, jsonEncodedContentURIMetadata, zoneId, 0);
	}

	public PlaybackError playItemAt(String trackId, String artist, String albumName, String serviceContent, String albumArtUri, String albumInfo, String trackInfo, String trackHandle, MediaSource mediaSource, String jsonEncodedContentURIMetadata, ZoneId zoneId, int contentIndex) {
		return playResource(trackId, artist, albumName, serviceContent, albumArtUri, albumInfo, trackInfo, trackHandle, mediaSource, PlayerContentType.NO_CONTENT, jsonEncodedContentURIMetadata, zoneId, contentIndex);
	}

	/**
	 * Every content and station overload ends here. contentType must be non-null for a supported
	 * zone because getValue() is called on it; the engine's final argument is always 0 from this
	 * path.
	 */
	public PlaybackError playResource(String trackId, String artist, String albumName, String serviceContent, String albumArtUri, String albumInfo, String trackInfo, String trackHandle, MediaSource mediaSource, PlayerContentType contentType, String jsonEncodedContentURIMetadata, ZoneId zoneId, int contentIndex) {
		if (isSupportedZone(zoneId)) {
			return engine.playResource(trackId, artist, albumName, serviceContent, albumArtUri, albumInfo, trackInfo, trackHandle, mediaSource, contentType.getValue(), jsonEncodedContentURIMetadata, zoneId, contentIndex, 0);
		}
		return PlaybackError.UNSUPPORTED;
	}

	public void seekTo(long time, ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			engine.seekTo(time, zoneId);
		}
	}

	public void reset() {
		// Tears down in a fixed order: the shared streaming flag first, then every stream, then
		// sessions, listeners and callbacks. No zone gate applies, so this covers all zones at
		// once.
		engine.setStreaming(false);
		engine.stopAllStreams();
		engine.clearSessions();
		engine.clearListeners();
		engine.clearCallbacks();
	}

	public void releaseZone(ZoneId zoneId) {
		// Not gated, unlike most zone methods; the engine receives the zone as given.
		engine.releaseZone(zoneId);
	}

	public void clearQueue() {
		engine.clearQueue();
	}

	public void flushZone(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			// Calls the engine-wide clearAll before flushing this one zone, so a flush here also
			// clears whatever clearAll covers for other zones. prepareZone(ZoneId) flushes without
			// that first step.
			engine.clearAll();
			engine.flushZone(zoneId);
		}
	}

	public void resetAll() {
		engine.resetAll();
	}

	public void sendMetadataWithId(ZoneId zoneId, String title, String artist, MediaSource source, String streamId) {
		// Sends the caller's stream id with useDefault false.
		sendMetadata(zoneId, title, artist, source, streamId, false);
	}

	public void sendDefaultMetadata(ZoneId zoneId, String title, String artist, MediaSource source) {
		// Sends an empty stream id together with useDefault true.
		sendMetadata(zoneId, title, artist, source, "", true);
	}

	private void sendMetadata(ZoneId zoneId, String title, String artist, MediaSource source, String streamId, boolean useDefault) {
		if (isSupportedZone(zoneId)) {
			engine.sendMetadata(zoneId, title, artist, source, streamId, useDefault);
		}
	}

	public void disconnect(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			engine.disconnect(zoneId);
		}
	}

	public int sendCommand(ZoneId zoneId, int command, Object... args) {
		int result = -1;
		if (isSupportedZone(zoneId)) {
			// -1 is returned for an unsupported zone; for a supported one the engine's result is
			// returned unchanged.
			result = engine.sendCommand(zoneId, command, args);
		}
		return result;
	}

	// Reserved commands; they only run when the first argument is the access key.
	public Object dispatchCommand(int command, Object... args) {
		// Null or empty argument arrays return null before any code is checked.
		if ((args == null) || (args.length <= 0)) {
			return null;
		}
		// The key must be a String in args[0]; any other type, or a mismatched value, returns
		// null. Since the key takes index 0, real arguments start at index 1 and every length
		// check counts the key: for example 391801 needs length 2, the key plus one ZoneId.
		String validation = args[0] instanceof String ? (String) args[0] : null;
		if (validation == null) {
			return null;
		} else if (!validation.contentEquals("fe23ht2207d99r74oif169a5fwz035h634g65q64")) {
			return null;
		}
		ZoneId zone;
		Boolean flush;
		int length = args.length;
		// Each case checks the exact array length and returns null on mismatch. Arguments are then
		// cast directly, so a wrong type throws ClassCastException, and a null Integer or Boolean
		// unboxed into a primitive throws NullPointerException.
		switch (command) {
			case 391801:
				// Resumes through playIfAllowed with userRequested false, so the volume sync rule
				// still applies; the Boolean result comes back boxed.
				return length != 2 ? null : playIfAllowed((ZoneId) args[1], false);

			// Key, zone and a Boolean flush flag. An unsupported zone returns the static
			// PlaybackSessionImpl.stats instead of calling the engine.
			case 391802:
				if (length != 3) {
					return null;
				}
				zone = (ZoneId) args[1];
				if (!isSupportedZone(zone)) {
					return PlaybackSessionImpl.stats;
				}
				flush = (Boolean) args[2];
				return engine.collectStats(zone, flush);

			// Key and zone; same static-stats fallback for an unsupported zone as 391802.
			case 391803:
				if (length != 2) {
					return null;
				}
				zone = (ZoneId) args[1];
				if (!isSupportedZone(zone)) {
					return PlaybackSessionImpl.stats;
				}
				return engine.getStats(zone);

			// Unsupported zones return INPUT_FORMAT_UNKNOWN instead of a null.
			case 391804:
				if (length != 2) {
					return null;
				}
				zone = (ZoneId) args[1];
				if (!isSupportedZone(zone)) {
					return InputFormat.INPUT_FORMAT_UNKNOWN;
				}
				return engine.getInputFormat(zone);

			// Eleven entries: the key plus ten Integers, read in order from args[1] to args[10]
			// and passed to setRoutingDefaults; the result is always null.
			case 391805:
				if (length != 11) {
					return null;
				}
				Integer numSources = (Integer) args[1];
				Integer numOutputs = (Integer) args[2];
				Integer numInputs = (Integer) args[3];
				Integer routingVersion = (Integer) args[4];
				Integer minutesToDefault = (Integer) args[5];
				Integer defaultSource = (Integer) args[6];
				Integer defaultOutput = (Integer) args[7];
				Integer defaultauxOutIsMuted = (Integer) args[8];
				Integer defaultsurroundOutIsMuted = (Integer) args[9];
				Integer noSourceIsMuted = (Integer) args[10];

				engine.setRoutingDefaults(numSources, numOutputs, numInputs, routingVersion, minutesToDefault, defaultSource, defaultOutput, defaultauxOutIsMuted, defaultsurroundOutIsMuted, noSourceIsMuted);
				return null;

			// The only case with no length check: any call carrying the key, whatever else
			// follows, gets the engine's debug info.
			case 391806:
				return engine.getDebugInfo();

			// Not zone-gated; the engine receives whatever ZoneId is cast from args[1].
			case 391807:
				if (length != 2) {
					return null;
				}
				zone = (ZoneId) args[1];
				engine.resetZoneState(zone);
				return null;

			// Logs first, then sets the zone's metadata to null, with no zone gate.
			case 391808:
				if (length != 2) {
					return null;
				}
				zone = (ZoneId) args[1];
				engine.log("reset Metadata - reservedFunction - SECRET_CODE_TO_NULLIFY_META_DATA");
				engine.setMetadata(null, zone);
				return null;

			// Not zone-gated, unlike the stats cases.
			case 391809:
				if (length != 2) {
					return null;
				}
				zone = (ZoneId) args[1];
				return engine.getZoneDebugInfo(zone);

			// The Boolean is unboxed into a primitive before the engine call, and the engine's
			// result is returned.
			case 391810:
				if (length != 3) {
					return null;
				}
				zone = (ZoneId) args[1];
				boolean flushValue = (Boolean) args[2];
				return engine.setZoneState(zone, flushValue);

			// The key plus one Integer, unboxed and handed to the engine; returns null.
			case 391811:
				if (length != 2) {
					return null;
				}
				int softwareUpdateCmd = (Integer) args[1];
				engine.handleReservedCommand(softwareUpdateCmd);
				return null;

			// Takes the key alone (length 1) and returns the engine state.
			case 391812:
				if (length != 1) {
					return null;
				}
				return engine.getEngineState();

			// Calls engine.play directly with userRequested false, skipping isSupportedZone and
			// playIfAllowed, so no volume is pushed into the bridge. Compare 391801, which does
			// both.
			case 391813:
				if (length != 2) {
					return null;
				}
				zone = (ZoneId) args[1];
				return engine.play(false, zone, false);

			// Thirty-five entries: the key, then 34 values. args[3] must be a Map and every other
			// entry an Integer unboxed to int; they go to setRoutingState in the same order.
			case 391814:
				if (length != 35) {
					return null;
				}
				int unmutedVirtualPlayerVolume = (Integer) args[1];
				int routingMap = (Integer) args[2];
				Map nodeMap = (Map) args[3];
				int initiatedRouteCount = (Integer) args[4];
				int serverPlayRequestIdentifier = (Integer) args[5];
				int numEnabledSources = (Integer) args[6];
				int sumOfInputSources = (Integer) args[7];
				int groupId = (Integer) args[8];
				int numDependentSink = (Integer) args[9];
				int dependentSinks = (Integer) args[10];
				int userIdentifier = (Integer) args[11];
				int userRoutedToAuxOut = (Integer) args[12];
				int userRoutedToSurroundOut = (Integer) args[13];
				int mainVirtualPlayerVolume = (Integer) args[14];
				int numPlayerRoutedToAuxOut = (Integer) args[15];
				int playerRoutedToSurroundOut = (Integer) args[16];
				int sdsSubscriptionId = (Integer) args[17];
				int maxSourceCount = (Integer) args[18];
				int numStreamingServiceCapabilities = (Integer) args[19];
				int sourceCountCounter = (Integer) args[20];
				int streamingServiceCapabilityDelta = (Integer) args[21];
				int immutableMediaSources = (Integer) args[22];
				int immutableAudioOutputs = (Integer) args[23];
				int immutableAudioInputs = (Integer) args[24];
				int musicServiceCapabilities = (Integer) args[25];
				int withinInitialSourceHistorySync = (Integer) args[26];
				int groupIndex = (Integer) args[27];
				int playerNode = (Integer) args[28];
				int defaultOutputSize = (Integer) args[29];
				int defaultSourceCount = (Integer) args[30];
				int defaultVirtualPlayer = (Integer) args[31];
				int playerIdCounter = (Integer) args[32];
				int extraVolumeLevel = (Integer) args[33];
				int audioOutputPortIdentifier = (Integer) args[34];

				engine.setRoutingState(unmutedVirtualPlayerVolume, routingMap, nodeMap, initiatedRouteCount, serverPlayRequestIdentifier, numEnabledSources, sumOfInputSources, groupId, numDependentSink, dependentSinks, userIdentifier, userRoutedToAuxOut, userRoutedToSurroundOut, mainVirtualPlayerVolume, numPlayerRoutedToAuxOut, playerRoutedToSurroundOut, sdsSubscriptionId, maxSourceCount, numStreamingServiceCapabilities, sourceCountCounter, streamingServiceCapabilityDelta, immutableMediaSources, immutableAudioOutputs, immutableAudioInputs, musicServiceCapabilities, withinInitialSourceHistorySync, groupIndex, playerNode, defaultOutputSize, defaultSourceCount, defaultVirtualPlayer, playerIdCounter, extraVolumeLevel, audioOutputPortIdentifier);
				return null;


			// Unknown codes return null, the same value as a rejected key or a wrong length.
			default:
				return null;
		}
	}

	public void setAlbumArt(Bitmap thumbnail, String uri, ZoneId zoneId) {
		// Not gated; the bitmap and uri go to the engine for any zone.
		engine.setAlbumArt(thumbnail, uri, zoneId);
	}

	public PlaybackError playExternalStream(SongInfo song, ZoneId zoneId) {
		// Streams the song through the engine's streamSong as EXTERNAL_STREAMING_MEDIA.
		return playWithSource(song, zoneId, MediaSource.EXTERNAL_STREAMING_MEDIA);
	}

	public PlaybackError playLocalStream(SongInfo song, ZoneId zoneId) {
		// Same source as playLocal, but through streamSong instead of playSong.
		return playWithSource(song, zoneId, MediaSource.LOCAL_MEDIA);
	}

	public PlaybackError playLocal(SongInfo song, ZoneId zoneId) {
		// Uses playSong with LOCAL_MEDIA; play(SongInfo, ZoneId) also lands here.
		return playSource(song, zoneId, MediaSource.LOCAL_MEDIA);
	}

	public PlaybackError playUrl(String url, ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.playUrl(url, zoneId);
		}
		return PlaybackError.UNSUPPORTED;
	}

	public void setZoneVolume(int index, ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			// The third argument is always true for volume set through the facade.
			engine.setVolume(index, zoneId, true);
		}
	}

	private PlaybackError playWithSource(SongInfo song, ZoneId zoneId, MediaSource source) {
		if (isSupportedZone(zoneId)) {
			// The trailing 0 is fixed for both stream entry points that reach this method.
			return engine.streamSong(song, zoneId, source, 0);
		}
		return PlaybackError.UNSUPPORTED;
	}

	public PlaybackError playSource(SongInfo song, ZoneId zoneId, MediaSource source) {
		if (isSupportedZone(zoneId)) {
			return engine.playSong(song, zoneId, source);
		}
		return PlaybackError.UNSUPPORTED;
	}

	/**
	 * Abstract and never subclassed here, so it can't be instantiated; it exists only to hold the
	 * static field.
	 */
	private static abstract class SingletonHolder {
		private static final PlayerFacade instance = new PlayerFacade();
	}

	public SongInfo getCurrentSource(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getCurrentSong(zoneId);
		}
		return null;
	}

	public String getArtist(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getArtist(zoneId);
		}
		return null;
	}

	public long getTimestamp() {
		// Not zone-specific.
		return engine.getTimestamp();
	}

	public boolean isPlaying(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.isPlaying(zoneId);
		}
		return false;
	}

	public String getTitle(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getTitle(zoneId);
		}
		return null;
	}

	public boolean isZoneActive(ZoneId zoneId) {
		// Gated, unlike isActive, which asks the engine for any zone.
		if (isSupportedZone(zoneId)) {
			return engine.isZoneActive(zoneId);
		}
		return false;
	}

	/**
	 * The art of the player's current zone at the given pixel size, or null when the zone has
	 * none. A size of 0 or less keeps the art's own size.
	 */
	public Bitmap getDefaultAlbumArt(boolean withBlur, int size) {
		// Falls back to ZONE_0 when there is no current zone. Example: a 600x400 artwork with size
		// 200 is scaled to 200x200 with filtering, so art that is not square becomes square.
		ZoneId zone = engine.getCurrentZone() != null ? engine.getCurrentZone() : ZoneId.ZONE_0;
		Bitmap art = getArtwork(withBlur, zone);
		return art == null || size <= 0 ? art : Bitmap.createScaledBitmap(art, size, size, true);
	}

	/**
	 * synchronized on the facade instance, as is getThumbnail, so the two never run at once. The
	 * lock is held only for the fetch; getDefaultAlbumArt scales after getArtwork has returned.
	 */
	public synchronized Bitmap getArtwork(boolean withBlur, ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getArtwork(withBlur, zoneId);
		}
		return null;
	}

	public MediaSource getSource(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getSource(zoneId);
		}
		return MediaSource.NO_MUSIC_SOURCE;
	}

	public boolean isReady() {
		return engine.isReady();
	}

	public boolean isMuted(ZoneId zoneId) {
		// Not gated; the engine answers for any zone.
		return engine.isMuted(zoneId);
	}

	public PlaybackState getPlaylist() {
		// Returns the state object the engine holds, the same one setUserListener and
		// setNotificationSession set.
		return engine.getPlaybackState();
	}

	public long getDuration(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getDuration(zoneId);
		}
		return 0;
	}

	public AudioQuality getMode(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getAudioQuality(zoneId);
		}
		return AudioQuality.STANDARD;
	}

	public boolean isActive(ZoneId zoneId) {
		// Not gated, unlike isZoneActive.
		return engine.isActive(zoneId);
	}

	public ZoneId getZone() {
		// Can be null, which is why findDevice and getDefaultAlbumArt substitute ZONE_0.
		return engine.getCurrentZone();
	}

	public int getIndex(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getIndex(zoneId);
		}
		return 0;
	}

	public GarraBexErrorCallback getCurrentItem() {
		// Returns the engine's error callback, the one setErrorListener installs.
		return engine.getErrorCallback();
	}

	public void setProgressTracking(boolean enabled, long interval) {
		// Engine-wide; takes no zone.
		engine.setProgressTracking(enabled, interval);
	}

	public int getCount(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getCount(zoneId);
		}
		return 0;
	}

	public void setCrossfade(boolean enabled) {
		engine.setCrossfade(enabled);
	}

	public void setPlaybackMode(ZoneId zoneId, AudioQuality audioQuality) {
		if (isSupportedZone(zoneId)) {
			engine.setAudioQuality(zoneId, audioQuality);
		}
	}

	public void setMuted(boolean muted) {
		// A single engine-wide mute, unlike the per-zone isMuted.
		engine.setMuted(muted);
	}

	public void setContinuousPlayback(boolean enabled) {
		engine.setContinuousPlayback(enabled);
	}

	public void setSourceEnabled(MediaSource source, boolean enabled) {
		engine.setSourceEnabled(source, enabled);
	}

	public void setSourceHandler(MediaSource source, RepeatMode mode) {
		// Stores a repeat mode per source, not per zone; setRepeatMode and setRepeat(MediaSource,
		// RepeatMode) forward here.
		engine.setRepeatMode(source, mode);
	}

	public MediaSource getSourceType(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getSourceType(zoneId);
		}
		return MediaSource.NO_MUSIC_SOURCE;
	}

	public PlaybackError sendRtp(short[] buffer, SolroviaRtpSender sender, AtomicLong offsetVar) {
		// Not gated. The caller's AtomicLong is passed as the same object, so any change the
		// engine makes to it is visible to the caller.
		return engine.sendRtp(buffer, sender, offsetVar);
	}

	public void setSessionName(String name, ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			engine.setSessionName(name, zoneId);
		}
	}

	/**
	 * Shares the facade's lock with getArtwork.
	 */
	public synchronized Bitmap getThumbnail(ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			return engine.getThumbnail(zoneId);
		}
		return null;
	}

	public SongInfo getZoneKey(ZoneId zoneId) {
		// Returns the engine's per-zone song; getAlbumArtUriFromSource reads its art URI from
		// here.
		if (isSupportedZone(zoneId)) {
			return engine.getZoneSong(zoneId);
		}
		return null;
	}

	public PlayerZoneBridge getZoneBridge() {
		return sourceState;
	}

	public void registerListener(MediaChangeListener listener) {
		// Engine-wide registration by type; the two-argument registerListener(Object, ZoneId) is a
		// different, per-zone path.
		engine.registerListener(listener);
	}

	public void setUserListener(PlaybackState listener) {
		// Replaces the engine's playback state object; getPlaylist reads it back.
		engine.setPlaybackState(listener);
	}

	public void setLooping(boolean looping) {
		engine.setLooping(looping);
	}

	public void addZoneListener(PlayerErrorListener listener) {
		// Always ZONE_0, whatever zone the player is on.
		addListenerForZone(listener, ZoneId.ZONE_0);
	}

	public void setErrorListener(GarraBexErrorCallback listener) {
		engine.setErrorCallback(listener);
	}

	public void setNotify(boolean notify) {
		engine.setNotify(notify);
	}

	public void setObserver(ProgressCallback observer, ZoneId zoneId) {
		// No null check, unlike setSessionListener, which makes the same engine call.
		if (isSupportedZone(zoneId)) {
			engine.setProgressCallback(observer, zoneId);
		}
	}

	public void addMetadataListener(PlayerEventListener listener) {
		// Always registers for ZONE_0.
		addMetadataListenerForZone(listener, ZoneId.ZONE_0);
	}

	public void addListenerForZone(PlayerErrorListener listener, ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			engine.addErrorListener(listener, zoneId);
		}
	}

	public void  removeListener(ServiceNames listener) {
		// Same engine call as removeProgressListener.
		engine.removeServiceNamesListener(listener);
	}

	public void setRepeat(boolean repeat) {
		engine.setRepeat(repeat);
	}

	public void setSessionListener(ProgressCallback listener, ZoneId zoneId) {
		// The null check comes before the zone gate, so a null listener throws even for an
		// unsupported zone.
		if (listener == null) {
			throw new IllegalArgumentException("theInterface is null");
		}
		if (isSupportedZone(zoneId)) {
			engine.setProgressCallback(listener, zoneId);
		}
	}

	public void  removeProgressListener(ServiceNames progressCallback) {
		engine.removeServiceNamesListener(progressCallback);
	}

	public void setShuffle(boolean shuffle) {
		engine.setShuffle(shuffle);
	}

	public void addMetadataListenerForZone(PlayerEventListener listener, ZoneId zoneId) {
		if (isSupportedZone(zoneId)) {
			engine.addEventListener(listener, zoneId);
		}
	}

	public boolean isConnected() {
		return engine.isConnected();
	}

	public void setStreamListener(ArtworkCallback listener, ZoneId zoneId) {
		if (listener == null) {
			throw new IllegalArgumentException("theInterface is null");
		}
		if (isSupportedZone(zoneId)) {
			engine.setArtworkCallback(listener, zoneId);
		}

	}

	public boolean isSupportedZone(ZoneId zoneId) {
		// Every gated method in the facade comes down to this engine check, so a change to what
		// the engine supports changes all of them together.
		return engine.isSupportedZone(zoneId);
	}

    public void setZoneListener(PlayerErrorListener zoneListener, ZoneId zoneId) {
        // Same registration as addListenerForZone, plus the null check.
        if (zoneListener == null) {
            throw new IllegalArgumentException("theInterface is null");
        }
        if (isSupportedZone(zoneId)) {
            engine.addErrorListener(zoneListener, zoneId);
        }
    }

    public boolean isBusy(ZoneId zoneId) {
        if (isSupportedZone(zoneId)) {
            return engine.isBusy(zoneId);
        }
        return false;
    }

    public void addZoneMetadataListener(PlayerEventListener listener, ZoneId zoneId) {
        if (listener == null) {
            throw new IllegalArgumentException("theInterface is null");
        }
        if (isSupportedZone(zoneId)) {
            engine.addEventListener(listener, zoneId);
        }
    }

    public boolean hasPending(ZoneId zoneId) {
        if (isSupportedZone(zoneId)) {
            return engine.hasPending(zoneId);
        }
        return false;
    }

    public boolean hasSource() {
        return engine.hasSource();
    }

    // -- the names other areas call the facade by --------------------------------------------

    public void pause(ZoneId zoneId) {
        // Only pause and resume have no engine-level fallback when the zone is unsupported;
        // nothing is done then.
        if (isSupportedZone(zoneId)) {
            engine.pause(zoneId);
        }
    }

    public boolean resume(ZoneId zoneId) {
        // Goes through tryPlay, so a resume is user-requested and may push the zone volume into
        // the bridge.
        return tryPlay(zoneId);
    }

    public void stop(ZoneId zoneId) {
        // Stops the given zone through engine.stop(zoneId), unlike stopIfMatching, which uses the
        // zone-less stop().
        if (isSupportedZone(zoneId)) {
            engine.stop(zoneId);
        }
    }

    public void stopZone(ZoneId zoneId) {
        stop(zoneId);
    }

    public void stopPlayback(ZoneId zoneId) {
        stop(zoneId);
    }

    public void clearZone(ZoneId zoneId) {
        clearPlayback(zoneId);
    }

    public void prepareZone(ZoneId zoneId) {
        // Flushes only the zone, without the engine-wide clearAll that flushZone runs first.
        if (isSupportedZone(zoneId)) {
            engine.flushZone(zoneId);
        }
    }

    /** Registers the service for the zone in every listener role it implements. */
    public void prepareZone(Object service, ZoneId zoneId) {
        // Registration only; nothing is flushed here, unlike the one-argument prepareZone.
        registerZoneListener(service, zoneId);
    }

    /** Pauses (true) or resumes (false) the current zone. */
    public void setPaused(boolean paused) {
        // getZone may be null; pause and resume then pass null through isSupportedZone, so the
        // result depends on the engine.
        ZoneId zone = getZone();
        if (paused) {
            pause(zone);
        } else {
            resume(zone);
        }
    }

    public boolean canSeek(ZoneId zoneId) {
        return isSupportedZone(zoneId) && engine.canSeek(zoneId);
    }

    public boolean isPaused(ZoneId zoneId) {
        return isSupportedZone(zoneId) && engine.isZonePaused(zoneId);
    }

    public boolean isZonePaused(ZoneId zoneId) {
        return isPaused(zoneId);
    }

    public boolean isZonePlaying(ZoneId zoneId) {
        return isPlaying(zoneId);
    }

    public boolean isBuffering(ZoneId zoneId) {
        return isBusy(zoneId);
    }

    public boolean isReady(ZoneId zoneId) {
        // Short-circuits left to right: engine-wide readiness, then zone support, then per-zone
        // availability.
        return isReady() && isSupportedZone(zoneId) && engine.isAvailable(zoneId);
    }

    public MediaSource getMediaSource(ZoneId zoneId) {
        return getSource(zoneId);
    }

    public MediaSource getAudioSource(ZoneId zoneId) {
        return getSource(zoneId);
    }

    public MediaSource getPlaybackSource(ZoneId zoneId) {
        return getSource(zoneId);
    }

    public MediaSource getLastSource(ZoneId zoneId) {
        // Reads the engine's paired source, not the current one that getSource returns.
        if (isSupportedZone(zoneId)) {
            return engine.getPairedSource(zoneId);
        }
        return MediaSource.NO_MUSIC_SOURCE;
    }

    public SongInfo getCurrentSong(ZoneId zoneId) {
        return getCurrentSource(zoneId);
    }

    /** The album-art URI of the zone's current song, or null. */
    public String getAlbumArtUri(ZoneId zoneId) {
        // Uses the engine's current song for the zone.
        SongInfo song = getCurrentSong(zoneId);
        return song == null ? null : song.getAlbumArtURI();
    }

    /** The album-art URI of the song the zone's speaker reports, or null. */
    public String getAlbumArtUriFromSource(ZoneId zoneId) {
        // Uses the per-zone song from getZoneKey, not the current song.
        SongInfo song = getZoneKey(zoneId);
        return song == null ? null : song.getAlbumArtURI();
    }

    /** Told whether the now-playing screen shows the speaker-reported metadata; nothing reads it back. */
    public void setUsingSourceMetadata(boolean usingSourceMetadata) {
    }

    public SongInfo getSongInfo(ZoneId zoneId) {
        return getCurrentSource(zoneId);
    }

    public SongInfo getZoneSongInfo(ZoneId zoneId) {
        return getCurrentSource(zoneId);
    }

    /** The play position in seconds. */
    public int getPosition(ZoneId zoneId) {
        // Same value as getCount and getCurrentPosition.
        return getCount(zoneId);
    }

    public int getCurrentPosition(ZoneId zoneId) {
        return getCount(zoneId);
    }

    /** The play position in milliseconds. */
    public long getElapsedTime(ZoneId zoneId) {
        if (isSupportedZone(zoneId)) {
            // Reads the engine's elapsed value for the zone; unsupported zones give 0.
            return engine.getElapsed(zoneId);
        }
        return 0;
    }

    public long getPlaybackTime() {
        // Uses the current zone, which may be null.
        return getElapsedTime(getZone());
    }

    public boolean getMuteState(ZoneId zoneId) {
        // Same ungated engine call as isMuted.
        return isMuted(zoneId);
    }

    public AudioQuality getAudioQuality(ZoneId zoneId) {
        return getMode(zoneId);
    }

    public void setAudioQuality(ZoneId zoneId, AudioQuality audioQuality) {
        setPlaybackMode(zoneId, audioQuality);
    }

    public void setRepeatMode(MediaSource source, RepeatMode mode) {
        setSourceHandler(source, mode);
    }

    public void setRepeat(MediaSource source, RepeatMode mode) {
        setSourceHandler(source, mode);
    }

    /** Sets shuffle on every zone that plays the source. */
    public void setShuffle(MediaSource source, boolean shuffle) {
        // A different engine overload from setShuffle(boolean): this one takes the source.
        engine.setShuffle(source, shuffle);
    }

    public boolean isDeviceSupported(DeviceGroup device, MediaSource source, ZoneId zoneId) {
        return isSourceSupported(device, source, zoneId);
    }

    public boolean canPlaySource(DeviceGroup device, MediaSource source, ZoneId zoneId) {
        return isSourceSupported(device, source, zoneId);
    }

    public boolean isSingleDeviceZone(ZoneId zoneId) {
        // A null device list gives false. A zone with no devices is neither single-device nor a
        // group zone.
        List devices = GarraBexController.getInstance().getDevicesForZone(zoneId);
        return devices != null && devices.size() == 1;
    }

    /** The zone's track length in whole seconds. */
    public int getDurationSeconds(ZoneId zoneId) {
        // Returns the same engine value as getIndex(zoneId), with 0 for an unsupported zone.
        return isSupportedZone(zoneId) ? engine.getIndex(zoneId) : 0;
    }

    /** The zone plays a stream (a live station or stream URL) rather than a track list. */
    public boolean isStreamingZone(ZoneId zoneId) {
        // The streaming flag is engine-wide, so the zone must also be the current zone, compared
        // by reference with ==. A supported zone that is not current returns false even while a
        // stream runs.
        return isSupportedZone(zoneId) && engine.isStreaming() && engine.getCurrentZone() == zoneId;
    }

    /** The top of the zone volume scale. */
    public int getVolumeMax(ZoneId zoneId) {
        // The same 100 for every zone; the argument is not read.
        return 100;
    }

    /** The zone's volume level as its speakers report it. */
    public int getVolumeLevel(ZoneId zoneId) {
        // Not gated, and the same controller value playIfAllowed pushes into the bridge.
        return GarraBexController.getInstance().getZoneVolume(zoneId);
    }

    /** The radio "scan" action: the zone's source moves on to its next station. */
    public void startScan(ZoneId zoneId) {
        if (isSupportedZone(zoneId)) {
            // Maps the scan action onto the engine's next for that zone.
            engine.next(zoneId);
        }
    }

    public boolean isGroupZone(ZoneId zoneId) {
        // True only for two or more devices; a null list gives false.
        List devices = GarraBexController.getInstance().getDevicesForZone(zoneId);
        return devices != null && devices.size() > 1;
    }

    /** True when the zone's service lets the user skip to the next track now. */
    public boolean isReadyToSkipTracks(ZoneId zoneId) {
        // Makes the same collectStats call as reserved command 391802 with flush true, then tests
        // whether the returned object is a PlayerQueue.
        return isSupportedZone(zoneId) && engine.collectStats(zoneId, Boolean.TRUE) instanceof PlayerQueue;
    }

    /**
     * @return PLAYER_IS_BUSY when the zone plays that very song, INVALID_URL for an empty uri
     */
    public PlaybackError validatePlayback(String songUri, ZoneId zoneId) {
        // The uri check comes before any zone check, so a null or zero-length uri gives
        // INVALID_URL even for an unsupported zone.
        if (songUri == null || songUri.isEmpty()) {
            return PlaybackError.INVALID_URL;
        }
        SongInfo current = getCurrentSource(zoneId);
        // Busy only when all three hold. An unsupported zone has no current song, so any non-empty
        // uri gives NO_ERROR there; the same song paused also gives NO_ERROR.
        if (current != null && songUri.equals(current.getSongURI()) && isPlaying(zoneId)) {
            return PlaybackError.PLAYER_IS_BUSY;
        }
        return PlaybackError.NO_ERROR;
    }

    public void showError(ZoneId zoneId, String message) {
        // Not gated; the engine receives the zone as given.
        engine.reportError(zoneId, message);
    }

    public void setCredentials(ZoneId zoneId, String userName, String password, MediaSource source) {
        // Only supported zones pass the credentials to the engine.
        if (isSupportedZone(zoneId)) {
            engine.setCredentials(zoneId, userName, password, source);
        }
    }

    public PlaybackError playStream(String trackId, String artist, String albumName, String serviceContent, String albumArtUri, String albumInfo, String trackInfo, String trackHandle, MediaSource mediaSource, ZoneId zoneId) {
        // Passes null JSON metadata and index 0 to playItemAt.
        return playItemAt(trackId, artist, albumName, serviceContent, albumArtUri, albumInfo, trackInfo, trackHandle, mediaSource, null, zoneId, 0);
    }

    public PlaybackError playStream(String trackId, String artist, String albumName, String serviceContent, String albumArtUri, String albumInfo, String trackInfo, String trackHandle, MediaSource mediaSource, ZoneId zoneId, int contentIndex) {
        return playItemAt(trackId, artist, albumName, serviceContent, albumArtUri, albumInfo, trackInfo, trackHandle, mediaSource, null, zoneId, contentIndex);
    }

    public PlaybackError play(String trackId, String artist, String albumName, String serviceContent, String albumArtUri, String albumInfo, String trackInfo, String trackHandle, MediaSource mediaSource, String jsonEncodedContentURIMetadata, ZoneId zoneId) {
        // Forwards at index 0; the overload below takes a caller index.
        return playItemAt(trackId, artist, albumName, serviceContent, albumArtUri, albumInfo, trackInfo, trackHandle, mediaSource, jsonEncodedContentURIMetadata, zoneId, 0);
    }

    public PlaybackError play(String trackId, String artist, String albumName, String serviceContent, String albumArtUri, String albumInfo, String trackInfo, String trackHandle, MediaSource mediaSource, String jsonEncodedContentURIMetadata, ZoneId zoneId, int contentIndex) {
        return playItemAt(trackId, artist, albumName, serviceContent, albumArtUri, albumInfo, trackInfo, trackHandle, mediaSource, jsonEncodedContentURIMetadata, zoneId, contentIndex);
    }

    public PlaybackError play(SongInfo song, ZoneId zoneId) {
        // Plays as LOCAL_MEDIA through playSong.
        return playLocal(song, zoneId);
    }

    public void release() {
        // Releases the current zone, which may be null.
        releaseZone(getZone());
    }

    public PlaybackState getNotificationSession() {
        return getPlaylist();
    }

    public void setNotificationSession(PlaybackState session) {
        setUserListener(session);
    }

    public ZoneId getNotificationZone() {
        return getZone();
    }

    public void setNotificationZone(ZoneId zoneId) {
        // An unsupported zone leaves the current zone unchanged.
        if (isSupportedZone(zoneId)) {
            engine.setCurrentZone(zoneId);
        }
    }

    /** READ_PHONE_STATE was granted: calls can now pause playback (see setPauseDuringCallEnabled). */
    public void onReadPhoneStateGranted() {
        // Starts the engine's call monitoring; the pause-during-call setting is kept apart from
        // this.
        engine.startCallMonitoring();
    }

    public boolean isPauseDuringCallEnabled() {
        return engine.isPauseDuringCall();
    }

    public void setPauseDuringCallEnabled(boolean enabled) {
        engine.setPauseDuringCall(enabled);
    }

    public boolean isLipSyncDelayEnabled() {
        return engine.isLipSyncDelay();
    }

    public void setLipSyncDelayEnabled(boolean enabled) {
        engine.setLipSyncDelay(enabled);
    }

    public void setRemoteSessionsNotificationEnabled(boolean enabled) {
        // Same engine flag setNotify writes.
        setNotify(enabled);
    }

    public Object getProperty(int command, Object... args) {
        // getProperty, setProperty, queryCommand and sendCommand(int, ...) all behave the same:
        // each forwards to dispatchCommand and is subject to its key and length rules.
        return dispatchCommand(command, args);
    }

    public Object setProperty(int command, Object... args) {
        return dispatchCommand(command, args);
    }

    public Object queryCommand(int command, Object... args) {
        return dispatchCommand(command, args);
    }

    public Object sendCommand(int command, Object... args) {
        // Chosen by the int first argument; a call starting with a ZoneId resolves to
        // sendCommand(ZoneId, int, Object...) instead.
        return dispatchCommand(command, args);
    }

    /**
     * Registers the object for the zone in each role it implements: error, event and progress
     * listener, artwork callback.
     */
    public void registerZoneListener(Object listener, ZoneId zoneId) {
        // Null throws, but an unsupported zone returns silently with nothing registered.
        if (listener == null) {
            throw new IllegalArgumentException("theInterface is null");
        }
        if (!isSupportedZone(zoneId)) {
            return;
        }
        // The checks are independent, so an object implementing all four interfaces is registered
        // in all four roles, and one implementing none is silently ignored.
        if (listener instanceof PlayerErrorListener) {
            engine.addErrorListener((PlayerErrorListener) listener, zoneId);
        }
        if (listener instanceof PlayerEventListener) {
            engine.addEventListener((PlayerEventListener) listener, zoneId);
        }
        if (listener instanceof ProgressCallback) {
            engine.setProgressCallback((ProgressCallback) listener, zoneId);
        }
        if (listener instanceof ArtworkCallback) {
            engine.setArtworkCallback((ArtworkCallback) listener, zoneId);
        }
    }

    /** Removes the object from every listener role of the zone. */
    public void unregisterListeners(Object listener, ZoneId zoneId) {
        // Unlike registration, a null listener just returns instead of throwing.
        if (listener == null || !isSupportedZone(zoneId)) {
            return;
        }
        if (listener instanceof PlayerErrorListener) {
            engine.removeErrorListener((PlayerErrorListener) listener, zoneId);
        }
        if (listener instanceof PlayerEventListener) {
            engine.removeEventListener((PlayerEventListener) listener, zoneId);
        }
        if (listener instanceof ProgressCallback) {
            engine.removeProgressCallback((ProgressCallback) listener, zoneId);
        }
        if (listener instanceof ArtworkCallback) {
            engine.removeArtworkCallback((ArtworkCallback) listener, zoneId);
        }
    }

    public void registerListener(Object listener, ZoneId zoneId) {
        // Every register alias below ends here, so the method name does not limit the role:
        // registerErrorListener given an object that only implements ProgressCallback sets it as
        // the zone's progress callback.
        registerZoneListener(listener, zoneId);
    }

    public void unregisterListener(Object listener, ZoneId zoneId) {
        // Every remove and unregister alias below ends in unregisterListeners, which removes the
        // object from all the roles it implements, whatever the alias's name.
        unregisterListeners(listener, zoneId);
    }

    public void registerSourceController(Object listener, ZoneId zoneId) {
        registerZoneListener(listener, zoneId);
    }

    public void registerEventListener(Object listener, ZoneId zoneId) {
        registerZoneListener(listener, zoneId);
    }

    public void registerErrorListener(Object listener, ZoneId zoneId) {
        registerZoneListener(listener, zoneId);
    }

    public void addEventListenerForZone(Object listener, ZoneId zoneId) {
        registerZoneListener(listener, zoneId);
    }

    public void addStatusListener(Object listener, ZoneId zoneId) {
        registerZoneListener(listener, zoneId);
    }

    public void addProgressListener(Object listener, ZoneId zoneId) {
        registerZoneListener(listener, zoneId);
    }

    public void setZoneMetadataListener(Object listener, ZoneId zoneId) {
        registerZoneListener(listener, zoneId);
    }

    public void setPlaybackCallback(Object listener, ZoneId zoneId) {
        registerZoneListener(listener, zoneId);
    }

    public void removeZoneListener(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void unregister(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void unregisterEventListener(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void unregisterErrorListener(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void removeErrorListenerForZone(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void removeEventListenerForZone(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void removeMetadataListenerForZone(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void removePlayerEventListener(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void removeStreamListener(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void removePlaybackCallback(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

    public void removeProgressListener(Object listener, ZoneId zoneId) {
        unregisterListeners(listener, zoneId);
    }

}
