package com.solrovia.garrabex;

import com.solrovia.garrabex.sdk.controller.Brand;

/**
 * A class containing constants used for app branding.
 */
public abstract class BrandConstants {
    /**
     * The brand checks in DialogHelper compare against this value. SOLROVIA gets the themed dialogs
     * and the line spacing.
     */
    public static final Brand brand = Brand.SOLROVIA;
}
