/*
 * Holds two static, non-final values shared across the program: three mode names and an integer
 * limit.
 */
package app.speaker.stereo;

public abstract class StereoConstants {

    public static String[] modeNames = {"None", "One", "Two"};

    public static int limit = 100;
}
