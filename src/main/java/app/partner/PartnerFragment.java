/*
 * Shows a screen for a partner app, chosen by an id in the fragment arguments, with an explanatory
 * text, a preference checkbox and a button that opens the partner app. onViewCreated fills the
 * title, icon, display name, preference key and package from the id, then calls setupActionBar and
 * setupViews, which read those fields, so the lookup has to come first. Opening the partner
 * ungroups the active zone if it is grouped, launches the app by package name and finishes the
 * host activity. onDestroyView puts the theme's default up indicator back on the action bar.
 */
package app.partner;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

/**
 *   Shows a partner app's screen with an option to open that app
 *
 */
public class PartnerFragment extends Fragment {

    private GarraBexController deviceController;
    private ApplicationSingleton appUtils;

    /**
     * The five fields below are set only for the single partner id that onViewCreated recognises;
     * any other id, or no arguments, leaves them at 0 or null.
     */
    private int titleResId;
    private String partnerName;
    private int iconResId;
    private String preferenceKey;
    private String packageName;

    private void setupActionBar() {
        FragmentActivity activity = getActivity();
        // Runs only when hosted by an AppCompatActivity; other hosts keep their action bar as it
        // is.
        if(activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            actionBar.setTitle(titleResId);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);

            // The up indicator combines the resource resolved from the theme's action bar
            // attribute with the partner icon.
            actionBar.setHomeAsUpIndicator(ApplicationSingleton.combineResources(
                    getResources(),
                    ApplicationSingleton.resolveThemeResourceId(activity, AttrIds2.actionBarThemeAttr),
                    iconResId
            ));
        }
    }

    private void setupViews() {
        Activity activity = getActivity();

        TextView descriptionTextView = (TextView) activity.findViewById(ViewIds.partnerDescription);
        // The text already in the layout serves as the format pattern, with the partner name
        // filled into its placeholder; the checkbox and button below follow the same pattern.
        descriptionTextView.setText(String.format(descriptionTextView.getText().toString(), partnerName));

        CheckBox checkBox = (CheckBox) activity.findViewById(ViewIds.partnerCheckbox);
        checkBox.setText(String.format(checkBox.getText().toString(), partnerName));
        // Starts from the stored preference, defaulting to unchecked, and the listener writes each
        // change back under the same key.
        checkBox.setChecked(appUtils.getBooleanPref(preferenceKey, false));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                new StringBuilder().append("PartnerFragment - ").append(preferenceKey).append(" isChecked ")
                        .append(isChecked);
                appUtils.putBooleanPref(preferenceKey, isChecked);
            }
        });

        Button button = (Button) activity.findViewById(ViewIds.partnerOpenButton);
        button.setText(String.format(button.getText().toString(), partnerName));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new StringBuilder().append("PartnerFragment - onClick for Open ").append(partnerName);
                launchPartnerAndFinish();
            }
        });
    }

    private void launchPartnerAndFinish() {
        // The active zone is ungrouped first, and only when it is grouped, before handing off to
        // the partner app.
        if (deviceController.isZoneGrouped(appUtils.getActiveZone())) {
            deviceController.ungroupZone(appUtils.getActiveZone());
        }
        // The activity is finished right after the launch, so this screen does not stay behind the
        // partner app.
        ApplicationSingleton.launchExternalApp(getActivity(), packageName);

        // finish
        getActivity().finish();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        deviceController = GarraBexController.getInstance();
        appUtils = ApplicationSingleton.getInstance();

        Bundle arguments = getArguments();

        // Without arguments the lookup is skipped, but the action bar and views are still set up
        // with the unset fields.
        if (arguments != null ) {
            int partnerId = arguments.getInt("com.solrovia.garrabex.partner.partner_id");
            if (partnerId == 60001) {
                titleResId = StringResourceIds.tidalTitle;
                iconResId = AppResIds.tidalLauncherWhiteLogoResourceId;
                partnerName = getActivity().getResources().getString(StringResourceIds.tidalTitle);
                preferenceKey = "com.solrovia.garrabex.partner.preference.hide_message_tidal";
                packageName = "com.aspiro.tidal";
            }
        }
        setupActionBar();
        setupViews();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; setupViews later finds the views through the activity, so
        // this layout has to be in the activity's view tree by onViewCreated.
        return inflater.inflate(ResourceIdsSetOne.partnerLayout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentActivity activity = getActivity();
        if(activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            // Restores the theme's default up indicator in place of the partner icon set in
            // setupActionBar.
            actionBar.setHomeAsUpIndicator(ApplicationSingleton.resolveThemeResourceId(activity, android.R.attr.homeAsUpIndicator));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
