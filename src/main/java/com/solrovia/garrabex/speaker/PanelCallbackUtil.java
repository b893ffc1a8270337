/*
 * Abstract holder of one static method that accepts a ZoneVolumePanel.PanelCallback.
 */
package com.solrovia.garrabex.speaker;

public abstract class PanelCallbackUtil {
    public static void registerListener(ZoneVolumePanel.PanelCallback listener) {

    }
}
