/*
 * Inflates the loading layout under its own theme. When the host is an AppCompatActivity with a
 * support action bar, it also blanks the bar's title, shows the up arrow and gives the bar a
 * transparent background. The view's lifetime drives the host's volume state: shown ids with true
 * on create, hidden ids with false on destroy.
 */
package app.login;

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

import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;

/**
 * Shows a loading view under a transparent action bar.
 */
public class LoadingFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Wrapping the inflater's context applies loadingTheme to this layout only, and the same
        // wrapped context resolves the transparent color.
        Context context = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.loadingTheme);

        FragmentActivity fragmentActivity = getActivity();
        // A null activity, or one that isn't an AppCompatActivity, fails this check, so the action
        // bar is left unchanged.
        if (fragmentActivity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) fragmentActivity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, android.R.color.transparent)));
            }
        }
        // This shown state pairs with the hidden state set in onDestroyView().
        setProgressVisible(StringIds.volumeMaxShown, StringIds.volumeMin, true);

        // Inflating through the wrapped context's inflater is what applies the theme. attachToRoot
        // is false because the framework adds the returned view to the container.
        return ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceIdsSetOne.loadingLayout, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        setProgressVisible(StringIds.volumeMaxHidden, StringIds.volumeMin, false);
    }

    /**
     * A non-null host must be a GarraBexAppCompatActivityWithMasterVolume, or the cast throws
     * ClassCastException.
     */
    private void setProgressVisible(int volumeMaxStringId, int volumeMinStringId, boolean visible) {
        if (getActivity() != null) {
            ((GarraBexAppCompatActivityWithMasterVolume) getActivity()).setVolumeState(volumeMaxStringId, volumeMinStringId, visible);
        }
    }
}
