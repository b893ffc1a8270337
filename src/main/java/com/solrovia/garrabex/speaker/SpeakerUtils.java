/*
 * Its single static method has an empty body, so a call does nothing.
 */
package com.solrovia.garrabex.speaker;

public abstract class SpeakerUtils {

    public static void handleRequest(SpeakerDeviceList.SheetListener onSpeakerSelectedListener) {
    }

}
