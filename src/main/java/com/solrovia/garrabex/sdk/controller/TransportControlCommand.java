/*
 * Maps each transport action, from shuffle and repeat settings to previous, next, play, pause and
 * the toggle requests, to a distinct numeric string from "0" through "11".
 */
package com.solrovia.garrabex.sdk.controller;

enum TransportControlCommand {
	
	TRANSPORT_CONTROL_SHUFFLE_ON("0"),
	TRANSPORT_CONTROL_SHUFFLE_OFF("1"),
	TRANSPORT_CONTROL_REPEAT_ON("2"),
	TRANSPORT_CONTROL_REPEAT_OFF("3"),
	
	TRANSPORT_CONTROL_PREVIOUS_REQUEST("4"),
	TRANSPORT_CONTROL_NEXT_REQUEST("5"),
	TRANSPORT_CONTROL_PLAY_REQUEST("6"),
	TRANSPORT_CONTROL_PAUSE_REQUEST("7"),
	TRANSPORT_CONTROL_SHUFFLE_TOGGLE_REQUEST("8"),
	TRANSPORT_CONTROL_REPEAT_TOGGLE_REQUEST("9"),

    TRANSPORT_CONTROL_REPEAT_ONE("10"),
    TRANSPORT_CONTROL_REPEAT_ALL("11");

    private String value;
    
    TransportControlCommand(String value) {
        this.value = value;
    }

    /**
     * Scans the constants and compares case-insensitively; an unknown value or null returns null.
     */
    public static TransportControlCommand fromValue(String value) {
    	for (TransportControlCommand m: values()) {
    		if (m.getValue().equalsIgnoreCase(value)) {
    			return m;
    		}
    	}
    	return null;
    }

    String getValue() {
        return value;
    }
}
