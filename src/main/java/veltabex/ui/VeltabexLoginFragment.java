/*
 * A login screen that reads the current user token once its view exists, but only when permissions
 * are granted, and builds a background sign-in task only when that token is non-empty. The task
 * logs in with the entered username and password. When the returned credential is complete it
 * stores both in encrypted preferences; otherwise it logs out and flags a renewal. A success is
 * broadcast, while a failure is stored in loginResult, which then drives the error toast and
 * whether the login message shows.
 */
package veltabex.ui;

import static com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode.GARRABEX_VELTABEX_DATA_NULL_FOUND;
import static com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_CREDENTIAL;
import static com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode.GARRABEX_VELTABEX_INVALID_REQUEST;
import static com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode.GARRABEX_VELTABEX_REQ_ERROR_BAD_REQ;
import static com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode.GARRABEX_VELTABEX_REQ_ERROR_EMPTY_REPLY_FROM_SERVER;
import static com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode.GARRABEX_VELTABEX_REQ_ERROR_UNAUTH;
import static com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode.GARRABEX_VELTABEX_SUCCESS;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.veltabex.ui.VeltabexActivity;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.veltabex.VeltabexErrorCode;
import com.solrovia.garrabex.sdk.veltabex.VeltabexManager;
import com.solrovia.garrabex.sdk.veltabex.models.Credential;
import com.solrovia.garrabex.sdk.veltabex.models.VeltabexException;
import com.solrovia.garrabex.sdk.veltabex.models.UserLogin;
import com.solrovia.garrabex.widget.LoginFragment;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import app.pririlor.VeltabexSessionManager;
import app.ui.MediumPriorityAsyncTask;
import app.ui.RuntimePermissionsHelper;
import util.StringUtils;

public class VeltabexLoginFragment extends LoginFragment {
    /**
     * Holds the last failed result. It starts as success, and handleLoginResult resets it to
     * success before handling each outcome, so it holds a failure code only after a failed
     * attempt.
     */
    private VeltabexErrorCode loginResult = GARRABEX_VELTABEX_SUCCESS;
    private RuntimePermissionsHelper loginHelper;
    private String authToken;

    /**
     * Static setter the inner task uses to write the outer fragment's field.
     */
    static void setLoginResult(VeltabexLoginFragment thiz, VeltabexErrorCode loginResult) {
        thiz.loginResult = loginResult;
    }

