/*
 * Collects a Wi-Fi password during setup, checks it against the security type of the chosen
 * network, and opens SetupConnectingActivity when the check passes. onCreate wires up the password
 * field, the show/hide checkbox and the buttons. The connect button, and the enter key when the
 * zone flag is set, both run the same steps: read the text, find the security type in the shared
 * ApplicationSingleton session, validate, store the password and start the next screen. State
 * moves through the ApplicationSingleton and WifiSetupController singletons rather than intent
 * extras. A 4001 result from a child screen is passed up and closes this screen, and onDestroy may
 * refresh the session's selected speaker.
 */
package com.solrovia.garrabex.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DebugLogger;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ZoneCommand;

import java.util.List;

import garrabex.setup.RouterInformation;
import garrabex.setup.WifiSetupController;

@SuppressWarnings("ConstantConditions")
public class SetupEnterPasswordActivity extends GarraBexAppCompatActivityWithOptions {
    private final String packageName = "com.solrovia.garrabex";
    private final String logTagPrefix = "SetupEnterPasswordActivity - ";
    /**
     * Holds a color resource id taken from the theme, not a color value. resolveThemeAccent fills
     * it before onCreate builds the hint, and getResources().getColor turns it into a color there.
     */
    private int themeAccentColor;

    private Context context;
    private EditText passwordField;
    private CheckBox showPasswordCheckBox;
    private Button connectButton;
    private Button changeNetworkButton;
    private ApplicationSingleton setupSession;
    private TextView hintTextView;
    /**
     * Singleton source of the broadcasting routers, read only in onDestroy.
     */
    private WifiSetupController deviceRegistry;

    // key listener for the return/enter key
    protected View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Perform action on key press
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    String password = passwordField.getText().toString();
                    if (password.length() == 0 || password.contentEquals("")) {
                        showEmptyPasswordDialog();
                    }

