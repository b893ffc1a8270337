package pandora.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.ui.BaseFragment;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

/**
 * Launch screen whose login button starts the webview login.
 */
public class PandoraLaunchFragment extends BaseFragment {

    private TextView titleView;
    private ImageView iconView;
    private BroadcastReceiver loginReceiver;

    @Override
    public void onResume() {
        super.onResume();
        // The Pandora volume style is reapplied every time onResume runs.
        applyVolumeStyle(StringIds.pandoraVolumeState, StringIds.pandoraVolumeColor, StringIds.pandoraTintColor, true);
    }

    @Override
    protected Drawable cancelBackgroundTask() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the status bar color.
        int color = ContextCompat.getColor(requireContext().getApplicationContext(), StringIds.statusBarColor);
        // The status bar color is set from a resource as soon as the fragment is created.
        requireActivity().getWindow().setStatusBarColor(color);

        IntentFilter filters = new IntentFilter();

        // Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        getLastTaskReason().registerReceiver(loginReceiver, filters);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.launchTheme;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(ResourceIdsSetOne.launchLayout, parent, false);

        // Get references for the views.
        titleView = (TextView) rootView.findViewById(ViewIds.titleText);
        iconView = (ImageView) rootView.findViewById(ViewIds.iconImage);
        final Button loginButton = (Button) rootView.findViewById(ViewIds.loginButton);
        loginButton.setOnClickListener(view -> onLoginClicked(view));

        // Title empty and icon fully transparent, since ColorDrawable(0) has zero alpha.
        setActionBarTitleAndIcon("", new ColorDrawable(0));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after createContentView2, so titleView and iconView are already assigned.
        showLaunchContent();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        getLastTaskReason().unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    @Override
    protected boolean getDataKey() {
        return true;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        // Back is allowed here, unlike on the authorize screen.
        return true;
    }

    @Override
    protected String getStartAction() {
        return "LaunchFragment";
    }

    /**
     * Change the style used by the volume buttons.
     *
     * @param volumeState
     *
     * style to use for the volume.
     * @param volumeColor
     *
     * the color to use for the volume.
     * @param tintColor
     *
     * tint to use for the volume control
     * @param isEnabled
     *
     * whether the button is enabled.
     */
    private void applyVolumeStyle(int volumeState, int volumeColor, int tintColor, boolean isEnabled) {
        if (getActivity() != null) {
            // The cast requires the host to be a GarraBexAppCompatActivityWithMasterVolume and
            // throws ClassCastException otherwise.
            GarraBexAppCompatActivityWithMasterVolume activity = (GarraBexAppCompatActivityWithMasterVolume)getActivity();

            // Update the volume button styles.
            activity.setVolumeState(volumeState, volumeColor, isEnabled);
            activity.setTintColor(tintColor);
        }
    }

    /**
     * Change the icon and title of the action bar.
     *
     * @param newTitle
     *
     * title to be given to the action bar.
     * @param newIcon
     *
     * icon to be given to the action bar.
     */
    private void setActionBarTitleAndIcon(final String newTitle, final Drawable newIcon) {
        // Change the application bar to its new look.
        final FragmentActivity activity = getActivity();
        // instanceof also rejects a null activity.
        if (activity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(newIcon);
                actionBar.setTitle(newTitle);
            }
        }
    }

    /**
     * This method sets the title and the icon of the launch screen.
     */
    private void showLaunchContent() {
        titleView.setText(getString(StringResourceIds.launchTitle));

        iconView.setImageResource(ResourceIds.pandoraLaunchIcon);
    }

    /***
     * This method handles what occurs when the login button is pressed.
     *
     * @param view
     *
     * the current view.
     */
    private void onLoginClicked(View view) {
        launchWebviewLogin();
    }

    /**
     * This method starts the process of logging into Pandora with a webview.
     */
    public void launchWebviewLogin() {
        final Intent intent = new Intent("com.solrovia.garrabex.pandora.launch_webview_login");

        if (getArguments() != null) {
            // All of this fragment's arguments are forwarded as extras; without arguments, the
            // intent carries only its action.
            intent.putExtras(getArguments());
        }
        getLastTaskReason().sendBroadcast(intent);
    }
}
