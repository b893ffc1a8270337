package deezer.fragments2;

import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.deezer.models.Artist;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;

import java.io.Serializable;

/**
 * This class is used to represent artist data which includes artist, tracks and albums.
 */
public class DeezerArtistData implements Serializable {
    /**
     * Each part is set independently, and its getter returns null until its setter has run.
     * Serializing an instance succeeds only if the stored model objects are Serializable too.
     */
    private AlbumDataSet albums;
    private Artist artist;
    private TrackDataSet tracks;

    /**
     * Get albums.
     *
     * @return the albums.
     */
    public AlbumDataSet getAlbums() {
        return albums;
    }

    /**
     * Get artist.
     *
     * @return the artist.
     */
    public Artist getArtist() {
        return artist;
    }

    /**
     * Get tracks.
     *
     * @return the tracks.
     */
    public TrackDataSet getTracks() {
        return tracks;
    }

    /**
     * Set albums.
     *
     * @param albums
     *
     * the albums to set.
     */
    public void setAlbums(AlbumDataSet albums) {
        this.albums = albums;
    }

    /**
     * Set artist.
     *
     * @param artist
     *
     * the artist to set.
     */
    public void setArtist(Artist artist) {
        this.artist = artist;
    }

    /**
     * Set tracks.
     *
     * @param tracks
     *
     * the tracks to set.
     */
    public void setTracks(TrackDataSet tracks) {
        this.tracks = tracks;
    }
}
