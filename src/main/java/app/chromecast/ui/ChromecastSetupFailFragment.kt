/*
 * Shows the Chromecast setup failure screen and offers three ways out. onAttach copies the cast
 * state, entry flags, device list and data-sharing choice from the arguments, and onViewCreated
 * wires the retry, next and help buttons. Retry broadcasts those same values under the keys the
 * please-wait screen reads, which starts the enable attempt again. Next starts
 * SetupSuccessActivity and finishes the host activity when the flow came from setup; otherwise it
 * broadcasts a request for the main screen. Help hands off to AlexaSetupUtils.openChromecastApp.
 */
package app.chromecast.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import alexa2.AlexaSetupUtils
import databinding.FragmentChromecastSetupFailBinding
import app.ui.BaseFragment
import app.ui.Toggleable
import com.solrovia.garrabex.ActivityTransitions
import com.solrovia.garrabex.R
import com.solrovia.garrabex.chromecast.data.CastState
import com.solrovia.garrabex.sdk.controller.DeviceGroup
import com.solrovia.garrabex.setup.SetupSuccessActivity

class ChromecastSetupFailFragment : BaseFragment(), Toggleable {

    private var _binding: FragmentChromecastSetupFailBinding? = null
    /**
     * Asserts non-null, so it works only after createContentView2 has assigned _binding.
     */
    private val binding get() = _binding!!

    private var castState: CastState? = null
    private var enteredFromSetup: Boolean? = false
    private var devices: ArrayList<DeviceGroup> = ArrayList()
    private var sendDataToGoogle: Boolean? = false
    private var enteredFromSoftwareUpdate: Boolean? = false

    /**
     * Sends the action with no extras, so the receiver gets no cast state or device data.
     */
    private fun launchMainScreen() {
        val localIntent =
            Intent("com.solrovia.garrabex.chromecast.launch_main_modular_screen_fragment")
        getLastTaskReason().sendBroadcast(localIntent)
    }

    /**
     * Sends back exactly the values received, so the please-wait screen tries again on the same
     * devices with the same data-sharing choice.
     */
    private fun launchPleaseWaitScreen() {
        val localIntent =
            Intent("com.solrovia.garrabex.chromecast.launch_chromecast_please_wait_action")
                .putExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState)
                .putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", enteredFromSetup)
                .putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", devices)
                .putExtra("com.solrovia.garrabex.chromecast.enable_sending_data_to_google", sendDataToGoogle)
                .putExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", enteredFromSoftwareUpdate)
        getLastTaskReason().sendBroadcast(localIntent)
    }

    /**
     * Passes a single true flag to SetupSuccessActivity with a slide-right transition. It then
     * finishes the current activity once its exit transition completes.
     */
    private fun launchSetupSuccess() {
        val setupSuccessIntent = Bundle()
        setupSuccessIntent.putBoolean("com.solrovia.garrabex.setup.launch_setup_success", true)
        ActivityTransitions.startActivityWithExtras(requireActivity(),
            SetupSuccessActivity::class.java, ActivityTransitions.TransitionType.SLIDE_RIGHT, setupSuccessIntent)

       requireActivity().finishAfterTransition()
    }

    private fun onRetryClicked(view: View) {
        launchPleaseWaitScreen()
    }

    private fun onNextClicked(view: View) {
        // If the key was missing from the arguments, getBoolean gives false, and the flow takes
        // the main-screen branch.
        if (enteredFromSetup!!) {
            launchSetupSuccess()
        } else {
            launchMainScreen()
        }
    }

    private fun onHelpClicked(view: View) {
        AlexaSetupUtils.openChromecastApp(getDefaultLimit())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Relies on createContentView2 having run before onViewCreated, or the binding getter
        // throws.
        binding.retryButton.setOnClickListener { onRetryClicked(it) }
        binding.nextButton.setOnClickListener { onNextClicked(it) }
        binding.helpButton.setOnClickListener { onHelpClicked(it) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // API 33 and later use the typed getParcelable overload; earlier releases use the untyped
        // one.
        castState = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", CastState::class.java)
        } else {
            arguments?.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state")
        }
        enteredFromSetup = arguments?.getBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup")
        // Reads a serialized ArrayList of DeviceGroup under the same key that
        // ChromecastPleaseWaitFragment fills in its fail broadcast.
        devices = arguments?.getSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list") as ArrayList<DeviceGroup>
        sendDataToGoogle = arguments?.getBoolean("com.solrovia.garrabex.chromecast.enable_sending_data_to_google")
        enteredFromSoftwareUpdate = arguments?.getBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update")
    }

    companion object {}

    override fun getStyleResId(): Int = R.style.Theme_Modular

    override fun isToggled() = false

    override fun getStartAction(): String = "ChromecastSetupFailFragment"

    override fun getLocalBroadcastManager() = false

    override fun getOffset2() = true

    override fun createContentView2(
        context: Context,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates the layout without attaching it to container, then binds the view; the getter
        // on the next line then requires this bind to have produced a binding.
        _binding = DataBindingUtil.bind(
            layoutInflater.inflate(
                R.layout.fragment_chromecast_setup_fail,
                container,
                false
            )
        )
        return binding.root
    }

    override fun getActionBarTitle(): String? = getString(R.string.chromecast_setup_fail_title)
}
