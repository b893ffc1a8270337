/*
 * Bundles playback details into one Serializable object: device ids, source and user labels,
 * station and track metadata, positions and mode values. Every shorter constructor calls a longer
 * one with fixed defaults, and the chain ends at the 18-argument constructor, which assigns each
 * field except streamingQuality. Only the 19-argument constructor sets streamingQuality; on every
 * other path it keeps the int default 0. The getters return the stored values, and
 * getLinkedDeviceIds converts the list into a fresh array.
 */
package app.sling2;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable holder for Sling playback data.
 */
public class SlingData implements Serializable {
	private final String primaryDeviceId;
	/**
	 * This is a raw List, and getLinkedDeviceIds expects it to be non-null and to hold only
	 * Strings. A null list throws NullPointerException there, and a non-String element makes
	 * toArray throw ArrayStoreException.
	 */
	private final List linkedDeviceIds;
	private final String audioContentSourceDescription;
	private final String username;
	private final String serviceIcon;
	private final String stationId;
	private final String stationName;
	private final String stationArtUrl;
	private final String artistName;
	private final String albumName;
	private final String trackName;
	private final String contentType;
	/**
	 * Holds the trackUri constructor argument and is returned by getExtra.
	 */
	private final String extra;
	private final int trackPosition;
	private final int trackOffset;
	private final int shuffleState;
	private final int repeatState;
	/**
	 * Not final, but within this class it is assigned only in the constructors.
	 */
	private int criticalListeningMode;
	/**
	 * Stays 0 unless the 19-argument constructor is used.
	 */
	private int streamingQuality;
		
	/**
	 * Creates the data with an empty content type and extra, track position and offset 0,
	 * shuffle state 1 and repeat state 3.
	 */
	public SlingData(String primaryDeviceId, List linkedDeviceIds, String audioContentSourceDescription, String username, String serviceIcon, String stationId, String stationName, String stationArtUrl, String artistName, String albumName, String trackName, int criticalListeningMode) {
		// This goes through the 14-argument and 16-argument constructors to the 18-argument one,
		// so streamingQuality is also left at 0.
		this(primaryDeviceId, linkedDeviceIds, audioContentSourceDescription, username, serviceIcon, stationId, stationName, stationArtUrl, artistName, albumName, trackName, "", "", criticalListeningMode);
	}

	public SlingData(String primaryDeviceId, List linkedDeviceIds, String audioContentSourceDescription, String username, String serviceIcon, String stationId, String stationName, String stationArtUrl, String artistName, String albumName, String trackName, String contentType, String trackUri, int criticalListeningMode) {
		// Fills trackPosition and trackOffset with 0, then relies on the next constructor for the
		// shuffle and repeat values 1 and 3.
		this(primaryDeviceId, linkedDeviceIds, audioContentSourceDescription, username, serviceIcon, stationId, stationName, stationArtUrl, artistName, albumName, trackName, contentType, trackUri, 0, 0, criticalListeningMode);
	}

	public SlingData(String primaryDeviceId, List linkedDeviceIds, String audioContentSourceDescription, String username, String serviceIcon, String stationId, String stationName, String stationArtUrl, String artistName, String albumName, String trackName, String contentType, String trackUri, int trackPosition, int trackOffset, int criticalListeningMode) {
		this(primaryDeviceId, linkedDeviceIds, audioContentSourceDescription, username, serviceIcon, stationId, stationName, stationArtUrl, artistName, albumName, trackName, contentType, trackUri, trackPosition, trackOffset, 1, 3, criticalListeningMode);
	}

	public SlingData(String primaryDeviceId, List linkedDeviceIds, String audioContentSourceDescription, String username, String serviceIcon, String stationId, String stationName, String stationArtUrl, String artistName, String albumName, String trackName, String contentType, String trackUri, int trackPosition, int trackOffset, int shuffleState, int repeatState, int criticalListeningMode) {
		this.primaryDeviceId = primaryDeviceId;
		this.linkedDeviceIds = linkedDeviceIds;
		this.audioContentSourceDescription = audioContentSourceDescription;
		this.username = username;
		this.serviceIcon = serviceIcon;
		this.stationId = stationId;
		this.stationName = stationName;
		this.stationArtUrl = stationArtUrl;
		this.artistName = artistName;
		this.albumName = albumName;
		this.trackName = trackName;
		this.contentType = contentType;
		// trackUri is stored under the name extra, so getExtra returns it and toString prints it
		// as extra.
		this.extra = trackUri;
		this.trackPosition = trackPosition;
		this.trackOffset = trackOffset;
		this.shuffleState = shuffleState;
		this.repeatState = repeatState;
		this.criticalListeningMode = criticalListeningMode;
	}

