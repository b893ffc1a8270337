package expansion;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * Stand-in for the Google Play APK expansion downloader library's service proxy (no registry serves the library):
 * sends the screen's requests to the download service's messenger.
 */
public class ExpansionDownloader {
    public static final int MSG_PAUSE = 2;
    public static final int MSG_RESUME = 3;
    public static final int MSG_SET_FLAGS = 6;
    public static final int MSG_REGISTER_CLIENT = 7;

    private final Messenger service;

    ExpansionDownloader(Messenger service) {
        this.service = service;
    }

    public void pauseDownload() {
        send(Message.obtain(null, MSG_PAUSE));
    }

    public void resumeDownload() {
        send(Message.obtain(null, MSG_RESUME));
    }

    public void setDownloadFlags(int flags) {
        Message message = Message.obtain(null, MSG_SET_FLAGS);
        Bundle data = new Bundle();
        data.putInt("flags", flags);
        message.setData(data);
        send(message);
    }

    public void registerClient(Messenger client) {
        Message message = Message.obtain(null, MSG_REGISTER_CLIENT);
        message.replyTo = client;
        send(message);
    }

    private void send(Message message) {
        try {
            service.send(message);
        } catch (RemoteException e) {
            // the service is gone
        }
    }
}
