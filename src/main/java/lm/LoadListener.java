package lm;

/**
 * A paged Tidal list that can load its next page, or load again from the first one.
 */
public interface LoadListener {

    void onLoadMore();

    void onRefresh();
}
