/*
 * Hosts a TuneIn web login for a sign-in request and hands the resulting auth code to the player.
 * onResume copies the zone, username, source and client id extras, plus the session id, into
 * lateinit fields, then shows the login fragment if none is tagged yet. onCreate registers a local
 * broadcast receiver; a success broadcast builds a JSON-shaped string from the code and session
 * id, sends it through PlayerFacade, then closes the activity. onDestroy unregisters that
 * receiver.
 */
package com.solrovia.garrabex.tunein.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.tunein.TuneInManager
import app.tunein.login.TuneInWebLoginFragment
import tunein.viewmodel.TuneInViewModel
import app.ui.DismissibleToggle
import com.solrovia.garrabex.ActivityTransitions
import com.solrovia.garrabex.ActivityTransitions.TransitionType
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions
import com.solrovia.garrabex.R
import com.solrovia.garrabex.sdk.controller.ZoneId
import com.solrovia.garrabex.sdk.player.MediaSource
import com.solrovia.garrabex.sdk.player.PlayerFacade

class TuneInCapricaLoginActivity : GarraBexAppCompatActivityWithOptions() {

    private lateinit var viewModel: TuneInViewModel
    private lateinit var mBroadcastReceiver: BroadcastReceiver
    private lateinit var mZoneEnum: ZoneId
    private lateinit var mUserNameFromCaprica: String
    private lateinit var mSourceEnum: MediaSource
    private lateinit var mLoginClientId: String
    private lateinit var mLatLong: String

    private val fragmentManager: FragmentManager by lazy { supportFragmentManager}


    /**
     * Pops the top back stack entry only when its name is the web login tag, then calls
     * onBackPressed either way. onBackPressed finishes the activity, so the activity closes
     * whether or not anything was popped.
     */
    private fun popBackStackOrExit() {
        val backStackCount: Int
        val lastIndex: Int
        backStackCount = fragmentManager.backStackEntryCount
        if (backStackCount > 0) {
            lastIndex = backStackCount - 1
            val lastName = fragmentManager.getBackStackEntryAt(lastIndex).name
            if (lastName == "tunein.WebLoginFragment") {
                fragmentManager.popBackStackImmediate()
            }
        }
        onBackPressed()
    }

    /**
     * If the fragment on top of the back stack is a DismissibleToggle that can be dismissed, the
     * action bar's custom SearchView loses focus and the custom view is hidden before the
     * replacement. Example: with 2 entries, the entry at index 1 supplies the tag to look up.
     */
    private fun showFragment(fragment: Fragment, name: String) {
        val bkstackIndex: Int
        val backStackCount: Int
        var frag: Fragment? = null
        backStackCount = fragmentManager.backStackEntryCount
        if (backStackCount > 0) {
            bkstackIndex = backStackCount - 1
            val tag = fragmentManager.getBackStackEntryAt(bkstackIndex).name
            frag = fragmentManager!!.findFragmentByTag(tag)
            if (frag is DismissibleToggle
                && (frag as DismissibleToggle).canDismiss()
            ) {
                if (supportActionBar != null) {
                    val searchView: SearchView? =
                        supportActionBar?.customView as? SearchView
                    searchView?.clearFocus()
                    supportActionBar?.setDisplayShowCustomEnabled(false)
                }
            }
        }
        // After state is saved, committing a transaction would throw, so the whole replacement is
        // skipped and the fragment is not shown at all.
        if (!fragmentManager.isStateSaved()) {
            val transaction = fragmentManager.beginTransaction()
            ActivityTransitions.setFragmentTransition(
                transaction,
                TransitionType.SLIDE_RIGHT,
                TransitionType.SLIDE_LEFT
            )
            transaction.replace(
                R.id.fragment_container,
                fragment,
                name
            )
            // The back stack entry name is the same string as the fragment tag. popBackStackOrExit
            // and the lookup above rely on this to match entries by name.
            transaction.addToBackStack(name)
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE)
            transaction.commit()
        }
    }

    private fun showWebLogin() {
        // Reads mLoginClientId at call time. It must still hold the raw intent extra, not the JSON
        // string that onAuthCodeReceived writes into the same field.
        val args = Bundle()
        args.putBoolean(
            "TUNEIN_CAPRICA_SIGN_IN_REQUEST",
            true
        )
        args.putString(
            "TUNEIN_CAPRICA_SIGN_IN_REQUEST_CLIENT_ID",
            mLoginClientId
        )
        val fragment: Fragment = TuneInWebLoginFragment()
        fragment.setArguments(args)
        showFragment(fragment, "tunein.WebLoginFragment")
    }

    /**
     * Overwrites mLoginClientId with a JSON-shaped string. Example: code "abc" with mLatLong "s1"
     * gives {"authCode":"abc","location":"s1"}. Any later showWebLogin on this instance would pass
     * that string as the client id.
     */
    fun onAuthCodeReceived(code: String) {
        mLoginClientId = ("{\"authCode\":\""
                + code
                + "\"")
        mLoginClientId = (mLoginClientId
                + ",\"location\":\""
                + mLatLong
                + "\"}")
        val username = mUserNameFromCaprica ?: ""
        // Sends the zone, username, an empty third argument, the source and the JSON string. The
        // zone and source must have been set in onResume first, or the lateinit access throws.
        PlayerFacade.getInstance()
            .sendMetadataWithId(
                mZoneEnum,
                username,
                "",
                mSourceEnum,
                mLoginClientId

            )
    }

    /**
     * Back never pops fragments here; it always ends the activity with its exit transition.
     */
    override fun onBackPressed() {
        finishAfterTransition()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(this).get(TuneInViewModel::class.java)


        setContentView(R.layout.tunein_caprica_login)
        setupToolbar()
        // The receiver is registered in onCreate and unregistered in onDestroy, so it stays active
        // while the activity is stopped.
        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.solrovia.garrabex.tunein.caprica.login_success")
        intentFilter.addAction("com.solrovia.garrabex.tunein.caprica.login_completed")
        intentFilter.addAction("com.solrovia.garrabex.tunein.caprica.login_failure")
        mBroadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val action = intent.action
                if (action != null) when (action) {
                    "com.solrovia.garrabex.tunein.caprica.login_success" -> {
                        // A success broadcast without the TUNEIN_LOGIN_CODE extra throws here. On
                        // success the code is sent first, and the activity closes after that.
                        onAuthCodeReceived(intent.extras?.getString("TUNEIN_LOGIN_CODE")!!)
                        popBackStackOrExit()
                    }
                    // Completion and failure are registered but need no handling here
                    "com.solrovia.garrabex.tunein.caprica.login_completed" -> {}
                    "com.solrovia.garrabex.tunein.caprica.login_failure" -> {}
                }
            }
        }
        localBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // mBroadcastReceiver is assigned in onCreate, so it is already set whenever this runs.
        localBroadcastManager.unregisterReceiver(mBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume: the session id and all four extras are read again, and a missing
        // extra throws. These fields must be set before showWebLogin, which runs after them only
        // when no login fragment is shown yet.
        mLatLong = TuneInManager.getInstance().sessionId
        val intent = intent
        if (this.intent != null) {
            mZoneEnum = intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra") as ZoneId
            mUserNameFromCaprica = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra")!!
            mSourceEnum = intent.getSerializableExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra") as MediaSource
            mLoginClientId = intent.getStringExtra("com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra")!!
        }
        // The tag check keeps each resume from stacking another login fragment. The tag is the one
        // showWebLogin passes to showFragment.
        if (fragmentManager.findFragmentByTag("tunein.WebLoginFragment") == null) {
            showWebLogin()
        }
    }

    companion object
}
