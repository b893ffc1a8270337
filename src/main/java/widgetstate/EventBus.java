package widgetstate;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;

import com.solrovia.garrabex.appwidget.data.AppWidget;
import com.solrovia.garrabex.appwidget.data.AppWidgetDao;
import com.solrovia.garrabex.appwidget.data.AppWidgetRoomDatabase;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the state of every home-screen widget (its preset, its name and its playback status) as
 * stored in appwidget_table. Reads are cached after load; setStatus writes through at once, while
 * setWidgetStatus only changes the cache until commit writes the pending statuses. Room refuses the
 * main thread, so every database call runs on one worker thread.
 */
public class EventBus {

    private static final EventBus instance = new EventBus();

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Map<Integer, AppWidget> widgets = new HashMap<>();
    private final Map<Integer, String> pendingStatuses = new HashMap<>();
    private Context context;
    private boolean loaded;

    public static EventBus getInstance() {
        return instance;
    }

    public synchronized void register(Context context) {
        this.context = context.getApplicationContext();
    }

    public void attach(Context context) {
        load(context);
    }

    public synchronized void load(Context context) {
        register(context);
        if (loaded) {
            return;
        }
        final AppWidgetDao dao = dao();
        widgets.clear();
        for (AppWidget widget : await(() -> dao.getAppWidgets())) {
            widgets.put(widget.getAppWidgetId(), widget);
        }
        loaded = true;
    }

    public synchronized void reload(Context context) {
        loaded = false;
        load(context);
    }

    public synchronized long getPresetId(int appWidgetId) {
        AppWidget widget = widgets.get(appWidgetId);
        return widget == null ? -1 : widget.getPresetId();
    }

    public synchronized String getDeviceName(int appWidgetId) {
        AppWidget widget = widgets.get(appWidgetId);
        return widget == null ? null : widget.getPresetName();
    }

    public synchronized String getStatus(int appWidgetId) {
        AppWidget widget = widgets.get(appWidgetId);
        return (widget == null || widget.getPresetStatus() == null) ? "NO_STATUS" : widget.getPresetStatus();
    }

    public synchronized void saveWidget(int appWidgetId, long presetId, String name) {
        final AppWidget widget = new AppWidget(appWidgetId, presetId, name, "NO_STATUS");
        widgets.put(appWidgetId, widget);
        final AppWidgetDao dao = dao();
        await(() -> { dao.insertAppWidget(widget); return null; });
    }

    public synchronized void setStatus(int appWidgetId, String status) {
        setWidgetStatus(appWidgetId, status);
        commit();
    }

    public synchronized void setWidgetStatus(int appWidgetId, String status) {
        AppWidget widget = widgets.get(appWidgetId);
        if (widget != null) {
            widget.setPresetStatus(status);
        }
        pendingStatuses.put(appWidgetId, status);
    }

    public synchronized void commit() {
        if (context == null || pendingStatuses.isEmpty()) {
            return;
        }
        final Map<Integer, String> statuses = new HashMap<>(pendingStatuses);
        pendingStatuses.clear();
        final AppWidgetDao dao = dao();
        await(() -> {
            for (Map.Entry<Integer, String> entry : statuses.entrySet()) {
                dao.updateStatus(entry.getValue(), entry.getKey());
            }
            return null;
        });
    }

    /**
     * Drops the rows of widgets that the home screen no longer has.
     */
    public synchronized void clear() {
        if (context == null) {
            return;
        }
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, "com.solrovia.garrabex.appwidget.first.FirstGarraBexAppWidgetProvider"));
        final Map<Integer, AppWidget> kept = new HashMap<>();
        for (int id : ids) {
            if (widgets.containsKey(id)) {
                kept.put(id, widgets.get(id));
            }
        }
        final AppWidgetDao dao = dao();
        for (final Integer id : widgets.keySet()) {
            if (!kept.containsKey(id)) {
                await(() -> { dao.deleteAppWidget(id); return null; });
            }
        }
        widgets.clear();
        widgets.putAll(kept);
    }

    private AppWidgetDao dao() {
        return AppWidgetRoomDatabase.getInstance(context).appWidgetDao();
    }

    private <T> T await(java.util.concurrent.Callable<T> task) {
        try {
            return worker.submit(task).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
}
