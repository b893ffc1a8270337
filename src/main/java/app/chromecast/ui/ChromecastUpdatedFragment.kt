/*
 * Shows the cast-updated notice and, when its continue button is clicked, sends the
 * terms-of-service broadcast through lastTaskReason. onAttach copies the cast state, entry flags,
 * device list and data-sending choice from the fragment arguments. launchTermsOfService forwards
 * the cast state, both entry flags and the device list as extras under the same keys it read them
 * from.
 */
package app.chromecast.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.solrovia.garrabex.ResourceIdsSetOne
import com.solrovia.garrabex.ResourceIdsSetSeven
import com.solrovia.garrabex.StringResourceIds
import com.solrovia.garrabex.chromecast.data.CastState
import com.solrovia.garrabex.sdk.controller.DeviceGroup
import databinding.FragmentChromecastUpdatedBinding
import app.ui.BaseFragment
import app.ui.Toggleable

class ChromecastUpdatedFragment : BaseFragment(), Toggleable {
    /**
     * Boolean? because getBoolean is reached through a safe call on arguments, which yields null
     * when there are no arguments.
     */
    private var fromSetup: Boolean? = false
    private var devices: ArrayList<DeviceGroup> = ArrayList()
    private var castState: CastState? = null
    private var enableSendingData: Boolean? = false
    private var fromSoftwareUpdate: Boolean? = false

    private var binding: FragmentChromecastUpdatedBinding? = null

    /**
     * Reads fields set in onAttach, so it must run only after attachment, as a button click
     * ensures.
     */
    private fun launchTermsOfService() {
        Intent().also {
            it.action = "com.solrovia.garrabex.chromecast.launch_chromecast_terms_of_service_action"
            it.putExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState)
            it.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", fromSetup)
            it.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", devices)
            it.putExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", fromSoftwareUpdate)

            lastTaskReason.sendBroadcast(it)
        }
    }

    override fun getStyleResId(): Int = ResourceIdsSetSeven.chromecastTheme

    override fun getStartAction(): String = "ChromecastUpdatedFragment"

    override fun getLocalBroadcastManager(): Boolean = false

    override fun getOffset2(): Boolean = true

    override fun isToggled() = false

    override fun createContentView2(context: Context, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.bind<FragmentChromecastUpdatedBinding>(layoutInflater.inflate(ResourceIdsSetOne.chromecastUpdatedLayout, container, false))

        return binding!!.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // binding is set in createContentView2 before this runs, which the non-null assertion
        // relies on.
        binding!!.continueButton.setOnClickListener(View.OnClickListener { view -> onClickButton(view) })
    }

    override fun getActionBarTitle(): String? = getString(StringResourceIds.chromecastUpdatedTitle)

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // API 33 and later use the typed getParcelable overload; earlier releases use the untyped
        // one.
        castState = if (Build.VERSION.SDK_INT >= 33) {
            arguments?.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", CastState::class.java)
        } else {
            arguments?.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state")
        }

        fromSetup = arguments?.getBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup")
        // The device list must be present in the arguments: a null result fails the non-null cast.
        devices = arguments?.getSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list") as ArrayList<DeviceGroup>
        enableSendingData = arguments?.getBoolean("com.solrovia.garrabex.chromecast.enable_sending_data_to_google")
        fromSoftwareUpdate = arguments?.getBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update")
    }

    private fun onClickButton(view: View) {
        launchTermsOfService()
    }

    companion object {}
}