	public SlingData(String primaryDeviceId, List linkedDeviceIds, String audioContentSourceDescription, String username, String serviceIcon, String stationId, String stationName, String stationArtUrl, String artistName, String albumName, String trackName, String contentType, String trackUri, int trackPosition, int trackOffset, int shuffleState, int repeatState, int criticalListeningMode, int streamingQuality) {
		// Delegates first, because the final fields can only be assigned in the chained
		// constructor. It then sets streamingQuality, which is the only way it becomes nonzero.
		this(primaryDeviceId, linkedDeviceIds, audioContentSourceDescription, username, serviceIcon, stationId, stationName, stationArtUrl, artistName, albumName, trackName, contentType, trackUri, trackPosition, trackOffset, shuffleState, repeatState, criticalListeningMode);
		this.streamingQuality = streamingQuality;
	}


	/**
	 * @return the albumName
	 */
	public String getAlbumName() {
		return albumName;
	}

	/**
	 * @return the artistName
	 */
	public String getArtistName() {
		return artistName;
	}

	/**
	 * @return the audioContentSourceDescription
	 */
	public String getAudioContentSourceDescription() {
		return audioContentSourceDescription;
	}

	/**
	 * @return the contentType
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * @return the criticalListeningMode
	 */
	public int getCriticalListeningMode() {
		return criticalListeningMode;
	}

	/**
	 * @return the extra
	 */
	public String getExtra() {
		return extra;
	}

	/**
	 * @return the linkedDeviceIds
	 */
	public String[] getLinkedDeviceIds() {
		// Each call builds a new array, so changing the returned array does not change the stored
		// list.
		return (String[]) linkedDeviceIds.toArray(new String[linkedDeviceIds.size()]);
	}

	/**
	 * @return the primaryDeviceId
	 */
	public String getPrimaryDeviceId() {
		return primaryDeviceId;
	}

	/**
	 * @return the repeatState
	 */
	public int getRepeatState() {
		return repeatState;
	}

	/**
	 * @return the serviceIcon
	 */
	public String getServiceIcon() {
		return serviceIcon;
	}

	/**
	 * @return the shuffleState
	 */
	public int getShuffleState() {
		return shuffleState;
	}

	/**
	 * @return the stationArtUrl
	 */
	public String getStationArtUrl() {
		return stationArtUrl;
	}

	/**
	 * @return the stationId
	 */
	public String getStationId() {
		return stationId;
	}

	/**
	 * @return the stationName
	 */
	public String getStationName() {
		return stationName;
	}

	/**
	 * @return the streamingQuality
	 */
	public int getStreamingQuality() {
		return streamingQuality;
	}

	/**
	 * @return the trackName
	 */
	public String getTrackName() {
		return trackName;
	}

	/**
	 * @return the trackOffset
	 */
	public int getTrackOffset() {
		return trackOffset;
	}

	/**
	 * @return the trackPosition
	 */
	public int getTrackPosition() {
		return trackPosition;
	}

	@Override
	public String toString() {
		// Builds one line with every field, printing strings in quotes and the list through its
		// own toString. A null field appears as null.
		String slingDataString;

		slingDataString  = "SlingData{";
		slingDataString += "primaryDeviceId='" + primaryDeviceId + "', ";
		slingDataString += "linkedDeviceIds=" + linkedDeviceIds + ", ";
		slingDataString += "audioContentSourceDescription='" + audioContentSourceDescription + "', ";
		slingDataString += "username='" + username + "', ";
		slingDataString += "serviceIcon='" + serviceIcon + "', ";
		slingDataString += "stationId='" + stationId + "', ";
		slingDataString += "stationName='" + stationName + "', ";
		slingDataString += "stationArtUrl='" + stationArtUrl + "', ";

		slingDataString += "artistName='" + artistName + "', ";
		slingDataString += "albumName='" + albumName + "', ";
		slingDataString += "trackName='" + trackName + "', ";
		slingDataString += "contentType='" + contentType + "', ";
		slingDataString += "extra='" + extra + "', ";
		slingDataString += "trackPosition=" + trackPosition + ", ";
		slingDataString += "trackOffset=" + trackOffset + ", ";

		slingDataString += "shuffleState=" + shuffleState + ", ";
		slingDataString += "repeatState=" + repeatState + ", ";
		slingDataString += "criticalListeningMode=" + criticalListeningMode + ", ";
		slingDataString += "streamingQuality=" + streamingQuality + "}";

		return slingDataString;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}
}
