package com.solrovia.garrabex.sdk.controller;

abstract class NativeLibraryLoader {

    /**
     * Helper method that sequentially loads the native libraries
     */
    static void loadNativeLibraries(){
        System.gc();
        // The libraries load in this fixed order. System.loadLibrary throws UnsatisfiedLinkError
        // if one cannot be found.
        System.loadLibrary("phcrypto");
        System.loadLibrary("phssl");
        System.loadLibrary("xml2");
        System.loadLibrary("phsslsocket");
    }

}
