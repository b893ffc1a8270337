package tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.playback.CheckResult;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;

/**
 * Adds one browsed DLNA item to the end of the play queue of the given zone.
 */
public class AddItemToLastTask extends AsyncTask<Void, Void, CheckResult> {

    private final Context context;
    private final ItemId item;
    private final ZoneId zone;

    public AddItemToLastTask(Context context, ItemId item, ZoneId zone) {
        this.context = context.getApplicationContext();
        this.item = item;
        this.zone = zone;
    }

    @Override
    protected CheckResult doInBackground(Void... params) {
        return DlnaManager.getInstance().addToEnd(item, zone, false);
    }
}
