package com.solrovia.garrabex;

public abstract class ActivityChecks {
    /**
     * Returns false for every option, null included, so no option is ever reported as handled.
     */
    public static boolean canHandle(GarraBexAppCompatActivityWithOptions.Option type) {
        return false;
    }
}
