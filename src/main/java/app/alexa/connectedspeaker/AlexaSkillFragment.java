/*
 * Base for the skill screens: subclasses supply only resource IDs and a done-menu flag, and this
 * class builds the content view from one shared layout holding an image, a heading and two
 * messages. onAttach sets up what the rest needs: the LocalBroadcastManager that
 * popToAlexaFragment sends through, the optional DeviceGroup from the arguments, and options-menu
 * registration only when the done menu is enabled. The done item sends a local broadcast asking to
 * pop to the "AlexaFragment" tag, and the open-app button launches an external app by package
 * name. isDoneMenuEnabled also drives isToggled and getLocalBroadcastManager, both as its
 * negation.
 */
package app.alexa.connectedspeaker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.ResourceIdsSetOne;

import app.ui.BaseFragment;
import app.ui.Toggleable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Base fragment class for the Alexa connected speaker skill screens
 */

abstract public class AlexaSkillFragment extends BaseFragment implements Toggleable {

    /**
     * Device group read from the arguments in onAttach; null when there are no arguments or the
     * key is absent. AlexaSkillSettingsFragment reads it for its action bar title.
     */
    protected DeviceGroup mDevice;

    protected abstract int getTitleResId();

    protected abstract int getImageResId();

    protected abstract int getFirstMessageResId();

    protected abstract int getSecondMessageResId();

    protected abstract int getHeadingResId();

    /**
     * The options menu registration, the done item, isToggled and getLocalBroadcastManager all
     * follow this one flag.
     */
    protected abstract boolean isDoneMenuEnabled();

    /**
     * Obtained in onAttach from the attaching context and used here only to send the pop
     * broadcast.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the done item is handled here; any other item falls through to BaseFragment.
        if (menuItem.getItemId() == ViewIds.action_done) {
            popToAlexaFragment();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // The title text comes from the subclass's getTitleResId, looked up through the resources
        // of the object getDefaultLimit() returns.
        return getDefaultLimit().getResources().getString(getTitleResId());
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alexa_theme;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        // Inverse of the done flag: true only for subclasses without a done menu, such as the
        // settings screen.
        return !isDoneMenuEnabled();
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false so the caller adds the view; the four views filled below must
        // exist in this layout, or findViewById returns null and the call on it throws
        // NullPointerException.
        View rootView = inflater.inflate(ResourceIdsSetOne.alexa_skill_fragment, container, false);

        ((ImageView) rootView.findViewById(ViewIds.skill_image)).setImageResource(getImageResId());
        ((TextView) rootView.findViewById(ViewIds.skill_heading)).setText(getHeadingResId());
        ((TextView) rootView.findViewById(ViewIds.skill_first_message)).setText(getFirstMessageResId());
        ((TextView) rootView.findViewById(ViewIds.skill_second_message)).setText(getSecondMessageResId());
        ((Button) rootView.findViewById(ViewIds.open_app_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOpenAppClicked(view);
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fetched here so it is ready before the done item can trigger popToAlexaFragment, which
        // sends through it.
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);

        // Reset first so that attaching again without arguments does not keep a device from an
        // earlier attachment.
        mDevice = null;

        Bundle args = getArguments();

        if (args != null) {
            mDevice = (DeviceGroup) args.getSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");
        }

        // Registers for the menu only when the done item will be inflated, so onCreateOptionsMenu
        // runs only for those subclasses.
        setHasOptionsMenu(isDoneMenuEnabled());
    }


    public void openAlexaApp() {
        Context context = getActivity();
        // Launches the external app by its package name through ApplicationSingleton, using the
        // current activity as the context.
        ApplicationSingleton.launchExternalApp(context, "com.amazon.dee.app");
    }

    private void popToAlexaFragment() {
        Intent popIntent = new Intent();
        // Sends the tag "AlexaFragment" under the pop-tag key, for a receiver of this action on
        // the same LocalBroadcastManager.
        popIntent.setAction("com.solrovia.garrabex.alexa.ui.pop_to_specified_tag");
        popIntent.putExtra("com.solrovia.garrabex.alexa.ui.pop_tag_arg", "AlexaFragment");
        mLocalBroadcastManager.sendBroadcast(popIntent);
    }

    private void onOpenAppClicked(View v) {
        openAlexaApp();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        new StringBuilder().append("onCreateOptionsMenu [").append(this).append("] - isDoneMenuEnabled(): ").append(isDoneMenuEnabled());

        // The done menu is inflated only when enabled, so action_done can reach onOptionsItemSelected only in those
        // subclasses.
        if (isDoneMenuEnabled()) {
            inflater.inflate(ResourceIdsSetTwo.done_menu, menu);
        }
    }

    @Override
    public boolean isToggled() {
        // A screen counts as toggled only when it has no done menu.
        return !isDoneMenuEnabled();
    }
}
