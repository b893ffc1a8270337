/*
 * Tells the user that a 5 GHz network was detected, showing the network's SSID in the theme's
 * highlight color inside a formatted message, and lets them move on to network selection. During
 * onCreate, the highlight color is resolved from the theme, the SSID is read from
 * ApplicationSingleton, and the HTML markup is built and set on the message view. The SSID comes
 * from the selected device list while a device is being selected, otherwise from the selected
 * speaker, and stays empty if there is none. Next opens SetupSelectNetworkActivity and closes this
 * screen. A 4001 result from a child is passed back up.
 */
package com.solrovia.garrabex.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import garrabex.setup.RouterInformation;

public class Setup5GHzDetectedActivity extends GarraBexAppCompatActivityWithOptions {

    // ********************************************************************************************
    // PRIVATE FINAL VARIABLES
    // ********************************************************************************************

    /**
     * Base package name of the application.
     */
    private final String basePackage = "com.solrovia.garrabex";

    /**
     * The tag to denote the application calling the log
     */
    private final String logTag = "Setup5GHzDetectedActivity - ";

    // ********************************************************************************************
    // PRIVATE VARIABLES
    // ********************************************************************************************

    private ApplicationSingleton deviceController;

    /**
     * Filled by resolveColorAttribute, which must run before the message is built in onCreate.
     */
    private int colorResId;

    private TextView ssidText;

    private Button nextButton;

    // ********************************************************************************************
    // PRIVATE METHODS
    // ********************************************************************************************

    /**
     * Used to configure this activity's ActionBar to remove various unnecessary elements.
     */
    private void configureActionBar() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void resolveColorAttribute() {
        TypedValue typedValue = new TypedValue();
        // The true flag follows references, so an attribute that points to a color resource yields
        // that resource's id.
        getTheme().resolveAttribute(AttrIds2.highlightColor, typedValue, true);
        colorResId = typedValue.resourceId;
    }

    // ********************************************************************************************
    // PUBLIC METHODS
    // ********************************************************************************************

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder().append(logTag + "onActivityResult called ").append(resultCode);

        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call to the parent onCreate, rethrowing a NullPointerException thrown there.
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            new StringBuilder().append(logTag).append(e.getMessage());
            throw e;
        }

        setContentView(ResourceIdsSetOne.setup5GHzDetectedLayout);

        setupToolbar();

        configureActionBar();

        resolveColorAttribute();

        // Stays empty when no speaker is selected, so the message still formats, with a blank
        // name.
        String ssidString = "";
        deviceController = ApplicationSingleton.getInstance();
        if (deviceController.isSelectingDevice()) {
            // The element at index 1 is cast to String; the list needs at least two entries, or
            // get throws.
            ssidString = (String) (deviceController.getSelectedDeviceList()).get(1);
        } else {
            RouterInformation sd = deviceController.getSelectedSpeaker();
            if (sd != null) {
                ssidString = sd.getSsid();
            }
        }

        ssidText = findViewById(ViewIds.messageText);

        final String stringFormat = getString(StringResourceIds.setup5GHzDetectedMessage);
        // getColor returns an ARGB int that is concatenated in signed decimal form; for example,
        // opaque red 0xFFFF0000 becomes "-65536". htmlEncode escapes markup characters, so an SSID
        // like "A&B" becomes "A&amp;B" and cannot inject tags.
        final String ssidHex =
                "<font color=\"" + getResources().getColor(colorResId) + "\">"
                        + TextUtils.htmlEncode(ssidString) + "</font>";
        // The resource's format specifier receives the whole font markup, so the highlighted SSID
        // lands at that spot in the sentence.
        final String ssidTextString = String.format(stringFormat, ssidHex);

        // Parses the markup into styled text, so the SSID keeps its font color in the view.
        ssidText.setText(Html.fromHtml(ssidTextString));

        nextButton = findViewById(ViewIds.primaryButton);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent i = new Intent(v.getContext(), SetupSelectNetworkActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing network-selection screen in the
                // task; FORWARD_RESULT makes that screen answer this activity's caller.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                startActivity(i);
                // Finishing removes this screen from the back stack, so Back from network
                // selection skips it.
                Setup5GHzDetectedActivity.this.finish();
            }
        });
    }
}
