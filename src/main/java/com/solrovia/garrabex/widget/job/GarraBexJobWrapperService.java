/*
 * JobScheduler entry point for periodic jobs: it reads the class name and job id that
 * JobHelper.schedulePeriodic stored in the job extras, then enqueues that class as
 * JobIntentService work.
 */
package com.solrovia.garrabex.widget.job;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.BaseBundle;

public class GarraBexJobWrapperService extends JobService {

    /**
     * Extra keys shared with JobHelper.schedulePeriodic, which writes them.
     */
    static String KEY_CLASS_NAME = "WrapJobServiceClassName";
    static String KEY_JOB_ID = "WrapJobServiceJobId";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        BaseBundle extras = jobParameters.getExtras();

        String className = extras.getString(KEY_CLASS_NAME);
        // getInt yields 0 when the extra is absent.
        int jobId = extras.getInt(KEY_JOB_ID);
        JobHelper.startJobByName(this, className, jobId);

        // Returns false because enqueueing is already done; the work itself runs in the enqueued
        // service.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
