package app.zone.control;

public interface ZoneStateListener {
}
