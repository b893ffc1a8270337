package com.solrovia.garrabex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.cardview.widget.CardView;

/**
 * A {@link CardView} that allows listening for onTouchIntercept() events.
 */
public class TouchableCardView extends CardView {
    private OnTouchInterceptListener interceptListener;

    public TouchableCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchableCardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The listener sees each event that passes through this view on its way to the children. It is
     * only notified: returning false means the card never takes the gesture from its children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (interceptListener != null)
            interceptListener.onTouchIntercept(this, event);

        // Let our child views do whatever they want with this event if they want to.
        return false;
    }

    /**
     * Pass null to stop notifications. Only one listener is kept; setting another replaces it.
     */
    public void setOnTouchInterceptListener(OnTouchInterceptListener listener)
    {
        this.interceptListener = listener;
    }

    /**
     * Called when a touch event happens.
     */
    public static interface OnTouchInterceptListener {
        /**
         * Called when a touch event intercept happens.
         *
         * @param view the {@code TouchableCardView}.
         * @param event the {@code MotionEvent} of the event.
         */
        public void onTouchIntercept(View view, MotionEvent event);
    }
}
