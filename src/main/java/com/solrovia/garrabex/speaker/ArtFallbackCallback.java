/*
 * Finishes the SVG fallback for album art after a bitmap fetch returned nothing. It renders either
 * the loaded SVG or the bundled default art through showNowPlaying, reusing the song, resource,
 * colour and container flag held by the wrapped ArtLoadCallback.
 */
package com.solrovia.garrabex.speaker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.PictureDrawable;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.widget.ImageLoader;

class ArtFallbackCallback implements ImageLoader.SvgLoadListener {
   final ArtLoadCallback loadCallback;

   ArtFallbackCallback(ArtLoadCallback loadCallback) {
      this.loadCallback = loadCallback;
   }

   @Override
   public void onLoadFallback() {
      // The loader could not produce an SVG, so the card falls back to the decoded default album
      // art.
      this.loadCallback.nowPlaying.showNowPlaying(this.loadCallback.songInfo, BitmapFactory.decodeResource(SpeakerCardNowPlayingView.getContext(this.loadCallback.nowPlaying).getResources(), ResourceIds.default_album_art), this.loadCallback.artResId, this.loadCallback.textColor, this.loadCallback.showContainer);
   }

   @Override
   public void onSvgLoaded(PictureDrawable drawable) {
      // The picture is rasterised so showNowPlaying gets a non-null bitmap.
      Bitmap bitmap = ImageLoader.getInstance().drawToBitmap(drawable);
      this.loadCallback.nowPlaying.showNowPlaying(this.loadCallback.songInfo, bitmap, this.loadCallback.artResId, this.loadCallback.textColor, this.loadCallback.showContainer);
   }
}
