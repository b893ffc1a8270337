package menu;

/**
 * A Tidal track list told when the play task it started has finished, and when its tracks should
 * be loaded again from the first page.
 */
public interface TrackMenuCallbacks {

    void onPlayTaskFinished();

    void onRefreshRequested();
}
