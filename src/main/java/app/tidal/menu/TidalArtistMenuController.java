package app.tidal.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import mymusic.ArtistMenuCallback;
import app.tidal2.TidalManager;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Controller for tidal artist menu operation. This class manages tidal artist menu related background async tasks
 * and its execution.
 *
 */
public class TidalArtistMenuController {

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * PRIVATE PROPERTIES
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   private final String removedMessage;
   private final String addedMessage;
   /**
    * Labels are resolved once. updateFavoriteArtist compares the menu title against them to choose
    * add or remove.
    */
   private final String addLabel;
   private final String removeLabel;
   private final TidalApi tidalApi;

   /**
    * Held weakly so tasks do not keep the context alive. Toasts are skipped once it has been
    * collected.
    */
   private final WeakReference<Context> contextRef;

   /**
    * Keyed by favoriteLookupKey and favoriteUpdateKey. A put under a key already in use replaces
    * the stored task without cancelling it.
    */
   private final Map<String , BaseArtistTask> pendingTasks = new LinkedHashMap<>();

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * CONSTRUCTOR
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   public TidalArtistMenuController(Context context){
      this.contextRef = new WeakReference<>(context);
      this.tidalApi = TidalApi.getInstance();
      Resources res = context.getResources();
      addLabel = res.getString(StringResourceIds.add_to_favorites);
      removeLabel = res.getString(StringResourceIds.remove_from_favorites);
      addedMessage = res.getString(StringResourceIds.added_to_favorites);
      removedMessage = res.getString(StringResourceIds.removed_from_favorites);
   }

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * PUBLIC METHODS
    *-------------------------------------------------------------------------------------------------------------------------------------*/


   /**
    * Cancels a pending favorite lookup.
    *
    * @param id ID of the artist.
    */
   public void cancelFavoriteLookup(String id) {
      // Only the lookup entry is cancelled; an update for the same artist keeps running.
      if(pendingTasks.containsKey(favoriteLookupKey(id))) {
         // cancel previous lookup task
         BaseArtistTask task = pendingTasks.get(favoriteLookupKey(id));
         if(task != null) {
            task.cancel2(true);
         }
         pendingTasks.remove(favoriteLookupKey(id));
      }
   }

   /**
    * Cancels all pending async task.
    */
   public void cancelAllTasks() {
      // Each task later removes its own key. After clear() those removals find nothing.
      for(BaseArtistTask task : pendingTasks.values()) {
         task.cancel2(true);
      }
      pendingTasks.clear();
   }

   /**
    * Lookup, in the background, if the artist is a favorite.
    *
    * @param id ID of the artist.
    * @param menuItem the menu item to update
    */
   public void lookupFavoriteArtist(String id, MenuItem menuItem) {
      // start favorite lookup
      BaseArtistTask task = new ArtistLookupTask(menuItem, id);
      pendingTasks.put(favoriteLookupKey(id), task);
      task.execute(new Void[0]);
   }

   /**
    * Update favorite artist, in the background.
    *
    * @param id ID of the artist.
    * @param name Name of the artist.
    * @param menuItem the menu item to manipulate
    * @param artistFragment fragment that contains the artist
    * @param refreshDisabled Disable the refresh of MyMusicArtistsFragment.
    */
   public void updateFavoriteArtist(String id, String name, MenuItem menuItem, ArtistMenuCallback artistFragment, boolean refreshDisabled) {
      // The menu item must have a title. The label set by ArtistLookupTask decides the action.
      String title = menuItem.getTitle().toString();

      // Handle favorite add an remove
      boolean addFlag;
      if(title.equalsIgnoreCase(addLabel)) {
         addFlag = true;
      } else if(title.equalsIgnoreCase(removeLabel)) {
         addFlag = false;
      } else {
         // Any other title starts no task and skips the refresh.
         return;
      }

      BaseArtistTask task = new ArtistUpdateTask(id, addFlag, name, artistFragment);
      pendingTasks.put(favoriteUpdateKey(id), task);
      // The refresh below is requested right away, not after the update finishes.
      task.execute(new Void[0]);

      // refresh parent fragment unless disabled
      if (!refreshDisabled)
         TidalManager.getInstance().getSession().add("MyMusicArtistsFragment", null);
   }

   /*-------------------------------------------------------------------------------------------------------------------------------------
    * PRIVATE METHODS
    *-------------------------------------------------------------------------------------------------------------------------------------*/

   /**
    * A class for favorite related background task.
    */
   private abstract class BaseArtistTask extends PriorityAsyncTask {
      @Override
      protected int getPriority() {
         // Every artist task runs with the same priority value.
         return 4;
      }
   }

