/*
 * Shows the consent screen for sending data and passes the user's answer on. onAttach copies the
 * cast state, entry flags and device list from the fragment arguments. onViewCreated turns part of
 * the body text into a link and wires the two buttons. Accept and decline send the same
 * please-wait broadcast through launchPleaseWait and differ only in the boolean data-sending
 * extra. The next screen therefore receives every value this one was given.
 */
package app.chromecast.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import com.solrovia.garrabex.ApplicationSingleton
import com.solrovia.garrabex.ResourceIdsSetOne
import com.solrovia.garrabex.ResourceIdsSetSeven
import com.solrovia.garrabex.StringResourceIds
import com.solrovia.garrabex.chromecast.data.CastState
import com.solrovia.garrabex.sdk.controller.GarraBexController
import com.solrovia.garrabex.sdk.controller.DeviceGroup
import databinding.FragmentChromecastHelpImproveBinding
import app.ui.BaseFragment

class ChromecastHelpImproveFragment : BaseFragment() {
    private var controller: GarraBexController? = null
    private var castState: CastState? = null
    private var fromSetup: Boolean? = false
    private var devices: ArrayList<DeviceGroup> = ArrayList()
    private var fromSoftwareUpdate: Boolean? = false
    private var binding: FragmentChromecastHelpImproveBinding? = null

    /**
     * Non-null view of binding, valid only between createContentView2 and onDestroyView, which
     * clears it.
     */
    private val binding2: FragmentChromecastHelpImproveBinding
        get() = binding!!

    override fun getStyleResId(): Int = ResourceIdsSetSeven.chromecastTheme
    override fun getStartAction(): String = "ChromecastHelpImproveFragment"
    override fun getOffset2(): Boolean = true

    override fun createContentView2(context: Context, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.bind<FragmentChromecastHelpImproveBinding>(layoutInflater.inflate(ResourceIdsSetOne.chromecastHelpImproveLayout, container, false))

        return binding2.root
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        linkifyGoogleAccount()

        binding2.acceptButton.setOnClickListener(View.OnClickListener { view -> onConfirmClick(view) })
        binding2.declineButton.setOnClickListener(View.OnClickListener { view -> onDeclineClick(view) })
    }

    override fun getActionBarTitle(): String? = getString(StringResourceIds.chromecastHelpImproveTitle)


    override fun onAttach(context: Context) {
        super.onAttach(context)

        controller = GarraBexController.getInstance()
        // From API 33 the typed getParcelable overload is used; older releases have only the
        // untyped one.
        castState = if (Build.VERSION.SDK_INT >= 33) {
            arguments?.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", CastState::class.java)
        } else {
            arguments?.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state")
        }

        // getBoolean gives false when the key is absent, and the safe call gives null when there
        // are no arguments, hence the Boolean? fields.
        fromSetup = arguments?.getBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup")
        // The device list must be present: a null result fails the non-null cast.
        devices = arguments?.getSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list") as ArrayList<DeviceGroup>
        fromSoftwareUpdate = arguments?.getBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update")
    }

    // Makes the Google account address in the body text clickable
    private fun linkifyGoogleAccount() {
        val helpImprove = binding2.bodyText
        val string: CharSequence = helpImprove.text
        val googleBodyString = SpannableString(string)
        val googleAccount: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                ApplicationSingleton.openUri(activity, Uri.parse("https://myaccount.google.com"))
            }
        }

        // The link is added for an English locale, or when the text contains the account host and
        // is longer than 140 characters; && binds before ||.
        if (resources.configuration.locale.language.equals("en", ignoreCase = true)
            || string.contains("myaccount.google.com") && string.length > 140
        ) {
            // The span covers the fixed character range 120 to 140 of the body text; no position
            // is searched.
            googleBodyString.setSpan(googleAccount, 120, 140, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            helpImprove.text = googleBodyString
            // LinkMovementMethod lets the ClickableSpan receive taps, and the link reuses the
            // body's own text colors.
            helpImprove.movementMethod = LinkMovementMethod.getInstance()
            helpImprove.setLinkTextColor(helpImprove.textColors)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding releases the view; binding2 would throw if used after this point.
        binding = null
    }

    /**
     * Sent through lastTaskReason, the broadcast repeats the received cast state, entry flags and
     * device list, adding enableSendingData.
     */
    private fun launchPleaseWait(enableSendingData: Boolean) {
        Intent().also {
            it.action = "com.solrovia.garrabex.chromecast.launch_chromecast_please_wait_action"
            it.putExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState)
            it.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", fromSetup)
            it.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", devices)
            it.putExtra("com.solrovia.garrabex.chromecast.enable_sending_data_to_google", enableSendingData)
            it.putExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", fromSoftwareUpdate)
            lastTaskReason.sendBroadcast(it)
        }
    }

    private fun onConfirmClick(view: View) {
        launchPleaseWait(true)
    }

    private fun onDeclineClick(view: View) {
        launchPleaseWait(false)
    }

    companion object {}
}
