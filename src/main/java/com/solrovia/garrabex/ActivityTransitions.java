package com.solrovia.garrabex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

/**
 * Starts activities and swaps fragments with the app's transition animations.
 */
public final class ActivityTransitions {

    /** The animation a new screen comes in with; the screen it covers leaves the matching way. */
    public enum TransitionType {
        SLIDE_RIGHT(R.anim.shared_slide_in_right, R.anim.shared_slide_out_left),
        SLIDE_LEFT(R.anim.shared_slide_in_left, R.anim.shared_slide_out_right),
        ZOOM_IN(R.anim.shared_zoom_in, R.anim.shared_fade_out),
        ZOOM_OUT(R.anim.shared_fade_in, R.anim.shared_zoom_out),
        FADE_OUT(R.anim.shared_fade_in, R.anim.shared_fade_out),
        NO_ANIMATION(0, 0),
        DEVICE_DEFAULT(-1, -1);

        private final int enterAnim;
        private final int exitAnim;

        TransitionType(int enterAnim, int exitAnim) {
            this.enterAnim = enterAnim;
            this.exitAnim = exitAnim;
        }

        public int getEnterAnim() {
            return enterAnim;
        }

        public int getExitAnim() {
            return exitAnim;
        }
    }

    private ActivityTransitions() {
    }

    public static void startActivity(Context context, Class activityClass, TransitionType transition) {
        startActivityWithExtras(context, activityClass, transition, null);
    }

    /** Starts the activity with the extras and plays the transition when the context is an activity. */
    public static void startActivityWithExtras(Context context, Class activityClass, TransitionType transition, Bundle extras) {
        if (context == null || activityClass == null) {
            return;
        }
        Intent intent = new Intent(context, activityClass);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        if (context instanceof Activity) {
            overrideTransition((Activity) context, transition);
        }
    }

    /** Plays the transition for the activity change that was just started or finished. */
    public static void overrideTransition(Activity activity, TransitionType transition) {
        if (transition != null && transition != TransitionType.DEVICE_DEFAULT) {
            activity.overridePendingTransition(transition.getEnterAnim(), transition.getExitAnim());
        }
    }

    /**
     * Gives the transaction the animations of {@code enter} for the new fragment and of
     * {@code popEnter} for the fragment that comes back when it is popped.
     */
    public static void setFragmentTransition(FragmentTransaction transaction, TransitionType enter, TransitionType popEnter) {
        if (transaction == null) {
            return;
        }
        if (enter == TransitionType.DEVICE_DEFAULT || popEnter == TransitionType.DEVICE_DEFAULT) {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            return;
        }
        int enterAnim = enter == null ? 0 : enter.getEnterAnim();
        int exitAnim = enter == null ? 0 : enter.getExitAnim();
        int popEnterAnim = popEnter == null ? 0 : popEnter.getEnterAnim();
        int popExitAnim = popEnter == null ? 0 : popEnter.getExitAnim();
        transaction.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
    }

    public static void applyTransition(FragmentTransaction transaction, TransitionType enter, TransitionType popEnter) {
        setFragmentTransition(transaction, enter, popEnter);
    }

    public static void setTransition(FragmentTransaction transaction, TransitionType enter, TransitionType popEnter) {
        setFragmentTransition(transaction, enter, popEnter);
    }
}
