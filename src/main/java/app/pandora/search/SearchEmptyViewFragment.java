/*
 * Inflates the idle layout shown in the search screen's empty state, leaving it to the fragment
 * manager to attach it to container.
 */
package app.pandora.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;

public class SearchEmptyViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // set the theme's home-as-up indicator on the parent activity's action bar
        if (getActivity() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            if (activity.getSupportActionBar() != null) {
                // The theme value found for homeAsUpIndicator is passed on as a resource id; the
                // indicator is touched only when the host is an AppCompatActivity with an action
                // bar.
                int id = ApplicationSingleton.resolveThemeResourceId(activity, android.R.attr.homeAsUpIndicator);
                activity.getSupportActionBar().setHomeAsUpIndicator(id);
            }
        }
        return inflater.inflate(ResourceIdsSetOne.searchEmptyViewLayout, container, false);
    }
}
