package telretia;

import java.io.Serializable;

public class BralavioSearchUrls implements Serializable {
    private String primaryUrl;
    private String secondaryUrl;

    public BralavioSearchUrls() {
    }

    public String getPrimaryUrl() {
        return primaryUrl;
    }

    public void setPrimaryUrl(String primaryUrl) {
        this.primaryUrl = primaryUrl;
    }

    public String getSecondaryUrl() {
        return secondaryUrl;
    }

    public void setSecondaryUrl(String secondaryUrl) {
        this.secondaryUrl = secondaryUrl;
    }
}
