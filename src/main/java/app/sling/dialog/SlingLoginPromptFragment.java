/*
 * Shows a non-cancelable dialog asking the user to log in to a media service, built from an icon
 * resource, a title and a MediaSource read from the arguments. onCreate reads the arguments, and
 * onCreateView inflates the layout, fills in the icon and title, tints the login button by source
 * and clears the window's background and title. Tapping the button sends a local broadcast with a
 * login action through the LocalBroadcastManager obtained in onAttach.
 */
package app.sling.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.MediaSource;

public class SlingLoginPromptFragment extends DialogFragment {

    /**
     * Set in onAttach; launchLogin does nothing while it is null.
     */
    private LocalBroadcastManager loginHelper;

    private MediaSource source;
    private int serviceIconRes;
    private String titleText;

    /**
     * Assigned in onCreateView, which must run before applyButtonColor reads it.
     */
    private Button loginButton;

    private void onButtonClick(View view) {
        launchLogin();
    }

    private void applyButtonColor() {
        // Without a source from the arguments, the button keeps its layout color.
        if (source == null) {
            return;
        }
        // Sources not listed here also keep the layout color.
        switch (source) {
            case AMAZON_TRACK:
            case AMAZON_RADIO:
                loginButton.setBackgroundColor(getResources().getColor(StringIds.stringIdLowerG));
                break;
            case JALSALIN_CUSTOM_RADIO:
            case JALSALIN_CUSTOM_TALK:
            case JALSALIN_PLAYLIST:
            case JALSALIN_LIVE_RADIO:
                loginButton.setBackgroundColor(getResources().getColor(StringIds.stringIdLowerG0));
                break;
            case TIDAL_MEDIA:
                loginButton.setBackgroundColor(getResources().getColor(StringIds.stringIdF2));
                break;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Taken from the attaching context so launchLogin can broadcast without holding the
        // context itself.
        loginHelper = LocalBroadcastManager.getInstance(context);
    }

    void launchLogin() {
        if (loginHelper != null) {
            Intent launchIntent = new Intent("com.solrovia.garrabex.slinging.ui.caprica_login_activity");
            loginHelper.sendBroadcast(launchIntent);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not dismiss the dialog.
        setCancelable(false);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives 0 for the icon resource.
            serviceIconRes = args.getInt("service_icon_drawable_res");
            titleText = args.getString("title_text_string");
            source = (MediaSource) args.getSerializable("com.solrovia.garrabex.sdk.player.caprica_service_login_request.source_extra");
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(ResourceIdsSetOne.dialogSlingLoginPrompt, container, false);

        ImageView serviceIconView = view.findViewById(ViewIds.serviceIcon);
        TextView titleTextView = view.findViewById(ViewIds.titleText);
        loginButton = view.findViewById(ViewIds.loginButton);

        // Clicks go through onButtonClick to launchLogin; the clicked view is ignored.
        loginButton.setOnClickListener(view1 -> onButtonClick(view1));

        DialogHelper.applyLineSpacing(getContext(), view);

        serviceIconView.setImageResource(serviceIconRes);
        titleTextView.setText(titleText);
        // Long titles are capped at two lines.
        titleTextView.setMaxLines(2);

        applyButtonColor();

        // The window changes are skipped when there is no dialog or window, as when the fragment
        // is shown embedded.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        return view;
    }
}
