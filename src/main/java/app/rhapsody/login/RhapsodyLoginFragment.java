/*
 * Implements a Rhapsody sign-in screen on top of LoginFragment by supplying the theme, preference
 * keys, URLs, broadcast action names and a background LoginTask. LoginTask sends the username and
 * password to RhapsodyService and fetches account details. On success it broadcasts login_success
 * with the credentials and three account flags. On failure it stores the error enum and server
 * text in lastError and errorMessage and passes them to onSignInResult. onResume shows a stored
 * error once. The host's speaker volume, its colour and the tint are set in onViewCreated and
 * reset in onDestroy.
 */
package app.rhapsody.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ColorResourceIds;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.models.AccountDetailsData;
import com.solrovia.garrabex.sdk.rhapsody.models.ErrorData;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.widget.LoginFragment;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import org.apache.commons.lang3.StringUtils;

/**
 * Rhapsody sign-in screen. lastError holds the outcome of the latest attempt, and
 * GARRABEX_NAPSTER_SUCCESS means no error is pending.
 */
public class RhapsodyLoginFragment extends LoginFragment {

    private RhapsodyErrorEnum lastError = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
    /**
     * Server text of the latest failure, written only in handleLoginResult's failure branch; it
     * may be null.
     */
    private String errorMessage;

    @Override
    protected int getThemeResId() {
        // Same style resource that LoadingFragment wraps its inflater context with.
        return ResourceIdsSetSeven.W0;
    }

    @Override
    protected PriorityAsyncTask createSignInTask() {
        // Each call makes a new LoginTask, so each attempt has its own username, password,
        // accountDetails and errorData.
        return new LoginTask();
    }

    @Override
    protected String getUsernameKey() { return "rhapsody_username"; }

    @Override
    protected String getPasswordKey() { return "rhapsody_password"; }

    @Override
    protected String getSignUpUrl() {
        return RhapsodyService.getInstance().getStatus();
    }

    @Override
    protected String getForgotPasswordUrl() { return RhapsodyService.getInstance().getForgotPasswordUrl(); }

    @Override
    protected boolean shouldMaskPassword() {
        return true;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.login_fail";
    }

    @Override
    protected String getErrorAction() {
        return "com.solrovia.garrabex.rhapsody.login_progress";
    }

    @Override
    protected void showGenericError() {

        // Every error except GENERIC_ERROR shows string Li as a long toast. GENERIC_ERROR, or a
        // null getActivity(), falls through to the base class.
        if (getActivity() != null && lastError != RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR) {
            Toast.makeText(getActivity(), getString(StringResourceIds.Li), Toast.LENGTH_LONG)
                    .show();
        } else {
            super.showGenericError();
        }
    }

