/*
 * Configures the hosting activity's support action bar and inflates a fixed layout under a wrapped
 * theme. The title, up arrow and transparent bar background are applied only when the host is an
 * AppCompatActivity that has an action bar. In every other case the layout is still returned.
 */
package app.deezer;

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

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

public class ActionBarFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The wrapper lays deezer_theme over the inflater's context, and both the colour lookup
        // and the inflater below use it.
        final Context context = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.deezer_theme);
        final FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getString(StringResourceIds.action_bar_fragment_title));
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
            }
        }
        // Taking the inflater from the wrapped context, rather than using the one passed in, makes
        // the layout resolve its attributes against deezer_theme.
        LayoutInflater inflaterWithTheme = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflaterWithTheme.inflate(ResourceIdsSetOne.action_bar_fragment_layout, container, false);
    }
}
