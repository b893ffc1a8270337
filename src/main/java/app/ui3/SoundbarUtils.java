/*
 * Maps a speaker layout to a setup type, and a setup type to a setup image, an icon, a variant
 * number and a device count. It also formats distances and values for display and shows modal
 * dialogs. getSetupType is the entry point for layout-based lookups: the ForLayout methods turn
 * the layout's channels into a SetupType first and then reuse the type-based switch. No state is
 * shared apart from the static number format, so these methods can be called in any order.
 */
package app.ui3;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetFive;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.sdk.controller.SpeakerChannel;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;

import androidx.appcompat.app.AlertDialog;

import java.text.DecimalFormat;

import app.setup3.SetupState;
import app.setup3.SetupType;

/**
 * Every member is static, and being abstract the class is never instantiated directly.
 */
public abstract class SoundbarUtils {
    /**
     * The pattern keeps at most one fraction digit and drops a trailing zero, so 3.048 prints as
     * "3" and 1.524 as "1.5".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    /**
     * Each SetupType that getSetupType can return has a case in getSetupResId, so this path never
     * yields -1. The layout must be non-null, because hasChannel reads its channels.
     */
    public static int getSetupResIdForLayout(SpeakerLayout speakerLayout) {
        return SoundbarUtils.getSetupResId(SoundbarUtils.getSetupType(speakerLayout));
    }

    public static int getSetupResId(SetupType setupType) {
        // Switching on a null enum throws NullPointerException, so null is turned into the -1
        // sentinel before the switch.
        if (setupType == null) return -1;

        switch (setupType) {
            case SOUNDBAR_WITH_SUBWOOFER_SETUP:
                return ResourceIdsSetFive.soundbar_with_subwoofer;
            case SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP:
                return ResourceIdsSetFive.soundbar_with_two_subwoofers;
            case SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP:
                return ResourceIdsSetFive.soundbar_with_two_surrounds;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP:
            // The receiver setup uses the same image as the single-surround setup. The
            // receiver-plus-subwoofer cases below follow the same pairing.
            case SOUNDBAR_WITH_RECEIVER_SETUP:
                return ResourceIdsSetFive.soundbar_with_single_surround;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP:
                return ResourceIdsSetFive.soundbar_with_surrounds_and_subwoofer;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP:
                return ResourceIdsSetFive.soundbar_with_single_surround_and_subwoofer;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP:
                return ResourceIdsSetFive.soundbar_with_surrounds_and_two_subwoofers;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP:
                return ResourceIdsSetFive.soundbar_with_single_surround_and_two_subwoofers;
            case LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES:
                return ResourceIdsSetFive.legacy_soundbar_with_surrounds;
            case LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND:
                return ResourceIdsSetFive.legacy_soundbar_with_single_surround;
        }
        // Any setup type without a case falls through to the same -1 sentinel used for null.
        return -1;
    }

    // Distance in feet followed by its metric equivalent.
    public static String formatDistance(int feet, Resources resources) {
        // The value is converted to float before formatting. For feet = 10: 10 * 0.3048 = 3.048,
        // giving "10 <feet unit> / 3<meters unit>". There is no space before the meters unit.
        return feet + " " + resources.getString(StringResourceIds.feet_unit) + " / " + SoundbarUtils.decimalFormat.format((float) (feet * 0.3048)) + resources.getString(StringResourceIds.meters_unit);
    }

    /**
     * Unlike getSetupResId there is no null check here, so setupType must be non-null or the
     * switch throws. Unmatched types get the generic soundbar icon instead of a sentinel.
     */
    public static int getSetupIconResId(SetupType setupType) {
        switch (setupType) {
            case SOUNDBAR_WITH_SUBWOOFER_SETUP:
                return ResourceIds.ic_soundbar_with_subwoofer;
            case SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP:
                return ResourceIds.ic_soundbar_with_two_subwoofers;
            case SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP:
                return ResourceIds.ic_soundbar_with_two_surrounds;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP:
            case SOUNDBAR_WITH_RECEIVER_SETUP:
                return ResourceIds.ic_soundbar_with_single_surround;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP:
                return ResourceIds.ic_soundbar_with_surrounds_and_subwoofer;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP:
                return ResourceIds.ic_soundbar_with_single_surround_and_subwoofer;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP:
                return ResourceIds.ic_soundbar_with_surrounds_and_two_subwoofers;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP:
                return ResourceIds.ic_soundbar_with_single_surround_and_two_subwoofers;
            case LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES:
                return ResourceIds.ic_legacy_soundbar_with_surrounds;
            case LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND:
                return ResourceIds.ic_legacy_soundbar_with_single_surround;
            default:
                return ResourceIds.ic_soundbar;
        }
    }

