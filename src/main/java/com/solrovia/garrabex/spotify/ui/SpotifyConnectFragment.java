/*
 * Shows the screen for connecting to the Spotify app. It has a button that launches the app, whose
 * label depends on whether the app's package is installed, and a text view turned into a link
 * drawn without underline. onCreateView inflates the layout with its own theme, hides the
 * activity's action bar and wires the layout's toolbar back arrow to the activity's back handling.
 * onDestroyView shows the action bar again and restores the theme's up arrow. setupViews runs from
 * onViewCreated, after the layout has been inflated.
 */
package com.solrovia.garrabex.spotify.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;

public class SpotifyConnectFragment extends Fragment {

    private void setupViews() {
        Activity activity = getActivity();
        // Views are looked up through the activity returned by getActivity(), not through this fragment's
        // own view.
        Button button = activity.findViewById(ViewIds.spotify_app_button);

        // If installed, the resource text is used as is; otherwise the text is upper-cased.
        if (isSpotifyInstalled()) {
            button.setText(getText(StringResourceIds.spotify_installed_button_text));
        } else {
            CharSequence text = getText(StringResourceIds.spotify_not_installed_button_text);
            button.setText(text.toString().toUpperCase());
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same package name that isSpotifyInstalled checks; the click goes to
                // launchExternalApp whether or not the app is installed.
                ApplicationSingleton.launchExternalApp(getActivity(), "com.spotify.music");
            }
        });

        TextView textView = activity.findViewById(ViewIds.spotify_connect_link_text);
        // The view's current text becomes the visible text of the link built below.
        CharSequence text = textView.getText();

        int color = ContextCompat.getColor(requireContext(), StringIds.link_text_color);
        textView.setLinkTextColor(color);

        String link = "<a href=\"http://www.spotify.com/connect\">" + text + "</a>";
        // fromHtml turns the anchor into a URLSpan, and LinkMovementMethod makes that span respond
        // to taps.
        textView.setText(Html.fromHtml(link));
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        // Replace the link spans with ones drawn without underline
        Spannable spanned = (Spannable) textView.getText();
        URLSpan[] spans = spanned.getSpans(0, spanned.length(), URLSpan.class);
        for (URLSpan urlSpan: spans) {
            int start = spanned.getSpanStart(urlSpan);
            int end = spanned.getSpanEnd(urlSpan);

            spanned.removeSpan(urlSpan);
            // The new span keeps the old URL and is set over the same start and end, with flags 0.
            urlSpan = new URLSpanlineNone(urlSpan.getURL());
            spanned.setSpan(urlSpan, start, end, 0);
        }

        // The text is set again so the view shows the swapped spans.
        textView.setText(spanned);
    }

    private boolean isSpotifyInstalled() {
        Activity activity = getActivity();
        PackageManager pm = activity.getPackageManager();

        try {
            // A successful lookup means installed; NameNotFoundException means not installed.
            pm.getPackageInfo("com.spotify.music", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a ContextThemeWrapper applies spotify_connect_theme to this layout
        // only, leaving the activity's theme unchanged.
        LayoutInflater localInflater = (LayoutInflater) new ContextThemeWrapper(inflater.getContext(), StyleIds.spotify_connect_theme).getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the layout
        View view = localInflater.inflate(ResourceIdsSetOne.fragment_spotify_connect, container, false);

        Activity activity = getActivity();
        // For a host that is not an AppCompatActivity, both the action bar step and the toolbar
        // back arrow are skipped.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null)
                actionBar.hide();

            Toolbar toolbar = view.findViewById(ViewIds.toolbar);
            toolbar.setNavigationIcon(DrawableIds.navigation_back_icon);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back goes through the hosting activity's onBackPressed, so that activity's
                    // back stack rules apply.
                    activity.onBackPressed();
                }
            });
        }

        // Return the view
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Configure the Actionbar
        final Activity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) activity;

            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (actionBar != null) {
                // Undoes the hide() from onCreateView.
                actionBar.show();

                // Use the theme's up indicator
                int upIndicatorId = android.R.attr.homeAsUpIndicator;
                // The resolved theme attribute is passed to setHomeAsUpIndicator() so the arrow follows the current
                // theme.
                int homeAsUpIndicator = ApplicationSingleton.resolveThemeResourceId(activity, upIndicatorId);
                actionBar.setHomeAsUpIndicator(homeAsUpIndicator);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A URLSpan that keeps the URL and click behavior but draws no underline: updateDrawState lets
     * the parent apply the usual link styling first, then clears the underline.
     */
    private class URLSpanlineNone extends URLSpan {
        public URLSpanlineNone(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
