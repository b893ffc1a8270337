/*
 * Runs the IxsaVex sign-in screen on top of LoginFragment. The overrides supply its theme,
 * broadcast actions and stored-credential keys, and createSignInTask gives the superclass a
 * LoginTask that logs in off the main thread. When the task finishes, handleLoginResult does one
 * of two things. It may broadcast login_success, possibly after starting the account's autoplay
 * playlist or mix. Otherwise it records the failure code in loginResult and passes a message and
 * extras to onSignInResult. loginResult and errorMessage are the state shared between the task and
 * the fragment, and showGenericError reads loginResult to pick its toast. The view's lifetime also
 * sets the host's volume state: shown on creation, hidden on destroy.
 */
package app.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.ui.MediumPriorityAsyncTask;
import util.StringUtils;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVexErrorCode;
import com.solrovia.garrabex.sdk.ixsavex.models.AccountDetails;
import com.solrovia.garrabex.sdk.ixsavex.models.Mix;
import com.solrovia.garrabex.sdk.ixsavex.models.Playlist;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;
import com.solrovia.garrabex.ixsavex.ui.IxsaVexManager;
import com.solrovia.garrabex.widget.LoginFragment;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

public class IxsaVexLoginFragment extends LoginFragment {

    /**
     * Failure code from the last finished attempt, read by showGenericError. handleLoginResult
     * resets it to success first, so only a failure other than INVALID_ACTIONS leaves it set to
     * something else.
     */
    private IxsaVexErrorCode loginResult = IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS;
    private String errorMessage;

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.ixsaVexLoginTheme;
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.ixsavex.login_progress";
    }

    @Override
    protected String getErrorAction() {
        return "com.solrovia.garrabex.ixsavex.login_fail";
    }

    @Override
    protected PriorityAsyncTask createSignInTask() {
        // Each call builds a new task, so that task's username, accountDetails and error fields
        // start out null.
        return new LoginTask();
    }

    /**
     * Changes the host's volume state only while the fragment is attached, so calls after detach
     * do nothing. The host is cast to GarraBexAppCompatActivityWithMasterVolume.
     */
    private void setProgressVisible(int volumeMaxStringId, int volumeMinStringId, boolean visible) {
        if (getActivity() != null) {
            ((GarraBexAppCompatActivityWithMasterVolume) getActivity()).setVolumeState(volumeMaxStringId, volumeMinStringId, visible);
        }
    }

    @Override
    protected String getUsernameKey() {
        return "com.solrovia.garrabex.sdk.ixsavex.username";
    }

    @Override
    protected String getPasswordKey() {
        return "com.solrovia.garrabex.sdk.ixsavex.password";
    }

    @Override
    protected boolean shouldMaskPassword() {
        return true;
    }

    @Override
    protected String getForgotPasswordUrl() {
        return "https://sound-machine.com/dtsplayfi";
    }

    @Override
    protected void onSignUpClicked() {
        Intent intent = new Intent("com.solrovia.garrabex.ixsavex.launch_reset_password_fragment");
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected String getSignUpUrl() {
        return null;
    }

    @Override
    protected void showGenericError() {
        // Uses the code stored by the last failed attempt; before any failure this is the initial
        // success code.
        IxsaVexManager.showErrorToast(getActivity(), loginResult);
    }

    /**
     * Background login task. It returns a IxsaVexErrorCode and keeps the account details and
     * error from the last attempt in its fields.
     */
    private class LoginTask extends MediumPriorityAsyncTask {

        String username;
        String password;
        /**
         * Set only by a login call that returns without throwing. It stays null when there is no
         * activity or when IxsaVexException is thrown.
         */
        AccountDetails accountDetails;
        com.solrovia.garrabex.sdk.ixsavex.models.Error error;

        /**
         * param[0] is the username and param[1] the password; fewer than two elements throws
         * ArrayIndexOutOfBoundsException. If getActivity() is null, no login runs, success is returned and
         * accountDetails stays null.
         */
        protected IxsaVexErrorCode signIn(String... param) {
            IxsaVexErrorCode serviceErrorCode = IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS;
            username = param[0];
            password = param[1];

            try {
                if (getActivity() != null) {
                    accountDetails = IxsaVex.getInstance().login(username, password);
                }
            } catch (IxsaVexException e) {
                e.printStackTrace();
                // The exception's error details and enum code replace the success default. Any
                // other exception type is not caught here and leaves the task.
                error = e.getErrors();
                serviceErrorCode = e.getErrorEnum();
            }
            return serviceErrorCode;
        }

        @Override
        protected void onPostExecute(Object signInResult) {
            handleLoginResult((IxsaVexErrorCode) signInResult);
        }

        protected void handleLoginResult(IxsaVexErrorCode signInResult) {
            loginResult = IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS;

            // Both checks are needed. A success code with null accountDetails, as when
            // getActivity() was null in signIn, falls to the last branch, sets loginResult to that
            // success code and reports a failure carrying it.
            if (signInResult == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_SUCCESS && accountDetails != null) {

                Intent localIntent = new Intent();
                Bundle bundle = getArguments();
                // With no bundle from getArguments(), the account's autoplay item may start. With a bundle,
                // the username is added and the bundle goes out with the success broadcast.
                if (bundle == null) {

                    // Start the account's autoplay item, if one is set
                    if (StringUtils.isNotEmpty(accountDetails.getAutoplayId()) && StringUtils.isNotEmpty(accountDetails.getAutoplayType())) {
                        // The type is matched case-sensitively against "playlist" and "mix". Any
                        // other value starts nothing, but the success action is still broadcast
                        // below.
                        if (accountDetails.getAutoplayType().equals("playlist")) {
                            Playlist playlist = new Playlist();
                            playlist.setId(accountDetails.getAutoplayId());
                            playlist.setName("");
                            IxsaVexManager.getInstance().startIfFree(playlist, 0, PlayerContentType.PLAYLIST, true, broadcaster);

                        } else if (accountDetails.getAutoplayType().equals("mix")) {
                            Mix mix = new Mix();
                            mix.setId(accountDetails.getAutoplayId());
                            mix.setName("");
                            IxsaVexManager.getInstance().startIfFree(mix, 0, PlayerContentType.MIX, true, broadcaster);
                        }
                    }

                    localIntent.setAction("com.solrovia.garrabex.ixsavex.login_success");
                } else {
                    // putString writes into the arguments bundle itself, so the username also
                    // stays in getArguments() for later reads.
                    bundle.putString("com.solrovia.garrabex.preset.playback.preset_sign_in_result_intent_extra_username", username);
                    localIntent.putExtras(bundle);
                    localIntent.setAction("com.solrovia.garrabex.ixsavex.login_success");
                }
                broadcaster.sendBroadcast(localIntent);
            } else if (signInResult == IxsaVexErrorCode.GARRABEX_SOUND_MACHINE_INVALID_ACTIONS) {
                // INVALID_ACTIONS only re-enables the controls and returns, with no message or
                // broadcast, leaving loginResult at success.
                enableControls();
                return;
            } else {
                // Every outcome from here is a failure report: the code goes into loginResult for
                // showGenericError and into the bundle under login_fail_error_code.
                loginResult = signInResult;
                Bundle bundle = new Bundle();
                if (error != null && error.getErrorMessage() != null) {
                    // The Error object is added only with a non-null message, the same check that
                    // lets that message override errorMessage below.
                    bundle.putSerializable("com.solrovia.garrabex.ixsavex.extra.error_code", error);
                }
                bundle.putSerializable("com.solrovia.garrabex.ixsavex.extra.login_fail_error_code", signInResult);

                // The generic text is the fallback, and a server message replaces it. If getView() is
                // null and there is no server message, errorMessage keeps its earlier value, which
                // is null on the first failure.
                if (getView() != null) {
                    errorMessage = getString(StringResourceIds.loginFailed);
                }
                if (error != null && error.getErrorMessage() != null) {
                    errorMessage = error.getErrorMessage();
                }
                onSignInResult(errorMessage, bundle);
            }
            enableControls();
        }

        @Override
        protected void onPreExecute2() {
            onSignInFailed();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The parameters must be a String[] holding the username and then the password;
            // another array type throws ClassCastException here.
            return signIn((String[]) params);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pairs with onDestroyView, which sends the hidden id and false, so each view lifetime
        // sets the state once each way.
        setProgressVisible(StringIds.volumeMaxShown, StringIds.volumeMin, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setProgressVisible(StringIds.volumeMaxHidden, StringIds.volumeMin, false);
    }
}