    /**
     * Same layout-to-type step as getSetupResIdForLayout. The result is always a real icon id
     * because of the default branch.
     */
    public static int getSetupIconResIdForLayout(SpeakerLayout speakerLayout) {
        return SoundbarUtils.getSetupIconResId(SoundbarUtils.getSetupType(speakerLayout));
    }

    /**
     * The zero label is appended only when resources are given. formatValue(0, res) gives "0
     * (<label>)", formatValue(0, null) gives "0", and formatValue(7, res) gives "7".
     */
    public static String formatValue(int value, Resources resources) {
        if (value == 0 && resources != null) {
            return value + " (" + resources.getString(StringResourceIds.zero_value_label) + ")";
        }
        return "" + value;
    }

    /**
     * Returns -1 for the two legacy types. Otherwise it returns 0, 2, 5 or 6, depending on the
     * setup type and on which devices in setupState report themselves capable. setupType must be
     * non-null for the switch. setupState may be null, which every branch treats as not capable.
     */
    public static int getSetupVariant(SetupType setupType, SetupState setupState) {
        switch (setupType) {
            case LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND:
            case LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES:
                return -1;
            case SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP:
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP:
            case SOUNDBAR_WITH_RECEIVER_SETUP:
                // Of these three types only the two-surround type can return 2, and only when
                // isSurroundSetupCapable holds. The single-surround and receiver types always
                // return 0.
                if (setupType != SetupType.SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP || !SoundbarUtils.isSurroundSetupCapable(setupState)) {
                    return 0;
                }
                return 2;
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP:
                // For surround-plus-subwoofer types, a capable surround setup gives 2, and
                // anything else, including a null state, gives 5.
                if (!SoundbarUtils.isSurroundSetupCapable(setupState)) {
                    return 5;
                }
                return 2;
            case SOUNDBAR_WITH_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP:
                // Checked before calling isSubwooferCapable so that a missing state or soundbar
                // returns 5 instead of throwing.
                if (setupState == null || setupState.getSoundbar() == null) {
                    return 5;
                }
                if (!setupState.getSoundbar().isSubwooferCapable()) {
                    return 5;
                }
                return 6;
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP:
                // Single-surround and receiver setups with one or two subwoofers return 5 whatever
                // the state holds.
                return 5;
        }
        // Reached only by setup types that have no case above.
        return 0;
    }

    /**
     * The count rises by one for each extra device in the type. For example, soundbar with
     * subwoofer is 2, with two subwoofers is 3, and surrounds with two subwoofers is 5. setupType
     * must be non-null.
     */
    public static int getDeviceCount(SetupType setupType) {
        switch (setupType) {
            case LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND:
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP:
            case SOUNDBAR_WITH_RECEIVER_SETUP:
            case SOUNDBAR_WITH_SUBWOOFER_SETUP: {
                return 2;
            }
            case LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES:
            case SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP:
            case SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP:
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP: {
                return 3;
            }
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP:
            case SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP: {
                return 4;
            }
            case SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP: {
                return 5;
            }
        }
        // Types without a case give 0.
        return 0;
    }

