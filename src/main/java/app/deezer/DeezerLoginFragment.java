/*
 * Signs a user in through the Deezer service facade and reports the outcome either with local
 * broadcasts or through the base sign-in UI. The base LoginFragment takes its action names,
 * credential keys, URLs, title and theme from the overrides here, and runs the task returned by
 * createSignInTask. LoginTask calls the facade with a username and password. On success it
 * broadcasts one of two actions, and on failure it stores the error code in loginStatus.
 * loginStatus is shared by the task, shouldShowLoginMessage and onResume, which shows a pending
 * error once and then clears it.
 */
package app.deezer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.LoginData;
import com.solrovia.garrabex.widget.LoginFragment;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.ui.MediumPriorityAsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sign-in fragment for Deezer.
 */
public class DeezerLoginFragment extends LoginFragment {

    private LocalBroadcastManager broadcastManager;
    /**
     * Starts as success. A failed attempt stores its code here until onResume or the next result
     * clears it.
     */
    private DeezerErrorCode loginStatus = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;

    @Override
    protected String getErrorAction() {
        return "com.solrovia.garrabex.deezer.login_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.deezer.login_progress";
    }

    @Override
    protected String getPasswordKey() {
        return "com.solrovia.garrabex.sdk.deezer.password";
    }

    @Override
    protected String getUsernameKey() {
        return "com.solrovia.garrabex.sdk.deezer.username";
    }

    @Override
    protected String getForgotPasswordUrl() {
        return "http://www.deezer.com/password/reset";
    }

    @Override
    protected String getSignUpUrl() {
        return "http://www.deezer.com/register";
    }

    @Override
    protected PriorityAsyncTask createSignInTask() {
        return new LoginTask();
    }

    @Override
    protected int getTitleResId() {
        return StringResourceIds.deezer_login_title;
    }


    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.deezer_theme;
    }

    @Override
    protected boolean shouldShowLoginMessage() {
        // True only for these eight codes; success and every other error code give false.
        return loginStatus == DeezerErrorCode.GARRABEX_DEEZER_INVALID_CREDENTIAL
                || loginStatus == DeezerErrorCode.GARRABEX_DEEZER_RESPONSE_ERROR
                || loginStatus == DeezerErrorCode.GARRABEX_DEEZER_INVALID_PARAMS
                || loginStatus == DeezerErrorCode.GARRABEX_DEEZER_INVALID_REQUEST
                || loginStatus == DeezerErrorCode.GARRABEX_DEEZER_AUTH_ERROR
                || loginStatus == DeezerErrorCode.GARRABEX_DEEZER_REQ_ERROR_BAD_REQ
                || loginStatus == DeezerErrorCode.GARRABEX_DEEZER_EXCEPTION
                || loginStatus == DeezerErrorCode.GARRABEX_DEEZER_REQ_ERROR_EMPTY_REPLY_FROM_SERVER;
    }

    @Override
    public void onResume() {
        // With no stored credentials and auto sign-in still allowed, any leftover failure is
        // dropped silently. Otherwise a recorded failure is shown once and then reset, so the next
        // resume does not repeat it.
        if (username == null && password == null && !autoLoginDisabled) {
            loginStatus = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
        } else if (loginStatus != DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
            showLoginError(getString(StringResourceIds.login_error_message));
            loginStatus = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
        }
        super.onResume();
    }

    /**
     * Obtains the broadcast manager used to report the sign-in result.
     *
     * @param context The context the fragment is attached to.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The task's result handler broadcasts through this manager, so it must be set here before
        // a result arrives.
        broadcastManager = LocalBroadcastManager.getInstance(context);
    }


    private class LoginTask extends MediumPriorityAsyncTask {
        LoginData loginData;
        String username, password;

        /**
         * Expects at least two strings, username first and then password; fewer throws
         * ArrayIndexOutOfBoundsException. The status stays success unless the facade throws a
         * DeezerException, in which case that exception's error enum is returned. The credentials
         * are kept in fields so the result handler can send the username back.
         */
        protected DeezerErrorCode login(String... loginInfo) {
            DeezerErrorCode status = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            username = loginInfo[0];
            password = loginInfo[1];


            try {
                loginData = DeezerServiceFacade.getInstance().login(username, password);
            } catch (DeezerException e) {
                e.printStackTrace();
                status = e.getErrorEnum();
            }
            return status;
        }

        protected void onLoginResult(DeezerErrorCode result) {
            // Cleared first so that a success leaves no earlier failure behind; only the failure
            // branch sets it again.
            loginStatus = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            if (result == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                if (getArguments() == null) {
                    // Without arguments, the success action is sent only when the facade's
                    // remaining count is exactly 2. Any other count, such as 1 or 3, sends the
                    // time-limit warning action instead.
                    if (DeezerServiceFacade.getInstance().getRemainingCount() != 2) {
                        Intent succeedIntent = new Intent();
                        succeedIntent.setAction("com.solrovia.garrabex.deezer.time_limit_warning");
                        broadcastManager.sendBroadcast(succeedIntent);
                    } else {
                        Intent succeedIntent = new Intent();
                        succeedIntent.setAction("com.solrovia.garrabex.deezer.login_success");
                        broadcastManager.sendBroadcast(succeedIntent);
                    }
                } else {
                    Intent succeedIntent = new Intent();

                    // Send the username back together with the fragment arguments
                    Bundle intentParams = getArguments();
                    // The username is written into the arguments Bundle itself, and all of that
                    // Bundle's entries go out as intent extras with the success action.
                    intentParams.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
                    succeedIntent.putExtras(intentParams);
                    succeedIntent.setAction("com.solrovia.garrabex.deezer.login_success");
                    broadcastManager.sendBroadcast(succeedIntent);

                }
            } else {
                loginStatus = result;
                Bundle errorExtras = new Bundle();
                // The error enum travels as a Serializable extra so that receivers can tell
                // failures apart.
                errorExtras.putSerializable("com.solrovia.garrabex.extra.login_fail_error_code", result);
                String message = "";
                // When the fragment has no view, the message stays empty and only the extras carry
                // the failure.
                if (getView() != null) {
                    message = getString(StringResourceIds.login_error_message);
                }

                onSignInResult(message, errorExtras);
            }

            // Controls are re-enabled after both success and failure.
            enableControls();
        }

        @Override
        protected Object doInBackground(Object[] loginInfo) {
            // The cast requires the task to be executed with a String array; any other array type
            // throws ClassCastException.
            return login((String[]) loginInfo);
        }

        @Override
        protected void onPostExecute(Object status) {
            onLoginResult((DeezerErrorCode) status);
        }

        @Override
        protected void onCancelled(Object result) {
            // Cancellation goes to the base failure handler and leaves loginStatus untouched, so
            // onResume shows no error for it.
            onSignInFailed();
        }
    }
}
