/*
 * A sign-in screen whose subclasses supply the theme, storage keys, URLs, broadcast actions and
 * the background task. onCreateView inflates a themed layout, onViewCreated binds the views and
 * wires their listeners, and onResume may start an automatic attempt from credentials in
 * EncryptedPrefs. attemptSignIn hands username and password to the task from createSignInTask, and
 * the public methods onSignInResult, onSignInFailed and enableControls take outcomes back into the
 * UI. The shared autoLogin flag decides whether those outcomes are also sent through
 * LocalBroadcastManager. Credentials and the inline message are carried across recreation by
 * onSaveInstanceState and onViewStateRestored.
 */
package com.solrovia.garrabex.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;

import org.apache.commons.lang3.StringUtils;

import app.preset.ui2.AbstractPresetFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * onViewCreated calls setRetainInstance(true), so member state such as signInTask and the
 * credentials outlives activity recreation, while view references are bound again for each new
 * view.
 */
public abstract class LoginFragment extends Fragment
{
    /**
     * When set, hasNoSavedCredentials is false, so onResume never starts a sign-in from stored
     * credentials.
     */
    protected boolean autoLoginDisabled;

    /**
     * Nulled by cancelSignIn. onViewStateRestored checks it for RUNNING so a recreated view comes
     * back with its controls disabled.
     */
    private PriorityAsyncTask signInTask;

    /**
     * Assigned in bindViews from onViewCreated and null before the first view exists, which is why
     * several public methods check getView() first.
     */
    private EditText usernameField;
    private EditText passwordField;
    private ProgressBar progressBar;
    private TextView loginMessageView;

    /**
     * Set in onAttach and used only on paths where autoLogin is true.
     */
    protected LocalBroadcastManager broadcaster;

    /**
     * Last submitted or loaded credentials. Both null, with auto login allowed, triggers the
     * stored-credential attempt in onResume.
     */
    protected String username;
    protected String password;
    /**
     * True only for attempts started from stored credentials in onResume. Manual submits reset it. It
     * decides whether results and failures are broadcast.
     */
    private boolean autoLogin;

    /**
     * Obtained in onViewCreated. hideKeyboard dereferences it, so hideKeyboard must not run before
     * a view has been created.
     */
    private InputMethodManager inputMethodManager;

    private Button signInButton;
    private TextView signUpButton;
    private TextView helpButton;
    private Button forgotPasswordButton;

    /**
     * Created in onCreateView. Both getNavigationIcon and the EncryptedPrefs lookup in onResume
     * read it, so both depend on onCreateView having run.
     */
    protected ContextThemeWrapper themedContext;

    /**
     * Set when clearCredentials runs while isVisible() is false. onViewStateRestored blanks both fields once and resets
     * it.
     */
    private boolean clearOnResume;

    /**
     * Action of the parameterless broadcast that onSignInFailed sends for automatic attempts.
     */
    protected abstract String getErrorAction();

    /**
     * Action under which onSignInResult broadcasts the whole result bundle for automatic attempts.
     */
    protected abstract String getResultAction();

    /**
     * Used both as the saved-state key and as the EncryptedPrefs key, so one value serves restore
     * and auto login alike. getPasswordKey works the same way.
     */
    protected abstract String getUsernameKey();

    protected abstract String getPasswordKey();

    /**
     * May return null, in which case attemptSignIn starts nothing. The returned task receives a
     * two-element array, username first.
     */
    protected abstract PriorityAsyncTask createSignInTask();

    protected abstract int getThemeResId();

    /**
     * A blank value makes the button fall back to onForgotPasswordClicked. getSignUpUrl and
     * getHelpUrl work the same way with their hooks.
     */
    protected abstract String getForgotPasswordUrl();

    protected abstract String getSignUpUrl();

    /**
     * onCreateView sets this string as the action bar title, but only when the host is an
     * AppCompatActivity.
     */
    protected int getTitleResId()
    {
        return StringResourceIds.PRESET_SIGN_IN_ACTION_BAR_TITLE;
    }

