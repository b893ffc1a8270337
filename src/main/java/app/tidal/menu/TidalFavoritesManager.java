/*
 * Checks and changes whether a track, album or artist is a favorite through TidalApi on background
 * tasks, swapping a button for a progress bar while each call runs. lookupFavorite and
 * updateFavorite each build a task, register it in pendingTasks under a prefix plus the id, and
 * start it. Before running, the task shows the bar and hides the button; it calls the service in
 * doInBackground, and on completion it removes its own key and restores the views. Views and the
 * context are held through weak references, and cancelAll cancels and forgets every registered
 * task.
 */
package app.tidal.menu;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.tidal2.TidalManager;
import app.ui.ActionViewHelper;

import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.tidal.TidalApi;
import com.solrovia.garrabex.sdk.tidal.TidalException;
import com.solrovia.garrabex.sdk.tidal.TidalResult;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class TidalFavoritesManager extends ActionViewHelper
{
    /**
     * Chooses which service call is made and how the id is parsed: TRACK as an int, ALBUM and
     * ARTIST as a long.
     */
    public enum MediaType
    {
        TRACK, 
        ALBUM, 
        ARTIST;
    }
    
	/**
	 * Shared base so that every favorite task reports the same priority.
	 */
	private abstract class FavoriteTask extends PriorityAsyncTask 
	{
		@Override
		protected int getPriority() 
		{
			return 4;
		}
	}

	private class LookupTask extends FavoriteTask 
	{
		/**
		 * Held weakly so a running task does not keep the row's views alive; every read checks
		 * get() for null.
		 */
		protected WeakReference buttonRef;
		private final MediaType type;

		private WeakReference barRef;

		protected String id;
        /**
         * Written on the background thread in performLookup and read in applyLookupResult after
         * completion.
         */
        protected boolean isFavorite;

		public LookupTask(ImageButton pButton, ProgressBar pBar, String pId, MediaType pType) 
		{
			this.buttonRef = new WeakReference(pButton);
			this.barRef = new WeakReference(pBar);

			this.id = pId;
			this.type = pType;
		}

		@Override
		protected void onPostExecute(Object pResult) 
		{
			applyLookupResult((TidalResult)pResult);
		}

		@Override
		protected void onPreExecute2() 
		{
			super.onPreExecute2();

			// 0 and 4 are View.VISIBLE and View.INVISIBLE: the bar appears and the button hides
			// while the call runs.
			TidalFavoritesManager.this.applyVisibility(this.barRef, 0);
			TidalFavoritesManager.this.applyVisibility(this.buttonRef, 4);
		}

		protected TidalResult performLookup(Void... pParams) 
		{
	        TidalResult lResult = TidalResult.SUCCESS;
			try 
			{
                // validate parameters
                if ((this.id != null) && (this.id.trim().length() > 0))
                {
                    switch (this.type)
                    {
                    case TRACK :
                        this.isFavorite = TidalFavoritesManager.this.tidalService.isFavoriteTrack(Integer.parseInt(this.id));
                        break;
                    case ALBUM :
                        this.isFavorite = TidalFavoritesManager.this.tidalService.isFavoriteAlbum(Long.parseLong(this.id));
                        break;
                    case ARTIST :
                        this.isFavorite = TidalFavoritesManager.this.tidalService.isFavoriteArtist(Long.parseLong(this.id));
                        break;
                    }   
                }
                else
                {
                    // A null or blank id skips the service call, and this non-success result sends
                    // applyLookupResult to its failure branch.
                    lResult = TidalResult.GARRABEX_TIDAL_INVALID_PARAMS;
                }

			} 
			catch (TidalException pTidalException) 
			{
				// The exception's error enum becomes the result, so the failure reaches
				// onPostExecute as a value and not as a throw.
				lResult = pTidalException.getErrorEnum();
			}
			return lResult;
		}

		protected void applyLookupResult(TidalResult pResult) 
		{
			// The key is built the same way lookupFavorite built it, so the entry is dropped
			// whatever the outcome.
			TidalFavoritesManager.this.pendingTasks.remove(buildLookupKey(this.id));
			if (pResult == TidalResult.SUCCESS) 
			{
				ImageButton lButton = (ImageButton)this.buttonRef.get();
		        // Example: isFavorite true gives the favoriteSelected background and the selected
		        // state.
		        int lResourceId = this.isFavorite ? ResourceIds.favoriteSelected : ResourceIds.favoriteUnselected;
		        
		        if (lButton != null)
		        {
    				lButton.setVisibility(View.VISIBLE);
    				lButton.setEnabled(true);
    				lButton.setSelected(this.isFavorite);
    				lButton.setBackgroundResource(lResourceId);
		        }

				TidalFavoritesManager.this.applyVisibility(this.barRef, 4);
			} 
			else 
			{
				// On failure the button is shown again but stays disabled from lookupFavorite,
				// because setEnabled(true) appears only in the success branch.
				TidalFavoritesManager.this.applyVisibility(this.barRef, 4);
				TidalFavoritesManager.this.applyVisibility(this.buttonRef, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] pParams) 
		{
			return performLookup((Void[])pParams);
		}
	}

	private class UpdateTask extends FavoriteTask 
	{
		private final WeakReference buttonRef;
		private WeakReference barRef;
		private final String id;
		private final String displayName;
		/**
		 * True makes the task add the favorite and false makes it remove it.
		 */
		private boolean enable;
		private final MediaType type;
		/**
		 * Set from the service's add or remove return value; the toast is shown only when it is
		 * true.
		 */
		private boolean changed;

		public UpdateTask(String pId, boolean pEnable, String pDisplayName, ImageButton pButton, ProgressBar pBar, MediaType pType) 
		{
			this.buttonRef = new WeakReference(pButton);
			this.barRef = new WeakReference(pBar);

			this.id = pId;
			this.displayName = pDisplayName;
			this.enable = pEnable;
			this.type = pType;
		}

		@Override
		protected void onPostExecute(Object pResult) 
		{
			applyUpdateResult((TidalResult)pResult);
		}

		@Override
		protected void onPreExecute2() 
		{
			super.onPreExecute2();

			TidalFavoritesManager.this.applyVisibility(this.barRef, 0);
			TidalFavoritesManager.this.applyVisibility(this.buttonRef, 4);
		}

		protected TidalResult performUpdate(Void... pParams) 
		{
			TidalResult lResult = TidalResult.SUCCESS;
			try 
			{
				if (this.enable) 
				{
				     switch (this.type)
	                 {
				     case TRACK :
				         this.changed = TidalFavoritesManager.this.tidalService.addFavoriteTrack(Integer.parseInt(this.id));
				         break;
				     case ALBUM :
				         this.changed = TidalFavoritesManager.this.tidalService.addFavoriteAlbum(Long.parseLong(this.id));
				         break;
				     case ARTIST :
				         this.changed = TidalFavoritesManager.this.tidalService.addFavoriteArtist(Long.parseLong(this.id));
				         break;
	                 }
				} 
				else 
				{
                     switch (this.type)
                     {
                     case TRACK :
                         this.changed = TidalFavoritesManager.this.tidalService.removeFavoriteTrack(Integer.parseInt(this.id));
                         break;
                     case ALBUM :
                         this.changed = TidalFavoritesManager.this.tidalService.removeFavoriteAlbum(Long.parseLong(this.id));
                         break;
                     case ARTIST :
                         this.changed = TidalFavoritesManager.this.tidalService.removeFavoriteArtist(Long.parseLong(this.id));
                         break;
                     }
				}
			} 
			catch (TidalException pTidalException) 
			{
				lResult = pTidalException.getErrorEnum();
			}
			return lResult;
		}

		protected void applyUpdateResult(TidalResult pResult) 
		{
			// Uses the update prefix, so a lookup registered for the same id stays in the map.
			TidalFavoritesManager.this.pendingTasks.remove(TidalFavoritesManager.this.buildUpdateKey(this.id));
			if (pResult == TidalResult.SUCCESS) 
			{
				Context lContext = (Context)TidalFavoritesManager.this.contextRef.get();
				ImageButton lButton = (ImageButton)this.buttonRef.get();

				// If either reference has been cleared, nothing is changed and the bar stays as
				// onPreExecute2 left it.
				if ((lContext != null) && (lButton != null)) 
				{
					lButton.setVisibility(View.VISIBLE);
					TidalFavoritesManager.this.applyVisibility(this.barRef, 4);

					lButton.setSelected(this.enable);
					lButton.setBackgroundResource(this.enable ? ResourceIds.favoriteSelected : ResourceIds.favoriteUnselected);

					if (this.changed) 
					{
						// The resource string is used as a format pattern that displayName fills,
						// choosing the added or removed message by enable.
						Toast.makeText(lContext, String.format(this.enable ? TidalFavoritesManager.this.addedMessage : TidalFavoritesManager.this.removedMessage, new Object[] { this.displayName }), Toast.LENGTH_SHORT).show();
					}
				}
			} 
			else 
			{
				// On failure the button reappears with its previous background and selected state
				// untouched.
				TidalFavoritesManager.this.applyVisibility(this.barRef, 4);
				TidalFavoritesManager.this.applyVisibility(this.buttonRef, 0);
			}
		}

		@Override
		protected Object doInBackground(Object[] pParams) 
		{
			return performUpdate((Void[])pParams);
		}
	}

	private final WeakReference contextRef;

	/**
	 * Maps each key to its running task in insertion order; a second task under the same key
	 * replaces the first in the map without cancelling it.
	 */
	private final Map pendingTasks = new LinkedHashMap();

	/**
	 * Taken once, from the shared TidalApi instance, when this manager is built.
	 */
	private final TidalApi tidalService = TidalApi.getInstance();

	private final String addedMessage;
	private final String removedMessage;

	/**
	 * Both messages are read from resources here, so the tasks can format toasts later through the
	 * weakly held context.
	 */
	public TidalFavoritesManager(Context pContext) 
	{
		Resources res = pContext.getResources();

		this.contextRef = new WeakReference(pContext);

		this.addedMessage = res.getString(StringResourceIds.favoriteAddedMessage);
		this.removedMessage = res.getString(StringResourceIds.favoriteRemovedMessage);
	}

	/**
	 * Tasks that have finished have already removed themselves, so only registered tasks are
	 * cancelled before the map is emptied.
	 */
	public void cancelAll()
	{
		for (FavoriteTask lFavoriteTask : (Collection<FavoriteTask>) this.pendingTasks.values())
		{
			lFavoriteTask.cancel2(true);
		}

		this.pendingTasks.clear();
	}

	public void lookupFavorite(String pId, ImageButton pButton, ProgressBar pBar, MediaType pType) 
	{
		// With either view null this returns without creating or registering a task.
		if (pButton == null || pBar == null) 
		{
			return;
		}

		// Stays disabled until a successful lookup re-enables it.
		pButton.setEnabled(false);

		LookupTask task = new LookupTask(pButton, pBar, pId, pType);
		this.pendingTasks.put(buildLookupKey(pId), task);
		task.execute(new Void[0]);
	}

	public void updateFavorite(String idStr, ImageButton pButton, ProgressBar pBar, MediaType pType, String displayName, boolean enable) 
	{
		// The task receives the negation of enable, so passing true makes it remove the favorite
		// and false makes it add one.
		UpdateTask task = new UpdateTask(idStr, !enable, displayName, pButton, pBar, pType);
		this.pendingTasks.put(buildUpdateKey(idStr), task);
		task.execute(new Void[0]);

		// reset the stored favorites list of the matching type
		switch (pType)
		{
		// Runs right after the task starts, without waiting for its result; the stored entry for
		// the matching list is set to null.
		case TRACK :
			TidalManager.getInstance().getSession().add("MyMusicTracksFragment", null);
			break;
		case ALBUM : 
	        TidalManager.getInstance().getSession().add("MyMusicAlbumsFragment", null);
	        break;
		case ARTIST : 
		    TidalManager.getInstance().getSession().add("MyMusicArtistsFragment", null);
		    break;
		}
	}

	/**
	 * Lookup and update keys use different prefixes, so both tasks for one id can be registered at
	 * once; id "42" gives "tidalFavoriteLookup-42".
	 */
	private String buildLookupKey(String pId) 
	{
		return "tidalFavoriteLookup-" + pId;
	}

	private String buildUpdateKey(String pId) 
	{
		return "tidalFavoriteUpdate-" + pId;
	}

	/**
	 * Used by both tasks; does nothing when the referenced view has already been collected.
	 */
	private void applyVisibility(WeakReference pWeakReference, int pVisibility)
	{
		View v = (View)pWeakReference.get();
		if (v != null) 
		{
			v.setVisibility(pVisibility);
		}
	}
}
