/*
 * Shows the setup screen for a device that has no password, with the device name coloured in the
 * theme's highlight colour. It offers two ways on: keep connecting, or pick another network.
 * onCreate inflates the layout and sets up the toolbar and action bar. It then resolves the
 * highlight colour and reads the device name from ApplicationSingleton. In selection mode the name
 * is the second entry of the selected device list; otherwise it is the selected speaker's SSID.
 * Both buttons start child screens for a result, and a child's result code 4001 is passed back up
 * to this screen's caller.
 */
package com.solrovia.garrabex.setup;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

public class SetupNoPasswordActivity extends GarraBexAppCompatActivityWithOptions {

    //Logging Variables
    private final String appPackage = "com.solrovia.garrabex";
    private final String logTag = "SetupNoPasswordActivity - ";

    private int themeColorResId;

    private TextView messageText;

    private Button connectingButton;
    private Button selectNetworkButton;
    private ApplicationSingleton deviceManager;

    /**
     * onCreate calls this after setupToolbar, so the action bar it changes is the installed
     * toolbar. It hides the home icon and shows the up arrow.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
    }

    private void loadThemeResource() {
        // Get the color from the themes
        TypedValue tVal = new TypedValue();
        Resources.Theme theme = getTheme();
        // The true flag makes resolveAttribute follow references, so resourceId holds the colour
        // resource the attribute points to. What is stored is that id, not the colour value.
        theme.resolveAttribute(AttrIds2.themeHighlightColor, tVal,true);
        themeColorResId = tVal.resourceId;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any child screen that ends with 4001 makes this screen return 4001 and close, so the
        // code unwinds back through each setup screen. Any other result code leaves this screen
        // open.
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
    public void onCreate(Bundle icicle) {

        try {
            super.onCreate(icicle);
        } catch (NullPointerException npe) {
            throw npe;
        }

        setContentView(ResourceIdsSetOne.setup_no_password);

        setupToolbar();

        setupActionBar();

        loadThemeResource();

        deviceManager = ApplicationSingleton.getInstance();

        messageText = (TextView) findViewById(ViewIds.no_password_text);

        try {
            String deviceName;
            if (deviceManager.isSelectingDevice()) {
                // Index 1 of the selected device list is read as the name. A list with fewer than
                // two entries throws, the catch below takes it, and the text stays as the layout
                // set it.
                deviceName = (String) deviceManager.getSelectedDeviceList().get(1);
            } else {
                deviceName = deviceManager.getSelectedSpeaker().getSsid();
            }

            // The name is HTML-escaped first, so characters such as < or & in an SSID show as text
            // and are not parsed as tags. The font-wrapped name then fills the format string's
            // placeholder, and the colour is inserted as the int that getColor returns.
            String text = String.format(getString(StringResourceIds.no_password_message_format), "<font color=\"" + getResources().getColor(themeColorResId) + "\">"+Html.escapeHtml(deviceName)+"</font>");
            Spanned html = Html.fromHtml(text);
            messageText.setText(html);
        } catch (Exception ex) {
        }

        connectingButton = (Button) findViewById(ViewIds.primary_button);
        connectingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SetupConnectingActivity.class);
                // Both buttons use request code 0. onActivityResult checks only the result code,
                // so it does not matter which child returned.
                startActivityForResult(intent, 0);
            }
        });

        selectNetworkButton = (Button) findViewById(ViewIds.secondary_button);
        selectNetworkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SetupSelectNetworkActivity.class);
                startActivityForResult(intent, 0);
            }
        });
    }
}
