/*
 * Runs an action on a weakly held object only if it has not been cleared.
 */
package com.solrovia.garrabex.sdk.controller;

import java.lang.ref.WeakReference;

public abstract class WeakReferenceHelper {
    public static void invokeIfAlive(WeakReference ref, androidx.core.util.Consumer action) {
        // Reading get() once into a local keeps the object reachable for the whole call.
        Object object = ref.get();
        if (object != null) {
            action.accept(object);
        }
    }
}
