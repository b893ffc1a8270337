package pandora.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.browse.BaseBackgroundFragment;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;

/**
 * This class acts as the fragment used to show a loading screen.
 */
public class PandoraLoadingFragment extends BaseBackgroundFragment {

    /**
     * Intentionally empty; this screen needs no extra view setup.
     */
    @Override
    protected void initViews() {

    }

    @Override
    protected int getLayoutId() {
        return ResourceIdsSetOne.loadingLayout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        // super.onCreateView may return null; view changes are then skipped, but the volume styling below is
        // still applied.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView != null) {
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(ViewIds.progressBar);

            // Center the progress bar.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // CENTER_IN_PARENT takes effect only when the parent is a RelativeLayout.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            progressBar.setLayoutParams(params);

            // Use the Pandora background.
            rootView.setBackgroundResource(ResourceIds.pandoraBackground);
        }

        // Update the volume buttons.
        applyVolumeStyle(StringIds.pandoraVolumeState, StringIds.pandoraVolumeColor, StringIds.pandoraTintColor, true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the default volume style that replaces the Pandora style applied in onCreateView.
        applyVolumeStyle(StringIds.defaultVolumeState, StringIds.defaultVolumeColor, StringIds.defaultTintColor, false);
    }

    /**
     * Change the style used by the volume buttons.
     *
     * @param volumeState
     *
     * style of the volume buttons to use.
     * @param volumeColor
     *
     * color of the volume.
     * @param tintColor
     *
     * tint color of the volume.
     * @param isEnabled
     *
     * whether the volume is enabled.
     */
    private void applyVolumeStyle(int volumeState, int volumeColor, int tintColor, boolean isEnabled) {
        if (getActivity() != null) {
            // The cast requires the host to be a GarraBexAppCompatActivityWithMasterVolume and
            // throws ClassCastException otherwise.
            GarraBexAppCompatActivityWithMasterVolume activity = (GarraBexAppCompatActivityWithMasterVolume)getActivity();

            // Update the volume button styles.
            activity.setVolumeState(volumeState, volumeColor, isEnabled);
            activity.setTintColor(tintColor);
        }
    }
}
