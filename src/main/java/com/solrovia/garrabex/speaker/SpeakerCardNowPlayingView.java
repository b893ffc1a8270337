/*
 * Drives the now-playing card of a speaker view. It binds the card's child views once from a
 * container, then offers show methods for now playing, track info, source info, session card,
 * loading, idle, empty and error states, each setting art, text and visibility. Taps are forwarded
 * to a ControlListener supplied by the host. The last SessionType passed to showSession or
 * showSourceArt is kept in a field that decides background art, the extra source button and what
 * status and source-select taps do. scheduleArtRetry hands an art fetch to ArtLoadCallback, which
 * calls back into showNowPlaying.
 */
package com.solrovia.garrabex.speaker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PictureDrawable;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.ui.RoundedOutlineProvider;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DimenIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.SessionType;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.ImageLoader;

import listeners.SimpleClickListener;

import java.util.ArrayList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.zone.control.ZoneMenuEntry;

/**
 * Owns no view of its own; it only wraps views found in the container passed to the constructor.
 */
class SpeakerCardNowPlayingView {
   /**
    * Source of resources, strings and drawables; ArtLoadCallback and ArtFallbackCallback reach it
    * through getContext.
    */
   private final Context context;
   /**
    * Receives every user action from the card. updateControlsState and the album art tap also
    * query it for isControllable, isPlaying and next/previous availability.
    */
   private final ControlListener controller;
   private ConstraintLayout contentLayout;
   private View playingInfo;
   private ImageView albumArt;
   private View albumArtHolder;
   private View infoPanel;
   private LinearLayout containerLayout;
   private TextView titleText;
   private TextView albumText;
   private TextView containerText;
   private LinearLayout textContainer;
   private View statusPanel;
   private LinearLayout sourceButtonContainer;
   private ImageButton sourceButton;
   private ImageButton groupButton;
   private ImageView blurredBackground;
   private ImageView backgroundArt;
   private View albumArtOverlay;
   private ImageView albumArtIcon;
   private FrameLayout progressContainer;
   /**
    * Last session type given to showSession, or to showSourceArt with non-null art; null until
    * then. isAlbumArtSession treats null as an album art session, while isRelaySession treats it
    * as not relayed.
    */
   private SessionType session;

