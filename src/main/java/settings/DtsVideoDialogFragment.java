/*
 * Shows a full-screen, untitled dialog with a thumbnail image and a video, both loaded by fixed
 * file names from the app's external files directory. onCreateView finds the views and wires the
 * play button. onViewCreated loads the image and attaches the video source and media controls.
 * Tapping play hides the thumbnail and starts the video, and stopping the dialog finishes the
 * hosting activity.
 */
package settings;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.settings.ui.DTSVideoActivity;

import java.io.File;

/**
 * DialogFragment that shows a preview image and plays the video stored in the app's external files directory.
 */
public class DtsVideoDialogFragment extends DialogFragment {

    private ImageView thumbnailView;
    private VideoView videoView;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = requireDialog();
        if (dialog != null) {
            Window w = dialog.getWindow();
            if (w != null) {
                // Make dialog full screen.
                w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The host must be DTSVideoActivity, because any other activity would fail this cast.
        DTSVideoActivity activity = (DTSVideoActivity) getActivity();
        if (activity != null) {
            activity.finishAfterTransition();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        File storageDirectory = context.getExternalFilesDir(null);

        // Without a context or external storage nothing is loaded, and the views keep their layout
        // defaults.
        if (getContext() == null || storageDirectory == null) {
            return;
        }

        com.bumptech.glide.Glide.with(getContext()).asBitmap().load(storageDirectory.getPath() + "/garrabex_image.png").into(thumbnailView);

        // The video URI is parsed from a plain file path in the same directory as the image.
        Uri videoUri = Uri.parse(storageDirectory.getPath() + "/garrabex_video.mp4");
        videoView.setVideoURI(videoUri);
        MediaController mediaController = new MediaController(getContext());
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window w = dialog.getWindow();
        if (w != null) {
            // requestFeature must run before the dialog's content is set, so it is done right
            // after the dialog is created.
            w.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    private void onVideoClick(View v) {
        startVideo();
    }

    /**
     * Relies on onCreateView having set both views and on onViewCreated having attached the video
     * URI and controls.
     */
    public void startVideo() {
        videoView.requestFocus();
        videoView.start();
        thumbnailView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
    }

    @Override
    public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        final View view = i.inflate(LayoutIds.dtsVideoLayout, c, false);
        // Both views are kept in fields because onViewCreated and startVideo use them after this
        // method returns.
        thumbnailView = (ImageView) view.findViewById(ViewIds.thumbnail);

        ImageView playButton = (ImageView) view.findViewById(ViewIds.playButton);
        playButton.setOnClickListener(a -> onVideoClick(a));
        videoView = (VideoView) view.findViewById(ViewIds.video);

        DialogHelper.applyLineSpacing(getContext(), view);

        return view;
    }
}
