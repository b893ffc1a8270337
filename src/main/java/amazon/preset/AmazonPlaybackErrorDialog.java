/*
 * Shows one of two alert dialogs, chosen by the fragment arguments: an error dialog built from a
 * serialized Amazon Error, or a dialog that asks the user to type an endpoint. In the error
 * dialog, the buttons come from the error's options array, and what each button does depends on
 * the option's action text, its resume flag or the error code. Each handler acts through a local
 * broadcast, an AmazonManager call, or PlayerFacade calls on a new background thread, and then
 * dismisses the dialog. The zone is read once when the dialog is built, and both two-option
 * handlers use that stored value. When the view is destroyed, PlayerFacade.clearAll runs.
 */
package amazon.preset;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.DialogFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.amazon.AmazonConstants;
import com.solrovia.garrabex.sdk.amazon.AmazonException;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import util.StringUtils;

/**
 * [AmazonPlaybackErrorDialog] Class for displaying playback errors that the Amazon SDK has thrown
 *
 */
public class AmazonPlaybackErrorDialog extends DialogFragment {
    /**
     * Builds the error dialog when the error key is present with a non-null value. Otherwise it
     * builds the endpoint-entry dialog when that flag is true. In every other case super.onCreateDialog
     * decides.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // containsKey only checks that the key is present. If the key is present but maps to null,
        // the inner null check fails and the else-if below is never tried, so control reaches
        // super.onCreateDialog.
        if (getArguments() != null && getArguments().containsKey("com.solrovia.garrabex.amazon.playback_error_reporting_dialog")) {

            // The active zone is read here, when the dialog is built. The two-option handlers act
            // on this zone even if the active zone has changed by the time a button is pressed.
            final ZoneId zone = ApplicationSingleton.getInstance().getActiveZone();
            final com.solrovia.garrabex.sdk.amazon.Error error = (com.solrovia.garrabex.sdk.amazon.Error) getArguments().getSerializable("com.solrovia.garrabex.amazon.playback_error_reporting_dialog");
            // When the flag is absent it defaults to false. It affects only the network-error
            // branch of the single-option button and the plain OK button.
            final boolean shouldLogOut = getArguments().getBoolean("com.solrovia.garrabex.amazon.extra.should_log_out", false);
            if (error != null) {

                // All buttons are attached to the created AlertDialog before it is returned, and
                // the fragment then shows it.
                final AlertDialog dialog = DialogHelper.createDialogBuilder(getActivity()).create();
                dialog.setTitle(error.getBrief());
                // Html.fromHtml with a flags argument exists only from API 24 (N). Older releases
                // use the one-argument form.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    dialog.setMessage(Html.fromHtml(error.getErrorString(), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    dialog.setMessage(Html.fromHtml(error.getErrorString()));
                }
                // The button layout depends on the options count. With two or more options, only
                // options[0] and options[1] become buttons and the rest are ignored. With exactly
                // one option there is one button. A null or empty array gives a plain OK button.
                if (error.getOptions() != null && error.getOptions().length > 1) {
                    //There is two options to proceed
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, error.getOptions()[0].getLabel(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // A null or empty action shows a toast instead of acting, and the
                            // dialog is still dismissed below.
                            if (!StringUtils.isNullOrEmpty(error.getOptions()[0].getAction())) {
                                // Both tests are substring matches and "post" is checked first, so
                                // an action containing both words takes the post path. An action
                                // containing neither word only dismisses the dialog.
                                if (error.getOptions()[0].getAction().contains("post")) {

                                    // The player and manager calls run on a new thread. A
                                    // RuntimeException there is printed and dropped, and the
                                    // dialog has already been dismissed by then.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The zone is flushed only when it reports busy, and
                                                // always before the option's URI is passed to
                                                // setUserId.
                                                if (PlayerFacade.getInstance().isBusy(zone)) {
                                                    PlayerFacade.getInstance().flushZone(zone);
                                                }

                                                AmazonManager.getInstance().setUserId(error.getOptions()[0].getUri());
                                            } catch (RuntimeException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }).start();
                                } else if (error.getOptions()[0].getAction().contains("www")) {
                                    // The option's URI string is parsed and opened through
                                    // ApplicationSingleton with the current activity.
                                    ApplicationSingleton.openUri(getActivity(), Uri.parse(error.getOptions()[0].getUri()));
                                }
                            } else {
                                // This uses getActivity(), so the fragment must still be attached
                                // when the button is pressed.
                                Toast.makeText(getActivity().getApplicationContext(), getResources().getString(StringResourceIds.actionNotAvailable), Toast.LENGTH_LONG).show();
                            }

                            // The dismiss runs on every path right after the handler's work is
                            // started; it does not wait for the background thread to finish.
                            dialog.dismiss();
                        }
                    });

                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, error.getOptions()[1].getLabel(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Stop Amazon playback unless the option asks to resume it
                            if (!error.getOptions()[1].getResume()) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Playback is stopped only when the zone's source is an
                                        // Amazon track or Amazon radio, so a zone that has
                                        // switched to another source is left playing.
                                        if (PlayerFacade.getInstance().getSource(zone) == MediaSource.AMAZON_TRACK || PlayerFacade.getInstance().getSource(zone) == MediaSource.AMAZON_RADIO) {
                                            PlayerFacade.getInstance().stopPlayback(zone);
                                        }
                                    }
                                }).start();
                            }

                            dialog.dismiss();
                        }
                    });

                } else if (error.getOptions() != null && error.getOptions().length == 1) {
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, error.getOptions()[0].getLabel(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The error code is an int compared against AmazonResult ordinals, and
                            // the first matching branch wins. For example, a code equal to
                            // GARRABEX_AMAZON_SERVER_UNAVAILABLE.ordinal() sends only the
                            // server_unavailable broadcast.
                            if (error.getErrorCode() == AmazonResult.GARRABEX_AMAZON_SERVER_UNAVAILABLE.ordinal()) {
                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.garrabex.amazon.server_unavailable");
                                intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", AmazonResult.GARRABEX_AMAZON_SERVER_UNAVAILABLE);
                                localBroadcastManager.sendBroadcast(intent);
                            } else if (error.getErrorCode() == AmazonResult.GARRABEX_AMAZON_TRACK_EXPIRED.ordinal()) {
                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.garrabex.amazon.track_url_expired");
                                intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", AmazonResult.GARRABEX_AMAZON_TRACK_EXPIRED);
                                localBroadcastManager.sendBroadcast(intent);
                            } else if (error.getErrorCode() == AmazonResult.OPERATION_TIMED_OUT.ordinal()
                                || error.getErrorCode() == AmazonResult.SSL_ERROR.ordinal()
                                || error.getErrorCode() == AmazonResult.CONNECTION_FAILED.ordinal()
                                || error.getErrorCode() == AmazonResult.COULD_NOT_RESOLVE_HOST.ordinal()
                                || error.getErrorCode() == AmazonResult.GARRABEX_AMAZON_BROWSE_REQUEST_FAILED.ordinal()) {
                                // For these five connection-related codes, the extra carries
                                // AmazonResult.fromOrdinal of the actual code, not a fixed value.
                                // shouldLogOut then picks the action: the log_out broadcast when
                                // true, the browse_fragment broadcast when false.
                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                                Intent intent = new Intent();
                                intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", AmazonResult.fromOrdinal(error.getErrorCode()));
                                if (shouldLogOut) {
                                    intent.setAction("com.solrovia.garrabex.amazon.log_out");
                                } else {
                                    intent.setAction("com.solrovia.garrabex.amazon.browse_fragment");
                                }
                                localBroadcastManager.sendBroadcast(intent);
                            } else {
                                // For any other code, the active zone is read again inside the
                                // thread, up to three times, instead of using the zone stored at
                                // creation. Playback there is cleared only when the source is
                                // Amazon.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (PlayerFacade.getInstance().getSource(ApplicationSingleton.getInstance().getActiveZone()) == MediaSource.AMAZON_TRACK || PlayerFacade.getInstance().getSource(ApplicationSingleton.getInstance().getActiveZone()) == MediaSource.AMAZON_RADIO) {
                                            PlayerFacade.getInstance().clearPlayback(ApplicationSingleton.getInstance().getActiveZone());
                                        }
                                    }
                                }).start();
                            }


                            dialog.dismiss();
                        }
                    });
                } else {

                    // With no options, the only button is a localized OK, and it does something
                    // beyond dismissing only when shouldLogOut is set.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(StringResourceIds.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            /**
                             * OK Button
                             */
                            if (shouldLogOut) {
                                // The log-out broadcast from the plain OK button always carries
                                // GARRABEX_AMAZON_TRACK_EXPIRED as its code, whatever error was
                                // shown.
                                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                                Intent intent = new Intent();
                                intent.setAction("com.solrovia.garrabex.amazon.log_out");
                                intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", AmazonResult.GARRABEX_AMAZON_TRACK_EXPIRED);
                                localBroadcastManager.sendBroadcast(intent);
                            }
                            dialog.dismiss();
                        }
                    });
                }

                return dialog;
            }
        } else if (getArguments() != null && getArguments().getBoolean("com.solrovia.garrabex.amazon.extra.user_entered_endpoint", false)) {
            // This dialog uses DialogHelper.createDialog with an explicit dialog theme, unlike the
            // error dialog, which is built through createDialogBuilder.
            final AlertDialog dialog = DialogHelper.createDialog(getActivity(), ResourceIdsSetSeven.dialogTheme).create();
            // Title and message come straight from the arguments; a missing key gives a null title
            // or message.
            dialog.setTitle(getArguments().getString("com.solrovia.garrabex.amazon.extra.user_entered_endpoint_title"));
            dialog.setMessage(getArguments().getString("com.solrovia.garrabex.amazon.extra.user_entered_endpoint_msg"));

            // The text field is created with the dialog's context so that it is styled by the
            // dialog's theme.
            final AppCompatEditText editText = new AppCompatEditText(dialog.getContext());
            dialog.setView(editText);

            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(StringResourceIds.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    /**
                     * OK Button
                     */
                    if (editText.getText() != null && !editText.getText().toString().isEmpty()) {
                        // The endpoint is stored before the login_fragment broadcast, so whatever
                        // receives the broadcast already sees the new endpoint.
                        AmazonManager.getInstance().setEndpoint(AmazonConstants.EndpointType.USER_ENTERED_ENDPOINT, editText.getText().toString());
                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
                        Intent intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.amazon.login_fragment");
                        localBroadcastManager.sendBroadcast(intent);
                    }
                    dialog.dismiss();
                }
            });

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(StringResourceIds.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialog.dismiss();
                }
            });

            return dialog;
        }
        // Reached when there are no arguments, when the error key maps to null, or when neither
        // key is set.
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // PlayerFacade.clearAll() runs after super.onDestroyView() every time, whichever dialog was shown and
        // whichever button was pressed.
        super.onDestroyView();
        PlayerFacade.getInstance().clearAll();
    }
}
