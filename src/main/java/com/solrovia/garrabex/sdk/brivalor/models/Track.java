/*
 * Serializable song record built on SongInfo, with plain fields, getters and setters for identity,
 * duration, URL, explicitness, territories, album and the container the track belongs to. Several
 * SongInfo methods are overridden to read and write these local fields.
 */
package com.solrovia.garrabex.sdk.brivalor.models;

import com.solrovia.garrabex.sdk.controller.SongInfo;

import java.io.Serializable;
import java.util.Arrays;

public class Track extends SongInfo implements Serializable {
	/**
	 * The fixed serial version keeps previously serialized tracks readable across compatible class
	 * changes; altering it makes them fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 6567850960783449965L;
	private String mId;
	private String mName;
	private long mDuration;
	private String mUrl;
	private int mTrackNumber;
	private boolean mbExplicitness;
	/**
	 * Held by reference: the setter stores the caller's array and the getter hands back that same
	 * array, so edits on either side are shared.
	 */
	private String[] mAvailableTerritories;
	private Album mAlbum;
	
	/**
	 * These container fields back the overridden SongInfo container accessors, so code working
	 * through SongInfo reads and writes these values.
	 */
	private String mContainerId;
	private String mContainerName;
	private String mContainerArtUrl;
	private String mPlaylistTrackType;
	private int mPosition;
	private String mTracksProvider;
	
	public Album getAlbum() {
		return mAlbum;
	}

	/**
	 * Derives the name from the attached album instead of from a field of its own, and returns an
	 * empty string rather than null when no album is set.
	 */
	@Override
	public String getAlbumName() {
		if (mAlbum != null) {
			return mAlbum.getName();
		} else {
			return "";
		}
	}

	public String[] getAvailableTerritories() {
		return mAvailableTerritories;
	}

	public String getContainerArtUrl() {
		return mContainerArtUrl;
	}

	@Override
	public String getContainerId() {
		return mContainerId;
	}

	@Override
	public String getContainerName() {
		return mContainerName;
	}

	public long getDuration() {
		return mDuration;
	}

	public String getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getPlaylistTrackType() {
		return mPlaylistTrackType;
	}

	public int getPosition() {
		return mPosition;
	}

	public int getTrackNumber() {
		return mTrackNumber;
	}

	public String getTracksProvider() {
		return mTracksProvider;
	}

	public String getUrl() {
		return mUrl;
	}

	public boolean isExplicitness() {
		return mbExplicitness;
	}

	public void setAlbum(Album album) {
		this.mAlbum = album;
	}

	public void setAvailableTerritories(String[] availableTerritories) {
		this.mAvailableTerritories = availableTerritories;
	}
	
	public void setContainerArtUrl(String containerArtUrl) {
		this.mContainerArtUrl = containerArtUrl;
	}

	@Override
	public void setContainerId(String containerId) {
		this.mContainerId = containerId;
	}

	@Override
	public void setContainerName(String containerName) {
		this.mContainerName = containerName;
	}

	public void setDuration(long duration) {
		this.mDuration = duration;
	}

	public void setExplicitness(boolean explicitness) {
		this.mbExplicitness = explicitness;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setPlaylistTrackType(String playlistTrackType) {
		this.mPlaylistTrackType = playlistTrackType;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}

	public void setTrackNumber(int trackNumber) {
		this.mTrackNumber = trackNumber;
	}

	public void setTracksProvider(String tracksProvider) {
		this.mTracksProvider = tracksProvider;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}
	
	/**
	 * Omits the container art URL and the position. Territories go through Arrays.toString, which
	 * prints null for a null array, and the album is printed through its own toString.
	 */
	@Override
	public String toString() {
		return "Track{" +
				"mId='" + mId + '\'' +
				", mName='" + mName + '\'' +
				", mDuration=" + mDuration +
				", mUrl='" + mUrl + '\'' +
				", mTrackNumber=" + mTrackNumber +
				", mbExplicitness=" + mbExplicitness +
				", mAvailableTerritories=" + Arrays.toString(mAvailableTerritories) +
				", mAlbum=" + mAlbum +
				", mContainerId=" + mContainerId +
				", mContainerName=" + mContainerName +
				", mPlaylistTrackType=" + mPlaylistTrackType +
				", mTracksProvider=" + mTracksProvider +
				'}';
	}
}
