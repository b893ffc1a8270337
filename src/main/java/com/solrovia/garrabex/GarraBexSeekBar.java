package com.solrovia.garrabex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar that handles taps far from the current progress as taps instead of drags. Supports a disable
 * that makes it ignore all touches.
 */
public class GarraBexSeekBar extends AppCompatSeekBar {

    private final String logTag = "GarraBexSeekbar";
    /**
     * No method clears this flag, so once enabled, every touch gets the standard SeekBar behavior.
     */
    private boolean nativeDragEnabled;
    private boolean touchDisabled;

    /**
     * Identifies what the user is currently doing with the SeekBar.
     */
    private enum TouchState {
        TAP, // Indicates that the user tapped somewhere and won't be swiping.

        DRAG, // Indicates that the user is moving the thumb around and will need the control the seeker behavior usually provides.

        IDLE // Indicates that no tap or drag is in progress.
    }
    private TouchState touchState = TouchState.IDLE;

    public GarraBexSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GarraBexSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTouchDisabled(boolean isDisabled) {
        touchDisabled = isDisabled;
    }

    public void enableNativeDrag() {
        nativeDragEnabled = true;
    }

    /**
     * Puts the touch state back to idle.
     */
    public void resetTouchState() {
        // A drag is never ended inside onTouchEvent(), so callers must call this to let later taps
        // be seen as taps again.
        touchState = TouchState.IDLE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (touchDisabled) {
            // Returning false leaves the event unconsumed, so the parent view can still handle it.
            return false;
        }
        if (nativeDragEnabled) {
            return super.onTouchEvent(ev);
        }

        // Retrieve the current view width to determine how far along in the SeekBar the user has tapped.
        int width = getMeasuredWidth();

        // Treats progress as a 0–100 scale. Example: width 400, x 300, progress 50 gives 75 - 50 =
        // 25, which is a forward tap.
        float offset = ev.getX() * 100f / width - getProgress();

        if (touchState != TouchState.DRAG) {
            // Touches within 15 points either side of the progress fall through and start a drag.
            if (offset > 15f) {
                touchState = TouchState.TAP;
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    seekForward();
                }
                touchState = TouchState.IDLE;
                // The tap is consumed without calling super, so the tap itself does not move the
                // progress.
                return true;
            } else if (offset < -15f) {
                touchState = TouchState.TAP;
                if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    seekBackward();
                }
                touchState = TouchState.IDLE;
                return true;
            }
        }

        // If the touch is near the current progress, activate the natural dragging action for the
        // seeker itself.
        touchState = TouchState.DRAG;
        return super.onTouchEvent(ev);
    }

    /**
     * Called for a tap ahead of the current progress; does nothing.
     */
    private void seekForward() {
    }

    /**
     * Called for a tap behind the current progress; does nothing.
     */
    private void seekBackward() {
    }
}
