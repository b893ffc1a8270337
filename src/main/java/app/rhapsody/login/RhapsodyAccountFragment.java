/*
 * Shows the Rhapsody account screen with two buttons. One logs out of RhapsodyService and sends a
 * change_login broadcast through the LocalBroadcastManager taken in onAttach. The other opens the
 * service's account URL externally. The action bar is made transparent and the host's speaker
 * volume is enabled on view creation, then reset in onDestroy. onCreateView needs a
 * RhapsodyActivity host and updateToolbar needs a GarraBexAppCompatActivityWithMasterVolume host,
 * or the casts throw. Listeners are attached in onViewCreated after rhapsodyManager is set.
 */
package app.rhapsody.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ColorResourceIds;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodyActivity;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RhapsodyAccountFragment extends Fragment {

    /**
     * Set in onAttach, before any view exists, so it is ready when the change-login handler runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Assigned in onViewCreated just before the listeners that read it at click time are attached.
     */
    private RhapsodyService rhapsodyManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Fetch action bar for setting styles/colors.
        ActionBar actionBar = ((RhapsodyActivity) getActivity()).getSupportActionBar();

        // A host that is not a RhapsodyActivity throws ClassCastException at the cast above. A
        // null getActivity() passes the cast and then throws NullPointerException on
        // getSupportActionBar.
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(inflater.getContext(),
                    android.R.color.transparent)));
        }

        // Enables speaker volume with Q1, V1 and tint h1. onDestroy undoes this with N1, Q1, W0
        // and false.
        updateToolbar(ColorResourceIds.Q1, ColorResourceIds.V1,
                ColorResourceIds.h1, true);

        // Layout t0 must contain buttons F1 and P6. When account actions are enabled,
        // setupClickListeners calls setOnClickListener on both.
        return inflater.inflate(ResourceIdsSetOne.t0, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fetched before setupClickListeners, so rhapsodyManager is non-null by the time any click
        // handler runs.
        rhapsodyManager = RhapsodyService.getInstance();
        setupClickListeners();
    }

    /**
     * Casts the host to GarraBexAppCompatActivityWithMasterVolume, so another host type throws
     * ClassCastException. A null activity skips the update.
     */
    private void updateToolbar(int speakerVolume, int index, int tintColor, boolean enableSpeakerVolume) {

        if (getActivity() != null) {

            GarraBexAppCompatActivityWithMasterVolume activity = (GarraBexAppCompatActivityWithMasterVolume) getActivity();
            activity.setVolumeState(speakerVolume, index, enableSpeakerVolume);
            activity.setTintColor(tintColor);
        }
    }

    private void setupClickListeners() {

        View view = getView();

        // When getView() yields null, no listeners are attached at all.
        if (view == null)
            return;

        Button change_login_button = (Button) view.findViewById(ViewIds.F1);
        Button manage_account_button = (Button) view.findViewById(ViewIds.P6);

        // When account actions are disabled, neither button gets a click listener.
        if (!ApplicationSingleton.isAccountActionsDisabled()) {

            change_login_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // logout is called on the click thread before the broadcast is built and sent.
                    rhapsodyManager.logout();

                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.rhapsody.change_login");
                    localBroadcastManager.sendBroadcast(intent);
                }
            });

            manage_account_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // prepareExternalNavigation runs right before openUri on every tap.
                    ApplicationSingleton.prepareExternalNavigation();
                    // getActivity() and the account URL are both read at click time, not when the
                    // listener is created.
                    ApplicationSingleton.openUri(getActivity(), Uri.parse(rhapsodyManager.getAccountUrl()));
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the pre-screen volume state. It is skipped if the activity is already gone.
        updateToolbar(ColorResourceIds.N1, ColorResourceIds.Q1,
                ColorResourceIds.W0, false);
    }
}
