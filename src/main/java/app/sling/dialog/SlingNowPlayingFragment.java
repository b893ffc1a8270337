/*
 * Shows a non-cancelable dialog for the item being played, with album art, a service icon, a
 * title, a subtitle and a status area that can turn red for an error or green for success.
 * onCreate decodes the arguments, turning album art bytes into a Bitmap, and onCreateView binds
 * them and keeps the status views in fields that showErrorState and showSuccessState tint later.
 * While the view exists, a hosting SlingActivity is asked to show its blur background, and onStop
 * asks it to fade the blur out. A listener from setTransitionListener is attached to the recolor
 * transition run on success, so it must be set before showSuccessState.
 */
package app.sling.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.slinging.ui.SlingActivity;
import com.solrovia.garrabex.widget.ImageLoader;
import com.transitionseverywhere.Recolor;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

public class SlingNowPlayingFragment extends DialogFragment {

    private MediaSource source;
    private Bitmap albumArt;
    private int serviceIconRes;
    private String titleText;
    private String subText;

    private ProgressBar primaryProgress;
    private ProgressBar secondaryProgress;

    private ImageView statusIconView;
    private ViewGroup contentContainer;
    /**
     * Stays null until setTransitionListener is called and is handed as is to the Recolor
     * transition.
     */
    private Transition.TransitionListener transitionListener;

    /**
     * Does nothing when the host is not a SlingActivity, including when the fragment is detached.
     */
    private void setActivityBusy(boolean busy) {
        FragmentActivity activity = getActivity();
        if (activity instanceof SlingActivity) {
            if (busy) {
                ((SlingActivity) activity).showBlurBackground();
            } else {
                ((SlingActivity) activity).fadeOutBlur();
            }
        }
    }

    private void setProgressColor(@ColorInt int color) {
        // Tints the status icon and the primary spinner with the same color.
        Drawable wrapDrawable = DrawableCompat.wrap(statusIconView.getDrawable());
        DrawableCompat.setTint(wrapDrawable, color);

        primaryProgress.getIndeterminateDrawable().setColorFilter(color,
                PorterDuff.Mode.SRC_IN);
        ((RotateDrawable) primaryProgress.getIndeterminateDrawable()).setToDegrees(0f);

        // Only the green used by showSuccessState swaps the primary spinner for the secondary one;
        // red leaves the primary one visible.
        if (color == Color.GREEN) {
            secondaryProgress.setVisibility(View.VISIBLE);
            primaryProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    public void showErrorState() {
        // Calls made while the fragment is not added are ignored, because the view fields are set
        // only in onCreateView.
        if (isAdded()) {
            setProgressColor(Color.RED);
        }
    }

    public void setTransitionListener(Transition.TransitionListener listener) {
        transitionListener = listener;
    }

    public void showSuccessState() {
        if (isAdded()) {
            Transition recolor = new Recolor();
            recolor.addListener(transitionListener);
            // The delayed transition begins before the color change so Recolor can animate that
            // change within contentContainer.
            TransitionManager.beginDelayedTransition(contentContainer, recolor);
            setProgressColor(Color.GREEN);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        Bundle args = getArguments();
        if (args != null) {
            // Read first because onCreateView uses it to choose a fallback icon when there is no
            // album art.
            source = (MediaSource) args.getSerializable("audio_content_source_enum");

            byte[] albumArtBytes = args.getByteArray("album_art_byte_array");
            if (albumArtBytes != null) {
                // If decoding fails, albumArt stays null and the source icon is shown instead.
                albumArt = BitmapFactory.decodeByteArray(albumArtBytes, 0, albumArtBytes.length);
            }
            serviceIconRes = args.getInt("service_icon_drawable_res");
            titleText = args.getString("title_text_string");
            subText = args.getString("sub_text_string");
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(ResourceIdsSetOne.dialogSlingNowPlaying, container, false);

        ImageView albumArtView = view.findViewById(ViewIds.albumArt);
        ImageView serviceIconView = view.findViewById(ViewIds.serviceIcon);
        TextView titleTextView = view.findViewById(ViewIds.titleText);
        TextView subTextView = view.findViewById(ViewIds.subText);

        statusIconView = view.findViewById(ViewIds.statusIcon);
        primaryProgress = view.findViewById(ViewIds.primaryProgress);
        secondaryProgress = view.findViewById(ViewIds.secondaryProgress);
        contentContainer = view.findViewById(ViewIds.contentContainer);

        DialogHelper.applyLineSpacing(getContext(), view);

        if (albumArt != null) {
            albumArtView.setImageBitmap(albumArt);
            // The same bitmap also becomes the background through the image loader's drawable
            // conversion.
            albumArtView.setBackground(ImageLoader.getInstance().toDrawable(getContext(), albumArt));
        } else {
            // With no art, the icon for the source is used; source is null if the arguments lacked
            // it.
            albumArtView.setImageResource(ApplicationSingleton.getIconResId(source));
        }
        serviceIconView.setImageResource(serviceIconRes);
        titleTextView.setText(titleText);
        subTextView.setText(subText);

        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
                    android.graphics.Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Turns the host blur on once the view is built; onStop turns it off.
        setActivityBusy(true);
        return view;
    }

    @Override
    public void onStop() {
        super.onStop();
        setActivityBusy(false);
    }
}
