/*
 * Runs an Amazon sign-in step when the fragment's view is first created and reports the outcome
 * only through local broadcasts: login_success carrying the fragment's arguments, or login_fail. A
 * static LoginTask calls release on the AmazonManager singleton off the main thread, then
 * registers a callback whose handlers broadcast the outcome. The static savedArguments and
 * loginRequested fields are shared by every instance and by the task, because the task holds no
 * reference to the fragment. On a resume after the task has finished, a 15 second timer and a
 * readiness check can also broadcast login_fail.
 */
package amazonlogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.MediumPriorityAsyncTask;

import com.amazon.identity.auth.device.AuthError;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.amazon.AmazonAuthCallback;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/** The fragment supporting Amazon Login. */
public class AmazonLoginFragment extends Fragment {
    /**
     * Set in onAttach, which the fragment lifecycle runs before onViewCreated starts the task, so
     * the task is constructed with this value already assigned.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so the callback inside the static LoginTask can copy these arguments into its
     * broadcasts; a new task overwrites it only when the fragment has arguments, so earlier
     * arguments otherwise remain.
     */
    private static Bundle savedArguments;
    private LoginTask loginTask;
    private View rootView;
    private CountDownTimer loginTimer;
    /**
     * Static and shared with LoginTask: true from callback registration until any callback fires,
     * and onResume skips its immediate not-ready failure while it is true.
     */
    private static boolean loginRequested = false;

    private void startLogin() {
        startLoginTask();
    }

    /**
     * Creates and starts the {@link LoginTask}
     */
    private void startLoginTask() {
        if (getArguments() != null) {
            savedArguments = getArguments();
        }
        loginTask = new LoginTask(broadcastManager, AmazonManager.getInstance());
        loginTask.execute(new Void[0]);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only once the task has finished does a resume start a timer: 15 * 1000 = 15000 ms with a
        // 1000 ms interval, so playback is polled roughly 15 times before onFinish.
        if (loginTask != null && loginTask.getStatus2() == PriorityAsyncTask.Status.FINISHED) {
            loginTimer = new CountDownTimer(15 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (AmazonManager.getInstance().isPlaybackActive()) {
                        // Cancelling once playback is active stops the countdown, so onFinish does
                        // not run and no failure is sent.
                        cancel();
                    }
                }

                @Override
                public void onFinish() {
                    // If playback never became active within the window, login_fail is sent with
                    // no extras and no error code.
                    if (!AmazonManager.getInstance().isPlaybackActive()) {
                        Intent loginFailIntent = new Intent();
                        loginFailIntent.setAction("com.solrovia.garrabex.amazon.login_fail");
                        broadcastManager.sendBroadcast(loginFailIntent);
                    }
                }
            };
            loginTimer.start();
        }

