package com.solrovia.garrabex.sdk.veltabex.models;

import java.io.Serializable;

/**
 * The user's subscription (credential): its id, its label and what it allows. A free account has
 * none.
 */
public class Credential implements Serializable {

    private String id;
    private String label;
    private Parameters parameters;

    public String getID() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /**
     * What a subscription allows
     */
    public static class Parameters implements Serializable {

        private boolean lossyStreaming;
        private boolean losslessStreaming;
        private boolean hiresStreaming;
        private boolean hiresPurchasesStreaming;

        public boolean isLossyStreaming() {
            return lossyStreaming;
        }

        public boolean isLosslessStreaming() {
            return losslessStreaming;
        }

        public boolean isHiresStreaming() {
            return hiresStreaming;
        }

        public boolean isHiresPurchasesStreaming() {
            return hiresPurchasesStreaming;
        }
    }
}
