/*
 * Runs the splash screen that starts Alexa authorization for one connected speaker and then hands
 * off to the speaker setup screen. onAttach reads the device from the fragment arguments and gets
 * the broadcast manager and app preferences, and onCreate builds the authorizer.
 * createContentView2 then wires the authorize button and, in debug builds, the base URL and
 * environment spinners. Success, error and cancel callbacks are moved onto the UI thread. On
 * success the access token, device and chosen URL options go out in a local broadcast, and every
 * screen change in this class is a broadcast on navigator.
 */
package app.alexa.connectedspeaker;

import app.alexa.setup.AuthorizationListener;
import app.alexa.setup.AlexaAuthorizer;
import app.ui.BaseFragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import alexa.endpoints.DebugSettings;
import alexa.endpoints.ServerEnvironments;
import playback.util.BaseUrlOptions;
import playback.util.FeatureFlags;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The Alexa Connected Speaker Splash Screen.
 */
public class AlexaConnectedSpeakerSplashFragment extends BaseFragment implements AuthorizationListener
{
    // Member Variable Declarations
    private final String logTag = "AlexaConnectedSpeakerSplashFragment";
    /**
     * Speaker read from the arguments in onAttach. It is sent on to setup and supplies the action
     * bar title; when it is null the user is sent back to the main menu.
     */
    private DeviceGroup device;

    /**
     * Set in onAttach; every screen change here goes through it as a local broadcast with an
     * action string.
     */
    private LocalBroadcastManager navigator;

    private AlexaAuthorizer authorizer;

    /**
     * App-wide preferences holding the saved custom base URL and the saved environment index; set
     * in onAttach, so createContentView2 depends on onAttach having run first.
     */
    private ApplicationSingleton settings;

    private Spinner baseUrlSpinner;

    private Spinner connectedSpeakerSpinner;

    /**
     * Set by onAttach and by choosing base URL option 0 or 1, cleared after option 2 opens the
     * custom URL screen, so option 2 opens that screen once per arming.
     */
    private boolean skipNextSelection;


    // Lifecycle Methods

    @Override // BaseFragment
    protected int getStyleResId()
    {
        return ResourceIdsSetSeven.splash_style;
    }

    @Override // BaseFragment
    protected String getStartAction()
    {
        return "AlexaConnectedSpeakerSplashScreenFragment";
    }

    @Override // BaseFragment
    protected boolean getOffset2()
    {
        return true;
    }

    @Override // BaseFragment
    protected View createContentView2(Context context, ViewGroup rootView, Bundle savedInstanceState)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewToRet = inflater.inflate(ResourceIdsSetOne.connected_speaker_splash, rootView, false);
        baseUrlSpinner = (Spinner) viewToRet.findViewById(ViewIds.base_url_spinner);
        connectedSpeakerSpinner = (Spinner) viewToRet.findViewById(ViewIds.url_option_spinner);
        Button startSetupButton = (Button) viewToRet.findViewById(ViewIds.authorize_button);
        // The button goes through the same path as the public startAuthorization.
        startSetupButton.setOnClickListener(v -> AlexaConnectedSpeakerSplashFragment.this.onAuthorizeButtonClicked(v));

