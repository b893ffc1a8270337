/*
 * Wraps a native DLNA media-server client and a DLNA play queue behind one process-wide object,
 * and connects them to the shared player facade for playback. Discovery and browsing go through
 * the server API, and a chosen server is selected there and remembered. Tracks from that server
 * are queued and then played through the player facade, with each track's stream URL and metadata.
 * The queue and its playing index are saved to shared preferences per server UDN, so connecting to
 * the same server again can restore them. Player errors, queue progress and queue completion come
 * back through the listener interfaces this class implements.
 */
package com.solrovia.garrabex.sdk.dlna;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solrovia.garrabex.sdk.controller.AnalyticsEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.RepeatMode;
import com.solrovia.garrabex.sdk.controller.SongInfo;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.PlayerContentType;
import com.solrovia.garrabex.sdk.player.MediaError;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlaybackError;
import com.solrovia.garrabex.sdk.player.PlaybackResult;
import com.solrovia.garrabex.sdk.player.PlayerComponents;
import com.solrovia.garrabex.sdk.player.PlayerErrorListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

import app.playback.CheckResult;
import app.playback.GarraBexPlayQueue;
import app.playback.PlayQueueListener;
import app.playback.TrackChecker;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that serves as the error listener, track checker and queue listener of its own play
 * queue. Most public calls expect initialize and initializeSdk to have run first, because
 * preferences, context and the server API are all set there.
 */
public class DlnaManager implements PlayerErrorListener, TrackChecker, PlayQueueListener {
   private static String TAG = "sdk.dlna";
   private static String LOG_PREFIX = "GarraBexDlnaSingleton - ";
   /**
    * Last server state handed to setMediaServerState; the constructor starts it at
    * MEDIA_SERVER_IDLE.
    */
   private DlnaEvent mediaServerState;
   private DlnaServerApi dlnaApi;
   /**
    * Guards registering the Wi-Fi receiver, so that register and unregister calls stay paired.
    */
   private boolean wifiMonitorRunning;
   private DLNAWifiConnectionMonitor wifiConnectionMonitor;
   private String ipAddress;
   private InetAddress addressOfThisDevice;
   /**
    * Server whose tracks are actually queued, as opposed to selectedServer, which is only the one
    * the user picked. Persisted queue data is keyed by this server's UDN.
    */
   private MediaServer currentlyStreamingServer;
   private DlnaPlaybackCallback playbackCallback;
   private boolean initialized;
   private PlayerFacade player;
   private SharedPreferences preferences;
   private ItemId currentItem;
   private SearchListener searchListener;
   private DlnaEventListener eventListener;
   private Context context;
   /**
    * Stays null until runInitialization creates it, and is then replaced by each server list the
    * API returns.
    */
   private ArrayList mediaServers;
   private MediaServer selectedServer;
   private String statusMessage = "";
   /**
    * Writes the whole queue for the streaming server. It runs on the main thread through
    * mainHandler, after onComplete posts it with a delay.
    */
   private final Runnable savePlayQueueRunnable = new Runnable() {
      public void run() {
         DlnaManager.getTag();
         (new StringBuilder()).append(DlnaManager.getLogPrefix()).append("mSavePlayQueueRunnable - about to actually save");
         if(DlnaManager.this.currentlyStreamingServer != null) {
            DlnaManager.this.savePlayQueue(DlnaManager.this.playQueue.getPlayQueue(), DlnaManager.this.currentlyStreamingServer);
         } else {
            DlnaManager.getTag();
            (new StringBuilder()).append(DlnaManager.getLogPrefix()).append("mCurrentlyStreamingDeviceItem was null on mSavePlayQueueRunnable");
         }

      }
   };
   /**
    * Field initializers run before the constructor body, so the queue already exists when the
    * constructor registers the listener again.
    */
   private final GarraBexPlayQueue playQueue = new GarraBexPlayQueue("DLNA", this);
   /**
    * Bound to the main looper, so every posted callback and the delayed save run on the UI thread.
    */
   private final Handler mainHandler;
   private Gson gson;
   /**
    * Maps a device UDN to the server saved with it. It is mirrored as JSON under the map
    * preference key, and loadPlayQueue uses it to tell whether a server's URLs have changed.
    */
   private HashMap serverMap;

   /**
    * Picks which component handles the next step. Only an automatic advance inside DLNA media can
    * yield config, and only at the end of the queue with no wrap-around. With 3 items at index 2
    * and REPEAT_OFF, this returns config. Under REPEAT_ALL it returns queue, unless the queue has
    * just 1 item.
    */
   public PlaybackResult getNextResult(MediaSource source, boolean automatic, ZoneId zoneId) {
      if(source == MediaSource.DLNA_MEDIA && automatic) {
         int size = this.playQueue.getActivePlayQueue().size();
         if((this.playQueue.getCurrentIndex() != size - 1 || this.getRepeatMode() == RepeatMode.REPEAT_ALL && size != 1)) {
            return PlayerComponents.queue;
         }

         return PlayerComponents.config;
      } else {
         return PlayerComponents.queue;
      }
   }

   /**
    * Releases this zone in the player facade; the queue itself is left as it is.
    */
   @Override
   public void reset(ZoneId zoneId) {
      this.player.releaseZone(zoneId);
   }

   /**
    * Sends a fixed command code to the zone and passes the DLNA playback delegate singleton along
    * with it.
    */
   public void sendZoneCommand(ZoneId zoneId) {
      PlayerFacade.getInstance().sendCommand(zoneId, 3917398, DlnaPlaybackDelegate.getInstance());
   }

   /**
    * Does nothing until initializeSdk has set the flag. With clearSelection set, it also forgets
    * the selected server and current item and clears the queue without touching saved preferences.
    */
   public void stopDiscovery(boolean clearSelection) {
      if(this.initialized) {
         this.dlnaApi.cleanup();
         if(clearSelection) {
            this.selectedServer = null;
            this.setCurrentItem((ItemId)null);
            this.playQueue.clearPlayQueueInternal((ZoneId)null, false);
         }
      }

   }

