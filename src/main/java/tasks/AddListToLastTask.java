package tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.playback.CheckResult;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;

import java.util.List;

/**
 * Adds browsed DLNA items to the end of the play queue of the given zone.
 */
public class AddListToLastTask extends AsyncTask<Void, Void, CheckResult> {

    private final Context context;
    private final List items;
    private final ZoneId zone;

    public AddListToLastTask(Context context, List items, ZoneId zone) {
        this.context = context.getApplicationContext();
        this.items = items;
        this.zone = zone;
    }

    @Override
    protected CheckResult doInBackground(Void... params) {
        return DlnaManager.getInstance().addListToEnd(items, zone);
    }
}
