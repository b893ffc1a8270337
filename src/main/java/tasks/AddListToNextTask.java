package tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.playback.CheckResult;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;

import java.util.List;

/**
 * Adds browsed DLNA items to the play queue, after the current item of the given zone.
 */
public class AddListToNextTask extends AsyncTask<Void, Void, CheckResult> {

    private final Context context;
    private final List items;
    private final ZoneId zone;

    public AddListToNextTask(Context context, List items, ZoneId zone) {
        this.context = context.getApplicationContext();
        this.items = items;
        this.zone = zone;
    }

    @Override
    protected CheckResult doInBackground(Void... params) {
        return DlnaManager.getInstance().playNextList(items, zone);
    }
}
