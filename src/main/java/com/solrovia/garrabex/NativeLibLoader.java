package com.solrovia.garrabex;

/**
 * Loads the native libraries used by the application.
 */
abstract class NativeLibLoader {

    /**
     * On Android, "curl" resolves to libcurl.so. If it is missing, UnsatisfiedLinkError is thrown.
     */
    static void loadNativeLibraries() {
        System.loadLibrary("curl");
    }
}
