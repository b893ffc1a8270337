package com.solrovia.garrabex;

public abstract class ActivityChecks {
    /**
     * Returns false for every activity, null included, so none is ever reported as handled.
     */
    public static boolean canHandle(GarraBexAppCompatActivityWithOptions activity) {
        return false;
    }
}
