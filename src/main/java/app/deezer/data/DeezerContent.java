/*
 * Holds Deezer content as public fields and has no behaviour of its own. It has an untyped items
 * list and one slot each for radio, artist source data, album, track, favorite playlist and artist
 * data sets, on top of whatever ListViewModel provides.
 */
package app.deezer.data;

import com.solrovia.garrabex.sdk.deezer.models.AlbumDataSet;
import com.solrovia.garrabex.sdk.deezer.models.ArtistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.FavoritePlaylistDataSet;
import com.solrovia.garrabex.sdk.deezer.models.RadioDataSet;
import com.solrovia.garrabex.sdk.deezer.models.TrackDataSet;

import java.util.ArrayList;

import app.ui.ListViewModel;

import deezer.fragments2.DeezerArtistData;

public class DeezerContent extends ListViewModel{
	
	public ArrayList items;
	public RadioDataSet radio;
	public DeezerArtistData source;
	public AlbumDataSet album;
	public TrackDataSet track;
	public FavoritePlaylistDataSet favoritePlaylist;
	public ArtistDataSet artist;

}
