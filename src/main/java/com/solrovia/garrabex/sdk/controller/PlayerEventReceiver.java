/*
 * Abstract Android broadcast receiver; concrete subclasses must implement onReceive.
 */
package com.solrovia.garrabex.sdk.controller;

import android.content.BroadcastReceiver;

abstract class PlayerEventReceiver extends BroadcastReceiver {

}
