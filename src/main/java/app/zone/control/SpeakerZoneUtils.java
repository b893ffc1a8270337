package app.zone.control;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;

import app.update.state.UpdateAvailability;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.AudioQuality;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Helpers for speakers and zones shared by the speaker screens.
 */
public final class SpeakerZoneUtils {

    private static final int[] PALETTE = {
            0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFFE53935, 0xFF00ACC1, 0xFFFDD835, 0xFF6D4C41
    };
    private static final List<Integer> iconColors = new ArrayList<>();

    private SpeakerZoneUtils() {
    }

    /** Critical listening: the zone plays at the highest quality, without processing. */
    /** Whether the zone's speakers can play at least one source of the entry's service. */
    public static boolean isZoneAvailable(ZoneMenuEntry entry, ZoneId zone) {
        DeviceGroup primary = GarraBexController.getInstance().getPrimaryDevice(zone);
        for (MediaSource source : MediaSource.values()) {
            if (entry.getServiceType().plays(source) && PlayerFacade.getInstance().isSourceSupported(primary, source, zone)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isNullOrEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean isCriticalListeningZone(ZoneId zone) {
        return zone != null && PlayerFacade.getInstance().getMode(zone) == AudioQuality.MAX;
    }

    public static boolean isCriticalListeningEnabled(ZoneId zone) {
        return isCriticalListeningZone(zone) && GarraBexController.getInstance().isZonePaired(zone);
    }

    public static boolean isDeviceActive(DeviceGroup device) {
        return device != null && device.hasAnyActiveFlag();
    }

    public static boolean isDeviceGrouped(DeviceGroup device) {
        return device != null && device.isGrouped();
    }

    /** True when a source is plugged into the speaker itself (aux or Bluetooth input). */
    public static boolean isSpeakerConnected(DeviceGroup device) {
        return device != null && device.isRestrictedDevice();
    }

    public static UpdateAvailability getUpdateInfo(DeviceGroup device) {
        if (device == null || device.getCompatibilityState() == null) {
            return UpdateAvailability.NO_UPDATE;
        }
        switch (device.getCompatibilityState()) {
            case INCOMPATIBLE_DEVICE_NEEDS_UPDATE:
                return UpdateAvailability.MANDATORY_UPDATE;
            case INCOMPATIBLE_SDK_NEEDS_UPDATE:
                return UpdateAvailability.UPDATE;
            case INCOMPATIBLE_DEVICE_NO_LONGER_SUPPORTED:
                return UpdateAvailability.NO_LONGER_SUPPORTED;
            default:
                return UpdateAvailability.NO_UPDATE;
        }
    }

    /** True when the speaker cannot play until its firmware is updated. */
    public static boolean needsUpdate(DeviceGroup device) {
        UpdateAvailability info = getUpdateInfo(device);
        return info == UpdateAvailability.MANDATORY_UPDATE || info == UpdateAvailability.NO_LONGER_SUPPORTED;
    }

    /** True when the speaker has an update it can take. */
    public static boolean needsMcuUpdate(DeviceGroup device) {
        return getUpdateInfo(device) == UpdateAvailability.UPDATE;
    }

    public static boolean isPrimarySpeaker(DeviceGroup device, ZoneId zone) {
        return device != null && device.equals(GarraBexController.getInstance().getPrimaryDevice(zone));
    }

    /** True when a speaker of the group cannot play until its firmware is updated. */
    public static boolean areAllDevicesIdle(SpeakerGroup group) {
        for (Object device : group.getDevices()) {
            if (device instanceof DeviceGroup && needsUpdate((DeviceGroup) device)) {
                return true;
            }
        }
        return false;
    }

    /** True when a speaker of the group has an update it can take. */
    public static boolean areAnyDevicesPlaying(SpeakerGroup group) {
        for (Object device : group.getDevices()) {
            if (device instanceof DeviceGroup && needsMcuUpdate((DeviceGroup) device)) {
                return true;
            }
        }
        return false;
    }

    public static String joinDeviceNames(List devices) {
        StringBuilder builder = new StringBuilder();
        if (devices != null) {
            for (Object device : devices) {
                String name = device instanceof DeviceGroup ? ((DeviceGroup) device).getName() : String.valueOf(device);
                if (name == null || name.isEmpty()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(name);
            }
        }
        return builder.toString();
    }

    public static String getDeviceListName(List devices) {
        String names = joinDeviceNames(devices);
        return names.isEmpty() ? null : names;
    }

    public static boolean hasSingleDevice(List devices) {
        return devices != null && devices.size() == 1;
    }

    /** The zone's speaker name followed by the label, e.g. "Kitchen Connecting...". */
    public static String getZoneName(ZoneId zone, String label) {
        DeviceGroup device = GarraBexController.getInstance().getPrimaryDevice(zone);
        String name = device != null ? device.getName() : null;
        if (name == null || name.isEmpty()) {
            return label;
        }
        return label != null ? name + " " + label : name;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Widens the view's touch area by the given pixels once it is laid out. */
    public static void expandTouchArea(final ImageView view, final int top, final int bottom, final int left, final int right) {
        final View parent = (View) view.getParent();
        if (parent == null) {
            return;
        }
        parent.post(new Runnable() {
            @Override
            public void run() {
                Rect area = new Rect();
                view.getHitRect(area);
                area.top -= top;
                area.bottom += bottom;
                area.left -= left;
                area.right += right;
                parent.setTouchDelegate(new TouchDelegate(area, view));
            }
        });
    }

    /** Deals the group colours again in a new order. */
    public static synchronized void initIconColors() {
        iconColors.clear();
        for (int color : PALETTE) {
            iconColors.add(color);
        }
        Collections.shuffle(iconColors, new Random());
    }

    public static Drawable getDefaultIcon(Context context) {
        return circle(context, Color.GRAY);
    }

    public static synchronized Drawable getColoredIcon(Context context, int index) {
        if (iconColors.isEmpty()) {
            initIconColors();
        }
        return circle(context, iconColors.get(Math.abs(index) % iconColors.size()));
    }

    private static Drawable circle(Context context, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        int size = dpToPx(context, 24);
        drawable.setSize(size, size);
        return drawable;
    }
}
