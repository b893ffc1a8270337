/*
 * Reports a station by id and name through PandoraApi.reportError and shows the outcome.
 * onPreExecute2 broadcasts a request to show a progress dialog, doInBackground calls
 * runAddVariety, and onPostExecute passes the returned PandoraStatus to handleResult. handleResult
 * hides the dialog, then either broadcasts a request for the add-variety dialog or hands the error
 * to PandoraErrorHandler.
 */
package app.pandora.task;

import android.content.Context;
import android.content.Intent;

import app.pandora.PandoraErrorHandler;
import app.pandora.PandoraStatus;

import com.solrovia.garrabex.pandora.ui.PandoraDialogFragment;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;

public class PandoraAddVarietyTask extends PriorityAsyncTask {

    private final WeakReference contextRef;
    /**
     * Sends all three broadcasts: show progress, hide progress and the add-variety dialog request.
     */
    private final androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    private final String stationId;
    private final String stationName;

    public PandoraAddVarietyTask(Context context, androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager, String stationId, String stationName) {
        this.broadcastManager = broadcastManager;
        this.contextRef = new WeakReference<>(context);
        this.stationId = stationId;
        this.stationName = stationName;
    }

    @Override
    protected void onPostExecute(Object object) {
        // handle it in one place, many return points
        handleResult((PandoraStatus) object);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();

        // Start the spinner
        Intent intent = new Intent("com.solrovia.garrabex.pandora.show_progress_dialog");
        broadcastManager.sendBroadcast(intent);
    }

    protected PandoraStatus runAddVariety(Void... params) {
        try {
            PandoraApi.getInstance().reportError(stationId, stationName, new PandoraException());
        } catch (PandoraException e) {
            e.printStackTrace();
            // A failed report returns the exception's status instead of success.
            return e.getPandoraErrorEnum();
        }

        return PandoraStatus.GARRABEX_PANDORA_SUCCESS;
    }

    protected void handleResult(PandoraStatus errorCode) {
        super.onPostExecute(errorCode);

        // stop our progress dialog
        Intent intent = new Intent("com.solrovia.garrabex.pandora.hide_progress_dialog");
        // The hide broadcast goes out before the result check, so the progress dialog closes on
        // success and failure alike.
        broadcastManager.sendBroadcast(intent);

        if (errorCode == PandoraStatus.GARRABEX_PANDORA_SUCCESS) {
            intent = new Intent("com.solrovia.garrabex.pandora.add_variety_dialog_fragment");
            // Tells the receiving dialog fragment to show the ADD_VARIETY alert.
            intent.putExtra("com.solrovia.garrabex.pandora.extra.alert_dialog_type", PandoraDialogFragment.AlertDialogType.ADD_VARIETY);
            broadcastManager.sendBroadcast(intent);
        } else {
            // Errors go to the handler together with the API's current listener.
            PandoraErrorHandler.getInstance().notifyError(errorCode, PandoraApi.getInstance().getListener());
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runAddVariety((Void[]) params);
    }

    @Override
    protected int getPriority() {
        return 4;
    }
}
