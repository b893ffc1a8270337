/*
 * Extends AsyncTaskLoader with a one-slot cache. A result is dropped if it arrives while the
 * loader is reset; otherwise it is stored and passed on only while the loader is started. Each
 * start redelivers the cached result at once. A background load is forced only when content
 * changed, or when nothing is cached and no load has been requested before. Subclasses supply the
 * log tag.
 */
package app.ui;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

/**
 * The Class DataLoader. A loader which loads data asynchronously and keeps the last delivered data.
 */
public abstract class DataLoader<D> extends AsyncTaskLoader<D> {

    /**
     * Set on the first forced load and never cleared here, so a null result does not start
     * repeated loads on later starts unless the content changes.
     */
    private boolean startRequested = false;

    private D data;

    /**
     * Gets the log tag.
     *
     * @return the log tag
     */
    public abstract String getLogTag();

    /**
     * @param context the context
     */
    public DataLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(D data) {
        getLogTag();
        new StringBuilder().append("deliverResult() - data: ").append(data);

        if (isReset()) {
            getLogTag();
            new StringBuilder().append("deliverResult() - isReset - data: ").append(data);
            return;
        }

        // Cached even when not started, so onStartLoading can hand it over on the next start.
        this.data = data;
        if (isStarted()) {
            getLogTag();
            new StringBuilder().append("deliverResult() - isStarted - data: ").append(data);
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        getLogTag();
        new StringBuilder().append("onStartLoading() - ").append(data);

        if (data != null) {
            getLogTag();
            deliverResult(data);
        }
        if (takeContentChanged() || data == null && !startRequested) {
            startRequested = true;
            getLogTag();
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        getLogTag();
        new StringBuilder().append("onStopLoading() - ").append(data);
        super.onStopLoading();
    }
}
