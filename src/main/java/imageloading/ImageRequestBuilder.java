package imageloading;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads an image address into a view: {@code ImageRequestBuilder.with(context).load(uri).into(view)}.
 */
public final class ImageRequestBuilder {

    private final Context context;
    private String uri;

    private ImageRequestBuilder(Context context) {
        this.context = context;
    }

    public static ImageRequestBuilder with(Context context) {
        return new ImageRequestBuilder(context);
    }

    public ImageRequestBuilder load(String uri) {
        this.uri = uri;
        return this;
    }

    /** Starts the load; a null or empty address leaves the view as it is. */
    public void into(ImageView view) {
        if (uri == null || uri.isEmpty()) {
            return;
        }
        Glide.with(context).load(uri).into(view);
    }
}
