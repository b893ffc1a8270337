/*
 * Shows the cast terms and privacy text, turns fixed character ranges of it into clickable links,
 * and routes the two buttons. onAttach reads the arguments: the cast state, the setup and
 * software-update flags, and a list. Those values then decide the action bar title, whether the
 * accept button shows, and where each button leads. Accept either finishes setup or broadcasts the
 * main-screen action. Decline broadcasts the help-improve action and carries every argument
 * forward. getLocalBroadcastManager and isToggled share one condition: true unless the screen was
 * entered from setup without a software update.
 */
package app.chromecast.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.chromecast.data.CastState;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.setup.SetupSuccessActivity;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ActivityTransitions;

import java.util.ArrayList;

import app.ui.BaseFragment;
import app.ui.Toggleable;

/**
 * Terms of Service fragment for Garrabex-Chromecast
 */
public class ChromecastTermsOfServiceFragment extends BaseFragment implements Toggleable
{

    private TextView termsText;
    private TextView privacyText;
    private Button acceptButton;
    private Button declineButton;

    /**
     * a boolean indicates whether user enter Chromecast ToS from setup or not
     */
    private boolean fromSetup = false;

    /**
     * a boolean indicates Chromecast ToS triggered by software update ToS
     */
    private boolean fromSoftwareUpdate = false;

    private CastState castState;

    /**
     * Read as a Serializable argument and may be null. onAcceptClick checks whether it is
     * non-empty, and launchHelpImprove passes it on unchanged.
     */
    private ArrayList garrabexList;

    private void launchMainScreen() {

        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.chromecast.launch_main_modular_screen_fragment");
        // The broadcast goes out through getLastTaskReason(), the same sender launchHelpImprove
        // uses.
        getLastTaskReason().sendBroadcast(intent);

    }