    // Derives the setup type from the channels present in the layout.
    public static SetupType getSetupType(SpeakerLayout speakerLayout) {
        // The five channel flags are read once, and the branches below test them in order, so the
        // first match wins. Reordering the branches changes the result for layouts that satisfy
        // more than one condition.
        boolean hasRearLeft = hasChannel(speakerLayout, SpeakerChannel.REAR_LEFT);
        boolean hasRearRight = hasChannel(speakerLayout, SpeakerChannel.REAR_RIGHT);
        boolean hasSubwoofer = hasChannel(speakerLayout, SpeakerChannel.LOW_FREQUENCY_EFFECTS);
        boolean hasSecondSubwoofer = hasChannel(speakerLayout, SpeakerChannel.LOW_FREQUENCY_EFFECTS_2);
        boolean hasRearStereo = hasChannel(speakerLayout, SpeakerChannel.REAR_STEREO);
        // Subwoofer alone: no rear channel of any kind and no second subwoofer.
        if (hasSubwoofer && !(hasRearLeft || hasRearRight || hasRearStereo || hasSecondSubwoofer)) {
            return SetupType.SOUNDBAR_WITH_SUBWOOFER_SETUP;
        } else if (hasSubwoofer && !(hasRearLeft || hasRearRight || hasRearStereo)) {
            return SetupType.SOUNDBAR_WITH_TWO_SUBWOOFERS_SETUP;
        } else if (!hasSubwoofer && hasRearLeft && hasRearRight && !(hasRearStereo || hasSecondSubwoofer)) {
            if (speakerLayout.isLegacy()) {
                return SetupType.LEGACY_SOUNDBAR_WITH_SURROUND_DEVICES;
            }
            return SetupType.SOUNDBAR_WITH_TWO_SURROUND_DEVICES_SETUP;
        } else if (!hasSubwoofer && hasRearLeft && !(hasRearRight || hasRearStereo || hasSecondSubwoofer)) {
            if (speakerLayout.isLegacy()) {
                return SetupType.LEGACY_SOUNDBAR_WITH_RECEIVER_OR_SINGLE_SURROUND;
            }
            return SetupType.SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_SETUP;
        } else if (!(hasSubwoofer || hasRearLeft || hasRearRight || !hasRearStereo || hasSecondSubwoofer)) {
            return SetupType.SOUNDBAR_WITH_RECEIVER_SETUP;
        } else if (hasSubwoofer && hasRearLeft && hasRearRight && !(hasRearStereo || hasSecondSubwoofer)) {
            return SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP;
        } else if (hasSubwoofer && hasRearLeft && !(hasRearRight || hasRearStereo || hasSecondSubwoofer)) {
            return SetupType.SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_SUBWOOFER_SETUP;
        } else if (hasSubwoofer && !(hasRearLeft || hasRearRight) && hasRearStereo && !hasSecondSubwoofer) {
            return SetupType.SOUNDBAR_WITH_RECEIVER_AND_SUBWOOFER_SETUP;
        } else if (hasSubwoofer && hasRearLeft && hasRearRight && !hasRearStereo && hasSecondSubwoofer) {
            return SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_TWO_SUBWOOFERS_SETUP;
        } else if (hasSubwoofer && hasRearLeft && !hasRearRight && !hasRearStereo && hasSecondSubwoofer) {
            return SetupType.SOUNDBAR_WITH_SINGLE_SURROUND_DEVICE_AND_TWO_SUBWOOFER_SETUP;
        } else if (hasSubwoofer && !(hasRearLeft || hasRearRight) && hasRearStereo && hasSecondSubwoofer) {
            return SetupType.SOUNDBAR_WITH_RECEIVER_AND_TWO_SUBWOOFERS_SETUP;
        }
        // This fallback catches every unmatched combination. An empty layout fails every branch
        // (the rear-stereo branch needs hasRearStereo) and lands here. So do rear right alone, and
        // a second subwoofer without the first.
        return SetupType.SOUNDBAR_WITH_SURROUND_DEVICES_AND_SUBWOOFER_SETUP;
    }

    private static boolean hasChannel(SpeakerLayout speakerLayout, SpeakerChannel speakerChannel) {
        // The layout and its channel collection must be non-null. Membership uses the collection's
        // contains.
        return speakerLayout.getChannels().contains(speakerChannel);
    }

    public static boolean isSurroundSetupCapable(SetupState setupState) {
        // Returns true only if the state, both surrounds and the soundbar are non-null, both
        // surrounds report capable, and the soundbar reports surround-capable. Each null test
        // comes before the dereference that follows it, so short-circuiting prevents a
        // NullPointerException.
        return (setupState == null || setupState.getLeftSurround() == null || setupState.getRightSurround() == null || !setupState.getLeftSurround().isCapable() || !setupState.getRightSurround().isCapable() || setupState.getSoundbar() == null || !setupState.getSoundbar().isSurroundCapable()) ? false : true;
    }

