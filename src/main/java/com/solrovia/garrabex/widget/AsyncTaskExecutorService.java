package com.solrovia.garrabex.widget;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;

import java.io.Serializable;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.ui.ResultListener;

/**
 * This Service is used to execute PriorityAsyncTask subclasses and notify the TaskListener that started the task
 * about its results.
 */
public final class AsyncTaskExecutorService extends Service {
    private final IBinder binder = new LocalBinder();

    /**
     * Both maps are keyed by task class, so at most one task per class exists. scheduledTasks
     * holds the TaskRecord; executingTasks holds the running task instance. Null keys or values
     * are not allowed.
     */
    private final Map scheduledTasks = new ConcurrentHashMap();
    private final Map executingTasks = new ConcurrentHashMap();

    private LocalBroadcastManager broadcastManager;

    /**
     * An interface implemented by a class that wants to receive result from AsyncTask executed using this service.
     */
    public static interface TaskListener {
        /**
         * Called by the {@code AsyncTaskExecutorService} when a result is received for a task.
         *
         * @param tag           a String containing the tag.
         * @param result        an Object containing the received result.
         * @param intent        an Intent object containing the intent received.
         * @param onMoreDataReq the value of the NoMoreData extra of the intent.
         * @return the number of items retrieved.
         */
        public int accumulateResult(String tag, Object result, Intent intent, boolean onMoreDataReq);

        /**
         * Called by the {@code AsyncTaskExecutorService} when the retry action of a task is received.
         *
         * @param tag    a String containing the tag.
         * @param intent an Intent object containing the intent received.
         * @return true if the task should be executed again.
         */
        public boolean shouldRetry(String tag, Intent intent);

        /**
         * Invoked when the Task is Canceled by the AsyncTaskExecutorService.
         *
         * @param tag a String containing the tag.
         */
        public void onTaskCanceled(String tag);

    }

    /**
     * A special Local Binder for the {@code AsyncTaskExecutorService}.
     */
    public final class LocalBinder extends Binder {
        /**
         * Initiates execution of the specified {@code asyncTaskClass}.
         *
         * @param asyncTaskClass       the Class that the task will be executed for.
         * @param progress             the initial progress, increased by the number of results received.
         * @param priority             the priority of the task.
         * @param onMoreDataAction     the more data action.
         * @param actionOnSuccess      the action on success.
         * @param attachment           the attachment.
         * @param actionSubject        the action subject.
         * @param callback             the task listener.
         * @param inputData            the input data.
         * @param cancelOtherTasks     if true other cancelable tasks are canceled else not.
         * @param cancelPriorityTask   if true this task can be canceled by other tasks.
         */
        void executeTask(Class asyncTaskClass, int progress, int priority,
                         String onMoreDataAction, String actionOnSuccess, Object attachment, String actionSubject, TaskListener callback,
                         Object inputData, boolean cancelOtherTasks, boolean cancelPriorityTask) {

            // Checked before taking the lock; an invalid class throws and nothing is registered or
            // canceled.
            validateTaskClass(asyncTaskClass);
            synchronized (AsyncTaskExecutorService.this) {
                // Starting a class that already has a task cancels the old one first and tells its
                // listener through onTaskCanceled.
                cleanUpLocked(asyncTaskClass, true);
                if (cancelOtherTasks) {
                    // Only records created with cancelPriorityTask true are removed here; the
                    // others keep running.
                    cleanUpCancelableTasksLocked(false);
                }
                // The suffix is added to both actions, so the task broadcasts and the receiver
                // filter match. For example "load" becomes "loadServiceIntentAction", and null
                // becomes "nullServiceIntentAction".
                onMoreDataAction = onMoreDataAction + "ServiceIntentAction";
                actionOnSuccess = actionOnSuccess + "ServiceIntentAction";
                TaskRecord taskRecord = newTaskRecord(
                        asyncTaskClass, progress, priority, onMoreDataAction, actionOnSuccess, attachment, actionSubject, callback,
                        inputData, cancelPriorityTask);
                // Stored before execution starts, so the receiver can find the record when the
                // first broadcast arrives.
                scheduledTasks.put(asyncTaskClass, taskRecord);
                startExecutionLocked(asyncTaskClass, taskRecord);
            }
        }

        /**
         * Cancels the task of the given class and notifies its listener.
         *
         * @param asyncTaskClass - Class type
         * @return - true if a task was executing.
         */
        boolean cancelTask(Class asyncTaskClass) {
            // Notifies the listener if a record existed. Returns true if an instance was
            // registered as executing, even one that had already finished.
            synchronized (AsyncTaskExecutorService.this) {
                return cleanUpLocked(asyncTaskClass, true);
            }
        }

