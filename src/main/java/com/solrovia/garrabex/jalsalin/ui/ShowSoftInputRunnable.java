/*
 * Runs later on the UI thread and shows the soft keyboard for the listener's field through the
 * listener's InputMethodManager.
 */
package com.solrovia.garrabex.jalsalin.ui;

import android.view.inputmethod.InputMethodManager;

class ShowSoftInputRunnable implements Runnable {

    final SoftInputFocusListener listener;

    ShowSoftInputRunnable(SoftInputFocusListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.manager.showSoftInput(listener.zipInput,InputMethodManager.SHOW_IMPLICIT);
    }
}
