/*
 * Glide request listener for SVG loads that switches the target ImageView's layer type and reports
 * the outcome to an optional Callback. Both methods cast without checks, so the target must be a
 * ViewTarget wrapping an ImageView, and a loaded resource must be a PictureDrawable.
 */
package com.solrovia.garrabex.widget;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.target.ViewTarget;

/**
 * A request listener that sets the target view's layer type and notifies an optional Callback.
 */
class SvgLoadListener implements RequestListener {

    private final Callback mCallback;

    SvgLoadListener(Callback callback) {
        mCallback = callback;
    }

    /**
     * Returning true tells Glide the failure has been handled, so the target's own failure
     * handling does not run.
     */
    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        ((ImageView)((ViewTarget) target).getView()).setLayerType(View.LAYER_TYPE_NONE, null);
        // mCallback may be null, so both paths check it before calling.
        if(mCallback != null)
            mCallback.onLoadFailed();
        return true;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        return handleResourceReady((PictureDrawable) resource, model, target, dataSource == DataSource.MEMORY_CACHE, isFirstResource);
    }

    /**
     * Sets a software layer so the PictureDrawable is drawn by the software renderer. Returning
     * false lets Glide go on to set the drawable on the target.
     */
    public boolean handleResourceReady(PictureDrawable resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
        ((ImageView)((ViewTarget) target).getView()).setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (mCallback != null)
            mCallback.onLoadSuccess(resource);
        return false;
    }

    public interface Callback {
        void onLoadFailed();
        void onLoadSuccess(PictureDrawable drawable);
    }
}
