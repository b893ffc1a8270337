/*
 * Holds the display and identity data of one track row as an immutable value.
 * TrackListFragment.toItemList builds one per Track and stores it as the row payload. startTrack
 * and canSelectItem then compare getId, or getAlternativeId when the track is not readable, with
 * the id of the track that is playing. A missing alternative, album or artist arrives as a -1 id,
 * with empty strings for the names and images.
 */
package app.deezer.browse;

public class TrackItem {

    private final String title;
    private final long id;
    /**
     * Id of the track's alternative, or -1 when there is none; it is compared in place of id for
     * tracks that are not readable.
     */
    private final long alternativeId;
    private final String artistName;
    private final String artistThumbnailUrl;
    private final long artistId;
    private final long albumId;
    private final String albumTitle;
    private final boolean readable;
    private final long contextId;
    private final int artistAlbumCount;
    private final String albumCover;
    private final String sourceName;
    private final String coverBig;
    

    /**
     * Stores the arguments as given, with no checks. Note that albumId comes before artistId in
     * the parameter order, which differs from the field order, so callers must keep the two apart.
     */
    public TrackItem(String title, long id, long alternativeId, String artistName, String albumTitle, boolean readable, long albumId, long artistId, long contextId, int artistAlbumCount, String albumCover, String artistThumbnailUrl, String sourceName, String coverBig) {
        this.title = title;
        this.id = id;
        this.alternativeId = alternativeId;
        this.artistName = artistName;
        this.albumTitle = albumTitle;
        this.readable = readable;
        this.albumId = albumId;
        this.artistId = artistId;
        this.contextId = contextId;
        this.artistAlbumCount = artistAlbumCount;
        this.albumCover = albumCover;
        this.artistThumbnailUrl = artistThumbnailUrl;
        this.sourceName = sourceName;
        this.coverBig = coverBig;
       
    }

    public String getCoverBig() {
        return coverBig;
    }
    
    public long getAlbumId() {
        return albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public long getAlternativeId() {
        return alternativeId;
    }

    public long getArtistId() {
        return artistId;
    }

    public String getArtistThumbnailUrl() {
        return artistThumbnailUrl;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getAlbumCover() {
        return albumCover;
    }

    public int getArtistAlbumCount() {
        return artistAlbumCount;
    }

    public long getContextId() {
        return contextId;
    }

    public String getSourceName() {
        return sourceName;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isReadable() {
        return readable;
    }

}
