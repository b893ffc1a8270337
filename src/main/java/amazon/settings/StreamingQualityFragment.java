/*
 * Lets the user pick one of five streaming qualities from a radio list and stores the choice
 * through AmazonManager on a background task. getDummyItems builds the rows, gives each its
 * StreamingQualityEnum as payload, and marks the current quality sticky. A click moves the sticky
 * mark to the tapped row and, if no task is running, starts a QualityUpdateTask with that row's
 * payload. The task changes every row's selected and checkable flags before the background call,
 * reverses them when it finishes, and then clears the task field.
 */
package amazon.settings;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.StreamingQualityEnum;

import java.util.ArrayList;
import java.util.List;

public class StreamingQualityFragment extends DummyWidgetFragment {
	
	/**
	 * Non-null while an update runs. A click during that time still moves the sticky mark but does
	 * not start a second task.
	 */
	private QualityUpdateTask task;
	private AmazonManager streamingManager;
	
	@Override
	protected boolean shouldShowHomeUp() {
		return true;
	}
	
	/**
	 * Runs setStreamingQuality off the main thread. setQuality must be called before execute, or
	 * the stored quality is null.
	 */
	private class QualityUpdateTask extends MediumPriorityAsyncTask {
		private StreamingQualityEnum quality;
		
		@Override
		protected void onResultDelivered() {
			// Clears the fragment's task field, as finishSetting also does, so a later click can
			// start a new task.
			StreamingQualityFragment.this.task = null;
		}
		
		@Override
		protected void onPostExecute(Object result) {
			finishSetting((Void) result);
		}
		
		@Override
		protected void onPreExecute2() {
			// Passing true marks every row selected and not checkable for the duration of the
			// update.
			StreamingQualityFragment.this.setQualityItemsEnabled(true);
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return applySetting((Void[]) params);
		}
		
		protected Void applySetting(Void... params) {
			// The built message is not used.
			new StringBuilder().append("About to set ").append(quality).append(" enum");
			AmazonManager.getInstance().setStreamingQuality(quality);
			return null;
		}
		
		protected void finishSetting(Void result) {
			setQualityItemsEnabled(false);
			task = null;
		}
		
		public void setQuality(StreamingQualityEnum quality) {
			this.quality = quality;
		}
	}
	
	@Override
	protected boolean shouldUseActionBar() {
		return true;
	}
	
	@Override
	protected void onListItemClick(AdapterView node, View view, int pos, long position, ListItemConfig item) {
		// A sticky row is already the current choice, so tapping it again does nothing.
		if (item.isSticky()) {
			return;
		}
		// Walks every row, so the tapped row ends up sticky and every other non-null row does not.
		// For example, tapping row 1 (HD) makes row 1 sticky and rows 0, 2, 3 and 4 non-sticky.
		for (int i = 0; i < this.getItemCount(); i++) {
			ListItemConfig config = getItemAt(i);
			if (config != null) {
				if (i == pos) {
					config.setSticky(true);
					if (task == null) {
						task = new QualityUpdateTask();
						// The payload set in getDummyItems is this row's quality enum, and it is
						// what the task will store.
						task.setQuality((StreamingQualityEnum) config.getPayload());
						task.execute(new Void[0]);
					}
					
				}
				else {
					config.setSticky(false);
				}
			}
		}
		// Redraws the list so the radio buttons follow the new sticky flags.
		refreshList(true);
	}
	
	@Override
	protected int getThemeResId() {
		return ResourceIdsSetSeven.fragment_theme;
	}
	
	@Override
	protected String getDataKey() {
		return "AmazonStreamingQuality";
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		streamingManager = AmazonManager.getInstance();
	}
	
	@Override
	protected List getDummyItems() {
		List list = new ArrayList();
		ListItemConfig standardItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_RADIO_BUTTON);
		standardItem.setTitle(getString(StringResourceIds.quality_standard));
		standardItem.setPayload(StreamingQualityEnum.STANDARD);
		list.add(standardItem);
		
		ListItemConfig hdItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_RADIO_BUTTON);
		hdItem.setTitle(getString(StringResourceIds.quality_hd));
		hdItem.setPayload(StreamingQualityEnum.HD);
		list.add(hdItem);
		
		// The three Ultra HD rows share one title and differ only in their subtext key, which
		// names the sample rate.
		ListItemConfig ultraHd48Item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_RADIO_BUTTON);
		ultraHd48Item.setTitle(getString(StringResourceIds.quality_ultra_hd));
		ultraHd48Item.setKey(getString(StringResourceIds.quality_48khz));
		ultraHd48Item.setPayload(StreamingQualityEnum.ULTRA_HD_48KHz);
		list.add(ultraHd48Item);
		
		ListItemConfig ultraHd96Item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_RADIO_BUTTON);
		ultraHd96Item.setTitle(getString(StringResourceIds.quality_ultra_hd));
		ultraHd96Item.setKey(getString(StringResourceIds.quality_96khz));
		ultraHd96Item.setPayload(StreamingQualityEnum.ULTRA_HD_96KHz);
		list.add(ultraHd96Item);
		
		ListItemConfig ultraHd192Item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT_RADIO_BUTTON);
		ultraHd192Item.setTitle(getString(StringResourceIds.quality_ultra_hd));
		ultraHd192Item.setKey(getString(StringResourceIds.quality_192khz));
		ultraHd192Item.setPayload(StreamingQualityEnum.ULTRA_HD_192KHz);
		list.add(ultraHd192Item);
		
		// Marks the stored quality as the checked radio button. A value outside these five cases
		// hits default and leaves no row sticky.
		StreamingQualityEnum current = streamingManager.getStreamingQuality();
		switch (current) {
			case STANDARD:
				standardItem.setSticky(true);
				break;
			case HD:
				hdItem.setSticky(true);
				break;
			case ULTRA_HD_48KHz:
				ultraHd48Item.setSticky(true);
				break;
			case ULTRA_HD_96KHz:
				ultraHd96Item.setSticky(true);
				break;
			case ULTRA_HD_192KHz:
				ultraHd192Item.setSticky(true);
				break;
			default:
				break;
		}
		
		return list;
	}
	
	/**
	 * With true, each row becomes selected and not checkable; with false, the reverse. The task
	 * calls this with true before the update and with false after it, and only while the fragment
	 * has a view.
	 */
	void setQualityItemsEnabled(boolean shouldBeEnabled) {
		
		// Nothing changes when getView() returns null.
		if (getView() != null) {
			for (int i = 0; i < this.getItemCount(); i++) {
				ListItemConfig config = getItemAt(i);
				if (config != null) {
					config.setSelected(shouldBeEnabled);
					config.setCheckable(!shouldBeEnabled);
				}
			}
			refreshList(true);
		}
		
	}
	
	@Override
	protected CharSequence getSubtitle() {
		return getString(StringResourceIds.streaming_quality);
	}
}
