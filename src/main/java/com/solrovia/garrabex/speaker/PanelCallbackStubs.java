/*
 * Holds static no-op handlers, one per panel event, that accept a PanelCallback and ignore it.
 */
package com.solrovia.garrabex.speaker;

public abstract class PanelCallbackStubs {

    public static void onPanelShownStub(ZonePanel.PanelCallback callback) {
    }

    public static void onPanelExpandedStub(ZonePanel.PanelCallback callback) {
    }


    public static void onPanelCollapsedStub(ZonePanel.PanelCallback callback) {
    }

}
