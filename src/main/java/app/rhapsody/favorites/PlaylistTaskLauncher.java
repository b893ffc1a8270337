/*
 * Asks, through a local broadcast, for the playlist task dialog to open in create or edit mode.
 * Both public methods send the same action with the playlist id, the name, a localized title and a
 * numeric task type.
 */
package app.rhapsody.favorites;

import android.content.Context;
import android.content.Intent;

import com.solrovia.garrabex.StringResourceIds;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PlaylistTaskLauncher 
{
    private String getDialogAction()
    {
        // The action a receiver must register for. Both methods send it, so only the task type
        // extra tells create from edit.
        return "com.solrovia.garrabex.rhapsody.my_music_playlist_task_dialogfragment";
    }
    
    public void createPlaylist(Context context, String playlistId, String playlistName) 
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        Intent i = new Intent();
        i.setAction(getDialogAction());
        // Type 0 marks creation; editPlaylist sends 1 with the same four extra keys.
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", 0);
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_title", context.getResources().getString(StringResourceIds.createPlaylistTitle));
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);

        // The boolean result of sendBroadcast is ignored, so the request is silently dropped when
        // no receiver is registered.
        broadcastManager.sendBroadcast(i);
    }
    
    public void editPlaylist(Context context, String playlistId, String playlistName) 
    {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);

        Intent i = new Intent();
        i.setAction(getDialogAction());
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", 1);
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_title", context.getResources().getString(StringResourceIds.editPlaylistTitle));
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);

        broadcastManager.sendBroadcast(i);
    }
}