    /**
     * When not blank, bindViews sets only the logo's content description from it; the URL itself
     * is not read there.
     */
    protected String getIconUrl()
    {
        return null;
    }

    protected String getHelpUrl()
    {
        return null;
    }

    /**
     * The help button's enabled state comes from this value alone, with null counted as false, and
     * does not follow the enabled argument of setControlsEnabled.
     */
    protected Boolean getHelpEnabled()
    {
        return false;
    }

    /**
     * Also decides what the show-password checkbox does: see setPasswordVisible.
     */
    protected boolean shouldMaskPassword()
    {
        return true;
    }

    /**
     * Resolves the theme's homeAsUpIndicator attribute against themedContext, then loads that
     * drawable through the fragment's resources.
     */
    protected Drawable getNavigationIcon()
    {
        return getResources().getDrawable(ApplicationSingleton.resolveThemeResourceId(themedContext, android.R.attr.homeAsUpIndicator));
    }

    /**
     * Silently does nothing when getActivity() or getView() is null.
     */
    protected void showGenericError()
    {
        if (getActivity() == null || getView() == null)
        {
            return;
        }

        Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(StringResourceIds.LOGIN_FAILED_ALERT_TITLE),
                Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * The inline message is used only when subclasses allow it and StringUtils.isNotBlank accepts the text.
     * Otherwise the generic toast is shown. Nothing happens when getView() is null.
     */
    protected void showLoginError(String loginMessage)
    {
        // With no view, neither the inline message nor the toast is shown, so an error reported
        // after the view is gone is dropped.
        if (getView() != null)
        {
            if (shouldShowLoginMessage() && StringUtils.isNotBlank(loginMessage))
            {
                loginMessageView.setVisibility(View.VISIBLE);
                loginMessageView.setText(loginMessage);
            }
            else
            {
                showGenericError();
            }
        }
    }

    /**
     * Runs only when getSignUpUrl is blank. onHelpClicked and onForgotPasswordClicked are the
     * matching fallbacks for their buttons.
     */
    protected void onSignUpClicked()
    {

    }

    protected void onHelpClicked()
    {

    }

    protected void onForgotPasswordClicked()
    {

    }

    protected boolean isAutoLogin()
    {
        return autoLogin;
    }

    protected boolean shouldShowLoginMessage()
    {
        return true;
    }

    /**
     * Example: after clearCredentials nulls both members, this returns true unless
     * disableAutoLogin was called, and the next onResume reads EncryptedPrefs again.
     */
    protected boolean hasNoSavedCredentials()
    {
        return username == null && password == null && !autoLoginDisabled;
    }

    /**
     * Called before any view changes in setControlsEnabled, so an override sees the old view
     * state.
     */
    protected void onEnabledChanged(boolean enabled)
    {

    }

    protected void hideKeyboard()
    {
        if (inputMethodManager.isActive())
        {
            // The window token comes from passwordField, so the keyboard is hidden for that
            // field's window whichever field has focus.
            inputMethodManager.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
        }
    }

    private void setControlsEnabled(boolean enabled)
    {
        onEnabledChanged(enabled);

        // The progress bar is shown exactly while the controls are disabled.
        progressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
        usernameField.setFocusable(enabled);
        passwordField.setFocusable(enabled);

        // Focusability in touch mode is restored on enable only, since disabling does not restore
        // it by itself. On the framework, setFocusable(false) also clears it.
        if (enabled)
        {
            usernameField.setFocusableInTouchMode(true);
            passwordField.setFocusableInTouchMode(true);
        }

        signUpButton.setEnabled(enabled);
        signInButton.setEnabled(enabled);
        forgotPasswordButton.setEnabled(enabled);
        // Always reevaluated here, so help stays clickable while the rest is disabled if
        // getHelpEnabled returns true.
        helpButton.setEnabled((getHelpEnabled() != null) ? getHelpEnabled() : false);
    }


    /**
     * Cancels a task that has not finished and always drops the reference, so the next
     * attemptSignIn creates a fresh task.
     */
    private void cancelSignIn()
    {
        if (signInTask != null && signInTask.getStatus2() != PriorityAsyncTask.Status.FINISHED)
        {
            signInTask.cancel2(true);
        }

        signInTask = null;
    }

    private void bindViews()
    {
        View fragmentView = getView();

        // Returns before any field is assigned, so every view member stays null when there is no
        // view.
        if (fragmentView == null)
        {
            return;
        }

        // The hook runs before the view lookups, so the member fields are not yet assigned when it
        // is called.
        onViewBound(fragmentView);

        usernameField = (EditText) fragmentView.findViewById(ViewIds.sign_in_username);
        passwordField = (EditText) fragmentView.findViewById(ViewIds.sign_in_password);
        progressBar = (ProgressBar) fragmentView.findViewById(ViewIds.sign_in_progress);
        loginMessageView = (TextView) fragmentView.findViewById(ViewIds.sign_in_message);
        CheckBox showPasswordCheckBox = (CheckBox) fragmentView.findViewById(ViewIds.sign_in_show_password);
        signInButton = (Button) fragmentView.findViewById(ViewIds.sign_in_button);
        forgotPasswordButton = (Button) fragmentView.findViewById(ViewIds.sign_in_forgot_password);
        signUpButton = (TextView) fragmentView.findViewById(ViewIds.sign_in_sign_up);
        helpButton = (TextView) fragmentView.findViewById(ViewIds.sign_in_help);

        if (StringUtils.isNotBlank(getIconUrl()))
        {
            ImageView iconView = (ImageView) fragmentView.findViewById(ViewIds.sign_in_logo);
            iconView.setContentDescription(getString(StringResourceIds.PRESET_SIGN_IN_LOGO_IMAGE_CONTENT_DESCRIPTION));
        }

        // A username passed in the arguments is put into the field and stored as the member. A
        // non-empty one also locks the field.
        if(getArguments() != null){
            String username =
                    getArguments().getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
            setUsername(username);
            if( username != null && !username.isEmpty()){
                lockUsernameField();
            }
        }

        // Unlike the lock checks, this listener reacts to any non-null argument username, even an
        // empty one, by showing the toast and disabling the field.
        usernameField.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(getArguments() !=null ){
                    String username = getArguments().getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
                    if( username != null ){
                        Toast.makeText(getContext(), StringResourceIds.sign_in_username_cannot_be_changed_on_preset_update, Toast.LENGTH_SHORT).show();
                        usernameField.setEnabled(false);
                    }
                }
            }
        });

        // Sign-in stays disabled while StringUtils.isBlank holds for either field. Once it holds for both, a
        // visible inline message is hidden again. The password watcher applies the same rule.
        usernameField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (StringUtils.isBlank(usernameField.getText().toString()) || StringUtils.isBlank(passwordField.getText()
                        .toString()))
                {
                    signInButton.setEnabled(false);
                }
                else
                {
                    signInButton.setEnabled(true);
                }

                if (StringUtils.isBlank(usernameField.getText().toString()) && StringUtils.isBlank(passwordField.getText()
                        .toString()) && (loginMessageView != null && loginMessageView.getVisibility() == View.VISIBLE))
                {
                    loginMessageView.setText(getString(StringResourceIds.PRESET_SIGN_IN_ACTION_BAR_TITLE));
                    loginMessageView.setVisibility(View.INVISIBLE);
                }
            }
        });

        passwordField.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                if (StringUtils.isBlank(usernameField.getText().toString()) || StringUtils.isBlank(passwordField.getText()
                        .toString()))
                {
                    signInButton.setEnabled(false);
                }
                else
                {
                    signInButton.setEnabled(true);
                }

                if (StringUtils.isBlank(usernameField.getText().toString()) && StringUtils.isBlank(passwordField.getText()
                        .toString()) && (loginMessageView != null && loginMessageView.getVisibility() == View.VISIBLE))
                {
                    loginMessageView.setText(getString(StringResourceIds.PRESET_SIGN_IN_ACTION_BAR_TITLE));
                    loginMessageView.setVisibility(View.INVISIBLE);
                }
            }

        });

        // Masking is applied at bind time only; the show-password checkbox changes it afterwards.
        if(shouldMaskPassword())
        {
            // Mask the password by default
            passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTransformationMethod(new PasswordTransformationMethod());
        }

        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A manual submit is never broadcast. Storing the typed text in the members also
                // makes hasNoSavedCredentials false, so onResume will not overwrite it from
                // EncryptedPrefs.
                autoLogin = false;

                username = usernameField.getText().toString();
                password = passwordField.getText().toString();

                attemptSignIn(username, password);
            }
        });

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                // Returning false leaves IME_ACTION_PREVIOUS to the framework's default handling,
                // such as moving focus back.
                if (id == EditorInfo.IME_ACTION_PREVIOUS)
                {
                    return false;
                }
                // Done, Go or an Enter key-down submit. Any other action, including Enter key-up,
                // is consumed by the return below without submitting.
                if (id == EditorInfo.IME_ACTION_DONE ||
                        id == EditorInfo.IME_ACTION_GO ||
                        keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                {
                    autoLogin = false;

                    username = usernameField.getText().toString();
                    password = passwordField.getText().toString();

                    attemptSignIn(username, password);
                }

                return true;
            }
        });

        // A URL accepted by StringUtils.isNotBlank is opened directly. Otherwise the subclass hook runs. The
        // sign-up and help buttons follow the same rule.
        forgotPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (StringUtils.isNotBlank(getForgotPasswordUrl()))
                {
                    ApplicationSingleton.openUri(getActivity(), Uri.parse(getForgotPasswordUrl()));
                }
                else
                {
                    onForgotPasswordClicked();
                }
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (StringUtils.isNotBlank(getSignUpUrl()))
                {
                    ApplicationSingleton.openUri(getActivity(), Uri.parse(getSignUpUrl()));
                }
                else
                {
                    onSignUpClicked();
                }
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (StringUtils.isNotBlank(getHelpUrl()))
                {
                    ApplicationSingleton.openUri(getActivity(), Uri.parse(getHelpUrl()));
                }
                else
                {
                    onHelpClicked();
                }
            }
        });

        // Checked state is passed straight on, and setPasswordVisible reads it against
        // shouldMaskPassword.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                setPasswordVisible(isChecked);
            }
        });
    }

    private void attemptSignIn(String username, String password)
    {
        // Cancels any earlier task first, so a new attempt replaces one that is still running
        // instead of running alongside it.
        cancelSignIn();

        // First, check for valid input
        if (!hasCredentials(username, password))
        {
            return;
        }

        if (signInTask != null)
        {
            // Already have a sign in task going
            return;
        }

        signInTask = createSignInTask();

        if (signInTask != null)
        {
            signInTask.execute(new String[]{username, password});
        }
    }

    /**
     * Protected so subclasses can tighten validation. By default both values must pass
     * StringUtils.isBlank as false.
     */
    protected boolean hasCredentials(String username, String password)
    {
        return  !StringUtils.isBlank(username) && !StringUtils.isBlank(password);
    }

    private void setPasswordVisible(boolean visible)
    {
        // The cursor position is kept across the input-type and transformation change and applied
        // again at the end.
        int start = passwordField.getSelectionEnd();

        // With shouldMaskPassword true, checking the box passes visible=true, the values match and
        // the password shows as plain text. With shouldMaskPassword false, checking the box masks
        // it instead.
        if (shouldMaskPassword() == visible)
        {
            passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            passwordField.setTransformationMethod(null);
        }
        else
        {
            passwordField.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            passwordField.setTransformationMethod(new PasswordTransformationMethod());
        }

        passwordField.setSelection(start);
    }

    /**
     * Writes the credentials and auto-login flag under the subclass keys. The inline message is
     * written only while it is visible. onViewStateRestored reads back the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putString(getUsernameKey(), username);
        outState.putString(getPasswordKey(), password);
        // The AutoLogin key is fixed here and read back under the same name in
        // onViewStateRestored.
        outState.putBoolean("AutoLogin", autoLogin);

        // Only a visible message is saved. Without the flag, restore leaves the message view as
        // the layout defines it.
        if (loginMessageView != null && loginMessageView.getVisibility() == View.VISIBLE)
        {
            outState.putBoolean("LoginMessageTextViewVisible", true);
            outState.putString("LoginMessage", loginMessageView.getText().toString());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * A pending clear runs before the restore. Restored credentials go into the members, not into
     * the fields. A non-null restored value keeps onResume from loading stored credentials.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);

        // A clear requested while the fragment was not visible is applied here, before any
        // restored state is read.
        if (clearOnResume)
        {
            usernameField.setText("");
            passwordField.setText("");
            clearOnResume = false;
        }

        if (savedInstanceState != null)
        {
            // Restored values go only into the members, not the fields. A non-null value keeps
            // onResume from loading stored credentials.
            username = savedInstanceState.getString(getUsernameKey());
            password = savedInstanceState.getString(getPasswordKey());
            autoLogin = savedInstanceState.getBoolean("AutoLogin");

            if (savedInstanceState.getBoolean("LoginMessageTextViewVisible", false))
            {
                // Without a bound message view, the saved message is dropped.
                if (loginMessageView != null)
                {
                    loginMessageView.setVisibility(View.VISIBLE);
                    loginMessageView.setText(savedInstanceState.getString("LoginMessage"));
                }
            }
        }

        // Because the fragment instance is retained, a task can still be running when a new view
        // is bound. Its controls are disabled again to match.
        if (signInTask != null && signInTask.getStatus2() == PriorityAsyncTask.Status.RUNNING)
        {
            hideKeyboard();
            setControlsEnabled(false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Runs on every resume while both members are null, not only on the first one.
        if (hasNoSavedCredentials())
        {
            // Encrypted credentials
            EncryptedPrefs encryptedPrefs = EncryptedPrefs.getInstance(themedContext);

            username = encryptedPrefs.getString(getUsernameKey(), null);
            password = encryptedPrefs.getString(getPasswordKey(), null);

            // Set before attemptSignIn even when both stored values are null. The attempt then
            // stops at hasCredentials, but the flag stays true until a manual submit.
            autoLogin = true;

            attemptSignIn(username, password);
        }

        // Locking is applied again on each resume, so a non-empty argument username stays locked
        // after the view is rebuilt.
        if(getArguments() !=null ){
            String username = getArguments().getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
            if( username != null && !username.isEmpty()){
                lockUsernameField();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Must happen before getNavigationIcon below, which resolves its attribute against this
        // context.
        themedContext = new ContextThemeWrapper(inflater.getContext(), getThemeResId());

        // Set the app bar title accordingly
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity)
        {
            // The title, up arrow and navigation icon are set only for AppCompatActivity hosts.
            // Other hosts keep their own bar.
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            actionBar.setTitle(getString(getTitleResId()));
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(getNavigationIcon());
        }

        // Inflating through the themed context makes the layout pick up getThemeResId instead of
        // the activity theme.
        LayoutInflater customInflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return customInflater.inflate(ResourceIdsSetOne.fragment_sign_in, container, false);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // Obtained for the attaching context, before any view exists, so broadcasts work from the
        // first attempt.
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Keeps this instance, and with it signInTask and the credentials, across configuration
        // changes.
        setRetainInstance(true);

        // Needs an attached activity. hideKeyboard relies on this being set.
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        bindViews();
    }

    /**
     * Subclass hook that receives the root view before bindViews looks up its fields.
     */
    protected void onViewBound(View fragmentView) {}


    /**
     * Broadcasts only for automatic attempts. First the whole result bundle goes out under
     * getResultAction. If that bundle carries a username accepted by StringUtils.isNotBlank, a second broadcast
     * follows on the preset action with result false, the username and the playback type. The
     * error is shown in every case.
     */
    public void onSignInResult(String errorMessage, Bundle signInResultBundle)
    {
        if (autoLogin)
        {
            // Broadcast the sign in result
            Intent signInResultIntent = new Intent();
            signInResultIntent.setAction(getResultAction());
            // The extras read back below are the intent's copy of signInResultBundle, so the
            // username and playback type come from the same bundle that was broadcast.
            signInResultIntent.putExtras(signInResultBundle);

            broadcaster.sendBroadcast(signInResultIntent);

            Bundle extras = signInResultIntent.getExtras();
            if( extras != null ){
                String username = extras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
                AbstractPresetFragment.PlaybackType playbackType = (AbstractPresetFragment.PlaybackType) extras.getSerializable("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type");
                // Only a non-blank username leads to the second broadcast. Its result extra is
                // always false, and the playback type is passed on as found, even when absent.
                if(StringUtils.isNotBlank(username)){
                    // Report a failed preset sign in for this username
                    Intent failed = new Intent();
                    failed.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username",extras.getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username"));
                    failed.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_result",false);
                    failed.putExtra("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_playback_type",playbackType);
                    failed.setAction("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_action");
                    broadcaster.sendBroadcast(failed);

                }
            }
        }

        // Runs for both manual and automatic attempts. A blank message falls back to the generic
        // toast.
        showLoginError(errorMessage);
    }

    /**
     * Hides the inline message and disables the controls. They stay disabled until enableControls
     * is called. The error broadcast goes out only for automatic attempts, and nothing happens
     * without a view.
     */
    public void onSignInFailed()
    {
        if (getView() != null)
        {
            hideKeyboard();

            loginMessageView.setVisibility(View.INVISIBLE);
            setControlsEnabled(false);

            if (autoLogin)
            {
                Intent errorIntent = new Intent();
                errorIntent.setAction(getErrorAction());
                broadcaster.sendBroadcast(errorIntent);
            }
        }
    }

    /**
     * The only public path that turns the controls back on, so callers use it after a result to
     * let the user retry.
     */
    public void enableControls()
    {
        if (getView() != null)
        {
            setControlsEnabled(true);
        }
    }

    /**
     * Nothing here resets the flag, so automatic sign-in stays off for the rest of this instance's
     * life.
     */
    public void disableAutoLogin()
    {
        this.autoLoginDisabled = true;
    }

    /**
     * When isVisible() is false, the fields are blanked later in onViewStateRestored. The members are nulled at once, so
     * unless auto login is disabled the next onResume loads stored credentials again.
     */
    public void clearCredentials()
    {
        // A visible fragment clears its fields at once, which fires the text watchers and disables
        // sign-in.
        if (isVisible())
        {
            usernameField.setText("");
            passwordField.setText("");
        }
        else
        {
            clearOnResume = true;
        }

        // The members are nulled whether or not the fields were cleared, so saved state and
        // hasNoSavedCredentials see no credentials right away.
        username = null;
        password = null;
    }

    /**
     * Keeps the field enabled but not focusable, so it cannot take keyboard input while clicks
     * still reach its click listener with the toast.
     */
    public void lockUsernameField(){
        usernameField.setEnabled(true);
        usernameField.setFocusable(false);
    }

    public void setUsername(String username){
        // Before both fields are bound, neither the field nor the member is updated, so an early
        // call only runs the lock check below.
        if(usernameField != null && passwordField != null) {
            usernameField.setText(username);
            this.username = username;
            // Marks the password field as selected, which is separate from giving it focus.
            passwordField.setSelected(true);
        }

        if(getArguments() !=null ) {
            String argusername = getArguments().getString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username");
            if( argusername != null && !argusername.isEmpty()){
                lockUsernameField();
            }
        }
    }

}
