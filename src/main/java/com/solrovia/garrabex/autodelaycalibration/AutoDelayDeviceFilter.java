/*
 * Decides which audio devices delay calibration should skip, and turns recording settings into
 * sample sizes. isExcludedDevice checks the device role first, then two static rule lists filled
 * once in the static block; the first model rule whose key matches decides the answer. toBitDepth
 * and toChannelCount accept only the formats they list and throw for anything else, so an
 * unhandled recording format fails at once. hasMicrophone gates the feature on both the platform
 * level and the hardware.
 */
package com.solrovia.garrabex.autodelaycalibration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.os.Build;
import android.util.Pair;

import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;

import java.util.LinkedList;
import java.util.List;

import util.StringUtils;

/**
 * Utility class for auto delay calibration feature.
 */
public abstract class AutoDelayDeviceFilter {

    // Information for calibration filtering purpose.
    private static List/* <Pair<String, String[]>> */ nameRules = new LinkedList();
    /**
     * Each entry pairs a value compared with the device's first IP address with either null,
     * meaning the device is excluded whatever its port, or an array of the only ports that keep
     * it. Order matters: the first entry whose key matches returns.
     */
    private static List/* <Pair<String, String[]>> */ modelRules = new LinkedList();

    static {
        modelRules.add(new Pair<String, String[]>("DISH", null));

        // With a port array, a device matching "ONKYO" is excluded unless its first port is
        // "ONKYO1_AVS", compared ignoring case.
        modelRules.add(new Pair<String, String[]>("ONKYO", new String[]{"ONKYO1_AVS"}));

        modelRules.add(new Pair<String, String[]>("PIONEERELITE", new String[]{"PIONEERELITE1_AVS"}));

        modelRules.add(new Pair<String, String[]>("PhilipsTV", null));
    }

    /**
     * Returns the sample size in bits. Only 16-bit PCM maps (to 16); every other encoding,
     * including 8-bit and float, throws UnsupportedOperationException.
     */
    static short toBitDepth(final int encoding) {
        final int bitDepth;
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_16BIT:
                bitDepth = 16;
                break;
            default:
                throw new UnsupportedOperationException("Encoding [" + encoding + "] not supported");
        }
        return (short)bitDepth;
    }

    /**
     * Maps a recording channel mask to a channel count: mono gives 1 and stereo gives 2. Any other
     * mask throws UnsupportedOperationException.
     */
    static short toChannelCount(final int channel) {
        final int channelCount;
        switch (channel) {
            case AudioFormat.CHANNEL_IN_MONO:
                channelCount = 1;
                break;
            case AudioFormat.CHANNEL_IN_STEREO:
                channelCount = 2;
                break;
            default:
                throw new UnsupportedOperationException("Channel [" + channel + "] not supported");
        }
        return (short)channelCount;
    }

    /**
     * Both conditions must hold. Because && short-circuits, the package manager is never queried
     * below API level N, and the answer is false there even on hardware with a microphone.
     */
    public static boolean hasMicrophone(final Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Returns true when the device should be left out. Name rules compare both IP address and port
     * ignoring case; model rules match on the IP address through StringUtils.areEqual and only
     * then look at the port.
     */
    public static boolean isExcludedDevice(final DeviceGroup deviceGroup) {
        // Receivers always match.
        if (deviceGroup.getDeviceType() == DeviceRole.RECEIVER) {
            return true;
        }

        // Verify name rules.
        for (final Object object : nameRules) {
            final Pair<String, String> rule = (Pair<String, String>)object;
            if (deviceGroup.getFirstIpAddress().equalsIgnoreCase(rule.first) &&
                    deviceGroup.getFirstPort().equalsIgnoreCase(rule.second)) {
                return true;
            }
        }

        // Verify model rules.
        for (final Object object : modelRules) {
            final Pair<String, String[]> rule = (Pair<String, String[]>)object;
            // Only the first rule whose key matches is consulted. Both branches below return, so
            // later rules are never reached for that device.
            if (StringUtils.areEqual(deviceGroup.getFirstIpAddress(), rule.first)) {
                if (rule.second == null) {
                    return true;
                } else {
                    boolean foundPort = false;
                    // Example: for the ONKYO rule, port "onkyo1_avs" matches ignoring case, so
                    // foundPort becomes true and the device is kept; port "X" leaves foundPort
                    // false and the device is excluded.
                    for (final String port : rule.second) {
                        if (deviceGroup.getFirstPort().equalsIgnoreCase(port)) {
                            foundPort = true;
                            break;
                        }
                    }

                    // Return true if port not found.
                    return !foundPort;
                }
            }
        }

        // Reached when the device is not a receiver and no rule key matched.
        return false;
    }
}
