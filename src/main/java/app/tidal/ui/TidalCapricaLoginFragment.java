/*
 * Shows a user code for a Tidal login started from a Caprica device and sends the user to a
 * browser to enter it. onCreate reads the uri and userCode arguments and turns on the options
 * menu; the copy button and the copy menu action both put the code on the clipboard and open the
 * uri, setting browserOpened. When the fragment resumes with that flag set, it clears the
 * clipboard, sends a service login request to the player from the zone, username, source and
 * device id arguments, resets the flag, then broadcasts that the instructions dialog should close
 * and this fragment be popped.
 */
package app.tidal.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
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

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import app.ui.BaseFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * UI fragment for the Tidal login flow from Caprica.
 */

public class TidalCapricaLoginFragment extends BaseFragment {

    private TextView userCodeView;
    private String uri, userCode;
    /**
     * True from the moment the browser is launched until the next onResume acts on it, or reset at
     * once when no activity can handle the uri.
     */
    private boolean browserOpened;

    private void openUri(String uri) {
        // Set before startActivity so the flag is already true when the fragment resumes after the
        // browser.
        browserOpened = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

        try {
            if (null != getContext()) {
                getContext().startActivity(intent);
            }
        } catch (ActivityNotFoundException anfe) {
            browserOpened = false;
            Toast.makeText(getContext(), "Browser is not installed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Overwrites the primary clip with an empty plain-text clip.
     */
    private void clearClipboard() {
        if(getActivity() != null) {
            ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if(null != manager) {
                manager.setPrimaryClip(ClipData.newPlainText(null, ""));
            }
        }
    }

    private void onCopyClick(View view) {
        copyCodeAndOpen();
    }

    private void closeInstructionsDialog() {
        // Sent on the manager for the singleton's context, unlike popCapricaLoginFragment, which
        // uses the manager from getLastTaskReason.
        LocalBroadcastManager.getInstance(ApplicationSingleton.getInstance().getContext()).sendBroadcast(new Intent("com.solrovia.garrabex.slinging.ui.close_instructions_dialog"));
    }

    private void popCapricaLoginFragment() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.tidal.pop_caprica_login_fragment");
        this.getLastTaskReason().sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu action does the same as the copy button; the item is still passed to super.
        if(item.getItemId() == ViewIds.copyCodeAction) {
            copyCodeAndOpen();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once the user returns from the browser opened for the login
        if (browserOpened) {
            // Removes the copied code from the clipboard once the user is back.
            clearClipboard();

            // Send the service login request to the player
            if (getArguments() != null) {
                Bundle args = getArguments();
                // Zone and source come back as serializables and are cast to ZoneId and
                // MediaSource; a missing key gives null.
                ZoneId mZoneEnum = (ZoneId) args.getSerializable("com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra");
                String mUserNameFromCaprica = args.getString("com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra");
                MediaSource mSourceEnum = (MediaSource) args.getSerializable("com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra");
                String loginDetails = args.getString("com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra");
                StringBuilder sb = new StringBuilder();
                sb.append("Tidal caprica login -> sendServiceLoginRequest() to Caprica with loginDetails = ");
                sb.append(loginDetails);
                sb.append(", mUserNameFromCaprica = ");
                sb.append(mUserNameFromCaprica);
                sb.append(", mSourceEnum = ");
                sb.append(mSourceEnum);
                sb.append(", mZoneEnum = ");
                sb.append(mZoneEnum);
                // A null username is sent as an empty string, and the third argument is always
                // empty.
                PlayerFacade.getInstance().sendMetadataWithId(mZoneEnum, mUserNameFromCaprica != null ? mUserNameFromCaprica : "", "", mSourceEnum, loginDetails);
            }

            // Reset before the broadcasts so a later resume does not send the request again.
            browserOpened = false;

            closeInstructionsDialog();

            popCapricaLoginFragment();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows the code read from the arguments in onCreate, in the view kept by
        // createContentView2.
        userCodeView.setText(userCode);
    }


    @Override
    protected CharSequence getActionBarTitle() {
        return getDefaultLimit().getResources().getString(StringResourceIds.capricaLoginTitle);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.capricaLoginTheme;
    }

    @Override
    protected String getStartAction() {
        return "TidalCapricaLoginFragment";
    }

    @Override
    protected boolean getLocalBroadcastManager() {
        return true;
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
    protected View createContentView2(Context context, ViewGroup container, Bundle bundle) {
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(ResourceIdsSetOne.capricaLoginLayout, container, false);
        this.userCodeView = (TextView)view.findViewById(ViewIds.userCodeText);
        TidalCapricaLoginFragment fragment = this;
        ((Button) view.findViewById(ViewIds.copyCodeButton)).setOnClickListener(clickedView -> fragment.onCopyClick(clickedView));
        return view;
    }

    public void copyCodeAndOpen() {
        if (getActivity() != null) {
            // Without an activity the clipboard is left alone but the uri is still opened.
            clearClipboard();

            ClipboardManager manager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (null != manager) {
                manager.setPrimaryClip(ClipData.newPlainText(null, userCode));
            }
        }

        openUri(uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            Bundle arguments = getArguments();
            uri = arguments.getString("uri");
            userCode = arguments.getString("userCode");
        }

        // Needed for onCreateOptionsMenu to be called and the copy action to appear.
        this.setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIdsSetTwo.capricaLoginMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
