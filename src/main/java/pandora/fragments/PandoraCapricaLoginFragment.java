/*
 * Shows a user code, lets the user copy it and open a URI in a browser, and finishes the sign-in
 * when the fragment resumes. onCreate reads the URI and code from the arguments, and
 * createContentView2 builds the view and wires the copy button. The button and the menu item both
 * call copyCodeAndOpenUri, whose openUri sets browserLaunched. The next onResume with that flag
 * set clears the clipboard and sends the login request through PlayerFacade using the other
 * arguments. It then broadcasts requests to close the instructions dialog and pop this fragment.
 */
package pandora.fragments;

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

import app.ui.BaseFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * <p>
 * A {@link BaseFragment} that displays instructions on how to access the user code needed to sign into Pandora from Caprica.
 * When the fragment resumes after the browser was launched, it sends the login request to Caprica.
 * </p>
 */
public class PandoraCapricaLoginFragment extends BaseFragment {
    // Constants
    private static final String TAG = "PandoraCapricaLoginFragment";

    // States
    private String uri;
    /**
     * Shown in userCodeView and placed on the clipboard; null when the arguments lack it.
     */
    private String userCode;
    /**
     * Set before the browser starts, reset when no app handles the intent and cleared in onResume,
     * so the login request goes out once per launch.
     */
    boolean browserLaunched;

    // Views
    private TextView userCodeView;

    /**
     * Builds an ACTION_VIEW intent for the parsed URI and starts it from the fragment's context.
     */
    private void openUri(String uri) {
        browserLaunched = true;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            if (getContext() != null) {
                getContext().startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            // No app can open the URI, so the flag is reset to keep onResume from sending the
            // login, and a long toast tells the user.
            browserLaunched = false;
            if (getContext() != null) {
                Toast.makeText(getContext(), getString(StringResourceIds.browserNotFoundMessage), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Replaces the primary clip with an empty plain-text clip, so the code does not stay on the
     * clipboard.
     */
    private void clearClipboard() {
        if (getActivity() != null) {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(null, "");
                clipboard.setPrimaryClip(clip);
            }
        }
    }

    private void onCopyButtonClick(View view) {
        copyCodeAndOpenUri();
    }

    private void sendCloseInstructionsBroadcast() {
        Intent closeInstructionsIntent = new Intent("com.solrovia.garrabex.slinging.ui.close_instructions_dialog");

        // Uses the application context, so this broadcast does not depend on the fragment still
        // having a context.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ApplicationSingleton.getInstance().getAppContext());
        broadcastManager.sendBroadcast(closeInstructionsIntent);
    }

    private void sendPopLoginFragmentBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.pandora.pop_caprica_login_fragment");
        getLastTaskReason().sendBroadcast(intent);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handles the copy item but still delegates to the superclass and returns its result.
        if (item.getItemId() == ViewIds.copyCodeMenuItem) {
            copyCodeAndOpenUri();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        // True only after copyCodeAndOpenUri started a browser, so the first resume after
        // returning from it triggers the request.
        if (browserLaunched) {
            // Clear clipboard of user code if the browser has been dismissed and returned to the instructions fragment.
            clearClipboard();

            // Trigger loginRequest to Caprica when the Pandora fragment resumes.
            if (getArguments() != null) {
                Bundle args = getArguments();
                // Zone and source are read as Serializable values and cast, so they are null if
                // the keys are absent.
                ZoneId zoneEnum = (ZoneId) args.getSerializable("com.solrovia.garrabex.sdk.player.caprica_service_login_request.zone_extra");
                String usernameFromCaprica = args.getString("com.solrovia.garrabex.sdk.player.caprica_service_login_request.username_extra");
                MediaSource sourceEnum = (MediaSource) args.getSerializable("com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra");
                String loginDetails = args.getString("com.solrovia.garrabex.sdk.player.caprica_service_login_request.combo_device_id_extra");
                new StringBuilder()
                        .append("Pandora caprica login -> sendServiceLoginRequest() to Caprica with loginDetails = ")
                        .append(loginDetails).append(", mUserNameFromCaprica = ").append(usernameFromCaprica).append(", mSourceEnum = ")
                        .append(sourceEnum).append(", mZoneEnum = ").append(zoneEnum);
                // A missing username is sent as an empty string; the combined device id goes last.
                PlayerFacade.getInstance().sendMetadataWithId(zoneEnum, usernameFromCaprica != null ? usernameFromCaprica : "",
                        "", sourceEnum, loginDetails);
            }

            // Close the instructions dialog fragment.
            browserLaunched = false;
            // The flag is already cleared, so a later resume does not resend; the two broadcasts
            // then close the instructions dialog and pop this fragment.
            sendCloseInstructionsBroadcast();
            sendPopLoginFragmentBroadcast();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // userCodeView is assigned only in createContentView2, which must have run before this.
        userCodeView.setText(userCode);
    }

    @Override
    protected CharSequence getActionBarTitle() {
        String title = "";

        // The title stays an empty string when getDefaultLimit() returns null.
        if (getDefaultLimit() != null) {
            title = getDefaultLimit().getResources().getString(StringResourceIds.capricaLoginTitle);
        }

        return title;
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.capricaLoginTheme;
    }

    @Override
    protected String getStartAction() {
        return TAG;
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

    /**
     * Inflates with the given context's inflater and keeps userCodeView for onViewCreated; the
     * copy button's listener calls copyCodeAndOpenUri.
     */
    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(ResourceIdsSetOne.capricaLoginLayout, container, false);

        // Get views
        userCodeView = (TextView) rootView.findViewById(ViewIds.userCodeText);
        Button copyButton = (Button) rootView.findViewById(ViewIds.copyCodeButton);

        // Set up listeners
        copyButton.setOnClickListener(v -> onCopyButtonClick(v));
        return rootView;
    }

    /**
     * Helper method to copy the user's code to their clipboard and open the Pandora URI so that
     * the user can enter their user code.
     */
    public void copyCodeAndOpenUri() {
        // Without an activity the clipboard is untouched, but the URI is still opened.
        if (getActivity() != null) {
            // The clipboard is cleared first, then the user code is set as a plain-text clip.
            clearClipboard();

            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                ClipData clip = ClipData.newPlainText(null, userCode);
                clipboard.setPrimaryClip(clip);
            }
        }

        // Open a browser at the given URI. Dialog will be closed in onResume().
        openUri(uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the input values
        if (getArguments() != null) {
            Bundle args = getArguments();
            // Both stay null when the fragment has no arguments.
            uri = args.getString("uri");
            userCode = args.getString("userCode");
        }

        // Needed for onCreateOptionsMenu to run, which adds the copy item handled in
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(ResourceIdsSetTwo.capricaLoginMenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
