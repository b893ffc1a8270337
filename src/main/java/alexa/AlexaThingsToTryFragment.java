/*
 * Final Alexa screen, showing a paragraph with a tappable phrase that launches the external app
 * with the given package name, plus a continue button. Continue opens the setup success activity
 * when entered from setup; otherwise it broadcasts a request to pop back to the entry tagged
 * AlexaFragment. As a Toggleable, isToggled redirects and returns false in two cases: from setup
 * it requests the main menu, and after a completed Alexa setup it pops to AlexaFragment. In every
 * other case it returns true.
 */
package alexa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.setup.SetupSuccessActivity;

import app.ui.BaseFragment;
import app.ui.Toggleable;

public class AlexaThingsToTryFragment extends BaseFragment implements Toggleable {

    //<editor-fold desc="Private Members">
    private LocalBroadcastManager navigator;

    /**
     * Read from the arguments in onAttach; it decides where continue and isToggled lead.
     */
    private boolean enteredFromSetup;
    /**
     * Read from the arguments in onAttach, defaulting to false; only isToggled consults it.
     */
    private boolean completedAlexaSetup;
    //</editor-fold>

    //<editor-fold desc="Private Helpers">
    private void navigateToMainMenu(boolean newIntent) {
        // The boolean extra is passed through unchanged; isToggled always sends false.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.alexa.ui.app_main_menu");
        intent.putExtra("com.solrovia.garrabex.alexa.ui.extra.app_main_menu", newIntent);
        navigator.sendBroadcast(intent);
    }
    //</editor-fold>

    //<editor-fold desc="ListFragment Click Forwarding Methods">
    private void onContinueClicked(View view) {
        continueSetup();
    }
    //</editor-fold>

    //<editor-fold desc="ListFragment Methods">

    private void finishSetup() {
        // Does nothing when detached; otherwise it opens the success activity with the launch flag
        // and finishes this activity after the transition.
        Context context = getActivity();
        if (null != context) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("com.solrovia.garrabex.setup.launch_setup_success", true);
            ActivityTransitions.startActivityWithExtras(getActivity(), SetupSuccessActivity.class, ActivityTransitions.TransitionType.SLIDE_RIGHT, bundle);
            getActivity().finishAfterTransition();
        }
    }

    /**
     * Broadcasts a pop action naming AlexaFragment as the tag to return to.
     */
    private void navigateToAlexaFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.alexa.ui.pop_to_specified_tag");
        intent.putExtra("com.solrovia.garrabex.alexa.ui.pop_tag_arg", "AlexaFragment");
        navigator.sendBroadcast(intent);
    }
    //</editor-fold>

    //<editor-fold desc="BaseFragment Methods">
    @Override
    protected CharSequence getActionBarTitle() {
        String mRootTitle = getDefaultLimit().getResources().getString(StringResourceIds.thingsToTryTitle);

        return mRootTitle;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alexaTheme;
    }

    @Override
    protected String getStartAction() {
        return "AlexaThingsToTryFragment";
    }
    //</editor-fold>

    //<editor-fold desc="ListFragment Specific Methods">

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceIdsSetOne.alexaThingsToTryLayout, container, false);
        final TextView openAlexaSubtitleText = view.findViewById(ViewIds.openAlexaSubtitle);

        Button continueButton = view.findViewById(ViewIds.continueButton);
        continueButton.setOnClickListener(this::onContinueClicked);

        String openAlexaString = getString(StringResourceIds.openAlexaAppText);

        // The app phrase is formatted into the paragraph and then located again to place the span.
        String openAlexaParagraph = getString(StringResourceIds.openAlexaParagraph, openAlexaString);

        SpannableString spannableString = new SpannableString(openAlexaParagraph);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ApplicationSingleton.launchExternalApp(getActivity(), "com.amazon.dee.app");
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Keeps the default link styling from super but turns off the underline.
                ds.setUnderlineText(false);
            }
        };
        // indexOf returns the first match, so the span covers the first occurrence; for example, a
        // phrase of length 10 at index 25 spans characters 25 to 34, with end 35 exclusive.
        final int snippetIndex = openAlexaParagraph.indexOf(openAlexaString);
        // Exclusive-exclusive means text inserted at either edge is not pulled into the span.
        spannableString.setSpan(clickableSpan, snippetIndex, snippetIndex + openAlexaString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        openAlexaSubtitleText.setText(spannableString);
        // Without LinkMovementMethod the TextView would not dispatch taps to the ClickableSpan.
        openAlexaSubtitleText.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    void continueSetup() {
        // Only the setup flag is consulted here; completedAlexaSetup plays no part.
        if (enteredFromSetup) {
            finishSetup();
        } else {
            navigateToAlexaFragment();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Fragment Methods">

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.navigator = LocalBroadcastManager.getInstance(context);

        // Reset on each attach, so a missing argument bundle leaves setup mode off.
        enteredFromSetup = false;

        Bundle arguments = getArguments();

        if (arguments != null) {
            enteredFromSetup = arguments.getBoolean("com.solrovia.garrabex.alexa.ui.entered_from_garrabex_setup", false);
            completedAlexaSetup = arguments.getBoolean("com.solrovia.garrabex.alexa.ui.completed_alexa_setup", false);
        }
    }
    //</editor-fold>

    //<editor-fold desc="Toggleable Methods">
    @Override
    public boolean isToggled() {
        // Setup mode is checked first, so when both flags are set only the main-menu broadcast is
        // sent.
        if (enteredFromSetup) {
            navigateToMainMenu(false);
            return false;
        }

        if (completedAlexaSetup) {
            navigateToAlexaFragment();
            return false;
        }

        return true;
    }
    //</editor-fold>
}