    private void launchHelpImprove() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.chromecast.launch_chromecast_help_improve_action");
        intent.putExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState);
        intent.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", fromSetup);
        // All four values are forwarded so that the next screen sees the same flow flags and cast
        // state.
        intent.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", garrabexList);
        intent.putExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", fromSoftwareUpdate);
        getLastTaskReason().sendBroadcast(intent);
    }

    /**
     * Does nothing when getActivity() returns null. Otherwise it starts the setup success screen and
     * finishes the current activity after the transition.
     */
    private void finishSetup() {
        if (getActivity() != null) {

            Bundle options = new Bundle();
            options.putBoolean("com.solrovia.garrabex.setup.launch_setup_success", true);
            // Starts the success screen before finishAfterTransition, so the slide-right
            // transition runs before the current activity closes.
            ActivityTransitions.startActivityWithExtras(getActivity(),
                    SetupSuccessActivity.class,
                    ActivityTransitions.TransitionType.SLIDE_RIGHT, options);
            getActivity().finishAfterTransition();
        }
    }

    /*
     * When to show two buttons:
     * 1. Enter from software update;
     * 2. Enter from setup and user haven't enabled chromecast on current speaker.
     * Otherwise only one button is shown.
     */
    private void onAcceptClick(View v) {
        // Setup is finished only when the screen came from setup with a non-empty list. For
        // example, fromSetup true with a null or empty list still goes to the main screen.
        if (fromSetup && garrabexList != null && garrabexList.size() > 0) {
            finishSetup();
        } else {
            launchMainScreen();
        }
    }

    private void onImproveClick(View v) {
        launchHelpImprove();
    }

    private void adjustButtonMargin() {
        // Decline button will now be the only button, so update the layout to reflect this
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) declineButton.getLayoutParams();
        // Only the bottom margin changes. The dimension is cast to int, which truncates any
        // fraction.
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, (int) getResources().getDimension(DrawableIds.singleButtonBottomMargin));
        declineButton.setLayoutParams(layoutParams);
    }

    private void linkifyTerms() {

        // Reads the text already in the inflated views, so it must run after createContentView2
        // has set termsText and privacyText, as onViewCreated ensures.
        String termsString = termsText.getText().toString();
        SpannableString termsStringSpannable = new SpannableString(termsString);
        String privacyString = privacyText.getText().toString();
        SpannableString privacyStringSpannable = new SpannableString(privacyString);

        ClickableSpan termsSpanClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ApplicationSingleton.openUri(getActivity(),Uri.parse("https://policies.google.com/terms"));
            }
        };

        ClickableSpan privacySpanClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ApplicationSingleton.openUri(getActivity(),Uri.parse("https://policies.google.com/privacy"));
            }
        };

        ClickableSpan privacyCastSpanClick = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ApplicationSingleton.openUri(getActivity(),Uri.parse("https://g.co/cast/privacy"));
            }
        };

        // The spans sit at fixed character offsets, with the end index exclusive: 108 to 131 and
        // 137 to 158. In an English locale they are applied without further checks. Otherwise both
        // expected phrases must be present and the text must be longer than 158, so that the last
        // end offset fits.
        if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("en")
                || (termsString.contains("Google Terms of Service")
                && termsString.contains("Google Privacy Policy")
                && termsString.length() > 158)) {
            termsStringSpannable.setSpan(termsSpanClick, 108, 131, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsStringSpannable.setSpan(privacySpanClick, 137, 158, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            termsText.setText(termsStringSpannable);
            termsText.setMovementMethod(LinkMovementMethod.getInstance());
            // The link color is set to the text's default color, so the linked ranges are not
            // shown in a different color.
            termsText.setLinkTextColor(termsText.getTextColors().getDefaultColor());
        }

        if (getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("en")
                || (privacyString.contains("g.co/cast/privacy") && privacyString.length() > 77)) {
            // The single privacy span covers offsets 60 to 77. In a non-English locale it needs
            // the text to contain the cast privacy path and be longer than 77.
            privacyStringSpannable.setSpan(privacyCastSpanClick, 60, 77, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            privacyText.setText(privacyStringSpannable);
            privacyText.setMovementMethod(LinkMovementMethod.getInstance());
            privacyText.setLinkTextColor(privacyText.getTextColors().getDefaultColor());
        }
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.chromecastTheme;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        // The cast title appears only in the setup-only flow; a software update or the non-setup
        // case shows the terms title.
        if (fromSetup && !fromSoftwareUpdate) {
            return getResources().getString(StringResourceIds.chromecastTitle);
        } else {
            return getResources().getString(StringResourceIds.chromecastTermsTitle);
        }
    }

    @Override
    protected View createContentView2(Context contextThemeWrapper, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater lf = (LayoutInflater)contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = lf.inflate(ResourceIdsSetOne.chromecastTermsOfService, container, false);

        termsText = (TextView)rootView.findViewById(ViewIds.chromecastTermsText);
        privacyText = (TextView)rootView.findViewById(ViewIds.chromecastPrivacyText);
        declineButton = (Button)rootView.findViewById(ViewIds.chromecastDeclineButton);
        acceptButton = (Button)rootView.findViewById(ViewIds.chromecastAcceptButton);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();

        if (bundle != null){
            // API 33 and up use the typed getParcelable overload, while older versions use the
            // untyped one.
            if (Build.VERSION.SDK_INT >= 33) {
                castState = bundle.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", CastState.class);
            } else {
                castState = bundle.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state");
            }
            // getBoolean returns false when a key is missing, so both flags default to false.
            fromSetup = bundle.getBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup");
            fromSoftwareUpdate = bundle.getBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update");
            garrabexList = (ArrayList) bundle.getSerializable("com.solrovia.garrabex.chromecast.entered_from_garrabex_list");
        }
        new StringBuilder().append("mCastState = ").append(this.castState);
        new StringBuilder().append("mbFromSetup = ").append(this.fromSetup);
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        // Same condition as isToggled. For example, fromSetup true with fromSoftwareUpdate false
        // gives false.
        return !fromSetup || fromSoftwareUpdate;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected String getStartAction() {
        return "ChromecastTermsOfServiceFragment";
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        linkifyTerms();

        // A software update shows accept. From setup with castEnabled "1", accept is hidden; any
        // other setup state shows it. Outside both flows it is hidden. When accept is hidden,
        // decline's bottom margin is adjusted.
        if (fromSoftwareUpdate) {
            acceptButton.setVisibility(View.VISIBLE);
        } else {
            if (fromSetup) {
                if (castState != null && castState.getCastEnabled().equals("1")) {
                    //case : setup + Chromecast enabled = true
                    //need to show one button
                    acceptButton.setVisibility(View.GONE);
                    adjustButtonMargin();
                } else {
                    //case : setup + Chromecast enabled = false
                    //need to show two button
                    acceptButton.setVisibility(View.VISIBLE);
                }
            } else {
                //case :  not setup flow, and not software update
                //need to show one button
                acceptButton.setVisibility(View.GONE);
                adjustButtonMargin();
            }
        }


        // Decline goes to help-improve through onImproveClick. Accept's listener is set even when
        // the button is hidden.
        declineButton.setOnClickListener(view1 -> ChromecastTermsOfServiceFragment.this.onImproveClick(view1));
        acceptButton.setOnClickListener(view12 -> ChromecastTermsOfServiceFragment.this.onAcceptClick(view12));
    }

    @Override
    public boolean isToggled() {
        return !fromSetup || fromSoftwareUpdate;
    }
}
