/*
 * Callback that receives a message as a name and value pair of strings.
 */
package com.solrovia.garrabex.sdk.controller;

public interface CommandRequest {
    void onMessage(String name, String value);
}
