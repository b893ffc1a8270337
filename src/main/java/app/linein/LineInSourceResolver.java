/*
 * Chooses the drawable id for the current line-in source. TV audio mode maps straight to the TV
 * icon. Any other mode first refreshes nineteen localized labels into shared static fields through
 * loadSourceLabels. It then tests the group's selected name against those labels by substring in a
 * fixed order, returning the first match or a default icon. The grayscale flag picks the matching
 * grayscale drawable on every path, and -1 comes back only when the selected name is null.
 */
package app.linein;

import android.content.Context;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.linein.LineInModeEnum;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

public abstract class LineInSourceResolver
{

    /**
     * Localized source label 1. It and sourceLabel2 through sourceLabel19 are public statics that
     * this class writes only in loadSourceLabels and reads in the substring checks of
     * getSourceIconId, so all of them stay null until the first load.
     */
    public static String sourceLabel1;

    public static String sourceLabel2;

    public static String sourceLabel3;

    public static String sourceLabel4;

    public static String sourceLabel5;

    public static String sourceLabel6;

    public static String sourceLabel7;

    public static String sourceLabel8;

    public static String sourceLabel9;

    public static String sourceLabel10;

    public static String sourceLabel11;

    public static String sourceLabel12;

    public static String sourceLabel13;

    public static String sourceLabel14;

    public static String sourceLabel15;

    public static String sourceLabel16;

    public static String sourceLabel17;

    public static String sourceLabel18;

    public static String sourceLabel19;