    @Override
    public void onResume() {

        // A stored error with a message accepted by StringUtils.isNotBlank is shown once and then cleared, so a
        // later onResume does not repeat it.
        if (lastError != RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS && StringUtils.isNotBlank(errorMessage)) {
            showLoginError(errorMessage);
            // Only lastError is reset. errorMessage keeps its text, but the SUCCESS check keeps it
            // hidden until a new failure sets lastError again.
            lastError = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
        }
        // The error is shown before the base class resumes.
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Also passes colour P1 for the speaker-volume level. onDestroy switches it to O1.
        updateToolbarWithColor(ColorResourceIds.Q1, ColorResourceIds.V1,
                ColorResourceIds.h1, true, ColorResourceIds.P1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Resets volume state with V1, Q1, tint W0 and speaker volume off, and sets the volume
        // colour to O1. It is skipped if getActivity() is null.
        updateToolbarWithColor(ColorResourceIds.V1, ColorResourceIds.Q1,
                ColorResourceIds.W0, false, ColorResourceIds.O1);
    }

    /**
     * Casts the host to GarraBexAppCompatActivityWithMasterVolume, so another host type throws
     * ClassCastException. A null activity skips every update.
     */
    private void updateToolbarWithColor(int speakerVolume, int index, int tintColor, boolean enableSpeakerVolume, int speakerVolumeColor) {

        if (getActivity() != null) {

            GarraBexAppCompatActivityWithMasterVolume activity = (GarraBexAppCompatActivityWithMasterVolume) getActivity();
            activity.setVolumeState(speakerVolume, index, enableSpeakerVolume);
            // speakerVolumeColor is a colour resource id resolved to a colour value here, while
            // tintColor is passed on unchanged.
            activity.setSpeakerVolumeLevel(ContextCompat.getColor(getActivity(), speakerVolumeColor));
            activity.setTintColor(tintColor);
        }
    }

    /**
     * doLogin fills the fields that handleLoginResult reads, so both must run on the same
     * instance, with doLogin first.
     */
    private class LoginTask extends MediumPriorityAsyncTask {

        String username;
        String password;
        AccountDetailsData accountDetails;
        private ErrorData errorData;

        @Override
        protected void onPreExecute2() {

            RhapsodyLoginFragment.this.onSignInFailed();
        }

        /**
         * Returns SUCCESS unless input is missing or the service throws. For example, params
         * {"user", ""} give GENERIC_ERROR with no service call and errorData left null. A
         * RhapsodyException supplies both the enum and the ErrorData.
         */
        protected RhapsodyErrorEnum doLogin(String... params) {

            RhapsodyErrorEnum error = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            // params needs at least two entries, or the indexing throws
            // ArrayIndexOutOfBoundsException.
            username = params[0];
            password = params[1];

            if (username == null || password == null || username.isEmpty() || password.isEmpty()) {
                error = RhapsodyErrorEnum.GARRABEX_NAPSTER_GENERIC_ERROR;
            } else {

                try {
                    RhapsodyService.getInstance().login(username, password);
                    // Account details are fetched only if login returns normally. If this call
                    // throws, accountDetails stays null and the error comes from its exception.
                    accountDetails = RhapsodyService.getInstance().getAccountDetails();
                } catch (RhapsodyException e) {
                    error = e.getErrorEnum();
                    errorData = e.getErrorData();
                }
            }

            return error;
        }

        @Override
        protected void onPostExecute(Object error) {
            // The cast holds because doInBackground returns doLogin's RhapsodyErrorEnum.
            handleLoginResult((RhapsodyErrorEnum) error);
        }

        protected void handleLoginResult(RhapsodyErrorEnum result) {
            // Cleared first, so a success leaves no pending error for onResume.
            lastError = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;

            if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {

                boolean isAccountSuspended = false;
                boolean isAccountExpired = false;
                boolean isAccountPaused = false;

                // With null account details, all three flags stay false and the success broadcast
                // still goes out.
                if (accountDetails != null) {
                    isAccountSuspended = accountDetails.getSubscriptionData().isSuspended();

                    // check if account is expired
                    isAccountExpired = accountDetails.getState() != null && accountDetails.getState().equalsIgnoreCase("EXPIRED");

                    // Paused means entitlements are present and neither home-device nor mobile
                    // streaming is allowed. For example, home false and mobile true gives not
                    // paused.
                    isAccountPaused = accountDetails.getEntitlementsData() != null && !accountDetails.getEntitlementsData().isCanStreamOnHomeDevice()
                            && !accountDetails.getEntitlementsData().isCanStreamOnMobile();
                }

                //success, go go go
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.rhapsody.login_success");
                // The extras carry the username and password exactly as the task received them.
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.username", username);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.password", password);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.is_expired", isAccountExpired);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.is_suspended", isAccountSuspended);
                intent.putExtra("com.solrovia.garrabex.rhapsody.extra.cannot_stream", isAccountPaused);

                // preset_login is true exactly when getArguments() is non-null.
                if (getArguments() != null) {
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.preset_login", true);
                } else {
                    intent.putExtra("com.solrovia.garrabex.rhapsody.extra.preset_login", false);
                }

                broadcaster.sendBroadcast(intent);
            } else {
                // Stored so the error can be shown again on the next onResume if a message is
                // present.
                lastError = result;
                Bundle bundle = new Bundle();
                // The enum value itself goes into the bundle, since Java enums are Serializable.
                bundle.putSerializable("com.solrovia.garrabex.rhapsody.extra.login_fail_error_code", result);
                // Stays null when no server text came back, and onResume only re-shows it when StringUtils.isNotBlank
                // accepts it.
                errorMessage = (errorData != null && errorData.getMessage() != null) ? errorData.getMessage() : null;
                // Receives errorMessage, which may be null, together with the bundle holding the
                // error code.
                onSignInResult(errorMessage, bundle);
            }

            // Controls are re-enabled after both the success and failure paths.
            enableControls();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast requires the task to be run with a String array. Any other array type
            // throws ClassCastException.
            return doLogin((String[]) params);
        }
    }
}
