package com.solrovia.garrabex;

/**
 * What the app releases when its launcher activity goes away without a complete shutdown.
 */
public final class CloseConstants {

    public enum CloseOption {
        /** Release everything when the main menu closes. */
        CLOSE_ON_MAIN_MENU,
        /** Release everything whatever screen closes the app. */
        CLOSE_ALL,
        /** Keep the controllers running. */
        CLOSE_NONE
    }

    public static final CloseOption defaultCloseOption = CloseOption.CLOSE_ON_MAIN_MENU;

    private CloseConstants() {
    }
}
