package com.solrovia.garrabex.sdk.controller;

import java.io.Serializable;

/**
 * A PlaybackSource is used to provide information about the audio to play.  The most important field is the playSongURI field.
 *
 */
public class SongInfo implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = -8782786765674241251L;

	/**
	 * The genre of the audio file.
	 */
	private String mGenreNameString;

	/**
	 * ID of the genre of the audio file.
	 */
	private String mGenreIdString;

	/**
	 * The artist of the audio file.
	 */
	private String mArtistNameString;

	/**
	 * The artist ID of the audio file.
	 */
	private String mArtistIdString;

	/**
	 * Album which contains this song.
	 */
	private String mAlbumNameString;

	/**
	 * The album ID of the audio file.
	 */
	private String mAlbumIdString;

	/**
	 * URI string for the song album art.
	 */
	private String mSongAlbumArtURIString;

	/**
	 * Name of the song.
	 */
	private String mSongNameString;

	/**
	 * The URL of the audio file.
	 */
	private String mSongURIString;

	/**
	 * The audio ID of this source.
	 */
	private long mAudioId;

	/**
	 * A URI to the folder this track is in. This field is derived from the mSongURIString.
	 */
	private String mFolderURIString;

	/**
	 * The track ID of this source.
	 */
	private long mTrackId;

	/**
	 * The container that this source belongs to.
	 */
	private String mContainerNameString;

	/**
	 * The number of tracks associated with this source.
	 */
	private int mNumberOfTracks;

	/**
	 * The play order of this source.
	 */
	private int mPlayOrder;

	/**
	 * The ID for the container this source belongs to.
	 */
	private String mContainerIdString;

	/**
	 * The user name.
	 */
	private String mUserNameString;

	/**
	 * This field contains any extras required for the song.
	 */
	private String mExtraString;

	/**
	 * The content type of this source.
	 */
	private String mContentTypeString;

	/**
	 * Streaming quality preference.
	 */
	public int mStreamingQuality;
	/**
	 * The file format of the audio file.
	 */
	private String mFileFormat = " ";

	/**
	 * The bit rate of the audio file.
	 */
	private int mBitRate = -1;

	/**
	 * The sample rate of the audio file.
	 */
	private int mSampleRate = -1;

	/**
	 * The bit depth of the audio file.
	 */
	private int mBitDepth = -1;

	/**
	 * Creates an empty PlaybackSource.
	 */
	public SongInfo() {
	}

	/**
	 * A convenience constructor to create a Playback Source object.
	 */
	public SongInfo(String genreName, String genreId, String artistName, String artistId, String albumName, String albumId, String songAlbumArtUri, long audioId, String songName, String songUri) {
		// Delegates to the empty constructor; every constructor starts with bit rate, sample rate
		// and bit depth at -1 and file format as a single space.
		this();
		mGenreNameString = genreName;
		mGenreIdString = genreId;
		mArtistNameString = artistName;
		mArtistIdString = artistId;
		mAlbumNameString = albumName;
		mAlbumIdString = albumId;
		mSongAlbumArtURIString = songAlbumArtUri;
		mSongNameString = songName;
		mSongURIString = songUri;
		mAudioId = audioId;
		// A single-track source; only the constructor taking numberOfTracks sets another count.
		mNumberOfTracks = 1;
		// Must run after mSongURIString is assigned, because the folder is cut from it.
		deriveFolderUri();
	}

	/**
	 * A convenience constructor to create a Playback Source object.
	 */
	public SongInfo(String genreName, String genreId, String artistName, String artistId, String albumName, String albumId, String songAlbumArtUri, long audioId, String songName, String songUri, long trackId, int playIndexOrder) {
		this();
		mGenreNameString = genreName;
		mGenreIdString = genreId;
		mArtistNameString = artistName;
		mArtistIdString = artistId;
		mAlbumNameString = albumName;
		mAlbumIdString = albumId;
		mSongAlbumArtURIString = songAlbumArtUri;
		mSongNameString = songName;
		mSongURIString = songUri;
		mAudioId = audioId;
		mNumberOfTracks = 1;
		// Derived only once the song URI is assigned; track ID and play order do not affect it.
		deriveFolderUri();
		mTrackId = trackId;
		mPlayOrder = playIndexOrder;
	}

	/**
	 * A convenience constructor to create a Playback Source object.
	 */
	public SongInfo(String genreName, String genreId, String artistName, String artistId, String albumName, String albumId, String songAlbumArtUri, long audioId, String songName, String songUri, int numberOfTracks) {
		this();
		mGenreNameString = genreName;
		mGenreIdString = genreId;
		mArtistNameString = artistName;
		mArtistIdString = artistId;
		mAlbumNameString = albumName;
		mAlbumIdString = albumId;
		mSongAlbumArtURIString = songAlbumArtUri;
		mSongNameString = songName;
		mSongURIString = songUri;
		mAudioId = audioId;
		// Stored as given, with no check for zero or negative counts.
		mNumberOfTracks = numberOfTracks;
		deriveFolderUri();
	}

	/**
	 * A convenience constructor to create a Playback Source object.
	 */
	public SongInfo(String songURI, String songName, String artistName, String albumName, String albumArtURI) {
		// Container name, container ID, user name and extras stay null. The string-first
		// constructors never derive the folder URI.
		this(songURI, null, null, null, songName, artistName, albumName, albumArtURI, null);
	}

	/**
	 * A convenience constructor to create a Playback Source object.
	 */
	public SongInfo(String songURI, String songName, String artistName, String albumName, String containerName, String albumArtURI) {
		// Runs the five-argument form first, then adds the container name.
		this(songURI, songName, artistName, albumName, albumArtURI);
		mContainerNameString = containerName;
	}

	/**
	 * A convenience constructor to create a Playback Source object.
	 */
	public SongInfo(String songURI, String containerName, String containerId, String userName,
			String songName, String artistName, String albumName, String songAlbumArtUri) {
		this(songURI, containerName, containerId, userName, songName, artistName, albumName, songAlbumArtUri, null);
	}

	/**
	 * A convenience constructor to create a Playback Source object.
	 */
	public SongInfo(String songURI, String containerName, String containerId, String userName,
			String songName, String artistName, String albumName, String songAlbumArtUri, String extraStr) {
		// The string-first constructors never set audio ID, track ID or track count, so all three
		// stay 0.
		this();
		mSongURIString = songURI;
		mContainerNameString = containerName; 
		mContainerIdString = containerId;
		mUserNameString = userName;
		mSongNameString = songName;
		mArtistNameString = artistName;
		mAlbumNameString = albumName;
		mSongAlbumArtURIString = songAlbumArtUri;
		mExtraString = extraStr;
	}

	/**
	 * A convenience constructor to create a Playback Source object.
	 */
	public SongInfo(String songURI, String containerName, String containerId, String userName,
			String songName, String artistName, String mContentType, String albumName, String songAlbumArtUri, String extraStr) {
		// Content type is the seventh argument here, ahead of album name, unlike the nine-argument
		// form this delegates to.
		this(songURI, containerName, containerId, userName, songName, artistName, albumName, songAlbumArtUri, extraStr);
		mContentTypeString = mContentType;
	}

	/**
	 * Method used to populate the mFolderURIString if mSongURIString is not null.
	 */
	private void deriveFolderUri() {
		// A null song URI leaves the folder URI null.
		if (mSongURIString != null) {
			try {
				// "/music/album/track.mp3" gives "/music/album", and a trailing slash is simply
				// dropped. With no '/', lastIndexOf returns -1 and substring throws, so the catch
				// leaves the folder null.
				mFolderURIString = mSongURIString.substring(0, mSongURIString.lastIndexOf('/'));
			} catch (StringIndexOutOfBoundsException ioobe) {
				// Do nothing.
			}
		}
	}

	public void dump() {
		new StringBuilder().append("genreName=").append(mGenreNameString);
		new StringBuilder().append("mGenreIdString=").append(mGenreIdString);
		new StringBuilder().append("mArtistNameString=").append(mArtistNameString);
		new StringBuilder().append("mArtistIdString=").append(mArtistIdString);
		new StringBuilder().append("mAlbumNameString=").append(mAlbumNameString);
		new StringBuilder().append("mAlbumIdString=").append(mAlbumIdString);
		new StringBuilder().append("mSongAlbumArtURIString=").append(mSongAlbumArtURIString);
		new StringBuilder().append("mSongNameString=").append(mSongNameString);
		new StringBuilder().append("mSongURIString=").append(mSongURIString);
	}

	public String getAlbumArtURI() {
		return mSongAlbumArtURIString;
	}

	public String getAlbumId() {
		return mAlbumIdString;
	}

	public String getAlbumName() {
		return mAlbumNameString;
	}

	public String getArtistId() {
		return mArtistIdString;
	}

	public String getArtistName() {
		return mArtistNameString;
	}

	public long getAudioId() {
		return mAudioId;
	}

	@Deprecated
    public int getBitDepth() {
		return mBitDepth;
	}

	@Deprecated
	public int getBitRate() {
		return mBitRate;
	}

	public String getContainerId() {
		return mContainerIdString;
	}

	/**
	 * Returns the name of this container that this source belongs to.
	 *
	 * @return the name of the container.
	 */
	public String getContainerName() {
		return mContainerNameString;
	}

	/**
	 * This method will return the type of the content in this PlaybackSource.
	 *
	 * @return The content type contained in this PlaybackSource
	 */
	public String getContentType() {
		return mContentTypeString;
	}

	/**
	 * Returns the extra information for this media source.
	 * 
	 * @return the extra information for this media source.
	 */
	public String getExtra() {
		return mExtraString;
	}

	@Deprecated
	public String getFileFormat() {
		return mFileFormat;
	}

	/**
	 * Returns the folder uri for the song.
	 *
	 * @return	the uri for the song's folder.
	 */
	public String getFolderURI() {
		// Null when there was no song URI, when it held no '/', or when a string-first constructor
		// was used.
		return mFolderURIString;
	}

	public String getGenreId() {
		return mGenreIdString;
	}

	public String getGenreName() {
		return mGenreNameString;
	}

	public int getNumberOfTracks() {
		return mNumberOfTracks;
	}

	public int getPlayOrder() {
		return mPlayOrder;
	}

	@Deprecated
	public int getSampleRate() {
		return mSampleRate;
	}

	public String getSongName() {
		return mSongNameString;
	}

	public String getSongURI() {
		return mSongURIString;
	}

	public int getStreamingQuality() {
		return mStreamingQuality;
	}

    /**
     * Returns the track ID of this source.
     *
     * @return	the track ID.
     */
    public long getTrackId() {
        return mTrackId;
    }

	/**
	 * Returns the UserName for this media source.
	 *
	 * @return the UserName for this media source.
	 */
	public String getUserName() {
		return mUserNameString;
	}

	public void setAlbumArtURI(String uri) {
		mSongAlbumArtURIString = uri;
	}

	public void setAlbumId(String albumId) {
		mAlbumIdString = albumId;
	}

	public void setAlbumName(String name) {
		mAlbumNameString = name;
	}

	public void setArtistName(String name) {
		mArtistNameString = name;
	}

	@Deprecated
	public void setBitDepth(int bitDepth) {
		mBitDepth = bitDepth;
	}

	@Deprecated
	public void setBitRate(int bitRate) {
		mBitRate = bitRate;
	}

	/**
	 * Sets the name of the container that this source belongs to.
	 *
	 * @param name the container name.
	 */
	public void setContainerName(String name) {
		mContainerNameString = name;
	}

	/**
	 * Sets this source's container ID.
	 *
	 * @param id	the container ID.
	 */
	public void setContainerId(String id) {
		mContainerIdString = id;
	}

	/**
	 * This method allows setting the type of the content in this PlaybackSource.
	 *
	 * @param contentType The content type of this PlaybackSource.
	 */
	public void setContentTypeString(String contentType) {
		mContentTypeString = contentType;
	}

	/**
	 * Sets the extra information for this media source.
	 *
	 * @param text	the extra information for this media source.
	 */
	public void setExtraString(String text) {
		mExtraString = text;
	}

    @Deprecated
    public void setFileFormat(String fileformat) {
        mFileFormat = fileformat;
    }

	@Deprecated
	public void setGenreId(String genreId) {
		mGenreIdString = genreId;
	}

	@Deprecated
	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
	}

	public void setSongName(String name) {
		mSongNameString = name;
	}

	public void setSongURI(String URI) {
		// The folder URI is not recomputed here; getFolderURI keeps the value derived at
		// construction.
		mSongURIString = URI;
	}

	public void setStreamingQuality(int streamingQuality) {
		mStreamingQuality = streamingQuality;
	}

	/**
	 * Package-private, so only code in this package can change the track ID after construction.
	 */
	void setTrackId(long trackId) {
		mTrackId = trackId;
	}

	@Override
	public String toString() {
        // Null fields are printed as the text "null".
        return this.getClass().getName() + ", Song: " + this.mSongNameString
                            + ", Artist: " + this.mArtistNameString
                            + ", Album: " + this.mAlbumNameString
                            + ", Song URI: " + this.mSongURIString;
	}
}
