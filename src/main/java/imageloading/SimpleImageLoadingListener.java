package imageloading;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * It is just a simple empty implementation of {@link ImageLoadingListener}. Subclasses will override only appreciate methods.
 */
public class SimpleImageLoadingListener implements ImageLoadingListener {
    /**
     * Every callback is a no-op, so a subclass that overrides nothing also ignores failures and
     * cancellations.
     */
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {

    }
}
