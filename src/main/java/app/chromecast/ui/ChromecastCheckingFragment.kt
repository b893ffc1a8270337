/*
 * Checks each device group's cast state when the view is created and routes the user onward. As
 * soon as one device reports a state starting with "0", it sends a terms-of-service broadcast.
 * Once nothing is pending and no device is supported, it opens setup success. Devices whose query
 * fails or reports "-1" are stored as pending and polled every 2000 ms, each through one reusable
 * Runnable on the main-thread handler. An overall timeout of 25000 ms per device also leads to
 * setup success. onPause removes the posted callbacks and onResume posts them again.
 */
package app.chromecast.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.solrovia.garrabex.ActivityTransitions
import com.solrovia.garrabex.ResourceIdsSetOne
import com.solrovia.garrabex.ResourceIdsSetSeven
import com.solrovia.garrabex.StringResourceIds
import com.solrovia.garrabex.chromecast.data.CastState
import com.solrovia.garrabex.sdk.controller.GarraBexController
import com.solrovia.garrabex.sdk.controller.DeviceGroup
import com.solrovia.garrabex.setup.SetupSuccessActivity
import databinding.FragmentChromecastCheckingBinding
import app.ui.BaseFragment
import app.ui.Toggleable

class ChromecastCheckingFragment : BaseFragment(), Toggleable {
    /**
     * Filled from the fragment arguments in onAttach; its size scales the overall timeout, and the
     * whole list goes out with the terms-of-service broadcast.
     */
    private var devices: ArrayList<DeviceGroup> = ArrayList()
    private var binding: FragmentChromecastCheckingBinding? = null
    private var controller: GarraBexController = GarraBexController.getInstance()

    /**
     * Latest state per device; an entry whose castEnabled is "-1" counts as still pending.
     */
    private var castStates: HashMap<DeviceGroup, CastState> = HashMap()
    /**
     * One Runnable per device, kept so that the same instance can be removed in onPause and posted
     * again later.
     */
    private var retryRunnables: HashMap<DeviceGroup, Runnable> = HashMap()
    private var supportedDevices: ArrayList<DeviceGroup> = ArrayList()

    private val handler: Handler = Handler(Looper.getMainLooper())
    private var checkRunnable: Runnable? = null

    // Time allowed per device before giving up on the check
    private val timeoutMs = 25000

    override fun getStyleResId(): Int = ResourceIdsSetSeven.chromecastTheme

    override fun getStartAction(): String = "ChromecastCheckingFragment"

    override fun getLocalBroadcastManager(): Boolean = false

    override fun getOffset2(): Boolean = true

    override fun isToggled() = false

    override fun createContentView2(context: Context, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.bind<FragmentChromecastCheckingBinding>(layoutInflater.inflate(ResourceIdsSetOne.chromecastCheckingLayout, container, false))

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        queryInitialCastStates()

        checkRunnable = Runnable {onCheckTimeout()}
        // The delay is 25000 ms times the device count, e.g. three devices give 75000 ms; with no
        // devices it is zero.
        handler.postDelayed(checkRunnable!!, (devices.size * timeoutMs).toLong())
    }

    override fun onPause() {
        super.onPause()

        // Removing the retries and the timeout stops navigation from firing while paused; onResume
        // posts them again.
        for(r in retryRunnables.values){
            handler.removeCallbacks(r)
        }
        checkRunnable?.let { handler.removeCallbacks(it) }
    }

    override fun onResume() {
        super.onResume()

        // Only devices still pending are polled again; devices that have already answered are left
        // alone.
        for ((d, r) in retryRunnables) {
            if (castStates[d]?.castEnabled == "-1") {
                handler.removeCallbacks(r)
                handler.postDelayed(r, 2000)
            }
        }
        // Removing first keeps a single pending timeout, and it restarts at full length, so the
        // countdown runs from the latest resume.
        checkRunnable?.let {
            handler.removeCallbacks(it)
            handler.postDelayed(it, (devices.size * timeoutMs).toLong())
        }
    }

