/*
 * Shared static helpers for the speaker-setup screens. Lookup tables filled once at class load map
 * each SpeakerType to a label string id and an icon id, and a mutable table of channel defaults
 * backs getLevelLimit. Static fields hold setup progress for the whole process: the master layout,
 * a SetupState and a pending device id, written through public setters and read through
 * package-level getters. The other methods check counts and levels, format distances, split
 * '$'-separated strings, and build tinted layered drawables that can crossfade from the untinted
 * image.
 */
package app.renvoro;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.update.UpdateManager;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class SpeakerHelper {

    /**
     * Progress of a surround-setup flow, held in setupState, which starts at IDLE_STATE.
     */
    public enum SetupState {
        IDLE_STATE,
        PAIRING_IN_PROGRESS_STATE,
        REAR_CHANNEL_DELETE_IN_PROGRESS_STATE,
        REAR_CHANNEL_DELETE_COMPLETE_STATE;
    }

    /**
     * SpeakerDialogFragment.showDialogFor builds only some of these kinds and shows nothing for
     * the rest.
     */
    public enum DialogType {
        NO_MASTER_SPEAKER_FOUND_DIALOG,
        ADDITIONAL_SPEAKER_SINGLE_REAR_NEEDED_DIALOG,
        ADDITIONAL_SPEAKER_TWO_REAR_NEEDED_DIALOG,
        ADDITIONAL_SPEAKERS_TWO_REAR_NEEDED_DIALOG,
        BREAK_STEREO_PAIR_DIALOG,
        DELETE_SETUP_DIALOG,
        MCU_UPDATE_DIALOG,
        MANDATORY_CAPRICA_UPDATE_DIALOG,
        LEAVE_SETUP_DIALOG,
        SOURCE_SWITCH_WARNING_DIALOG,
        MASTER_CONNECTED_24_WARNING_DIALOG,
        DELETE_SURROUND_SETUP_FOR_UPDATE,

        ANDROID_TV_MULTI_CHANNEL_NOT_SELECT_AS_FRONT_DIALOG,
        ANDROID_TV_MULTI_CHANNEL_NOT_EDIT_DIALOG;
    }

    /**
     * One optional decimal, rounded up by the static block, so 3.048 prints as 3.1 and 3.0 prints
     * as 3.
     */
    private static final DecimalFormat distanceFormat = new DecimalFormat("#.#");
    private static SpeakerLayout masterDevice = null;
    private static SetupState setupState = SetupState.IDLE_STATE;
    /**
     * -1 until setPendingDeviceId stores an id.
     */
    private static int pendingDeviceId = -1;
    /**
     * Raw maps whose values are Integer resource ids; the getters cast and unbox them. Every
     * SpeakerType constant is put into both type maps, while channelDefaults is filled only
     * through setChannelDefault.
     */
    private static Map speakerTypeStringIds = new HashMap();
    private static Map speakerTypeIconIds = new HashMap();
    private static Map channelDefaults = new HashMap();

    static {
        distanceFormat.setRoundingMode(RoundingMode.CEILING);

        speakerTypeStringIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, StringResourceIds.frontSpeaker);
        speakerTypeStringIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, StringResourceIds.surroundLeftSpeaker);
        speakerTypeStringIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, StringResourceIds.surroundRightSpeaker);
        speakerTypeStringIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, StringResourceIds.surroundStereoSpeaker);

        speakerTypeIconIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, ResourceIds.frontSpeakerIcon);
        speakerTypeIconIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, ResourceIds.surroundLeftIcon);
        speakerTypeIconIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, ResourceIds.surroundRightIcon);
        speakerTypeIconIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, ResourceIds.surroundStereoIcon);
    }

    /**
     * Both conditions must hold: the controller reports the group as standalone, and the group's
     * device type is SPEAKER.
     */
    public static boolean isStandaloneSpeaker(DeviceGroup deviceGroup, GarraBexController controller) {
        return controller.isStandalone(deviceGroup) && DeviceRole.SPEAKER == deviceGroup.getDeviceType();
    }

    /**
     * Label string id for the type; every constant has an entry.
     */
    public static int getSpeakerTypeStringId(SpeakerType type) {
        return (Integer)speakerTypeStringIds.get(type);
    }

    static int getPendingDeviceId() {
        return pendingDeviceId;
    }

    static SpeakerLayout getMasterDevice() {
        return masterDevice;
    }

    static SetupState getSetupState() {
        return setupState;
    }

    /**
     * StringTokenizer skips empty tokens, so "a$$b$" gives [a, b] and an empty string gives an
     * empty list.
     */
    public static List splitTokens(String tokens) {
        List result = new ArrayList();

        for(StringTokenizer tokenizer = new StringTokenizer(tokens, "$"); tokenizer.hasMoreTokens(); ) {
            result.add(tokenizer.nextToken());
        }

        return result;
    }

    /**
     * Takes feet. For 10, the meters are 10 * 0.3048 = 3.048, rounded up to 3.1. The result is the
     * feet value, a space, the feet unit, then the meter figure and meter unit in parentheses with
     * no space between them.
     */
    public static String formatDistance(int distance, Resources resources) {
        float dist;
        String d;
        String s = "";

        s += distance + " " + resources.getString(StringResourceIds.feetUnit) + " (";
        // feet to meters
        dist = (float) (distance * 0.3048);
        d = distanceFormat.format(dist);
        s += d + resources.getString(StringResourceIds.meterUnit);
        s += ")";

        return s;
    }

    public static LayerDrawable createLayerDrawable(Context context, int backgroundDrawable, int foregroundDrawable, int iconDrawable, boolean showTransition) {
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's icon tint attribute; its resourceId is then used as a color
        // resource by ContextCompat.getColor.
        context.getTheme().resolveAttribute(AttrIds2.iconTintColor, typedValue, true);
        return buildLayerDrawable(context, backgroundDrawable, foregroundDrawable, iconDrawable, typedValue.resourceId, showTransition);
    }

    private static LayerDrawable buildLayerDrawable(
            Context context,
            int backgroundDrawable,
            int foregroundDrawable,
            int iconDrawable,
            int theThemeID,
            boolean showTransition) {
        int color = ContextCompat.getColor(context, theThemeID);
        // Three layers when an icon id is given, two when iconDrawable is -1. Layer 0 is the
        // background, layer 1 the tinted foreground, layer 2 the icon.
        int drawableId = iconDrawable != -1 ? 3 : 2;
        Drawable[] drawables = new Drawable[drawableId];

        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable fgDrawable = ContextCompat.getDrawable(context, foregroundDrawable).mutate();
        fgDrawable = DrawableCompat.wrap(fgDrawable);
        DrawableCompat.setTint(fgDrawable, color);

        // With a transition, layer 1 is a TransitionDrawable from a fresh untinted copy to the
        // tinted one; the crossfade runs only once the caller starts it.
        if (showTransition) {
            drawables[1] = createTransitionPair(context, foregroundDrawable, fgDrawable);
        } else {
            drawables[1] = fgDrawable;
        }

        drawables[0] = ContextCompat.getDrawable(context, backgroundDrawable);
        if (iconDrawable != -1) {
            Drawable icDrawable = ContextCompat.getDrawable(context, iconDrawable);
            drawables[2] = icDrawable;
        }

        return new LayerDrawable(drawables);
    }

    private static TransitionDrawable buildTransitionDrawable(
            Context context,
            int foregroundDrawable,
            int theThemeID) {
        int color = ContextCompat.getColor(context, theThemeID);
        Drawable fgDrawable = ContextCompat.getDrawable(context, foregroundDrawable).mutate();
        fgDrawable = DrawableCompat.wrap(fgDrawable);
        DrawableCompat.setTint(fgDrawable, color);
        return createTransitionPair(context, foregroundDrawable, fgDrawable);
    }

    public static LayerDrawable createSimpleLayerDrawable(Context context, int backgroundDrawable, int foregroundDrawable, boolean showTransition) {
        return createLayerDrawable(context, backgroundDrawable, foregroundDrawable, -1, showTransition);
    }

    /**
     * Layer 0 is loaded fresh from the resource and left untinted, and layer 1 is the tinted
     * drawable, so the transition fades from plain to tinted.
     */
    private static TransitionDrawable createTransitionPair(Context context, int referenceDrawable, Drawable coloredDrawable) {
        Drawable[] drawables = new Drawable[2];
        drawables[0] = ContextCompat.getDrawable(context, referenceDrawable);
        drawables[1] = coloredDrawable;
        return new TransitionDrawable(drawables);
    }

    /**
     * Returns the level stored by setChannelDefault; a key never stored gives 25.
     */
    public static int getLevelLimit(String key) {
        Integer r = (Integer) channelDefaults.get(key);
        if (r != null) {
            return (r).intValue();
        }
        return 25;
    }

    /**
     * Only SpeakerLayout groups count as master; null also gives false.
     */
    public static boolean isMasterController(DeviceGroup deviceGroup) {
        return deviceGroup instanceof SpeakerLayout;
    }

    /**
     * A speaker that is offline, or held by another phone or zone, can't join a surround setup.
     */
    public static boolean isDeviceUnavailable(DeviceGroup deviceGroup, GarraBexController controller) {
        return !controller.hasOnlineDevice(deviceGroup) || controller.isDeviceBusy(deviceGroup);
    }

    /**
     * True while any speaker layout on the network has rear channels (a surround setup).
     */
    public static boolean hasRearSpeakers() {
        // Each setup is cast to SpeakerLayout; an empty setup list returns false.
        for (Object layout : GarraBexController.getInstance().getSetups()) {
            if (!((SpeakerLayout) layout).getRearChannels().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive range: 2 and 20 pass, 1 and 21 fail.
     */
    public static boolean isValidSpeakerCount(int speakerCount) {
        return speakerCount >= 2 && speakerCount <= 20;
    }

    /**
     * Plain decimal text, e.g. -5 gives "-5".
     */
    public static String intToString(int number) {
        return number + "";
    }

    public static int getSpeakerTypeIconId(SpeakerType type) {
        return (Integer)speakerTypeIconIds.get(type);
    }

    public static void setPendingDeviceId(int id) {
        pendingDeviceId = id;
    }

    public static void setMasterDevice(SpeakerLayout m) {
        masterDevice = m;
    }

    public static void setSetupState(SetupState ss) {
        setupState = ss;
    }

    /**
     * The front type accepts 0 to 100 or exactly 255; the three surround types accept -10 to 10.
     * For example, 255 is valid for the front but not for a surround, and -3 is the reverse.
     */
    public static boolean isValidLevel(int level, SpeakerType st) {
        boolean valid = false;
        switch (st) {
            case SPEAKER_TYPE_FRONT_DEVICE:
                valid = level >= 0 && level <= 100;
                if ((level >= 0) && (level <= 100)) {
                } else {
                    // 255 is also accepted for the front device
                    if (level == 255) {
                        valid = true;
                    } else {
                        valid = false;
                    }
                }
                break;
            case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
            case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                valid = level >= -10 && level <= 10;
                if ((level >= -10) && (level <= 10)) {
                    return true;
                } else {
                    return false;
                }
        }
        return valid;
    }

    /**
     * Same theme tint lookup as createLayerDrawable, but it returns only the untinted-to-tinted
     * transition for one resource.
     */
    public static TransitionDrawable createTransitionDrawable(Context context, int resourceId) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(AttrIds2.iconTintColor, typedValue, true);
        return buildTransitionDrawable(context, resourceId, typedValue.resourceId);
    }

    /**
     * Overwrites any earlier value for the same channel; getLevelLimit reads it back.
     */
    public static void setChannelDefault(String channel, int value) {
        channelDefaults.put(channel, Integer.valueOf(value));
    }

    /**
     * Reports UpdateManager's running-update flag.
     */
    public static boolean isSoftwareUpdating() {
        return UpdateManager.getInstance().isUpdateRunning();
    }

}
