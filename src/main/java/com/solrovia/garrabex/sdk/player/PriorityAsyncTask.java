package com.solrovia.garrabex.sdk.player;

import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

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
 * An asynchronous task whose queued executions are ordered by priority.
 */
public abstract class PriorityAsyncTask {

    /**
     * Indicates the current status of the task. Each status will be set only
     * once during the lifetime of a task.
     */
    public enum Status {

        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,

        /**
         * Indicates that the task is running.
         */
        RUNNING,

        /**
         * Indicates that {@link PriorityAsyncTask#onPostExecute(Object)}
         * has finished.
         */
        FINISHED,
    }

    private static final int             CPU_COUNT                     = Runtime.getRuntime().availableProcessors();
    /**
     * CPU_COUNT - 1 clamped to 2..4: 8 CPUs give 4, and 2 CPUs give 2.
     */
    private static final int             CORE_POOL_SIZE                = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    /**
     * Upper bound on pool threads: 8 CPUs give 17.
     */
    private static final int             MAXIMUM_POOL_SIZE             = 2 * CPU_COUNT + 1;
    /**
     * In seconds. With core thread timeout enabled, even core threads exit after 30 idle seconds.
     */
    private static final int             KEEP_ALIVE                    = 30;

    private static final ThreadFactory   THREAD_FACTORY                = new ThreadFactory()
                                                                       {

                                                                           private final AtomicInteger threadCount = new AtomicInteger(1);

                                                                           @Override
                                                                           public Thread newThread(final Runnable r)
                                                                           {
                                                                               return new Thread(r, "PriorityAsyncTask #" + this.threadCount.getAndIncrement());
                                                                           }
                                                                       };

    /**
     * 128 is only the initial capacity, and the queue grows as needed. Pending tasks are taken in
     * PriorityComparator order, highest priority first.
     */
    private static final BlockingQueue   POOL_WORK_QUEUE               = new PriorityBlockingQueue(128, new PriorityComparator());

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final Executor         THREAD_POOL_EXECUTOR;

    /**
     * Codes for handleMessage: one final result, or a set of progress values.
     */
    private static final int             MESSAGE_POST_RESULT           = 0x1;
    private static final int             MESSAGE_POST_PROGRESS         = 0x2;

    /**
     * Created lazily under the class lock in getHandler.
     */
    private static InternalHandler       handler;

    private Executor                     executor;
    private final WorkerCallable         worker;
    private final PriorityFutureTask     future;

    private final AtomicBoolean          cancelled                     = new AtomicBoolean();
    private final AtomicBoolean          taskInvoked                   = new AtomicBoolean();

    private volatile Status              status                        = Status.PENDING;

    /**
     * Internal messaging handler class, works against the main looper.
     */
    private static class InternalHandler extends Handler
    {

