/*
 * Keeps the most recently set station code and session in one shared instance, and passes each new
 * station to a single registered listener on the Android main thread. Callers get the instance
 * from getInstance or the companion, register with setListener and push updates with setStation,
 * while getStation and getSession read the stored pair back.
 */
package app.tunein;

import android.os.Handler;
import android.os.Looper;

import com.solrovia.garrabex.sdk.controller.ZoneId;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StationChangeNotifier {
    public static final Companion companion = new Companion(null);
    private static final StationChangeNotifier instance = new StationChangeNotifier();
    private StationListener listener;

    private TuneInErrorCode station;

    private ZoneId session;

    public static final StationChangeNotifier getInstance() {
        return instance;
    }

    public final TuneInErrorCode getStation() {
        return station;
    }

    public final ZoneId getSession() {
        return session;
    }

    public final void setListener(StationListener listener) {
        this.listener = listener;
    }

    /**
     * Resets only the station: the session keeps its last value, and no listener is notified.
     */
    public final void clear() {
        this.station = null;
    }

    public final void setStation(final TuneInErrorCode station, final ZoneId session) {

        //Station has to be set
        if (station != null) {
            // A null station is ignored entirely, so neither field changes and nothing is posted.
            this.station = station;
            this.session = session;
            //If listener is null, no need to send anything
            if (listener != null) {
                //Notify on the main thread
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The listener is read when the posted task runs, not when it is posted, so a
                    // listener that is replaced or set to null in between decides who, if anyone,
                    // is told.
                    StationListener current = listener;
                    if (current != null) {
                        current.onStationChanged(station, session);
                    }
                });
            }
        }

    }

    public interface StationListener {
        //Called whenever a station is set
        void onStationChanged(TuneInErrorCode station, ZoneId session);
    }

    public static final class Companion {
        private Companion() {
        }

        public final StationChangeNotifier instance() {
            return getInstance();
        }

        public final StationChangeNotifier getInstance() {
            return StationChangeNotifier.getInstance();
        }

        public /* synthetic */ Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
