/*
 * Three hooks receiving text before, during and after an edit.
 */
package garrabex.setup;

import android.text.Editable;

public interface TextWatcherCallback {
    void beforeTextChanged(CharSequence s);
    void afterTextChanged(Editable s);
    void onTextChanged(CharSequence s);
}
