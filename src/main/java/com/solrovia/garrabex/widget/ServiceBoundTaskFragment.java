package com.solrovia.garrabex.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Modifier;

import app.ui.MediaListFragment;
import app.ui.ResultListener;

/**
 * <p>
 *     Abstract class to present user data with facility to start task using service.
 * </p>
 *
 * <p>
 *     The fragment binds to {@link AsyncTaskExecutorService} when its content view is created
 *     and unbinds from it in {@link #onDestroy()} if it is bound.
 * </p>
 */
@SuppressWarnings("unchecked")
public abstract class ServiceBoundTaskFragment extends MediaListFragment {
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. While it is null,
     * starting and cancelling tasks do nothing and isTaskRunning reports false.
     */
    private AsyncTaskExecutorService.LocalBinder binder = null;
    private boolean bound = false;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the bound service returns its LocalBinder; any other binder type
            // throws ClassCastException here.
            binder = ((AsyncTaskExecutorService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The connection object stays bound after a disconnect, so the service can reconnect
            // and set the binder again.
            binder = null;
        }
    };

    @Override
    protected final PriorityAsyncTask createBackgroundTask(int loadingMessageId, int retryButtonId) {
        // newInstance needs a public no-argument constructor; the class is checked in onCreate before
        // any task is created here.
        Class runningClass = getTaskClass();
        try {
            ResultListener result = (ResultListener) runningClass.newInstance();
            result.setProgress(loadingMessageId);
            result.setPageLimit(retryButtonId);
            result.onDataReceived(getTaskParam());
            result.setLoader(getLocalBroadcastManager());
            result.showError(getResultAction());
            result.setFailureAction(getStartAction());
            result.showData(getTaskData());
            // The new instance must be both a ResultListener and a PriorityAsyncTask, otherwise
            // one of the casts throws ClassCastException.
            return (PriorityAsyncTask) result;
        } catch (java.lang.InstantiationException e) {
            // The reflective failures are rethrown unchecked, so a misconfigured task class
            // crashes instead of silently producing no task.
            throw new RuntimeException("InstantiationException while creating " +
                    "instance of [" + runningClass + "]", e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("IllegalAccessException while creating " +
                    "instance of [" + runningClass + "]", e);
        }
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle data) {
        // Bind to the task executor service; the binder is kept once connected
        bound = context.bindService(new Intent(context, AsyncTaskExecutorService.class), connection, Context.BIND_AUTO_CREATE);
        return super.createContentView(context, parent, data);
    }

    private void validateTaskClass(Class klass) {
        int modifier = klass.getModifiers();
        if(!PriorityAsyncTask.class.isAssignableFrom(klass)) {
            throw new IllegalStateException("Class [" + klass + "] isn't an extension" +
                    "of PriorityAsyncTask");
        }

        // A non-static member class has no no-argument constructor for newInstance, because it
        // needs an enclosing instance.
        if(klass.isMemberClass() && !Modifier.isStatic(modifier)) {
            throw new IllegalStateException("Class [" + klass + "] isn't static." +
                    "Static ensures that an instance of the class doesn't hold reference" +
                    "to containing class object");
        }

        if(Modifier.isAbstract(modifier)) {
            throw new IllegalStateException("Class [" + klass + "] is abstract." +
                    "Instance of abstract class can't be created");
        }

        if(!Modifier.isPublic(modifier)) {
            throw new IllegalStateException("Class [" + klass + "] isn't public." +
                    "Instance of non public class can't be created");
        }
    }

    @Override
    public void onCreate(Bundle data){
        super.onCreate(data);
        // Checked in onCreate so a bad task class fails at setup rather than on the first load.
        Class klass = getTaskClass();
        // Check that an instance of the task class can be created
        validateTaskClass(klass);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds whenever the bind succeeded, even if the service was disconnected since.
        if(bound) {
            bound = false;
            getThemedContext().unbindService(connection);
        }
    }

    /**
     * <p>
     *   Returns the {@link java.lang.Class} that is instantiated with
     *   {@link java.lang.Class#newInstance()} to create the task, and whose tasks are
     *   started, queried and cancelled through the service.
     * </p>
     *
     *<p>
     *    The class must:
     *    <ul>
     *       <li>extend {@link PriorityAsyncTask} and be a {@link ResultListener};</li>
     *       <li>be declared public;</li>
     *       <li>be declared static, so that an instance doesn't hold a reference to the enclosing class;</li>
     *       <li>not be abstract.</li>
     *    </ul>
     *</p>
     */
    protected abstract Class getTaskClass();

    /**
     * @return Key passed to the service when the task is started.
     */
    protected abstract String getTaskKey();

    /**
     * @return Additional data passed to the task and to the service.
     */
    protected abstract Object getTaskData();

    /**
     * @return Listener passed to the service when the task is started.
     */
    protected abstract AsyncTaskExecutorService.TaskListener getTaskListener();

    /**
     * @return Input object passed to the task.
     */
    protected abstract Object getTaskParam();

    protected boolean shouldRetainTask() {
        return true;
    }

    protected boolean shouldCancelOnDestroy() {
        return true;
    }


    /**
     * <p>
     *     Starts the task through the bound service, if the service is connected.
     * </p>
     * <p>
     *     Whether a task of the task class is executing can be queried with
     *     {@link #isTaskRunning()}.
     * </p>
     */
    protected final void startTask(int progressId, int retryId) {
        if(binder != null) {
            // Does nothing while unbound. The request is not queued, so a call made before the
            // connection completes is dropped.
            binder.executeTask(getTaskClass(), progressId, retryId,
                getResultAction(), getStartAction(), getTaskParam(), getTaskKey(),
                getTaskListener(), getTaskData(), shouldCancelOnDestroy(), shouldRetainTask());
        }
    }

    protected final boolean isTaskRunning() {
        // Returns false both when no task of the class runs and when the service isn't connected.
        return binder != null? binder.isExecuting(getTaskClass()): false;
    }

    /**
     * Cancels the task of the task class in the bound service, if the service is connected.
     */
    protected final void cancelTask() {
        if(binder != null) {
            binder.cancelTask(getTaskClass());
        }
    }
}
