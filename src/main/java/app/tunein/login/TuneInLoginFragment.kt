/*
 * Shows a sign-in screen with a progress bar and a sign-in button, and sets which of the two is
 * visible from the view model's state and the fragment arguments. Each onResume reads the argument
 * flags and picks one starting state, which may start a follow or a subscription check on the view
 * model. The button and a successful login both send broadcasts through lastTaskReason that carry
 * the arguments when needed. Observers turn view-model events into a broadcast, a toast or a
 * change of which view is visible. onViewCreated must bind both views before onResume changes
 * their visibility.
 */
package app.tunein.login

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.ui.BaseFragment
import com.solrovia.garrabex.ColorIds
import com.solrovia.garrabex.LayoutIds
import com.solrovia.garrabex.ResourceIdsSetSeven
import com.solrovia.garrabex.StringResourceIds
import com.solrovia.garrabex.ViewIds
import tunein.viewmodel.TuneInViewModel

class TuneInLoginFragment : BaseFragment() {

    private val viewModel: TuneInViewModel by lazy {
        // The view model is scoped to the activity, so other fragments of the same activity get
        // the same instance; the first access needs the fragment to be attached.
        ViewModelProvider(requireActivity()).get(TuneInViewModel::class.java)
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var signInButton: Button
    private var shouldShowProgress = false
    private var shouldCheckLoggedIn = false
    private var signInCode: String? = null
    private var launchedExternally = false

    override fun onResume() {
        super.onResume()
        signInCode = arguments?.getString("TUNEIN_SIGN_IN_CODE")
        shouldCheckLoggedIn = arguments?.getBoolean("TUNEIN_SHOULD_CHECK_LOGGED_IN") ?: false
        shouldShowProgress = arguments?.getBoolean("TUNEIN_SHOULD_SHOW_PROGRESS") ?: false
        // A missing arguments bundle or key gives false here, as for the two flags above.
        launchedExternally = arguments?.getBoolean("com.solrovia.garrabex.extra.login.launched_externally", false) ?: false

        // Observers are registered before any view model call below.
        observeViewModel()

        // The first matching branch wins: with launchedExternally true, a code "x" and isLoading
        // true, the second branch runs, so "x" only becomes queryText and visibility is left
        // unchanged.
        if (launchedExternally && signInCode == null) {
            setProgressAndButtonVisibility(false, true)
        } else if (viewModel.isLoading) {
            signInCode?.let { viewModel.queryText = it }
        } else if (signInCode != null) {
            setProgressAndButtonVisibility(true, false)
            // The non-null assertion holds because the branch condition just checked signInCode.
            viewModel.followStation(signInCode!!)
        } else if (shouldCheckLoggedIn) {
            setProgressAndButtonVisibility(true, false)
            viewModel.checkSubscription()
        } else if (shouldShowProgress) {
            setProgressAndButtonVisibility(true, false)
        } else {
            // With no flags and no code, the plain sign-in button is shown.
            setProgressAndButtonVisibility(false, true)
        }

        // One-shot keys are cleared so a later onResume does not repeat the follow or subscription
        // check; the launched-externally flag is kept for the broadcasts below.
        arguments?.remove("TUNEIN_SIGN_IN_CODE")
        arguments?.remove("TUNEIN_SHOULD_SHOW_PROGRESS")
        arguments?.remove("TUNEIN_SHOULD_CHECK_LOGGED_IN")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBar = view.findViewById(ViewIds.progressbar)
        signInButton = view.findViewById(ViewIds.login_button)
        signInButton.setOnClickListener(this::onSignInClicked)
    }

    private fun onSignInClicked(view: View) {
        Intent("com.solrovia.garrabex.tunein.launch_login").apply {
            // All arguments, including the launched-externally flag, are forwarded as extras.
            arguments?.let(this::putExtras)
            lastTaskReason.sendBroadcast(this)
        }
    }

    private fun observeViewModel() {
        // Observer for logging in
        viewModel.successData.observe(this) { event ->
            event?.consume()?.also { secured ->
                if (secured) {
                    Intent().apply {
                        // When launched externally, the arguments are passed along
                        // with the external success action.
                        if (launchedExternally) {
                            arguments?.let(this::putExtras)
                            action = "EXTERNAL_LOGIN_SUCCESS"
                        } else {
                            action = "com.solrovia.garrabex.tunein.login_completed"
                        }
                        lastTaskReason.sendBroadcast(this)
                    }.also {
                        // Returning here skips the toast and reset below, so only a false value
                        // reaches them.
                        return@observe
                    }
                }
                // A false result shows the invalid-credentials toast and brings back the button.
                Toast.makeText(getDefaultLimit(), getString(StringResourceIds.invalid_credentials), Toast.LENGTH_SHORT).show()
                setProgressAndButtonVisibility(false, true)
            }
        }

        // Observer for errors
        viewModel.errorData.observe(this) { event ->
            event?.consume()?.also {
                // Null or blank messages show no toast and leave visibility as it was.
                it.localizedMessage?.takeIf(String::isNotBlank)?.let {
                    Toast.makeText(requireContext(), it, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Observer for the login result
        viewModel.flagData.observe(this) { event ->
            event?.consume()?.also {
                // True keeps the progress shown while checkFavorites runs; false shows the button
                // again.
                if (it) {
                    setProgressAndButtonVisibility(true, false)
                    viewModel.checkFavorites()
                } else {
                    setProgressAndButtonVisibility(false, true)
                }
            }
        }
    }

    /**
     * Needs onViewCreated to have set both views, which holds for calls from onResume and the
     * observers.
     */
    private fun setProgressAndButtonVisibility(showProgress: Boolean, showButton: Boolean) {
        // GONE rather than INVISIBLE, so a hidden view takes no layout space.
        signInButton.visibility = when {
            showButton -> View.VISIBLE
            else -> View.GONE
        }
        progressBar.visibility = when {
            showProgress -> View.VISIBLE
            else -> View.GONE
        }
    }

    override fun getActionBarTitle() = getString(StringResourceIds.tunein)

    override fun getStyleResId() = ResourceIdsSetSeven.tunein_login_theme

    override fun getBackgroundDrawable2(): Drawable? {
        return ColorDrawable(ContextCompat.getColor(getDefaultLimit(), ColorIds.tunein_background))
    }

    override fun createContentView2(mInflater: Context?, mViewGroup: ViewGroup?, mBundle: Bundle?): View {
        // A null context makes this cast throw, so callers must pass one.
        return (mInflater?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(LayoutIds.tunein_login, mViewGroup, false)
    }

    override fun getSavedResultSet() = ColorIds.tunein_accent

    override fun getOffset2() = true

    /**
     * This gives the class's simple name, "TuneInLoginFragment".
     */
    override fun getStartAction() = TuneInLoginFragment::class.java.simpleName

    override fun getResultAction() = true

    override fun getLocalBroadcastManager() = true

    companion object
}
