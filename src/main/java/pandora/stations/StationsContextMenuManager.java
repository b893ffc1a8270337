/*
 * Runs Pandora station rename and delete requests as priority-4 tasks and reports their outcome.
 * Each request registers its task in pendingUpdates under a key made of the operation and the
 * station id, so cancelAllPending can stop everything still outstanding. When a task's result
 * arrives, it removes its own key. On success it calls FragmentTagRegistry.addTag, shows a toast
 * from a resource format if the weakly held context is still alive, and sends a local success
 * broadcast. On failure it passes the status to PandoraErrorHandler.
 */
package pandora.stations;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.Toast;

import app.pandora.AsyncPriorityTask;
import app.pandora.PandoraErrorHandler;
import app.pandora.PandoraStatus;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.pandora.PandoraApi;
import com.solrovia.garrabex.sdk.pandora.models.PandoraCollection;
import com.solrovia.garrabex.sdk.pandora.models.PandoraException;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import pandora.FragmentTagRegistry;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class StationsContextMenuManager {
    /**
     * Formats are read once from resources. The delete format is given the station name, and the
     * rename format is given the old and new names.
     */
    private final String deleteStationFormat;
    private final String renameStationFormat;
    private final String packageName = "com.solrovia.garrabex";
    private final String logTag = "StationsContextMenuManager - ";
    /**
     * Keys come from buildDeleteKey or buildRenameKey, so there is one entry per operation and
     * station id. Insertion order is kept for cancelAllPending.
     */
    private final Map pendingUpdates = new LinkedHashMap<>();
    private final PandoraApi pandoraManager;
    /**
     * Held weakly so that a pending task does not keep the context alive. A result arriving after
     * the context is collected skips the toast but still broadcasts.
     */
    private final WeakReference contextRef;
    private final LocalBroadcastManager localBroadcastManager;


    public StationsContextMenuManager(Context context) {
        this.pandoraManager = PandoraApi.getInstance();
        contextRef = new WeakReference<>(context);

        final Resources res = context.getResources();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);

        this.deleteStationFormat = res.getString(StringResourceIds.station_deleted_format);
        this.renameStationFormat = res.getString(StringResourceIds.station_renamed_format);
    }

    private String buildDeleteKey(String id) {
        return "pandoraStationDeleteUpdate-" + id;
    }

    private String buildRenameKey(String id) {
        return "pandoraStationRenameUpdate-" + id;
    }

    /**
     * Calls cancel(true) on each pending task in insertion order, then empties the map.
     */
    public void cancelAllPending() {
        Collection tasks = pendingUpdates.values();
        for (PandoraTask task : (Collection<PandoraTask>) tasks) {
            task.cancel(true);
        }
        pendingUpdates.clear();
    }

    public void deleteStation(PandoraCollection station, boolean popToNowPlaying) {
        PandoraTask task = new DeleteStationTask(station, popToNowPlaying);
        // A repeat request for the same station replaces the earlier entry. The earlier task keeps
        // running but cancelAllPending can no longer reach it, and whichever task finishes first
        // removes the shared key.
        pendingUpdates.put(buildDeleteKey(station.getId()), task);
        task.execute(new Void[0]);
    }

    public void renameStation(PandoraCollection station, String newName) {

        PandoraTask task = new RenameStationTask(station, newName);
        pendingUpdates.put(buildRenameKey(station.getId()), task);
        task.execute(new Void[0]);
    }

    private abstract class PandoraTask extends AsyncPriorityTask {
        @Override
        protected int getPriority() {
            // Every station task reports the same priority, 4.
            return 4;
        }
    }

    private class RenameStationTask extends PandoraTask {
        final PandoraCollection collection;
        final String newName;
        final String oldName;

        public RenameStationTask(PandoraCollection collection, String newName) {
            this.collection = collection;
            this.newName = newName;
            // Captured at construction, before the rename call, so the toast can show the name the
            // station had before.
            this.oldName = collection.getName();
        }

        @Override
        protected void onPostExecute(Object pandoraStatus) {
            // The object is the PandoraStatus that doInBackground returned.
            onRenameResult((PandoraStatus) pandoraStatus);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.runRename((Void[]) params);
        }

        protected PandoraStatus runRename(Void... params) {
            PandoraStatus pStatus = PandoraStatus.GARRABEX_PANDORA_SUCCESS;
            // Success is assumed unless the call throws. A PandoraException is turned into its
            // status enum rather than propagated.
            try {
                pandoraManager.removeCollection(collection, newName);
            } catch (PandoraException e) {
                pStatus = e.getPandoraErrorEnum();
            }
            return pStatus;
        }

        protected void onRenameResult(PandoraStatus status) {
            // The entry is removed first, on success and failure alike, so the map only tracks
            // tasks still waiting for a result.
            pendingUpdates.remove(buildRenameKey(collection.getId()));
            if (status == PandoraStatus.GARRABEX_PANDORA_SUCCESS) {
                FragmentTagRegistry.getInstance().addTag();
                Context context = (Context) contextRef.get();
                if (context != null) {
                    Toast.makeText(context, String.format(renameStationFormat, oldName, newName), Toast.LENGTH_SHORT).show();
                }
                // broadcast the successful rename locally
                Intent intent = new Intent("com.solrovia.garrabex.pandora.rename_station_success");
                localBroadcastManager.sendBroadcast(intent);
            } else {
                // Failures get no toast here. The status goes to PandoraErrorHandler together with
                // the API's current listener.
                PandoraErrorHandler.getInstance().notifyError(status, PandoraApi.getInstance().getListener());
            }
        }
    }

    private class DeleteStationTask extends PandoraTask {
        final PandoraCollection collection;
        private final boolean showNowPlaying;

        public DeleteStationTask(PandoraCollection collection, boolean showNowPlaying) {
            this.collection = collection;
            this.showNowPlaying = showNowPlaying;
        }

        @Override
        protected void onPostExecute(Object pandoraStatus) {
            onDeleteResult((PandoraStatus) pandoraStatus);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return this.runDelete((Void[]) params);
        }

        protected PandoraStatus runDelete(Void... params) {
            PandoraStatus pStatus = PandoraStatus.GARRABEX_PANDORA_SUCCESS;
            try {
                // The station id is passed to loadSeeds as a one-element array, with the same
                // status mapping as runRename.
                pandoraManager.loadSeeds(new String[]{collection.getId()});
            } catch (PandoraException e) {
                pStatus = e.getPandoraErrorEnum();
            }
            return pStatus;
        }

        protected void onDeleteResult(PandoraStatus status) {
            pendingUpdates.remove(buildDeleteKey(collection.getId()));
            if (status == PandoraStatus.GARRABEX_PANDORA_SUCCESS) {
                FragmentTagRegistry.getInstance().addTag();
                Context context = (Context) contextRef.get();
                if (context != null) {
                    Toast.makeText(context, String.format(deleteStationFormat, collection.getName()), Toast.LENGTH_SHORT).show();
                }
                // broadcast the successful delete locally
                Intent intent = new Intent("com.solrovia.garrabex.pandora.delete_station_success");
                // The pop-now-playing extra is added only when requested, so otherwise receivers
                // find it absent rather than false.
                if (showNowPlaying) {
                    intent.putExtra("com.solrovia.garrabex.pandora.pop_now_playing", true);
                }
                localBroadcastManager.sendBroadcast(intent);
            } else {
                PandoraErrorHandler.getInstance().notifyError(status, PandoraApi.getInstance().getListener());
            }
        }
    }
}
