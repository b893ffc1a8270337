/*
 * Shows a login web page in a WebView and hands the authorization code it redirects to back to the
 * app through local broadcasts. On a fresh view, onCreateView starts AuthUrlTask, which gets the
 * URL from PandoraApi and broadcasts a success or failure action. mAuthReceiver is registered in
 * onCreateView and unregistered in onDestroyView; it loads that URL or asks for an error dialog.
 * The WebViewClient catches navigation to URLs with the redirect prefix, extracts the code and
 * broadcasts it with mLaunchedExternally. The instance is retained, so the root view is built once
 * and reattached, and WebView history travels through the saved-state bundle.
 */
package pandora.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.pandora.ui.PandoraDialogFragment;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;

import app.pandora.MediumPriorityTask;
import app.pandora.PandoraStatus;
import app.ui.Toggleable;

import util.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.security.NoSuchAlgorithmException;

/**
 * <p>
 * A {@link Fragment} that displays the Pandora web login.
 * </p>
 */
public class PandoraAuthFragment extends Fragment implements Toggleable {
    // Views
    private WebView mWebView;
    private ProgressBar mProgressBar;
    /**
     * Kept across view recreations because the instance is retained; onCreateView detaches it from
     * its old parent before reusing it.
     */
    private View mRootView;

    // States
    private boolean mLaunchedExternally;
    /**
     * Set in onAttach, so it exists before onCreateView registers the receiver and starts
     * AuthUrlTask with it.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Reset to false on each setUpViews call and set to true when a redirect carrying the code is
     * intercepted.
     */
    private boolean mAuthCodeReceived;

    /**
     * Returns the theme resource id that onCreateView wraps the inflater's context with, not a
     * layout id.
     */
    private int getLayoutResId() {
        return ResourceIdsSetSeven.pandoraAuthTheme;
    }