   /**
    * The LookupTask check if the specified artist is a favorite or not
    */
   private class ArtistLookupTask extends BaseArtistTask {
      private boolean isFavorite;
      private final WeakReference<MenuItem> menuItemRef;
      private final String artistId;

      public ArtistLookupTask(MenuItem menuItem, String id) {
         this.menuItemRef = new WeakReference<>(menuItem);
         this.artistId = id;
      }

      @Override
      protected Object doInBackground(Object... args) {
         return lookupArtistFavorite((Void[]) args);
      }

      @Override
      protected void onPostExecute(Object result) {
         // The lookup result is applied from this override, which removes the entry and updates
         // the menu item.
         applyLookupResult((TidalResult)result);
      }

      protected TidalResult lookupArtistFavorite(Void... params) {
         TidalResult status = TidalResult.SUCCESS;
         try {
            // A null or blank id fails with INVALID_PARAMS without a request, so the menu item is
            // left unchanged.
            if(artistId == null || artistId.trim().length() <= 0) {
               status = TidalResult.GARRABEX_TIDAL_INVALID_PARAMS;
            } else {
               // Long.valueOf throws NumberFormatException for a non-numeric id. Only
               // TidalException becomes a status.
               isFavorite = tidalApi.isArtistFavorite(Long.valueOf(artistId));
            }
         } catch(TidalException e) {
            status = e.getErrorEnum();
         }
         return status;
      }

      protected void applyLookupResult(TidalResult status) {
         // remove task from pending tasks
         pendingTasks.remove(favoriteLookupKey(artistId));

         // apply artist favorite state to the menu item
         if(status == TidalResult.SUCCESS) {
            MenuItem menuItem = menuItemRef.get();
            if(menuItem != null) {
               // This title is what updateFavoriteArtist later matches.
               menuItem.setEnabled(true);
               menuItem.setTitle(isFavorite ? removeLabel : addLabel);
            }
         }
      }
   }

   /**
    * The ArtistUpdateTask adds or removes an artist from tidal favorites
    */
   private class ArtistUpdateTask extends BaseArtistTask {
      private boolean result;
      private final String artistName;
      private final String artistId;
      private final WeakReference<ArtistMenuCallback> artistFragmentRef;
      private final boolean addFlag;

      public ArtistUpdateTask(final String id, boolean add, String name, ArtistMenuCallback artistFragment) {
         this.artistFragmentRef = new WeakReference<>(artistFragment);
         this.artistId = id;
         this.addFlag = add;
         this.artistName = name;
      }

      @Override
      protected Object doInBackground(Object... args) {
         return updateArtistFavorite((Void[])args);
      }

      @Override
      protected void onPostExecute(Object result) {
         applyUpdateResult((TidalResult)result);
      }

      protected TidalResult updateArtistFavorite(Void... params) {
         TidalResult status = TidalResult.SUCCESS;
         try {
            if(addFlag) {
               result = tidalApi.addArtistToFavorites(Long.valueOf(artistId));
            } else {
               // Long.valueOf throws NumberFormatException for a null or non-numeric id. This path
               // has no blank-id check.
               result = tidalApi.removeArtistFromFavorites(Long.valueOf(artistId));
            }
         } catch(TidalException e) {
            status = e.getErrorEnum();
         }
         return status;
      }

      protected void applyUpdateResult(TidalResult status) {
         // remove from the pending task list
         pendingTasks.remove(favoriteUpdateKey(artistId));

         if(status == TidalResult.SUCCESS) {
            Context context = contextRef.get();
            ArtistMenuCallback artistFragment = artistFragmentRef.get();
            if(addFlag) {
               if(context != null && result) {
                  Toast.makeText(context, String.format(addedMessage ,artistName), Toast.LENGTH_SHORT).show();
               }
            } else {
               if(context != null && result) {
                  Toast.makeText(context, String.format(removedMessage ,artistName), Toast.LENGTH_SHORT).show();
               }
               // On removal the fragment is notified whenever the call succeeded, even if the API
               // returned false.
               if (artistFragment != null)
                  artistFragment.onArtistRemoved();
            }
         }
      }
   }

   // ----------------------------
   // Helpers to maintain the map
   // ----------------------------

   private String favoriteLookupKey(String id) {
      // Distinct prefixes keep a lookup and an update for the same artist in separate entries.
      return "tidalFavoriteLookup-" + id;
   }

   private String favoriteUpdateKey(String id) {
      return "tidalFavoriteUpdate-" + id;
   }
}
