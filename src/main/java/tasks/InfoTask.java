package tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;

/**
 * Plays the current DLNA queue item again on the given zone (the play key of the volume-only
 * screen).
 */
public class InfoTask extends AsyncTask<Void, Void, Boolean> {

    private final Context context;
    private final ZoneId zone;

    public InfoTask(Context context, ZoneId zone) {
        this.context = context.getApplicationContext();
        this.zone = zone;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return DlnaManager.getInstance().replayCurrentIndex(zone);
    }
}
