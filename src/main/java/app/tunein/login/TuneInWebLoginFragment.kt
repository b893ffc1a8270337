/*
 * Hosts a TuneIn sign-in page in a WebView and turns its redirect into a broadcast.
 * createContentView2 inflates the layout and gets TuneInViewModel. onViewCreated then configures
 * the WebView, observes clientIdData and asks the view model to load the client id, and the URL it
 * emits is loaded. TuneInWebViewClient intercepts the redirect URL, takes the code query value and
 * broadcasts it under an action chosen by the capricaSignIn flag read in onResume.
 * PopUpChromeClient shows a second WebView for script-opened windows; isToggled and onCloseWindow
 * swap back, and onDestroyView wipes web data.
 */
package app.tunein.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.RelativeLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import app.ui.BaseFragment
import app.ui.Toggleable
import com.solrovia.garrabex.LayoutIds
import com.solrovia.garrabex.StyleIds
import com.solrovia.garrabex.ViewIds
import tunein.viewmodel.TuneInViewModel

class TuneInWebLoginFragment : BaseFragment(), Toggleable {

    private lateinit var rootView: RelativeLayout
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var viewModel: TuneInViewModel
    /**
     * Window opened by page script through PopUpChromeClient; null until the first popup, and
     * shown in place of webView while visible.
     */
    private var popUpWebView: WebView? = null
    /**
     * Raw system user agent, saved so popups get it without the suffix the main WebView appends.
     */
    private var userAgent: String = ""
    /**
     * Reread from arguments on each onResume; selects which success action the redirect handler
     * broadcasts.
     */
    private var capricaSignIn: Boolean = false

    /**
     * One instance, also attached to popups so their redirects are intercepted the same way.
     */
    private val webViewClient = TuneInWebViewClient()

    override fun getStyleResId() = StyleIds.tuneInLoginTheme

    override fun getStartAction() = TuneInWebLoginFragment::class.java.simpleName

    override fun createContentView2(
        packageContext: Context?,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflater: LayoutInflater =
            packageContext?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        rootView = inflater.inflate(
            LayoutIds.tuneInLoginFragment,
            container,
            false
        ) as RelativeLayout
        webView = rootView.findViewById(ViewIds.webView)
        progressBar = rootView.findViewById(ViewIds.progressBar)

        // Scoped to this fragment, so the view model outlives a recreated view but not the
        // fragment.
        viewModel = ViewModelProvider(this).get(TuneInViewModel::class.java)

        return rootView
    }

