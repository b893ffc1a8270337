package com.solrovia.garrabex.sdk.amazon;

import java.io.Serializable;

/**
 * One choice an error offers: its label, and the action or link it leads to.
 */
public class ErrorOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private String label;
    private String action;
    private String uri;
    private boolean resume;

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAction() {
        return this.action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUri() {
        return this.uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public boolean getResume() {
        return this.resume;
    }

    public void setResume(boolean resume) {
        this.resume = resume;
    }
}