        // Outside debug mode neither spinner gets an adapter or listener, which is why
        // navigateToConnectedSpeakerSetup reads their positions only under the same checks.
        if(DebugSettings.isEnabled())
        {
            if(FeatureFlags.isBaseUrlSelectionEnabled())
            {
                // Captured once when the view is built; the custom URL screen receives this value,
                // not any value saved after that.
                final String baseUrl = settings.getAppPreferenceString("com.solrovia.garrabex.ifttt.debug_option_last_saved_url_value", "");
                // Label positions must match the cases in getBaseUrl: 0 and 1 are fixed URLs and 2
                // is the saved custom URL.
                ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter<>(getDefaultLimit(), android.R.layout.simple_spinner_item, BaseUrlOptions.labels);
                listAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                baseUrlSpinner.setAdapter(listAdapter);
                baseUrlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        String tag = logTag;
                        String.format("onItemSelected with position [%s]", position);
                        if(position == 0 || position == 1)
                        {
                            skipNextSelection = true;
                        }

                        // The last option opens the custom base URL screen
                        if(position == 2 && skipNextSelection)
                        {
                            Intent customBaseUrlSetup = new Intent();
                            customBaseUrlSetup.setAction("com.solrovia.garrabex.ifttt.ui.ifttt_custom_base_url_fragment");
                            customBaseUrlSetup.putExtra("com.solrovia.garrabex.alexa.extra.base_url_option_string_arg", baseUrl);
                            navigator.sendBroadcast(customBaseUrlSetup);
                            skipNextSelection = false;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent)
                    {
                    }
                });
                baseUrlSpinner.setVisibility(View.VISIBLE);
            }

            // Restores the last chosen environment, defaulting to index 0, the first entry of
            // ServerEnvironments.validOptions.
            int lastSavedUrlOption = settings.getAppPreferenceInt("com.solrovia.garrabex.alexa.connectedspeaker.debug_option_last_saved_value", 0);
            ArrayAdapter<CharSequence> listAdapter = new ArrayAdapter<>(getDefaultLimit(), android.R.layout.simple_spinner_item,  ServerEnvironments.validOptions);
            listAdapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            connectedSpeakerSpinner.setAdapter(listAdapter);
            connectedSpeakerSpinner.setSelection(lastSavedUrlOption);

            connectedSpeakerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    String tag = logTag;
                    String.format("onItemSelected with position [%s]", position);
                    // Every selection is saved at once, so the next time the screen is built its
                    // spinner restores that choice.
                    settings.putIntPref("com.solrovia.garrabex.alexa.connectedspeaker.debug_option_last_saved_value", position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                }
            });
            connectedSpeakerSpinner.setVisibility(View.VISIBLE);
        }

        return viewToRet;
    }

    @Override // Fragment
    public void onResume()
    {
        super.onResume();
        // The authorizer is only created in onCreate; the check avoids a failure if onResume runs before that.
        if(authorizer != null)
        {
            authorizer.resume();
        }
    }


    // Util Methods

    /*
     * Retrieves the correct baseURL according to the currently selected option
     */
    private String getBaseUrl(int selectedOption)
    {
        final String newBaseUrl;
        // Example: 0 and 1 give fixed URLs, 2 gives the saved custom URL or "" if none was saved,
        // and any other value, such as -1 from a spinner with no selection, gives null.
        switch(selectedOption)
        {
            case 0:
            {
                newBaseUrl = "https://first-endpoint.example";
                break;
            }
            case 1:
            {
                newBaseUrl = "https://second-endpoint.example";
                break;
            }
            case 2:
            {
                newBaseUrl = settings.getAppPreferenceString("com.solrovia.garrabex.ifttt.debug_option_last_saved_url_value", "");
                break;
            }
            default:
            {
                newBaseUrl = null;
            }
        }

        return newBaseUrl;
    }

    /*
     * Navigates the user to the main menu fragment
     */
    private void navigateToMainMenu()
    {
        Intent goToMainMenu = new Intent();
        goToMainMenu.setAction("com.solrovia.garrabex.alexa.ui.app_main_menu");
        navigator.sendBroadcast(goToMainMenu);
    }

    /*
     * Called whenever the authorize button is clicked.
     * @param v The authorization button.
     */
    private void onAuthorizeButtonClicked(View v)
    {
        // Any click starts a fresh authorize call; nothing here blocks repeated clicks.
        startAuthorization();
    }

    /**
     * Shows a toast notification that the auth has been cancelled.
     * @param cancellation The cancellation object.
     */
    private void showAuthCancelledToast(AuthCancellation cancellation)
    {
        // The cancellation's description is placed into the localized format string and shown
        // briefly.
        Toast.makeText(getActivity().getApplicationContext(), getString(StringResourceIds.auth_cancelled_format, cancellation.getDescription()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a toast notification that the auth has an error.
     * @param authError The error object.
     */
    private void showAuthErrorToast(AuthError authError)
    {
        // Same as the cancel toast, using the error's message.
        Toast.makeText(getActivity().getApplicationContext(), getString(StringResourceIds.auth_error_format, authError.getMessage()), Toast.LENGTH_SHORT).show();
    }

    /**
     * Navigates the user to the connected speaker setup with the received token
     * and the selected URL options.
     * @param result The result object.
     */
    private void navigateToConnectedSpeakerSetup(AuthorizeResult result)
    {
        // If no token came back, the method returns without navigating or showing anything.
        String token = result.getAccessToken();
        if(token != null)
        {
            // Start the connected speaker setup fragment
            Intent serverHandshakeCall = new Intent();
            serverHandshakeCall.setAction("com.solrovia.garrabex.alexa.connectedspeaker.ui.alexa_connected_speaker_setup_fragment");
            serverHandshakeCall.putExtra("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg", device);
            serverHandshakeCall.putExtra("com.solrovia.garrabex.alexa.extra.token_string_arg", token);

            final String baseUrlOption;
            final String urlOption;
            if(DebugSettings.isEnabled())
            {
                if(FeatureFlags.isBaseUrlSelectionEnabled())
                {
                    // The base URL is taken from the spinner's position at the moment
                    // authorization succeeds, not when the button was pressed.
                    baseUrlOption = getBaseUrl(baseUrlSpinner.getSelectedItemPosition());
                }
                else
                {
                    baseUrlOption = null;
                }
                // The position indexes the same list the spinner's adapter was built from; for
                // example position 1 sends the string form of the second environment.
                urlOption = ServerEnvironments.validOptions.get(connectedSpeakerSpinner.getSelectedItemPosition()).toString();
            }
            else
            {
                baseUrlOption = null;
                // Without debug mode the first environment is always used and no base URL is
                // chosen.
                urlOption = ServerEnvironments.validOptions.get(0).toString();
            }
            // Both keys are always added, so the receiver finds them even when the value is null.
            serverHandshakeCall.putExtra("com.solrovia.garrabex.alexa.extra.base_url_option_string_arg", baseUrlOption);
            serverHandshakeCall.putExtra("com.solrovia.garrabex.alexa.extra.url_option_string_arg", urlOption);

            navigator.sendBroadcast(serverHandshakeCall);
        }
    }


    // Listener Methods

    @Override // AuthorizationListener
    public void onAuthorizationError(AuthError authError)
    {
        // Callbacks are ignored unless isAdded() holds. The work is posted to the UI thread because
        // toasts and navigation need it, whatever thread delivers the callback.
        if(isAdded())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showAuthErrorToast(authError);
                }
            });
        }
    }

    @Override // AuthorizationListener
    public void onAuthorizationSuccess(AuthorizeResult result)
    {
        if(isAdded())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs on the UI thread and only if the fragment was attached when the
                    // callback arrived.
                    navigateToConnectedSpeakerSetup(result);
                }
            });
        }
    }

    @Override // AuthorizationListener
    public void onAuthorizationCancelled(AuthCancellation cancellation)
    {
        if(isAdded())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    showAuthCancelledToast(cancellation);
                }
            });
        }
    }

    // Public Methods

    /*
     * Starts the alexa authorizer.
     */
    public void startAuthorization()
    {
        // This relies on onCreate having created the authorizer; calling it earlier throws a
        // NullPointerException.
        authorizer.authorize();
    }


    // Inherited Methods

    @Override // BaseFragment
    protected CharSequence getActionBarTitle()
    {
        // Starts from the generic splash title and replaces it with the device's display name when
        // a device was passed in.
        CharSequence actionBarTitle = getDefaultLimit().getResources().getString(StringResourceIds.splash_title);
        if(device != null)
        {
            actionBarTitle = device.getDisplayName();
        }
        return actionBarTitle;
    }

    @Override // Fragment
    public void onAttach(Context context)
    {
        super.onAttach(context);
        navigator = LocalBroadcastManager.getInstance(context);
        settings = ApplicationSingleton.getInstance();
        Bundle args = getArguments();
        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle.
        device = (DeviceGroup) args.getSerializable("com.solrovia.garrabex.alexa.extra.garrabex_device_serializable_arg");

        // A missing device shows a toast and broadcasts navigation to the main menu, but onAttach
        // keeps running and the fragment stays attached.
        if(device == null)
        {
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.device_unavailable, Toast.LENGTH_SHORT).show();
            navigateToMainMenu();
        }

        // Arms the flag on every attach, so the first pick of the custom URL option after
        // attaching opens its screen.
        skipNextSelection = true;
    }

    @Override // Fragment
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This fragment is passed for both constructor parameters; a new authorizer replaces the
        // old one each time onCreate runs, and onResume resumes it.
        authorizer = new AlexaAuthorizer(this, this);
    }
}
