/*
 * Turns an operation name and a numeric result into a localized message and shows it as a short
 * toast. A result of -1 picks a failure string for CREATE, RENAME or DELETE; any other value goes
 * through the code switch, and some codes are formatted into the message.
 */
package app.toast;

import android.content.Context;
import android.widget.Toast;

import com.solrovia.garrabex.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows a toast describing the outcome of a create, rename or delete operation.
 */
public class OperationToaster {

    public void showOperationResult(Context context, String operation, AtomicInteger result) {
        // Stays null when result is -1 and operation matches none of the three names; the toast is
        // still shown in that case.
        String message = null;

        // -1 is handled apart from the code table: the message depends only on which operation was
        // attempted.
        if (result.get() == -1) {
            // operation must be non-null; the match is exact and case-sensitive.
            if (operation.equals("CREATE")) {
                message = context.getString(R.string.create_playlist_failure_message);
            } else if (operation.equals("RENAME")) {
                message = context.getString(R.string.rename_playlist_failure_message);
            } else if (operation.equals("DELETE")) {
                message = context.getString(R.string.delete_playlist_failure_message);
            }
        } else {
            // Numeric error codes reported for the operation.
            switch (result.get()) {
                case 455:
                    message = context.getString(R.string.me_api_too_many_playlists);
                    break;
                case 456:
                    message = context.getString(R.string.me_api_playlist_name_exists);
                    break;
                case 457:
                    message = context.getString(R.string.me_api_playlist_not_existing);
                    break;
                case 464:
                    message = context.getString(R.string.me_api_playlist_error);
                    break;
                case 461:
                case 463:
                case 471:
                case 473:
                case 481:
                case 483:
                    message = context.getString(R.string.me_api_request_error);
                    break;
                case 462:
                case 465:
                case 466:
                case 472:
                case 482:
                    // These codes share one message with the code filled in; for example, 465
                    // yields me_api_error_with_code formatted with 465.
                    message = context.getString(R.string.me_api_error_with_code, result.get());
                    break;
                default:
                    // Any unlisted value, such as 0 or 200, ends up here and is formatted into the
                    // unknown-error text.
                    message = context.getString(R.string.me_api_unknown_error, result.get());
                    break;
            }
        }

        // Shows the toast with the application context rather than the Context that was passed in.
        Toast.makeText(context.getApplicationContext(), message,
                Toast.LENGTH_SHORT).show();
    }
}