        /**
         * true if the task if Executing else false.
         *
         * @param asyncTaskClass - class type
         * @return - true if the task is executing else false
         */

        boolean isExecuting(Class asyncTaskClass) {
            synchronized (AsyncTaskExecutorService.this) {
                return getExecutingTasks().get(asyncTaskClass) != null;
            }
        }

        /**
         * Returns this binder.
         *
         * @return this {@code LocalBinder}.
         */
        public AsyncTaskExecutorService.LocalBinder getService() {
            return this;
        }
    }

    /**
     * TaskRecord inner class.
     */
    private static final class TaskRecord {
        private final Class asyncTaskClass;
        private final TaskListener callback;
        private final Object inputData;
        private final TaskResultReceiver receiver;
        private final String actionOnSuccess;
        private final String onMoreDataAction;
        private final String ActionSubject;
        private final Object attachment;
        private final boolean cancelPriorityTask;
        private final int priority;
        /**
         * The only mutable field. It grows by the result count of each data broadcast and is
         * passed to the next instance.
         */
        private int progress;

        /**
         * The receiver parameter comes between callback and inputData, an order that differs from
         * executeTask.
         */
        TaskRecord(Class asyncTaskClass, int progress, int priority,
                   String onMoreDataAction, String actionOnSuccess, Object attachment, String action, TaskListener callback,
                   TaskResultReceiver receiver, Object inputData, boolean cancelPriorityTask) {

            this.asyncTaskClass = asyncTaskClass;
            this.inputData = inputData;
            this.progress = progress;
            this.priority = priority;
            this.actionOnSuccess = actionOnSuccess;
            this.onMoreDataAction = onMoreDataAction;
            this.ActionSubject = action;
            this.callback = callback;
            this.receiver = receiver;
            this.attachment = attachment;
            this.cancelPriorityTask = cancelPriorityTask;
        }

        static Class getTaskClass(TaskRecord taskRecord) {
            return taskRecord.asyncTaskClass;
        }

        static TaskResultReceiver getReceiver(TaskRecord taskRecord) {
            return taskRecord.receiver;
        }

        static boolean isCancelable(TaskRecord taskRecord) {
            return taskRecord.cancelPriorityTask;
        }

        static String getTag(TaskRecord taskRecord) {
            return taskRecord.ActionSubject;
        }

        static int getPriority(TaskRecord taskRecord) {
            return taskRecord.priority;
        }

        static TaskListener getListener(TaskRecord taskRecord) {
            return taskRecord.callback;
        }

        static String getSecondAction(TaskRecord taskRecord) {
            return taskRecord.actionOnSuccess;
        }

        static String getFirstAction(TaskRecord taskRecord) {
            return taskRecord.onMoreDataAction;
        }

        static int getProgress(TaskRecord taskRecord) {
            return taskRecord.progress;
        }

        static Object getExtra(TaskRecord taskRecord) {
            return taskRecord.inputData;
        }

        static Object getArgument(TaskRecord taskRecord) {
            return taskRecord.attachment;
        }

        static void setProgress(TaskRecord taskRecord, int progress) {
            taskRecord.progress = progress;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Forced, so every task is canceled and its receiver unregistered, whether or not it was
        // marked cancelable.
        cleanUpCancelableTasksLocked(true);
    }

    /**
     * The {@code TaskResultReceiver} class receives the result broadcasts of a task.
     */
    private class TaskResultReceiver extends BroadcastReceiver {
        private final Class asyncTaskClass;
        private final String onMoreDataAction;
        private final String actionOnSuccess;

        /**
         * Counts consecutive success-action broadcasts and is reset to 0 by each data broadcast.
         * The third in a row ends the task.
         */
        private int retryCount;

