/*
 * Asks the user to grant permission to modify system settings. The OK button opens the system
 * screen for this package; if no activity handles it, a write_settings_missing broadcast is sent
 * instead. On each onResume, when ApplicationSingleton says the check applies and
 * Settings.System.canWrite is true, it requests a Wi-Fi network, makes any network reported
 * available the process default, and broadcasts transition_to_main_menu. mWifiCallback keeps later
 * resumes from making a second network request.
 */
package app.settings.permission;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Asks for the write-settings grant. The check runs in onResume, so a grant made in system settings is
 * picked up on return.
 */
public class WriteSettingsPermissionFragment extends Fragment {

    /**
     * Null until the first check that finds the grant. After that, later checks skip
     * requestNetwork.
     */
    private ConnectivityManager.NetworkCallback mWifiCallback;

    @Override
    public void onResume() {
        super.onResume();
        checkWriteSettingsPermission();
    }

    private void checkWriteSettingsPermission() {

        // When this returns false, nothing happens: no network request and no broadcast.
        if (ApplicationSingleton.shouldCheckWriteSettings()) {
            FragmentActivity activity = getActivity();
            // Reached only from onResume, where the fragment is attached, so activity is non-null
            // here.
            boolean canWrite = Settings.System.canWrite(activity.getApplicationContext());
            new StringBuilder().append("checkWriteSettingsPermission() - canWrite: ").append(canWrite);

            if (canWrite) {

                // Once a Wi-Fi network is available, bind the whole process to it.
                NetworkRequest.Builder builder = new NetworkRequest.Builder();

                //request a Wi-Fi network
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);

                //get a handle to the ConnectivityManager
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

                //try to set the default network to Wi-Fi
                if (mWifiCallback == null) {
                    mWifiCallback = new ConnectivityManager.NetworkCallback() {

                        @Override
                        public void onAvailable(Network network) {
                            // Each network reported available becomes the default network for the
                            // whole process.
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        }
                    };
                    cm.requestNetwork(builder.build(), mWifiCallback);
                }

                // Sent on every resume that finds the grant, including resumes after the Wi-Fi
                // request was already made.
                Intent transitionToMainMenuIntent = new Intent();
                transitionToMainMenuIntent.setAction("com.solrovia.garrabex.settings.ui.permissions.transition_to_main_menu");
                LocalBroadcastManager.getInstance(activity).sendBroadcast(transitionToMainMenuIntent);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Shares layout x0 with WriteSettingsMissingFragment; here the button opens the settings
        // screen instead.
        View writePermissionLayout = inflater.inflate(ResourceIdsSetOne.x0, container, false);

        TextView TVpermissionMessage = (TextView) writePermissionLayout.findViewById(ViewIds.k8);
        Button okayButton = (Button) writePermissionLayout.findViewById(ViewIds.Y0);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWriteSettingsScreen();
            }
        });

        TVpermissionMessage.setText(StringResourceIds.Ij);
        okayButton.setText(android.R.string.ok);

        return writePermissionLayout;
    }

    public void openWriteSettingsScreen() {
        Context context = getActivity();
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The settings screen is started as a new task, separate from this activity's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package URI scopes the system screen to this app's own grant.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        try {
            startActivity(intent); // try to open write settings screen
        } catch (ActivityNotFoundException ex) {
            // Without a handler for the settings action, the user is routed to
            // WriteSettingsMissingFragment's screen through a local broadcast.
            Intent transitionToWriteSettingsMissingIntent = new Intent();
            transitionToWriteSettingsMissingIntent.setAction("com.solrovia.garrabex.speaker.ui.update.write_settings_missing_fragment");
            LocalBroadcastManager.getInstance(context).sendBroadcast(transitionToWriteSettingsMissingIntent);
        }
    }
}
