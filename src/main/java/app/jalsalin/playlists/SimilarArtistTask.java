/*
 * Loads an artist's data in the background and broadcasts a subtitle of up to three artist names,
 * tagged with the artist id. fetchArtists stores the data set and returns SUCCESS or the
 * exception's error code. broadcastResult then builds the subtitle from that stored data. Two
 * tasks are equal when they have the same artist id.
 */
package app.jalsalin.playlists;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.sdk.jalsalin.ArtistDataSet;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinErrorCode;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinException;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;

import java.io.Serializable;

import app.ui.MediumPriorityAsyncTask;

public class SimilarArtistTask extends MediumPriorityAsyncTask implements Serializable {
    private final long artistId;
    /**
     * Written by fetchArtists and read by broadcastResult, so the background step must finish
     * first.
     */
    private ArtistDataSet artistDataSet;
    private LocalBroadcastManager intentSender;

    public SimilarArtistTask(LocalBroadcastManager intentSender, long artistId) {
        this.intentSender = intentSender;
        this.artistId = artistId;
    }

    @Override
    protected void onPostExecute(Object result) {
        broadcastResult((JalsaLinErrorCode) result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The arguments must be a Void[]. Any other array type fails this cast.
        return fetchArtists((Void[]) params);
    }

    protected JalsaLinErrorCode fetchArtists(Void... args) {
        JalsaLinErrorCode result = JalsaLinErrorCode.SUCCESS;

        try {
            artistDataSet = JalsaLinManager.getInstance().getArtist(artistId);
        } catch (JalsaLinException e) {
            // The data set stays null, so broadcastResult sends an empty subtitle.
            result = e.getJalsaLinErrorEnum();
        }
        return result;
    }

    protected void broadcastResult(JalsaLinErrorCode result) {
        StringBuilder similarArtistBuilder = new StringBuilder();
        if (result == JalsaLinErrorCode.SUCCESS) {
            // Null data or a null artist array counts as zero artists.
            int artistCount = (artistDataSet != null && artistDataSet.getArtists() != null ? artistDataSet.getArtists().length : 0);
            if (artistCount > 0) {
                // Example: names A, B, C, D build "A, B, C, ", and the delete below removes the
                // last two characters, giving "A, B, C".
                for (int i = 0; i < artistCount && i < 3; i++) {
                    similarArtistBuilder.append(artistDataSet.getArtists()[i].getArtistName());
                    similarArtistBuilder.append(", ");
                }
                // This runs only after at least one append, so the two characters it removes
                // always exist.
                similarArtistBuilder.delete(similarArtistBuilder.length() - 2, similarArtistBuilder.length());
            }
        }
        // Sent on failure too, with an empty subtitle, so every run produces an update for this
        // id.
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.iheart.similar_artist_update");
        intent.putExtra("com.solrovia.garrabex.jalsalin.list_item_subtitle", similarArtistBuilder.toString());
        intent.putExtra("com.solrovia.garrabex.jalsalin.content_id", artistId);
        intentSender.sendBroadcast(intent);
    }

    @Override
    public boolean equals(Object o) {
        // Only the artist id is compared. Loaded data and the broadcaster do not matter.
        return o instanceof SimilarArtistTask && artistId == ((SimilarArtistTask) o).artistId;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the way Long.hashCode does, which keeps it consistent
        // with equals.
        return (int) (artistId ^ (artistId >>> 32));
    }
}
