package com.solrovia.garrabex.pushnotification.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;

import androidx.browser.customtabs.CustomTabsIntent;

/**
 * {@link PushNotificationWebViewActivity} is an {@link androidx.appcompat.app.AppCompatActivity} responsible for launching a custom tab for a URL received in a push
 * notification, and finishing.
 */
public class PushNotificationWebViewActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent activityIntent = getIntent();
        String action = activityIntent.getStringExtra("com.solrovia.garrabex.pushnotification.messagehandler.Action");
        // The action extra must be present, since a switch on null throws; other actions skip
        // straight to finish.
        switch (action)
        {
            case "launch_internal_webview":
                //Open the url in a custom tab.
                String url = activityIntent.getStringExtra("com.solrovia.garrabex.pushnotification.messagehandler.Url");
                // On Android O and later the tab opens with no bound session and no keep-alive
                // intent; older versions go through CustomTabLauncher.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(ContextCompat.getColor(this, StringIds.stringIdLowerL)).setShowTitle(false);
                    CustomTabsIntent customTabsIntent = builder.build();
                    try
                    {
                        customTabsIntent.launchUrl(this, Uri.parse(url));
                    }
                    catch (ActivityNotFoundException | SecurityException e)
                    {
                        //The url could not be opened; inform the user.
                        Toast.makeText(this, StringResourceIds.stringIdNoBrowser, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    //Launch the url in a custom tab that uses the current session and keeps the app alive.
                    CustomTabLauncher.launchUrl(this, url);
                }
                break;
        }

        // Reached for every action that does not throw, so this activity never stays on screen.
        finish();
    }
}
