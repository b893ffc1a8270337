package expansion;

import android.os.Messenger;

/**
 * Stand-in for the Google Play APK expansion downloader library's proxy factory (no registry serves the library).
 */
public class ExpansionMessengerFactory {
    public static ExpansionDownloader createDownloader(Messenger service) {
        return new ExpansionDownloader(service);
    }
}
