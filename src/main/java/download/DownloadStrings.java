package download;

import com.solrovia.garrabex.R;

/**
 * Holds the ids of the strings that the app download service reads through this class by name.
 */
public abstract class DownloadStrings {

    public static int download_progress = R.string.download_progress;
    public static int install_app = R.string.install_app;
    public static int notification_text = R.string.notification_text;
    public static int processing_download = R.string.processing_download;
}
