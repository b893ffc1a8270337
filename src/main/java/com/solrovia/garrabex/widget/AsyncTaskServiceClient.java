package com.solrovia.garrabex.widget;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.solrovia.garrabex.ApplicationSingleton;

import java.io.Serializable;

/**
 * This class provides a simplified interface for binding and executing tasks with the {@link AsyncTaskExecutorService}.
 * The ServiceConnection can be utilized by a class via {@link #bindService} and {@link #unbindService()}. Once created
 * and the class properly connects to the service, {@link #executeTask} may be used to start a task.
 *
 */
public class AsyncTaskServiceClient implements Serializable {

	private final Context context;
	private ServiceConnection serviceConnection;
	private AsyncTaskExecutorService.LocalBinder binder;

	public AsyncTaskServiceClient() {
		context = ApplicationSingleton.getInstance().getAppContext();

		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				new StringBuilder().append("Connected to Downloader service [").append(className).append("]");
				// We have bound to the service, cast the IBinder and keep the binder it provides
				binder = ((AsyncTaskExecutorService.LocalBinder) service).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				new StringBuilder().append("Disconnected from Downloader service [").append(className).append("]");
				binder = null;
			}
		};
	}

	public void bindService() {
		final Intent bindIntent = new Intent(context, AsyncTaskExecutorService.class);
		// BIND_AUTO_CREATE starts the service if needed. The binder arrives later, through
		// onServiceConnected.
		context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Without a stored binder, as right after bindService or after a disconnect, the task is
	 * dropped silently. Offset and limit move behind callingClass in the binder call.
	 */
	public final void executeTask(int offset, int limit, Class callingClass, String resultAction, String startAction, Object extra, String dataKey, AsyncTaskExecutorService.TaskListener listener, Object subClass, boolean isPriorityRequest, boolean checkAddresses) {
		if(binder != null) {
			binder.executeTask(callingClass, offset, limit, resultAction, startAction, extra, dataKey, listener, subClass, isPriorityRequest, checkAddresses);
		}
	}

	public final void cancelTask(Class callingClass) {
		// A missing binder or null class makes this a no-op.
		if(binder != null && callingClass !=null) {
			binder.cancelTask(callingClass);
		}
	}

	public void unbindService() {
		// Unbind from the service. This signals to the system that this client is no longer using
		// the service. When no clients are bound to the service, it will be automatically stopped
		context.unbindService(serviceConnection);
		binder = null;
	}
}
