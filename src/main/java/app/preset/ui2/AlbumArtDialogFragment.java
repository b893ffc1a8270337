/*
 * Shows a dialog that cannot be cancelled, with album art, a service icon, a title and a subtitle.
 * After about one second it switches to a "done" icon and text with a scale transition, and it
 * dismisses itself one second after that transition ends. onCreate reads the arguments,
 * onCreateView binds and fills the views, and onResume starts a background CountdownTask. That
 * task sleeps in 100 ms steps from the saved count up to 10, then calls showDoneState whether it
 * finished or was cancelled. The transition listener schedules the dismissal on a main-looper
 * Handler. The reached count and the transition-ended flag are saved in the instance state, so a
 * recreated dialog resumes the countdown or dismisses at once.
 */
package app.preset.ui2;

import android.graphics.drawable.PictureDrawable;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithMasterVolume;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.widget.ImageLoader;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;
import com.transitionseverywhere.extra.Scale;

public class AlbumArtDialogFragment extends DialogFragment {

    private ViewGroup container;
    private ImageView albumArtView;
    private ImageView serviceIconView;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView doneIcon;
    private TextView doneText;
    /**
     * Null until onResume creates it. onResume only starts a task while this is null, so resuming
     * while a task runs does not start a second one. onDestroy cancels it and sets it back to
     * null.
     */
    private CountdownTask countdownTask;

    private String albumArtUrl;
    private MediaSource contentSource;
    private int serviceIconRes;
    private String titleText;
    private String subText;
    // Number of countdown steps already passed
    private int timerSeconds = 0;
    /**
     * Bound to the main looper so the delayed dismissal posted from the transition listener runs
     * on the UI thread. onDestroy removes its pending callbacks when no countdown task is left.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    // Set once the done transition has ended; the dialog is then dismissed after 1 second
    private boolean transitionEnded = false;

    /**
     * Called when the countdown task ends. It animates the content views out and the done views in
     * inside container; the transition listener then decides when to dismiss.
     */
    private void showDoneState() {
        // Dismiss right away if the fragment is not added
        if (isAdded()) {
            Scale transition = new Scale();
            transition.addListener(transitionListener);
            // Must come before the visibility changes, because the transition records the current
            // state here and animates the changes made after it.
            TransitionManager.beginDelayedTransition(container, transition);
            albumArtView.setVisibility(View.INVISIBLE);
            serviceIconView.setVisibility(View.INVISIBLE);
            titleView.setVisibility(View.INVISIBLE);
            subtitleView.setVisibility(View.INVISIBLE);
            doneIcon.setVisibility(View.VISIBLE);
            doneText.setVisibility(View.VISIBLE);
        } else {
            dismissAllowingStateLoss();
        }
    }

