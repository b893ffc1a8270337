package tasks;

import android.content.Context;
import android.os.AsyncTask;

import app.playback.CheckResult;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.dlna.DlnaManager;
import com.solrovia.garrabex.sdk.dlna.ItemId;

/**
 * Adds one browsed DLNA item to the play queue of the given zone, right after the current item.
 * The flag goes to the queue as given.
 */
public class AddItemToNextTask extends AsyncTask<Void, Void, CheckResult> {

    private final Context context;
    private final ItemId item;
    private final ZoneId zone;
    private final boolean flag;

    public AddItemToNextTask(Context context, ItemId item, ZoneId zone, boolean flag) {
        this.context = context.getApplicationContext();
        this.item = item;
        this.zone = zone;
        this.flag = flag;
    }

    @Override
    protected CheckResult doInBackground(Void... params) {
        return DlnaManager.getInstance().playNext(item, zone, flag);
    }
}
