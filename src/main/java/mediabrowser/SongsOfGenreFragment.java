/*
 * Reuses the folder track list for a genre. It loads the genre's songs by id and name, uses its
 * own category id, load actions and data key, and reports the id as its name.
 */
package mediabrowser;

import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;

public class SongsOfGenreFragment extends SongsOfFolderFragment
{
    @Override
    protected String getCategoryId()
    {
        return "com.solrovia.garrabex.mediabrowser.SongsOfAGenreFragment";
    }

    @Override
    protected ArrayList loadMediaItems()
    {
        // Without permissions the load yields null.
        if (!getPermissionHelper().checkPermissions(StringResourceIds.permission_rationale))
        {
            return null;
        }

        // Unlike the folder version, records no timestamp when stale.
        return settings.getSongsOfGenre(id, name);
    }

    @Override
    protected String getStartAction()
    {
        return "com.solrovia.garrabex.mediabrowser.songs_of_a_genre_load_fail";
    }

    @Override
    protected String getResultAction()
    {
        return "com.solrovia.garrabex.mediabrowser.songs_of_a_genre_load_success";
    }

    @Override
    protected String getDataKey()
    {
        return "MediaSongsOfAGenreFragment";
    }

    /**
     * Playback presets therefore use the genre id as the album.
     */
    @Override
    protected String getName()
    {
        return id;
    }
}