        TaskResultReceiver(Class asyncTaskClass, String onMoreDataAction, String actionOnSuccess) {
            super();
            this.actionOnSuccess = actionOnSuccess;
            this.onMoreDataAction = onMoreDataAction;
            this.asyncTaskClass = asyncTaskClass;
            this.retryCount = 0;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            synchronized (AsyncTaskExecutorService.this) {
                // Any broadcast ends the current run, so the entry is removed before deciding
                // whether to start another instance.
                getExecutingTasks().remove(asyncTaskClass);
                TaskRecord taskRecord = (TaskRecord) getScheduledTasks().get(asyncTaskClass);
                if (taskRecord != null) {
                    TaskListener callback = TaskRecord.getListener(taskRecord);
                    if (callback != null) {
                        boolean onMoreDataReq = false;
                        boolean retry = true;

                        // The filter admits only these two actions. If both action strings are
                        // equal, this branch wins.
                        if (action.equals(actionOnSuccess)) {
                            retry = callback.shouldRetry(TaskRecord.getTag(taskRecord), intent);
                            retryCount++;
                        } else if (action.equals(onMoreDataAction)) {
                            // A data broadcast without the NoMoreData extra throws, so every task
                            // must set it.
                            if (intent.hasExtra("NoMoreData")) {
                                retryCount = 0;
                                onMoreDataReq = intent.getBooleanExtra("NoMoreData", false);
                                Serializable serializable = intent.getSerializableExtra("ResultSet");
                                int numResults = callback.accumulateResult(TaskRecord.getTag(taskRecord), serializable, intent, onMoreDataReq);
                                // Example: progress 0 and a page of 20 results gives 20, which the
                                // next instance receives through setProgress.
                                TaskRecord.setProgress(taskRecord, TaskRecord.getProgress(taskRecord) + numResults);
                            } else {
                                throw new IllegalStateException(" AsyncTask [" + asyncTaskClass + "] should have a boolean extra NO_MORE_DATA set in the intent");
                            }
                        }

                        // Ends the task when the listener declines a retry, or on the third
                        // success broadcast in a row even if a retry was asked for.
                        boolean cancelTask = !retry || retryCount >= 3;
                        if (onMoreDataReq || cancelTask) {
                            // The listener gets onTaskCanceled only when the task is abandoned,
                            // not when NoMoreData reports the data is complete.
                            cleanUpLocked(asyncTaskClass, cancelTask);
                        } else {
                            // Starts a fresh instance of the same class with the same record, used
                            // both for retries and for fetching the next page.
                            startExecutionLocked(asyncTaskClass, taskRecord);
                        }
                    }
                }
            }
        }
    }


    /**
     * Cancels the executing task of the given class, if there's any.
     *
     * @param asyncTaskClass - Task Class
     * @return - true if a task was executing.
     */
    private boolean cancelExecution(Class asyncTaskClass) {
        // Removing first means a later broadcast or isExecuting call no longer sees this instance.
        Object asyncTask = getExecutingTasks().remove(asyncTaskClass);
        if (asyncTask instanceof PriorityAsyncTask) {
            PriorityAsyncTask asyncTaskEx = (PriorityAsyncTask) asyncTask;
            PriorityAsyncTask.Status status = asyncTaskEx.getStatus2();

            // Only a task that has not finished is canceled; a finished one is just dropped.
            if (status != PriorityAsyncTask.Status.FINISHED) {
                asyncTaskEx.cancel2(true);
            }
        }
        return asyncTask != null;
    }

    /**
     * Cleans up all cancelable tasks, or all tasks when forced.
     *
     * @param forceCancel - true to clean up every task
     */
    private void cleanUpCancelableTasksLocked(boolean forceCancel) {
        Collection tasks = getScheduledTasks().values();
        // The ConcurrentHashMap iterator stays valid while cleanUpLocked removes entries from the
        // same map.
        for (Iterator itr = tasks.iterator(); itr.hasNext(); ) {
            TaskRecord taskRecord = (TaskRecord) itr.next();
            if (TaskRecord.isCancelable(taskRecord) || forceCancel) {
                cleanUpLocked(TaskRecord.getTaskClass(taskRecord), true);
            }
        }
    }

    /**
     * Removes the task from the {@code scheduledTasks} and cancels its execution.
     *
     * @param asyncTaskClass - task class
     * @param canceled       - whether the listener is told that the task was canceled
     * @return - true if a task was executing
     */
    private boolean cleanUpLocked(Class asyncTaskClass, boolean canceled) {
        // Unregistering the receiver stops further broadcasts for this record from restarting it.
        TaskRecord taskRecord = (TaskRecord) getScheduledTasks().remove(asyncTaskClass);
        if (taskRecord != null) {
            if (TaskRecord.getReceiver(taskRecord) != null) {
                broadcastManager.unregisterReceiver(TaskRecord.getReceiver(taskRecord));
            }

            if (canceled && TaskRecord.getListener(taskRecord) != null) {
                TaskRecord.getListener(taskRecord).onTaskCanceled(TaskRecord.getTag(taskRecord));
            }
        }
        // Runs even when no record existed, so a stray executing instance is still canceled.
        return cancelExecution(asyncTaskClass);
    }

