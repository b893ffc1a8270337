/*
 * Static notify helpers taking a TextWatcherCallback and text; each body is empty, so none calls
 * the callback.
 */
package garrabex.setup;

import android.text.Editable;

public abstract class TextWatcherUtils {

    public static void notifyBeforeTextChanged(TextWatcherCallback textWatcherCallback, CharSequence s) {
    }

    public static void notifyTextChanged(TextWatcherCallback textWatcherCallback, CharSequence s) {
    }

    public static void notifyAfterTextChanged(TextWatcherCallback textWatcherCallback, Editable s) {
    }
}
