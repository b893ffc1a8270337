package com.solrovia.garrabex.sdk.controller;

import android.content.BroadcastReceiver;

/**
 * Abstract base class for internal broadcast receivers used by the controller.
 */
abstract class ReceiverBase extends BroadcastReceiver {

}