    /**
     * Binds mWebView and mProgressBar from mRootView, so it must run before setUpWebViewClient and
     * restoreState, which both use mWebView.
     */
    private void setUpViews(LayoutInflater inflater) {
        // Update the toolbar.
        if (getActivity() != null) {
            // The host is cast to AppCompatActivity, so the fragment must be hosted by one.
            ActionBar supportActionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (supportActionBar != null) {
                supportActionBar.setTitle("");
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                int homeAsUpIndicator = ApplicationSingleton.resolveThemeResourceId(getActivity(), AttrIds2.homeAsUpIndicator);
                supportActionBar.setHomeAsUpIndicator(homeAsUpIndicator);
                supportActionBar.setStackedBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(inflater.getContext(), android.R.color.transparent)));
            }
        }

        mWebView = mRootView.findViewById(ViewIds.authWebView);
        mProgressBar = mRootView.findViewById(ViewIds.authProgressBar);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mAuthCodeReceived = false;
        // Tint the progress bar.
        Drawable indeterminateDrawable = mProgressBar.getIndeterminateDrawable();
        // The tint goes on the indeterminate drawable, which is the one spinning while the page
        // loads.
        DrawableCompat.setTint(indeterminateDrawable, getResources().getColor(StringIds.authProgressColor));
    }

    /**
     * This method lets the Pandora Web View check for the url with the AUTH token
     * (https://com.?code=AUTHTOKENHERE) before showing it to the user.
     */
    private void setUpWebViewClient() {
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view,url);
                // The spinner is hidden once page content first becomes visible after a
                // navigation.
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs starting with the redirect prefix are intercepted; every other URL
                // goes to the default handling and loads normally.
                if (url.startsWith("https://com.")) {
                    int end = url.indexOf('&');
                    // The code runs from just after the first '=' up to the first '&', or to the
                    // end if there is no '&'; for a redirect URL ending in ?code=abc&state=1 the
                    // extra is abc. With no '=', indexOf gives -1, so the substring starts at
                    // index 0.
                    String extra = url.substring(url.indexOf("=") + 1, end == -1 ? url.length() : end);

                    mAuthCodeReceived = true;

                    // Broadcast the received auth code.
                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.pandora.auth_code_received");
                    intent.putExtra("com.solrovia.garrabex.pandora.extra.preset_login", mLaunchedExternally);
                    intent.putExtra("com.solrovia.garrabex.pandora.extra.auth_code", extra);

                    // Sent only inside this app through LocalBroadcastManager; this fragment does
                    // not receive this action itself.
                    mLocalBroadcastManager.sendBroadcast(intent);
                    // Returning true keeps the WebView from loading the redirect URL.
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mWebView is null after onDestroyView, so history is saved only while the view exists,
        // into the same bundle later passed to restoreState.
        if (mWebView != null) {
            mWebView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retaining the instance across configuration changes keeps mRootView and the other fields
        // alive, which is what lets onCreateView reuse the view.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Get the LocalBroadcastManager.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Defaults to false when there are no arguments or the key is absent; the value is
            // forwarded with the auth-code broadcast.
            mLaunchedExternally = getArguments().getBoolean("com.solrovia.garrabex.extra.login.launched_externally", false);
        }
    }

    /**
     * Treats WebView history as a back stack: returns false after stepping back one page, and true
     * when there is no history or no WebView.
     */
    @Override
    public boolean isToggled() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return false;
        }
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflates only on the first call, through an inflater themed with getLayoutResId; later
        // calls reuse the retained root.
        if (mRootView == null) {
            LayoutInflater themedInflater = (LayoutInflater) new ContextThemeWrapper(inflater.getContext(),
                    getLayoutResId()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mRootView = themedInflater.inflate(ResourceIdsSetOne.pandoraAuthLayout, container, false);
        } else {
            // A reused view can still be attached to the previous container, and adding a view
            // that already has a parent throws, so it is removed first.
            if (mRootView.getParent() != null) {
                ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            }
        }

        // Update the views.
        setUpViews(inflater);

        // Load the web page or restore the views.
        if (savedInstanceState != null) {
            // With saved state the history is restored instead of fetching a new URL, so the
            // progress bar is hidden right away.
            setUpWebViewClient();
            mWebView.restoreState(savedInstanceState);
            // Hide progress bar.
            mProgressBar.setVisibility(View.INVISIBLE);
        } else {
            // On a fresh start the client is installed before the URL arrives, so the first page
            // load already goes through interception.
            setUpWebViewClient();

            // Fetch the login URL.
            AuthUrlTask authUrlTask = new AuthUrlTask(mLocalBroadcastManager);
            // The task reports back only through broadcasts, which mAuthReceiver handles.
            authUrlTask.execute(new Void[0]);
        }

        // Set up the broadcast receiver for auth url.
        // Create the intent filter.
        IntentFilter intentFilter = new IntentFilter();
        // These must match exactly the two actions sent by AuthUrlTask.sendResult.
        intentFilter.addAction("com.solrovia.garrabex.pandora.auth.url.sucess");
        intentFilter.addAction("com.solrovia.garrabex.pandora.auth.url.failed");

        // Register the receiver.
        mLocalBroadcastManager.registerReceiver(mAuthReceiver, intentFilter);

        return mRootView;
    }

    /**
     * Pairs with the registration in onCreateView, so each created view registers the receiver
     * once and each destroyed view removes it.
     */
    @Override
    public void onDestroyView() {
        // Unregister the receiver.
        mLocalBroadcastManager.unregisterReceiver(mAuthReceiver);

        // Release the View.
        if (mWebView != null) {
            // With the reference cleared, isToggled, onSaveInstanceState and the receiver skip the
            // WebView until setUpViews binds it again.
            mWebView = null;
        }

        super.onDestroyView();
    }

    /**
     * This broadcast receiver is passed to the LocalBroadcastManager to process broadcasts related
     * to loading the auth URL.
     */
    private BroadcastReceiver mAuthReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // Broadcasts that arrive while the fragment has no view are dropped.
            if (getView() == null) {
                return;
            }

            switch (action) {
                case "com.solrovia.garrabex.pandora.auth.url.sucess":
                    // Get the URL.
                    String authUrl = intent.getStringExtra("com.solrovia.garrabex.pandora.auth_url");
                    // A null or empty URL is ignored, nothing loads and the progress bar stays
                    // visible.
                    if (StringUtils.isNotEmpty(authUrl) && mWebView != null) {
                        mWebView.loadUrl(authUrl);
                    }
                    break;
                case "com.solrovia.garrabex.pandora.auth.url.failed":
                    // Show an error dialog.
                    if (mLocalBroadcastManager != null && getActivity() != null) {
                        // The error dialog is requested by broadcast with the
                        // AUTHENTICATION_FAILED type instead of being shown from here.
                        Intent pandoraIntent = new Intent("com.solrovia.garrabex.pandora.authentication_failed_dialog_fragment");
                        pandoraIntent.putExtra("com.solrovia.garrabex.pandora.extra.alert_dialog_type", PandoraDialogFragment.AlertDialogType.AUTHENTICATION_FAILED);
                        mLocalBroadcastManager.sendBroadcast(pandoraIntent);
                    }
                    break;
            }
        }
    };

    /**
     * A static nested class holds no reference to the fragment; its only output is broadcasts on
     * the manager passed to the constructor.
     */
    public static class AuthUrlTask extends MediumPriorityTask {
        // Local Data
        String authUrl;

        // Managers.
        private LocalBroadcastManager mLocalBroadcastManager;

        AuthUrlTask(LocalBroadcastManager localBroadcastManager) {
            mLocalBroadcastManager = localBroadcastManager;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are cast to Void[] and not used by fetchAuthUrl.
            return fetchAuthUrl((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            PandoraStatus status = (PandoraStatus) result;

            // Send result.
            sendResult(status);
        }

        /**
         * Get the authorization URL.
         */
        protected PandoraStatus fetchAuthUrl(Void... params) {
            // Success is assumed and becomes UNKNOWN_ERROR only when NoSuchAlgorithmException is
            // thrown; any other exception propagates.
            PandoraStatus status = PandoraStatus.GARRABEX_PANDORA_SUCCESS;

            try {
                // Stored in the field so sendResult can put it in the success broadcast.
                authUrl = PandoraApi.getInstance().getEncryptedToken();
            } catch (NoSuchAlgorithmException e) {
                status = PandoraStatus.UNKNOWN_ERROR;
            }
            return status;
        }

        /**
         * Send the results of the task using the given broadcast manager.
         *
         * @param status The result of the task
         */
        protected void sendResult(PandoraStatus status) {
            // Any other status, including null, sends the failed action with no extras.
            if (status == PandoraStatus.GARRABEX_PANDORA_SUCCESS) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.pandora.auth.url.sucess");
                intent.putExtra("com.solrovia.garrabex.pandora.auth_url", authUrl);
                mLocalBroadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.pandora.auth.url.failed");
                mLocalBroadcastManager.sendBroadcast(intent);
            }
        }
    }
}