    /**
     * Returns a drawable resource id from ResourceIds. Context and selectedGroup are read only
     * when lineInMode is not LINE_IN_MODE_TV_AUDIO, so in that mode either may be null; in every
     * other mode a null selectedGroup throws NullPointerException.
     */
    public static int getSourceIconId(Context context, DeviceGroup selectedGroup, boolean grayrscale, LineInModeEnum lineInMode)
    {
        // Sentinel result; it survives only on the non-TV path when getSelectedName returns null,
        // because every other path assigns an icon.
        int iconId = -1;
        // The mode is checked first, so TV audio gets the TV icon even when the selected name
        // would match a line-in label.
        if (lineInMode == LineInModeEnum.LINE_IN_MODE_TV_AUDIO)
        {
            if (!grayrscale)
            {
                iconId = ResourceIds.tvAudioIcon;
            }
            else
            {
                iconId = ResourceIds.tvAudioIconGrayscale;
            }
        }

        else
        {
            // Labels are reloaded on each non-TV call, so the current locale's strings are used.
            // This must run before the contains checks, because String.contains throws
            // NullPointerException on a null argument and the static fields are null until loaded.
            loadSourceLabels(context);

            String selectedName = selectedGroup.getSelectedName();
            if (selectedName != null)
            {
                // Colour branch. The grayscale branch below repeats the same label order, so any
                // change to the order or to the label set must be made in both branches.
                if (!grayrscale)
                {
                    // The first match wins and matching is by substring, so the order matters. For
                    // example, a name containing both sourceLabel13 and sourceLabel2 gets
                    // lineInIcon13 because label 13 is tested first; moving label 2 ahead would
                    // change that result. The order is 1, 13, 2, 10, 12, 15, then 3 to 9, 11, 14
                    // and 16 to 19.
                    if (selectedName.contains(sourceLabel1))
                    {
                        iconId = ResourceIds.lineInIcon1;
                    }
                    else if (selectedName.contains(sourceLabel13))
                    {
                        iconId = ResourceIds.lineInIcon13;
                    }
                    else if (selectedName.contains(sourceLabel2))
                    {
                        iconId = ResourceIds.lineInIcon2;
                    }
                    else if (selectedName.contains(sourceLabel10))
                    {
                        iconId = ResourceIds.lineInIcon10;
                    }
                    else if (selectedName.contains(sourceLabel12))
                    {
                        iconId = ResourceIds.lineInIcon12;
                    }
                    else if (selectedName.contains(sourceLabel15))
                    {
                        iconId = ResourceIds.lineInIcon15;
                    }
                    else if (selectedName.contains(sourceLabel3))
                    {
                        iconId = ResourceIds.lineInIcon3;
                    }
                    else if (selectedName.contains(sourceLabel4))
                    {
                        iconId = ResourceIds.lineInIcon4;
                    }
                    else if (selectedName.contains(sourceLabel5))
                    {
                        iconId = ResourceIds.lineInIcon5;
                    }
                    else if (selectedName.contains(sourceLabel6))
                    {
                        iconId = ResourceIds.lineInIcon6;
                    }
                    else if (selectedName.contains(sourceLabel7))
                    {
                        iconId = ResourceIds.lineInIcon7;
                    }
                    else if (selectedName.contains(sourceLabel8))
                    {
                        iconId = ResourceIds.lineInIcon8;
                    }
                    else if (selectedName.contains(sourceLabel9))
                    {
                        iconId = ResourceIds.lineInIcon9;
                    }
                    else if (selectedName.contains(sourceLabel11))
                    {
                        iconId = ResourceIds.lineInIcon11;
                    }
                    else if (selectedName.contains(sourceLabel14))
                    {
                        iconId = ResourceIds.lineInIcon14;
                    }
                    else if (selectedName.contains(sourceLabel16))
                    {
                        iconId = ResourceIds.lineInIcon16;
                    }
                    else if (selectedName.contains(sourceLabel17))
                    {
                        iconId = ResourceIds.lineInIcon17;
                    }
                    else if (selectedName.contains(sourceLabel18))
                    {
                        iconId = ResourceIds.lineInIcon18;
                    }
                    else if (selectedName.contains(sourceLabel19))
                    {
                        iconId = ResourceIds.lineInIcon19;
                    }
                    else
                    {
                        // Reached when the selected name contains none of the nineteen labels, so
                        // an unrecognized source still gets a generic icon instead of -1.
                        iconId = ResourceIds.lineInIconDefault;
                    }

                }
                else
                {
                    // Grayscale branch, with the same order and the same first-match rule as the
                    // colour branch; each label maps to its Grayscale drawable.
                    if (selectedName.contains(sourceLabel1))
                    {
                        iconId = ResourceIds.lineInIcon1Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel13))
                    {
                        iconId = ResourceIds.lineInIcon13Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel2))
                    {
                        iconId = ResourceIds.lineInIcon2Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel10))
                    {
                        iconId = ResourceIds.lineInIcon10Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel12))
                    {
                        iconId = ResourceIds.lineInIcon12Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel15))
                    {
                        iconId = ResourceIds.lineInIcon15Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel3))
                    {
                        iconId = ResourceIds.lineInIcon3Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel4))
                    {
                        iconId = ResourceIds.lineInIcon4Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel5))
                    {
                        iconId = ResourceIds.lineInIcon5Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel6))
                    {
                        iconId = ResourceIds.lineInIcon6Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel7))
                    {
                        iconId = ResourceIds.lineInIcon7Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel8))
                    {
                        iconId = ResourceIds.lineInIcon8Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel9))
                    {
                        iconId = ResourceIds.lineInIcon9Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel11))
                    {
                        iconId = ResourceIds.lineInIcon11Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel14))
                    {
                        iconId = ResourceIds.lineInIcon14Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel16))
                    {
                        iconId = ResourceIds.lineInIcon16Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel17))
                    {
                        iconId = ResourceIds.lineInIcon17Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel18))
                    {
                        iconId = ResourceIds.lineInIcon18Grayscale;
                    }
                    else if (selectedName.contains(sourceLabel19))
                    {
                        iconId = ResourceIds.lineInIcon19Grayscale;
                    }
                    else
                    {
                        // Grayscale fallback for a name that contains no known label.
                        iconId = ResourceIds.lineInIconDefaultGrayscale;
                    }

                }
            }
        }

        // Single exit point. The value is a TV icon, a numbered or default line-in icon, or -1 as
        // described above.
        return iconId;
    }

    /**
     * Overwrites all nineteen shared label fields with strings resolved through the given context.
     * getSourceIconId calls it on every non-TV lookup, and other code can call it directly to fill
     * the fields before reading them.
     */
    public static void loadSourceLabels(Context context)
    {
        sourceLabel1 = context.getString(StringResourceIds.lineInSourceLabel1);

        sourceLabel2 = context.getString(StringResourceIds.lineInSourceLabel2);

        sourceLabel3 = context.getString(StringResourceIds.lineInSourceLabel3);

        sourceLabel4 = context.getString(StringResourceIds.lineInSourceLabel4);

        sourceLabel5 = context.getString(StringResourceIds.lineInSourceLabel5);

        sourceLabel6 = context.getString(StringResourceIds.lineInSourceLabel6);

        sourceLabel7 = context.getString(StringResourceIds.lineInSourceLabel7);

        sourceLabel8 = context.getString(StringResourceIds.lineInSourceLabel8);

        sourceLabel9 = context.getString(StringResourceIds.lineInSourceLabel9);

        sourceLabel10 = context.getString(StringResourceIds.lineInSourceLabel10);

        sourceLabel11 = context.getString(StringResourceIds.lineInSourceLabel11);

        sourceLabel12 = context.getString(StringResourceIds.lineInSourceLabel12);

        sourceLabel13 = context.getString(StringResourceIds.lineInSourceLabel13);

        sourceLabel14 = context.getString(StringResourceIds.lineInSourceLabel14);

        sourceLabel15 = context.getString(StringResourceIds.lineInSourceLabel15);

        sourceLabel16 = context.getString(StringResourceIds.lineInSourceLabel16);

        sourceLabel17 = context.getString(StringResourceIds.lineInSourceLabel17);

        sourceLabel18 = context.getString(StringResourceIds.lineInSourceLabel18);

        sourceLabel19 = context.getString(StringResourceIds.lineInSourceLabel19);
    }

}
