package app.zone.control;

public class SpeakerZoneUtils {
}
