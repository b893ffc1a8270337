/*
 * Supplies the layout, text and button behavior for an alert dialog whose content comes from the
 * fragment arguments. onCreate reads a task enum and a task object, plus a title and description
 * for the description variant. The base class hooks then read these fields to pick the layout,
 * decide which buttons exist and produce the text. The positive button turns the task into a local
 * broadcast: removing a favorite sends the task object back out, and a general error asks for
 * navigation to the main menu.
 */
package app.bralavio;

import android.content.Intent;
import android.os.Bundle;

import com.solrovia.garrabex.R;

import java.io.Serializable;

import telretia.BaseAlertDialogFragment;

/**
 * Extension of the {@link BaseAlertDialogFragment} class to allow bralaVio alert dialogs with customized text.
 */

public class AlertDialogFragment extends BaseAlertDialogFragment {
	/**
	 * Set of all tasks for the fragment. This may be passed via an intent to determine what kind of alert is
	 * needed.
	 */
	public enum AlertTask {
		REMOVE_FAVORITE,
		GENERAL_ERROR,
		PODCAST_DESCRIPTION_DIALOG
	}

	/**
	 * Null until onCreate finds arguments. A null task selects the standard layout and hides the
	 * positive button.
	 */
	private AlertTask task;
	/**
	 * Read with getSerializable, so the cast back to Serializable in onPositiveButtonClicked holds
	 * for the stored value.
	 */
	private Object taskObject; //Actual task specifications

	@Override
	protected int getLayoutResId() {
		// Only the description task gets its own layout; every other task, and a null task, uses
		// the standard alert layout.
		if (task == AlertTask.PODCAST_DESCRIPTION_DIALOG) {
			return R.layout.podcast_description_dialog;
		} else {
			return R.layout.bralavio_alert_dialog;
		}
	}

	@Override
	protected String getMessageText() {
		// Null and empty both yield an empty string, so callers never receive null from this hook.
		if (message == null || message.isEmpty()) {
			return "";
		} else {
			return message;
		}
	}

	@Override
	protected int getExtraViewVisibility() {
		return 8;
	}

	@Override
	protected String getTitleText() {
		// Same null-to-empty rule as getMessageText, applied to the title.
		if (title == null || title.isEmpty()) {
			return "";
		} else {
			return title;
		}
	}

	@Override
	protected int getIconResId() {
		return 0;
	}

	@Override
	protected void onNegativeButtonClicked() {

	}

	@Override
	protected boolean isDescriptionDialog() {
		return task == AlertTask.PODCAST_DESCRIPTION_DIALOG;
	}

	@Override
	protected boolean hasNegativeButton() { 
		// The negative button appears whenever its text exists, whatever the task.
		return negativeButtonText != null;
	}

	@Override
	protected boolean hasPositiveButton() {
		// The positive button needs a task as well as text, because onPositiveButtonClicked
		// decides what to broadcast from the task.
		return positiveButtonText != null && task != null;
	}

	@Override
	protected int getNeutralButtonTextResId() {
		return 0;
	}

	@Override
	protected void onNeutralButtonClicked() {

	}

	@Override
	protected void onPositiveButtonClicked() {
		switch (task) {
			case REMOVE_FAVORITE:
				Intent intent = new Intent("com.solrovia.garrabex.bralavio.launch_remove_favorite_task");
				// The object goes back out unchanged, so the receiver gets the same item the
				// dialog was opened for.
				intent.putExtra("com.solrovia.garrabex.bralavio.extras.general_object", (Serializable)taskObject);
				broadcastManager.sendBroadcast(intent);
				break;
			case GENERAL_ERROR:
				Intent generalErrorIntent = new Intent("com.solrovia.garrabex.bralavio.navigate_to_main_menu");
				broadcastManager.sendBroadcast(generalErrorIntent);
				break;
			// PODCAST_DESCRIPTION_DIALOG lands here and sends nothing.
			default:
				break;
		}
	}

	@Override
	protected void onDialogCancelled() {

	}

	@Override
	protected int getInputMaxLength() {
		return 0;
	}

	@Override
	protected boolean hasNeutralButton() {
		return false;
	}

	@Override
	protected boolean hasCheckBox() {
		return false;
	}

	@Override
	protected boolean hasInputField() {
		return false;
	}

	@Override
	protected boolean isDismissible() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Without arguments, task and taskObject stay null.
			task = (AlertTask)getArguments().getSerializable("alert_dialog_taskenum");
			taskObject = getArguments().getSerializable("com.solrovia.garrabex.bralavio.extras.general_object");
			// Title and description are read only for the description variant; for other tasks
			// these fields are left as they are.
			if(task == AlertTask.PODCAST_DESCRIPTION_DIALOG){
				title =   (String) getArguments().getSerializable("com.solrovia.garrabex.bralavio.extras.title");
				description = (String) getArguments().getSerializable("com.solrovia.garrabex.bralavio.extras.description");
			}
		}
	}

	@Override
	protected String getDescription() {
		// Unlike getDescriptionText, a missing description stays null here.
		if(description!=null){
			return description;
		}
		return null;

	}

	@Override
	protected String getHeaderText() {
		// Header text follows the same title rule as getTitleText.
		if (title == null || title.isEmpty()) {
			return "";
		} else {
			return title;
		}
	}

	@Override
	protected String getDescriptionText() {
		if(description== null || description.isEmpty()){
			return "";
		}else{
			return description;
		}
	}

	@Override
	protected int getContentViewResId() {
		return 0;
	}

}
