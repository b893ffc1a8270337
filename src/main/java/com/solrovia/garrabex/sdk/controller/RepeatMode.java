/*
 * Three repeat settings: off, repeat one item, or repeat all.
 */
package com.solrovia.garrabex.sdk.controller;

public enum RepeatMode {
    REPEAT_OFF, REPEAT_ONE, REPEAT_ALL
}
