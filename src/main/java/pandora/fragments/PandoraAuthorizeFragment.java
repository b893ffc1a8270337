package pandora.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.pandora.MediumPriorityTask;
import app.pandora.PandoraErrorHandler;
import app.pandora.PandoraStatus;
import app.ui.BaseFragment;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;

/**
 * Screen shown while the Pandora login runs: loading spinner, Pandora styling, and no back
 * navigation.
 */
public class PandoraAuthorizeFragment extends BaseFragment {

    private androidx.localbroadcastmanager.content.LocalBroadcastManager pandoraApi;
    private ProgressBar progressBar;
    private String authCode;
    private boolean presetLogin;
    private boolean autoLogin;

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Built from the application context rather than the activity.
        pandoraApi = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, authCode stays null and both login flags stay false.
        if (getArguments() != null) {
            authCode = getArguments().getString("com.solrovia.garrabex.pandora.extra.auth_code");
            presetLogin = getArguments().getBoolean("com.solrovia.garrabex.pandora.extra.preset_login", false);
            autoLogin = getArguments().getBoolean("com.solrovia.garrabex.pandora.extra.auto_login", false);
        }
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.authorizeTheme;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup parent, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(ResourceIdsSetOne.loadingLayout, parent, false);

        // Set the action bar background color.
        setActionBarTitleAndIcon("", new ColorDrawable(ContextCompat.getColor(context, StringIds.actionBarColor)));

        progressBar = (ProgressBar)rootView.findViewById(ViewIds.progressBar);
        // The spinner is tinted with the progress color using SRC_IN, so only its shape keeps the
        // drawable's alpha.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), StringIds.progressColor), PorterDuff.Mode.SRC_IN);

        // Use the Pandora background.
        rootView.setBackgroundResource(ResourceIds.pandoraBackground);

        // Pandora volume styling is applied with the view and reverted to defaults in onDestroyView.
        applyVolumeStyle(StringIds.pandoraVolumeState, StringIds.pandoraVolumeColor, StringIds.pandoraTintColor, true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        applyVolumeStyle(StringIds.defaultVolumeState, StringIds.defaultVolumeColor, StringIds.defaultTintColor, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The login task starts only on fresh creation; when state is restored, no second task is
        // started.
        if (savedInstanceState == null) {
            // The code verifier is read first, then the session is cleared, before the new login
            // task starts.
            final String codeVerifier = PandoraApi.getInstance().getCodeVerifier();
            PandoraApi.getInstance().clearSession();
            new PandoraLoginTask(pandoraApi, authCode, codeVerifier, presetLogin, autoLogin).execute(new String[0]);
        }
    }

    @Override
    protected boolean getDataKey() {
        return true;
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        // Back navigation is blocked while login is in progress.
        return false;
    }

    @Override
    protected String getStartAction() {
        return "AuthorizeFragment";
    }

    /**
     * Change the style used by the volume buttons.
     *
     * @param volumeState
     *
     * style to use for the volume controls.
     * @param volumeColor
     *
     * the color to use for the volume.
     * @param tintColor
     *
     * tint to use for the volume control.
     * @param isEnabled
     *
     * whether the button is enabled.
     */
    private void applyVolumeStyle(int volumeState, int volumeColor, int tintColor, boolean isEnabled) {
        // Skipped when there is no activity. The cast requires the host to be a
        // GarraBexAppCompatActivityWithMasterVolume and throws ClassCastException otherwise.
        if (getActivity() != null) {
            GarraBexAppCompatActivityWithMasterVolume activity = (GarraBexAppCompatActivityWithMasterVolume)getActivity();

            // Update the volume button styles.
            activity.setVolumeState(volumeState, volumeColor, isEnabled);
            activity.setTintColor(tintColor);
        }
    }

    /**
     * Change the icon and title of the action bar.
     *
     * @param newTitle
     *
     * title to be given to the action bar.
     * @param newIcon
     *
     * icon to be given to the action bar.
     */
    private void setActionBarTitleAndIcon(final String newTitle, final Drawable newIcon) {
        // Change the application bar to its new look.
        final FragmentActivity activity = getActivity();
        // instanceof also rejects a null activity.
        if (activity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(newIcon);
                actionBar.setTitle(newTitle);
            }
        }
    }

    /**
     * Task to complete the login process with Pandora. This class handles logging in then reporting the
     * results of the task.
     */
    private class PandoraLoginTask extends MediumPriorityTask {

        private String username;
        private String password;
        androidx.localbroadcastmanager.content.LocalBroadcastManager api;
        private boolean presetLogin;
        private boolean autoLogin;

        @Override
        protected Object doInBackground(Object[] params) {
            return login((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((PandoraStatus) result);
        }

        protected PandoraStatus login(String... params) {
            // Starts as success; only a PandoraException changes it, and other exceptions
            // propagate.
            PandoraStatus failureCode = PandoraStatus.GARRABEX_PANDORA_SUCCESS;

            // Login to Pandora.
            try {
                // With autoLogin, existing login data is fetched instead of sending the stored
                // credentials.
                if (autoLogin) {
                    PandoraApi.getInstance().getLoginData();

                } else {
                    PandoraApi.getInstance().login(username, password);
                }

            } catch (PandoraException e) {
                failureCode = e.getPandoraErrorEnum();
            }

            return failureCode;
        }

        protected void handleResult(PandoraStatus status) {
            Intent broadcastIntent = new Intent();

            // On success, login_success is broadcast with the preset flag. Authentication and
            // country-code failures go to PandoraErrorHandler. Any other status is broadcast as
            // login_fail, with the status as a serializable extra.
            if (status == PandoraStatus.GARRABEX_PANDORA_SUCCESS) {
                broadcastIntent.setAction("com.solrovia.garrabex.pandora.login_success");
                broadcastIntent.putExtra("com.solrovia.garrabex.pandora.extra.preset_login", presetLogin);
            } else if (status == PandoraStatus.GARRABEX_PANDORA_AUTHENTICATION_FAILED || status == PandoraStatus.GARRABEX_PANDORA_INVALID_COUNTRY_CODE) {
                PandoraErrorHandler.getInstance().notifyError(status, PandoraApi.getInstance().getListener());
            } else {
                Bundle loginData = new Bundle();
                loginData.putSerializable("com.solrovia.garrabex.pandora.extra.login_fail_error_code", status);
                broadcastIntent.putExtras(loginData);
                broadcastIntent.setAction("com.solrovia.garrabex.pandora.login_fail");
            }
            pandoraApi.sendBroadcast(broadcastIntent);
        }

        private PandoraLoginTask(androidx.localbroadcastmanager.content.LocalBroadcastManager api, String username, String password, boolean presetLogin, boolean autoLogin) {
            this.username = username;
            this.password = password;
            this.api = api;
            this.presetLogin = presetLogin;
            this.autoLogin = autoLogin;
        }
    }
}
