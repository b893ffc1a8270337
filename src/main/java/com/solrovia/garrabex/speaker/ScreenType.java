package com.solrovia.garrabex.speaker;

/**
 * Constants only; this enum declares no fields or behavior.
 */
public enum ScreenType {
    MODULE_SCREEN,
    START_PANEL_SCREEN,
    SOURCE_BROWSER_SCREEN,
    SCENES_MUSIC_SERVICE_LOGIN_SCREEN
}
