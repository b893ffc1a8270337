/*
 * Shows a loading screen. It makes the host's support action bar transparent with an empty title
 * and an up indicator. It then inflates the loading layout, centers the progress bar and adds a
 * black loading message below it.
 */
package app.dornetia;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

public class LoadingFragment extends Fragment {
    /**
     * Builds the drawable handed to the action bar from a theme attribute and a drawable resource.
     *
     * @return drawable for the action bar.
     */
    private Drawable getActionBarBackground() {
        // The tint attribute is resolved against the fragment's context, so the fragment must be
        // attached when this runs.
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getContext(), AttrIds2.actionBarIconTint), ResourceIds.actionBarIcon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //sets Action Bar transparent
        FragmentActivity activity = getActivity();
        // Only an AppCompatActivity has a support action bar. With any other host, or with no bar,
        // the bar is left unchanged.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                // An empty title stops an earlier title from showing over the loading screen.
                final String title = "";
                actionBar.setTitle(title);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
                actionBar.setHomeAsUpIndicator(getActionBarBackground());
            }
        }

        // attachToRoot is false because the returned view is attached to the container by the
        // fragment system.
        View layout = inflater.inflate(ResourceIdsSetOne.loading, container, false);
        RelativeLayout parentLoadingLayout = (RelativeLayout) layout.findViewById(ViewIds.loadingLayout);
        // centers the spinner
        ProgressBar progressBar = (ProgressBar) layout.findViewById(ViewIds.progressBar);
        // These params replace the ones from the layout file, so the spinner wraps its content and
        // is centered whatever the XML sets.
        RelativeLayout.LayoutParams progressLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressLayoutParams);

        // Adds the loading text below the spinner
        TextView titleText = (TextView) inflater.inflate(ResourceIdsSetOne.messageText, null, false);
        titleText.setText(StringResourceIds.loading);
        titleText.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so this is a 20-pixel gap that is not scaled for screen
        // density.
        int spaceBetweenSpinnerAndTitle = 20;
        titleTextLayoutParams.setMargins(0, spaceBetweenSpinnerAndTitle, 0, 0);
        // BELOW resolves only against siblings in the same RelativeLayout, so it places the text
        // only if the progress bar is a direct child of parentLoadingLayout.
        titleTextLayoutParams.addRule(RelativeLayout.BELOW, ViewIds.progressBar);
        titleTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        parentLoadingLayout.addView(titleText, titleTextLayoutParams);

        return layout;
    }
}
