/*
 * Shows a title-less, cancelable upgrade dialog whose two buttons either close it or open a fixed
 * web page. The one Dialog field holds the latest dialog: show() replaces it, and dismiss2 and
 * isShowing act on it.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ViewIds;

public class PremiumDialog {
    private Dialog dialog;

    /**
     * The clicked view is passed in but not read; a null activity skips opening the page.
     */
    private static void openPremiumPage(Activity activity, View view) {
        if (activity != null) {
            ApplicationSingleton.openUri(activity, Uri.parse("https://www.spotify.com/us/premium/"));
        }
    }

    /**
     * Call only after show(); before that the field is null.
     */
    public void dismiss2() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void show(final Activity activity) {
        // Each show() dismisses any earlier dialog, then builds a new Dialog in its place.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new Dialog(activity);
        // Captured so the cancel button closes the dialog this call built, even if a later show()
        // replaces the field.
        final Dialog shownDialog = dialog;
        // Android requires this before setContentView, so the order of these two calls matters.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(ResourceIdsSetOne.premiumDialogLayout);
        TextView cancelTV = (TextView) dialog.findViewById(ViewIds.premiumDialogCancel);
        TextView premiumTV = (TextView) dialog.findViewById(ViewIds.premiumDialogUpgrade);

        cancelTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shownDialog.dismiss();
            }
        });

        // activity is captured from this show() call, so the page opens from that activity.
        premiumTV.setOnClickListener(view -> openPremiumPage(activity, view));
        dialog.show();
    }
}
