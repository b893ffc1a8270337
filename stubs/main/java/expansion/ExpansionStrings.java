package expansion;

import android.content.Context;

import java.util.Locale;

/**
 * Stand-in for the Google Play APK expansion downloader library's helpers (no registry serves the library): the texts
 * of the download screen and the expansion file names and paths.
 */
public class ExpansionStrings {

    public static String getStateText(int state) {
        switch (state) {
            case 1: return "Waiting for download to start";
            case 2: return "Looking for resources to download";
            case 3: return "Connecting to the download server";
            case 4: return "Downloading resources";
            case 5: return "Download finished";
            case 6: return "Download paused";
            case 7: return "Download paused";
            case 8: return "Download paused because Wi-Fi is unavailable";
            case 9: return "Download paused because Wi-Fi is disabled";
            case 12: return "Download paused because no network is available";
            case 14: return "Download paused because the phone is roaming";
            case 15: return "Download failed because you may not have purchased this app";
            case 16: return "Download failed because the resources could not be found";
            case 18: return "Download cancelled";
            case 19: return "Download failed";
            default: return "Unknown error";
        }
    }

    /** bytes per millisecond as KB/s */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.US, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    public static String getTimeRemainingString(long timeRemainingMillis) {
        long seconds = timeRemainingMillis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String getProgressString(long overallProgress, long overallTotal) {
        return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / (1024.0 * 1024.0), overallTotal / (1024.0 * 1024.0));
    }

    public static String getExpansionFileName(Context context, boolean mainFile, int versionCode) {
        return ExpansionFiles.getFileName(context, mainFile, versionCode);
    }

    public static boolean doesFileExist(Context context, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        return ExpansionFiles.verify(context, fileName, fileSize, deleteFileOnMismatch);
    }

    public static String getExpansionFilePath(Context context, String fileName) {
        return ExpansionFiles.getSaveFilePath(context) + "/" + fileName;
    }
}
