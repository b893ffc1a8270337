/*
 * Builds a two-row settings list for the Amazon service. One row shows the current
 * streaming-quality label and the other shows the account name. A click on the first row
 * broadcasts a local intent asking for the streaming-quality screen. A click on the second row
 * opens a logout confirmation dialog, and confirming it clears all WebView cookies and broadcasts
 * a logout intent. The open dialog is held in logoutDialog, which every close path sets to null,
 * so saveResultSet can record whether it was showing and restoreResultSet can reopen it.
 */
package amazon.settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.StreamingQualityEnum;

import java.util.ArrayList;
import java.util.List;

public class AmazonSettingsFragment extends DummyWidgetFragment {
	
	/**
	 * Row positions match the order in which getDummyItems adds its rows: the quality row is at 0
	 * and the account row is at 1.
	 */
	private final int streamingOption = 0;
	private final int logoutOption = 1;
	private AmazonManager streamingManager;
	/**
	 * Non-null only while the dialog is showing. The confirm, cancel, back-key and detach paths
	 * each set it back to null, and saveResultSet reads it to decide what to store.
	 */
	private AlertDialog logoutDialog;
	
	@Override
	protected View getEmptyView2(LayoutInflater inflater) {
		View itemView = inflater.inflate(ResourceIdsSetOne.empty_text_view, null, false);
		
		TextView text = (TextView) itemView;
		text.setText(StringResourceIds.empty_list_message);
		
		return itemView;
	}
	
	@Override
	protected boolean shouldShowHomeUp() {
		return true;
	}
	
	@Override
	protected boolean shouldUseActionBar() {
		return true;
	}
	
	@Override
	protected void onListItemClick(AdapterView node, View view, int pos, long position, ListItemConfig item) {
		
		// pos is the row index, so any index other than 0 or 1 falls to the default branch and
		// shows an "Unknown Option" toast.
		switch (pos) {
			case streamingOption:
				Intent streaminingSettingsIntent = new Intent();
				streaminingSettingsIntent.setAction("com.solrovia.garrabex.amazon.settings.streaming_quality_fragment");
				// This fragment does not open the quality screen itself; that is left to whichever
				// receiver handles this action.
				getLocalBroadcastManager().sendBroadcast(streaminingSettingsIntent);
				break;
			
			case logoutOption:
				// No logout dialog is offered while GarraBex is disabled or when the clicked item is
				// null.
				if (ApplicationSingleton.isGarraBexDisabled() || item == null) {
					break;
				}
				else {
					showLogoutDialog();
					break;
				}
			
			default:
				Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
				break;
		}
		
	}
	
	@Override
	protected int getThemeResId() {
		return ResourceIdsSetSeven.fragment_theme;
	}
	
	@Override
	protected String getDataKey() {
		return "AmazonSettingsFragment";
	}
	
	@Override
	protected void restoreResultSet(Bundle b, String key) {
		// Only the "LogoutDialog" flag is read here, and the key parameter is not used.
		if (b.containsKey("LogoutDialog") && b.getBoolean("LogoutDialog")) {
			// The dialog is reopened from a task posted to the main looper rather than at once, so
			// it is shown after the current restore call has returned.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					showLogoutDialog();
				}
			});
			
		}
	}
	
	@Override
	protected void saveResultSet(Bundle b, String key) {
		// A non-null logoutDialog means the dialog was open when state was saved. A dialog with a
		// list view is stored under a separate key, which restoreResultSet does not read.
		if (logoutDialog != null) {
			if (logoutDialog.getListView() != null) {
				b.putBoolean("ToggleEndPointDialog", true);
			}
			else {
				b.putBoolean("LogoutDialog", true);
			}
		}
	}
	
	@Override
	protected List getDummyItems() {
		
		List list = new ArrayList();
		
		ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
		item.setTitle(getResources().getString(StringResourceIds.streaming_quality));
		// The quality is read from the AmazonManager singleton directly. The account name below
		// uses streamingManager, so onAttach must have run before this method is called.
		StreamingQualityEnum current = AmazonManager.getInstance().getStreamingQuality();
		item.setKey(AmazonSingleton.getQualityLabel(getResources(), current));
		list.add(item);
		
		ListItemConfig logout = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
		logout.setTitle(getResources().getString(StringResourceIds.account));
		logout.setKey(streamingManager.getAccountName());
		list.add(logout);
		return list;
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// Keeps the manager singleton for getDummyItems to read the account name.
		streamingManager = AmazonManager.getInstance();
	}
	
	private void showLogoutDialog() {
		AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());
		// The dialog cannot be cancelled by outside touches, so the key listener below handles the
		// back key itself.
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				
				// The search key is consumed so it does nothing while the dialog is up. Back
				// dismisses the dialog and clears the reference, and any other key is passed on.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				else if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					logoutDialog = null;
					return true;
				}
				return false;
			}
			
		});
		
		builder.setTitle(StringResourceIds.log_out);
		builder.setMessage(StringResourceIds.log_out_message);
		builder.setPositiveButton(StringResourceIds.log_out, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Passing null means no callback runs when cookie removal completes.
				CookieManager.getInstance().removeAllCookies(null);
				Intent intent = new Intent();
				intent.setAction("com.solrovia.garrabex.amazon.log_out");
				getLocalBroadcastManager().sendBroadcast(intent);
				logoutDialog = null;
			}
		});
		builder.setNegativeButton(StringResourceIds.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				logoutDialog = null;
			}
		});
		logoutDialog = builder.create();
		logoutDialog.show();
		
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Dismissing here keeps the dialog from outliving the activity it was built with and
		// clears the saved reference.
		if (logoutDialog != null) {
			logoutDialog.dismiss();
			logoutDialog = null;
		}
		
	}
	
	@Override
	protected CharSequence getSubtitle() {
		return getThemedContext().getResources().getString(StringResourceIds.settings);
	}
	
}
