/*
 * Builds an error dialog whose icon, title, message and button depend on an error code that
 * onCreate reads from the arguments. A connection timeout or an unidentified host broadcasts a
 * timed-out notice when OK is pressed, while a server or playback error only offers a plain OK.
 * The key listener consumes the search and back keys, so those keys do not close the dialog.
 */
package app.bralavio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.R;

import errors.ErrorMessages;

import telretia.ErrorCode;

/**
 * Fragment that is used to show general error dialogs for common occurrences.
 * 
 * 
 */

public class ErrorDialogFragment extends DialogFragment {
	/**
	 * Set in onCreate from the arguments and stays null when there are none.
	 */
	private ErrorCode errorCode;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getActivity());

		switch (errorCode) {
			// The two network cases share one dialog and one OK action.
			case CONNECTION_TIMEOUT:
			case HOST_IS_UNIDENTIFIED:
				builder.setIcon(R.drawable.image_error);
				builder.setTitle(getString(R.string.connection_timeout_title));
				// The message is taken from the shared ErrorMessages list rather than from a
				// string resource.
				builder.setMessage((CharSequence) ErrorMessages.MESSAGES.get(2));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//send the broadcast for connection timeout
						Intent intent = new Intent();
						intent.setAction("com.solrovia.garrabex.bralavio.connection_timed_out");
						// Sent through the local broadcast manager, so only receivers inside this
						// app see it.
						LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
					}
				});
				break;
			case BRALAVIO_SERVER_NOT_REACHABLE:
				builder.setIcon(R.drawable.image_error);
				builder.setTitle(getString(R.string.bralavio_title));
				builder.setMessage(getString(R.string.server_not_reachable_message));
				// A null listener means OK just closes the dialog.
				builder.setPositiveButton(android.R.string.ok, null);
				break;
			case GARRABEX_PLAYBACK_ERROR:
				builder.setIcon(R.drawable.image_error);
				builder.setTitle(R.string.playback_error_title);
				builder.setMessage(R.string.playback_error_message);
				builder.setPositiveButton(android.R.string.ok, null);
				break;
			// Other codes get a dialog with no icon, title, message or button set here.
			default:
				break;
		}

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the event, so back and search do not dismiss the dialog;
				// other keys keep their default handling.
				return keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK;
			}
		});

		dialog = builder.create();
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			errorCode = (ErrorCode) getArguments().getSerializable("com.solrovia.garrabex.bralavio.extras.error_code_enum");
		}
	}

}
