package expansion;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

/**
 * Stand-in for the Google Play APK expansion downloader library's client stub (no registry serves the library): binds
 * the screen to the download service and hands the service's state and progress messages to the screen.
 */
public class ExpansionClientStub {
    static final int MSG_STATE_CHANGED = 10;
    static final int MSG_PROGRESS = 11;

    private final DownloaderClientCallback client;
    private final Class<?> serviceClass;
    private boolean bound;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_STATE_CHANGED) {
                client.onDownloadStateChanged(msg.arg1);
            } else if (msg.what == MSG_PROGRESS && msg.obj instanceof DownloadProgressInfo) {
                client.onDownloadProgress((DownloadProgressInfo) msg.obj);
            }
        }
    });
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            client.onServiceConnected(new Messenger(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    ExpansionClientStub(DownloaderClientCallback client, Class<?> serviceClass) {
        this.client = client;
        this.serviceClass = serviceClass;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public void connect(Context context) {
        bound = context.bindService(new Intent(context, serviceClass), connection, Context.BIND_DEBUG_UNBIND);
    }

    public void disconnect(Context context) {
        if (bound) {
            context.unbindService(connection);
            bound = false;
        }
    }
}
