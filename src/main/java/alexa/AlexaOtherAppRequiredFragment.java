/*
 * Shows a screen that asks the user to continue setup in a partner's app. onAttach reads the
 * partner Brand from the fragment arguments, and the view names that partner in its description
 * and button. Pressing the button launches the partner's package with a boolean extra, then
 * broadcasts a request for the clean-up-and-launch screen. Because onAttach precedes view
 * creation, the partner is set before any other method reads it.
 */
package alexa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.ui.BaseFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;

/**
 * Asks the user to continue the Alexa setup in the partner's app.
 */
public class AlexaOtherAppRequiredFragment extends BaseFragment {

    /**
     * Set in onAttach, which throws when the argument is missing, so it is non-null from then on.
     */
    private Brand partner;

    /**
     * Called when the user clicks on the 'setup' button.
     *
     * @param theView The view.
     */
    private void onSetupClicked( final View theView ) {
        launchCleanUpAndSetup();
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getDefaultLimit().getResources().getString(StringResourceIds.stringActionBarTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.themeDefault;
    }

    @Override
    protected String getStartAction() {
        return "AlexaOtherAppRequiredFragment";
    }

    @Override
    protected View createContentView2(final Context context, final ViewGroup container, final Bundle savedInstanceState ) {

        final LayoutInflater inflater = ( LayoutInflater ) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

        final View contentView = inflater.inflate( ResourceIdsSetOne.layoutOtherApp, container, false );

        final Button fixupButton = contentView.findViewById( ViewIds.buttonSetup );
        fixupButton.setOnClickListener( view -> onSetupClicked( view ) );

        final String partnerName = partner.getDisplayName();

        final TextView desc = contentView.findViewById( ViewIds.textDescription );
        // Both strings are format resources that take the partner's display name as their one
        // argument.
        desc.setText(getString(StringResourceIds.stringOtherAppDescription,
                partnerName));
        desc.setGravity(Gravity.CENTER_HORIZONTAL);

        fixupButton.setText(getString(StringResourceIds.stringSetupButton,
                partnerName));

        return ( contentView );
    }

    /**
     * Launches the partner's app, then requests the clean-up-and-launch screen.
     *
     */
    public void launchCleanUpAndSetup() {
        final String packageName = partner.getPackageName();
        final Bundle extras = new Bundle();
        // Sent to the launched app alongside its package name, marking this launch with a true
        // flag.
        extras.putBoolean( "android.intent.action.EXTRA_GARRABEX_LAUNCHED_FOR_ALEXA_SETUP", true );

        // The partner app is started first; the broadcast below then asks this app for the
        // clean-up screen.
        ApplicationSingleton.launchExternalAppWithExtras(getActivity(), packageName, extras );

        // Request the clean-up-and-launch screen.
        final Intent cleanUpAndLaunchFragmentIntent = new Intent();
        cleanUpAndLaunchFragmentIntent.setAction( "com.solrovia.garrabex.alexa.ui.clean_up_and_launch_alexa_fragment" );

        getLastTaskReason().sendBroadcast(cleanUpAndLaunchFragmentIntent );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach( context );

        // Get the args from the bundle.
        final Bundle arguments = getArguments();
        // Requires an arguments Bundle holding a Brand under this key. A missing key yields null,
        // and the check below throws.
        partner = ( Brand ) arguments.getSerializable( "com.solrovia.garrabex.alexa.extra.partner_serializable_arg" );

        if (partner == null) {
            throw new IllegalArgumentException("PartnerEnum is missing!");
        }
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

}
