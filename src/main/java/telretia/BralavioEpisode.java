package telretia;

import java.io.Serializable;

public class BralavioEpisode extends BralavioItem {
    private String description;
    private String url;
    private String details;

    public BralavioEpisode() {
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }
}
