/*
 * Styles the host activity's support action bar when the view is created, and sets its background
 * colour again when the view is destroyed. Creation applies a background colour, a title, an up
 * indicator and a transparent stacked background, then inflates the layout through a themed
 * inflater. Teardown touches only the background colour, so the title and indicator stay as set.
 */
package veltabex.ui;

import android.content.Context;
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

import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

public class ActionBarFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wraps the inflater's context in the fixed theme; the same wrapped context supplies the
        // transparent colour and the inflater used for the returned view.
        Context themedContext = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.themeResId);
        FragmentActivity parentActivity = getActivity();
        // A host that is not an AppCompatActivity, or one with no support action bar, skips all
        // styling, but the view is still inflated and returned.
        if (parentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(parentActivity, ColorIds.actionBarBackground)));
                actionBar.setTitle(getString(StringResourceIds.actionBarTitle));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeAsUpIndicator(ResourceIds.navigationIcon);
                actionBar.setStackedBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(themedContext,
                        android.R.color.transparent)));
            }
        }
        // Inflating with attachToRoot false leaves adding the view to the container to the
        // fragment framework.
        return ((LayoutInflater) themedContext.getSystemService(themedContext.LAYOUT_INFLATER_SERVICE))
                .inflate(ResourceIdsSetOne.actionBarLayout, container, false);
    }

    @Override
    public void onDestroyView() {
        FragmentActivity parentActivity = getActivity();
        if (parentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) parentActivity).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(parentActivity, ColorIds.actionBarBackground)));
            }
        }
        // The background is set before the superclass teardown runs.
        super.onDestroyView();
    }
}