   /**
    * Records the choice in memory and as the last known server, then hands the server's fields to
    * the native layer. A saved queue is loaded only when the current zone is not already playing
    * DLNA media, so an active DLNA session is not overwritten.
    */
   public void connectServer(MediaServer server) {
      this.selectedServer = server;
      SharedPreferences prefs = this.preferences;
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString("com.solrovia.garrabex.sdk.dlna.last_known_mediaserver", server.getDeviceUdn());
         editor.apply();
      }

      try {
         // the native layer may raise DlnaException without declaring it
         if(false) {
            throw (DlnaException)null;
         }

         // The native call takes exactly three URL strings. Missing entries and null entries
         // become empty strings, and any URLs after the third are dropped. For example, a
         // two-element array gives the strings a, b and "".
         String[] deviceUrl = server.getDeviceUrl();
         String firstUrl;
         String secondUrl;
         String thirdUrl;
         if(deviceUrl.length > 2) {
            firstUrl = deviceUrl[0] == null ? "" : deviceUrl[0];
            secondUrl = deviceUrl[1] == null ? "" : deviceUrl[1];
            thirdUrl = deviceUrl[2] == null ? "" : deviceUrl[2];
         } else if(deviceUrl.length > 1) {
            firstUrl = deviceUrl[0] == null ? "" : deviceUrl[0];
            secondUrl = deviceUrl[1] == null ? "" : deviceUrl[1];
            thirdUrl = "";
         } else if(deviceUrl.length == 1) {
            firstUrl = deviceUrl[0] == null ? "" : deviceUrl[0];
            secondUrl = "";
            thirdUrl = "";
         } else {
            firstUrl = "";
            secondUrl = "";
            thirdUrl = "";
         }

         // Null string fields are passed down as empty strings; the family, port and address
         // values go through unchanged.
         String deviceName = server.getDeviceName() != null ? server.getDeviceName() : "";
         String deviceUdn = server.getDeviceUdn() != null ? server.getDeviceUdn() : "";
         String deviceSid = server.getDeviceSid() != null ? server.getDeviceSid() : "";
         String deviceType = server.getDeviceType() != null ? server.getDeviceType() : "";
         String contentServiceType = server.getContentServiceType() != null ? server.getContentServiceType() : "";
         this.dlnaApi.selectServer(deviceName, deviceUdn, deviceSid, deviceType, firstUrl, secondUrl, thirdUrl, contentServiceType, server.getSinFamily(), server.getSinPort(), server.getSAddress());
         // loadPlayQueue reads preferences without a null check, so this path needs initialize to
         // have run.
         if(!this.isValid(GarraBexController.getInstance().getCurrentZone())) {
            this.loadPlayQueue(server);
         }
      } catch (DlnaException e) {
         e.printStackTrace();
      }

   }

   /**
    * Notifies the loader listener once and then drops it, so a later release or a successful play
    * does not notify it a second time.
    */
   public void releaseResources() {
      if(this.eventListener != null) {
         this.eventListener.onReleaseLoader();
         this.eventListener = null;
      }

      System.gc();
   }

   /**
    * Returns the instance the holder class creates when it is first used.
    */
   public static synchronized DlnaManager getInstance() {
      return InstanceHolder.INSTANCE;
   }

   /**
    * Shuffle and REPEAT_ONE are kept apart here: turning shuffle on while in REPEAT_ONE, with
    * adjustRepeat set, moves repeat to REPEAT_ALL. The shuffle flag is also passed to the player
    * for the DLNA source.
    */
   public void setShuffleState(boolean enabled, boolean adjustRepeat) {
      this.playQueue.setShuffle(enabled);
      if(enabled && adjustRepeat && this.playQueue.getRepeatMode() == RepeatMode.REPEAT_ONE) {
         this.setRepeatMode(RepeatMode.REPEAT_ALL);
      }

      this.player.setSourceEnabled(MediaSource.DLNA_MEDIA, enabled);
   }

   /**
    * Tears down in a fixed order: the loader listener, then any pending delayed save, then a
    * synchronous save, then clearing the queue. Saving before the clear is what keeps the queue
    * stored for the next connection.
    */
   public void cleanupSdk() {
      if(this.eventListener != null) {
         this.eventListener.onReleaseLoader();
         this.eventListener = null;
      }

      // Drops the delayed save, so it cannot later run against the cleared queue.
      this.mainHandler.removeCallbacks(this.savePlayQueueRunnable);
      if(this.currentlyStreamingServer != null) {
         this.savePlayQueue(this.playQueue.getPlayQueue(), this.currentlyStreamingServer);
         this.saveCurrentPlayingIndex(this.playQueue.getCurrentMetaDataIndex(), this.currentlyStreamingServer);
      } else {
         (new StringBuilder()).append(LOG_PREFIX).append("mCurrentlyStreamingDeviceItem was null on cleanupSDK");
      }

      // This clear does not write preferences, so the data just saved stays in place.
      this.playQueue.clearPlayQueueInternal((ZoneId)null, false);
      this.notifySearchListener();

      // Any exception during the remaining teardown is swallowed, and the method still reaches the
      // final garbage-collection request.
      try {
         (new StringBuilder()).append(LOG_PREFIX).append(" DLNA cleanupSDK() Called  ");
         this.clearPending();
         this.stopWifiMonitor();
         (new Thread(new Runnable() {
            public void run() {
               DlnaManager.this.stopDiscovery(true);
            }
         })).start();
         // Cleared last, so the receiver above is unregistered with the same context that
         // registered it. The discovery thread started just before does not read the context.
         this.context = null;
      } catch (Exception e) {
         ;
      }

      System.gc();
   }

   /**
    * Only the first call stores a context and starts the Wi-Fi monitor. Later calls keep that
    * first context but still refresh the player, the zone command, preferences and the server map.
    */
   public void initialize(Context appContext) {
      GarraBexController.getInstance().logEntryAnalytics(AnalyticsEvent.DLNA.getLabel() + "_" + AnalyticsEvent.ENTRY.getLabel());
      this.player = PlayerFacade.getInstance();
      // Expired entries in the DLNA cache are also cleared, but only on this first setup.
      if(this.context == null) {
         this.context = appContext;
         this.wifiMonitorRunning = false;
         this.startWifiMonitor();
         (new DlnaCacheManager(this.context)).clearExpiredCache();
      }

      this.sendZoneCommand(GarraBexController.getInstance().getCurrentZone());
      // Preferences must be loaded before loadServerMap, which reads from them.
      this.preferences = this.context.getSharedPreferences("com.solrovia.garrabex.sdk.dlna.dlna_preferences", Context.MODE_PRIVATE);
      this.loadServerMap();
   }

   /**
    * Private, so the instance held by InstanceHolder is the only one built here. The queue starts
    * empty and idle, with an empty server map.
    */
   private DlnaManager() {
      this.playQueue.setPlayQueueListener(this);
      this.setMediaServerState(DlnaEvent.MEDIA_SERVER_IDLE);
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.gson = new Gson();
      this.serverMap = new HashMap();
   }

   private void clearPending() {
   }

   /**
    * Stores the index under a key made of a fixed prefix plus the server UDN, so each server keeps
    * its own position.
    */
   private void saveCurrentPlayingIndex(int index, MediaServer server) {
      (new StringBuilder()).append(LOG_PREFIX).append("saveCurrentPlayingIndex - [").append(index).append("] ; mediaServer: [").append(server.getDeviceName()).append("], UDN: ").append(server.getDeviceUdn());
      SharedPreferences.Editor editor = this.preferences.edit();
      editor.putInt("com.solrovia.garrabex.sdk.dlna.dlna_play_queue_currently_playing_preference" + server.getDeviceUdn(), index);
      editor.apply();
   }

   /**
    * Every queue entry must be an ItemId, as the cast requires. The queue JSON goes under the
    * UDN-suffixed key. The server is also added to the map, and the whole map is rewritten in the
    * same editor so both are applied together.
    */
   private void savePlayQueue(List<SongInfo> queue, MediaServer server) {
      (new StringBuilder()).append(LOG_PREFIX).append("savePlayQueue - [").append(queue.size()).append("] ; mediaServer: [").append(server.getDeviceName()).append("], UDN: ").append(server.getDeviceUdn());
      ArrayList items = new ArrayList();

      for(SongInfo song : queue) {
         items.add((ItemId)song);
      }

      SharedPreferences.Editor editor = this.preferences.edit();
      String json = this.gson.toJson(items);
      editor.putString("com.solrovia.garrabex.sdk.dlna.dlna_play_queue_preference" + server.getDeviceUdn(), json);
      this.serverMap.put(server.getDeviceUdn(), server);
      editor.putString("com.solrovia.garrabex.sdk.dlna.dlna_play_queue_map_preference", this.gson.toJson(this.serverMap));
      editor.apply();
   }

   /**
    * Replaces the in-memory map with the saved one. When nothing has been saved yet, the map is
    * left as it is.
    */
   private void loadServerMap() {
      String json = this.preferences.getString("com.solrovia.garrabex.sdk.dlna.dlna_play_queue_map_preference", (String)null);
      if(!TextUtils.isEmpty(json)) {
         Type type = (new TypeToken<HashMap<String, MediaServer>>() {
         }).getType();
         HashMap savedMap = (HashMap)this.gson.fromJson(json, type);
         this.serverMap.clear();
         this.serverMap.putAll(savedMap);
      }
   }

   /**
    * Restores the queue and position saved for this server's UDN, with the index defaulting to 0.
    */
   private void loadPlayQueue(MediaServer server) {
      (new StringBuilder()).append(LOG_PREFIX).append("loadPlayQueue - mediaServer: [").append(server.getDeviceName()).append("], UDN: ").append(server.getDeviceUdn());
      MediaServer savedServer = (MediaServer)this.serverMap.get(server.getDeviceUdn());
      // If the saved entry's URL array differs from the server's, nothing is loaded and the
      // current queue is left untouched. If there is no saved entry at all, loading still goes
      // ahead by UDN.
      if(savedServer != null && !Arrays.equals(savedServer.getDeviceUrl(), server.getDeviceUrl())) {
         (new StringBuilder()).append(LOG_PREFIX).append("savedMediaServer Url is not equal! savedMediaServer: [").append(savedServer).append("], mediaServer: [").append(server).append("]");
      } else {
         String json = this.preferences.getString("com.solrovia.garrabex.sdk.dlna.dlna_play_queue_preference" + server.getDeviceUdn(), (String)null);
         int index = this.preferences.getInt("com.solrovia.garrabex.sdk.dlna.dlna_play_queue_currently_playing_preference" + server.getDeviceUdn(), 0);
         // No saved JSON clears the queue, so a queue from another server does not stay attached
         // to this one.
         if(TextUtils.isEmpty(json)) {
            this.playQueue.clearPlayQueueInternal((ZoneId)null, false);
         } else {
            Type type = (new TypeToken<ArrayList<ItemId>>() {
            }).getType();
            ArrayList savedItems = (ArrayList)this.gson.fromJson(json, type);
            List items = new ArrayList();
            items.addAll(savedItems);
            this.playQueue.replacePlayQueue(items, index);
         }
      }
   }

   /**
    * Posted to the main thread, and the listener is read under the instance lock, so a
    * setSearchListener call made in between is respected.
    */
   private void notifySearchListener() {
      this.mainHandler.post(new Runnable() {
         public void run() {
            synchronized(DlnaManager.this) {
               if(DlnaManager.this.searchListener != null) {
                  DlnaManager.this.searchListener.onCancelLoad();
               }

            }
         }
      });
   }

   /**
    * Removes both per-UDN keys and this server's map entry, then rewrites the map JSON so it stays
    * consistent with the removed queue.
    */
   private void deletePlayQueue(MediaServer server) {
      (new StringBuilder()).append(LOG_PREFIX).append("deletePlayQueue - mediaServer: [").append(server.getDeviceName()).append("], UDN: ").append(server.getDeviceUdn());
      SharedPreferences.Editor editor = this.preferences.edit();
      editor.remove("com.solrovia.garrabex.sdk.dlna.dlna_play_queue_preference" + server.getDeviceUdn());
      editor.remove("com.solrovia.garrabex.sdk.dlna.dlna_play_queue_currently_playing_preference" + server.getDeviceUdn());
      this.serverMap.remove(server.getDeviceUdn());
      editor.putString("com.solrovia.garrabex.sdk.dlna.dlna_play_queue_map_preference", this.gson.toJson(this.serverMap));
      editor.apply();
   }

   /**
    * Converts by ordinal position, so it depends on both enums listing matching cases in the same
    * order. An ordinal past the end of CheckResult becomes INVALID_METADATA.
    */
   private CheckResult toCheckResult(PlaybackError error) {
      int ordinal = error.ordinal();
      CheckResult result;
      if(ordinal < CheckResult.values().length) {
         result = CheckResult.values()[ordinal];
      } else {
         result = CheckResult.INVALID_METADATA;
      }

      return result;
   }

   /**
    * Under REPEAT_ALL there is always a next track. Otherwise one exists only while index + 1 is
    * less than the size; at index 4 of 5 items, the result is false.
    */
   private boolean hasNextTrack() {
      List items = this.getPlayQueueItems();
      boolean hasNext;
      if(this.getRepeatMode() != RepeatMode.REPEAT_ALL && this.getCurrentIndex() + 1 >= items.size()) {
         hasNext = false;
      } else {
         hasNext = true;
      }

      return hasNext;
   }

   /**
    * Sends the zone event on the calling thread and then posts the callback to the main thread.
    */
   private synchronized void notifyMediaChanged(final ZoneId zoneId, final MediaSource source, final MediaError error) {
      this.sendZoneEvent(zoneId);
      if(this.playbackCallback != null) {
         this.mainHandler.post(new Runnable() {
            public void run() {
               DlnaPlaybackCallback callback;
               // The callback is read again at run time, so a clearPlaybackCallback call after
               // posting stops the notification.
               synchronized(DlnaManager.this) {
                  callback = DlnaManager.this.playbackCallback;
               }

               if(callback != null) {
                  callback.onMediaChanged(zoneId, source, error);
               }
            }
         });
      }

   }

   /**
    * Builds a JSON object holding only the selected server's UDN, or returns null when no server
    * is selected.
    */
   private String currentDeviceJson() {
      MediaServer server = this.getSelectedServer();
      String json = null;
      if(server != null) {
         try {
            JSONObject object = new JSONObject();
            object.put("deviceUdn", this.getSelectedServer().getDeviceUdn());
            json = object.toString();
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      return json;
   }

   private void registerZoneListener(ZoneId zoneId) {
      PlayerFacade.getInstance().setZoneListener(this, zoneId);
   }

   private void setCurrentItem(ItemId item) {
      this.currentItem = item;
   }

   private void setStreamingServer(MediaServer server) {
      this.currentlyStreamingServer = server;
   }

   /**
    * Listens for connectivity changes and supplicant state changes. It needs a non-null context,
    * which initialize sets before calling it.
    */
   private void startWifiMonitor() {
      if(!this.wifiMonitorRunning) {
         (new StringBuilder()).append(LOG_PREFIX).append("DLNA startWifiConnectionMonitor ");
         this.wifiMonitorRunning = true;
         this.wifiConnectionMonitor = new DLNAWifiConnectionMonitor();
         IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
         filter.addAction("android.net.wifi.supplicant.STATE_CHANGE");
         this.context.registerReceiver(this.wifiConnectionMonitor, filter);
      }

   }

   /**
    * Unregistering a receiver that is not registered throws IllegalArgumentException, so that case
    * is caught. In either case the reference and the flag are reset, and a later start can
    * register again.
    */
   private void stopWifiMonitor() {
      if(this.wifiMonitorRunning) {
         if(this.wifiConnectionMonitor != null) {
            (new StringBuilder()).append(LOG_PREFIX).append(" DLNA stopWifiConnectionMonitor ");

            try {
               this.context.unregisterReceiver(this.wifiConnectionMonitor);
               this.wifiConnectionMonitor = null;
            } catch (IllegalArgumentException e) {
               (new StringBuilder()).append(LOG_PREFIX).append("stopDLNAWifiConnectionMonitor - caught IllegalArgumentException");
               this.wifiConnectionMonitor = null;
            }
         }

         this.wifiMonitorRunning = false;
      }

   }

   /**
    * Runs only after a queue change that succeeded. It adopts the selected server when nothing is
    * streaming, or when the selected server's UDN differs. If a server is streaming and none is
    * selected, nothing changes.
    */
   private void updateStreamingServer(CheckResult result) {
      MediaServer selected = this.getSelectedServer();
      MediaServer streaming = this.getStreamingServer();
      // The streaming server's UDN must not be null here, because equals is called on it.
      if((streaming == null || selected != null && !streaming.getDeviceUdn().equals(selected.getDeviceUdn())) && result == CheckResult.NO_ERROR) {
         this.setStreamingServer(selected);
      }

   }

   static String getTag() {
      return TAG;
   }

   static String getLogPrefix() {
      return LOG_PREFIX;
   }

   /**
    * Also deletes the persisted queue for the streaming server, so that a later connectServer does
    * not restore it.
    */
   public CheckResult clearPlayQueue(ZoneId zoneId) {
      this.setCurrentItem((ItemId)null);
      MediaServer server = this.currentlyStreamingServer;
      if(server != null) {
         this.deletePlayQueue(server);
      }

      return this.playQueue.clearPlayQueueInternal(zoneId, false);
   }

   public boolean isShuffleEnabled() {
      return this.playQueue.isShuffle();
   }

   /**
    * At index 0 without wrap-around, meaning not REPEAT_ALL or a single-item queue, this returns
    * registry. Every other case, including sources other than DLNA, returns queue.
    */
   public PlaybackResult getPreviousResult(MediaSource source, ZoneId zoneId) {
      if(source == MediaSource.DLNA_MEDIA) {
         return this.playQueue.getCurrentIndex() == 0 && (this.getRepeatMode() != RepeatMode.REPEAT_ALL || this.playQueue.getActivePlayQueue().size() == 1) ? PlayerComponents.registry : PlayerComponents.queue;
      }

      return PlayerComponents.queue;
   }

   /**
    * The zone listener is registered before the tracks start, so events raised while starting
    * reach this object.
    */
   public PlaybackError startPlayback(List items, int startIndex, ZoneId zoneId) {
      // A copy is passed on, so later changes to the caller's list do not reach the queue.
      List queue = new ArrayList();
      queue.addAll(items);
      this.registerZoneListener(zoneId);
      // On success, the selected server becomes the streaming server that persistence is keyed to.
      CheckResult result = this.playQueue.startTracks(queue, startIndex, true, zoneId);
      if(result == CheckResult.NO_ERROR) {
         this.setStreamingServer(this.getSelectedServer());
         this.sendZoneCommand(zoneId);
      }

      return this.toPlaybackError(result);
   }

   public PlaybackError skipToIndex(int index, ZoneId zoneId) {
      return this.toPlaybackError(this.playQueue.startPlayQueueFromIndex(index, zoneId));
   }

   public int getCurrentMetaDataIndex() {
      return this.playQueue.getCurrentMetaDataIndex();
   }

   public void sendZoneEvent(ZoneId zoneId) {
      PlayerFacade.getInstance().sendCommand(zoneId, 9932682);
   }

   /**
    * Returns a new list holding the active queue's entries cast to ItemId; the cast needs every
    * entry to be one.
    */
   public List getPlayQueueItems() {
      List queue = this.playQueue.getActivePlayQueue();
      List items = new ArrayList();

      for(SongInfo song : (List<SongInfo>)queue) {
         items.add((ItemId)song);
      }

      return items;
   }

   public int getCurrentIndex() {
      return this.playQueue.getCurrentIndex();
   }

   public synchronized void clearPlaybackCallback() {
      this.playbackCallback = null;
   }

   public MediaServer getStreamingServer() {
      return this.currentlyStreamingServer;
   }

   /**
    * Cycles OFF to ALL, ALL to ONE, and ONE back to OFF. Entering ONE turns shuffle off, with
    * adjustRepeat false so repeat is not changed back.
    */
   public void cycleRepeatMode() {
      switch(this.getRepeatMode()) {
         case REPEAT_OFF:
            this.setRepeatMode(RepeatMode.REPEAT_ALL);
            break;
         case REPEAT_ONE:
            this.setRepeatMode(RepeatMode.REPEAT_OFF);
            break;
         case REPEAT_ALL:
            this.setRepeatMode(RepeatMode.REPEAT_ONE);
            if(this.isShuffleEnabled()) {
               this.setShuffleState(false, false);
            }
            break;
         default:
            break;
      }

   }

   /**
    * Sets the mode on the queue and also passes it to the player for the DLNA source.
    */
   public void setRepeatMode(RepeatMode mode) {
      this.playQueue.setRepeatMode(mode);
      this.player.setSourceHandler(MediaSource.DLNA_MEDIA, mode);
   }

   /**
    * Returns false without a context and false when no networks are reported. If a Wi-Fi entry
    * exists, its connection state decides the result. When networks are listed but none is Wi-Fi,
    * the result is true.
    */
   public boolean isWifiConnected() {
      Context appContext = this.context;
      if(appContext == null) {
         return false;
      }

      ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
      if(allNetworkInfo != null && allNetworkInfo.length != 0) {
         for(NetworkInfo info : allNetworkInfo) {
            // type 1 is Wi-Fi
            if(info.getType() == 1) {
               return connectivityManager.getNetworkInfo(1).isConnected();
            }
         }

         return true;
      }

      return false;
   }

   /**
    * Whether the selected server's content changed since the last time this was asked.
    */
   public boolean isContentModified() {
      return this.dlnaApi != null && this.dlnaApi.hasContentChanged();
   }

   public String getIpAddress() {
      return this.ipAddress;
   }

   public String getLastKnownMediaServer() {
      SharedPreferences prefs = this.preferences;
      if(prefs != null) {
         return prefs.getString("com.solrovia.garrabex.sdk.dlna.last_known_mediaserver", "");
      }

      return "";
   }

   /**
    * Returns null until a context is set and runInitialization has created the API. Otherwise it
    * returns the last response, which may still carry a response error. The retries below block
    * the calling thread. A failure the native layer reports is thrown as DlnaException.
    */
   public BrowseContentSuperSet browse(String objectId, int startIndex, int requestedCount) throws DlnaException {
      // Socket-connect errors get up to 3 extra attempts, 3 seconds apart. An interrupt during the
      // wait restores the interrupt flag and returns the last result.
      if(this.context != null && this.dlnaApi != null) {
         int socketRetries = 0;
         int sameSizeRetries = 0;
         boolean retry;
         BrowseContentSuperSet result;
         do {
            retry = false;
            result = this.dlnaApi.browseContent(objectId, startIndex, requestedCount);
            if(result != null && result.getResponseError() != null) {
               if(result.getResponseError() == BrowseResultCode.UPNP_SOCKET_CONNECT && socketRetries < 3) {
                  socketRetries++;
                  try {
                     Thread.sleep(3000L);
                  } catch (InterruptedException e) {
                     Thread.currentThread().interrupt();
                     return result;
                  }
               } else {
                  // The continue jumps to the loop test with retry still false, so any other
                  // error, or a page size already at 1, ends the loop and returns that result.
                  if(result.getResponseError() != BrowseResultCode.DATA_MORE_THAN_REQUESTED || requestedCount <= 1) {
                     continue;
                  }

                  // shrink the requested page until the server stops sending more than asked for
                  if(requestedCount > 5) {
                     // Pages larger than 5 are halved, then reduced by one each time, so 12
                     // becomes 6, then 3, 2 and 1. A size that reaches exactly 5, as with 40, 20,
                     // 10, 5, is retried 10 more times before it drops to 4.
                     requestedCount /= 2;
                  } else if(requestedCount == 5 && sameSizeRetries < 10) {
                     sameSizeRetries++;
                  } else {
                     requestedCount--;
                  }
               }

               // Only reached for the two retried cases: a socket error or a page-size change.
               retry = true;
            }
         } while(retry);

         return result;
      }

      return null;
   }

   /**
    * A null list from the API clears the current list. Clearing also empties a list handed out by
    * an earlier call, because the same object is returned until it is replaced. Without an API,
    * the previous list comes back unchanged, which is null before runInitialization.
    */
   public synchronized ArrayList getMediaServerList(boolean forceRefresh) {
      try {
         // the native layer may raise DlnaException without declaring it
         if(false) {
            throw (DlnaException)null;
         }

         DlnaServerApi api = this.dlnaApi;
         if(api != null) {
            ArrayList servers = api.getServerList();
            if(servers != null) {
               (new StringBuilder()).append(LOG_PREFIX).append("  DLNA MediaServer List SIZE = ").append(servers.size());
               this.mediaServers.clear();
               this.mediaServers = servers;

               for(MediaServer server : (ArrayList<MediaServer>)servers) {
                  (new StringBuilder()).append(LOG_PREFIX).append("  DLNA MediaServer = ").append(server.getDeviceName());
               }
            } else {
               (new StringBuilder()).append(LOG_PREFIX).append("  DLNA NO MediaServer Received ");
               this.mediaServers.clear();
            }
         } else {
            (new StringBuilder()).append(LOG_PREFIX).append("DLNA  getMediaServerListFromNative called.. null mDlnaAPI.... ");
         }
      } catch (DlnaException e) {
      }

      return this.mediaServers;
   }

   public DlnaEvent getMediaServerState() {
      return this.mediaServerState;
   }

   public ItemId getCurrentItem() {
      return this.currentItem;
   }

   public RepeatMode getRepeatMode() {
      return this.playQueue.getRepeatMode();
   }

   public MediaServer getSelectedServer() {
      return this.selectedServer;
   }

   /**
    * Replays the current track only for DLNA media, and reports success only on NO_ERROR.
    */
   public boolean playCurrentTrack(MediaSource source, ZoneId zoneId) {
      return MediaSource.DLNA_MEDIA == source && this.playQueue.goToCurrentTrack(false, zoneId) == CheckResult.NO_ERROR;
   }

   /**
    * A user-initiated skip is passed through to the queue; only NO_ERROR counts as success.
    */
   public boolean goToNextTrack(boolean userInitiated, ZoneId zoneId) {
      CheckResult result = this.playQueue.goToNextTrack(userInitiated, zoneId);
      (new StringBuilder()).append("GarraBexDlnaSingleton - goToNextTrack: ").append(result);
      return result == CheckResult.NO_ERROR;
   }

   public boolean goToPreviousTrack(ZoneId zoneId) {
      CheckResult result = this.playQueue.goToPreviousTrack(zoneId);
      (new StringBuilder()).append("GarraBexDlnaSingleton - goToPreviousTrack: ").append(result);
      return result == CheckResult.NO_ERROR;
   }

   /**
    * The flag is set before the work is attempted, so it stays true even when initialization
    * fails.
    */
   public boolean initializeSdk() {
      this.initialized = true;
      return this.runInitialization(false);
   }

   /**
    * Saves the playing index each time it changes, but only while a server is streaming.
    */
   @Override
   public void onProgress(int index) {
      (new StringBuilder()).append(LOG_PREFIX).append("onCurrentlyPlayingIndexUpdated - about to save: ").append(index);
      MediaServer server = this.currentlyStreamingServer;
      if(server != null) {
         this.saveCurrentPlayingIndex(index, server);
      } else {
         (new StringBuilder()).append(LOG_PREFIX).append("mCurrentlyStreamingDeviceItem was null on onCurrentlyPlayingIndexUpdated");
      }

   }

   /**
    * Builds a new native API and a new server list, then stops discovery on it before setting it
    * up. The device's Wi-Fi address from setIpAddressOfThisDevice is used when known; otherwise
    * the controller's address is used.
    */
   boolean runInitialization(boolean clearSelection) {
      this.dlnaApi = new DlnaServerApi();
      this.mediaServers = new ArrayList();
      this.stopDiscovery(clearSelection);
      if(this.addressOfThisDevice != null) {
         (new StringBuilder()).append(LOG_PREFIX).append(" DLNA mAddressOfThisDevice ").append(this.addressOfThisDevice.getHostAddress());
         this.ipAddress = this.addressOfThisDevice.getHostAddress();
      } else {
         this.ipAddress = GarraBexController.getInstance().getIpAddress();
      }

      (new StringBuilder()).append(LOG_PREFIX).append("DLNA initializationProcess mIpAddress = ").append(this.ipAddress).append(" calling cleanup first");
      // Returns false as soon as native setup or the server search fails, and leaves the new API
      // in place either way.
      if(!this.dlnaApi.initialize(GarraBexDlnaSDKJNI.class.getClassLoader(), this.ipAddress)) {
         (new StringBuilder()).append(LOG_PREFIX).append(" DLNA failed in setUpSDK() method of JNI ");
         return false;
      }

      (new StringBuilder()).append(LOG_PREFIX).append(" DLNA setUpSDK() JNI successfully ");
      (new StringBuilder()).append(LOG_PREFIX).append(" DLNA about to call searchMediaServer() ");
      if(!this.dlnaApi.searchServers()) {
         (new StringBuilder()).append(LOG_PREFIX).append(" DLNA failed in searchMediaServer() method of JNI ");
         return false;
      }

      (new StringBuilder()).append(LOG_PREFIX).append(" DLNA searchMediaServer() JNI successfully  ");
      return true;
   }

   /**
    * Debounces saving: each call cancels the pending save and schedules a new one 10 seconds
    * later. Repeated calls therefore produce a single write, 10 seconds after the last one.
    */
   @Override
   public void onComplete() {
      this.mainHandler.removeCallbacks(this.savePlayQueueRunnable);
      this.mainHandler.postDelayed(this.savePlayQueueRunnable, 10000L);
   }

   /**
    * Needs runInitialization to have created the API.
    */
   public boolean isServerConnected() {
      return this.dlnaApi.isConnected();
   }

   public boolean isInitialized() {
      return this.initialized;
   }

   /**
    * Passes the move straight to the queue.
    */
   public void moveItem(int fromIndex, int toIndex) {
      this.playQueue.movePlayQueueItem2(fromIndex, toIndex);
   }

   /**
    * Passes the zone's count from the player through unchanged.
    */
   @Override
   public int getStatus(ZoneId zoneId) {
      return this.player.getCount(zoneId);
   }

   /**
    * If a next track exists, skipping waits 1 second and runs off the calling thread. The error is
    * reported only if that skip fails. Without a next track, the error is reported at once.
    */
   @Override
   public void onPlayerError(final ZoneId zoneId, final MediaSource source, final MediaError error) {
      if(this.hasNextTrack()) {
         // Each error gets its own single-thread executor. Shutting it down right after scheduling
         // still lets the delayed task run, because of the executor's default policy for delayed
         // tasks.
         ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
         executor.schedule(new Runnable() {
            public void run() {
               if(!DlnaManager.this.goToNextTrack(false, zoneId)) {
                  DlnaManager.this.notifyMediaChanged(zoneId, source, error);
               }
            }
         }, 1L, TimeUnit.SECONDS);
         executor.shutdown();
      } else {
         this.notifyMediaChanged(zoneId, source, error);
      }

   }

   /**
    * Runs initialization on a new thread with clearSelection set, so the selected server, the
    * current item and the queue are reset.
    */
   public void reinitialize() {
      (new Thread(new Runnable() {
         public void run() {
            DlnaManager.this.runInitialization(true);
         }
      })).start();
   }

   /**
    * This and the other add methods below pass the queue's result back unchanged. After a success,
    * each may adopt the selected server for streaming.
    */
   public CheckResult playNow(SongInfo song, ZoneId zoneId) {
      CheckResult result = this.playQueue.addTrack(song, zoneId);
      this.updateStreamingServer(result);
      return result;
   }

   /**
    * The reverse of toCheckResult, also by ordinal: an ordinal past the end of PlaybackError
    * becomes INVALID_METADATA.
    */
   PlaybackError toPlaybackError(CheckResult result) {
      int ordinal = result.ordinal();
      PlaybackError[] errors = PlaybackError.values();
      return errors.length > ordinal ? errors[ordinal] : PlaybackError.INVALID_METADATA;
   }

   /**
    * Uses whether the player reports the zone as active.
    */
   @Override
   public boolean isSupported(ZoneId zoneId) {
      return this.player.isActive(zoneId);
   }

   public synchronized void setSearchListener(SearchListener listener) {
      this.searchListener = listener;
   }

   public CheckResult playNext(SongInfo song, ZoneId zoneId, boolean flag) {
      CheckResult result = this.playQueue.addTrackToNextInQueue(song, zoneId, flag);
      this.updateStreamingServer(result);
      return result;
   }

   public void setEventListener(DlnaEventListener listener) {
      this.eventListener = listener;
   }

   public CheckResult insertAt(SongInfo song, int index, ZoneId zoneId) {
      CheckResult result = this.playQueue.addTrackToIndexInQueue(song, index, zoneId);
      this.updateStreamingServer(result);
      return result;
   }

   public synchronized void setPlaybackCallback(DlnaPlaybackCallback callback) {
      this.playbackCallback = callback;
   }

   public CheckResult addToEnd(SongInfo song, ZoneId zoneId, boolean flag) {
      CheckResult result = this.playQueue.addTrackToEndOfQueue(song, zoneId, flag);
      this.updateStreamingServer(result);
      return result;
   }

   /**
    * A zone counts as valid only while its current player source is DLNA media.
    */
   @Override
   public boolean isValid(ZoneId zoneId) {
      return this.player.getSource(zoneId) == MediaSource.DLNA_MEDIA;
   }

   /**
    * Returns the queue's pair as it is, without changing it.
    */
   public androidx.core.util.Pair removeItem(int index, ZoneId zoneId) {
      return this.playQueue.removeTrackFromQueue2(index, zoneId);
   }

   /**
    * Accepts only ItemId tracks; anything else is INVALID_METADATA, and a track with an empty
    * stream URL is INVALID_URL.
    */
   @Override
   public CheckResult checkFormat(SongInfo song, ZoneId zoneId) {
      if(song instanceof ItemId) {
         ItemId item = (ItemId)song;
         String streamUrl = item.getStreamUrl();
         if(TextUtils.isEmpty(streamUrl)) {
            return CheckResult.INVALID_URL;
         }

         String albumArtUri;
         // A failure reading the album art is tolerated, and the track plays without a cover URL.
         try {
            albumArtUri = item.getAlbumArtUri();
         } catch (Exception e) {
            e.printStackTrace();
            albumArtUri = null;
         }

         (new StringBuilder()).append(LOG_PREFIX).append("DLNA Nowplaying after getTracksDetails : Track Id = ").append(item.getItemId()).append(" Url = ").append(item.getStreamUrl()).append(" and ArtistName = ").append(item.getArtist()).append("Album Name = ").append(item.getAlbum()).append(" CoverUrl = ").append(albumArtUri);
         String titleName = item.getTitleName();
         String album = item.getAlbum();
         String artist = item.getArtist();
         String containerName = song.getContainerName();
         String containerPath = item.getContainerPath();
         // Plays the stream together with its title, artist, album and container details, and tags
         // it with the selected server's UDN JSON.
         PlaybackError error = this.player.playResource(streamUrl, containerName, containerPath, "", titleName, artist, album, albumArtUri, MediaSource.DLNA_MEDIA, PlayerContentType.PLAYLIST, this.currentDeviceJson(), zoneId, 0);
         if(error == PlaybackError.NO_ERROR) {
            // After the first successful play, the loader listener is notified once and dropped,
            // and the track becomes the current item.
            if(this.eventListener != null) {
               this.eventListener.onReleaseLoader();
               this.eventListener = null;
            }

            this.setCurrentItem(item);
         }

         return this.toCheckResult(error);
      }

      return CheckResult.INVALID_METADATA;
   }

   /**
    * Only DLNA media is restarted, and the flag is passed on to the queue.
    */
   public boolean resumePlayback(MediaSource source, ZoneId zoneId, boolean flag) {
      return source == MediaSource.DLNA_MEDIA && this.playQueue.restartPlayQueue(flag, zoneId) == CheckResult.NO_ERROR;
   }

   public CheckResult playNextList(List songs, ZoneId zoneId) {
      CheckResult result = this.playQueue.addTracksToNextInQueue(songs, zoneId);
      this.updateStreamingServer(result);
      return result;
   }

   /**
    * Restarts the queue at its current index. On success, the selected server becomes the
    * streaming server.
    */
   public boolean replayCurrentIndex(ZoneId zoneId) {
      GarraBexPlayQueue queue = this.playQueue;
      int index = queue.getCurrentIndex();
      CheckResult result = queue.startCurrentPlayQueueFromIndex(index, zoneId, true);
      if(result == CheckResult.NO_ERROR) {
         this.setStreamingServer(this.getSelectedServer());
      }

      return result == CheckResult.NO_ERROR;
   }

   /**
    * A zone counts as available when the player reports it as playing or as active.
    */
   @Override
   public boolean isAvailable(ZoneId zoneId) {
      return this.player.isPlaying(zoneId) || this.player.isZoneActive(zoneId);
   }

   /**
    * Runs the same checks as checkFormat, but copies the ItemId's URL and metadata onto the track.
    * It then plays through whatever source the zone currently has.
    */
   @Override
   public CheckResult validateMetadata(SongInfo song, ZoneId zoneId) {
      if(song instanceof ItemId) {
         ItemId item = (ItemId)song;
         String streamUrl = item.getStreamUrl();
         if(TextUtils.isEmpty(streamUrl)) {
            return CheckResult.INVALID_URL;
         }

         String albumArtUri;
         try {
            albumArtUri = item.getAlbumArtUri();
         } catch (Exception e) {
            e.printStackTrace();
            albumArtUri = null;
         }

         (new StringBuilder()).append(LOG_PREFIX).append("DLNA Nowplaying after getTracksDetails : Track Id = ").append(item.getItemId()).append(" Url = ").append(item.getStreamUrl()).append(" and ArtistName = ").append(item.getArtist()).append("Album Name = ").append(item.getAlbum()).append(" CoverUrl = ").append(albumArtUri);
         song.setSongURI(streamUrl);
         song.setAlbumArtURI(albumArtUri);
         song.setSongName(item.getTitleName());
         song.setArtistName(item.getArtist());
         song.setAlbumName(item.getAlbum());
         PlayerFacade facade = this.player;
         PlaybackError error = facade.playSource(song, zoneId, facade.getSource(zoneId));
         if(error == PlaybackError.NO_ERROR) {
            if(this.eventListener != null) {
               this.eventListener.onReleaseLoader();
               this.eventListener = null;
            }

            this.setCurrentItem(item);
         }

         return this.toCheckResult(error);
      }

      return CheckResult.INVALID_METADATA;
   }

   /**
    * Appends the whole list, with the same streaming-server update after a success.
    */
   public CheckResult addListToEnd(List songs, ZoneId zoneId) {
      CheckResult result = this.playQueue.addTracksToQueue(songs, zoneId);
      this.updateStreamingServer(result);
      return result;
   }

   /**
    * Without a context, it only returns, and any earlier address is kept.
    */
   public void setIpAddressOfThisDevice() {
      Context appContext = this.context;
      if(appContext == null) {
         (new StringBuilder()).append(LOG_PREFIX).append(" DLNA setIpAddressOfThisDevice - mContext was NULL");
         return;
      }

      // The Wi-Fi address is an int whose lowest byte is the first octet. For example, 0x0101A8C0
      // formats as 192.168.1.1. Masking with 0xff removes the sign bits that the signed shift
      // copies in.
      int rawAddress = ((WifiManager)appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();

      try {
         // Passing a null locale to format writes the octets without localized digits.
         this.addressOfThisDevice = InetAddress.getByName(String.format(null, "%d.%d.%d.%d", new Object[]{Integer.valueOf(rawAddress & 0xff), Integer.valueOf(rawAddress >> 8 & 0xff), Integer.valueOf(rawAddress >> 16 & 0xff), Integer.valueOf(rawAddress >> 24 & 0xff)}));
         if(this.addressOfThisDevice != null) {
            (new StringBuilder()).append(LOG_PREFIX).append(" DLNA setIpAddressOfThisDevice() -> ipAddress was just set to: ").append(this.addressOfThisDevice.getHostAddress());
            (new StringBuilder()).append(LOG_PREFIX).append(" DLNA setting BroadcastAddress after Setting IP Address");
         } else {
            (new StringBuilder()).append(LOG_PREFIX).append(" DLNA setIpAddressOfThisDevice() -> ipAddress was null somehow!!");
         }
      } catch (UnknownHostException e) {
         (new StringBuilder()).append(LOG_PREFIX).append(" DLNA UnknownHostException when trying to make InetAddress object");
      }

   }

   /**
    * Stops the zone through the player.
    */
   @Override
   public void release(ZoneId zoneId) {
      this.player.tryStop(zoneId);
   }

   /**
    * Stores the state only; no listener is told about the change.
    */
   public void setMediaServerState(DlnaEvent state) {
      this.mediaServerState = state;
   }

   /**
    * Clears the zone's playback through the player.
    */
   @Override
   public void prepare(ZoneId zoneId) {
      this.player.clearPlayback(zoneId);
   }

   /**
    * The nested class is initialized on first access, so the singleton is built lazily and exactly
    * once by the class loader.
    */
   private abstract static class InstanceHolder {
      private static final DlnaManager INSTANCE = new DlnaManager();
   }
}