    /**
     * A normal end sets the flag and schedules a dismissal one second later. A cancel or a pause
     * dismisses at once. Start and resume do nothing.
     */
    private final Transition.TransitionListener transitionListener = new Transition.TransitionListener() {
        @Override
        public void onTransitionStart(Transition transition) {

        }

        @Override
        public void onTransitionEnd(Transition transition) {
            // Set before the delay so that onSaveInstanceState records it; a fragment recreated
            // with this flag true dismisses itself in onCreate instead of showing the done screen
            // again.
            transitionEnded = true;
            // keep the done screen on 1 seconds before dismissing
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissIfAttached();
                }
            }, 1000);
        }

        @Override
        public void onTransitionCancel(Transition transition) {
            dismissIfAttached();
        }

        @Override
        public void onTransitionPause(Transition transition) {
            dismissIfAttached();
        }

        @Override
        public void onTransitionResume(Transition transition) {

        }
    };

    /**
     * dismissAllowingStateLoss lets the late handler and transition callbacks dismiss even after
     * the state has been saved. The isAdded check skips fragments already detached.
     */
    private void dismissIfAttached() {
        // dismiss the dialog only if it is attached to activity.
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The task starts from the saved count. For example, a saved timerSeconds of 4 leaves 6
        // steps, about 600 ms, before the done state.
        if (countdownTask == null) {
            countdownTask = new CountdownTask();
            countdownTask.execute(new Integer[]{timerSeconds});
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save timer info so the countdown can continue from where it left off
        outState.putInt("mTimer", timerSeconds);
        outState.putBoolean("transition_ended", transitionEnded);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside taps do not close the dialog; only the countdown and transition
        // path dismisses it.
        setCancelable(false);
        Bundle extras = getArguments();
        // Arguments are read again on every creation, including recreation, while the timer values
        // come only from the saved state below.
        contentSource = (MediaSource) extras.getSerializable("audio_content_source_enum");
        albumArtUrl = extras.getString("album_art_url_string");
        serviceIconRes = extras.getInt("service_icon_drawable_res");
        titleText = extras.getString("title_text_string");
        subText = extras.getString("sub_text_string");
        if (savedInstanceState != null) {
            timerSeconds = savedInstanceState.getInt("mTimer", 0);
            transitionEnded = savedInstanceState.getBoolean("transition_ended", false);
            // The done transition already finished before recreation, so the dialog is closed
            // instead of replaying it.
            if (transitionEnded) {
                dismissIfAttached();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsSetOne.albumArtDialogLayout, container, false);
        this.container = (ViewGroup) view.findViewById(ViewIds.albumArtContainer);
        albumArtView = (ImageView) view.findViewById(ViewIds.albumArt);
        serviceIconView = (ImageView) view.findViewById(ViewIds.serviceIcon);
        titleView = (TextView) view.findViewById(ViewIds.titleText);
        subtitleView = (TextView) view.findViewById(ViewIds.subtitleText);
        doneIcon = (ImageView) view.findViewById(ViewIds.doneIcon);
        doneText = (TextView) view.findViewById(ViewIds.doneText);

        DialogHelper.applyLineSpacing(getContext(), view);

        ImageLoader imageLoader = ImageLoader.getInstance();
        int audioPlaceholderRes = ApplicationSingleton.getIconResId(contentSource);
        albumArtView.setTag(albumArtUrl);
        if (albumArtUrl != null) {
            // Loads the SVG with the content source's icon as the placeholder. Both listener
            // callbacks are empty, so no extra handling follows a load or a fallback.
            imageLoader.loadSvgInto(albumArtUrl, albumArtView, audioPlaceholderRes, new ImageLoader.SvgLoadListener() {
                @Override
                public void onLoadFallback() {
                }

                @Override
                public void onSvgLoaded(PictureDrawable svg) {
                }
            });
        } else {
            // With no URL only the placeholder icon is shown.
            albumArtView.setImageResource(audioPlaceholderRes);
        }
        serviceIconView.setImageResource(serviceIconRes);
        titleView.setText(titleText);
        subtitleView.setText(subText);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // If the countdown timer task is still active, stop it
        if(countdownTask != null){
            countdownTask.cancel2(true);
            countdownTask = null;
        } else {
            // Drop pending dismiss callbacks before dismissing
            handler.removeCallbacksAndMessages(null);
            dismissAllowingStateLoss();
        }

        // Hide the blur layer of the host activity
        FragmentActivity activity = getActivity();
        if(activity instanceof GarraBexAppCompatActivityWithMasterVolume){
            ((GarraBexAppCompatActivityWithMasterVolume)activity).hideBlurView();
        }
        if(activity instanceof MainActivity){
            ((MainActivity)activity).hideBlurLayer();
        }
    }

    private class CountdownTask extends MediumPriorityAsyncTask {
        /**
         * Written by the background loop and read in onResultDelivered to store how far the
         * countdown got.
         */
        private int count = 0;

        @Override
        protected void onCancelled(Object result) {
            // Routes cancellation into the same path as completion, so a cancelled countdown still
            // shows the done state.
            onPostExecute(result);
        }

        protected Void countDown(Integer... params) {
            count = params[0];
            // Starting from 0, this runs 10 iterations of 100 ms, about one second. A starting
            // count of 10 or more returns at once.
            while(count < 10){
                // Checked before each sleep, so a cancellation stops the loop within about 100 ms.
                if (isCancelled()) {
                    break;
                }
                // Count up to 10 in steps of 100 milliseconds
                SystemClock.sleep(100);
                count++;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object v) {
            super.onCancelled(v);
            AlbumArtDialogFragment.this.showDoneState();
        }

        @Override
        protected void onResultDelivered() {
            super.onResultDelivered();
            // Keep the reached count so the countdown can resume from it
            AlbumArtDialogFragment.this.timerSeconds = count;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because onResume passes an Integer[] as the whole varargs array.
            return countDown((Integer[])params);
        }
    }
}
