package app.pandora;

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
 * Similar to {@link AsyncTask} except for the addition of a {@link #getPriority()} method,
 * which is expected to be implemented by all sub-classes.
 * <p>
 * Scheduling works like this: Tasks start immediately while the executor has fewer threads than its core pool
 * size.  Any remaining tasks are added to the work queue of the executor.  This queue is a priority queue, sorted
 * by each task's priority as indicated by {@link #getPriority()}.  As tasks complete execution, new tasks are
 * pulled out off the queue in order of their priority.
 * <p>
 * Subclasses must implement {@link #getPriority()} to use this class.  As with {@link AsyncTask},
 * these tasks should ONLY ever be invoked from the MAIN thread.
 */
public abstract class AsyncPriorityTask {
    /**
     * Carries the task and its posted values to the main thread; for a result, data holds exactly
     * one element.
     */
    private static class AsyncTaskResult {
        final AsyncPriorityTask task;
        final Object[] data;

        AsyncTaskResult(AsyncPriorityTask task, Object... data) {
            this.task = task;
            this.data = data;
        }
    }

    public enum Status {
        PENDING,
        RUNNING,
        FINISHED,
    }

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 8 processors, core = max(2, min(7, 4)) = 4 and maximum = 17. With 1 processor, core =
     * max(2, min(0, 4)) = 2 and maximum = 3.
     */
    private static final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    /**
     * Names threads "PriorityAsyncTask #1", "#2" and so on. The counter is atomic because threads
     * may be created from different threads.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "PriorityAsyncTask #" + threadNumber.getAndIncrement());
        }
    };

    /**
     * PriorityBlockingQueue is unbounded and 128 is only its initial capacity. So execute never
     * rejects for a full queue, and ThreadPoolExecutor never grows past the core size.
     */
    private static final BlockingQueue WORK_QUEUE = new PriorityBlockingQueue<Runnable>(128, new PriorityComparator());

    /**
     * Handler bound to the main looper, so results and progress are delivered on the UI thread.
     */
    private static InternalHandler sHandler;

    public static final Executor THREAD_POOL_EXECUTOR;

    static {

        // Idle threads, core threads included, are terminated after 'keepAliveTime'.
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, // core pool size
                MAXIMUM_POOL_SIZE, // maximum number of threads
                30,
                TimeUnit.SECONDS,    // keepAliveTime
                WORK_QUEUE, // blocking queue to hold pending tasks before they are executed.
                THREAD_FACTORY); // factory to create new threads
        // With this set, the pool can drop to zero threads after 30 idle seconds; the next task
        // starts a new thread.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        THREAD_POOL_EXECUTOR = threadPoolExecutor;
    }

    /**
     * Holds the priority read once in the constructor, so the queue comparator never calls
     * getPriority again.
     */
    private static abstract class PriorityFuture extends FutureTask {

        private final int priority;

        public PriorityFuture(Callable callable, int priority) {
            super(callable);
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    // Executor this task was submitted to.
    private Executor executor;

    /**
     * cancelled is also set when doInBackground throws. taskInvoked tells done() whether call()
     * has already posted a result.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private final AtomicBoolean taskInvoked = new AtomicBoolean();
    private volatile Status status = Status.PENDING;

    private static class InternalHandler extends Handler {
        public InternalHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings({"unchecked", "RawUseOfParameterizedType"})
        @Override
        public void handleMessage(Message msg) {
            // Every message on this handler carries an AsyncTaskResult; other what values are
            // ignored.
            AsyncTaskResult result = (AsyncTaskResult) msg.obj;
            switch (msg.what) {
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

    /**
     * Runs on the main thread. Each call runs exactly one of onCancelledResult or onPostExecute,
     * and status becomes FINISHED only after that callback returns.
     */
    private void finish(Object result) {
        if (isCancelled()) {
            onCancelledResult(result);
        } else {
            onPostExecute(result);
        }
        status = Status.FINISHED;
    }

    /**
     * Called before the task is handed to the executor, on the calling thread.
     */
    protected void onPreExecute() {

    }

    /**
     * Called to run the async task
     *
     * @param params The parameters of the task.
     * @return A result, defined by the subclass of this task.
     */
    protected abstract Object doInBackground(Object... params);

    /**
     * The return value of this method determines the task's priority when two jobs ar waiting in the executor queue. If
     * multiple tasks are waiting in the queue, they execute in descending order with respect to this value.
     * <p/>
     * Executed on the main thread.
     *
     * @return An int between one and five, with five being highest priority, and one being lowest priority.  Assuming task is not yet
     * started, if the return value of one task is larger than another's, the higher priority task will be executed first.
     */
    protected abstract int getPriority();

    /**
     * Called when the background task finishes.
     *
     * @param result The result value from the background task.
     */
    protected abstract void onPostExecute(Object result);

    /**
     * Called on the main thread when a cancelled task finishes.
     */
    protected void onCancelled() {
    }

    /**
     * Default behavior just calls to {@link #onCancelled()}.  Sub-classes that want to perform tasks based on
     * the result data that was returned can override this method.
     *
     * @param result The result value from the background task.
     */
    protected void onCancelledResult(Object result) {
        onCancelled();
    }

    /**
     * Called on the main thread with progress values posted for this task.
     *
     * @param progress The progress values of the task.
     */
    protected void onProgressUpdate(Object... progress) {

    }

    /**
     * Marks this task as cancelled, removes it from the executor's queue if it is pending, and cancels its future.
     * <p/>
     * Executed on the main thread.
     *
     * @param interrupt If true, the current task's thread is interrupted if running.  If False, current task's thread is not interrupted.
     * @return True if the task is cancelled, False if the task could not be cancelled, typically because it has already completed.
     */
    public final boolean cancel(boolean interrupt) {
        // The flag is set before the future is touched, so a result delivered afterwards goes to
        // onCancelledResult even when future.cancel returns false.
        cancelled.set(true);
        // Removing the future drops a still-queued task from a ThreadPoolExecutor. Its done()
        // still runs on cancel and posts a null result, so onCancelled fires anyway.
        if (executor instanceof ThreadPoolExecutor) {
            final ThreadPoolExecutor tpe = (ThreadPoolExecutor) executor;
            tpe.remove(future);
        }
        return future.cancel(interrupt);
    }

    /**
     * Executes the task with the specified parameters on {@link #THREAD_POOL_EXECUTOR}. The priority of the task is
     * embedded within the object, and should be returned from its {@link #getPriority()} method. A higher priority
     * means that the task is more urgent and may be executed sooner than a task with lower priority.
     * <p/>
     * See the similarly named instance method on {@link AsyncTask} for more information.
     *
     * @param params The parameters of this task.
     */
    public final AsyncPriorityTask execute(Object... params) {
        return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    /**
     * See the similarly named instance method on {@link AsyncTask} for more information. The only difference between
     * this method and its counterpart on {@link AsyncTask} is the added support for priority. The priority of the task
     * is embedded within the object, and should be returned from its {@link #getPriority()} method. A higher priority
     * means that the task is more urgent and may be executed sooner than a task with lower priority.
     *
     * @param exec   The executor to use.
     * @param params The parameters of the task.
     */
    public final AsyncPriorityTask executeOnExecutor(Executor exec, Object... params) {
        // A task runs only once: a second call throws, whether the first run is still going or has
        // finished.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task:"
                            + " the task has already been executed "
                            + "(a task can be executed only once)");
            }
        }

        // onPreExecute runs on the caller's thread before anything is queued. arguments must be
        // set before exec.execute, because handing the future to the executor is what makes that
        // write visible to the pool thread.
        executor = exec;
        status = Status.RUNNING;
        onPreExecute();
        worker.arguments = params;
        exec.execute(future);
        return this;
    }

    /**
     * Check if the task has been cancelled.
     *
     * @return True if the cancelled flag is set.  False if otherwise.
     */
    public final boolean isCancelled() {
        return cancelled.get();
    }

    /**
     * Returns the result unchanged after posting it, so call() can also return it.
     */
    private Object postResult(Object result) {
        @SuppressWarnings("unchecked")
        Message message = getHandler().obtainMessage(MESSAGE_POST_RESULT,
                new AsyncTaskResult(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * Posts only when call() never started, as with a task cancelled while still queued. Otherwise
     * call() has already posted, and a second post would run finish twice.
     */
    private void postResultIfNotInvoked(Object result) {
        final boolean invoked = taskInvoked.get();
        if (!invoked) {
            postResult(result);
        }
    }

    /**
     * Indicates that the task has finished.
     */
    private static final int MESSAGE_POST_RESULT = 0x1;
    /**
     * Indicates a progress update.
     */
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Created on first use under the class lock, so all tasks share one handler on the main
     * looper.
     */
    private static Handler getHandler() {
        synchronized (AsyncPriorityTask.class) {
            if (sHandler == null) {
                sHandler = new InternalHandler();
            }
            return sHandler;
        }
    }

    private static final class PriorityComparator implements Comparator {
        public int comparePriority(Runnable first, Runnable second) {
            if (first instanceof PriorityFuture && second instanceof PriorityFuture) {
                PriorityFuture p1 = (PriorityFuture) first;
                PriorityFuture p2 = (PriorityFuture) second;
                // Higher values come out first. For priorities 2 and 5, this gives 5 - 2 = 3, so
                // the 5 is taken first. Subtraction cannot overflow within 1 to 5. Equal
                // priorities give 0, and the queue keeps no order among them.
                return p2.getPriority() - p1.getPriority();
            } else {
                // Runnables that are not PriorityFuture compare as equal to everything.
                return 0;
            }
        }

        @Override
        public int compare(Object first, Object second) {
            return comparePriority((Runnable) first, (Runnable) second);
        }
    }

    private final PriorityFuture future;

    private final WorkerRunnable worker = new WorkerRunnable() {
        public Object call() {
            // Set first so that done() does not post a second result for this run.
            taskInvoked.set(true);
            Object result = null;
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                result = doInBackground(arguments);
                Binder.flushPendingCommands();
            } catch (Throwable tr) {
                cancelled.set(true);
                throw tr;
            } finally {
                postResult(result);
            }
            return result;
        }
    };

    private abstract static class WorkerRunnable implements Callable {
        Object[] arguments;
    }

    public AsyncPriorityTask() {
        // Called from the constructor before subclass fields are assigned, so getPriority must not
        // read instance state. Values outside 1 to 5 throw.
        final int priority = getPriority();
        if (priority < 1 || priority > 5) {
            throw new IllegalStateException("Invalid priority specification");
        }
        future = new PriorityFuture(worker, priority) {
            @Override
            protected void done() {
                try {
                    postResultIfNotInvoked(get());
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                    // This is thrown on the pool thread after call() has already posted its
                    // result.
                    throw new RuntimeException("An error occurred while executing doInBackground()",
                            e.getCause());
                } catch (CancellationException e) {
                    postResultIfNotInvoked(null);
                }
            }
        };
    }
}
