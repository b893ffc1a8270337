package paging;

/**
 * Told when a paged load has finished, so the listener can go on with its next step (the list
 * asks for its next page, the media browser returns to idle).
 */
public interface PagingListener {

    /**
     * The load this listener was handed to has completed.
     */
    void onComplete();
}
