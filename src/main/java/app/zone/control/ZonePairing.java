package app.zone.control;

public class ZonePairing {
    public static class CancelSignal {
    }
    public interface DeviceListProvider {
    }
}
