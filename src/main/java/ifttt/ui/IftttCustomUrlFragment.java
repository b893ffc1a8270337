/*
 * Shows a single text field where a debug IFTTT base URL is typed and saved. onAttach gets the
 * local broadcast manager and reads any URL passed in the arguments. createContentView2 inflates
 * the layout, prefills and selects that URL, focuses the field and asks for the soft keyboard.
 * Pressing Enter stores the trimmed text as a string preference and then broadcasts a request to
 * pop back to the splash screen tag. onDestroy hides the keyboard if the field was ever created.
 */
package ifttt.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import app.ui.BaseFragment;
import app.ui.EditTextClearHelper;

/**
 * Fragment used to enter a debug custom base URL for IFTTT.
 */
public class IftttCustomUrlFragment extends BaseFragment {

    /**
     * Set only in createContentView2; it stays null if the view was never built, and onDestroy
     * checks for that.
     */
    private EditText urlEditText;
    /**
     * Assigned in onAttach. popToSplashScreen depends on it, so saving before attach would fail.
     */
    private LocalBroadcastManager navigator;
    /**
     * Null when there are no arguments or the key is missing; used only to prefill the field.
     */
    private String savedUrl;

    @Override
    protected CharSequence getActionBarTitle() {
        return getDefaultLimit().getResources().getString(StringResourceIds.custom_base_url_title);
    }

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.custom_base_url;
    }

    @Override
    protected String getStartAction() {
        return "IFTTTCustomBaseUrlFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        View rootView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.custom_base_url_fragment, container, false);

        urlEditText = rootView.findViewById(ViewIds.base_url_edit_text);
        // Plain text with suggestions turned off, so the keyboard does not autocorrect the URL
        // while it is typed.
        urlEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        urlEditText.setHint(StringResourceIds.custom_base_url_hint);
        EditTextClearHelper.attachClearIcon(getContext(), urlEditText);

        // A null or empty savedUrl leaves the field blank so the hint shows. Otherwise the text is
        // selected so that typing replaces it in one step.
        if (savedUrl != null && !savedUrl.equals("")) {
            urlEditText.setText(savedUrl);
            urlEditText.selectAll();
        }

        urlEditText.setOnKeyListener(keyListener);
        // Focus is requested before the posted keyboard call, because showSoftInput acts on the
        // focused view.
        urlEditText.requestFocus();

        // Showing the keyboard is deferred until the view is posted. The call is skipped when getActivity()
        // returns null.
        urlEditText.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity != null) {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(urlEditText, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        navigator = LocalBroadcastManager.getInstance(context);
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to null, so an argument bundle without this key behaves like no bundle.
            savedUrl = args.getString("com.solrovia.garrabex.alexa.extra.base_url_option_string_arg", null);
        }
    }

    /**
     * Saves the URL when the enter key is pressed.
     */
    private final View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int i, KeyEvent keyEvent) {
            // Only the key-down Enter event is consumed. The matching key-up and all other keys
            // return false and are handled normally, so one Enter press saves once.
            boolean consume = false;
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                if (i == KeyEvent.KEYCODE_ENTER) {
                    saveUrlAndClose();
                    consume = true;
                }
            }
            return consume;
        }
    };

    /**
     * Saves the URL in the text field and then navigates to the splash screen.
     */
    private void saveUrlAndClose() {
        // Save url and pop back to splash screen
        ApplicationSingleton.getInstance().putStringPref("com.solrovia.garrabex.ifttt.debug_option_last_saved_url_value", urlEditText.getText().toString().trim());
        // The preference is written before the broadcast, so the value is already stored when the
        // splash screen comes back. The text is trimmed first, so "  abc  " is stored as "abc",
        // and a blank field stores an empty string.
        popToSplashScreen();
    }

    /**
     * Closes any opened fragments and takes user back to the splash screen.
     */
    private void popToSplashScreen() {
        Intent popIntent = new Intent();
        // Only receivers registered for this action in this process get the intent, because it
        // goes through LocalBroadcastManager.
        popIntent.setAction("com.solrovia.garrabex.alexa.ui.pop_to_specified_tag");
        // The extra names the fragment tag to return to; everything above it is closed.
        popIntent.putExtra("com.solrovia.garrabex.alexa.ui.pop_tag_arg", "AlexaConnectedSpeakerSplashScreenFragment");
        navigator.sendBroadcast(popIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (urlEditText != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // A flags value of 0 hides the keyboard with no extra conditions.
            imm.hideSoftInputFromWindow(urlEditText.getWindowToken(), 0);
        }
    }
}