        @SuppressWarnings({
                "unchecked",
                "static-access"
        })
        public InternalHandler()
        {
            // Bound to the main looper, so finish and onProgressUpdate run on the UI thread
            // whichever thread created the task.
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({
                "unchecked",
                "static-access"
        })
        @Override
        public void handleMessage(final Message msg)
        {
            final AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what)
            {
                case MESSAGE_POST_RESULT:
                    // There is only one result
                    result.task.finish(result.data[0]);
                    break;
                case MESSAGE_POST_PROGRESS:
                    result.task.onProgressUpdate(result.data);
                    break;
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private static class AsyncTaskResult
    {
        final PriorityAsyncTask task;
        final Object[]          data;

        AsyncTaskResult(final PriorityAsyncTask task, final Object... data)
        {
            this.task = task;
            this.data = data;
        }
    }

    static
    {
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
                TimeUnit.SECONDS, POOL_WORK_QUEUE, THREAD_FACTORY);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }

    public PriorityAsyncTask()
    {
        this.worker = new WorkerCallable()
        {

            @SuppressWarnings("unchecked")
            @Override
            public Object call()
            {
                // Set first so done() does not post a second result for a task whose call() has
                // already begun.
                PriorityAsyncTask.this.taskInvoked.set(true);
                Object result = null;
                try
                {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    result = doInBackground23(this.params);
                    Binder.flushPendingCommands();
                }
                catch (final Throwable tr)
                {
                    // Marks the task cancelled so finish routes the result to onCancelled.
                    PriorityAsyncTask.this.cancelled.set(true);
                    throw tr;
                }
                finally
                {
                    // Runs on both success and failure, so a started task always posts exactly one
                    // result. After an exception that result is null.
                    postResult(result);
                }
                return result;
            }
        };

        // Called from the constructor, before subclass field initializers run, so the override
        // must not depend on instance fields. Only 1 to 5 is accepted.
        final int priority = getPriority();
        if (priority < 1 || priority > 5)
            throw new IllegalStateException("Invalid priority specification");

        this.future = new PriorityFutureTask(this.worker, priority)
        {
            @SuppressWarnings("unchecked")
            @Override
            protected void done()
            {
                // done() runs on normal completion and on cancel. If cancel came before call()
                // began, no result was posted yet, so null is posted and onCancelled still fires.
                // An exception from doInBackground23 arrives here and is rethrown on the pool
                // thread.
                try
                {
                    postResultIfNotInvoked(get());
                }
                catch (final InterruptedException e)
                {}
                catch (final ExecutionException e)
                {
                    throw new RuntimeException("An error occurred while executing doInBackground()", e.getCause());
                }
                catch (final CancellationException e)
                {
                    postResultIfNotInvoked(null);
                }
            }
        };
    }

    private void finish(final Object result)
    {
        if (isCancelled())
            onCancelled(result);
        else
            onPostExecute(result);

        // Set after the callback, so status still reads RUNNING while onPostExecute or onCancelled
        // runs.
        this.status = Status.FINISHED;
    }

    private static Handler getHandler()
    {
        synchronized (PriorityAsyncTask.class)
        {
            if (handler == null)
                handler = new InternalHandler();

            return handler;
        }
    }

    @SuppressWarnings("unchecked")
    private Object postResult(final Object result)
    {
        final Message message = getHandler().obtainMessage(MESSAGE_POST_RESULT, new AsyncTaskResult(this, result));

        message.sendToTarget();
        return result;
    }

    private void postResultIfNotInvoked(final Object result)
    {
        if (!this.taskInvoked.get())
            postResult(result);
    }

    /**
     * Tries to {@link #cancel(boolean)} this task.  If the future task has not 
     * started, is will be cancelled.
     * 
     * @param mayInterruptIfRunning <tt>true</tt> if the thread executing this
     * task should be interrupted; otherwise, in-progress tasks are allowed
     * to complete
     * 
     * @return <tt>false</tt> if the task could not be cancelled, typically
     * because it has already completed normally; <tt>true</tt> otherwise
     */
    public final boolean cancel(final boolean mayInterruptIfRunning)
    {
        // Set before removal so a task that starts in the meantime still finishes through
        // onCancelled.
        this.cancelled.set(true);

        // Tries to remove it from the pool
        if (this.executor instanceof ThreadPoolExecutor)
            ((ThreadPoolExecutor) this.executor).remove(this.future);

        return this.future.cancel(mayInterruptIfRunning);
    }

    /**
     * <p>
     * Executes the task with the specified parameters on {@link #THREAD_POOL_EXECUTOR}.
     * The task returns itself (this) so that the caller can keep a reference to it.
     * </p>
     * 
     * @param params The parameters of the task.
     * 
     * @return This instance of {@link PriorityAsyncTask}.
     * 
     * @throws IllegalStateException If the task is already running or was already executed.
     *         
     * @see #executeOnExecutor(Executor, Object...)
     */
    public final PriorityAsyncTask execute(final Object... params)
    {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /**
     * <p>
     * Executes the task with the specified parameters on the given executor.
     * The task returns itself (this) so that the caller can keep a reference to it.
     * </p>
     * 
     * <p>
     * When using {@link #THREAD_POOL_EXECUTOR}, the {@link PriorityAsyncTask}
     * will execute the outstanding tasks in the priority order.
     * </p>
     * 
     * @param params The parameters of the task.
     * 
     * @return This instance of {@link PriorityAsyncTask}.
     * 
     * @throws IllegalStateException If the task is already running or was already executed.
     */
    public final PriorityAsyncTask executeOnExecutor(final Executor exec,
            final Object... params)
    {
        // A task executes once: any status other than PENDING throws.
        if (this.status != Status.PENDING)
        {
            switch (this.status)
            {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        this.executor = exec;

        this.status = Status.RUNNING;

        // Runs on the calling thread before the task is queued, after status is already RUNNING.
        onPreExecute();

        // Params are set before submission, and handing the task to the executor makes them
        // visible to the worker thread.
        this.worker.params = params;
        exec.execute(this.future);

        return this;
    }

    /**
     * Returns <tt>true</tt> if this task was cancelled before it completed
     * normally.  If you are calling {@link #cancel(boolean)} on the task,
     * then the worker thread should periodically check
     * {@link #isCancelled()} and terminate the task if <tt>true</tt>.
     * 
     * @return <tt>true</tt> if task was cancelled before it completed
     * 
     * @see #cancel(boolean)
     */
    public final boolean isCancelled()
    {
        return this.cancelled.get();
    }

    /**
     * Runs on the calling thread prior to this task being executed.
     * 
     * @see #onPostExecute
     * @see #doInBackground23
     */
    protected void onPreExecute()
    {};

    /**
     * <p>
     * Runs on the UI thread when a cancelled task finishes.
     * </p>
     * 
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelledWithoutResult()
    {}

    /**
     * <p>
     * Runs on the UI thread when a cancelled task finishes.
     * </p>
     * 
     * @see #cancel(boolean)
     * @see #isCancelled()
     */
    protected void onCancelled(final Object result)
    {
        onCancelledWithoutResult();
    }

    /**
     * <p>
     * Runs on the UI thread after {@link #doInBackground23(Object[])}.
     * </p>
     * 
     * @param result The result of the operation computed by
     *               {@link #doInBackground23(Object[])}.
     * 
     * @see #doInBackground23
     * @see #onCancelled(Object)
     */
    @SuppressWarnings({
            "static-method"
    })
    protected abstract void onPostExecute(final Object result);

    /**
     * <p>
     * Runs on the UI thread when a progress message is handled.
     * </p>
     */
    protected void onProgressUpdate(final Object... values)
    {}

    /**
     * <p>
     * This method must be overridden, performing the majority of the thread
     * intensive processing. 
     * </p>
     * 
     * @param params The params passed to the execute call.
     * 
     * @return The result of the operation.
     * 
     * @see #onPreExecute()
     * @see #onPostExecute
     */
    @SuppressWarnings({
            "static-method"
    })
    protected abstract Object doInBackground23(final Object... params);

    /**
     * Must return 1 to 5, and higher values leave the queue first. Read once, in the constructor.
     */
    protected abstract int getPriority();

    private static abstract class WorkerCallable implements Callable
    {
        Object[] params;
    }

    /**
     * Carries the priority so the pool queue can order pending tasks. The executor queues this
     * future itself, so it is what the comparator sees.
     */
    private static abstract class PriorityFutureTask extends FutureTask
    {

        private final int priority;

        @SuppressWarnings({
                "rawtypes",
                "unchecked"
        })
        public PriorityFutureTask(final Callable callable, final int priority)
        {
            super(callable);
            this.priority = priority;
        }

        public int getPriority()
        {
            return this.priority;
        }
    }

    @SuppressWarnings({
            "rawtypes",
            "hiding"
    })
    private static final class PriorityComparator implements Comparator<Runnable>
    {

        @Override
        public int compare(final Runnable o1, final Runnable o2)
        {
            return comparePriority(o1, o2);
        }

        public int comparePriority(final Runnable o1, final Runnable o2)
        {
            int rv = 0;
            // Anything that is not a PriorityFutureTask compares equal and gets no ordering.
            if (o1 instanceof PriorityFutureTask && o2 instanceof PriorityFutureTask)
            {
                final PriorityFutureTask p1 = (PriorityFutureTask) o1;
                final PriorityFutureTask p2 = (PriorityFutureTask) o2;

                // Reversed so higher priority sorts first: priority 5 against 2 gives 2 - 5 = -3.
                // Values stay within 1 to 5, so the subtraction cannot overflow. Equal priorities
                // give 0, and their order is not guaranteed.
                rv = p2.getPriority() - p1.getPriority();
            }
            return rv;
        };
    }
}