                    String securityType;
                    // While a device is being selected, element 0 of the selected device list is
                    // read as the security type; otherwise the type comes from the session's
                    // selected router.
                    if (setupSession.isSelectingDevice()) {
                        securityType = (String) setupSession.getSelectedDeviceList().get(0);
                    } else {
                        RouterInformation selectedRouter = setupSession.getSelectedSpeaker();
                        // The router can be missing from the session; a toast is shown and the key
                        // is still consumed so nothing reaches the field.
                        if (selectedRouter == null) {
                            Toast.makeText(SetupEnterPasswordActivity.this.getApplicationContext(),
                                    StringResourceIds.routerInformationMissing,
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        securityType = selectedRouter.getSecurityType();
                    }

					// Only a password that isValidWifiPassword accepts for this security type is
					// stored (through setSelectedDeviceName) and moves setup forward; otherwise
					// the user stays on this screen.
					if (setupSession.isValidWifiPassword(securityType, password)) {
                        setupSession.setSelectedDeviceName(password);
                        Intent getPasswordIntent = new Intent(v.getContext(), SetupConnectingActivity.class);
                        // Request code 0; the reply arrives in onActivityResult, which looks only
                        // at the result code.
                        startActivityForResult(getPasswordIntent, 0);
					}

                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        }
        catch (NullPointerException e) {
            new StringBuilder().append(logTagPrefix).append(e.getMessage());
            throw e;
        }
        // The layout must be set before the toolbar, the action bar and findViewById are used.
        // resolveThemeAccent must run before the hint is built, because the hint reads
        // themeAccentColor.
        setContentView(ResourceIdsSetOne.setupEnterPasswordLayout);
        setupToolbar();
        setupActionBar();
        resolveThemeAccent();

        context = this;
        setupSession = ApplicationSingleton.getInstance();
        deviceRegistry = WifiSetupController.getInstance();
        passwordField = findViewById(ViewIds.passwordEditText);
        // Each time the field gains focus, the window is asked to keep the soft keyboard showing.
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        // The field starts with a visible-password input type and no transformation, so the text
        // shows as plain characters until the checkbox masks it.
        passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordField.setTransformationMethod(null);
        passwordField.requestFocus();

        // With the zone flag set, the change-network button and both hint texts are hidden and the
        // enter key submits. Otherwise the hint names the network and the button opens network
        // selection.
        if (setupSession.isZoneFlagSet()) {
            changeNetworkButton = findViewById(ViewIds.changeNetworkButton);
            changeNetworkButton.setVisibility(View.INVISIBLE);
            ((TextView) findViewById(ViewIds.hintText)).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(ViewIds.secondaryHintText)).setVisibility(View.INVISIBLE);
            // assign the key listener to the password field
            passwordField.setOnKeyListener(enterKeyListener);
        } else {
            String deviceName;
            // Element 1 of the selected device list is read as the name. The literal "error" is
            // shown when there is neither a device being selected nor a router.
            if (setupSession.isSelectingDevice()) {
                deviceName = (String) setupSession.getSelectedDeviceList().get(1);
            }
            else if (setupSession.getSelectedSpeaker() != null) {
                deviceName = setupSession.getSelectedSpeaker().getSsid();
            } else {
                deviceName = "error";
            }
            hintTextView = findViewById(ViewIds.hintText);
            try {
                // The name is HTML-escaped before it is wrapped in a font tag, so a name such as
                // "A<B" displays as text and not as markup. The tagged name fills the format
                // string's placeholder, and any exception is swallowed, leaving the hint text from
                // the layout.
                String hintWithCorrectColors = String.format(getString(StringResourceIds.enterPasswordHintFormat),
                        "<font color=\""+getResources().getColor(themeAccentColor) + "\">" + Html.escapeHtml(deviceName) + "</font>");
                hintTextView.setText(Html.fromHtml(hintWithCorrectColors));
            } catch (Exception e) {

            }

            changeNetworkButton = findViewById(ViewIds.changeNetworkButton);
            changeNetworkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Request code 0, as for the connecting screen; a 4001 result from network
                    // selection also closes this screen.
                    Intent getPasswordIntent = new Intent(v.getContext(), SetupSelectNetworkActivity.class);
                    startActivityForResult(getPasswordIntent, 0);
                }
            });
        }

        showPasswordCheckBox = findViewById(ViewIds.showPasswordCheckBox);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changing the input type and the transformation can move the cursor, so its end
                // position is saved first and set again afterwards.
                int selectionEnd = passwordField.getSelectionEnd();
                // Checked masks the text with PasswordTransformationMethod; unchecked goes back to
                // the plain visible-password setup used at start.
                if (!isChecked) {
                    passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordField.setTransformationMethod(null);
                } else {
                    passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setTransformationMethod(new PasswordTransformationMethod());
                }
                passwordField.setSelection(selectionEnd);
            }
        });

        connectButton = findViewById(ViewIds.connectButton);
        connectButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String password = passwordField.getText().toString();
                if (password.length() == 0 || password.contentEquals("")) {
                    showEmptyPasswordDialog();
                }

                String securityType;
                if (setupSession.isSelectingDevice()) {
                    securityType = (String) setupSession.getSelectedDeviceList().get(0);
                } else {
                    RouterInformation selectedRouter = setupSession.getSelectedSpeaker();
                    if (selectedRouter == null) {
                        Toast.makeText(SetupEnterPasswordActivity.this.getApplicationContext(),
                                StringResourceIds.routerInformationMissing,
                                Toast.LENGTH_SHORT).show();
                        // Logs a non-fatal exception that records whether the activity is
                        // finishing, then returns without starting the next screen.
                        boolean isFinishing = SetupEnterPasswordActivity.this.isFinishing();
                        DebugLogger.logException(new IllegalArgumentException(
                                "RouterInformation was null! Was app killed?" +
                                "isFinishing: " + isFinishing));
                        return;
                    }
                    securityType = selectedRouter.getSecurityType();
                }

				// Same check as the enter-key path: an invalid password keeps the user here, and
				// this code shows no message for it.
				if (setupSession.isValidWifiPassword(securityType, password)) {
	                setupSession.setSelectedDeviceName(password);
	                Intent getPasswordIntent = new Intent(v.getContext(), SetupConnectingActivity.class);
	                startActivityForResult(getPasswordIntent, 0);
				}
            }
        });
    }

    private void setupActionBar() {
        // Shows the up arrow in the action bar while hiding the home icon.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void resolveThemeAccent() {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true the attribute's references are followed, so resourceId holds the
        // final resource the attribute points to.
        getTheme().resolveAttribute(ZoneCommand.attrIdLowerH, typedValue, true);
        //this is actually giving you color resourceId and not color value color
        themeAccentColor = typedValue.resourceId;

    }

    /**
     * Builds and shows a new one-button alert on each call; the OK button only dismisses it, and
     * callers carry on once it is shown.
     */
    protected void showEmptyPasswordDialog() {
        // set up dialog
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(context);
        alertDialogBuilder.setIcon(ResourceIds.emptyPasswordDialogResource);
        alertDialogBuilder.setTitle(StringResourceIds.emptyPasswordDialogText);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallow the search key so it does not act on the dialog
                if (keyCode == KeyEvent.KEYCODE_SEARCH &&
                        (event.getRepeatCount() == 0)) {
                	return true;
                }
                return false;
            }
        });

        // set up what the buttons on the dialog do
        alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        alertDialogBuilder.show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        new StringBuilder().append(logTagPrefix).append("onActivityResult called ").append(resultCode);
        super.onActivityResult(requestCode, resultCode, intent);
        // A 4001 result from a child screen is copied into this activity's result and the activity
        // finishes, so the same code reaches the screen that started this one.
        if (resultCode == 4001) {
            setResult(4001);
            finish();
        }
    }

	public void onDestroy() {
		super.onDestroy();
        // Only when the zone flag is set does the session's selected speaker get replaced by the
        // matching broadcast router, and only if that router reports it is connected. A missing
        // match or a disconnected router leaves the session unchanged.
        if (setupSession.isZoneFlagSet()) {
            // Look up the selected speaker among the broadcasting routers and, if it is
            // connected, set selectedSpeaker to it.
            List<RouterInformation> broadcastRouters = deviceRegistry.getBroadcastDevices();
            RouterInformation currentlyBroadcastingRouter =
                    setupSession.findSelectedSpeaker(broadcastRouters);
            boolean isBroadcasting = (currentlyBroadcastingRouter != null) ?
                    currentlyBroadcastingRouter.getCurrentlyConnected() :
                    false;
            if (isBroadcasting) {
                setupSession.setSelectedSpeaker(currentlyBroadcastingRouter);
            }
        }
	}
}
