package com.solrovia.garrabex.widget;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import l7.d_2;

/**
 * A request listener that sets the target view's layer type and notifies an optional Callback.
 */
class SvgLoadListener implements d_2 {

    private final Callback mCallback;

    SvgLoadListener(Callback callback) {
        mCallback = callback;
    }

    /**
     * On failure the default layer type is restored and true is returned. The target must wrap an
     * ImageView, or the cast throws.
     */
    @Override
    public boolean a(Exception e, Object model, n7.k_2 target, boolean isFirstResource) {
        ((ImageView)((n7.f_2) target).h()).setLayerType(View.LAYER_TYPE_NONE, null);
        if(mCallback != null)
            mCallback.onLoadFailed();
        return true;
    }

    @Override
    public boolean b(Object resource, Object model, n7.k_2 target, boolean isFromMemoryCache, boolean isFirstResource) {
        return handleResourceReady((PictureDrawable) resource, model, target, isFromMemoryCache, isFirstResource);
    }

    /**
     * The view gets a software layer so the Picture is drawn in software. The callback is optional
     * and may be null.
     */
    public boolean handleResourceReady(PictureDrawable resource, Object model, n7.k_2 target, boolean isFromMemoryCache, boolean isFirstResource) {
        ((ImageView)((n7.f_2) target).h()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (mCallback != null)
            mCallback.onLoadSuccess(resource);
        return false;
    }

    public interface Callback {
        void onLoadFailed();
        void onLoadSuccess(PictureDrawable drawable);
    }
}
