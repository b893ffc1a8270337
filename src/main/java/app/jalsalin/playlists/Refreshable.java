package app.jalsalin.playlists;

/**
 * A JalsaLin screen that started a station or playlist task: the task tells it when it is done,
 * so the screen lets go of the task and accepts the next request.
 */
public interface Refreshable {

    void clearListener();
}
