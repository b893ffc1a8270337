/*
 * Drives a list item's playback indicator: a container view with three images whose drawables are
 * frame animations. The constructor finds and checks all four views once. Callers then show or
 * hide the container and start or stop the three animations together, and a shared flag lets a
 * stop cancel starts that are still waiting in the queue.
 */
package app.ui;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import com.solrovia.garrabex.ViewIds;

public class PlaybackIndicatorHolder {
    private final View playbackIndicator;
    private final ImageView animatedIndicator0;
    private final ImageView animatedIndicator1;
    private final ImageView animatedIndicator2;
    /**
     * Written by startAnimations and stopAnimations; each posted start reads it only when it runs,
     * not when it was posted.
     */
    private boolean animationsRunning;

    /**
     * Throws IllegalStateException for a missing view. The three images are searched inside the
     * container, not the whole item, and each cast assumes an ImageView.
     */
    public PlaybackIndicatorHolder(final View itemView) {
        playbackIndicator = itemView.findViewById(ViewIds.playback_indicator);

        if (playbackIndicator == null) {
            throw new IllegalStateException("Missing R.id.playback_indicator");
        }

        animatedIndicator0 = (ImageView) playbackIndicator.findViewById(ViewIds.animated_playback_indicator_0);

        if (animatedIndicator0 == null) {
            throw new IllegalStateException("Missing R.id.animated_playback_indicator_0");
        }

        animatedIndicator1 = (ImageView) playbackIndicator.findViewById(ViewIds.animated_playback_indicator_1);

        if (animatedIndicator1 == null) {
            throw new IllegalStateException("Missing R.id.animated_playback_indicator_1");
        }

        animatedIndicator2 = (ImageView) playbackIndicator.findViewById(ViewIds.animated_playback_indicator_2);

        if (animatedIndicator2 == null) {
            throw new IllegalStateException("Missing R.id.animated_playback_indicator_2");
        }
    }

    /**
     * Applies to the container, so the three images are shown or hidden with it.
     */
    public void setVisibility(final int visibility) {
        playbackIndicator.setVisibility(visibility);
    }

    public void startAnimations() {
        animationsRunning = true;
        // Each start is posted to its view's queue instead of run here, and the drawable must be
        // an AnimationDrawable or the cast throws when the runnable runs.
        animatedIndicator0.post(new Runnable() {
            @Override
            public void run() {
                final AnimationDrawable animation = (AnimationDrawable) animatedIndicator0.getDrawable();
                if (animationsRunning) {
                    animation.start();
                }
            }
        });

        animatedIndicator1.post(new Runnable() {
            @Override
            public void run() {
                final AnimationDrawable animation = (AnimationDrawable) animatedIndicator1.getDrawable();
                if (animationsRunning) {
                    animation.start();
                }
            }
        });

        animatedIndicator2.post(new Runnable() {
            @Override
            public void run() {
                final AnimationDrawable animation = (AnimationDrawable) animatedIndicator2.getDrawable();
                if (animationsRunning) {
                    animation.start();
                }
            }
        });
    }

    /**
     * Runs at once, unlike startAnimations; a start still queued is skipped once this stop has
     * run.
     */
    public void stopAnimations() {
        animationsRunning = false;
        // Stop each animation and reset it to its first frame.
        final AnimationDrawable animation0 = (AnimationDrawable) animatedIndicator0.getDrawable();
        animation0.stop();
        animation0.selectDrawable(0);

        final AnimationDrawable animation1 = (AnimationDrawable) animatedIndicator1.getDrawable();
        animation1.stop();
        animation1.selectDrawable(0);

        final AnimationDrawable animation2 = (AnimationDrawable) animatedIndicator2.getDrawable();
        animation2.stop();
        animation2.selectDrawable(0);
    }

}
