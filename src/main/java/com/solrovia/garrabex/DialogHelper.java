package com.solrovia.garrabex;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solrovia.garrabex.sdk.controller.Brand;

/**
 * A general Dialog Builder helper intended to be used by any and all dialogs created.
 * Applies the attributes needed for brand customization.
 */
public abstract class DialogHelper {

    /**
     * Improves UX by applying line spacing to all TextViews, if necessary for brand
     *
     * @param view the view to apply this change to
     */
    public static void applyLineSpacing(Context context, View view) {
        // This brand list must match the one in createDialogBuilder. The listed brands get neither
        // the dialog theme nor the extra line spacing.
        if (BrandConstants.brand != Brand.DISH
                && BrandConstants.brand != Brand.KLIPSCH
                && BrandConstants.brand != Brand.INTEGRA
                && BrandConstants.brand != Brand.ONKYO
                && BrandConstants.brand != Brand.PIONEER) {

            // The dimension is read again at every level of the recursion.
            float defaultLineSpacing = context.getResources().getDimension(ProtocolListener.lineSpacing);

            // Recurses through every child. Each TextView gets the dimension as extra spacing,
            // with a multiplier of 1.
            if (view instanceof ViewGroup) {

                ViewGroup vg = (ViewGroup) view;
                for (int i=0; i<vg.getChildCount(); i++) {
                    applyLineSpacing(context, vg.getChildAt(i));
                }

            } else if (view instanceof TextView) {
                ((TextView) view).setLineSpacing(defaultLineSpacing, 1);
            }
        }
    }

    /**
     * Creates a new AlertDialog.Builder from the specified Context
     *
     * @param context the Context to create this AlertDialog.Builder
     *
     * @return an AlertDialog.Builder using the brand's dialog theme where applicable
     */
    public static AlertDialog.Builder createDialogBuilder(Context context) {

        AlertDialog.Builder alertDialogBuilder;
        if(BrandConstants.brand != Brand.DISH
                && BrandConstants.brand != Brand.KLIPSCH
                && BrandConstants.brand != Brand.INTEGRA
                && BrandConstants.brand != Brand.ONKYO
                && BrandConstants.brand != Brand.PIONEER) {
            // Non-excluded brands use the themed constructor. The excluded brands get the default
            // theme.
            alertDialogBuilder = new AlertDialog.Builder(context, ConnectionListener.dialogTheme);
        } else {
            alertDialogBuilder = new AlertDialog.Builder(context);
        }

        return alertDialogBuilder;
    }

    /**
     * Creates a new AlertDialog.Builder from the specified Context
     *
     * @param context the Context to create this AlertDialog.Builder
     * @param styleId the style to use, or 0 for the default brand style
     *
     * @return an AlertDialog.Builder whose dialog applies line spacing when shown
     */
    public static AlertDialog.Builder createDialog(Context context, int styleId) {
        AlertDialog.Builder builder;

        // A styleId of 0 selects the brand default. Any other value is used as given, even for
        // excluded brands.
        if (styleId == 0) {
            builder  = createDialogBuilder(context);
        } else {
            builder = new AlertDialog.Builder(context, styleId) {
                @Override
                public AlertDialog create() {
                    // set OnShowListener to apply line spacing once the dialog is shown
                    AlertDialog dialog = super.create();
                    dialog.setOnShowListener(di -> onDialogShown(dialog, context, di));
                    return dialog;
                }
            };
        }

        return builder;
    }

    private static void onDialogShown(AlertDialog dialog, Context context, DialogInterface di) {
        // Runs from the show listener, after the dialog window exists.
        View decorView = dialog.getWindow().getDecorView();
        if (decorView != null) {
            applyLineSpacing(context, decorView);
        }
    }
}
