/*
 * Animates a view's height between zero and its full size by writing layout params on each frame.
 * collapse shrinks the view from its last measured height and then hides it. expand measures the
 * natural height against the parent's width, grows to it, switches to WRAP_CONTENT and notifies
 * the listener.
 */
package com.solrovia.garrabex;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public abstract class ViewAnimUtils {

    public static void collapse(final View v, long duration) {

        // Uses the last measurement, so the view must already be laid out; an unmeasured view
        // gives 0.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    // At height 200 and time 0.25, this sets 200 - 50 = 150.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);
        v.startAnimation(a);
    }


    public static void expand(final View v, long duration, final ExpandListener listener) {

        // The parent must be a View that has been laid out, since its width fixes the child's
        // width; the child's height is left unconstrained.
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int measuredHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // A height of 300 at time 0.5 gives 150; the last frame uses WRAP_CONTENT instead.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(measuredHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(duration);

        v.startAnimation(a);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The listener is called with no null check.
                listener.onFinished(v);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }

    public interface ExpandListener {
        public void onFinished(View view);
    }

}
