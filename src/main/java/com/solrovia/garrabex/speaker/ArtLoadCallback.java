/*
 * Receives the result of the asynchronous album art fetch started by scheduleArtRetry and passes
 * it to showNowPlaying, together with the song and display options captured when the fetch began.
 * A null bitmap shows the default art at once and then retries the same URL as SVG, with
 * ArtFallbackCallback handling that second result.
 */
package com.solrovia.garrabex.speaker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.widget.ImageLoader;

class ArtLoadCallback implements ImageLoader.BitmapCallback {
   final SpeakerCardNowPlayingView nowPlaying;
   final SongInfo songInfo;
   final int artResId;
   final int textColor;
   final boolean showContainer;
   final String url;

   ArtLoadCallback(SpeakerCardNowPlayingView nowPlaying, SongInfo songInfo, int artResId, int textColor, boolean showContainer, String url) {
      this.nowPlaying = nowPlaying;
      this.songInfo = songInfo;
      this.artResId = artResId;
      this.textColor = textColor;
      this.showContainer = showContainer;
      this.url = url;
   }

   @Override
   public void onBitmapLoaded(Bitmap art) {
      // A null bitmap means the fetch produced no raster image for this URL.
      if (art == null) {
         // Default art is shown first so the card is not left blank while the SVG attempt runs.
         // Because this bitmap is non-null, showNowPlaying skips its own SVG load.
         this.nowPlaying.showNowPlaying(this.songInfo, BitmapFactory.decodeResource(SpeakerCardNowPlayingView.getContext(this.nowPlaying).getResources(), ResourceIds.default_album_art), this.artResId, this.textColor, this.showContainer);

         try {
            // The SVG is loaded into the card's album art view, with ArtFallbackCallback receiving
            // the outcome.
            ImageLoader.getInstance().loadSvgInto(this.url, SpeakerCardNowPlayingView.getAlbumArt(this.nowPlaying), ResourceIds.default_album_art, new ArtFallbackCallback(this));
         } catch (Exception e) {
            e.printStackTrace();
            // If starting the SVG load throws, the trace is printed and the default art is applied
            // again.
            this.nowPlaying.showNowPlaying(this.songInfo, BitmapFactory.decodeResource(SpeakerCardNowPlayingView.getContext(this.nowPlaying).getResources(), ResourceIds.default_album_art), this.artResId, this.textColor, this.showContainer);
         }
      } else {
         this.nowPlaying.showNowPlaying(this.songInfo, art, this.artResId, this.textColor, this.showContainer);
      }

   }
}
