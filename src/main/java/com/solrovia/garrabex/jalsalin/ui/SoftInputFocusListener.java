/*
 * Focus listener that posts a ShowSoftInputRunnable to its field, so the keyboard is requested on
 * a later pass of the UI thread's message queue.
 */
package com.solrovia.garrabex.jalsalin.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

class SoftInputFocusListener implements View.OnFocusChangeListener {

    final EditText zipInput;
    final InputMethodManager manager;
    final JalsaLinAlertDialogFragment fragment;

    SoftInputFocusListener(JalsaLinAlertDialogFragment fragment, EditText zipInput, InputMethodManager manager) {
        this.fragment = fragment;
        this.zipInput = zipInput;
        this.manager = manager;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // hasFocus is not checked, so focus loss also posts the request.
        zipInput.post(new ShowSoftInputRunnable(this));
    }
}
