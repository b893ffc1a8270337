package com.solrovia.garrabex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Bitmap helpers behind {@link ImageLoader}. The first commit called this class without shipping
 * it; the behaviour of each method is read from its name and its callers (noted per method).
 */
final class BitmapUtils {

    private static final int MAX_REDIRECTS = 5;
    // corner radius of the rounded drawables, in dp
    private static final float CORNER_DP = 4f;

    private BitmapUtils() {
    }

    /**
     * Downloads and decodes a bitmap, downsampled (power of two) to at least width x height when
     * both are positive, in the given config. Follows up to 5 redirects; null on any failure.
     */
    static Bitmap loadBitmapFromUrl(String url, int width, int height, Bitmap.Config config, int redirects) {
        if (url == null || redirects > MAX_REDIRECTS) {
            return null;
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setInstanceFollowRedirects(false);
                int code = http.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                    String location = http.getHeaderField("Location");
                    if (location != null) {
                        location = new URL(http.getURL(), location).toString();
                    }
                    http.disconnect();
                    return loadBitmapFromUrl(location, width, height, config, redirects + 1);
                }
            }
            byte[] data;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = config != null ? config : Bitmap.Config.ARGB_8888;
            options.inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight, width, height);
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            return null;
        }
    }

    /** Largest power of two that keeps the decoded image at least reqWidth x reqHeight. */
    static int sampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sample = 1;
        if (reqWidth <= 0 || reqHeight <= 0 || width <= 0 || height <= 0) {
            return sample;
        }
        while (width / (sample * 2) >= reqWidth && height / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        return sample;
    }

    /** Rounded rectangle filled with the colour resource {@code colorRes}. */
    static GradientDrawable createRoundedDrawable(Context context, int colorRes) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(CORNER_DP * context.getResources().getDisplayMetrics().density);
        drawable.setColor(ContextCompat.getColor(context, colorRes));
        return drawable;
    }

    /**
     * Horizontal margin for a dimension resource (AbsSetupInstructionsFragment): the resource's
     * pixel size, capped so that the content keeps at least half the screen width.
     */
    static int getAdjustedDimension(WindowManager windowManager, Context context, int dimenRes) {
        int margin = context.getResources().getDimensionPixelSize(dimenRes);
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        int max = metrics.widthPixels / 4;
        return max > 0 ? Math.min(margin, max) : margin;
    }

    /**
     * Gives the view a rounded dark background whose opacity is {@code alpha} (0..255), as the
     * speaker module's fade does (AbstractSpeakerModule.applyAlpha).
     */
    static void setRoundedBorder(Context context, View view, int alpha) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadius(CORNER_DP * context.getResources().getDisplayMetrics().density);
        drawable.setColor(Color.argb(Math.max(0, Math.min(255, alpha)), 0, 0, 0));
        view.setBackground(drawable);
    }

    /** Copy with saturation scaled by {@code amount} (0 = grey, 1 = unchanged). */
    static Bitmap desaturate(Bitmap bitmap, float amount) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(amount);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /** Draws the drawable into a new ARGB bitmap of its intrinsic size (1x1 when it has none). */
    static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The bitmap as a drawable for a view background. */
    static Drawable createDrawableForBitmap(Context context, Bitmap bitmap) {
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Copy of the bitmap drawn over the colour resource {@code colorRes}, so transparent pixels
     * show that colour (album art background in EpisodeNowPlayingFragment).
     */
    static Bitmap replaceTransparentPixels(Context context, Bitmap bitmap, int colorRes) {
        if (bitmap == null) {
            return null;
        }
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // The background resource may be a colour or an image; it is drawn behind the bitmap.
        Drawable background = ContextCompat.getDrawable(context, colorRes);
        if (background != null) {
            background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            background.draw(canvas);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /**
     * Blurred, darkened background made from the artwork for {@code view}'s area. With
     * {@code force} false and no bitmap, returns null so the caller keeps its current background.
     */
    static Drawable setupBlurredBackground(Context context, Bitmap bitmap, View view, boolean force) {
        if (bitmap == null) {
            return force ? new android.graphics.drawable.ColorDrawable(Color.BLACK) : null;
        }
        Bitmap blurred = blurBitmap(context, bitmap, 16f);
        Bitmap dark = Bitmap.createBitmap(blurred.getWidth(), blurred.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dark);
        canvas.drawBitmap(blurred, 0, 0, null);
        canvas.drawColor(Color.argb(0x66, 0, 0, 0));
        return new BitmapDrawable(context.getResources(), dark);
    }

    /**
     * Blur by downscaling and scaling back up with filtering (radius = downscale factor, at least
     * 1); RenderScript is deprecated and absent under the test runtime.
     */
    static Bitmap blurBitmap(Context context, Bitmap original, float radius) {
        if (original == null) {
            return null;
        }
        float factor = Math.max(1f, radius);
        int w = Math.max(1, Math.round(original.getWidth() / factor));
        int h = Math.max(1, Math.round(original.getHeight() / factor));
        Bitmap small = Bitmap.createScaledBitmap(original, w, h, true);
        return Bitmap.createScaledBitmap(small, original.getWidth(), original.getHeight(), true);
    }

    /** Average colour of the bitmap as ARGB (transparent for null). */
    static int averageColor(Bitmap bitmap) {
        if (bitmap == null) {
            return Color.TRANSPARENT;
        }
        return Bitmap.createScaledBitmap(bitmap, 1, 1, true).getPixel(0, 0);
    }

    /** Rounded placeholder tinted with the colour resource {@code colorRes}. */
    static Drawable createTintedRoundedDrawable(Context context, int colorRes) {
        return createRoundedDrawable(context, colorRes);
    }
}
