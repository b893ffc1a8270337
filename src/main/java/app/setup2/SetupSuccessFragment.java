/*
 * Success page that ends setup. It draws a colored background and status bar, and for one brand
 * asks through a local broadcast to recolor the action bar separator. Its done button clears the
 * device list and the controller's cache and stored step, broadcasts the action that launches the
 * start panel, then starts MainActivity with a slide transition and finishes the current activity.
 * localBroadcastManager is set in onAttach, which precedes onViewCreated, so both broadcasts have
 * a manager.
 */
package app.setup2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import app.ui.BaseFragment;
import app.ui.Toggleable;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;

import garrabex.setup.WifiSetupController;

public class SetupSuccessFragment extends BaseFragment implements Toggleable {

    private Button doneButton;
    /**
     * Protected so subclasses can send broadcasts through the same manager.
     */
    protected androidx.localbroadcastmanager.content.LocalBroadcastManager localBroadcastManager;

    @Override
    protected Drawable getBackgroundDrawable2() {
        return new ColorDrawable(ContextCompat.getColor(getDefaultLimit(), StringIds.successBackgroundColor));
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.titleSetup);
    }

    @Override
    protected int getSavedResultSet() {
        return StringIds.successBarColor;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.themeSetupFlow;
    }

    @Override
    protected String getStartAction() {
        return "SetupSuccessFragment";
    }

    @Override
    protected boolean getResultAction() {
        return true;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = inflater.inflate(ResourceIdsSetOne.layoutSetupSuccess, container, false);

        // The click listener is attached later in onViewCreated, so doneButton must be assigned
        // here first.
        doneButton = view.findViewById(ViewIds.buttonPrimary);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        localBroadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sends the separator broadcast for the matching brand as soon as the view exists.
        updateActionBarSeparator();

        applyStatusBarStyle();

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The device list is cleared even when getActivity() is null; everything else needs a
                // non-null getActivity().
                ApplicationSingleton.getInstance().clearDeviceList();

                if ( getActivity() != null ) {
                    // The cache and the stored step are cleared before the start-panel broadcast
                    // is sent and MainActivity is started.
                    WifiSetupController.getInstance().clearCache();

                    // Update the action bar separator
                    refreshActionBarSeparator(SetupSuccessFragment.this);

                    // Clear the setup step
                    WifiSetupController.getInstance().setSetupStep(null);

                    Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.speaker.action.launch_start_panel_on_module_fragment");
                    localBroadcastManager.sendBroadcast(intent);

                    // No extras are passed; getActivity() is finished only after the slide transition.
                    ActivityTransitions.startActivityWithExtras(getActivity(), MainActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, null);
                    // Finishing removes this activity from the back stack, so going back from
                    // MainActivity does not return to the success page.
                    getActivity().finishAfterTransition();
                }
            }
        });
    }

    // Sets the color of the action bar separator for the matching brand only.
    static void refreshActionBarSeparator(SetupSuccessFragment fragment) {
        // Static helper called from the anonymous click listener with SetupSuccessFragment.this;
        // it only forwards to updateActionBarSeparator.
        fragment.updateActionBarSeparator();
    }

    // Applies styling for the status bar
    private void applyStatusBarStyle() {
        // Without getActivity() the status bar is left as it is.
        if ( getActivity() == null ) return;

        // Draw the status bar background
        Window window = getActivity().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(StringIds.statusBarColor));

        if ( BrandConstants.brand == Brand.DTS ) {
            // Use dark status bar icons
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    // Update the color of the action bar separator for the matching brand only.
    private void updateActionBarSeparator() {
        // Other brands send nothing; for the matching brand the extra is always true.
        if ( BrandConstants.brand == Brand.DTS ) {
            Intent intent = new Intent("com.solrovia.garrabex.update_action_bar_separator_color");
            intent.putExtra("com.solrovia.garrabex.update_action_bar_separator_arg", true);
            // Uses the manager from onAttach, so this must not run before the fragment is
            // attached.
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public boolean isToggled() {
        // Always false, so this page reports itself as not toggled.
        return false;
    }
}
