package app.ui.fragments;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

/**
 * Fragment showing a themed icon screen that adjusts the colors of its master volume activity.
 */
public class VolumeFragment extends Fragment {


    /**
     * Helper method to apply colors to the {@link GarraBexAppCompatActivityWithMasterVolume} hosting this fragment.
     * @param iconColor The icon color.
     */
    private void applyVolume(int tintColor, int drawableColor, int iconColor,
                             boolean muteState) {
        // When getActivity() returns null, nothing is applied and the method returns quietly.
        if (getActivity() == null)
            return;

        // Only null is guarded; the cast throws ClassCastException unless getActivity() returns a
        // GarraBexAppCompatActivityWithMasterVolume.
        GarraBexAppCompatActivityWithMasterVolume activity = (GarraBexAppCompatActivityWithMasterVolume)getActivity();
        activity.setVolumeState(tintColor, drawableColor, muteState);
        activity.setTintColor(iconColor);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Takes in a context to transform the styles onto the inflated views.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(inflater.getContext(), ResourceIdsSetSeven.themeOverlay);

        FragmentActivity appCompatActivity = getActivity();
        // The instanceof check also rejects null, so the action bar steps run only when getActivity()
        // returns an AppCompatActivity.
        if (appCompatActivity instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) appCompatActivity;
            ActionBar actionBar = activity.getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setStackedBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(contextThemeWrapper, android.R.color.transparent)));
            }
        }

        // Inflating through the themed context's inflater is what applies the overlay to the
        // inflated views; the inflater passed in would ignore it.
        LayoutInflater themedInflater = (LayoutInflater)contextThemeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it.
        View rootView = themedInflater.inflate(ResourceIdsSetOne.volumeLayout, container, false);
        rootView.setBackgroundColor(getResources().getColor(StringIds.volumeBackground));

        //Sets the icon image.
        ImageView bottomIcon = (ImageView) rootView.findViewById(ViewIds.volumeImage);
        bottomIcon.setImageResource(ResourceIds.volumeIcon);

        //Apply this fragment's colors to the hosting activity.
        applyVolume(StringIds.volumeBackground, StringIds.defaultTint, StringIds.defaultTint, true);

        return rootView;
    }

    /**
     * Sets the activity colors to black with mute off, the opposite of the muted state applied in
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Requires requireActivity() to return an AppCompatActivity; the cast throws otherwise.
        AppCompatActivity ownerAppCompatActivity = (AppCompatActivity)requireActivity();
        ActionBar activityActionBar = ownerAppCompatActivity.getSupportActionBar();

        if (activityActionBar != null) {
            activityActionBar.setTitle(StringResourceIds.titleRes);
            activityActionBar.setDisplayShowTitleEnabled(true);
        }

        //Set the icon color to black.
        applyVolume(StringIds.defaultTint, android.R.color.black, android.R.color.black, false);
    }
}
