package settings;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;

import java.util.List;

/**
 * Each check returns true when the caller must stop, so callers return on true. When the fragment
 * has no activity the toast is skipped, but the result is still true.
 */
public abstract class ConnectionGuards {

    static boolean checkConnected(GarraBexController controller, Fragment fragment) {

        // if not currently connected to a local network
        if (!controller.isConnected()) {

            // show a message to the user that they must be connected
            final Context context = fragment.getActivity();

            if (context != null) {

                Toast.makeText(context.getApplicationContext(),
                        StringResourceIds.notConnectedMessage,
                        Toast.LENGTH_SHORT).show();
            }

            // indicate failure
            return true;
        }

        return false;
    }

    /**
     * A null speaker list is treated the same as an empty one.
     */
    static boolean checkHasSpeakers(GarraBexController controller, Fragment fragment) {

        // get the speakers
        List speakers = controller.getSpeakers();

        // if speakers list is null, or empty
        if (speakers == null || speakers.size() == 0) {

            // show a message to the user
            final Context context = fragment.getActivity();

            if (context != null) {

                Toast.makeText(context.getApplicationContext(),
                        StringResourceIds.noSpeakersMessage,
                        Toast.LENGTH_SHORT).show();
            }

            // indicate failure
            return true;
        }

        return false;
    }
}
