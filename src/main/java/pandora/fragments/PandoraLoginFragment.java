/*
 * Builds the login screen by stacking the inherited form over a full-screen background image, and
 * restyles the host activity while it is shown. onCreateView lets LoginFragment build the form,
 * removes its background, pads it below the action bar and layers it above the image in a new
 * RelativeLayout. It also makes the action bar transparent and applies the login volume resources
 * to the host activity. onDestroyView puts back the default title, action bar color and volume
 * resources.
 */
package pandora.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.widget.LoginFragment;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

/**
 * Pandora login screen. Shows the login form over a full-screen background image and adjusts
 * the action bar and master volume colors while it is shown.
 */
public class PandoraLoginFragment extends LoginFragment {

    /**
     * The result and error actions, the forgot-password and sign-up URLs and the sign-in task all
     * return null here; only the username and password keys carry values.
     */
    @Override
    protected String getResultAction() {
        return null;
    }

    @Override
    protected String getErrorAction() {
        return null;
    }

    @Override
    protected String getUsernameKey() {
        return "com.solrovia.garrabex.pandora.extra.username";
    }

    @Override
    protected String getPasswordKey() {
        return "com.solrovia.garrabex.pandora.extra.password";
    }

    @Override
    protected String getForgotPasswordUrl() {
        return null;
    }

    @Override
    protected String getSignUpUrl() {
        return null;
    }

    @Override
    protected PriorityAsyncTask createSignInTask() {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the form view, which is wrapped below rather than returned
        // directly.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        setActionBarTitleAndIcon(getString(getTitleResId()), new ColorDrawable(Color.TRANSPARENT));

        ImageView backgroundImage = new ImageView(themedContext);
        RelativeLayout.LayoutParams backgroundImageLayoutParams =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        backgroundImageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        backgroundImageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        backgroundImage.setLayoutParams(backgroundImageLayoutParams);
        backgroundImage.setImageDrawable(ContextCompat.getDrawable(themedContext, ResourceIds.pandoraLoginBackground));
        // Matches the parent's size and is center-cropped, so the image fills the screen without
        // distortion.
        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout relativeLayout = new RelativeLayout(themedContext);
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        relativeLayout.setLayoutParams(relativeLayoutParams);
        // Index 0 for the image and index 1 for the form make the form draw on top of the image.
        relativeLayout.addView(backgroundImage, 0);

        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // If the theme has no actionBarSize, the extra padding stays 0; for example 56dp at a
        // density of 3 resolves to 168 px.
        if (requireContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Removing the form's own background lets the image show through.
        view.setBackgroundDrawable(null);
        // Only the top padding grows, so the form starts below the transparent action bar drawn
        // over the image.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + actionBarHeight, view.getPaddingRight(), view.getPaddingBottom());

        relativeLayout.addView(view, 1);

        // isListEmpty is true while the login screen is shown and false when onDestroyView
        // restores the defaults.
        applyMasterVolume(StringIds.loginVolumeColor, StringIds.loginMaxVolumeColor, StringIds.loginTintColor, true);

        return relativeLayout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (getActivity() != null) {
            // Undoes the transparent style from onCreateView with the default title and an opaque
            // color; without an activity nothing is changed.
            setActionBarTitleAndIcon(getString(StringResourceIds.defaultActionBarTitle), new ColorDrawable(ContextCompat.getColor(getActivity(), StringIds.defaultActionBarColor)));
        }

        applyMasterVolume(StringIds.defaultVolumeColor, StringIds.defaultMaxVolumeColor, StringIds.defaultTintColor, false);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.pandoraLoginTheme;
    }

    /**
     * Does nothing unless the host is an AppCompatActivity with a support action bar; the icon
     * drawable is set as the action bar background.
     */
    private void setActionBarTitleAndIcon(String title, Drawable icon) {
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(icon);
                actionBar.setTitle(title);
            }
        }
    }

    /**
     * Passes the three resource ids and the flag to the host activity unchanged.
     */
    private void applyMasterVolume(int volumeLevel, int maxVolumeLevel, int tintResId, boolean isListEmpty) {
        if (getActivity() != null) {
            // The host activity must be a GarraBexAppCompatActivityWithMasterVolume, or this cast
            // throws ClassCastException.
            GarraBexAppCompatActivityWithMasterVolume garraBexAppCompatActivityWithMasterVolume = (GarraBexAppCompatActivityWithMasterVolume) getActivity();
            garraBexAppCompatActivityWithMasterVolume.setVolumeState(volumeLevel, maxVolumeLevel, isListEmpty);
            garraBexAppCompatActivityWithMasterVolume.setTintColor(tintResId);
        }
    }
}
