/*
 * Shows a non-cancelable dialog with only a service icon and a title from the arguments, and sets
 * a window animation once the view exists. When the view is created, a hosting SlingActivity is
 * asked to show its blur background, and onStop fades it out again.
 */
package app.sling.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.slinging.ui.SlingActivity;

public class SlingStatusFragment extends DialogFragment {

    private int serviceIconRes;
    private String titleText;

    private void applyWindowAnimation() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null
                && dialog.getWindow().getAttributes() != null) {
            // Each check guards against a fragment shown without a dialog, a window or window
            // attributes.
            dialog.getWindow().getAttributes().windowAnimations = ResourceIdsSetSeven.dialogWindowAnimation;
        }
    }

    /**
     * Only a SlingActivity host is affected; any other host, or none, is left alone.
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

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, when the dialog's window is in place to receive the animation.
        applyWindowAnimation();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false);

        Bundle args = getArguments();
        if (args != null) {
            // A missing key gives 0 for the icon resource.
            serviceIconRes = args.getInt("service_icon_drawable_res");
            titleText = args.getString("title_text_string");
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(ResourceIdsSetOne.dialogSlingStatus, container, false);

        ImageView serviceIconView = view.findViewById(ViewIds.serviceIcon);
        TextView titleTextView = view.findViewById(ViewIds.titleText);

        DialogHelper.applyLineSpacing(getContext(), view);

        serviceIconView.setImageResource(serviceIconRes);
        titleTextView.setText(titleText);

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