    override fun getActionBarTitle(): String? = getString(StringResourceIds.chromecastCheckingTitle)

    override fun onAttach(context: Context) {
        super.onAttach(context)

        devices = arguments?.getSerializable("com.solrovia.garrabex.chromecast.entered_garrabex_list_supporting_new_cast") as ArrayList<DeviceGroup>
    }

    /**
     * Example: device A's query throws and device B reports a state starting with "0". A is stored
     * as pending with a retry, B ends the loop, and terms of service launch. If every device
     * answers with some other state, nothing is pending and setup success launches.
     */
    private fun queryInitialCastStates() {
        for (device in devices) {
            val castStateList = getCastState(device)

            // A failed query (null) and a "-1" reply are both treated as not yet known.
            if (castStateList == null || castStateList[0].startsWith("-1")) {
                castStates[device] = CastState(device, true, "-1", "0", "200")
                scheduleRetry(device)
                continue
            }

            castStates[device] = CastState(device, true, castStateList[0], castStateList[1], castStateList[2])
            if (castStateList[0].startsWith("0")) {
                supportedDevices.add(device)
                // One supported device is enough, so the remaining devices are not queried.
                break
            }
        }

        if (supportedDevices.size > 0) {
            launchTermsOfService()
        } else if (!hasPendingCastState() && supportedDevices.size == 0) {
            launchSetupSuccess()
        }
    }

    /**
     * Turns a ControllerException into null so callers treat failure like a "-1" reply; callers
     * read indexes 0 to 2 of the result.
     */
    private fun getCastState(device: DeviceGroup): Array<String>? {
        try {
            return controller.fetchCastState(device)
        } catch (e: DeviceGroup.ControllerException) {
            return null
        }
    }

    private fun hasPendingCastState(): Boolean {
        for (c in castStates.values) {
            if (c.castEnabled == "-1") {
                return true
            }
        }
        return false
    }

    private fun onCheckTimeout() {
        launchSetupSuccess()
    }

    private fun launchSetupSuccess() {
        // The timeout or a retry can still fire after the fragment is detached, so nothing is
        // launched without an activity.
        if (activity != null) {
            Bundle().also {
                it.putBoolean("com.solrovia.garrabex.setup.launch_setup_success", true)

                ActivityTransitions.startActivityWithExtras(requireActivity(), SetupSuccessActivity::class.java, ActivityTransitions.TransitionType.SLIDE_RIGHT, it)

                // Closes the host activity once the slide transition ends.
                requireActivity().finishAfterTransition()
            }
        }
    }

    private fun launchTermsOfService() {
        Intent().also {
            it.action = "com.solrovia.garrabex.chromecast.launch_chromecast_terms_of_service_action"
            it.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", true)
            it.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", devices)
            it.putExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", false)

            lastTaskReason.sendBroadcast(it)
        }
    }

    /**
     * Returns false only while the device is still unknown, which makes runRetry poll again; true
     * ends polling for this device.
     */
    private fun retryCastState(device: DeviceGroup): Boolean {
        val states = getCastState(device)

        if (states == null || states[0].startsWith("-1")) {
            return false
        }

        castStates[device] = CastState(device, true, states[0], states[1], states[2])
        if (states[0].startsWith("0")) {
            supportedDevices.add(device)
            launchTermsOfService()
        } else if (!hasPendingCastState() && supportedDevices.size == 0) {
            launchSetupSuccess()
        }
        return true
    }

    // Polls the device every two seconds until it reports a cast state
    private fun scheduleRetry(device: DeviceGroup) {
        if (!retryRunnables.containsKey(device)) {
            retryRunnables[device] = Runnable {runRetry(device)}
        }

        // The map keeps the same Runnable for every later post.
        retryRunnables[device]?.let { handler.postDelayed(it, 2000) }
    }

    private fun runRetry(device: DeviceGroup) {
        if (retryCastState(device)) {
            return
        } else {
            retryRunnables[device]?.let { handler.postDelayed(it, 2000) }
        }
    }

    companion object {}
}
