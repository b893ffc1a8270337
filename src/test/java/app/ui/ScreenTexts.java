package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * What a screen shows as text: the texts of the shown text views under a fragment's view.
 */
public final class ScreenTexts {

    private ScreenTexts() {
    }

    /** The texts of the fragment's shown text views, in layout order (empty without a view). */
    public static List<String> of(Fragment fragment) {
        List<String> texts = new ArrayList<>();
        collect(fragment == null ? null : fragment.getView(), texts);
        return texts;
    }

    /** True when one of the fragment's shown text views says exactly this. */
    public static boolean shows(Fragment fragment, String text) {
        return of(fragment).contains(text);
    }

    private static void collect(View view, List<String> texts) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(String.valueOf(((TextView) view).getText()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
