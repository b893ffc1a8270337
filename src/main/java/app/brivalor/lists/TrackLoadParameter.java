/*
 * Carries what a track loader and playback start need: the provider type, a keyword and title, a
 * section provider with an opaque parameter, a playlist type and an optional preloaded
 * TrackDataSet. The fragment creates one in onCreate and passes it to each loader and to
 * startPlayback. It is Serializable, but Java serialization throws NotSerializableException if any
 * non-null field holds an object whose class is not serializable, such as a section provider that
 * does not implement Serializable.
 */
package app.brivalor.lists;

import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import com.solrovia.garrabex.sdk.brivalor.models.TrackDataSet;

import java.io.Serializable;

public class TrackLoadParameter implements Serializable {

    private String keyword;
    private String title;
    private MultiSectionResultProvider multiSectionResultProvider;
    private Object parameter;
    private int position;
    private boolean shuffle;
    /**
     * Set by the fragment from its subclass's getTracksProvider.
     */
    private TracksProviderType tracksProvider;
    private BrivaLorConstants.PlaylistType playlistTracksType;
    private TrackDataSet trackDataSet;

    public TrackLoadParameter() {
    }

    public String getTitle() {
        return title;
    }

    public String getKeyword() {
        return keyword;
    }

    public MultiSectionResultProvider getMultiSectionResultProvider() {
        return multiSectionResultProvider;
    }

    public Object getParameter() {
        return parameter;
    }

    public BrivaLorConstants.PlaylistType getPlaylistTracksType() {
        return playlistTracksType;
    }

    public int getPosition() {
        return position;
    }

    public TrackDataSet getTrackDataSet() {
        return trackDataSet;
    }

    public TracksProviderType getTracksProvider() {
        return tracksProvider;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setMultiSectionResultProvider(MultiSectionResultProvider multiSectionResultProvider) {
        this.multiSectionResultProvider = multiSectionResultProvider;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    public void setPlaylistTracksType(BrivaLorConstants.PlaylistType playlistTracksType) {
        this.playlistTracksType = playlistTracksType;
    }

    public void setTrackDataSet(TrackDataSet trackDataSet) {
        this.trackDataSet = trackDataSet;
    }

    public void setTracksProvider(TracksProviderType tracksProvider) {
        this.tracksProvider = tracksProvider;
    }

    @Override
    public String toString() {
        // The text covers the parameter, provider, position, shuffle flag, both types and the data
        // set, and leaves out keyword and title.
        return "Parameter{" +
                "mParameter=" + parameter +
                ", mMultiSectionResultProvider=" + multiSectionResultProvider +
                ", mPosition=" + position +
                ", mIsShuffle=" + shuffle +
                ", mTracksProviderEnum=" + tracksProvider +
                ", mPlaylistTracksEnum=" + playlistTracksType +
                ", mTrackDataSet=" + trackDataSet +
                '}';
    }
}