    /**
     * Builds the dialog from a custom layout rather than the builder's own title and message. The
     * message parameter fills the title view, and sharedPrefsString fills the body.
     */
    public static void showCustomDialog(final Context context, String message, CharSequence sharedPrefsString, final int overrideSetupString, final DialogInterface.OnClickListener positiveListener, final int cancelButtonResId, final DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(context);
        // The inflater comes from the application context, while the builder itself uses the
        // context passed in.
        LayoutInflater layoutInflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent. The builder attaches the view through setView on the next
        // step.
        View view = layoutInflater.inflate(ResourceIdsSetOne.dialog_custom, null);
        alertDialogBuilder.setView(view);
        ((TextView) view.findViewById(ViewIds.dialog_title)).setText(message);
        ((ImageView) view.findViewById(ViewIds.dialog_icon)).setVisibility(View.GONE);
        ((TextView) view.findViewById(ViewIds.dialog_message)).setText(sharedPrefsString);
        // Back presses and touches outside do not dismiss the dialog, so it closes through a
        // button.
        alertDialogBuilder.setCancelable(false);
        // Consumes the search key so it does not act on the dialog.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface abstractDialog, int keyCode, KeyEvent event) {
                // Only the first press is consumed; repeats return false and pass on.
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        // The positive button is always added, with overrideSetupString used as a string resource
        // id. Only the negative button can be left out.
        alertDialogBuilder.setPositiveButton(overrideSetupString, positiveListener);
        // -1 means no negative button. Any other value is passed to the builder as a string
        // resource id.
        if (cancelButtonResId != -1) {
            alertDialogBuilder.setNegativeButton(cancelButtonResId, negativeListener);
        }
        alertDialogBuilder.create().show();
    }

    /**
     * Standard title and message dialog. -1 in either button id leaves that button out, and the
     * listener passed with it is then ignored.
     */
    public static void showDialog(final Context context, int titleResId, CharSequence message, int positiveButtonResId, DialogInterface.OnClickListener positiveListener, int negativeButtonResId, DialogInterface.OnClickListener negativeListener) {
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(context);
        alertDialogBuilder.setTitle(titleResId);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        // Same handling as in showCustomDialog: the first search key press is consumed and repeats
        // pass on.
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface abstractDialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        if (positiveButtonResId != -1) {
            alertDialogBuilder.setPositiveButton(positiveButtonResId, positiveListener);
        }
        if (negativeButtonResId != -1) {
            alertDialogBuilder.setNegativeButton(negativeButtonResId, negativeListener);
        }
        AlertDialog dialog = alertDialogBuilder.create();
        // The dialog is created and shown here. No reference is returned, so callers react only
        // through the listeners.
        dialog.show();
    }

    /**
     * Same as showDialog with a third, neutral button. Each of the three ids is checked against -1
     * on its own, so any subset of buttons can be shown.
     */
    public static void showThreeButtonDialog(final Context context, int titleResId, CharSequence message, int positiveButtonResId, DialogInterface.OnClickListener positiveListener, int negativeButtonResId, DialogInterface.OnClickListener negativeListener, int neutralButtonResId, DialogInterface.OnClickListener neutralListener) {
        final AlertDialog.Builder builder = DialogHelper.createDialogBuilder(context);
        builder.setTitle(titleResId);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface abstractDialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        if (positiveButtonResId != -1) {
            builder.setPositiveButton(positiveButtonResId, positiveListener);
        }
        if (negativeButtonResId != -1) {
            builder.setNegativeButton(negativeButtonResId, negativeListener);
        }
        if (neutralButtonResId != -1) {
            builder.setNeutralButton(neutralButtonResId, neutralListener);
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same as showDialog, except that title and message are plain strings rather than a title
     * resource id.
     */
    public static void showTitledDialog(final Context context, String title, String message, int positiveButtonResId, DialogInterface.OnClickListener positiveListener, int negativeButtonResId, DialogInterface.OnClickListener negativeListener) {
        final AlertDialog.Builder alertDialogBuilder = DialogHelper.createDialogBuilder(context);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface abstractDialog, int keyCode, KeyEvent event) {
                return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
            }
        });
        if (positiveButtonResId != -1) {
            alertDialogBuilder.setPositiveButton(positiveButtonResId, positiveListener);
        }
        if (negativeButtonResId != -1) {
            alertDialogBuilder.setNegativeButton(negativeButtonResId, negativeListener);
        }
        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    public static void showToast(Context context, String text) {
        // Shown for the long toast duration. Toast.makeText needs a thread with a Looper, normally
        // the main thread.
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

}
