/*
 * Carries the options that TrackListFragment passes to its loader task and to
 * DeezerSingleton.playTrack. createParameter fills only the tracks provider, and playTracks adds
 * the limit, position, shuffle, queue mode, menu and header flags before handing the object on. It
 * is mutable, has no validation, and its toString reports only the provider and the generic
 * parameter.
 */
package app.deezer.browse;

import app.deezer.menu.LibraryItemType;

public class TrackParameter {

    private boolean withMenu;
    private boolean shuffle;
    private boolean showHeader;
    private boolean queueMode;
    private Object parameter;
    private LibraryItemType tracksProvider;
    /**
     * Index of the chosen track in the cached track list, already shifted past any shuffle header
     * by startTrack.
     */
    private int position;
    /**
     * Set from the fragment's getOffset() in playTracks.
     */
    private int limit;

    public int getLimit() {
        return limit;
    }

    public Object getParameter() {
        return parameter;
    }

    public int getPosition() {
        return position;
    }

    public LibraryItemType getTracksProvider() {
        return tracksProvider;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public boolean isQueueMode() {
        return queueMode;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public boolean isWithMenu() {
        return withMenu;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setQueueMode(boolean queueMode) {
        this.queueMode = queueMode;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setParameter(Object parameter) {
        this.parameter = parameter;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTracksProvider(LibraryItemType tracksProvider) {
        this.tracksProvider = tracksProvider;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public void setWithMenu(boolean withMenu) {
        this.withMenu = withMenu;
    }

    @Override
    public String toString() {
        return "Parameter{"
                + "mTracksProviderEnum=" + tracksProvider 
                + ", mParameter=" + parameter + '}';
    }

}
