package lm;

import menu.TrackMenuCallbacks;

/**
 * A paged Tidal list that can load its next page, or load again from the first one. It is told
 * so by the play task it started (TrackMenuCallbacks under the names the multi-section lists use):
 * when the task is over the next page is loaded, and a refresh loads from the first one.
 */
public interface LoadListener extends TrackMenuCallbacks {

    void onLoadMore();

    void onRefresh();

    @Override
    default void onPlayTaskFinished() {
        onLoadMore();
    }

    @Override
    default void onRefreshRequested() {
        onRefresh();
    }
}
