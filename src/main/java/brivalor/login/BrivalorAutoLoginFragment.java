/*
 * Shows a themed loading screen and, on the first creation of its view, refreshes the stored
 * BRIVALOR login in the static AutoLoginTask. The refresh counts as successful only if it returns
 * login data with a non-empty refresh token. On success the task broadcasts
 * account_expired_warning for expired or trial accounts and auto_login_success otherwise. On
 * failure it broadcasts auto_login_fail with the ErrorCode and any Error taken from the exception.
 */
package brivalor.login;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.brivalor.ErrorCode;
import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants.AccountType;
import com.solrovia.garrabex.sdk.brivalor.BrivalorManager;
import com.solrovia.garrabex.sdk.brivalor.models.Error;
import com.solrovia.garrabex.sdk.brivalor.models.BrivaLorException;
import com.solrovia.garrabex.sdk.brivalor.models.LoginDataSet;

import util.StringUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * UI Fragment displayed while logging in to BRIVALOR.
 */
public class BrivalorAutoLoginFragment extends Fragment {

    /**
     * Set from the application context in onAttach and handed to the task, so the task keeps no
     * reference to the fragment.
     */
    private LocalBroadcastManager broadcaster;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Skipped when restoring from saved state, so recreating the fragment does not start a
        // second refresh.
        if (savedInstanceState == null) {
            new AutoLoginTask(broadcaster, BrivalorManager.getInstance()).execute(new Void[0]);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        broadcaster = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Enables options menu callbacks for this fragment. Here it is called from onCreateView
        // rather than onCreate.
        setHasOptionsMenu(true);
        // Wraps the inflater's context in loginTheme. Both the transparent color lookup and the
        // layout inflation below use this themed context.
        Context wrapperContext = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.loginTheme);

        // Get the support action bar and configure the overlay
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar supportActionBar = ((AppCompatActivity) activity).getSupportActionBar();
            // If there is no support action bar, this step is skipped and only the layout is
            // inflated.
            if (supportActionBar != null) {
                supportActionBar.setTitle("");
                supportActionBar.setDisplayHomeAsUpEnabled(true);
                // Transparent stacked background
                supportActionBar.setStackedBackgroundDrawable(new ColorDrawable(
                        ContextCompat.getColor(wrapperContext, android.R.color.transparent)));
            }
        }
        // An inflater obtained from the wrapper context applies loginTheme to every view in the
        // inflated layout.
        LayoutInflater themedInflater = (LayoutInflater) wrapperContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return themedInflater.inflate(ResourceIdsSetOne.autoLoginLayout, container, false);
    }


    /**
     * Background task responsible for attempting to refresh BRIVALOR access token.
     */
    private static class AutoLoginTask extends MediumPriorityAsyncTask<Void, Void, ErrorCode> {
        /**
         * Assigned only in the exception path. When the refresh returns no usable token, it stays
         * null and is sent as a null extra.
         */
        private Error error;
        private LoginDataSet loginData;
        private final LocalBroadcastManager broadcaster;
        private final BrivalorManager brivalorManager;

        AutoLoginTask(LocalBroadcastManager broadcaster, BrivalorManager brivalorManager) {
            this.broadcaster = broadcaster;
            this.brivalorManager = brivalorManager;
        }

        @Override
        protected void onPostExecute(ErrorCode errorCode) {
            handleResult(errorCode);
        }

        protected ErrorCode autoLogin(Void... params) {
            // Starts as SUCCESS and is downgraded to UNKNOWN_ERROR by either the emptiness check
            // or the catch.
            ErrorCode errorCode = ErrorCode.SUCCESS;
            try {
                loginData = brivalorManager.refreshLogin();
                // Example: a refresh that returns data with an empty refresh token is treated as a
                // failure, the same as a null result.
                if (loginData == null || StringUtils.isEmpty(loginData.getRefreshToken())) {
                    errorCode = ErrorCode.UNKNOWN_ERROR;
                }
            } catch (BrivaLorException e) {
                e.printStackTrace();
                errorCode = ErrorCode.UNKNOWN_ERROR;
                // Keeps the exception's Error so that handleResult can attach it to the failure
                // intent.
                error = e.getError();
            }
            return errorCode;
        }

        protected void handleResult(ErrorCode errorCode) {
            // Calls the superclass onPostExecute explicitly, because the override above sends the
            // result here instead.
            super.onPostExecute(errorCode);
            // SUCCESS is only possible when loginData is non-null, because of the check in
            // autoLogin, so the dereferences below cannot meet a null.
            if (errorCode == ErrorCode.SUCCESS) {
                // Expired and trial accounts get the account expired warning instead of the success action
                Intent intent = new Intent();
                if (loginData.getAccountStatusEnum() == AccountType.BRIVALOR_EXPIRED || loginData.getAccountStatusEnum() == AccountType.BRIVALOR_TRIAL) {
                    // True only for BRIVALOR_EXPIRED, so a trial account is reported with
                    // is_account_expired false.
                    intent.putExtra("com.solrovia.garrabex.brivalor.is_account_expired", loginData.getAccountStatusEnum() == AccountType.BRIVALOR_EXPIRED);
                    intent.setAction("com.solrovia.garrabex.brivalor.account_expired_warning");
                } else {
                    // Unlike AuthorizeTask's success intent, this one carries no preset_login
                    // extra.
                    intent.setAction("com.solrovia.garrabex.brivalor.auto_login_success");
                }
                broadcaster.sendBroadcast(intent);
            } else {
                Intent autoLoginFailIntent = new Intent();
                autoLoginFailIntent.setAction("com.solrovia.garrabex.brivalor.auto_login_fail");
                // ErrorCode is an enum and therefore Serializable, so it is stored as a
                // serializable extra.
                autoLoginFailIntent.putExtra("com.solrovia.garrabex.brivalor.error_code_enum", errorCode);
                autoLoginFailIntent.putExtra("com.solrovia.garrabex.brivalor.error", error);
                broadcaster.sendBroadcast(autoLoginFailIntent);
            }
        }

        @Override
        protected ErrorCode doInBackground(Void... params) {
            return autoLogin(params);
        }
    }
}
