package com.solrovia.garrabex.widget.job;

import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * A JobIntentService that {@link JobHelper} runs again and again: each run hands its intent to
 * {@link #onHandlePeriodicWork(Intent)}, and {@link #getJobId()} names the id it is scheduled
 * under.
 */
public abstract class PeriodicJobIntentService extends JobIntentService {

    /**
     * The id the work is enqueued and scheduled under.
     */
    public abstract int getJobId();

    /**
     * One run of the periodic work, on the service's background thread.
     */
    protected abstract void onHandlePeriodicWork(Intent intent);

    @Override
    protected final void onHandleWork(Intent intent) {
        onHandlePeriodicWork(intent);
    }
}
