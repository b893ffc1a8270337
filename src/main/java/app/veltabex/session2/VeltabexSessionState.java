/*
 * Holds the latest result sets for each kind of content, plus a raw item list, as public mutable
 * fields on a list view model. There is no logic, so callers read and assign the fields directly.
 */
package app.veltabex.session2;

import com.solrovia.garrabex.sdk.veltabex.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.MultiSectionDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.PlaylistDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.TrackDataSet;
import com.solrovia.garrabex.sdk.veltabex.models.UserPlaylists;

import java.util.ArrayList;

import app.ui.ListViewModel;

public class VeltabexSessionState extends ListViewModel{

    public TrackDataSet tracks;
    public PlaylistDataSet playlists;
    public AlbumDataSet albums;
    public ArtistDataSet artists;

    public MultiSectionDataSet multiSections;

    public UserPlaylists userPlaylists;


    public ArrayList items;
}
