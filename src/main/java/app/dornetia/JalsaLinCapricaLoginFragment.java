package app.dornetia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ui.BaseFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

/**
 * Shows the activation code and opens the activation page in a browser. Once onResume runs after that,
 * it sends the login request and closes this flow.
 */
public class JalsaLinCapricaLoginFragment extends BaseFragment {

    private TextView activationCodeView;
    private String activationCode;
    /**
     * Set before the browser is started. Cleared when no browser exists or after onResume has acted on
     * it, so the login request goes out once per opening.
     */
    boolean browserOpened;

    protected boolean shouldHideBottomNavBar() {
        return true;
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return true;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return getDefaultLimit().getResources().getString(StringResourceIds.capricaLoginTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.jalsaLinTheme;
    }

    @Override
    protected String getStartAction() {
        return "JalsaLinCapricaLoginFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(final Context themedContext, final ViewGroup container, final Bundle savedInstanceState) {

        final LayoutInflater inflater = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(ResourceIdsSetOne.capricaLogin, container, false);

        activationCodeView = (TextView) view.findViewById(ViewIds.activationCode);

        final Button loginAcrossServicesButton =  (Button) view.findViewById(ViewIds.loginButton);
        loginAcrossServicesButton.setOnClickListener(v -> onLoginButtonClick(v));
        return view;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {

        inflater.inflate(ResourceIdsSetTwo.capricaLoginMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        final int selectedId = item.getItemId();
        if (selectedId == ViewIds.openActivationLink) {
            openActivationUrl();
        }
        // Every item, handled or not, still goes to super.onOptionsItemSelected, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    /**
     * If the activation page was opened, sends the service login request for the zone
     * given in the arguments, closes the instructions dialog and pops this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Acts only after openActivationUrl set browserOpened; a missing browser clears it again.
        if (browserOpened) {
            // Without arguments the login request is skipped, but the dialog is still closed and
            // the fragment popped.
            if (getArguments() != null) {
                Bundle bundle = getArguments();
                // Zone and source are null when their keys are absent, and are passed on as they
                // are.
                final ZoneId mZoneEnum = (ZoneId) bundle.getSerializable("com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra");
                // A null username is sent as an empty string, and the third argument is always
                // empty.
                final String mUserNameFromCaprica = bundle.getString("com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra");
                final MediaSource mSourceEnum = (MediaSource) bundle.getSerializable("com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra");
                final String mComboDeviceId = bundle.getString("com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra");

                new StringBuilder()
                        .append("JalsaLin caprica login -> sendServiceLoginRequest() to Caprica with loginDetails = ")
                        .append(mComboDeviceId).append(", mUserNameFromCaprica = ").append(mUserNameFromCaprica)
                        .append(", mSourceEnum = ").append(mSourceEnum).append(", mZoneEnum = ").append(mZoneEnum);
                // send user login
                PlayerFacade.getInstance().sendMetadataWithId(mZoneEnum, mUserNameFromCaprica != null ? mUserNameFromCaprica : "", "", mSourceEnum, mComboDeviceId);
            }

            // Cleared before the broadcasts, so a later onResume call does not send the request again.
            browserOpened = false;
            sendCloseInstructionsBroadcast();
            popCapricaLoginFragment();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // activationCode comes from the "userCode" argument read in onCreate, and is null when there are
        // no arguments.
        activationCodeView.setText(activationCode);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            final Bundle args = getArguments();
            final String url = args.getString("uri");
            activationCode = args.getString("userCode");
            new StringBuilder().append("onCreate JalsaLinCapricaLoginFragment :  URL : ").append(url)
                    .append(" mActivationCode : ").append(activationCode);
        }
        setHasOptionsMenu(true);
    }

    private void onLoginButtonClick(final View view) {
        openActivationUrl();
    }

    /**
     * Sends the broadcast that closes the instructions dialog.
     */
    private void sendCloseInstructionsBroadcast() {
        Intent closeBroadcast = new Intent("com.solrovia.garrabex.slinging.ui.close_instructions_dialog");
        LocalBroadcastManager.getInstance(ApplicationSingleton.getInstance().getAppContext()).sendBroadcast(closeBroadcast);
    }

    /**
     * Sends the broadcast that pops this fragment.
     */
    private void popCapricaLoginFragment() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.solrovia.garrabex.jalsalin.pop_caprica_login_fragment");
        getLastTaskReason().sendBroadcast(broadcastIntent);
    }

    /**
     * Called from both the login button and the activation-link menu item.
     */
    public void openActivationUrl() {
        browserOpened = true;
        // The page URI is built from the activation code, which may be null.
        final Uri uri = JalsaLinManager.getInstance().getArtworkUri(activationCode);
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                uri);

        try {
            if (getContext() != null) {
                getContext().startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // No app handles ACTION_VIEW, so the flag is cleared and onResume will not send a login
            // request.
            browserOpened = false;
            Toast.makeText(getContext(), "Browser is not installed", Toast.LENGTH_LONG).show();
        }
    }
}
