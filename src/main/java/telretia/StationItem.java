package telretia;

import java.io.Serializable;

public class StationItem extends BralavioItem {
    private String showUrl;
    private String backupShowUrl;
    private String logo;
    private String logoPl;

    public StationItem() {
    }

    public String getShowUrl() {
        return showUrl;
    }

    public void setShowUrl(String showUrl) {
        this.showUrl = showUrl;
    }

    public String getBackupShowUrl() {
        return backupShowUrl;
    }

    public void setBackupShowUrl(String backupShowUrl) {
        this.backupShowUrl = backupShowUrl;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogoPl() {
        return logoPl;
    }

    public void setLogoPl(String logoPl) {
        this.logoPl = logoPl;
    }
}
