/*
 * Runs the Chromecast enable step for a list of device groups and reports the result by broadcast.
 * onAttach reads the cast state, entry flags, device list and data-sharing choice from the
 * fragment arguments, then marks every device "0". onViewCreated shows or hides the data-sharing
 * message and calls updateDeviceStates, which asks the shared controller to enable casting on each
 * device in turn. The per-device marks in deviceStates then pick one broadcast: a completed action
 * when no device is still at "0", or else a fail action that carries every value needed to retry.
 */
package app.chromecast.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import databinding.FragmentChromecastPleaseWaitBinding
import app.ui.BaseFragment
import app.ui.Toggleable
import com.solrovia.garrabex.R
import com.solrovia.garrabex.chromecast.data.CastState
import com.solrovia.garrabex.sdk.controller.DeviceGroup
import com.solrovia.garrabex.sdk.controller.GarraBexController

class ChromecastPleaseWaitFragment : BaseFragment(), Toggleable {

    /**
     * Set in createContentView2 and cleared in onDestroyView; it is read with safe calls, so a
     * null binding leaves the message as it is.
     */
    private var binding: FragmentChromecastPleaseWaitBinding? = null
    private val controller = GarraBexController.getInstance()
    private var castState: CastState? = null
    private var enteredFromSetup: Boolean? = false
    private var devices: ArrayList<DeviceGroup> = ArrayList()
    private var sendDataToGoogle: Boolean? = false
    private var enteredFromSoftwareUpdate: Boolean? = false
    /**
     * Maps each device to "1" once casting is enabled, or "0" while it is not; only keys seeded by
     * resetDeviceStates are ever updated.
     */
    private var deviceStates: HashMap<DeviceGroup, String> = HashMap()

    /**
     * Despite its name, returns true only when no device in devices maps to "0", which means full
     * success; an empty list also returns true. For example, states {A:"1", B:"0"} return false
     * when B is reached.
     */
    private fun allDevicesOff(): Boolean {
        for (device in devices) {
            if (deviceStates[device].equals("0")) return false
        }
        return true
    }

    private fun setDeviceState(device: DeviceGroup) {
        // Enables casting on each device. Only a device that takes it is marked "1", and only
        // those devices get data sharing enabled.
        if (controller.setCastEnabledFor(device, "1".toInt())) {
            //set device has successfully completed setup
            setDeviceStatus(device, "1")

            if (sendDataToGoogle!!) {
                //enable sending of data to Google
                enableSendingData(device)
            }

        } else {
            //set device has failed to complete setup
            setDeviceStatus(device, "0")
        }
    }

    /**
     * Handles devices one after another on the calling thread, in list order, then sends exactly
     * one broadcast. A single failing device sends the flow to the fail path even when the others
     * succeeded.
     */
    private fun updateDeviceStates() {
        for (device in devices) {
            setDeviceState(device)
        }

        if (allDevicesOff()) {
            sendSetupCompletedBroadcast(castState)
        } else {
            sendSetupFailBroadcast()
        }
    }

    private fun enableSendingData(device: DeviceGroup) {
        controller.setCastDeviceReportingEnabled(device, "1".toInt())
    }

    /**
     * Must run before updateDeviceStates, because setDeviceStatus writes only keys that already
     * exist. A device that was never seeded would not be recorded.
     */
    private fun resetDeviceStates() {
        for (device in devices) {
            deviceStates[device] = "0"
        }
    }

    /**
     * Leaves out the device list and data-sharing flag; only the fail broadcast carries those for
     * a retry.
     */
    private fun sendSetupCompletedBroadcast(castState: CastState?) {
        val localIntent =
            Intent("com.solrovia.garrabex.chromecast.launch_chromecast_setup_completed_action")
                .putExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState)
                .putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", enteredFromSetup)
                .putExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", enteredFromSoftwareUpdate)

        getLastTaskReason().sendBroadcast(localIntent)
    }

    /**
     * Puts all five argument values under the same keys onAttach reads, so the receiver can hand
     * them back unchanged for another attempt.
     */
    private fun sendSetupFailBroadcast() {
        val localIntent =
            Intent("com.solrovia.garrabex.chromecast.launch_chromecast_setup_fail_action")
                .putExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState)
                .putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", enteredFromSetup)
                .putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", devices)
                .putExtra("com.solrovia.garrabex.chromecast.enable_sending_data_to_google", sendDataToGoogle)
                .putExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", enteredFromSoftwareUpdate)

        getLastTaskReason().sendBroadcast(localIntent)
    }

    private fun setDeviceStatus(
        device: DeviceGroup,
        status: String
    ) {
        // Devices missing from the map are ignored rather than added.
        if (deviceStates.containsKey(device)) {
            deviceStates[device] = status
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (!sendDataToGoogle!!) {
            binding?.dataSharingMessage?.visibility = View.VISIBLE
        } else {
            binding?.dataSharingMessage?.visibility = View.GONE
        }

        // Runs the whole enable loop each time the view is created, so every new view repeats the
        // attempt on all devices.
        updateDeviceStates()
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
        // Bundle.getBoolean returns false when the key is missing from a bundle that exists.
        enteredFromSetup = arguments?.getBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup")
        devices = arguments?.getSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list") as ArrayList<DeviceGroup>
        sendDataToGoogle = arguments?.getBoolean("com.solrovia.garrabex.chromecast.enable_sending_data_to_google")
        enteredFromSoftwareUpdate = arguments?.getBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update")

        resetDeviceStates()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    companion object {}

    override fun getStyleResId(): Int = R.style.Theme_Modular

    override fun getStartAction(): String = "ChromecastPleaseWaitFragment"

    override fun getLocalBroadcastManager() = false

    override fun getOffset2() = true

    override fun createContentView2(
        context: Context,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflates the layout without attaching it to container, then binds the inflated view.
        binding = DataBindingUtil.bind(
            layoutInflater.inflate(
                R.layout.fragment_chromecast_please_wait,
                container,
                false
            )
        )
        return binding!!.root
    }
    override fun getActionBarTitle(): String? = getString(R.string.chromecast_please_wait_title)

    override fun isToggled() = false
}
