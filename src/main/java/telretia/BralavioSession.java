package telretia;

import java.io.Serializable;

/**
 * Client parameters sent with every directory request. The host comes from the "bralavio.host"
 * system property (127.0.0.1 unless set).
 */
public class BralavioSession implements Serializable {
    private String host = System.getProperty("bralavio.host", "http://127.0.0.1:8089");
    private String backupHost = System.getProperty("bralavio.backupHost", host);
    private String clientId;
    private String version;
    private String hardwareVersion;
    private GarraBexBralavioSingleton.Language language;
    private String timeZone = "0";
    private String deviceId = "";
    private String sessionData = "";

    public BralavioSession() {
    }

    public void setClientInfo(String clientId, String version, String hardwareVersion, GarraBexBralavioSingleton.Language language) {
        this.clientId = clientId;
        this.version = version;
        this.hardwareVersion = hardwareVersion;
        this.language = language;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setSessionData(String sessionData) {
        this.sessionData = sessionData;
    }

    public String getSessionData() {
        return sessionData;
    }

    public String getGmtOffset() {
        return timeZone;
    }

    public String getUrlSuffix() {
        return "&mac=" + deviceId + "&fver=" + version + "&hw=" + hardwareVersion
                + "&dlang=" + (language != null ? language.name() : "") + "&tz=" + timeZone;
    }

    public String getUrlParameters() {
        return getUrlSuffix() + (sessionData != null && sessionData.length() > 0 ? "&sid=" + sessionData : "");
    }

    public String getPrimaryStationInfoUrl() {
        return host + "/setupapp/station/info?id=";
    }

    public String getSecondaryStationInfoUrl() {
        return backupHost + "/setupapp/station/info?id=";
    }

    public String getPrimaryPodcastUrl() {
        return host + "/setupapp/podcast?id=";
    }

    public String getSecondaryPodcastUrl() {
        return backupHost + "/setupapp/podcast?id=";
    }

    public String getPrimaryStationUrl() {
        return host + "/setupapp/station?id=";
    }

    public String getSecondaryStationUrl() {
        return backupHost + "/setupapp/station?id=";
    }

    public String getTopLevelUrl() {
        return host + "/setupapp/index?";
    }

    public String getSessionUrl() {
        return host + "/setupapp/session?";
    }
}
