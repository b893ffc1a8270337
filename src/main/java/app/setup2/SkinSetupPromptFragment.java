/*
 * Prompt screen with two variants chosen by a boolean argument read in onCreate, which runs before
 * createContentView2 and onViewCreated, so the flag is set before the views are bound. The partner
 * variant replaces the title, subtitle, illustration and settings-button text and builds a
 * different action bar title. The default variant keeps the layout's texts and hides the settings
 * button. Both the settings button and isToggled open a fixed support page through
 * ApplicationSingleton.openUri.
 */
package app.setup2;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.ui.BaseFragment;
import app.ui.Toggleable;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

/**
 * Fragment showing instructions for skin setup.
 */

public class SkinSetupPromptFragment extends BaseFragment implements Toggleable {

    private Button settingsButton;
    private TextView titleText;
    private TextView subtitleText;
    private ImageView illustrationImage;

    /**
     * Read from the arguments in onCreate, false when absent; drives the texts, the image, the title and
     * the settings button.
     */
    private boolean showPartnerSetup;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A missing argument leaves the flag false, which selects the default variant and hides
        // the settings button.
        if (showPartnerSetup) {
            settingsButton.setText(StringResourceIds.textSettingsButton);
            titleText.setText(StringResourceIds.textPartnerTitle);
            subtitleText.setText(StringResourceIds.textPartnerSubtitle);
            illustrationImage.setImageResource(AppResIds.illustrationPartner);
        } else {
            settingsButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected CharSequence getActionBarTitle() {
        if (showPartnerSetup) {
            // Two strings are joined by one space; the brand name comes last in both variants, and
            // only the leading prompt title differs.
            return getString(StringResourceIds.textPromptTitlePartner) + " " + getString(StringResourceIds.textBrandName);
        }

        return getString(StringResourceIds.textPromptTitle) + " " + getString(StringResourceIds.textBrandName);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.themeSetupPage;
    }

    @Override
    protected String getStartAction() {
        return "SkinSetupPromptFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return true;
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
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(ResourceIdsSetOne.layoutSkinSetupPrompt, container, false);

        settingsButton = view.findViewById(ViewIds.buttonSettings);
        // Wired at creation for both variants; in the default variant onViewCreated hides the
        // button, so its listener cannot be reached then.
        settingsButton.setOnClickListener(this::onSettingsClicked);

        titleText = view.findViewById(ViewIds.textSkinTitle);
        subtitleText = view.findViewById(ViewIds.textSkinSubtitle);
        illustrationImage = view.findViewById(ViewIds.imageSkinIllustration);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the field keeps its default of false.
        if (getArguments() != null) {
            showPartnerSetup = getArguments().getBoolean("com.solrovia.garrabex.speaker.ui.startup.show_dish_setup", false);
        }
    }

    private void onSettingsClicked(View view) {
        openSupportPage();
    }

    public void openSupportPage() {
        FragmentActivity activity = getActivity();
        // Does nothing when getActivity() is null.
        if (activity != null) {
            // The fixed URI is parsed again on each call.
            ApplicationSingleton.openUri(activity, Uri.parse("https://vendor.example/support/music_app_settings.html"));
        }
    }

    @Override
    public boolean isToggled() {
        // Each call also opens the support page, so asking for the toggle state has that side
        // effect before it reports false.
        openSupportPage();

        return false;
    }
}
