/*
 * Shows a login web page inside a fragment and turns the redirect that ends the login into a local
 * broadcast carrying the auth code. On a fresh view, FetchAuthUrlTask asks TidalApi for the auth
 * URL in the background and broadcasts success or failure. authReceiver, registered in
 * onCreateView, then either loads that URL into the WebView or shows a toast and broadcasts a
 * login-fail action. The local broadcast manager must be set in onAttach before onCreateView and
 * onDestroyView use it, and onDestroyView releases the receiver and the WebView.
 */
package app.tidal.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ConnectionListener;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.Source;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalResult;

import app.ui.Toggleable;
import app.ui.MediumPriorityAsyncTask;

import util.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment for Tidal login.
 */
public class TidalLoginFragment extends Fragment implements Toggleable {
    //region Member Variables
    private WebView webView;
    private ProgressBar progressBar;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Read from the arguments in onCreate, false when absent, and forwarded with the auth code as
     * the preset-login extra.
     */
    private boolean launchedExternally;
    /**
     * Reset to false whenever the views are set up and set to true once the redirect URL is
     * caught.
     */
    private boolean loginSuccess;
    /**
     * Kept across onCreateView calls so the same layout is reused, until onDestroyView sets it to
     * null.
     */
    private View rootView;
    //endregion

    //region Private Methods
    /**
     * Get the Theme to use with the current apk.
     *
     * @return The resource id for the apk theme.
     */
    private int getThemeResId() {
        // The login layout is inflated through a ContextThemeWrapper built with this theme.
        return ConnectionListener.loginTheme;
    }