        // Independent of the timer: with the task finished, the manager not ready and no callback
        // pending, failure is broadcast at once, so both this check and the timer can send
        // login_fail after the same resume.
        if (loginTask != null && loginTask.getStatus2() == PriorityAsyncTask.Status.FINISHED
                && !AmazonManager.getInstance().isReady() && !loginRequested) {
            Intent loginFailIntent = new Intent();
            loginFailIntent.setAction("com.solrovia.garrabex.amazon.login_fail");
            broadcastManager.sendBroadcast(loginFailIntent);
        }
    }

    @Override
    public void onPause() {
        // Cancelled and dropped on pause so no failure broadcast fires while the fragment is not
        // resumed; onResume builds a fresh timer.
        if (loginTimer != null) {
            loginTimer.cancel();
            loginTimer = null;
        }
        super.onPause();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A null saved state means first creation rather than restoration, so a restored view does
        // not start a second login.
        if (savedInstanceState == null) {
            startLogin();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Retaining the instance across configuration changes keeps loginTask, loginTimer and
        // rootView on the same object.
        setRetainInstance(true);
        // The view is inflated once per instance and then reused. If getActivity() is null on the first
        // call, nothing is inflated and null is returned.
        if (getActivity() != null && rootView == null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(StringResourceIds.amazon_login_title);
                actionBar.setDisplayHomeAsUpEnabled(false);
            }
            // Wrapping the inflater's context in the Amazon login theme makes the layout inflate
            // with that theme whatever the host activity's theme is.
            LayoutInflater themedInflater = (LayoutInflater) new ContextThemeWrapper(inflater.getContext(),
                    ResourceIdsSetSeven.amazon_login_theme).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = themedInflater.inflate(ResourceIdsSetOne.amazon_login_fragment, container, false);
        }
        return rootView;
    }

    /**
     * Background task to initialize the Amazon Manager and handle authentication.
     */
    private static class LoginTask extends MediumPriorityAsyncTask {

        /**
         * Captured at construction so the static task reaches the broadcaster and the SDK without
         * referencing the fragment.
         */
        private final LocalBroadcastManager broadcaster;
        private final AmazonManager amazonSdk;

        LoginTask(LocalBroadcastManager broadcaster, AmazonManager amazonSdk) {
            this.broadcaster = broadcaster;
            this.amazonSdk = amazonSdk;
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((AmazonResult) result);
        }

        /**
         * Calls the Amazon manager in the background.
         *
         * @param params
         *            (not used)
         * @return
         *        Always {@link AmazonResult#SUCCESS}.
         */
        protected AmazonResult authenticate(Void... params) {
            AmazonResult result;
            amazonSdk.release();
            result = AmazonResult.SUCCESS;
            return result;
        }

        /**
         * Listener to handle authorization events when Amazon is doing the authentication.
         */
        private final AmazonAuthCallback authListener = new AmazonAuthCallback() {

            // Success pauses the manager and is the only path that broadcasts login_success,
            // carrying the arguments saved when the task started.
            @Override
            public void onSuccess(Bundle bundle) {
                // Cleared before broadcasting, so onResume no longer treats a login as pending.
                loginRequested = false;
                AmazonManager.getInstance().setPaused(true);
                Intent loginSuccessIntent = new Intent();
                if (savedArguments != null) {
                    loginSuccessIntent.putExtras(savedArguments);
                }
                loginSuccessIntent.setAction("com.solrovia.garrabex.amazon.login_success");
                broadcaster.sendBroadcast(loginSuccessIntent);
            }

            @Override
            public void onError(AuthError authError) {
                // An error unpauses the manager and always reports the invalid-credential code,
                // whatever the AuthError holds.
                AmazonManager.getInstance().setPaused(false);
                Intent loginFailIntent = new Intent();
                loginRequested = false;
                if (savedArguments != null) {
                    loginFailIntent.putExtras(savedArguments);
                }
                loginFailIntent.setAction("com.solrovia.garrabex.amazon.login_fail");
                loginFailIntent.putExtra("com.solrovia.garrabex.amazon.extra.login_fail_error_code", AmazonResult.
                        GARRABEX_AMAZON_INVALID_CREDENTIAL);
                broadcaster.sendBroadcast(loginFailIntent);
            }

            @Override
            public void onComplete(Bundle bundle) {
                // Completion is handled like an error: it unpauses the manager and broadcasts
                // login_fail with the invalid-credential code.
                AmazonManager.getInstance().setPaused(false);
                loginRequested = false;
                Intent loginCompleteIntent = new Intent();
                if (savedArguments != null) {
                    loginCompleteIntent.putExtras(savedArguments);
                }
                loginCompleteIntent.setAction("com.solrovia.garrabex.amazon.login_fail");
                loginCompleteIntent.putExtra("com.solrovia.garrabex.amazon.extra.login_fail_error_code", AmazonResult.
                        GARRABEX_AMAZON_INVALID_CREDENTIAL);
                broadcaster.sendBroadcast(loginCompleteIntent);
            }
        };

        /**
         * Handles the result of the background call.
         * @param result
         *        The result of the call.
         */
        protected void handleResult(AmazonResult result) {
            super.onCancelled(result);
            // Because authenticate only returns SUCCESS, this branch registers the callback; the
            // other branch forwards a non-success result itself as the error code.
            if (result == AmazonResult.SUCCESS) {
                // Set before the callback is registered, so onResume's not-ready check does not send
                // login_fail while authentication is pending.
                loginRequested = true;
                amazonSdk.addAuthCallback(authListener);
            } else {
                loginRequested = false;
                Intent loginFailIntent = new Intent();
                loginFailIntent.setAction("com.solrovia.garrabex.amazon.login_fail");
                loginFailIntent.putExtra("com.solrovia.garrabex.amazon.extra.login_fail_error_code", result);
                broadcaster.sendBroadcast(loginFailIntent);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast relies on the task being executed with a Void array, as startLoginTask
            // does.
            return authenticate((Void[]) params);
        }

    }
}
