package app.rhapsody.favorites;

import android.content.Context;
import android.content.Intent;

import com.solrovia.garrabex.StringResourceIds;

import t0.a_2;

/**
 * Both operations post the same dialog action. The task type extra tells them apart: 0 for create,
 * 1 for edit.
 */
public class PlaylistTaskLauncher 
{
    private String getDialogAction()
    {
        return "com.solrovia.garrabex.rhapsody.my_music_playlist_task_dialogfragment";
    }
    
    public void createPlaylist(Context context, String playlistId, String playlistName) 
    {
        // Looked up from the given context on every call, since this class keeps no state between
        // calls.
        a_2 broadcastManager = a_2.b(context);

        Intent i = new Intent();
        i.setAction(getDialogAction());
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", 0);
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_title", context.getResources().getString(StringResourceIds.createPlaylistTitle));
        // The id and name are put exactly as passed, null included.
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);

        broadcastManager.d(i);
    }
    
    public void editPlaylist(Context context, String playlistId, String playlistName) 
    {
        a_2 broadcastManager = a_2.b(context);

        Intent i = new Intent();
        i.setAction(getDialogAction());
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_type", 1);
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_task_title", StringResourceIds.editPlaylistTitle);
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_id", playlistId);
        i.putExtra("com.solrovia.garrabex.rhapsody.extra.playlist_name", playlistName);

        broadcastManager.d(i);
    }
}