    /**
     * Initialize the views used in the fragment.
     *
     * @param inflater {@link LayoutInflater}
     *                 LayoutInflater provided in onCreateView()
     */
    private void setupViews(LayoutInflater inflater) {
        // Clears the title, turns on the up button and gives the action bar a transparent
        // background. This is skipped entirely when getActivity() returns null.
        if (getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.resolveAttribute(getActivity(), AttrIds2.upIndicator));
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(inflater.getContext(), android.R.color.transparent)));
            }
        }
        // Looked up inside rootView, so onCreateView must inflate or reuse rootView before calling
        // this.
        webView = rootView.findViewById(com.solrovia.garrabex.ViewIds.webView);
        progressBar = rootView.findViewById(ViewIds.progressBar);
        // JavaScript is turned on for the login pages loaded into this WebView.
        webView.getSettings().setJavaScriptEnabled(true);
        loginSuccess = false;
        // Tints the spinning indicator shown while the first page loads.
        DrawableCompat.setTint(progressBar.getIndeterminateDrawable(), getResources().getColor(StringIds.progressTint));
    }

    /**
     * Setup custom WebViewClient for the {@link WebView}.
     */
    private void setupWebViewClient() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                // Hides the spinner as soon as the first page content becomes visible.
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs that start with this redirect prefix end the login; every other URL
                // loads normally.
                if (url.startsWith("example://redirect.example/tidal/")) {
                    // Takes the text after the first '=' up to the first '&', or to the end when
                    // there is no '&'; for example ".../tidal/?code=abc&state=x" gives "abc".
                    String authToken = url.substring(
                            url.indexOf("=") + 1, url.indexOf('&') == -1 ? url.length() : url.indexOf('&'));

                    new StringBuilder().append("TIDAL --> Redirect URL ==========>>>> ").append(url);
                    new StringBuilder().append("TIDAL --> Login success ==========>>>> CODE = ").append(authToken);
                    loginSuccess = true;

                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.tidal.auth_code_received");
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.preset_login", launchedExternally);
                    intent.putExtra("com.solrovia.garrabex.tidal.extra.auth_code", authToken);
                    // Returning true below stops the WebView from trying to open the redirect URL
                    // itself.
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (webView != null) {
            // Stores the WebView history in the same bundle that onCreateView later receives as
            // savedInstanceState.
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(final View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The fragment instance is kept across configuration changes, so fields such as
        // launchedExternally survive.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onCreateView, onDestroyView and the fetch task all depend on this manager being set here
        // first.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            launchedExternally = getArguments().getBoolean("com.solrovia.garrabex.extra.login.launched_externally", false);
        }
    }

    @Override
    public boolean isToggled() {
        // Back goes through the WebView history first; returning false reports that the step was
        // handled here, and true comes back when the WebView is null or has no history.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return false;
        }
        return true;
    }
    //endregion

    //region Overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is released in onDestroyView. A reused view is detached from its old
        // parent first, because a view can have only one parent.
        if (rootView == null) {
            LayoutInflater localInflater = (LayoutInflater) new ContextThemeWrapper(inflater.getContext(), getThemeResId()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container.
            rootView = localInflater.inflate(ResourceIdsSetOne.tidalLoginLayout, container, false);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // Initialize the UI before any work is done
        setupViews(inflater);

        // On a restore the saved page is reloaded from the bundle, so no new auth URL is fetched
        // and the spinner is hidden at once.
        if (null != savedInstanceState) {
            // Restore the WebView state saved in onSaveInstanceState()
            setupWebViewClient();
            webView.restoreState(savedInstanceState);
            progressBar.setVisibility(View.INVISIBLE);
        } else {
            setupWebViewClient();
            // The result comes back through authReceiver, which is registered just below.
            new FetchAuthUrlTask(localBroadcastManager).execute();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.solrovia.garrabex.tidal.auth.url.sucess");
        filter.addAction("com.solrovia.garrabex.tidal.auth.url.failed");
        // Registered on every onCreateView and paired with the unregister call in onDestroyView.
        localBroadcastManager.registerReceiver(authReceiver, filter);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering here stops the receiver from touching a WebView that is about to be
        // destroyed.
        localBroadcastManager.unregisterReceiver(authReceiver);

        if (null != webView) {
            ViewGroup webViewParent = (ViewGroup) webView.getParent();
            if (webViewParent != null) {
                // The WebView is detached from its parent before destroy so the layout no longer
                // holds it.
                webViewParent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        // Clearing rootView makes the next onCreateView inflate a fresh layout, since the old
        // WebView was destroyed.
        rootView = null;

        super.onDestroyView();
    }
    //endregion

    private BroadcastReceiver authReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts that arrive while getView() returns null are ignored.
            if (getView() != null) {
                switch (action) {
                    case "com.solrovia.garrabex.tidal.auth.url.sucess":
                        String authUrl = intent.getStringExtra("com.solrovia.garrabex.tidal.auth_url");
                        // An empty URL, or a WebView already released, leaves the page unchanged.
                        if (StringUtils.isNotEmpty(authUrl) && webView != null) {
                            webView.loadUrl(authUrl);
                        }
                        break;

                    case "com.solrovia.garrabex.tidal.auth.url.failed":
                        if (localBroadcastManager != null && getActivity() != null) {
                            // The failure is shown to the user and then passed on as a separate
                            // login_fail broadcast.
                            Toast.makeText(getActivity(), Source.loginErrorMessage, Toast.LENGTH_SHORT).show();
                            localBroadcastManager.sendBroadcast(new Intent("com.solrovia.garrabex.tidal.login_fail"));
                        }
                        break;
                }
            }
        }
    };

    /**
     * Static, so it holds only the broadcast manager and no reference to the fragment.
     */
    public static class FetchAuthUrlTask extends MediumPriorityAsyncTask<Void, Void, TidalResult> {

        /**
         * Written in the background by fetchAuthUrl and read by handleResult after the task
         * finishes.
         */
        String authUrl;

        private LocalBroadcastManager broadcastManager;

        FetchAuthUrlTask(LocalBroadcastManager localBroadcastManager) {
            this.broadcastManager = localBroadcastManager;
        }

        @Override
        protected void onPostExecute(TidalResult result) {
            handleResult(result);
        }

        protected TidalResult fetchAuthUrl(Void... unUsed) {
            TidalResult result = TidalResult.SUCCESS;

            try {
                // Any exception becomes UNKNOWN_ERROR, and authUrl then stays null.
                authUrl = TidalApi.getInstance().getAuthUrl(BrandConstants.brand);
            } catch (Exception e) {
                result = TidalResult.UNKNOWN_ERROR;
            }
            return result;
        }

        protected void handleResult(TidalResult result) {
            // Success broadcasts the URL as an extra, while failure sends only the failed action
            // with no extras.
            if (result == TidalResult.SUCCESS) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.auth.url.sucess");
                intent.putExtra("com.solrovia.garrabex.tidal.auth_url", authUrl);
                broadcastManager.sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.tidal.auth.url.failed");
                broadcastManager.sendBroadcast(intent);
            }
        }

        @Override
        protected TidalResult doInBackground(Void... params) {
            // All background work is delegated to fetchAuthUrl, whose result goes to
            // onPostExecute.
            return fetchAuthUrl(params);
        }
    }
}
