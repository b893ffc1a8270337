/*
 * Schedules recurring and one-off runs of this app's JobIntentService classes by class name and
 * job id, through one shared instance holding the application context. From API 26, periodic runs
 * go through JobScheduler to GarraBexJobWrapperService, which enqueues the named class. Below
 * that, a JobRunnable on the main-thread handler enqueues the class and reposts itself every
 * interval. mJobIds records the scheduled ids so schedulePeriodic, cancel and isScheduled agree,
 * and those three share the instance lock. Every run ends in enqueueWork with the caller's job id.
 */
package com.solrovia.garrabex.widget.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.util.SparseArray;

import androidx.core.app.JobIntentService;

import java.util.ArrayList;
import java.util.List;

public class JobHelper {

    private final Context mContext;

    /**
     * Main-looper handler that drives the pre-26 periodic loop; its callbacks run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private JobScheduler mJobScheduler;

    /**
     * Ids scheduled through schedulePeriodic and not yet cancelled, stored as boxed Integers.
     */
    private List<Integer> mJobIds = new ArrayList<>();

    /**
     * Pre-26 runnables by job id, kept so cancel can remove a pending repost.
     */
    private SparseArray<JobRunnable> mPendingRunnables = new SparseArray<>();

    private static JobHelper sInstance;

    private static class JobRunnable implements Runnable {
        private final Context mContext;
        private final Class mJobClass;
        private final int mJobId;
        private final Handler mHandler;
        private final long mIntervalMillis;

        JobRunnable(Context context, Class jobClass, int jobId, Handler handler,
                    long intervalMillis) {
            mContext = context;
            mJobClass = jobClass;
            mJobId = jobId;
            mHandler = handler;
            mIntervalMillis = intervalMillis;
        }

        /**
         * Enqueues the job, then reposts itself with the same delay, so it keeps running every
         * interval until cancel removes it from the handler.
         */
        @Override
        public void run() {
            runJob(mContext, mJobClass, mJobId);
            mHandler.postDelayed(this, mIntervalMillis);
        }
    }

    private JobHelper(Context context) {
        // Holds the application context, so the singleton does not keep a shorter-lived context.
        // mJobScheduler is fetched and used only on API 26 and above.
        mContext = context.getApplicationContext();

        if (usesJobScheduler()) {
            mJobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        }
    }

    static void runJob(Context context, Class clazz, int jobId) {
        startJob(context, clazz, jobId);
    }

    /**
     * The first caller's context builds the instance, and later contexts are ignored.
     */
    public static JobHelper getInstance(Context context) {
        synchronized (JobHelper.class) {
            if (sInstance == null) {
                sInstance = new JobHelper(context);
            }
        }

        return sInstance;
    }

    /**
     * Offsets the id for the wrapper's JobScheduler entry, so job 7 is scheduled as 8. The
     * periodic JobInfo and the work enqueued under jobId therefore carry different ids, and cancel
     * must apply the same mapping.
     */
    private static int toSchedulerJobId(int jobId) {
        return jobId + 1;
    }

    private static void startJob(Context context, Class clazz, int jobId) {
        startJobByName(context, clazz.getName(), jobId);
    }

    private static void startJobWithIntent(Context context, Class clazz, int jobId, Intent intent) {
        enqueueWork(context, clazz.getName(), jobId, intent);
    }

    static void startJobByName(Context context, String className, int jobId) {
        enqueueWork(context, className, jobId, new Intent());
    }

    /**
     * Builds the component from this app's package and the given class name, so the class must be
     * a JobIntentService declared by this app. The job id is passed to JobIntentService unchanged.
     */
    private static void enqueueWork(Context context, String className, int jobId, Intent intent) {
        ComponentName componentName = new ComponentName(context.getPackageName(), className);
        JobIntentService.enqueueWork(context, componentName, jobId, intent);
    }

    private static boolean usesJobScheduler() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
    }

    public synchronized boolean cancel(int jobId) {
        // The cancel calls run even for an id that was never tracked.
        if (usesJobScheduler()) {
            mJobScheduler.cancel(toSchedulerJobId(jobId));
        } else {
            JobRunnable runnable = mPendingRunnables.get(jobId);
            if (runnable != null) {
                mMainHandler.removeCallbacks(runnable);
            }
        }

        // Returns whether the id was tracked. The cast makes remove look up the value instead of
        // treating jobId as a list index.
        return mJobIds.remove((Integer)jobId);
    }

    public synchronized boolean isScheduled(int jobId) {
        return mJobIds.contains(jobId);
    }

    public void enqueueJob(Class clazz, int jobId) {
        enqueueJobWithIntent(clazz, jobId, new Intent());
    }

    public void enqueueJobWithIntent(Class clazz, int jobId, Intent intent) {
        startJobWithIntent(mContext, clazz, jobId, intent);
    }

    public synchronized boolean schedulePeriodic(Class clazz, int jobId, long interval) {
        // Intervals are in milliseconds for both paths, and anything below 1 throws.
        if (interval < 1) {
            throw new IllegalStateException("You might want to use scheduleJobImmediate");
        }

        boolean isRegistered = mJobIds.contains(jobId);
        // An id that is already registered returns false and leaves the existing schedule
        // unchanged.
        if (isRegistered) {
            return false;
        }

        boolean result = false;

        if (usesJobScheduler()) {
            ComponentName componentName =
                    new ComponentName(mContext.getPackageName(), GarraBexJobWrapperService.class.getName());

            // The wrapper service reads these extras to know which class and id to enqueue.
            PersistableBundle extras = new PersistableBundle();
            extras.putString(GarraBexJobWrapperService.KEY_CLASS_NAME, clazz.getName());
            extras.putInt(GarraBexJobWrapperService.KEY_JOB_ID, jobId);

            JobInfo.Builder builder = new JobInfo.Builder(toSchedulerJobId(jobId), componentName).setExtras(extras)
                    .setPeriodic(interval);

            result = mJobScheduler.schedule(builder.build()) == JobScheduler.RESULT_SUCCESS;
        } else {
            // The first run comes one interval from now, and JobRunnable reposts itself after
            // that. This path always counts as success.
            JobRunnable runnable = new JobRunnable(mContext, clazz, jobId, mMainHandler, interval);
            mPendingRunnables.put(jobId, runnable);
            mMainHandler.postDelayed(runnable, interval);

            result = true;
        }

        // The id is recorded only when scheduling succeeded.
        if (result) {
            mJobIds.add(jobId);
        }

        return result;
    }

    /**
     * Enqueues one run right away, then sets up the periodic schedule. The immediate run still
     * happens when schedulePeriodic then returns false for an id already scheduled, or throws for
     * an interval below 1.
     */
    public synchronized boolean scheduleWithImmediateRun(Class clazz, int jobId, long interval) {
        enqueueJobWithIntent(clazz, jobId, new Intent());
        return schedulePeriodic(clazz, jobId, interval);
    }
}
