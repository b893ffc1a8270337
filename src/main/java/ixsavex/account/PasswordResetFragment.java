/*
 * Password-reset screen where the user types an email address, and the reset button is enabled
 * only while the field holds non-blank text. Once there is text, a clear icon appears on the
 * right, and a tap on it replaces the text with a resource string. Pressing reset hides the
 * keyboard and calls the IxsaVex singleton's resetPassword on a new thread. On success it posts
 * back to the view and sends a local broadcast asking an alert-dialog handler to show a
 * confirmation. onCreateView inflates the layout first, and onViewCreated then looks up the views
 * and wires the listeners through setupListeners.
 */
package ixsavex.account;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.ixsavex.ui.AlertDialogFragment;

import org.apache.commons.lang3.StringUtils;

public class PasswordResetFragment extends Fragment {
    private EditText emailField;
    private Button resetButton;
    /**
     * Assigned in onViewCreated only when an activity is present, and used by the click handler to
     * hide the soft keyboard.
     */
    private InputMethodManager inputMethodManager;
    /**
     * IxsaVex singleton, fetched in both onAttach and onViewCreated, and read by the worker thread
     * that performs the reset.
     */
    private IxsaVex sm;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Retaining the instance keeps these fields across a configuration change, while the view
        // itself is still rebuilt through onCreateView and onViewCreated.
        setRetainInstance(true);
        sm = IxsaVex.getInstance();
        if (getActivity() != null) {
            inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        setupListeners();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        sm = IxsaVex.getInstance();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through this wrapper applies the password-reset theme to the layout's views
        // instead of only the host activity's theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.passwordResetTheme);
        FragmentActivity activity = getActivity();
        // The title and up indicator are set only when the host is an AppCompatActivity, because
        // only that type offers getSupportActionBar.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity mActivity = (AppCompatActivity) activity;
            ActionBar ab = mActivity.getSupportActionBar();
            ab.setTitle(getString(StringResourceIds.resetPasswordTitle));
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(ResourceIds.navigationIcon);
        }
        LayoutInflater localInflater = (LayoutInflater) wrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return localInflater.inflate(ResourceIdsSetOne.passwordResetLayout, container, false);
    }

    private void setupListeners() {
        // Non-null here because this runs from onViewCreated, and the final local is also captured
        // by the worker thread so it can post back to the UI thread.
        final View view = getView();
        if (view != null) {
            emailField = view.findViewById(ViewIds.passwordResetInput);
            resetButton = view.findViewById(ViewIds.passwordResetButton);
            emailField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Both checks use isBlank, so text of only spaces counts as empty: "   " hides
                    // the clear icon and disables the button, while " a " shows the icon and
                    // enables the button.
                    if (StringUtils.isBlank(emailField.getText().toString())) {
                        emailField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    } else {
                        emailField.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getContext(), ResourceIds.clearTextIcon), null);
                    }

                    if (StringUtils.isBlank(emailField.getText().toString())) {
                        resetButton.setEnabled(false);
                    } else {
                        resetButton.setEnabled(true);
                    }
                }
            });

            emailField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A tap on the right-hand compound drawable (index 2) replaces the field's text
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (emailField.getCompoundDrawables()[2] != null) {
                            // The tap counts only if it lands within one icon width of the field's
                            // right edge, for example with getRight 600 and an icon 48 wide, raw x
                            // from 552 upward.
                            if (event.getRawX() >= (emailField.getRight() - emailField.getCompoundDrawables()[2].getBounds().width())) {
                                emailField.setText(getString(StringResourceIds.clearedInputText));
                            }
                        }
                    }

                    // Returning false leaves the touch to the EditText as well, so cursor
                    // placement and keyboard display still happen.
                    return false;
                }
            });

            resetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String email = emailField.getText().toString();
                    // Blank text does nothing here, and the text watcher also keeps the button
                    // disabled while the text is blank.
                    if (StringUtils.isNotBlank(email)) {
                        if (inputMethodManager.isActive()) {
                            inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                        }
                        // The reset call runs off the UI thread. A IxsaVexException is only
                        // printed, and the user is not told about it.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sm.resetPassword(email);
                                    // resetPassword runs on the worker thread, so the dialog is
                                    // queued onto the UI thread through the view's message queue.
                                    view.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showResetPasswordDialog();
                                        }
                                    });
                                } catch (IxsaVexException e) {
                                    e.printStackTrace();
                                }
                            }

                        });
                        thread.start();

                        // The dialog is shown on the UI thread only after the reset call returns
                        // without an exception.
                    }
                }
            });
        }
    }

    private void showResetPasswordDialog() {
        // Nothing is sent when the fragment has lost its activity or that activity is finishing,
        // for example when the user leaves while the reset call is still running.
        if (getActivity() != null && !getActivity().isFinishing()) {
            Intent intent = new Intent();
            intent.putExtra("alert_dialog_title", getString(StringResourceIds.resetPasswordDialogTitle));
            intent.putExtra("alert_dialog_message", getString(StringResourceIds.resetPasswordDialogMessage));
            intent.putExtra("alert_dialog_positive_button_text", getResources().getString(StringResourceIds.dialogPositiveButton).toUpperCase());
            // Unlike the logout dialog, only positive button text is sent, together with the
            // RESET_PASSWORD action.
            intent.putExtra("alert_dialog_taskenum", AlertDialogFragment.AlertAction.RESET_PASSWORD);
            intent.setAction("com.solrovia.garrabex.ixsavex.alert_dialog_fragment");
            LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).sendBroadcast(intent);

        }
    }
}
