package app.ui2;

import android.view.View;

/**
 * A {@link View.OnClickListener} that passes the clicked view together with a fixed index to a callback.
 */
public final class IndexedClickListener implements View.OnClickListener {
    public interface IndexedClickCallback {
        void onItemClick(int index, View v);
    }

    final IndexedClickCallback callback;
    final int index;

    /**
     * The index is fixed when the listener is built, so each list position needs its own instance.
     */
    public IndexedClickListener(IndexedClickCallback callback, int index) {
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        // The same index is passed on every click.
        callback.onItemClick(index, v);
    }
}
