/*
 * Drives a home-screen widget that shows a stored preset and starts its playback. Each refresh
 * reads the widget's preset id and status from EventBus, loads the preset from PresetRoomDatabase
 * through PresetLoadTask, and rebuilds the RemoteViews: art cropped to a circle by Glide, the
 * service logo, the device name and a status overlay. Tapping play broadcasts a play intent back
 * to this provider, which marks the widget as preparing and then either starts
 * GarraBexAppWidgetStartPresetPlaybackService or shows a failure. The play and fail states
 * schedule an alarm that resets the status to none two seconds later and redraws the widget.
 */
package com.solrovia.garrabex.appwidget.first;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.appwidget.GarraBexAppWidgetStartPresetPlaybackService;
import com.solrovia.garrabex.preset.data.PresetRoomDatabase;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import com.bumptech.glide.Glide;

import com.bumptech.glide.request.target.AppWidgetTarget;

import app.preset2.Preset;

import app.ui.MediumPriorityAsyncTask;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

import widgetstate.EventBus;
import widgetstate.WidgetDevices;

public class FirstGarraBexAppWidgetProvider extends AppWidgetProvider {

    /**
     * Upper-cases only the first character and keeps the rest, so "pixel 7" gives "Pixel 7". Null
     * or empty input yields an empty string instead of throwing.
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Sets a one-shot wake-up alarm two seconds ahead that broadcasts delay_refresh for this
     * widget; onReceive answers it by clearing the status and redrawing.
     */
    private static void scheduleDelayedRefresh(Context context, int mAppWidgetId) {
        // Update widget.
        Intent delayRefreshIntent = new Intent(context, FirstGarraBexAppWidgetProvider.class);
        delayRefreshIntent.setAction("com.solrovia.garrabex.appwidget.delay_refresh");
        // The request code is always 0, so the widget id goes into the data URI to keep each
        // widget's PendingIntent distinct. Because the intent matches, a second call for the same
        // widget replaces its pending alarm instead of adding another.
        delayRefreshIntent.setData(Uri.parse(String.valueOf(mAppWidgetId)));
        delayRefreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        PendingIntent delayRefreshPendingIntent = PendingIntent.getBroadcast(context, 0, delayRefreshIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.SECOND, 2);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With no alarm service the delayed reset never happens, and the status icon stays until
        // some other refresh.
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), delayRefreshPendingIntent);
        }
    }

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already begins with it. Manufacturer "acme"
        // with model "Acme X1" gives "Acme X1", and "acme" with "X1" also gives "Acme X1".
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static PendingIntent createPlayPendingIntent(Context context, int appWidgetId, Preset preset) {
        Intent intent = new Intent(context, FirstGarraBexAppWidgetProvider.class);
        intent.setAction("com.solrovia.garrabex.appwidget.play");
        // As with the refresh alarm, the data URI keeps each widget's play intent separate.
        // FLAG_UPDATE_CURRENT puts the latest preset into an existing intent.
        intent.setData(Uri.parse(String.valueOf(appWidgetId)));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.solrovia.garrabex.appwidget.start_preset_playback_service_intent_extra_preset", preset);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The purpose of this method is to populate the provided update with the data and updated user interface for the
     * provided app widget ID.
     * @param context Context. Cannot be null.
     * @param appWidgetManager App Widget Manager. Cannot be null.
     * @param appWidgetId App Widget ID to update.
     */
    private static Preset updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        Preset cachedPreset = null;

        // EventBus is loaded from the context before the preset id is read here, and before the
        // status and device name are read during the redraw.
        EventBus.getInstance().load(context);

        try {

            long presetId = -1;
            int mAppWidgetId = 0;
            mAppWidgetId = appWidgetId;

            presetId = EventBus.getInstance().getPresetId(mAppWidgetId);

            // The preset is loaded by PresetLoadTask and taken from get2 within this same call. An
            // interruption or execution failure is only printed and leaves the preset null.
            cachedPreset = new PresetLoadTask(context).execute(presetId).get2();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        // Without a preset the views are left untouched, and the null result tells the play
        // handler to show its not-found toast.
        if (cachedPreset == null) {
            return null;
        }
        return updateWidgetViews(context, appWidgetManager, appWidgetId, cachedPreset);
    }

    /**
     * This method will update the GarraBex app widget views given all the relevant info from a preset that has already
     * have been retrieved from the preset table and its music service art url.
     *
     * @param context            Context of application. Cannot be null.
     * @param appWidgetManager   AppWidgetManager. Cannot be null.
     * @param appWidgetId        The id of the app widget being updated.
     * @param cachedPreset       The CachedPreset from which the widget will be updated.
     * @return                   Preset which had been used to update preset app widgets
     */
    private static Preset updateWidgetViews(Context context,
                                            AppWidgetManager appWidgetManager,
                                            int appWidgetId,
                                            Preset cachedPreset) {

        int mAppWidgetId = -1;
        RemoteViews remoteViews;

        mAppWidgetId = appWidgetId; // get the app widget ID

        // The string from getDeviceName must match an entry in
        // WidgetDevices.alternateLayoutDevices exactly for the alternate layout to be used.
        if (WidgetDevices.alternateLayoutDevices.contains(getDeviceName())) {
            remoteViews = new RemoteViews(context.getPackageName(), ResourceIdsSetOne.alternateWidgetLayout);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), ResourceIdsSetOne.widgetLayout);
        }

        // Create circular transformation for music service art image
        int pixels = (int)context.getResources().getDimension(DrawableIds.drawableIdE);

        // Glide loads the art asynchronously. AppWidgetTarget writes the finished bitmap into this
        // widget's art view, separately from the updateAppWidget call further down.
        Glide.with(context)
                .asBitmap()
                .load(Uri.parse(cachedPreset.getPresetArtUrl()))
                .transform(new CircularTransformation(context))
                .override(pixels, pixels)
                .into(new AppWidgetTarget(context, ViewIds.presetArtImage, remoteViews, appWidgetId));


        // Update music service logo image
        MediaSource mediaSource = MediaSource.fromDisplayName(cachedPreset.getAudioContentSourceDescription());
        ApplicationSingleton.MusicServiceType musicServiceType = ApplicationSingleton.getServiceForSource(mediaSource);
        // The default logo stays when the content source maps to no music service.
        int musicServiceLogoImageResourceId = ResourceIds.resourceId2131231726;
        if (musicServiceType != null) {
            musicServiceLogoImageResourceId = ApplicationSingleton.getInstance().getServiceInfo(musicServiceType).getLogoResourceId();
        }
        remoteViews.setImageViewResource(ViewIds.musicServiceLogo, musicServiceLogoImageResourceId);

        // Update GarraBex device name
        remoteViews.setTextViewText(ViewIds.deviceNameText, EventBus.getInstance().getDeviceName(appWidgetId));

        // Reset the widget background
        remoteViews.setInt(ViewIds.statusOverlay, "setBackgroundResource", ResourceIds.widgetBackground);

        // PLAY and FAIL show the overlay with an icon and schedule the two-second reset to
        // NO_STATUS. PREPARE shows the progress spinner without an icon, and NO_STATUS hides all
        // three views. Any other string leaves visibility as the layout defines it.
        switch (EventBus.getInstance().getStatus(appWidgetId)) {
            case "PLAY_STATUS":
                remoteViews.setViewVisibility(ViewIds.statusOverlay, View.VISIBLE);
                remoteViews.setViewVisibility(ViewIds.statusIcon, View.VISIBLE);
                remoteViews.setViewVisibility(ViewIds.statusProgress, View.GONE);
                remoteViews.setImageViewResource(ViewIds.statusIcon, ResourceIds.playStatusIcon);
                scheduleDelayedRefresh(context, mAppWidgetId);
                break;
            case "FAIL_STATUS":
                remoteViews.setViewVisibility(ViewIds.statusOverlay, View.VISIBLE);
                remoteViews.setViewVisibility(ViewIds.statusIcon, View.VISIBLE);
                remoteViews.setViewVisibility(ViewIds.statusProgress, View.GONE);
                remoteViews.setImageViewResource(ViewIds.statusIcon, ResourceIds.failStatusIcon);
                scheduleDelayedRefresh(context, mAppWidgetId);
                break;
            case "PREPARE_STATUS":
                remoteViews.setViewVisibility(ViewIds.statusOverlay, View.VISIBLE);
                remoteViews.setViewVisibility(ViewIds.statusProgress, View.VISIBLE);
                remoteViews.setViewVisibility(ViewIds.statusIcon, View.GONE);
                break;
            case "NO_STATUS":
                remoteViews.setViewVisibility(ViewIds.statusOverlay, View.GONE);
                remoteViews.setViewVisibility(ViewIds.statusProgress, View.GONE);
                remoteViews.setViewVisibility(ViewIds.statusIcon, View.GONE);
                break;
        }

        // update play button
        PendingIntent playPendingIntent = createPlayPendingIntent(context, appWidgetId, cachedPreset);
        remoteViews.setOnClickPendingIntent(ViewIds.playButton, playPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);

        return cachedPreset;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (intent == null) {
            return;
        }

        if (intent.getAction() == null) {
            return;
        }

        int appWidgetId;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        switch (intent.getAction()) {
            // UPDATE and OPTIONS_CHANGED redraw every widget of this provider, not only the ids
            // named in the intent.
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
            case AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED:
                int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, FirstGarraBexAppWidgetProvider.class));
                for (int id : appWidgetIds) {
                    updateWidget(context, appWidgetManager, id);
                }
                break;
            case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                // clear takes no widget id, so removing any one widget runs it no matter which
                // widget was deleted.
                EventBus.getInstance().clear();
                break;
            case "com.solrovia.garrabex.appwidget.delay_refresh":

                appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

                // A missing extra reads as 0, which is AppWidgetManager.INVALID_APPWIDGET_ID, so
                // the broadcast is ignored.
                if (appWidgetId == 0) {
                    return;
                }

                // The status is reset before redrawing so the play or fail icon is hidden.
                // NO_STATUS schedules no further alarm, which ends the cycle.
                EventBus.getInstance().setStatus(appWidgetId, "NO_STATUS");
                updateWidget(context, appWidgetManager, appWidgetId);
                break;
            case "com.solrovia.garrabex.appwidget.play":

                appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);

                if (appWidgetId == 0) {
                    return;
                }

                // reload and then load run before the status is written, and updateWidget loads
                // once more before it reads that status.
                EventBus.getInstance().reload(context);
                EventBus.getInstance().load(context);

                // PREPARE_STATUS makes the redraw below show the progress spinner while playback
                // is being started.
                EventBus.getInstance().setStatus(appWidgetId, "PREPARE_STATUS");

                Preset updatedPreset = updateWidget(context, appWidgetManager, appWidgetId);

                if (updatedPreset == null) {
                    Toast.makeText(context, context.getString(StringResourceIds.presetNotFound), Toast.LENGTH_LONG).show();
                    break;
                }

                NotificationManager nef = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Below Android N notifications are not checked. From N on, the foreground service
                // starts only when this app's notifications are enabled; otherwise the widget
                // shows FAIL_STATUS, which clears itself two seconds later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && nef.areNotificationsEnabled())) {
                    Intent startPresetPlaybackServiceIntent = new Intent(context, GarraBexAppWidgetStartPresetPlaybackService.class);
                    // The preset sent to the service comes from the tapped play intent's extra,
                    // not from the preset just reloaded from the database.
                    startPresetPlaybackServiceIntent.putExtra("com.solrovia.garrabex.appwidget.start_preset_playback_service_intent_extra_preset", intent.getSerializableExtra("com.solrovia.garrabex.appwidget.start_preset_playback_service_intent_extra_preset"));
                    startPresetPlaybackServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    ContextCompat.startForegroundService(context, startPresetPlaybackServiceIntent);
                } else {
                    EventBus.getInstance().setStatus(appWidgetId, "FAIL_STATUS");
                    updateWidget(context, appWidgetManager, appWidgetId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id is redrawn from its stored state. A widget whose preset cannot be loaded keeps
        // its previous views.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Crops the loaded art to a centred square and paints that square inside a circle with
     * anti-aliased edges.
     */
    private static class CircularTransformation extends BitmapTransformation {

        CircularTransformation(Context context) {
            super();
        }

        private static Bitmap circularCrop(BitmapPool pool, Bitmap source) {
            if (source == null) return null;

            // For example, a 400x300 source gives size 300, x 50 and y 0, so the middle 300x300
            // square is kept and drawn as a circle of radius 150 centred at (150, 150).
            int size = Math.min(source.getWidth(), source.getHeight());
            int x = (source.getWidth() - size) / 2;
            int y = (source.getHeight() - size) / 2;

            Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

            // A pooled bitmap of the right size is reused when one is available; otherwise a new
            // ARGB_8888 bitmap is made.
            Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            if (result == null) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            }

            Canvas newCanvas = new Canvas(result);
            Paint paint = new Paint();
            // CLAMP would repeat edge pixels outside the square, but the circle never leaves the
            // square, so only the square's own pixels are drawn.
            BitmapShader shader = new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            paint.setShader(shader);
            paint.setAntiAlias(true);

            float r = size / 2f;
            newCanvas.drawCircle(r, r, r, paint);

            return result;
        }

        @Override
        protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
            return circularCrop(pool, toTransform);
        }

        @Override
        public void updateDiskCacheKey(java.security.MessageDigest messageDigest) {
            // A fixed key identifies this transformation in Glide's disk cache, so circular
            // results are cached apart from other forms of the same image.
            messageDigest.update("CircularTransformation".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    /**
     * Looks up the preset whose id is the first argument given to execute, using the
     * PresetRoomDatabase obtained when the task is built.
     */
    private static class PresetLoadTask extends MediumPriorityAsyncTask<Long, Void, Preset> {

        private PresetRoomDatabase presetDatabase;

        private PresetLoadTask(Context context) {
            presetDatabase = PresetRoomDatabase.getDatabase(context);
        }

        @Override
        protected Preset doInBackground(Long... longs) {
            long presetId = longs[0];
            return presetDatabase.getPresetDao().getPreset(presetId, 0);
        }
    }
}
