package com.solrovia.garrabex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PictureDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.solrovia.garrabex.sdk.controller.ValidatingTrustManager;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Loads images into {@link ImageView}s and bitmaps from local and remote sources, including SVG.
 *
 * <p>Keeps a soft-referenced bitmap cache, tracks pending load tasks so they can be cancelled,
 * and notifies registered {@link LoadListener}s about started, finished and cancelled loads.</p>
 *
 * <p>Use {@link #getInstance()} to retrieve the singleton instance.</p>
 */
public class ImageLoader {

    // pending load tasks per URL, so they can be cancelled
    private final Map<String, List<ViewLoadTask>> pendingLoads;
    // loaded bitmaps together with the view size they were loaded for
    private final Map<String, SoftReference<CacheEntry>> softCache;
    // callbacks that let other code in the app know about the state of a load
    private final List<LoadListener> listeners;

    // options for local (file:// and content://) loads, which go through Glide
    private final RequestOptions requestOptions;
    // the Glide registry that holds the SVG decoder and transcoder
    private Registry svgRegistry;

    private ImageLoader() {
        this.pendingLoads = new LinkedHashMap<>();
        this.softCache = new LinkedHashMap<>();
        this.listeners = new ArrayList<>();

        // Built once and reused for every local load. RGB_565 stores 2 bytes per pixel with no
        // alpha, so a 1000x1000 bitmap takes 2,000,000 bytes instead of 4,000,000 with ARGB_8888.
        // Glide keeps results in memory and on disk and downsamples to the view size.
        requestOptions = new RequestOptions()
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                .format(DecodeFormat.PREFER_RGB_565);
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static ImageLoader getInstance() {
        return InstanceHolder.get();
    }

    /**
     * Loads an image with RGB_565 configuration, using a global layout listener if the view is not laid out yet.
     */
    public void loadDefault(String url, ImageView imageView, int placeholderRes) {
        loadRgb565(url, imageView, placeholderRes, false);
    }

    /**
     * Loads an image with RGB_565 configuration to reduce memory usage.
     */
    public void loadRgb565(String url, ImageView imageView, int placeholderRes, boolean usePreDraw) {
        loadWithConfig(url, imageView, placeholderRes, Bitmap.Config.RGB_565, usePreDraw);
    }

    /**
     * Loads an image with the specified configuration, waiting for layout if the view has no size yet.
     */
    public void loadWithConfig(String url, ImageView imageView, int placeholderRes, Bitmap.Config config,
                               boolean usePreDraw) {
        loadWhenLaidOut(url, imageView, placeholderRes, true, config, usePreDraw);
    }

    /**
     * Executes layout-aware image load operation.
     */
    private void loadWhenLaidOut(final String url, final ImageView imageView, final int placeholderRes,
                                 boolean waitForLayout, final Bitmap.Config config, boolean usePreDraw) {
        if (url.startsWith("file://") ||
                url.startsWith("content://")) { // image stored locally on the device
            loadResourceIntoView(url, imageView, placeholderRes);
        } else {
            // A width or height of 0 means the view is not laid out yet. The load waits so the
            // decode and the cache entry use the real size. Each listener removes itself first, so
            // it fires only once.
            if (waitForLayout && (imageView.getWidth() <= 0 || imageView.getHeight() <= 0)) {
                if (usePreDraw) {
                    imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                            loadIntoView(url, imageView, placeholderRes, config);
                            // Returning true lets the current frame draw.
                            return true;
                        }
                    });
                } else {
                    imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            loadIntoView(url, imageView, placeholderRes, config);
                        }
                    });
                }
            } else {
                loadIntoView(url, imageView, placeholderRes, config);
            }
        }
    }

    /**
     * Loads an SVG image into an ImageView and invokes a callback with the drawable.
     *
     * @param url         The URI of the SVG image.
     * @param imageView   The ImageView where the image will be loaded.
     * @param fallbackRes Resource to use if SVG loading fails.
     * @param listener    Callback invoked upon success or failure.
     */
    public void loadSvgInto(final String url, final ImageView imageView, final int fallbackRes,
                            final SvgLoadListener listener) {
        Context context = imageView.getContext();
        imageView.setTag(null);

        // SVG request: decode, transcode to PictureDrawable and display, without disk caching
        Registry registry = Glide.get(context).getRegistry();
        if (registry != svgRegistry) {
            // the first SVG request of each Glide instance adds the SVG decoder and transcoder
            registry.append(InputStream.class, SVG.class, new SvgDecoder())
                    .register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder());
            svgRegistry = registry;
        }
        Glide.with(context)
                .as(PictureDrawable.class)
                .placeholder(fallbackRes)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(Uri.parse(url))
                // callback that reports both success and errors:
                .listener(new com.solrovia.garrabex.widget.SvgLoadListener(
                        new com.solrovia.garrabex.widget.SvgLoadListener.Callback() {

                            @Override
                            public void onLoadSuccess(PictureDrawable svg) {
                                // forward the loaded drawable to the caller
                                listener.onSvgLoaded(svg);
                            }

                            @Override
                            public void onLoadFailed() {
                                // Glide starts no load inside its own callbacks, so the fallback
                                // runs in the next main-thread turn.
                                new Handler(Looper.getMainLooper()).post(() -> {
                                    // tag the view with the URL so the bitmap load accepts its result
                                    imageView.setTag(url);
                                    // load the image as a bitmap instead, then tell the caller
                                    loadDefault(url, imageView, fallbackRes);
                                    // This is called right after the fallback load has started, not
                                    // when it has finished.
                                    listener.onLoadFallback();
                                });
                            }
                        }
                ))
                .into(imageView);
    }

    /**
     * PriorityAsyncTask for image loading into an ImageView.
     */
    private class ViewLoadTask extends PriorityAsyncTask<Void, Void, Bitmap> {

        private final WeakReference<ImageView> viewRef;
        private final String url;
        private final int placeholderRes;
        private final Bitmap.Config config;
        private int viewWidth;
        private int viewHeight;

        ViewLoadTask(ImageView imageView, String url, int placeholderRes, Bitmap.Config config) {
            viewRef = new WeakReference<ImageView>(imageView);
            this.url = url;
            this.placeholderRes = placeholderRes;
            this.config = config;
        }

        @Override
        protected int getPriority() {
            return 2;
        }

        @Override
        protected void onPreExecute2() {
            notifyStarted(url);

            ImageView imageView = viewRef.get();
            if (imageView != null) {
                imageView.setImageResource(placeholderRes);
                // The size is captured before decoding, and the decode and cache entry use it. If
                // the view is already gone, it stays 0x0.
                viewWidth = imageView.getWidth();
                viewHeight = imageView.getHeight();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return BitmapUtils.loadBitmapFromUrl(url, viewWidth, viewHeight, config, 0);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Removes the URL key once its last task is done, so cancel() never iterates an empty
            // list.
            List<ViewLoadTask> pending = pendingLoads.get(url);
            if (pending != null) {
                pending.remove(this);
                if (pending.isEmpty()) {
                    pendingLoads.remove(url);
                }
            }

            if (result != null) {
                // Store the loaded image into the cache
                CacheEntry oldEntry = null;
                // The cache is written before the cancellation check, so even a cancelled load
                // leaves its bitmap for later requests. An existing entry is replaced when either
                // side is smaller than this view. For example, a 300x300 entry is kept for a
                // 200x200 result but replaced by a 400x100 one, because its width is larger.
                synchronized (softCache) {
                    SoftReference<CacheEntry> oldRef = softCache.get(url);
                    if (oldRef != null) {
                        oldEntry = oldRef.get();
                    }
                    // replace the entry only if it is missing or smaller than this view
                    if (oldEntry == null || oldEntry.height < viewHeight || oldEntry.width < viewWidth) {
                        CacheEntry newEntry = new CacheEntry(url, result, viewWidth, viewHeight);
                        softCache.put(url, new SoftReference<CacheEntry>(newEntry));
                    }
                }
            }

            // A cancelled task gets no view update and no onFinished, so listeners see onCancelled
            // from cancel() in its place.
            if (isCancelled()) {
                return;
            }

            if (result != null) {
                ImageView imageView = viewRef.get();
                // The view may have been given another URL since this task started, so the bitmap
                // is only set when the tag still equals this URL. Callers must keep a String tag
                // on the view for as long as a load for it can complete.
                if (imageView != null && ((String) imageView.getTag()).equals(url)) {
                    imageView.setImageBitmap(result);
                }
            }

            notifyFinished(url);
        }
    }

    /**
     * Loads a bitmap from URL into ImageView and updates cache and listeners.
     */
    private void loadIntoView(String url, ImageView imageView, int placeholderRes, Bitmap.Config config) {
        Bitmap bitmap = getCachedBitmap(url, imageView.getWidth(), imageView.getHeight());
        if (bitmap == null) {
            ViewLoadTask task = new ViewLoadTask(imageView, url, placeholderRes, config);

            List<ViewLoadTask> pending = pendingLoads.get(url);
            if (pending == null) {
                pending = new ArrayList<>();
                pendingLoads.put(url, pending);
            }
            pending.add(task);
            // The task is listed before it starts, so cancel() can reach it even while it is still
            // queued. Every view asking for the same URL gets its own task.
            task.execute();
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Loads local resources directly into the ImageView using the image loader.
     */
    private void loadResourceIntoView(String url, ImageView imageView, int placeholderRes) {
        // Applies the caller's placeholder to the shared options for each local load.
        Glide.with(imageView.getContext())
                .load(url)
                .apply(requestOptions.clone().placeholder(placeholderRes))
                .into(imageView);
    }

    /**
     * Fetches a bitmap from the provided URL, skipping cache logic.
     */
    private Bitmap fetchBitmap(String url) {
        return downloadBitmap(url, 0);
    }

    /**
     * Downloads a bitmap from the specified URL, handling HTTP redirects and HTTPS.
     */
    private Bitmap downloadBitmap(String imageUri, int numRedirects) {
        // Follows at most 5 redirects: calls 0 to 5 proceed, and the sixth redirect returns null.
        if (numRedirects > 5) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            URLConnection urlConnection;

            if (imageUri.startsWith("https://")) {
                urlConnection = (new URL(imageUri)).openConnection();
                // The 20000 ms (20 s) connect and read timeouts apply only to HTTPS; the other
                // branches keep the connection defaults.
                urlConnection.setConnectTimeout(20000);
                urlConnection.setReadTimeout(20000);

                HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                ((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);

                // Each HTTPS download builds a new TLS context around ValidatingTrustManager and
                // uses the platform default hostname verifier.
                SSLContext context = SSLContext.getInstance("TLS");
                TrustManager[] trustManagerArray = {new ValidatingTrustManager()};
                context.init(null, trustManagerArray, null);
                ((HttpsURLConnection) urlConnection).setSSLSocketFactory(context.getSocketFactory());

            } else if (imageUri.startsWith("http://")) {
                // follow redirects manually to the redirect location
                urlConnection = (new URL(imageUri)).openConnection();
                final int responseCode = ((HttpURLConnection) urlConnection).getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_MOVED_PERM ||
                        responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                    String location = urlConnection.getHeaderField("Location");
                    if (location != null) {
                        location = new URL(urlConnection.getURL(), location).toString();
                    }
                    ((HttpURLConnection) urlConnection).disconnect();
                    // A response with no Location header makes the next call throw, which ends in
                    // its catch block and a null result.
                    return downloadBitmap(location, numRedirects + 1);
                }
            } else {
                urlConnection = (new URL(imageUri)).openConnection();
            }
            InputStream inStream = urlConnection.getInputStream();
            // Returns null when the data cannot be decoded as an image.
            bitmap = BitmapFactory.decodeStream(inStream);
            inStream.close();
        } catch (Exception e) {
            Log.w("ImageLoader", new StringBuilder()
                    .append("exception fetching album art. URL: ")
                    .append(imageUri)
                    .append(", Exception = ")
                    .append(e).toString(), e);
        }
        return bitmap;
    }

    /**
     * Retrieves a cached bitmap if it was loaded for a size at least as large as requested.
     */
    private Bitmap getCachedBitmap(String url, int width, int height) {
        SoftReference<CacheEntry> reference;
        // Only the map lookup is locked. The referent can still be collected after the lookup,
        // which is why a null entry counts as a miss below.
        synchronized (softCache) {
            reference = softCache.get(url);
        }
        if (reference != null) {
            ImageLoader.CacheEntry entry = reference.get();
            if (entry != null) {
                // A hit needs the request to fit within both cached sides. For example, a 400x300
                // entry serves 400x300 and 120x80 but not 401x300. A 0x0 request matches any live
                // entry.
                if (height <= entry.getHeightValue() && width <= entry.getWidthValue()) {
                    return entry.getBitmapValue();
                }
            }
        }
        return null;
    }

    /**
     * Creates a gradient drawable through BitmapUtils.
     */
    public GradientDrawable createGradientDrawable(Context context, int value) {
        return BitmapUtils.createRoundedDrawable(context, value);
    }

    /**
     * Adds a load listener if not already present.
     */
    public void addListener(LoadListener listener) {
        // Duplicates are detected with equals, so one listener is never notified twice per event.
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    /**
     * Computes adjusted display size for image loading.
     */
    public int computeDisplaySize(WindowManager windowManager, Context context, int dimension) {
        return BitmapUtils.getAdjustedDimension(windowManager, context, dimension);
    }

    /**
     * Removes a registered load listener.
     */
    public void removeListener(LoadListener listener) {
        listeners.remove(listener);
    }

    /**
     * Applies a rounded border background drawable to a view.
     */
    public void setPlaceholder(Context context, View view, int colorResId) {
        BitmapUtils.setRoundedBorder(context, view, colorResId);
    }

    /**
     * Processes the bitmap with BitmapUtils.desaturate using the given value.
     */
    public Bitmap applyBlur(Bitmap bitmap, float radius) {
        return BitmapUtils.desaturate(bitmap, radius);
    }

    /**
     * Cancels pending image load tasks for the given URL.
     */
    public void cancel(String url) {
        List<ViewLoadTask> pending = pendingLoads.get(url);
        if (pending != null) {
            // Tasks are cancelled first, then the map entry is dropped and the executor queue
            // purged, and listeners are told last.
            for (ViewLoadTask each : pending) {
                each.cancel2(true);
            }
            pendingLoads.remove(url);
            // purge the thread pool so cancelled tasks are removed from its queue
            if (PriorityAsyncTask.THREAD_POOL_EXECUTOR instanceof ThreadPoolExecutor) {
                ((ThreadPoolExecutor) PriorityAsyncTask.THREAD_POOL_EXECUTOR).purge();
            }
            notifyCancelled(url);
        }
    }

    /**
     * Manually removes a URL entry from cache.
     */
    public void removeFromCache(String url) {
        synchronized (softCache) {
            softCache.remove(url);
        }
    }

    /**
     * Converts a Drawable to a Bitmap.
     */
    public Bitmap convertToBitmap(Drawable drawable) {
        return BitmapUtils.drawableToBitmap(drawable);
    }

    /**
     * Creates a Drawable from a Bitmap.
     */
    public Drawable toDrawable(Context context, Bitmap bitmap) {
        return BitmapUtils.createDrawableForBitmap(context, bitmap);
    }

    /**
     * Processes the bitmap with BitmapUtils.replaceTransparentPixels.
     */
    public Bitmap roundBitmap(Context context, Bitmap bitmap, int radius) {
        return BitmapUtils.replaceTransparentPixels(context, bitmap, radius);
    }

    /**
     * Converts a Drawable to a Bitmap
     */
    public Bitmap drawToBitmap(Drawable drawable) {
        Canvas canvas = new Canvas();
        // The intrinsic width and height must both be positive, or createBitmap throws. ARGB_8888
        // keeps the drawable's transparency.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The colour that covers the bitmap on average, or transparent for no bitmap.
     */
    public int getDominantColor(Bitmap bitmap) {
        if (bitmap == null) {
            return Color.TRANSPARENT;
        }
        Bitmap onePixel = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        return onePixel.getPixel(0, 0);
    }

    /**
     * Downloads a bitmap on a background thread and delivers it on the calling thread's handler.
     */
    public void fetchAsync(String url, BitmapCallback callback) {
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread. The callback runs there and may receive null.
        Handler handler = new Handler();
        new Thread(() -> {
            Bitmap bitmap = fetchBitmap(url);
            handler.post(() -> callback.onBitmapLoaded(bitmap));
        }).start();
    }

    /**
     * Interface for receiving callbacks during image loading lifecycle.
     */
    public interface LoadListener {
        void onStarted(String url);

        void onFinished(String url);

        void onCancelled(String url);
    }

    /**
     * Callback for asynchronous bitmap loading completion.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap);
    }

    /**
     * Creates a background drawable for the view from the bitmap.
     */
    public Drawable createOverlay(final Context context, final Bitmap bitmap, final View view,
                                  final boolean force) {

        return BitmapUtils.setupBlurredBackground(context, bitmap, view, force);
    }

    /**
     * Returns a blurred version of the bitmap with the given radius.
     */
    public Bitmap applyRenderScriptBlur(Context context, Bitmap original, float radius) {

        return BitmapUtils.blurBitmap(context, original, radius);
    }

    /**
     * Returns an int value computed from the bitmap by BitmapUtils.averageColor.
     */
    public int getByteCount(Bitmap bitmap) {

        return BitmapUtils.averageColor(bitmap);
    }

    /**
     * Creates a placeholder drawable for the given color resource.
     *
     * @param context  The application context.
     * @param colorRes The color resource ID.
     */
    public Drawable getPlaceholder(Context context, int colorRes) {
        return BitmapUtils.createTintedRoundedDrawable(context, colorRes);
    }

    /**
     * Holds the lazily created singleton instance of this class.
     */
    private static abstract class InstanceHolder {
        /**
         * Created on the first getInstance() call. Class initialisation makes the creation happen
         * only once, even across threads.
         */
        private static final ImageLoader instance = new ImageLoader();

        static ImageLoader get() {
            return instance;
        }
    }

    /**
     * Notifies the listeners that loading has started.
     *
     * @param url The image URL that has started loading.
     */
    private void notifyStarted(String url) {
        // The list is iterated directly, so listeners must not add or remove listeners from inside
        // these callbacks.
        for (LoadListener listener : listeners) {
            listener.onStarted(url);
        }
    }

    /**
     * Notifies the listeners that loading has finished.
     *
     * @param url The image URL that has been loaded.
     */
    private void notifyFinished(String url) {
        for (LoadListener listener : listeners) {
            listener.onFinished(url);
        }
    }

    /**
     * Notifies the listeners that loading was cancelled.
     *
     * @param url The image URL that was cancelled.
     */
    private void notifyCancelled(String url) {
        for (LoadListener listener : listeners) {
            listener.onCancelled(url);
        }
    }

    /**
     * Provides a callback interface for SVG image load results.
     */
    public interface SvgLoadListener {
        /**
         * Called when the SVG was successfully loaded.
         *
         * @param svg The successfully loaded SVG drawable.
         */
        void onSvgLoaded(PictureDrawable svg);

        /**
         * Called when loading the SVG failed, and a fallback was used.
         */
        void onLoadFallback();
    }

    /**
     * ImageSpan that centres its drawable vertically on the text line.
     */
    public static class CenteredImageSpan extends ImageSpan {

        public CenteredImageSpan(Context context, Bitmap b) {
            super(context, b);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {

            Drawable b = getDrawable();
            canvas.save();

            Paint.FontMetricsInt fm = paint.getFontMetricsInt();
            // Centres the drawable on the text's vertical middle, then raises it by a fixed 5 px.
            // For example, with y=100, ascent=-40, descent=10 and a 30 px tall drawable:
            // 100-5+10-25-15 = 65, so the drawable spans 65 to 95 around a text middle of 85.
            int transY = y - 5 + fm.descent - (fm.descent - fm.ascent) / 2 -
                    (b.getBounds().bottom - b.getBounds().top) / 2;

            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Wrapper class that stores a cached Bitmap along with the dimensions it was loaded for.
     */
    private final class CacheEntry {
        private final String key;
        private final Bitmap bitmap;
        private final int width;
        private final int height;

        private CacheEntry(String key, Bitmap bitmap, int width, int height) {
            this.key = key;
            this.bitmap = bitmap;
            this.width = width;
            this.height = height;
        }

        /**
         * Returns the wrapped bitmap.
         */
        private Bitmap getBitmapValue() {
            return bitmap;
        }

        /**
         * Returns the height at which the bitmap was loaded.
         */
        private int getHeightValue() {
            return height;
        }

        /**
         * Returns the width at which the bitmap was loaded.
         */
        private int getWidthValue() {
            return width;
        }

        @Override
        protected void finalize() throws Throwable {
            // The lock is needed because finalize runs on the finalizer thread rather than the
            // thread using the cache.
            synchronized (softCache) {
                SoftReference<CacheEntry> current = softCache.get(key);
                if (current != null && current.get() == null) {
                    softCache.remove(key);
                }
            }
            super.finalize();
        }
    }
}
