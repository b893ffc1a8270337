/*
 * Setup screen for joining a network typed in by hand. The user enters a network name, picks a
 * security type from a spinner and, for every entry but the one with item id 0, a password whose
 * masking a checkbox toggles. Connect checks in order that the name is not empty, that a password
 * is given unless the type text is NONE, and that setupManager accepts the password for that type.
 * On success it passes the values to setupManager and opens SetupUnableToConnectActivity for
 * result; on failure it shows a warning dialog. Result code 4001 from a child is passed up and
 * closes this screen.
 */
package com.solrovia.garrabex.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

public class SetupOtherNetworkActivity extends GarraBexAppCompatActivityWithOptions {

    private final String packagePrefix = "com.solrovia.garrabex";

    private final String logTag = "SetupOtherNetworkActivity - ";

    private Context context;

    private Spinner securitySpinner;

    private CheckBox showPasswordCheckBox;

    private Button connectButton;

    private EditText networkNameField;

    private EditText passwordField;

    private ApplicationSingleton setupManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
        } catch (NullPointerException e) {
            throw e;
        }

        setContentView(ResourceIdsSetOne.setupOtherNetwork);

        super.setupToolbar();

        configureActionBar();

        context = this;

        setupManager = ApplicationSingleton.getInstance();

        networkNameField = (EditText)findViewById(ViewIds.networkNameField);

        passwordField = (EditText)findViewById(ViewIds.passwordField);
        // The field starts unmasked, the same state the checkbox listener sets when unchecked.
        passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        passwordField.setTransformationMethod(null);

        showPasswordCheckBox = (CheckBox)findViewById(ViewIds.showPasswordCheckBox);
        showPasswordCheckBox.setOnCheckedChangeListener (
            new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Taken before the input type and transformation change so the cursor can be
                    // put back where it was afterward.
                    int location = passwordField.getSelectionEnd();

                    if (!isChecked) {
                        // show password
                        passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        passwordField.setTransformationMethod(null);
                    } else {
                        // hide password
                        passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        passwordField.setTransformationMethod(new PasswordTransformationMethod());
                    }
                    // restore the cursor location
                    passwordField.setSelection(location);
                    return;
                }
            }
        );

        networkNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if(hasFocus) {

                    // Forces the soft keyboard to show whenever the name field gains focus.
                    getWindow().
                            setSoftInputMode(
                                    WindowManager.
                                            LayoutParams.
                                            SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });


        // Requested after the focus listener is attached so the keyboard rule above applies from
        // the start.
        networkNameField.requestFocus();

        securitySpinner = (Spinner)findViewById(ViewIds.securitySpinner);
        securitySpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView parentView, View selectedItemView, int position, long id) {

                        String securityType = securitySpinner.getSelectedItem().toString();
                        long selectedItemId = securitySpinner.getSelectedItemId();

                        // Item id 0 hides the password field and its checkbox, since that entry
                        // needs no password.
                        if(selectedItemId == 0) {
                            passwordField.setVisibility(View.INVISIBLE);
                            showPasswordCheckBox.setVisibility(View.INVISIBLE);
                        } else {
                            passwordField.setVisibility(View.VISIBLE);
                            showPasswordCheckBox.setVisibility(View.VISIBLE);

                            // Item ids 2 and 3 cap the password at 63 characters. setFilters
                            // replaces the field's filters, and the cap stays in place if another
                            // entry is chosen later.
                            if(selectedItemId == 2 || selectedItemId == 3) {
                                InputFilter[] filterArray = new InputFilter[1];
                                filterArray[0] = new InputFilter.LengthFilter(63);
                                passwordField.setFilters(filterArray);
                            }
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView parentView) {

                    }
                }
        );

        // The connect action uses the view with id nextButton.
        connectButton = (Button)findViewById(ViewIds.nextButton);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String securityType = securitySpinner.getSelectedItem().toString();

                String networkName = networkNameField.getText().toString();

                String password = passwordField.getText().toString();

                // Checks run in order and the first failure wins, e.g. an empty name with type WEP
                // and an empty password shows only the name dialog.
                if(networkName == null || networkName.length() == 0) {
                    showNetworkNameRequiredDialog();
                } else if(!securityType.contentEquals("NONE") && (password == null || password.length() == 0)) {
                    showPasswordRequiredDialog();
                } else {
                    // Format rules per security type are left to setupManager; a rejected password
                    // gets the type-specific hint dialog.
                    boolean isValidPassword = setupManager.isValidWifiPassword(securityType, password);

                    if(isValidPassword) {
                        setupManager.setSelectedDeviceDetails(securityType, networkName);

                        setupManager.setSelectedDeviceName(password);

                        Intent myIntent = new Intent(getApplicationContext(), SetupUnableToConnectActivity.class);

                        startActivityForResult(myIntent, 0);
                    } else {
                        showSecurityHelpDialog(securityType);
                    }
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Acts on the child's result code only; 4001 is forwarded to this screen's caller before
        // closing.
        switch(resultCode) {

            case 4001:

                setResult(4001);
                finish();
                break;

            default:

                break;
        }
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void configureActionBar() {
        // Hides the app icon and shows the up arrow instead.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Warning dialog with a title only; OK just dismisses it, leaving the entered text in place.
     */
    protected void showNetworkNameRequiredDialog() {
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);

        builder.setIcon(ResourceIds.warningIcon);

        builder.setTitle(StringResourceIds.networkNameRequiredTitle);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        final int whichButton) {

                    }

                });

        builder.show();
    }

    /**
     * Same form as the name dialog, shown when a secured type has an empty password.
     */
    protected void showPasswordRequiredDialog() {
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);

        builder.setIcon(ResourceIds.warningIcon);

        builder.setTitle(StringResourceIds.passwordRequiredTitle);

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        final int whichButton) {

                    }

                });

        builder.show();
    }

    /**
     * The message depends on the type text: exactly WEP gets the WEP hint, any text containing
     * WPA, such as WPA2, gets the WPA hint, and other types get the title alone.
     */
    protected void showSecurityHelpDialog(String securityType) {
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);

        builder.setIcon(ResourceIds.warningIcon);

        builder.setTitle(StringResourceIds.invalidPasswordTitle);

        if (securityType.contentEquals("WEP")) {
            builder.setMessage(StringResourceIds.wepPasswordHint);
        } else if (securityType.contains("WPA")) {
            builder.setMessage(StringResourceIds.wpaPasswordHint);
        }

        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        final int whichButton) {

                    }

                });

        builder.show();
    }
}
