/*
 * Styles the host's support action bar as a transparent, untitled bar with an up arrow, then
 * inflates a layout through a context themed with W0. The host's speaker-volume state and tint are
 * set in onCreateView and reset with other values in onDestroy, so the two calls bracket the
 * fragment's life. Both volume calls go through updateToolbar, which needs a
 * GarraBexAppCompatActivityWithMasterVolume host.
 */
package app.rhapsody.login;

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

import com.solrovia.garrabex.ColorResourceIds;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;

public class LoadingFragment extends Fragment {

    /**
     * Casts the result of getActivity() to GarraBexAppCompatActivityWithMasterVolume, so any other host type
     * throws ClassCastException. A null result skips the update.
     */
    private void updateToolbar(int speakerVolume, int index, int tintColor, boolean enableSpeakerVolume) {

        if (getActivity() != null) {

            GarraBexAppCompatActivityWithMasterVolume activity = (GarraBexAppCompatActivityWithMasterVolume) getActivity();
            activity.setVolumeState(speakerVolume, index, enableSpeakerVolume);
            activity.setTintColor(tintColor);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Wrapping the inflater's context in theme W0 makes both the transparent colour lookup and
        // the layout inflation below use that theme instead of the host's.
        Context themedContext = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.W0);

        FragmentActivity activity = getActivity();

        // The instanceof test lets a host that is not an AppCompatActivity, or a null activity,
        // skip the action-bar styling without a failed cast.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if (actionBar != null) {
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(themedContext,
                        android.R.color.transparent)));
            }
        }

        // Enables the speaker volume here. onDestroy calls it again with false and a different tint.
        updateToolbar(ColorResourceIds.Q1, ColorResourceIds.V1,
                ColorResourceIds.h1, true);

        // Using the inflater from the themed context, not the one passed in, is what applies W0 to
        // the inflated views.
        LayoutInflater inflaterWithTheme = (LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflaterWithTheme.inflate(ResourceIdsSetOne.o0, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy(). If getActivity() is null by then, updateToolbar skips the
        // call and the values set in onCreateView stay in place.
        updateToolbar(ColorResourceIds.N1, ColorResourceIds.Q1,
                ColorResourceIds.W0, false);
    }

}