    @Override
    protected void showGenericError() {
        // Passes loginResult, so the toast reflects the most recent failed attempt's code.
        VeltabexSessionManager.showErrorToast(getActivity(), loginResult);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast throws ClassCastException unless getActivity() returns a VeltabexActivity.
        loginHelper = ((VeltabexActivity) getActivity()).getPermissionRequester();
        // The action bar is restyled here, and its background is set again in onDestroyView.
        if (getActivity() instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setHomeAsUpIndicator(ResourceIds.navigationIcon);
            actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(themedContext, ColorIds.actionBarBackground)));
        }
        // Without permissions, authToken stays null and createSignInTask then returns null.
        if (loginHelper.hasPermissions()) {
            authToken = VeltabexSessionManager.getCurrentUser();
        }
    }

    @Override
    protected String getPasswordKey() {
        return "veltabex_password";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.veltabex.login_progress";
    }

    @Override
    protected String getErrorAction() {
        return "com.solrovia.garrabex.veltabex.login_fail";
    }

    @Override
    protected String getUsernameKey() {
        return "veltabex_username";
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeResId;
    }

    @Override
    protected String getSignUpUrl() {
        return "http://www.veltabex.com/store-router/pages/dtsplayfi";
    }

    @Override
    protected String getForgotPasswordUrl() {
        return "http://www.veltabex.com/reset-password";
    }

    @Override
    protected PriorityAsyncTask createSignInTask() {
        // isNotEmpty rules out both a null and an empty token, so no task is built before
        // onViewCreated has read one.
        if (StringUtils.isNotEmpty(authToken)) {
            return new LoginTask(authToken);
        }
        return null;
    }

    @Override
    public void onDestroyView() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(parentActivity, ColorIds.actionBarBackground)));
            }
        }
        super.onDestroyView();
    }

    @Override
    protected boolean shouldShowLoginMessage() {
        // These six codes show the login message; success and every other failure code return
        // false.
        return loginResult == GARRABEX_VELTABEX_INVALID_CREDENTIAL
                || loginResult == GARRABEX_VELTABEX_REQ_ERROR_UNAUTH
                || loginResult == GARRABEX_VELTABEX_REQ_ERROR_BAD_REQ
                || loginResult == GARRABEX_VELTABEX_REQ_ERROR_EMPTY_REPLY_FROM_SERVER
                || loginResult == GARRABEX_VELTABEX_INVALID_REQUEST
                || loginResult == GARRABEX_VELTABEX_DATA_NULL_FOUND;
    }

    private class LoginTask extends MediumPriorityAsyncTask {
        /**
         * Set true when login returns user details whose credential is incomplete; the flag is
         * reported in the success broadcast.
         */
        private boolean renewRequired;
        private String sessionId;
        private String username;
        private String password;

        /**
         * Only the session id is fixed at construction; username and password are filled from the
         * execute parameters in performLogin.
         */
        LoginTask(String sessionId) {
            this.sessionId = sessionId;
        }

        @Override
        protected void onPostExecute(Object result) {
            // onPostExecute receives doInBackground's return value, which comes from performLogin
            // as a VeltabexErrorCode, so the cast holds.
            handleLoginResult((VeltabexErrorCode) result);
        }

        @Override
        protected void onPreExecute2() {
            onSignInFailed();
            // Runs before doInBackground, so performLogin starts with the flag false.
            renewRequired = false;
        }

        /**
         * params[0] is the username and params[1] the password, and fewer than two throws. The
         * result stays success unless VeltabexException is thrown, even when nothing is stored.
         */
        protected VeltabexErrorCode performLogin(String... params) {
            // Get the log-on information first
            VeltabexErrorCode result = GARRABEX_VELTABEX_SUCCESS;
            username = params[0];
            password = params[1];

            UserLogin userLogin;

            try {
                // A null userLogin or missing user details skips both branches: nothing is stored,
                // no logout happens and the result remains success.
                userLogin = VeltabexManager.getInstance().login(username, password, sessionId);
                if(userLogin != null && userLogin.getUserDetails() != null) {
                    Credential credential = userLogin.getUserDetails().getCredential();
                    // The credential counts as complete only with a non-empty ID and a non-null
                    // label and parameters; for example, a blank ID takes the else branch.
                    if (credential != null && !StringUtils.isEmpty(credential.getID())
                            && credential.getLabel() != null && credential.getParameters() != null) {
                        EncryptedPrefs prefs = EncryptedPrefs.getInstance(themedContext);
                        // These keys match getUsernameKey and getPasswordKey.
                        prefs.putString("veltabex_username", username);
                        prefs.putString("veltabex_password", password);
                    } else {
                        // Logging out and setting the renew flag still leave the result as
                        // success, so handleLoginResult broadcasts success with renew set to true.
                        VeltabexManager.getInstance().logout();
                        renewRequired = true;
                    }
                }

            } catch (VeltabexException e) {
                e.printStackTrace();
                // The exception's error enum becomes the task result, and handleLoginResult treats
                // it as a failure unless it equals success.
                result = e.getErrorEnum();
            }
            return result;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast requires the execute arguments to arrive as a String array.
            return performLogin((String[]) params);
        }

        protected void handleLoginResult(VeltabexErrorCode result) {
            // Cleared first so that a success leaves no stale failure code for showGenericError or
            // shouldShowLoginMessage.
            setLoginResult(VeltabexLoginFragment.this, GARRABEX_VELTABEX_SUCCESS);

            if (result == GARRABEX_VELTABEX_SUCCESS) {
                Intent intent = new Intent();

                Bundle arguments;
                // The username is added only when getArguments() returns a bundle. The renew flag is always
                // added.
                if (getArguments() != null) {
                    arguments = getArguments();
                    arguments.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
                    // The username is written into the fragment's own arguments bundle before its
                    // entries are copied into the intent.
                    intent.putExtras(arguments);
                }
                intent.putExtra("com.solrovia.garrabex.veltabex.extra.renew_subscription_required", renewRequired);

                intent.setAction("com.solrovia.garrabex.veltabex.login_success");

                // Listeners for the success action receive the arguments, the username and the
                // renew flag together.
                broadcaster.sendBroadcast(intent);
            } else {
                setLoginResult(VeltabexLoginFragment.this, result);

                Bundle extras = new Bundle();
                // The failing code travels as a Serializable extra, which an enum satisfies.
                extras.putSerializable("com.solrovia.garrabex.veltabex.extra.login_fail_error_code", result);

                // Stays empty when getView() returns null.
                String message = "";
                if (getView() != null) {
                    message = getString(StringResourceIds.signInFailedMessage);
                }

                onSignInResult(message, extras);
            }
            // Controls are re-enabled on both success and failure.
            enableControls();
        }
    }
}
