package imageloading;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;

/**
 * Callbacks for loading one image URI into one view. Implement all four methods, or extend
 * SimpleImageLoadingListener and override only the ones needed. A failure reports an
 * FailReason value, not an exception.
 */
public interface ImageLoadingListener {

    /**
     * Called right before the image starts loading
     * @param imageUri The url of the image we want to load
     * @param view The view the image will be loaded into
     */
    void onLoadingStarted(String imageUri, View view); //NOSONAR

    /**
     * Listener for showing that something went wrong while download the artwork images
     * @param imageUri The url of the image we were trying to load
     * @param view The view that was failing to load the image
     * @param failReason FailReason containing the fail status and reason
     */
    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    /**
     * Called after the image has been successfully loaded and before it has been display
     * @param imageUri The url of the image we were loading
     * @param view The view the image was to be loaded into
     * @param loadedImage The image that was loaded
     */
    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage); //NOSONAR
    /**
     * Called when the image loading task was cancelled
     * @param imageUri The url of the image we were trying to load
     * @param view The view the image was to be loaded into
     */
    void onLoadingCancelled(String imageUri, View view); //NOSONAR
}