    private fun configureWebView(webView: WebView) {
        webView.webViewClient = webViewClient
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        // When http.agent is unset the agent falls back to an empty string.
        val userAgent = System.getProperty("http.agent") ?: ""
        this.userAgent = userAgent
        // The suffix is appended directly, with no separator.
        webSettings.userAgentString = "${userAgent}com.solrovia.garrabex"

        CookieManager.getInstance().setAcceptCookie(true)
        // Cookie acceptance is set on the process-wide CookieManager, while third-party acceptance
        // applies only to the given WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webChromeClient = PopUpChromeClient()

        // Both settings are needed for PopUpChromeClient.onCreateWindow to be called when a page
        // opens a new window.
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.setSupportMultipleWindows(true)

        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE)
        webSettings.setDomStorageEnabled(true)
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL)
        webSettings.useWideViewPort = true
        webSettings.setSaveFormData(true)

        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    }

    /**
     * CookieManager and WebStorage are process-wide, so this clears cookies and storage for every
     * WebView in the app, not just this one.
     */
    private fun clearWebData(webView: WebView) {
        webView.clearFormData()
        webView.clearCache(true)
        webView.clearHistory()
        CookieManager.getInstance().removeAllCookie()
        WebStorage.getInstance().deleteAllData()
    }

    private fun observeLoadUrl() {
        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so webView
        // is not touched after onDestroyView.
        viewModel.clientIdData.observe(viewLifecycleOwner, Observer {
            // loadUrl runs only when consume() returns a non-null URL.
            it.consume()?.also { url ->
                webView.loadUrl(url)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Missing arguments or a missing key both leave the flag false.
        capricaSignIn = arguments?.getBoolean(CAPRICA_SIGN_IN_REQUEST) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Configured before observing, so the first loaded URL already has the client, settings
        // and user agent in place.
        configureWebView(webView)
        observeLoadUrl()
        // Drops the first 13 and the last 2 characters of a non-empty client id
        viewModel.loadClientId(
            arguments?.getString(CAPRICA_SIGN_IN_REQUEST_CLIENT_ID)?.takeIf { it.isNotEmpty() }?.run {
                // Example: a 20-character id keeps the characters at indices 13 to 17, five in
                // all; a missing or empty id becomes "".
                this.removeRange(0, 13).run { removeRange(this.length - 2, this.length) }
            } ?: ""
        )
    }

    /**
     * Returns false after stepping back in history or closing the popup, and true only when
     * neither applies.
     */
    override fun isToggled(): Boolean {
        if (webView.visibility == View.VISIBLE) {
            // History navigation takes priority and applies only while the main WebView is shown.
            if (webView.canGoBack()) {
                webView.goBack()
                return false
            }
        }
        if (popUpWebView?.visibility == View.VISIBLE) {
            webView.visibility = View.VISIBLE
            popUpWebView?.run {
                visibility = View.GONE
                // popUpWebView keeps the destroyed instance, but its GONE visibility keeps the
                // visibility check false afterwards.
                destroy()
                this@TuneInWebLoginFragment.rootView.removeView(this)
            }
            return false
        }
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs on every view teardown, so a new view starts without the previous session's
        // cookies, cache or history.
        clearWebData(webView)
    }

    //Override intercept url to get authentication code
    inner class TuneInWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // A null request gives the text "null", which matches neither pattern and lets loading
            // continue.
            val url = request?.url.toString()
            // Outside the redirect URL, only the Facebook OAuth error page is blocked; every other
            // URL loads normally.
            return if (url.contains("https://login-redirect.example/tunein")) {
                if (url.contains("code=")) {
                    // Example: "…/tunein?code=ab12&state=x" yields "ab12"; without an "&" the
                    // whole tail after "code=" is used.
                    val loginCode = url.split("code=")[1].split("&")[0]
                    progressBar.visibility = View.VISIBLE
                    // The flag picks between the two success actions; both carry the code under
                    // TUNEIN_LOGIN_CODE.
                    if (capricaSignIn) lastTaskReason.sendBroadcast(Intent("com.solrovia.garrabex.tunein.caprica.login_success").apply {
                        this.putExtra(
                            "TUNEIN_LOGIN_CODE",
                            loginCode
                        )
                    })
                    else lastTaskReason.sendBroadcast(Intent("com.solrovia.garrabex.tunein.login_success").apply {
                        this.putExtra(
                            "TUNEIN_LOGIN_CODE",
                            loginCode
                        )
                    })
                } else if (url.contains("error")) {
                    progressBar.visibility = View.VISIBLE
                    lastTaskReason.sendBroadcast(Intent("com.solrovia.garrabex.tunein.login_failure"))
                }
                // Any redirect URL is consumed, even one with neither code nor error, so the
                // WebView never loads it.
                true
            } else url.contains("https://m.facebook.com/oauth/error/")
        }

        override fun onPageCommitVisible(view: WebView?, url: String?) {
            super.onPageCommitVisible(view, url)
            // Hides the progress bar that the redirect handler showed.
            progressBar.visibility = View.GONE
        }
    }

    inner class PopUpChromeClient : WebChromeClient() {
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message
        ): Boolean {
            // Each new window creates a fresh WebView, replacing whatever popUpWebView held
            // before.
            popUpWebView = WebView(requireContext())
            popUpWebView?.apply {
                // Copies the main WebView's layout params so the popup occupies the same place in
                // the layout.
                layoutParams = webView.layoutParams
                this@TuneInWebLoginFragment.rootView.addView(this)
                val cookieManager = CookieManager.getInstance()
                cookieManager.setAcceptCookie(true)
                cookieManager.setAcceptThirdPartyCookies(this, true)
                (resultMsg.obj as WebView.WebViewTransport).webView = this

                if ((resultMsg.obj as WebView.WebViewTransport).webView != null) {
                    this.isVerticalScrollBarEnabled = false
                    this.isHorizontalScrollBarEnabled = false
                    this.webChromeClient = PopUpChromeClient()
                    this.settings.javaScriptEnabled = true
                    this.settings.userAgentString = userAgent
                    this.settings.setSaveFormData(true)
                }

                (resultMsg.obj as WebView.WebViewTransport).webView?.webViewClient =
                    this@TuneInWebLoginFragment.webViewClient

                // Returning the transport lets the engine load the new window's content into the
                // popup.
                resultMsg.sendToTarget()
            }
            // Only one of the two WebViews is visible at a time.
            webView.visibility = View.GONE
            popUpWebView?.visibility = View.VISIBLE
            return true
        }

        /**
         * The passed window is ignored; popUpWebView is closed instead, and any exception while
         * hiding or removing it is swallowed.
         */
        override fun onCloseWindow(window: WebView) {
            try {
                webView.visibility = View.VISIBLE
                popUpWebView?.run {
                    visibility = View.GONE
                    destroy()
                    this@TuneInWebLoginFragment.rootView.removeView(this)
                }
            } catch (ignore: Exception) {
            }
        }
    }

    companion object {
        /**
         * Argument keys read by onResume and onViewCreated.
         */
        const val CAPRICA_SIGN_IN_REQUEST = "TUNEIN_CAPRICA_SIGN_IN_REQUEST"
        const val CAPRICA_SIGN_IN_REQUEST_CLIENT_ID = "TUNEIN_CAPRICA_SIGN_IN_REQUEST_CLIENT_ID"
    }
}
