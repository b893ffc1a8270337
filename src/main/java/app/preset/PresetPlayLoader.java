/*
 * Loader for a single preset, built on DataLoader with the preset fixed at construction.
 * loadInBackground copies the preset's linked device ids into a String array and reads the artist,
 * album, track and station art fields when they are present. It returns 0 on every path.
 */
package app.preset;

import android.content.Context;

import com.solrovia.garrabex.preset.data.GarraBexPreset;

import java.util.List;

import app.ui.DataLoader;

public class PresetPlayLoader extends DataLoader
{
    /**
     * Set once in the constructor and read by loadInBackground.
     */
    private final GarraBexPreset preset;

    public PresetPlayLoader(Context context, GarraBexPreset preset)
    {
        super(context);
        this.preset = preset;
    }

    @Override
    public String getLogTag()
    {
        return "GarraBexPresetPlayAsyncTaskLoader";
    }

    @Override
    public Integer loadInBackground()
    {
        List linkedDeviceIds = preset.getLinkedDeviceIds();
        // The array is sized to the list, so toArray fills it in place. Every element must be a
        // String, otherwise toArray throws ArrayStoreException; a null list throws
        // NullPointerException.
        String[] deviceIdArray = (String[]) linkedDeviceIds.toArray(new String[linkedDeviceIds.size()]);

        if (preset.getArtistName() != null)
        {
            preset.getArtistName();
        }
        if (preset.getAlbumName() != null)
        {
            preset.getAlbumName();
        }
        if (preset.getTrackName() != null)
        {
            preset.getTrackName();
        }
        if (preset.getStationArtUrl() != null)
        {
            preset.getStationArtUrl();
        }
        return 0;
    }
}
