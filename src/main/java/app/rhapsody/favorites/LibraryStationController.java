/*
 * Adds a station to the user's library, or removes it, off the main thread when a matching menu
 * item is chosen, then reports the outcome. handleMenuItem picks the direction from the item's
 * title, registers a StationTask in pendingTasks under a per-station key, starts it and requests
 * navigation. The task's background step calls the Rhapsody service. Its post-execute step drops
 * its own map entry, shows a toast and, for removals, sends a local broadcast. cancelAll cancels
 * every registered task and empties the map.
 */
package app.rhapsody.favorites;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.rhapsody.ui.RhapsodySingleton;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.MediumPriorityAsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LibraryStationController
{
	private abstract class BaseStationTask extends MediumPriorityAsyncTask
	{
	}

	private class StationTask extends BaseStationTask
	{
		/**
		 * Written by the service call on the background thread and read later in handleResult. It
		 * stays false when the call throws, so no toast appears in that case.
		 */
		private boolean succeeded;
		private LocalBroadcastManager listener;
		private final String stationId;
		private final boolean adding;
		private final String stationName;
		
		public StationTask(LocalBroadcastManager listener, String stationId, boolean adding, String stationName)
		{
			this.listener = listener;
			this.stationId = stationId;
			this.adding = adding;
			this.stationName = stationName;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			RhapsodyErrorEnum cancelledErrorEnum = (RhapsodyErrorEnum) result;
			handleResult(cancelledErrorEnum);
		}

		protected RhapsodyErrorEnum runStationChange(Void... params) 
		{
			// Starts as success and is replaced by the exception's error enum only when the
			// service throws. A call that returns false without throwing still counts as success
			// here.
			RhapsodyErrorEnum result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
			
			try
			{
				if (adding) 
				{
					succeeded = rhapsody.addLibraryStation(stationId);
				} 
				else 
				{
					succeeded = rhapsody.removeLibraryStation(stationId);
				}
			}
			catch( RhapsodyException e )
			{
				result = e.getErrorEnum();
			}
			
			return result;
		}
		

		protected void handleResult(RhapsodyErrorEnum result) 
		{
			// Removed first, so a finished task leaves the map whatever the outcome, unless a
			// newer task for the same station has replaced its entry.
			if (pendingTasks.get(updateKey(stationId)) == this)
			{
				pendingTasks.remove(updateKey(stationId));
			}
			if (result == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS)
			{
				Context context = contextRef.get();
				if (adding) 
				{
					if ((context != null) && succeeded) 
					{
						Toast.makeText(context, String.format(addedMessage, stationName), 
								Toast.LENGTH_SHORT).show();
					}
				} 
				else 
				{
					if ((context != null) && succeeded) 
					{
						Toast.makeText(context, String.format(removedMessage, stationName),
								Toast.LENGTH_SHORT).show();
					}
					
					// Sent on any removal that reports success, even when the service returned
					// false and no toast appeared. Nothing is sent when no listener was passed in.
					if( listener != null )
					{
						Intent i = new Intent();
						i.setAction("com.solrovia.garrabex.rhapsody.library_station_removed");
						listener.sendBroadcast(i);
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) 
		{
			return runStationChange((Void[])params);
		}
	}
	
	/**
	 * The context is held weakly, so a running task does not keep it alive. Menu titles and
	 * message formats are resolved only once, here; each message takes the station name through
	 * String.format.
	 */
	public LibraryStationController(Context context)
	{
		super();
		this.contextRef = new WeakReference(context);
		Resources resources = context.getResources();
		this.addMenuTitle = resources.getString(StringResourceIds.addToLibrary);
		this.removeMenuTitle = resources.getString(StringResourceIds.removeFromLibrary);
		this.addedMessage = resources.getString(StringResourceIds.addedToLibraryMessage);
		this.removedMessage = resources.getString(StringResourceIds.removedFromLibraryMessage);

		libraryNavigator = RhapsodySingleton.getInstance().getRhapsodyManager();
	}
	
	public void cancelAll()
	{
		for( BaseStationTask task : pendingTasks.values() )
		{
			task.cancel2(true);
		}
		// The map is emptied after every task is cancelled, so a late handleResult finds no entry
		// of its own to remove.
		pendingTasks.clear();
	}
	
	public void cancelLookup(String stationId)
	{
		if (pendingTasks.containsKey(lookupKey(stationId))) 
		{
			BaseStationTask task = pendingTasks.get(lookupKey(stationId));
			if (task != null)
			{
				task.cancel2(true);
			}
			pendingTasks.remove(lookupKey(stationId));
		}
	}

	public void handleMenuItem(LocalBroadcastManager listener, String stationId, String stationName, MenuItem item)
	{
		boolean adding;

		String menuTitle = item.getTitle().toString();
		// Titles are compared case-insensitively with the two localized strings. A title that
		// matches neither returns before any task or navigation starts.
		if (menuTitle.equalsIgnoreCase(addMenuTitle) == true ) 
		{
			adding = true;
		} 
		else if (menuTitle.equalsIgnoreCase(removeMenuTitle) == true )
		{
			adding = false;
		} 
		else 
		{
			return;
		}
		
		StationTask task = new StationTask(listener, stationId, adding, stationName);
		// put replaces any earlier task for this station. The older task keeps running but can no
		// longer be reached by cancelAll.
		pendingTasks.put(updateKey(stationId), task);
		task.execute(new Void[0]);
		
		// Navigation is requested right after the task starts, without waiting for it to finish.
		libraryNavigator.add("MyMusicStationsFragment", null);
	}
	
	private String updateKey(String stationId)
	{
		return "rhapsodyLibraryUpdate-" + stationId;
	}

	private String lookupKey(String stationId)
	{
		return "rhapsodyLibraryLookup-" + stationId;
	}
	
	private final Map<String, BaseStationTask> pendingTasks = 
			new LinkedHashMap<String, BaseStationTask>();
	private final WeakReference<Context> contextRef;
	private final String addMenuTitle;
	private final String removeMenuTitle;
	private final String addedMessage;
	private final String removedMessage;
	
	private final RhapsodyService rhapsody = RhapsodyService.getInstance();

	private final PendingKeyRegistry libraryNavigator;
}