   /**
    * A new instance starts with every view field null, so each guarded lookup below runs exactly
    * once. Parent views (infoPanel, albumArtHolder, statusPanel) must be found before the children
    * that are searched inside them, so this order has to be kept.
    */
   SpeakerCardNowPlayingView(Context context, ViewGroup container, SpeakerCardNowPlayingView.ControlListener controller) {
      this.context = context;
      this.controller = controller;
      if (this.infoPanel == null) {
         this.infoPanel = container.findViewById(ViewIds.info_panel);
         // infoPanel starts INVISIBLE. setPlaybackState, showNowPlaying, showTrackInfo and
         // showSessionCard are the methods that make it VISIBLE.
         this.infoPanel.setVisibility(View.INVISIBLE);
      }

      if (this.albumArtHolder == null) {
         this.albumArtHolder = container.findViewById(ViewIds.album_art_holder);
         this.albumArtHolder.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0L;

            @Override
            public void onClick(View v) {
               // uptimeMillis is monotonic and unaffected by wall-clock changes, so the gap
               // between taps is measured reliably.
               long clickTime = SystemClock.uptimeMillis();
               // ignore repeated taps within 300 ms
               if (clickTime - this.lastClickTime < 300L) {
                  return;
               }

               this.lastClickTime = clickTime;
            }
         });
      }

      if (this.sourceButtonContainer == null) {
         this.sourceButtonContainer = (LinearLayout)container.findViewById(ViewIds.source_button_container);
         this.sourceButton = (ImageButton)this.sourceButtonContainer.findViewById(ViewIds.source_button);
         this.sourceButton.setContentDescription(context.getString(StringResourceIds.source_button_description));
         // The source button reports onStopClick to the controller and passes the button itself as
         // the view.
         this.sourceButton.setOnClickListener(new SimpleClickListener() {
            @Override
            public void onClicked(View v) {
               SpeakerCardNowPlayingView.this.controller.onStopClick(SpeakerCardNowPlayingView.this.sourceButton);
            }
         });
      }

      if (this.groupButton == null) {
         this.groupButton = (ImageButton)container.findViewById(ViewIds.group_button);
         // The method reference forwards the clicked view to controller.onGroupClick.
         this.groupButton.setOnClickListener(controller::onGroupClick);
      }

      if (this.containerLayout == null) {
         this.containerLayout = (LinearLayout)container.findViewById(ViewIds.container_layout);
      }

      if (this.albumArt == null) {
         this.albumArt = (ImageView)container.findViewById(ViewIds.album_art);
      }

      if (this.playingInfo == null) {
         this.playingInfo = container.findViewById(ViewIds.playing_info);
      }

      if (this.backgroundArt == null) {
         this.backgroundArt = (ImageView)container.findViewById(ViewIds.background_art);
      }

      if (this.contentLayout == null) {
         this.contentLayout = (ConstraintLayout)container.findViewById(ViewIds.content_layout);
      }

      if (this.blurredBackground == null) {
         this.blurredBackground = (ImageView)container.findViewById(ViewIds.blurred_background);
      }

      if(this.bottomBar == null) {
         this.bottomBar = (LinearLayout)container.findViewById(ViewIds.bottom_bar);
         // The bottom bar gets a transparent background at bind time; hideAll sets it transparent
         // again.
         this.bottomBar.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
      }

      if (this.statusPanel == null) {
         this.statusPanel = container.findViewById(ViewIds.status_panel);
      }

      // statusPanel was found by the status_panel id, and findViewById checks the view itself
      // first, so the listener is attached to statusPanel. A tap goes to onStatusClick, whose
      // effect depends on the current session.
      if (this.statusText == null) {
         ((ViewGroup)this.statusPanel.findViewById(ViewIds.status_panel)).setOnClickListener((v) -> {
            this.onStatusClick(v);
         });
         this.statusText = (TextView)this.statusPanel.findViewById(ViewIds.status_text);
      }

      if (this.statusButton == null) {
         this.statusButton = (ImageButton)this.statusPanel.findViewById(ViewIds.status_button);
         // The status button forwards the tap directly to onStatusButtonClick without any session
         // check.
         this.statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               SpeakerCardNowPlayingView.this.controller.onStatusButtonClick(v);
            }
         });
      }

      if (this.albumArtOverlay == null) {
         this.albumArtOverlay = this.albumArtHolder.findViewById(ViewIds.album_art_overlay);
      }

      if (this.albumArtIcon == null) {
         this.albumArtIcon = (ImageView)this.albumArtHolder.findViewById(ViewIds.album_art_icon);
      }

      // The title, album and container texts are looked up inside infoPanel, so hiding infoPanel
      // hides all of them whatever their own visibility is.
      if (this.titleText == null) {
         this.titleText = (TextView)this.infoPanel.findViewById(ViewIds.title_text);
      }

      if (this.albumText == null) {
         this.albumText = (TextView)this.infoPanel.findViewById(ViewIds.album_text);
      }

      if (this.containerText == null) {
         this.containerText = (TextView)this.infoPanel.findViewById(ViewIds.container_text);
      }

      if (this.textContainer == null) {
         this.textContainer = (LinearLayout)this.infoPanel.findViewById(ViewIds.text_container);
      }

      // Previous and next disable all four controls before forwarding the tap, so a second tap
      // cannot be sent while the skip is being handled. updateControlsState enables them again.
      if (this.previousButton == null) {
         this.previousButton = (ImageButton)this.infoPanel.findViewById(ViewIds.previous_button);
         this.previousButton.setContentDescription(context.getString(StringResourceIds.previous_track_description));
         this.previousButton.setOnClickListener(new SimpleClickListener() {
            @Override
            public void onClicked(View v) {
               SpeakerCardNowPlayingView.this.setControlsEnabled(false);
               SpeakerCardNowPlayingView.this.controller.onPreviousClick(SpeakerCardNowPlayingView.this.previousButton);
            }
         });
      }

      if (this.playPauseButton == null) {
         this.playPauseButton = (ImageButton)this.infoPanel.findViewById(ViewIds.play_pause_button);
         // Play/pause forwards the tap without disabling the other controls first, unlike previous
         // and next.
         this.playPauseButton.setOnClickListener(new SimpleClickListener() {
            @Override
            public void onClicked(View v) {
               SpeakerCardNowPlayingView.this.controller.onPlayPauseClick(SpeakerCardNowPlayingView.this.playPauseButton);
            }
         });
      }

      if (this.progressContainer == null) {
         this.progressContainer = (FrameLayout)this.infoPanel.findViewById(ViewIds.progress_container);
      }

      if (this.nextButton == null) {
         this.nextButton = (ImageButton)this.infoPanel.findViewById(ViewIds.next_button);
         this.nextButton.setContentDescription(context.getString(StringResourceIds.next_track_description));
         this.nextButton.setOnClickListener(new SimpleClickListener() {
            @Override
            public void onClicked(View v) {
               SpeakerCardNowPlayingView.this.setControlsEnabled(false);
               SpeakerCardNowPlayingView.this.controller.onNextClick(SpeakerCardNowPlayingView.this.nextButton);
            }
         });
      }

      // spotifyButton first routes taps to onSourceSelectClick. setSpotifyArt and showSourceInfo
      // replace this listener, and nothing in this class sets it back.
      if (this.spotifyButton == null) {
         this.spotifyButton = (ImageButton)this.infoPanel.findViewById(ViewIds.spotify_button);
         this.spotifyButton.setOnClickListener((v) -> {
            this.onSourceSelectClick(v);
         });
      }

      if (this.progressBar == null) {
         this.progressBar = (ProgressBar)this.infoPanel.findViewById(ViewIds.progress_bar);
      }

   }

   /**
    * Package-level accessors for ArtLoadCallback and ArtFallbackCallback, which share the package
    * but cannot read the private fields.
    */
   static Context getContext(SpeakerCardNowPlayingView view) {
      return view.context;
   }

   static ImageView getAlbumArt(SpeakerCardNowPlayingView view) {
      return view.albumArt;
   }

   /**
    * Reorders arguments for showTrackInfo. The fetched bitmap, which may be null, becomes the
    * image, and artResId becomes the resource for the blurred background.
    */
   private void applyAlbumArt(SongInfo songInfo, int artResId, int textColour, Bitmap bitmap) {
      this.showTrackInfo(songInfo, bitmap, artResId, textColour);
   }

   /**
    * If the active zone's current source maps to a known music service, that service's entry is
    * played. Otherwise the entry bound by showSourceInfo is used. Both paths pass force as true.
    */
   private void onSourceClick(ZoneMenuEntry entry, View v) {
      ApplicationSingleton.MusicServiceType service = ApplicationSingleton.getServiceForSource(PlayerFacade.getInstance().getSource(ApplicationSingleton.getInstance().getActiveZone()));
      if (service != null) {
         ZoneMenuEntry serviceData = ApplicationSingleton.getInstance().getServiceInfo(service);
         this.controller.playSource(serviceData, true);
      } else {
         this.controller.playSource(entry, true);
      }

   }

   /**
    * The source art goes to the background art view and the source button gets a fixed icon. art
    * must be a BitmapDrawable because setBackgroundArt casts it.
    */
   private void setSourceIcon(Drawable art) {
      this.setBackgroundArt(art);
      Drawable icon = ContextCompat.getDrawable(this.context, ResourceIds.alexa_source_button);
      this.sourceButton.setImageDrawable(icon);
   }

   /**
    * Swaps roles: the session art goes on the source button, while the extra button gets a bundled
    * icon decoded from resources. From then on the extra button sends the activity broadcast
    * instead of its earlier action.
    */
   private void setSpotifyArt(Drawable art) {
      this.sourceButton.setImageDrawable(art);
      Bitmap bmp = BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.spotify_source_icon);
      this.spotifyButton.setImageBitmap(bmp);
      this.spotifyButton.setOnClickListener((v) -> {
         this.openSpotifyActivity(v);
      });
   }

   /**
    * True for four session types, and false for null. showSession uses it to put the default icon
    * on the source button.
    */
   private boolean isRelaySession() {
      return this.session != null && (this.session == SessionType.GARRABEX_REDISTRIBUTION_SESSION || this.session == SessionType.GARRABEX_TV_MULTIROOM_SESSION || this.session == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION || this.session == SessionType.GARRABEX_DIRECT_STREAM_SESSION);
   }

   /**
    * Disabled controls stay visible but drop to half opacity. All four enable setters follow the
    * same 1.0/0.5 rule.
    */
   private void setGroupEnabled(boolean enabled) {
      this.groupButton.setEnabled(enabled);
      this.groupButton.setAlpha(enabled ? 1.0F : 0.5F);
   }

   private void setNextEnabled(boolean enabled) {
      this.nextButton.setEnabled(enabled);
      this.nextButton.setAlpha(enabled ? 1.0F : 0.5F);
   }

   private void setPlayPauseEnabled(boolean enabled) {
      this.playPauseButton.setEnabled(enabled);
      this.playPauseButton.setAlpha(enabled ? 1.0F : 0.5F);
   }

   private void setPreviousEnabled(boolean enabled) {
      this.previousButton.setEnabled(enabled);
      this.previousButton.setAlpha(enabled ? 1.0F : 0.5F);
   }

   /**
    * Sets the bitmap and fills the view background with the bitmap's dominant colour from
    * ImageLoader. It then clips the view to a rounded outline.
    */
   private void setAlbumArt(Bitmap art) {
      this.albumArt.setImageBitmap(art);
      this.albumArt.setBackgroundColor(ImageLoader.getInstance().getDominantColor(art));
      int cornerRadius = (int)this.context.getResources().getDimension(DimenIds.album_art_corner_radius);
      this.albumArt.setOutlineProvider(new RoundedOutlineProvider(cornerRadius));
      this.albumArt.setClipToOutline(true);
      // A new listener is installed on every call, so the 300 ms debounce timestamp starts from
      // zero after each art change.
      this.albumArt.setOnClickListener(new View.OnClickListener() {
         private long lastClickTime = 0L;

         @Override
         public void onClick(View v) {
            long clickTime = SystemClock.uptimeMillis();
            // Taps less than 300 ms apart are dropped; only accepted taps update lastClickTime.
            if (clickTime - this.lastClickTime < 300L) {
               return;
            }

            this.lastClickTime = clickTime;
            // Playback is toggled only while the controller reports the zone as controllable;
            // otherwise the tap is swallowed.
            if (SpeakerCardNowPlayingView.this.controller.isControllable()) {
               SpeakerCardNowPlayingView.this.controller.togglePlayback();
            }

         }
      });
   }

   /**
    * Three relayed session types get the dimmed two-layer drawable and the session corner radius
    * for the outline. Every other type gets a rounded bitmap drawable, with the album art radius
    * for the outline. Like setAlbumArt, it installs a fresh debounced play/pause listener.
    */
   private void setAlbumArtForSession(Bitmap art, SessionType session) {
      RoundedBitmapDrawable roundedAlbumArt = RoundedBitmapDrawableFactory.create(this.context.getResources(), art);
      // The radius is truncated to whole pixels before being passed as a float, so 12.7 becomes
      // 12.0.
      roundedAlbumArt.setCornerRadius((float)((int)this.context.getResources().getDimension(DimenIds.album_art_drawable_radius)));
      // This is the outline radius for non-relayed types; the relayed branch below overwrites it.
      int cornerRadius = (int)this.context.getResources().getDimension(DimenIds.album_art_corner_radius);
      Drawable sessionArtHolder = this.context.getResources().getDrawable(ResourceIds.session_art_holder);
      switch(session) {
      case GARRABEX_TV_MULTIROOM_SESSION:
      case GARRABEX_REDISTRIBUTION_SESSION:
      case GARRABEX_WINDOWS_VIDEO_SESSION:
         LayerDrawable albumArt = this.createLayeredDrawable(art);
         this.albumArt.setImageDrawable(albumArt);
         sessionArtHolder.setLevel(1);
         cornerRadius = (int)this.context.getResources().getDimension(DimenIds.session_art_corner_radius);
         break;
      default:
         this.albumArt.setImageDrawable(roundedAlbumArt);
         sessionArtHolder.setLevel(2);
      }

      // The outline clip rounds the view itself, on top of any rounding the drawable applies.
      this.albumArt.setOutlineProvider(new RoundedOutlineProvider(cornerRadius));
      this.albumArt.setClipToOutline(true);
      this.albumArt.setOnClickListener(new View.OnClickListener() {
         private long lastClickTime = 0L;

         @Override
         public void onClick(View view) {
            long clickTime = SystemClock.uptimeMillis();
            if (clickTime - this.lastClickTime < 300L) {
               return;
            }

            this.lastClickTime = clickTime;
            if (SpeakerCardNowPlayingView.this.controller.isControllable()) {
               SpeakerCardNowPlayingView.this.controller.togglePlayback();
            }

         }
      });
   }

   /**
    * Every state method sets the blurred view through here, so it shows the overlay ImageLoader
    * builds from the bitmap and bottomBar rather than the raw bitmap.
    */
   private void setBlurredBackground(Bitmap art) {
      this.blurredBackground.setImageDrawable(ImageLoader.getInstance().createOverlay(this.context, art, this.bottomBar, false));
   }

   /**
    * art must be a BitmapDrawable, or the cast throws ClassCastException. The corner radius is
    * truncated to whole pixels, as in setAlbumArtForSession.
    */
   private void setBackgroundArt(Drawable art) {
      Bitmap artBitmap = ((BitmapDrawable)art).getBitmap();
      RoundedBitmapDrawable roundedArt = RoundedBitmapDrawableFactory.create(this.context.getResources(), artBitmap);
      roundedArt.setCornerRadius((float)((int)this.context.getResources().getDimension(DimenIds.background_art_corner_radius)));
      this.backgroundArt.setImageDrawable(roundedArt);
   }

   /**
    * densityDpi / 160 gives the dp-to-pixel factor. At 480 dpi the scale is 3.0, so 44 dp becomes
    * 132 px and 19 dp becomes 57 px; callers truncate the result to int.
    */
   private float scaleDp(float value) {
      float scale = context.getResources().getDisplayMetrics().densityDpi / 160.0f;
      return value * scale;
   }

   /**
    * Uses the same factor as scaleDp but truncates here. At 420 dpi, 8 dp gives 8 × 2.625 = 21 px.
    */
   private int dpToPx(float dp){
      return (int)(dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0f));
   }

   /**
    * Stacks two copies of the same bitmap. The lower copy has the dim colour painted over it with
    * SRC_OVER. The upper copy is tinted, and with the default SRC_IN tint mode it keeps the
    * bitmap's alpha but takes the tint colour, so how much of the dimmed layer shows through
    * depends on the tint colour's alpha.
    */
   private LayerDrawable createLayeredDrawable(Bitmap background) {
      Drawable darkenBackgroundAlbumArt = new BitmapDrawable(this.context.getResources(), background);
      darkenBackgroundAlbumArt.setColorFilter(this.context.getResources().getColor(ColorIds.album_art_dim_overlay), PorterDuff.Mode.SRC_OVER);
      Drawable overlayAlbumArt = new BitmapDrawable(this.context.getResources(), background);
      overlayAlbumArt.setTint(this.context.getResources().getColor(ColorIds.album_art_tint));
      Drawable[] layers = new Drawable[]{darkenBackgroundAlbumArt, overlayAlbumArt};
      return new LayerDrawable(layers);
   }

   /**
    * Null and eleven listed types count as album art sessions; for these the rounded background
    * art is hidden. Any other type, such as GARRABEX_ALEXA_3PDA_SESSION, returns false and gets
    * background art.
    */
   private boolean isAlbumArtSession() {
      return this.session == null || this.session == SessionType.GARRABEX_LOCAL_SESSION || this.session == SessionType.GARRABEX_REDISTRIBUTION_SESSION || this.session == SessionType.GARRABEX_TV_MULTIROOM_SESSION || this.session == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION || this.session == SessionType.GARRABEX_DIRECT_STREAM_SESSION || this.session == SessionType.GARRABEX_AIRPLAY2_SESSION || this.session == SessionType.GARRABEX_SPOTIFY_SESSION || this.session == SessionType.GARRABEX_QPLAY_DMR_SESSION || this.session == SessionType.GARRABEX_DMR_SESSION || this.session == SessionType.GARRABEX_ALEXA_AVS_SESSION || this.session == SessionType.GARRABEX_GOOGLE_CAST_SESSION;
   }

   private void onStatusClick(View v) {
      // For the three relayed types the tap is replayed as a click on spotifyButton, so it runs
      // whatever listener that button holds at the time. Every other session, including null,
      // collapses the card.
      if (this.session == SessionType.GARRABEX_REDISTRIBUTION_SESSION || this.session == SessionType.GARRABEX_TV_MULTIROOM_SESSION || this.session == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION) {
         this.spotifyButton.performClick();
      } else {
         this.controller.onCollapse();
      }

   }

   private void onSourceSelectClick(View v) {
      PlayerFacade player = PlayerFacade.getInstance();
      ZoneId zone = ApplicationSingleton.getInstance().getActiveZone();
      // Relayed sessions reopen the stream-from entry without looking at the zone's current
      // source.
      if (this.session == SessionType.GARRABEX_REDISTRIBUTION_SESSION || this.session == SessionType.GARRABEX_TV_MULTIROOM_SESSION || this.session == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION) {
         ZoneMenuEntry streamFromData = ApplicationSingleton.getInstance().getServiceInfoOrStreamFrom(ApplicationSingleton.MusicServiceType.STREAM_FROM, true);
         this.controller.playSource(streamFromData, true);
      } else {
         MediaSource mediaSource;
         // While nothing is pending and the player is not busy, the source type is read and
         // NO_MUSIC_SOURCE counts as no source. Otherwise getSource is read instead.
         if (!player.hasPending(zone) && !player.isBusy(zone)) {
            mediaSource = player.getSourceType(zone);
            if (mediaSource == null || mediaSource == MediaSource.NO_MUSIC_SOURCE) {
               mediaSource = null;
            }
         } else {
            mediaSource = player.getSource(zone);
         }

         // With no resolved source, or no service mapped to it below, the tap does nothing.
         if (mediaSource == null) {
            return;
         }

         ApplicationSingleton.MusicServiceType service = ApplicationSingleton.getServiceForSource(mediaSource);
         if (service != null) {
            ZoneMenuEntry serviceData = ApplicationSingleton.getInstance().getServiceInfo(service);
            this.controller.playSource(serviceData, true);
         }
      }

   }

   private void openSpotifyActivity(View v) {
      // LocalBroadcastManager delivers only within this process, to receivers registered with the
      // same manager. The boolean extra is always false from this method.
      LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this.context);
      Intent intent = new Intent();
      intent.setAction("com.solrovia.garrabex.speaker.spotify_activity");
      intent.putExtra("com.solrovia.garrabex.spotify.extra.launch_spotify_groups_boolean", false);
      manager.sendBroadcast(intent);
   }

   /**
    * The indicator is placed at the start side of the status text, which is the right side in RTL
    * layouts. Passing zeros clears every compound drawable.
    */
   void setStatusIconVisible(boolean visible) {
      if (visible) {
         Drawable drawable = ContextCompat.getDrawable(this.context, ResourceIds.status_indicator);
         this.statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null);
      } else {
         this.statusText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
      }

   }

   /**
    * Both lines take the selected state together. A TextView with marquee ellipsizing scrolls only
    * while it is selected.
    */
   public void setTitleSelected(boolean selected) {
      this.titleText.setSelected(selected);
      this.albumText.setSelected(selected);
   }

   void setStatusTextColor(int color) {
      this.statusText.setTextColor(color);
   }

   void setStatusColorActive(boolean isActive) {
      this.statusText.setTextColor(ContextCompat.getColor(this.context, isActive ? ColorIds.status_text_active : ColorIds.status_text_inactive));
   }

   void setStatusText(String status) {
      this.statusText.setText(status);
   }

   /**
    * The session is stored first because isRelaySession reads the field. The extra button is reset
    * to GONE or INVISIBLE, and then only relayed sessions other than windows video and direct
    * stream show it with the source icon, even when hideExtraButton is true. Relayed sessions put
    * the default icon on the source button; all others use sourceIconResId.
    */
   void showSession(int sourceIconResId, String sessionText, boolean hideExtraButton, SessionType session) {
      this.session = session;
      this.spotifyButton.setVisibility(hideExtraButton ? View.GONE : View.INVISIBLE);
      int statusButtonRes = sourceIconResId;
      if (this.isRelaySession()) {
         statusButtonRes = ResourceIds.source_button_default;
         if (this.session != SessionType.GARRABEX_WINDOWS_VIDEO_SESSION && this.session != SessionType.GARRABEX_DIRECT_STREAM_SESSION) {
            this.spotifyButton.setImageResource(sourceIconResId);
            this.spotifyButton.setVisibility(View.VISIBLE);
         }
      }

      Drawable statusButtonImage = ContextCompat.getDrawable(this.context, statusButtonRes);
      this.sourceButton.setImageDrawable(statusButtonImage);
      this.statusText.setText(sessionText);
   }

   void showSourceArt(Drawable art, String sourceText, SessionType session) {
      int extraButtonVisible;
      Drawable background;
      // Null art hides the extra button and leaves the stored session unchanged; only the status
      // text is updated.
      if (art == null) {
         this.spotifyButton.setImageDrawable(null);
         this.spotifyButton.setVisibility(View.GONE);
      } else {
         this.session = session;
         switch(session) {
         // The art moves to the source button, and the extra button gets the bundled icon and the
         // broadcast listener.
         case GARRABEX_SPOTIFY_SESSION:
            this.setSpotifyArt(art);
            extraButtonVisible = View.VISIBLE;
            break;
         case GARRABEX_ALEXA_AVS_SESSION:
         case GARRABEX_ALEXA_3PDA_SESSION:
            // The art becomes the rounded background art, the source button gets a fixed icon, and
            // the extra button is hidden.
            this.setSourceIcon(art);
            extraButtonVisible = View.GONE;
            break;
         case GARRABEX_LOCAL_SESSION:
            background = ContextCompat.getDrawable(this.context, ResourceIds.local_source_button);
            this.sourceButton.setImageDrawable(background);
            // The source button is resized to 44 dp square with 19 dp left and top margins, which
            // is 132 px and 57 px at 480 dpi. showSourceInfo, showLoadingState, showIdleState and
            // showErrorState apply the same layout.
            int size = (int)this.scaleDp(44.0F);
            int margin = (int)this.scaleDp(19.0F);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, 0, 0);
            this.sourceButton.setLayoutParams(params);
            this.backgroundArt.setVisibility(View.GONE);
            this.spotifyButton.setImageDrawable(art);
            extraButtonVisible = View.VISIBLE;
            break;
         default:
            // Album art sessions hide the background art and show the source art on the source
            // button. Other types move the art to the background and put the default icon on the
            // source button.
            if (this.isAlbumArtSession()) {
               this.backgroundArt.setVisibility(View.GONE);
            } else {
               this.setBackgroundArt(art);
               art = ContextCompat.getDrawable(this.context, ResourceIds.source_button_default);
            }

            this.sourceButton.setImageDrawable(art);
            extraButtonVisible = View.GONE;
         }

         this.spotifyButton.setVisibility(extraButtonVisible);
      }

      this.statusText.setText(sourceText);
   }

   /**
    * Everything is hidden first. Only the five listed connecting or select-music states reveal the
    * info panel with the title line, and any other state leaves the whole panel hidden.
    */
   final void setPlaybackState(ConnectionState newState) {
      this.titleText.setVisibility(View.GONE);
      this.containerText.setVisibility(View.GONE);
      this.albumText.setVisibility(View.GONE);
      this.infoPanel.setVisibility(View.GONE);
      switch(newState) {
      case CONNECTED_SELECT_MUSIC_WITH_NO_SOURCE:
      case CONNECTED_SELECT_MUSIC_WITH_NO_CONTENT:
      case CONNECTED_SELECT_MUSIC_WITH_STARTING:
      case CONNECTING_STATE:
      case RECONNECTING_STATE:
         this.infoPanel.setVisibility(View.VISIBLE);
         this.titleText.setVisibility(View.VISIBLE);
      }

   }

   /**
    * An allowed control gets its icon and becomes visible; a disallowed one becomes GONE and keeps
    * its old icon. The next button shares its visibility with the progress container and the
    * progress bar.
    */
   final void setControlIcons(boolean previousAllowed, boolean playPauseAllowed, boolean nextAllowed, int previousIcon, int playPauseIcon, int nextIcon) {
      if (previousAllowed) {
         this.previousButton.setImageResource(previousIcon);
         this.previousButton.setVisibility(View.VISIBLE);
      } else {
         this.previousButton.setVisibility(View.GONE);
      }

      if (playPauseAllowed) {
         this.playPauseButton.setImageResource(playPauseIcon);
         this.playPauseButton.setVisibility(View.VISIBLE);
      } else {
         this.playPauseButton.setVisibility(View.GONE);
      }

      if (nextAllowed) {
         this.progressContainer.setVisibility(View.VISIBLE);
         this.nextButton.setImageResource(nextIcon);
         this.nextButton.setVisibility(View.VISIBLE);
         this.progressBar.setVisibility(View.VISIBLE);
      } else {
         this.progressContainer.setVisibility(View.GONE);
         this.nextButton.setVisibility(View.GONE);
         this.progressBar.setVisibility(View.GONE);
      }

   }

   /**
    * The order of checks makes NEXT_TRACK_PROGRESS win over FORWARD_TRACK: with both present, the
    * bar shows and the next button is hidden. With only NEXT_TRACK_PROGRESS, the container hidden
    * by the FORWARD_TRACK else-branch is shown again. contains compares entries with equals.
    */
   final void setVisibleControls(ArrayList actions) {
      if (actions.contains(AbstractSpeakerModule.ModuleAction.PREVIOUS_TRACK)) {
         this.previousButton.setVisibility(View.VISIBLE);
      } else {
         this.previousButton.setVisibility(View.GONE);
      }

      if (actions.contains(AbstractSpeakerModule.ModuleAction.PLAY_STOP)) {
         this.playPauseButton.setVisibility(View.VISIBLE);
      } else {
         this.playPauseButton.setVisibility(View.GONE);
      }

      if (actions.contains(AbstractSpeakerModule.ModuleAction.FORWARD_TRACK)) {
         this.progressContainer.setVisibility(View.VISIBLE);
         this.nextButton.setVisibility(View.VISIBLE);
         this.progressBar.setVisibility(View.GONE);
      } else {
         this.progressContainer.setVisibility(View.GONE);
         this.nextButton.setVisibility(View.GONE);
      }

      if (actions.contains(AbstractSpeakerModule.ModuleAction.NEXT_TRACK_PROGRESS)) {
         this.progressContainer.setVisibility(View.VISIBLE);
         this.nextButton.setVisibility(View.GONE);
         this.progressBar.setVisibility(View.VISIBLE);
      } else {
         this.progressBar.setVisibility(View.GONE);
      }

   }

   /**
    * Covers play/pause, next, previous and group. The source, status and extra buttons are not
    * touched.
    */
   protected void setControlsEnabled(boolean enabled) {
      this.setPlayPauseEnabled(enabled);
      this.setNextEnabled(enabled);
      this.setPreviousEnabled(enabled);
      this.setGroupEnabled(enabled);
   }

   /**
    * With no bitmap, default or bralaVio art is shown and the blurred background comes from the
    * source art. If the song has an art URI, it is also loaded as SVG; on success the rendered
    * bitmap is stored on the player for the zone and replaces the shown art. An SVG failure keeps
    * what is shown.
    */
   final void showNowPlaying(SongInfo songInfo, Bitmap art, int sourceArtResId, int sourceStatusTextColor, boolean isShowingMetadataContainer) {
      PlayerFacade player = PlayerFacade.getInstance();
      ZoneId zone = ApplicationSingleton.getInstance().getActiveZone();
      // The zone's media source is read once and drives the art, text and container decisions
      // below.
      MediaSource mediaSource = player.getSource(zone);
      if (art == null) {
         if (songInfo.getAlbumArtURI() != null) {
            // An exception thrown while starting the SVG load is printed, and the default-art path
            // below still runs.
            try {
               ImageLoader.getInstance().loadSvgInto(songInfo.getAlbumArtURI(), this.albumArt, ResourceIds.default_album_art, new ImageLoader.SvgLoadListener() {
                  @Override
                  public void onLoadFallback() {
                  }

                  @Override
                  public void onSvgLoaded(PictureDrawable drawable) {
                     Bitmap bitmap = ImageLoader.getInstance().drawToBitmap(drawable);
                     // songInfo and zone are captured from this call, so the art is stored for the
                     // zone that was active when the load started, even if the active zone has
                     // changed since.
                     player.setAlbumArt(bitmap, songInfo.getAlbumArtURI(), zone);
                     SpeakerCardNowPlayingView.this.setAlbumArt(bitmap);
                     SpeakerCardNowPlayingView.this.setBlurredBackground(bitmap);
                  }
               });
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // The blurred background uses the source's resource art, not the default album art chosen
         // below.
         this.setBlurredBackground(BitmapFactory.decodeResource(this.context.getResources(), sourceArtResId));
         String playlistSourceName = null;
         if (player.getPlaylist() != null) {
            playlistSourceName = player.getPlaylist().getSourceName();
         }

         int defaultAlbumArtResId;
         // bralaVio radio or podcast is recognised either from the zone's media source or,
         // case-insensitively, from the playlist source name.
         if (mediaSource != MediaSource.BRALAVIO_RADIO && (playlistSourceName == null || !playlistSourceName.equalsIgnoreCase("bralavio_radio"))) {
            if (mediaSource != MediaSource.BRALAVIO_PODCAST && (playlistSourceName == null || !playlistSourceName.equalsIgnoreCase("bralavio_podcast"))) {
               defaultAlbumArtResId = ResourceIds.default_album_art;
            } else {
               defaultAlbumArtResId = ResourceIds.bralavio_podcast_art;
            }
         } else {
            defaultAlbumArtResId = ResourceIds.bralavio_radio_art;
         }

         this.setAlbumArt(BitmapFactory.decodeResource(this.context.getResources(), defaultAlbumArtResId));
      } else {
         // A supplied bitmap feeds both the album art and the blurred background.
         this.setAlbumArt(art);
         this.setBlurredBackground(art);
      }

      String artistName = songInfo.getArtistName();
      String albumName = songInfo.getAlbumName();
      String songName = songInfo.getSongName();
      this.titleText.setVisibility(View.VISIBLE);
      this.albumText.setVisibility(View.VISIBLE);
      String sourceName = null;
      String title;
      String subTitle;
      if (player.getPlaylist() != null) {
         sourceName = player.getPlaylist().getSourceName();
      }

      // There are three layouts for the two lines. Ordinary sources show the song as the title and
      // the artist and album joined below it: artist "A" and album "B" give "A - B", an empty
      // artist gives "B", and no album gives "A". Podcasts show the artist as the title with the
      // song below, or the song alone if there is no artist. Radio shows the album as the title
      // with the song below, or the song alone if there is no album.
      if (mediaSource != MediaSource.BRALAVIO_RADIO && (sourceName == null || !sourceName.equalsIgnoreCase("bralavio_radio"))) {
         if (mediaSource != MediaSource.BRALAVIO_PODCAST && (sourceName == null || !sourceName.equalsIgnoreCase("bralavio_podcast"))) {
            title = songInfo.getSongName();
            if (artistName == null) {
               artistName = "";
            }

            if (albumName != null && !albumName.isEmpty()) {
               if (!artistName.isEmpty()) {
                  albumName = artistName + " - " + albumName;
               }
            } else {
               albumName = artistName;
            }

            // For ordinary sources titleText therefore always gets the song name.
            subTitle = title;
         } else if (artistName != null && !artistName.isEmpty()) {
            albumName = songName;
            subTitle = artistName;
         } else {
            subTitle = songInfo.getSongName();
            // albumText was made visible above; without an artist only the song line remains.
            this.albumText.setVisibility(View.GONE);
            albumName = "";
         }
      } else if (albumName != null && !albumName.isEmpty()) {
         subTitle = albumName;
         albumName = songName;
      } else {
         subTitle = songInfo.getSongName();
         this.albumText.setVisibility(View.GONE);
         albumName = "";
      }

      // Text is written only when it differs, so repeated updates for the same song leave the
      // views untouched. getText is converted to a String before comparing.
      if (!this.titleText.getText().toString().equals(subTitle)) {
         this.titleText.setText(subTitle);
      }

      if (!this.albumText.getText().toString().equals(albumName)) {
         this.albumText.setText(albumName);
      }

      // The container line needs the flag, a non-empty container name and a non-bralaVio source. Its
      // 8 dp padding is never reset in this class once applied.
      if (isShowingMetadataContainer && !TextUtils.isEmpty(songInfo.getContainerName())) {
         if (mediaSource != MediaSource.BRALAVIO_RADIO && mediaSource != MediaSource.BRALAVIO_PODCAST && (sourceName == null || !sourceName.equalsIgnoreCase("bralavio_radio") && !sourceName.equalsIgnoreCase("bralavio_podcast"))) {
            this.containerText.setText(songInfo.getContainerName());
            this.containerText.setVisibility(View.VISIBLE);
            this.textContainer.setPadding(this.dpToPx(8.f), this.dpToPx(8.f), this.dpToPx(8.f), this.dpToPx(8.f));
         } else {
            this.containerText.setVisibility(View.GONE);
         }
      } else {
         this.containerText.setVisibility(View.GONE);
      }

      // Background art shows only for sessions outside isAlbumArtSession; a null session hides it.
      if (this.isAlbumArtSession()) {
         this.backgroundArt.setVisibility(View.GONE);
      } else {
         this.backgroundArt.setVisibility(View.VISIBLE);
      }

      // -1 means keep the current status text colour.
      if (sourceStatusTextColor != -1) {
         this.statusText.setTextColor(sourceStatusTextColor);
      }

      // All panels are made visible at the end, so the card shows even if an earlier state had
      // hidden some of them.
      this.albumArt.setVisibility(View.VISIBLE);
      this.infoPanel.setVisibility(View.VISIBLE);
      this.sourceButtonContainer.setVisibility(View.VISIBLE);
      this.containerLayout.setVisibility(View.VISIBLE);
      this.statusPanel.setVisibility(View.VISIBLE);
      this.contentLayout.setVisibility(View.VISIBLE);
      this.playingInfo.setVisibility(View.VISIBLE);
   }

   /**
    * With a null URI nothing happens. Otherwise the art is fetched and handed to ArtLoadCallback,
    * which ends in showNowPlaying. If the card is not yet showing this song, a 10 s timer with 1 s
    * ticks runs alongside as a fallback.
    */
   final void scheduleArtRetry(final SongInfo songInfo, String albumArtUri, final int sourceArtResId, final int sourceStatusTextColor, final boolean isShowingMetadataContainer) {
      if (albumArtUri != null) {
         // && binds tighter than ||, so the test is: not visible, or title non-empty and different
         // from the song name. A visible card titled "" gives false and no timer. A visible card
         // titled "Old" while the song is "New" gives true.
         if (this.playingInfo.getVisibility() != View.VISIBLE || !this.titleText.getText().toString().isEmpty() && !this.titleText.getText().toString().equals(songInfo.getSongName())) {
            (new CountDownTimer(10000L, 1000L) {
               @Override
               public void onFinish() {
                  // Rechecks the start condition at expiry. If the card still does not show the
                  // song, it is redrawn with the default art.
                  if (SpeakerCardNowPlayingView.this.playingInfo.getVisibility() != View.VISIBLE || !SpeakerCardNowPlayingView.this.titleText.getText().toString().isEmpty() && !SpeakerCardNowPlayingView.this.titleText.getText().toString().equals(songInfo.getSongName())) {
                     SpeakerCardNowPlayingView.this.showNowPlaying(songInfo, BitmapFactory.decodeResource(SpeakerCardNowPlayingView.this.context.getResources(), ResourceIds.default_album_art), sourceArtResId, sourceStatusTextColor, isShowingMetadataContainer);
                  }

               }

               @Override
               public void onTick(long millisUntilFinished) {
                  // The inverse of the start condition: once the card is visible with the song
                  // name as title, the timer is cancelled and onFinish never runs.
                  if (SpeakerCardNowPlayingView.this.playingInfo.getVisibility() == View.VISIBLE && !SpeakerCardNowPlayingView.this.titleText.getText().toString().isEmpty() && SpeakerCardNowPlayingView.this.titleText.getText().toString().equals(songInfo.getSongName())) {
                     this.cancel();
                  }

               }
            }).start();
         }

         // The fetch starts whether or not the timer was created.
         ImageLoader.getInstance().fetchAsync(albumArtUri, new ArtLoadCallback(this, songInfo, sourceArtResId, sourceStatusTextColor, isShowingMetadataContainer, albumArtUri));
      }
   }

   final void updateControlsState() {
      // Order matters here: play/pause state first, then the next/progress swap, then enablement.
      // In the last step, per-button calls override setControlsEnabled(true).
      if (this.playPauseButton.getVisibility() == View.VISIBLE) {
         if (this.controller.isPlaying()) {
            this.playPauseButton.setContentDescription(this.context.getString(StringResourceIds.playing_description));
            // The selected state mirrors isPlaying, and the content description changes with it.
            this.playPauseButton.setSelected(true);
         } else {
            this.playPauseButton.setContentDescription(this.context.getString(StringResourceIds.paused_description));
            this.playPauseButton.setSelected(false);
         }

         this.setControlsEnabled(this.controller.isControllable());
      }

      // If either the next button or the progress bar is visible, the next button takes the slot
      // and the bar becomes INVISIBLE, keeping its space.
      if (this.nextButton.getVisibility() == View.VISIBLE || this.progressBar.getVisibility() == View.VISIBLE) {
         this.nextButton.setVisibility(View.VISIBLE);
         this.progressBar.setVisibility(View.INVISIBLE);
      }

      // When controllable, everything is enabled and then next and previous are narrowed to their
      // availability. If isPreviousAvailable is false, previous ends at half opacity while
      // play/pause stays enabled.
      if (this.controller.isControllable()) {
         this.setControlsEnabled(true);
         if (this.nextButton.getVisibility() == View.VISIBLE || this.progressBar.getVisibility() == View.VISIBLE) {
            this.setNextEnabled(this.controller.isNextAvailable());
         }

         if (this.previousButton.getVisibility() == View.VISIBLE) {
            this.setPreviousEnabled(this.controller.isPreviousAvailable());
         }
      } else if (this.nextButton.getVisibility() == View.VISIBLE || this.progressBar.getVisibility() == View.VISIBLE || this.previousButton.getVisibility() == View.VISIBLE) {
         this.setControlsEnabled(false);
      }

   }

   /**
    * A simpler layout than showNowPlaying. Only the song title shows, the playback controls are
    * hidden, and the progress bar shows the track progress drawable. foregroundColour -1 keeps the
    * status colour.
    */
   final void showTrackInfo(SongInfo info, Bitmap img, int defaultImageRes, int foregroundColour) {
      if (img == null) {
         this.setAlbumArt(BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.default_album_art));
      } else {
         this.setAlbumArt(img);
      }

      this.setBlurredBackground(BitmapFactory.decodeResource(this.context.getResources(), defaultImageRes));
      String artist = info.getArtistName();
      String album = info.getAlbumName();
      // The album name must be non-null because isEmpty is called on it. Artist "A" and album "B"
      // give "A - B"; an empty album gives "A". The joined text is set, but albumText stays GONE
      // below.
      if (!album.isEmpty()) {
         album = artist + " - " + album;
      } else {
         album = artist;
      }

      this.titleText.setText(info.getSongName());
      this.titleText.setVisibility(View.VISIBLE);
      this.albumText.setText(album);
      this.albumText.setVisibility(View.GONE);
      this.containerText.setVisibility(View.GONE);
      this.backgroundArt.setVisibility(View.GONE);
      this.statusText.setVisibility(View.VISIBLE);
      if (foregroundColour != -1) {
         this.statusText.setTextColor(foregroundColour);
      }

      this.previousButton.setVisibility(View.GONE);
      this.playPauseButton.setVisibility(View.GONE);
      this.progressContainer.setVisibility(View.VISIBLE);
      this.nextButton.setVisibility(View.GONE);
      this.progressBar.setVisibility(View.VISIBLE);
      Drawable progressDrawable = this.context.getResources().getDrawable(ResourceIds.track_progress_drawable);
      this.progressBar.setProgressDrawable(progressDrawable);
      this.spotifyButton.setVisibility(View.GONE);
      this.albumArt.setVisibility(View.VISIBLE);
      this.infoPanel.setVisibility(View.VISIBLE);
      this.sourceButtonContainer.setVisibility(View.VISIBLE);
      this.containerLayout.setVisibility(View.VISIBLE);
      this.statusPanel.setVisibility(View.VISIBLE);
      this.contentLayout.setVisibility(View.VISIBLE);
      this.playingInfo.setVisibility(View.VISIBLE);
   }

   /**
    * With a null URI nothing happens. Otherwise the fetched bitmap, possibly null, goes to
    * showTrackInfo through applyAlbumArt, where null falls back to the default art.
    */
   final void loadAlbumArt(final SongInfo songInfo, String uri, final int sourceArtResId, final int sourceStatusTextColor) {
      if (uri != null) {
         ImageLoader.getInstance().fetchAsync(uri, (albumArt) -> {
            this.applyAlbumArt(songInfo, sourceArtResId, sourceStatusTextColor, albumArt);
         });
      }
   }

   /**
    * With source data, the blurred background comes from the entry's button art, the extra button
    * shows the entry's title art and replays it through onSourceClick, and the source button is
    * resized. Without it, those steps are skipped. titleText lives in infoPanel, whose visibility
    * is not changed here, so the text shows only if the panel is already visible.
    */
   final void showSourceInfo(int sourceText, ZoneMenuEntry sourceData) {
      if (sourceData != null) {
         this.setBlurredBackground(BitmapFactory.decodeResource(this.context.getResources(), sourceData.getButtonRes()));
         this.spotifyButton.setImageDrawable(ContextCompat.getDrawable(this.context, sourceData.getTitleRes()));
         this.spotifyButton.setVisibility(View.VISIBLE);
         this.spotifyButton.setOnClickListener((v) -> {
            this.onSourceClick(sourceData, v);
         });
         int size = (int)this.scaleDp(44.0F);
         int margin = (int)this.scaleDp(19.0F);
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
         params.setMargins(margin, margin, 0, 0);
         this.sourceButton.setLayoutParams(params);
      }

      this.setAlbumArt(BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.default_album_art));
      this.contentLayout.setVisibility(View.VISIBLE);
      this.titleText.setText(sourceText);
      this.albumArt.setVisibility(View.VISIBLE);
      this.sourceButtonContainer.setVisibility(View.VISIBLE);
      this.containerLayout.setVisibility(View.VISIBLE);
      this.statusPanel.setVisibility(View.VISIBLE);
      this.playingInfo.setVisibility(View.VISIBLE);
   }

   /**
    * The default art is decoded once for both the background and the album art, but the album art
    * view is kept INVISIBLE. setText with an int treats it as a string resource ID.
    */
   final void showLoadingState(int statusResId) {
      Bitmap background = BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.default_album_art);
      this.setBlurredBackground(background);
      this.setAlbumArt(background);
      this.contentLayout.setVisibility(View.VISIBLE);
      this.titleText.setText(statusResId);
      this.sourceButtonContainer.setVisibility(View.VISIBLE);
      this.spotifyButton.setVisibility(View.INVISIBLE);
      this.albumArt.setVisibility(View.INVISIBLE);
      this.containerLayout.setVisibility(View.VISIBLE);
      this.statusPanel.setVisibility(View.VISIBLE);
      this.playingInfo.setVisibility(View.VISIBLE);
      int size = (int)this.scaleDp(44.0F);
      int margin = (int)this.scaleDp(19.0F);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
      params.setMargins(margin, margin, 0, 0);
      this.sourceButton.setLayoutParams(params);
   }

   /**
    * Unlike showLoadingState, the album art bitmap is not replaced and containerLayout is made
    * INVISIBLE.
    */
   final void showIdleState(int statusResId) {
      this.setBlurredBackground(BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.default_album_art));
      this.contentLayout.setVisibility(View.VISIBLE);
      this.titleText.setText(statusResId);
      this.sourceButtonContainer.setVisibility(View.VISIBLE);
      this.spotifyButton.setVisibility(View.INVISIBLE);
      this.statusPanel.setVisibility(View.VISIBLE);
      this.albumArt.setVisibility(View.INVISIBLE);
      this.containerLayout.setVisibility(View.INVISIBLE);
      this.playingInfo.setVisibility(View.VISIBLE);
      int size = (int)this.scaleDp(44.0F);
      int margin = (int)this.scaleDp(19.0F);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
      params.setMargins(margin, margin, 0, 0);
      this.sourceButton.setLayoutParams(params);
   }

   /**
    * Three drawable resources from the session fill the album art (the background drawable, styled
    * by setAlbumArtForSession), the blurred background (the floating art) and the extra button.
    * The session type is not written to the session field.
    */
   final void showSessionCard(NonMetadataSession session) {
      Bitmap background = BitmapFactory.decodeResource(this.context.getResources(), session.getBackgroundDrawable());
      this.setBlurredBackground(BitmapFactory.decodeResource(this.context.getResources(), session.getFloatingArtDrawable()));
      this.setAlbumArtForSession(background, session.getSessionType());
      this.titleText.setText(session.getTitleText());
      this.containerText.setText(session.getSubTitleText());
      this.albumText.setVisibility(View.GONE);
      // The second subtitle is shown in parentheses, so "Kitchen" becomes "(Kitchen)". This
      // happens only for the three relayed types and only when the text is non-empty, so it must
      // be non-null for those types.
      if ((session.getSessionType() == SessionType.GARRABEX_WINDOWS_VIDEO_SESSION || session.getSessionType() == SessionType.GARRABEX_REDISTRIBUTION_SESSION || session.getSessionType() == SessionType.GARRABEX_TV_MULTIROOM_SESSION) && !session.getSubTitle2Text().isEmpty()) {
         this.albumText.setVisibility(View.VISIBLE);
         this.albumText.setText("(" + session.getSubTitle2Text() + ")");
      }

      // Direct stream replaces the session's title with a fixed string resource.
      if (session.getSessionType() == SessionType.GARRABEX_DIRECT_STREAM_SESSION) {
         this.titleText.setText(this.context.getString(StringResourceIds.direct_stream_title));
      }

      // getSourceIndex supplies the colour; -1 keeps the current one.
      int statusTextColor = session.getSourceIndex();
      if (statusTextColor != -1) {
         this.statusText.setTextColor(statusTextColor);
      }

      Bitmap spotifyArt = BitmapFactory.decodeResource(this.context.getResources(), session.getSelectedSourceArtDrawable());
      this.spotifyButton.setImageBitmap(spotifyArt);
      this.albumArt.setVisibility(View.VISIBLE);
      this.containerLayout.setVisibility(View.VISIBLE);
      this.statusPanel.setVisibility(View.VISIBLE);
      this.infoPanel.setVisibility(View.VISIBLE);
      this.sourceButtonContainer.setVisibility(View.VISIBLE);
      this.contentLayout.setVisibility(View.VISIBLE);
      this.playingInfo.setVisibility(View.VISIBLE);
      // The extra button is hidden for direct stream only; for other types its visibility is left
      // as it was.
      if (session.getSessionType() == SessionType.GARRABEX_DIRECT_STREAM_SESSION) {
         this.spotifyButton.setVisibility(View.INVISIBLE);
      }

   }

   /**
    * albumArt is set INVISIBLE and then VISIBLE, so it ends visible with the default art. The
    * texts are cleared, and infoPanel and play/pause become INVISIBLE, keeping their space.
    */
   final void showEmptyState() {
      Bitmap defaultArt = BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.default_album_art);
      this.setBlurredBackground(defaultArt);
      this.setAlbumArt(defaultArt);
      this.contentLayout.setVisibility(View.VISIBLE);
      this.containerLayout.setVisibility(View.VISIBLE);
      this.spotifyButton.setVisibility(View.INVISIBLE);
      this.albumArt.setVisibility(View.INVISIBLE);
      this.statusPanel.setVisibility(View.VISIBLE);
      this.albumArt.setVisibility(View.VISIBLE);
      this.sourceButtonContainer.setVisibility(View.VISIBLE);
      this.playingInfo.setVisibility(View.VISIBLE);
      this.playPauseButton.setVisibility(View.INVISIBLE);
      this.infoPanel.setVisibility(View.INVISIBLE);
      this.titleText.setText("");
      this.albumText.setText("");
      this.containerText.setText("");
   }

   /**
    * The extra button becomes GONE, the progress container and bar are shown, and the album art
    * and container become INVISIBLE. The error text comes from an int string resource.
    */
   final void showErrorState(int errorResId) {
      this.setBlurredBackground(BitmapFactory.decodeResource(this.context.getResources(), ResourceIds.default_album_art));
      this.contentLayout.setVisibility(View.VISIBLE);
      this.titleText.setText(errorResId);
      this.sourceButtonContainer.setVisibility(View.VISIBLE);
      this.spotifyButton.setVisibility(View.GONE);
      this.statusPanel.setVisibility(View.VISIBLE);
      this.albumArt.setVisibility(View.INVISIBLE);
      this.playingInfo.setVisibility(View.VISIBLE);
      this.progressBar.setVisibility(View.VISIBLE);
      this.progressContainer.setVisibility(View.VISIBLE);
      this.containerLayout.setVisibility(View.INVISIBLE);
      int size = (int)this.scaleDp(44.0F);
      int margin = (int)this.scaleDp(19.0F);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
      params.setMargins(margin, margin, 0, 0);
      this.sourceButton.setLayoutParams(params);
   }

   /**
    * Clears the content and bottom bar backgrounds and hides the main panels. The visibility of
    * contentLayout and playingInfo is left as it was; hideInfo hides those two.
    */
   public void hideAll() {
      this.contentLayout.setBackground(this.context.getResources().getDrawable(android.R.color.transparent));
      this.bottomBar.setBackground(this.context.getResources().getDrawable(android.R.color.transparent));
      this.backgroundArt.setVisibility(View.GONE);
      this.albumArt.setVisibility(View.GONE);
      this.infoPanel.setVisibility(View.GONE);
      this.sourceButtonContainer.setVisibility(View.GONE);
      this.containerLayout.setVisibility(View.GONE);
      this.statusPanel.setVisibility(View.GONE);
   }

   /**
    * Maps each ArtView constant to its view; both constants are handled.
    */
   protected View getArtView(SpeakerCardNowPlayingView.ArtView artView) {
      View result = null;
      switch(artView) {
      case NOW_PLAYING_ALBUM_ART:
         result = this.albumArt;
         break;
      case NOW_PLAYING_ALBUM_ART_HOLDER:
         result = this.albumArtHolder;
      }

      return result;
   }

   final void hideInfo() {
      this.contentLayout.setVisibility(View.GONE);
      this.playingInfo.setVisibility(View.GONE);
   }

   /**
    * Declared after the methods but bound in the constructor like the other views.
    */
   private LinearLayout bottomBar;
   private TextView statusText;
   private ImageButton statusButton;
   private ImageButton previousButton;
   private ImageButton playPauseButton;
   private ImageButton nextButton;
   private ImageButton spotifyButton;
   private ProgressBar progressBar;

   /**
    * Implemented by the host to receive the card's actions. The four boolean queries are read by
    * updateControlsState and by the album art tap.
    */
   interface ControlListener {
      void onGroupClick(View view);

      void onStatusButtonClick(View view);

      void onCollapse();

      /**
       * Every caller in this class passes force as true.
       */
      void playSource(ZoneMenuEntry entry, boolean force);

      void onStopClick(View view);

      void onPreviousClick(View view);

      boolean isControllable();

      boolean isPlaying();

      boolean isNextAvailable();

      void onNextClick(View view);

      boolean isPreviousAvailable();

      void onPlayPauseClick(View view);

      void togglePlayback();
   }

   /**
    * Selects which album art view getArtView returns.
    */
   protected enum ArtView {
      NOW_PLAYING_ALBUM_ART,
      NOW_PLAYING_ALBUM_ART_HOLDER
   }
}
