/*
 * Shows an account status screen in one of two variants, chosen by the is_account_expired
 * argument: an expired-account notice, or a subscription notice whose message includes the current
 * access token. onAttach obtains the LocalBroadcastManager, onCreate reads the argument,
 * onCreateView sets up the action bar and inflates the layout, and onViewCreated fills in the
 * texts and wires both buttons. The primary button opens the billing page, starts a login refresh
 * on a plain thread and broadcasts launch_fragment. The secondary button either runs
 * SubscriptionCheckTask, which refreshes the login and broadcasts launch_fragment on success, or
 * broadcasts authorize_success straight away.
 */
package brivalor.login;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BrivalorAccountExpiredFragment extends Fragment {

    /**
     * Defaults to false when there are no arguments or the key is absent, which selects the
     * subscription variant of the screen.
     */
    private boolean accountExpired;
    /**
     * Set in onAttach, before any view exists, so the click listeners and
     * SubscriptionCheckTask.handleResult can always send through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Kept as fields so that either listener can disable both buttons, not only the one that was
     * tapped.
     */
    private Button primaryButton, secondaryButton;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupButtons works through getView(), which returns a view only after onCreateView has
        // returned, so the call has to come from here rather than from onCreate.
        setupButtons();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // This is the same key the login tasks in this package put on their
            // account_expired_warning intents. They set it to true only for BRIVALOR_EXPIRED, so a
            // trial account shows the subscription variant.
            accountExpired = getArguments().getBoolean("com.solrovia.garrabex.brivalor.is_account_expired", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Update app compat action bar
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            supportActionBar.setTitle(getString(StringResourceIds.appName));
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            // Resolves the theme's homeAsUpIndicator attribute to a resource id, so the up arrow
            // follows the current theme.
            supportActionBar.setHomeAsUpIndicator(ApplicationSingleton.resolveThemeResourceId(inflater.getContext(), android.R.attr.homeAsUpIndicator));
        }
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(ResourceIdsSetOne.accountExpiredLayout, container, false);
    }

    private void setupButtons() {
        final View rootView = getView();
        if (rootView != null) {
            TextView title = rootView.findViewById(ViewIds.titleText);
            TextView message = rootView.findViewById(ViewIds.messageText);
            primaryButton = rootView.findViewById(ViewIds.primaryButton);
            secondaryButton = rootView.findViewById(ViewIds.secondaryButton);

            // accountExpired only changes the heading, body and secondary label here. The
            // secondary listener checks it again when tapped.
            if (accountExpired) {
                title.setText(getString(StringResourceIds.expiredHeading));
                message.setText(getString(StringResourceIds.expiredBody));
                secondaryButton.setText(getString(StringResourceIds.expiredButtonLabel));
            } else {
                title.setText(getString(StringResourceIds.subscriptionHeading));
                // The access token is put into the format string's placeholder at the moment the
                // view is built. It is not updated if the token changes later.
                message.setText(String.format(getString(StringResourceIds.subscriptionBodyFormat), BrivalorManager.getInstance().getAccessToken()));
                secondaryButton.setText(getString(StringResourceIds.subscriptionButtonLabel));
            }
            // When GarraBex is disabled, neither button gets a listener.
            if (!ApplicationSingleton.isGarraBexDisabled()) {
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disable primary and secondary button to prevent more presses
                        primaryButton.setEnabled(false);
                        // Nothing in this listener turns the buttons back on. The only code in
                        // this class that re-enables them is SubscriptionCheckTask.handleResult.
                        secondaryButton.setEnabled(false);

                        // Open the BRIVALOR billing page.
                        Uri url = Uri.parse("https://ssl.brivalor.com/billing.php");
                        ApplicationSingleton.openUri(getActivity(), url);

                        // Refresh the login on a background thread and send local broadcast to launch the fragment.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The refresh runs off the UI thread. Any BrivaLorException is ignored.
                                    BrivalorManager.getInstance().refreshLogin();
                                } catch (BrivaLorException e) {
                                    // Do nothing
                                }
                            }
                        }).start();
                        // This is sent right away without waiting for the refresh, so the launch can
                        // happen before the session has stopped.
                        Intent launchIntent = new Intent("com.solrovia.garrabex.brivalor.launch_fragment");
                        // Sent through the same local broadcast manager, so only receivers
                        // registered within this app process get it.
                        broadcaster.sendBroadcast(launchIntent);
                    }
                });
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Evaluated when tapped, but accountExpired is set only in onCreate, so it
                        // matches the variant that setupButtons displayed.
                        if (accountExpired) {
                            // While this task is running disable buttons to prevent additional requests.
                            primaryButton.setEnabled(false);
                            secondaryButton.setEnabled(false);
                            // doInBackground calls checkSubscription, and the returned ErrorCode
                            // reaches handleResult through onPostExecute.
                            new SubscriptionCheckTask().execute(new Void[0]);
                        } else {
                            // Use local broadcast manager to send the authorize success Intent to the caller.
                            Intent intent = new Intent("com.solrovia.garrabex.brivalor.authorize_success");
                            broadcaster.sendBroadcast(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Background task that stops the current BRIVALOR session if one is active.
     */
    private class SubscriptionCheckTask extends MediumPriorityAsyncTask<Void, Void, ErrorCode> {
        @Override
        protected void onPostExecute(ErrorCode errorCode) {
            handleResult(errorCode);
        }

        protected ErrorCode checkSubscription(Void... params) {
            // Starts as SUCCESS, so a logged-out user or a refresh without an exception both count
            // as success.
            ErrorCode errorCode = ErrorCode.SUCCESS;
            try {
                // When no one is logged in there is nothing to refresh, and the result is SUCCESS.
                if (BrivalorManager.getInstance().isLoggedIn()) {
                    BrivalorManager.getInstance().refreshLogin();
                }
            } catch (BrivaLorException brivalorException) {
                // Simply return the error code
                brivalorException.printStackTrace();
                // The exception's own error enum is returned, so the toast in handleResult shows
                // the specific failure rather than a generic one.
                errorCode = brivalorException.getErrorEnum();
            }
            return errorCode;
        }

        protected void handleResult(ErrorCode errorCode) {
            // On success this sends the same launch_fragment action as the primary button.
            if (errorCode == ErrorCode.SUCCESS) {
                Intent launchIntent = new Intent();
                launchIntent.setAction("com.solrovia.garrabex.brivalor.launch_fragment");
                broadcaster.sendBroadcast(launchIntent);
            } else {
                // On failure the error code's string form is shown as a long toast and no
                // broadcast is sent.
                Toast toast = Toast.makeText(getActivity(), errorCode.toString(), Toast.LENGTH_LONG);
                toast.show();
            }
            // Enable primary and secondary button again
            if (getView() != null) {
                getView().findViewById(ViewIds.primaryButton).setEnabled(true);
                getView().findViewById(ViewIds.secondaryButton).setEnabled(true);
            }
        }

        @Override
        protected ErrorCode doInBackground(Void... params) {
            return checkSubscription(params);
        }
    }
}
