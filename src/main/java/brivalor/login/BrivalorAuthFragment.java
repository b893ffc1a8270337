/*
 * Logs in to BRIVALOR with an authorization code taken from the fragment arguments and reports the
 * outcome as a local broadcast. The login runs in the static AuthorizeTask, which holds its own
 * copies of the broadcaster, the manager, the code and the preset flag instead of a reference to
 * the fragment. A non-null login result produces account_expired_warning for expired or trial
 * accounts and authorize_success otherwise. A login exception leaves the result null and produces
 * auto_login_fail.
 */
package brivalor.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants.AccountType;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.LoginDataSet;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Fragment responsible to host authorization via BRIVALOR API SDK.
 */
public class BrivalorAuthFragment extends Fragment {

    /**
     * Only passed on as the preset_login extra of the authorize_success intent.
     */
    private boolean presetLogin;
    private LocalBroadcastManager broadcaster;
    /**
     * Stays null when the arguments lack the key, and is handed to loginWithToken as it is.
     */
    private String authCode;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // savedInstanceState is null only on the first creation. A recreated fragment does not
        // start a second login with the same code.
        if (savedInstanceState == null) {
            // broadcaster is set in onAttach, which runs before onViewCreated, so it is non-null
            // when passed here.
            new AuthorizeTask(broadcaster, BrivalorManager.getInstance(), authCode, presetLogin).execute(new Void[0]);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses the application context, so the broadcaster obtained does not depend on the hosting
        // activity.
        broadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            authCode = getArguments().getString("com.solrovia.garrabex.brivalor.auth_code");
            presetLogin = getArguments().getBoolean("com.solrovia.garrabex.brivalor.preset_login");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceIdsSetOne.authLayout, container, false);
    }

    /**
     * Background task responsible for logging in to BRIVALOR with the authorization code.
     */
    private static class AuthorizeTask extends MediumPriorityAsyncTask<Void, Void, ErrorCode> {
        /**
         * Written by authorize on the background thread and read by handleResult once the task
         * completes.
         */
        private LoginDataSet loginData;
        private final LocalBroadcastManager broadcaster;
        private final BrivalorManager brivalorManager;
        private final String authCode;
        private boolean presetLogin;

        AuthorizeTask(LocalBroadcastManager broadcaster, BrivalorManager brivalorManager, String authCode, boolean presetLogin) {
            this.broadcaster = broadcaster;
            this.brivalorManager = brivalorManager;
            this.authCode = authCode;
            this.presetLogin = presetLogin;
        }

        @Override
        protected void onPostExecute(ErrorCode errorCode) {
            handleResult(errorCode);
        }

        protected ErrorCode authorize(Void... params) {
            ErrorCode errorCode = ErrorCode.SUCCESS;
            try {
                // loginData is assigned only when the call returns. On BrivaLorException it stays
                // null.
                loginData = brivalorManager.loginWithToken(authCode);
            } catch (BrivaLorException e) {
                e.printStackTrace();
                // Whatever error the exception carries, it is reduced to UNKNOWN_ERROR, and
                // handleResult decides by loginData rather than by this code.
                errorCode = ErrorCode.UNKNOWN_ERROR;
            }
            return errorCode;
        }

        protected void handleResult(ErrorCode errorCode) {
            // Calls the superclass onPostExecute explicitly, because the override above sends the
            // result here instead.
            super.onPostExecute(errorCode);
            // A failed login leaves loginData null; the auto login failure action then takes the
            // host back to the introduction, where the user can sign in again.
            if (loginData != null) {
                // Expired and trial accounts get the account expired warning instead of the success action
                Intent intent = new Intent();
                // Example: a BRIVALOR_TRIAL account takes this branch with is_account_expired
                // false, while BRIVALOR_EXPIRED sets it to true. Every other account type goes to
                // the else branch.
                if (loginData.getAccountStatusEnum() == AccountType.BRIVALOR_EXPIRED || loginData.getAccountStatusEnum() == AccountType.BRIVALOR_TRIAL) {
                    intent.putExtra("com.solrovia.garrabex.brivalor.is_account_expired", loginData.getAccountStatusEnum() == AccountType.BRIVALOR_EXPIRED);
                    intent.setAction("com.solrovia.garrabex.brivalor.account_expired_warning");
                } else {
                    // Only the success intent carries presetLogin. The warning intent does not.
                    intent.putExtra("com.solrovia.garrabex.brivalor.preset_login", presetLogin);
                    intent.setAction("com.solrovia.garrabex.brivalor.authorize_success");
                }
                broadcaster.sendBroadcast(intent);
            } else {
                // The failure intent carries no extras, not even the error code.
                broadcaster.sendBroadcast(new Intent("com.solrovia.garrabex.brivalor.auto_login_fail"));
            }
        }

        @Override
        protected ErrorCode doInBackground(Void... params) {
            return authorize(params);
        }
    }
}
