/*
 * Shows an upgrade offer with two buttons and reports the user's choice through local broadcasts.
 * onCreateView sets up the action bar and inflates the themed layout. onViewCreated then fetches
 * the Deezer singleton and the service facade before binding the buttons, and onAttach supplies
 * the broadcast manager that the click handlers need. Binding marks the singleton active. Each
 * click path that completes, whether a successful authorization or the main-menu button, marks it
 * inactive before broadcasting.
 */
package app.deezer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment offering the user a Deezer upgrade.
 *
 */
public class DeezerUpgradeFragment extends Fragment {
    private LocalBroadcastManager broadcastManager;
    private DeezerSingleton deezerSingleton;
    private DeezerServiceFacade deezerService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.deezer_theme);

        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(StringResourceIds.deezer_upgrade_title));
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The up indicator is resolved from the homeAsUpIndicator attribute of the wrapped
                // deezer_theme context, not from the activity's own theme.
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.resolveThemeResourceId(context, android.R.attr.homeAsUpIndicator));
            }
        }

        // Inflating through the wrapped context applies deezer_theme to the layout.
        LayoutInflater inflaterWithTheme = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return inflaterWithTheme.inflate(ResourceIdsSetOne.deezer_upgrade_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both fields are assigned before bindButtons, so the click handlers find them already
        // set.
        deezerSingleton = DeezerSingleton.getInstance();
        deezerService = DeezerServiceFacade.getInstance();
        bindButtons();
    }

    /**
     * Handles the necessary setup required to support actions in this Fragment.
     *
     * @param context the calling Context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Called from onViewCreated() and registers OnClick listeners for buttons in the fragment.
     */
    private void bindButtons() {
        View rootView = getView();
        // With no view, no listener is bound and the singleton is not marked active.
        if (rootView != null) {
            // This happens even when isGarraBexDisabled() is true; in that case the buttons get no
            // listeners and do nothing.
            DeezerSingleton.getInstance().setActive(true);
            Button upgradeButton = rootView.findViewById(ViewIds.upgrade_button);
            Button launchMainMenuButton = rootView.findViewById(ViewIds.launch_main_menu_button);

            if (!ApplicationSingleton.isGarraBexDisabled()) {
                upgradeButton.setOnClickListener(v -> DeezerUpgradeFragment.this.onUpgradeClicked(v));
                launchMainMenuButton.setOnClickListener(v -> DeezerUpgradeFragment.this.onLaunchMainMenuClicked(v));
            }
        }
    }

    /**
     * Called when the "Upgrade" button is clicked.
     */
    private void onUpgradeClicked(View v) {
        Context context = getActivity();
        // The session token from the facade is parsed as a URI and opened before authorization is
        // attempted.
        String sessionToken = deezerService.getSessionToken();
        ApplicationSingleton.openUri(context, Uri.parse(sessionToken));

        // Only a true result marks the singleton inactive and sends the upgrade-success action. On
        // false, nothing further happens and the singleton stays active.
        if (DeezerServiceFacade.getInstance().authorize(getActivity())) {
            deezerSingleton.setActive(false);
            Intent upgradedIntent = new Intent();
            upgradedIntent.setAction("com.solrovia.garrabex.deezer.upgrade_success");
            broadcastManager.sendBroadcast(upgradedIntent);
        }
    }

    /**
     * Called when the main menu button is clicked.
     */
    private void onLaunchMainMenuClicked(View v) {
        // The singleton is cleared before the broadcast is sent, in the same order as the upgrade
        // path.
        deezerSingleton.setActive(false);
        Intent launchIntent = new Intent();
        launchIntent.setAction("com.solrovia.garrabex.deezer.launch_main_menu_fragment");
        broadcastManager.sendBroadcast(launchIntent);
    }
}