    /**
     * Registers a result receiver for the task actions and creates a new {@code TaskRecord}.
     *
     * @param asyncTaskClass     the task class.
     * @param progress           the initial progress.
     * @param priority           the priority of the task.
     * @param onMoreDataAction   the on more data action.
     * @param actionOnSuccess    the action on success.
     * @param attachment         the attachment.
     * @param actionSubject      task tag
     * @param callback           CallBack listener
     * @param inputData          the input data of the task
     * @param cancelPriorityTask - whether the task can be canceled by other tasks
     * @return - Task details
     */
    private TaskRecord newTaskRecord(Class asyncTaskClass,
                                     int progress, int priority, String onMoreDataAction, String actionOnSuccess,
                                     Object attachment, String actionSubject, TaskListener callback, Object inputData,
                                     boolean cancelPriorityTask) {
        // Each record gets its own receiver, registered for exactly its two actions.
        Object receiver = null;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(onMoreDataAction);
        intentFilter.addAction(actionOnSuccess);
        receiver = new TaskResultReceiver(asyncTaskClass, onMoreDataAction, actionOnSuccess);
        broadcastManager.registerReceiver((BroadcastReceiver) receiver, intentFilter);


        return new TaskRecord(
                asyncTaskClass, progress, priority, onMoreDataAction, actionOnSuccess, attachment, actionSubject, callback,
                (TaskResultReceiver) receiver, inputData, cancelPriorityTask);
    }

    /**
     * Start Executing the Task.
     *
     * @param asyncTaskClass the task class
     * @param taskRecord     task task record.
     */
    private void startExecutionLocked(Class asyncTaskClass, TaskRecord taskRecord) {
        try {
            // newInstance needs a public no-argument constructor. The class must also implement
            // ResultListener and extend PriorityAsyncTask, or a ClassCastException is thrown.
            ResultListener asyncTask = (ResultListener) asyncTaskClass.newInstance();

            // Every value from the record is set before execute is called, so the task never runs
            // with missing inputs.
            asyncTask.setPageLimit(TaskRecord.getPriority(taskRecord));
            asyncTask.setProgress(TaskRecord.getProgress(taskRecord));
            asyncTask.onDataReceived(TaskRecord.getArgument(taskRecord));
            asyncTask.setLoader(broadcastManager);
            asyncTask.showError(TaskRecord.getFirstAction(taskRecord));
            asyncTask.setFailureAction(TaskRecord.getSecondAction(taskRecord));
            asyncTask.showData(TaskRecord.getExtra(taskRecord));
            ((PriorityAsyncTask) asyncTask).execute(new Void[0]);
            // Recorded after execute so that isExecuting and cancelExecution can find this
            // instance.
            getExecutingTasks().put(asyncTaskClass, asyncTask);

        } catch (InstantiationException e) {
            // The checked reflection exceptions are rethrown unchecked with the class name.
            throw new RuntimeException("InstantiationException while creating instance of [" + asyncTaskClass + "]", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException while creating instance of [" + asyncTaskClass + "]", e);
        }
    }

    /**
     * Checks that the class is a public, static and non abstract PriorityAsyncTask.
     *
     * @param asyncTaskClass - Task Class
     */
    private void validateTaskClass(Class asyncTaskClass) {
        // Only member classes must be static; a top-level class never has the static modifier and
        // passes. The checks run in order, so the first failing rule sets the message.
        int modifiers = asyncTaskClass.getModifiers();
        if (!PriorityAsyncTask.class.isAssignableFrom(asyncTaskClass)) {
            throw new IllegalStateException("Class [" + asyncTaskClass + "] isn't an extension"
                    + "of PriorityAsyncTask");
        }
        if (asyncTaskClass.isMemberClass() && !Modifier.isStatic(modifiers)) {
            throw new IllegalStateException("Class [" + asyncTaskClass + "] isn't static."
                    + "Static ensures that an instance of the class doesn't hold reference"
                    + "to containing class object");
        }
        if (Modifier.isAbstract(modifiers)) {
            throw new IllegalStateException("Class [" + asyncTaskClass + "] is abstract."
                    + "Instance of abstract class can't be created");
        }
        if (!Modifier.isPublic(modifiers)) {
            throw new IllegalStateException("Class [" + asyncTaskClass + "] isn't public."
                    + "Instance of non public class can't be created");
        }
    }

    private Map getScheduledTasks() {
        return scheduledTasks;
    }

    private Map getExecutingTasks() {
        return executingTasks;
    }

    /**
     * Every client gets the same in-process binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
