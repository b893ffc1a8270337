package app.jalsalin.playlists;

/**
 * A JalsaLin screen the host can ask to reload its content or to let go of the listener it
 * reports to. Screens that hold no such content or listener keep the defaults, which do nothing.
 */
public interface Refreshable {

    default void refresh() {
    }

    default void clearListener() {
    }
}
