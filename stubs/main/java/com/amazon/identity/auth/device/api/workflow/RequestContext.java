package com.amazon.identity.auth.device.api.workflow;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Login with Amazon's RequestContext: where the answer of a sign-in started from a
 * screen is delivered. Answers go to the registered listeners on the main thread, as the SDK
 * does when the screen comes back from the sign-in page.
 */
public class RequestContext {

    private final Context context;
    private final List<AuthorizeListener> listeners = new ArrayList<>();
    private final List<Runnable> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private RequestContext(Context context) {
        this.context = context;
    }

    public static RequestContext create(Context context) {
        return new RequestContext(context);
    }

    public static RequestContext create(Fragment fragment) {
        return new RequestContext(fragment.getContext());
    }

    public Context getContext() {
        return context;
    }

    public synchronized void registerListener(AuthorizeListener listener) {
        listeners.add(listener);
    }

    /** Hands any waiting answer to the listeners. */
    public void onResume() {
        List<Runnable> ready;
        synchronized (this) {
            ready = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable delivery : ready) {
            delivery.run();
        }
    }

    public synchronized List<AuthorizeListener> getListeners() {
        return new ArrayList<>(listeners);
    }

    /** Queues an answer and delivers it on the main thread. */
    public void deliver(Runnable delivery) {
        synchronized (this) {
            pending.add(delivery);
        }
        handler.post(this::onResume);
    }
}
