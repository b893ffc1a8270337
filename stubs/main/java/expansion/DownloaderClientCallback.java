package expansion;

import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

/**
 * Stand-in for the Google Play APK expansion downloader library's client interface (no registry serves the library):
 * what the download service reports to the screen.
 */
public interface DownloaderClientCallback {
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
