package app.zone.control;

public enum ZoneConnectionState {
    NONE,
    CONNECTING,
    CONNECTED_NO_FOOTER
}
