package com.google.firebase.tracing;

import android.os.Trace;

/**
 * Stand-in for Firebase's FirebaseTrace (firebase-common, no Maven Central artifact): opens and
 * closes a named section of the system trace.
 */
public final class FirebaseTrace {

    private FirebaseTrace() {
    }

    public static void pushTrace(String name) {
        Trace.beginSection(name);
    }

    public static void popTrace() {
        Trace.endSection();
    }
}
