/*
 * Runs subclass work off the main thread on a shared pool whose queue takes waiting tasks highest
 * priority first, then reports progress and the outcome on the main looper. Each task gets a fixed
 * priority from 1 to 5 when it is built. It is started once through execute or executeOnExecutor
 * and moves from PENDING to RUNNING to FINISHED. The worker callable marks the task invoked and
 * posts its result from a finally block; the future's done hook posts only when the worker never
 * started. The finish message then calls onPostExecute, or onCancelled when cancel2 ran or
 * doInBackground threw.
 */
package com.solrovia.garrabex.widget;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Comparator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs doInBackground on a shared pool ordered by getPriority() and delivers progress and the
 * result on the main thread. Each instance can be executed only once.
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * Keeps two to four core threads: with 8 processors min(7, 4) gives 4, and with 2 processors
     * min(1, 4) gives 1, which is raised to 2.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));

    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "PriorityAsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * Priority queue ordered by PriorityComparator. The 128 is only its starting capacity, so
     * waiting tasks leave by priority rather than by arrival order.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new PriorityBlockingQueue<>(128, new PriorityComparator());

    public static final Executor THREAD_POOL_EXECUTOR;

    static {
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 30, TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
        // Core threads also end after 30 idle seconds, so the pool can shrink to no threads when
        // nothing runs.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }

    /**
     * Bound to the main looper, so messages sent from pool threads are handled on the main thread.
     * Message 1 carries a finished result in mData[0]; message 2 carries the progress values
     * array.
     */
    private static class InternalHandler extends Handler {
        public InternalHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            TaskResult result = (TaskResult) msg.obj;
            switch (msg.what) {
                case 1:
                    callFinish(result.mTask, result.mData[0]);
                    break;
                case 2:
                    result.mTask.onProgressUpdate(result.mData);
                    break;
            }
        }
    }

    @SuppressWarnings("MagicConstant")
    private static final class PriorityComparator implements Comparator<Object> {
        /**
         * Sorts higher priority first: for priorities 5 and 2 it returns 2 - 5 = -3, so the
         * priority-5 task is taken first. Anything that is not a PriorityFutureTask compares
         * equal. The constructor limits priorities to 1 to 5, so the subtraction cannot overflow.
         */
        public int comparePriority(Runnable first, Runnable second) {
            if (!(first instanceof PriorityFutureTask) || !(second instanceof PriorityFutureTask)) {
                return 0;
            } else {
                return (((PriorityFutureTask) second).getPriority() - ((PriorityFutureTask) first).getPriority());
            }
        }

        @Override
        public int compare(Object first, Object second) {
            return comparePriority((Runnable) first, (Runnable) second);
        }
    }

    private abstract static class PriorityFutureTask extends FutureTask<Object> {
        private final int mPriority;

        @SuppressWarnings("unchecked")
        public PriorityFutureTask(Callable callable, int i) {
            super(callable);
            mPriority = i;
        }

        public int getPriority() {
            return mPriority;
        }
    }

    private static InternalHandler sHandler;
    public enum Status {

        PENDING,

        RUNNING,

        FINISHED,
    }
    private final PriorityFutureTask mFuture;
    private Executor mExecutor;
    private final AtomicBoolean mCancelled;
    private final AtomicBoolean mTaskInvoked;
    /**
     * Volatile because the executing thread and the main thread (in finish2) both write it, and
     * getStatus2 may read it from any thread.
     */
    private volatile Status mStatus;
    /**
     * Runs on a pool thread. Marking the task invoked first tells done() that this callable will
     * post the result itself.
     */
    private final WorkerCallable mWorker = new WorkerCallable() {
        @Override
        public Object call() {
            Object result;
            PriorityAsyncTask.getTaskInvoked(PriorityAsyncTask.this).set(true);
            result = null;
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                result = PriorityAsyncTask.this.doInBackground((Params[]) mParams);
                Binder.flushPendingCommands();
            } catch (Throwable throwable) {
                // A throw from doInBackground counts as cancellation, so finish2 calls onCancelled
                // with a null result. The throwable then completes the future, and done() rethrows
                // it wrapped in a RuntimeException.
                PriorityAsyncTask.getCancelled(PriorityAsyncTask.this).set(true);
                throw throwable;
            } finally {
                // Runs on success and on failure, so a finish message is sent whenever
                // doInBackground was entered; on failure the result is still null.
                PriorityAsyncTask.postResultInternal(PriorityAsyncTask.this, result);
            }
            return result;
        }
    };

    private static abstract class WorkerCallable implements Callable<Object> {
        Object[] mParams;

        private WorkerCallable() {
        }
    }

    protected abstract Result doInBackground(Params... params);

    private Object postResult(Object result) {
        getHandler().obtainMessage(1,
                new TaskResult(this, result)).sendToTarget();
        return result;
    }

    /**
     * Posts only when the worker never started, such as a task cancelled while still queued;
     * otherwise the worker's finally block has already posted.
     */
    private void publishResult(Object result) {
        if(!mTaskInvoked.get()){
            postResult(result);
        }
    }

    static AtomicBoolean getCancelled(PriorityAsyncTask task) {
        return task.mCancelled;
    }

    static AtomicBoolean getTaskInvoked(PriorityAsyncTask task) {
        return task.mTaskInvoked;
    }

    @SuppressWarnings("unchecked")
    static void callFinish(PriorityAsyncTask task, Object result) {
        task.finish2(result);
    }

    static Object postResultInternal(PriorityAsyncTask task, Object result) {
        return task.postResult(result);
    }

    static void publishResultInternal(PriorityAsyncTask task, Object result) {
        task.publishResult(result);
    }

    protected abstract int getPriority();

    /**
     * Runs on the main thread. The status becomes FINISHED only after the callback returns.
     */
    private void finish2(Result result) {
        if (isCancelled()) {
            onCancelled(result);
        } else {
            onPostExecute(result);
        }
        mStatus = Status.FINISHED;
    }

    /**
     * Lazily created under the class lock, so threads racing on the first call share one handler.
     * Because it always targets the main looper, it can be called from any thread.
     */
    private static Handler getHandler() {
        synchronized (PriorityAsyncTask.class) {
            if (sHandler == null) {
                sHandler = new InternalHandler();
            }
            return sHandler;
        }
    }

    public PriorityAsyncTask() {
        // Initialize field variables
        mCancelled = new AtomicBoolean();
        mTaskInvoked = new AtomicBoolean();
        mStatus = Status.PENDING;

        // getPriority runs while this superclass is being constructed, so an override must not
        // rely on its own instance fields, which are not yet assigned.
        int priority = getPriority();
        if (priority >= 1 && priority <= 5) {
            mFuture = new PriorityFutureTask(mWorker, priority) {
                @Override
                protected void done() {
                    try {
                        // get() does not block here, because done() runs only after the future has
                        // completed.
                        PriorityAsyncTask.publishResultInternal(PriorityAsyncTask.this, get());
                    } catch (InterruptedException e) {

                    } catch (ExecutionException e) {
                        throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                    } catch (CancellationException e) {
                        // Cancelled: null reaches onCancelled through this path only if the worker
                        // never started.
                        PriorityAsyncTask.publishResultInternal(PriorityAsyncTask.this, null);
                    }
                }
            };
        } else {
            throw new IllegalStateException("Invalid priority specification");
        }
    }

    protected void onPreExecute2() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onResultDelivered() {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelled(Result result) {
        onResultDelivered();
    }

    @SuppressWarnings({"unchecked", "MagicConstant"})
    protected final void publishProgress(Progress... values) {
        // Progress is dropped once the task is cancelled or doInBackground has thrown. Otherwise
        // the values array is sent as message 2 and handed to onProgressUpdate on the main thread.
        if (!isCancelled()) {
            getHandler().obtainMessage(2,
                    new TaskResult(this, values)).sendToTarget();
        }
    }

    public boolean isCancelled() {
        return mCancelled.get();
    }

    /**
     * Sets the flag first, so a running doInBackground can poll isCancelled and finish2 chooses
     * onCancelled. Removing the future from a ThreadPoolExecutor queue drops it before it starts.
     * Returns false when the future had already completed or been cancelled.
     */
    public final boolean cancel2(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        if (mExecutor instanceof ThreadPoolExecutor) {
            ((ThreadPoolExecutor) mExecutor).remove(mFuture);
        }
        return mFuture.cancel(mayInterruptIfRunning);
    }

    public final PriorityAsyncTask<Params, Progress, Result> execute(Params... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    public final PriorityAsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, Params... params) {
        if (mStatus != Status.PENDING) {
            switch (mStatus) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
        }
        mExecutor = executor;
        mStatus = Status.RUNNING;
        // onPreExecute2 runs on the calling thread after the status is already RUNNING, and before
        // the work is queued.
        onPreExecute2();
        mWorker.mParams = params;
        executor.execute(mFuture);
        return this;
    }

    @SuppressWarnings("unchecked")
    public final Result get2() throws InterruptedException, ExecutionException {
        // Blocks until the work completes. Throws CancellationException after cancel2, and
        // ExecutionException when doInBackground threw.
        return (Result) mFuture.get();
    }

    public final Status getStatus2() {
        return mStatus;
    }

    /**
     * Message payload pairing a task with its data: a one-element array for a result, or the
     * progress array itself for progress.
     */
    private static class TaskResult {
        final Object[] mData;
        final PriorityAsyncTask mTask;

        TaskResult(PriorityAsyncTask task, Object... data) {
            mTask = task;
            mData = data;
        }
    }
}
