package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.resources.ResourceIds;

/**
 * Static helpers for window insets, padding, parent elevation, layout direction, tint mode and the
 * soft keyboard (a copy of this package's ViewUtils).
 */
public abstract class ViewUtilsCopy {

    /**
     * Receives the window insets together with a copy of the view's initial padding.
     */
    public interface InsetsListener {
        WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets, RelativePadding padding);
    }

    /**
     * Reads the inset attributes of the view and applies the matching system window insets as padding.
     */
    public static void doOnApplyWindowInsets(
            final View view,
            AttributeSet attrs,
            int defStyleAttr,
            int defStyleRes,
            final InsetsListener listener) {
        // Each inset flag defaults to false. With all three off, the wrapper still runs, reapplies
        // the initial padding unchanged and forwards to the listener.
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, ResourceIds.styleableInsetsGroup, defStyleAttr, defStyleRes);
        final boolean applyBottom =
                a.getBoolean(ResourceIds.paddingBottomSystemWindowInsets, false);
        final boolean applyLeft =
                a.getBoolean(ResourceIds.paddingLeftSystemWindowInsets, false);
        final boolean applyRight =
                a.getBoolean(ResourceIds.paddingRightSystemWindowInsets, false);
        // The flags are copied into finals before recycling, so the listener never touches the
        // recycled TypedArray.
        a.recycle();

        doOnApplyWindowInsets(view, new InsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(
                    View view, WindowInsetsCompat insets, RelativePadding padding) {
                if (applyBottom) {
                    // padding is a fresh copy of the initial padding on every dispatch (see the
                    // two-argument doOnApplyWindowInsets), so these additions never pile up across repeated insets.
                    padding.bottom += insets.getSystemWindowInsetBottom();
                }

                // The left and right flags name physical sides. Under RTL the left side is the end
                // and the right side is the start.
                boolean isRtl = isLayoutRtl(view);
                if (applyLeft) {
                    if (isRtl) {
                        padding.end += insets.getSystemWindowInsetLeft();
                    } else {
                        padding.start += insets.getSystemWindowInsetLeft();
                    }
                }
                if (applyRight) {
                    if (isRtl) {
                        padding.start += insets.getSystemWindowInsetRight();
                    } else {
                        padding.end += insets.getSystemWindowInsetRight();
                    }
                }

                // Padding is applied before delegating, so any change a listener makes to padding
                // afterwards takes effect only if it applies it again.
                padding.applyToView(view);

                // Without a listener the insets are returned unchanged.
                return listener != null
                        ? listener.onApplyWindowInsets(view, insets, padding)
                        : insets;
            }
        });
    }

    public static void doOnApplyWindowInsets(View view, final InsetsListener listener) {
        // Captured once, at registration, as the baseline that every later dispatch starts from.
        final RelativePadding initialPadding =
                new RelativePadding(
                        ViewCompat.getPaddingStart(view),
                        view.getPaddingTop(),
                        ViewCompat.getPaddingEnd(view),
                        view.getPaddingBottom());

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                // A copy is passed so listeners can change padding without altering the baseline.
                return listener.onApplyWindowInsets(
                        v, insets, new RelativePadding(initialPadding));
            }
        });

        requestApplyInsetsWhenAttached(view);
    }

    public static float dpToPx(Context context, int dp) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * A null view gives null. Otherwise it returns the content view of the root, else the root
     * itself if it is a ViewGroup other than the view, else null.
     */
    public static ViewGroup getContentView(View view) {
        if (view == null) {
            return null;
        }

        View rootView = view.getRootView();
        ViewGroup decorViewContent = rootView.findViewById(android.R.id.content);
        if (decorViewContent != null) {
            return decorViewContent;
        }

        // Without a content view, fall back to the root view when it is a ViewGroup other than the view itself.
        if (rootView != view && rootView instanceof ViewGroup) {
            return (ViewGroup) rootView;
        }

        return null;
    }

    /**
     * Returns null whenever getContentView finds no container.
     */
    public static ViewOverlayImpl getContentViewOverlay(View view) {
        return getOverlay(getContentView(view));
    }

    public static ViewOverlayImpl getOverlay(View view) {
        if (view == null) {
            return null;
        }

        return new ViewOverlayApi18(view);
    }

    /*
     * Sums the elevation of all parent views.
     */
    public static float getParentAbsoluteElevation(View view) {
        float offset = 0f;
        ViewParent parent = view.getParent();
        // Stops at the first parent that is not a View. The view's own elevation is not counted,
        // and a view without parents yields 0.
        while (parent instanceof View) {
            offset += ViewCompat.getElevation((View) parent);
            parent = parent.getParent();
        }
        return offset;
    }

    public static boolean isLayoutRtl(View view) {
        return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
    }

    /*
     * Maps a tint mode attribute value to a PorterDuff mode.
     */
    public static PorterDuff.Mode parseTintMode(int tintMode, PorterDuff.Mode defaultMode) {
        // Any value not listed returns defaultMode.
        switch (tintMode) {
            case 3:
                return PorterDuff.Mode.SRC_OVER;
            case 5:
                return PorterDuff.Mode.SRC_IN;
            case 9:
                return PorterDuff.Mode.SRC_ATOP;
            case 14:
                return PorterDuff.Mode.MULTIPLY;
            case 15:
                return PorterDuff.Mode.SCREEN;
            case 16:
                return PorterDuff.Mode.ADD;
            default:
                return defaultMode;
        }
    }

    /*
     * Requests insets now if the view is attached, otherwise once it gets attached.
     */
    public static void requestApplyInsetsWhenAttached(View view) {
        if (ViewCompat.isAttachedToWindow(view)) {
            ViewCompat.requestApplyInsets(view);
        } else {
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    // Removed first so that the request runs only on the first attach.
                    v.removeOnAttachStateChangeListener(this);
                    ViewCompat.requestApplyInsets(v);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {}
            });
        }
    }

    public static void requestFocusAndShowKeyboard(final View view) {
        view.requestFocus();
        // Posted so the keyboard is requested after the focus request has been handled.
        view.post(
                new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager imm =
                                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
    }

    /**
     * The padding part of {@link com.google.android.material.internal.ViewUtilsCopy.InsetsListener}:
     * start, top, end and bottom.
     */
    public static class RelativePadding {
        public int start;
        public int top;
        public int end;
        public int bottom;

        public RelativePadding(int start, int top, int end, int bottom) {
            this.start = start;
            this.top = top;
            this.end = end;
            this.bottom = bottom;
        }

        /**
         * Copies field by field, so the two objects share no state afterwards.
         */
        public RelativePadding(RelativePadding other) {
            start = other.start;
            top = other.top;
            end = other.end;
            bottom = other.bottom;
        }

        /**
        * Apply the modified padding to the given view.
        */
        public void applyToView(View view) {
            ViewCompat.setPaddingRelative(view, start, top, end, bottom);
        }
    }
}
