package app.brametec;

import android.content.Context;
import android.content.Intent;

import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.ixsavex.models.IxsaVexException;

/**
 * Shows a sound machine playback error that happened away from the sound machine screens by
 * opening IxsaVexActivity with the error. One error is shown at a time: later ones are dropped
 * until the activity clears the shown one.
 */
public class IxsaVexErrorNotifier {

    private IxsaVexException pendingError;
    private ZoneId pendingZone;

    private IxsaVexErrorNotifier() {
    }

    private static abstract class InstanceHolder {
        private static final IxsaVexErrorNotifier INSTANCE = new IxsaVexErrorNotifier();
    }

    public static IxsaVexErrorNotifier getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void notifyError(IxsaVexException exception, ZoneId zone) {
        if (pendingError != null) {
            return;
        }
        pendingError = exception;
        pendingZone = zone;
        Context context = GarraBexController.getInstance().getContext();
        if (context != null) {
            Intent intent = new Intent().setClassName(context, "com.solrovia.garrabex.ixsavex.ui.IxsaVexActivity");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("IxsaVexLaunchedErrorDialogExternally", true);
            intent.putExtra("com.solrovia.garrabex.sdk.ixsavex.exception", exception);
            context.startActivity(intent);
        }
    }

    public synchronized IxsaVexException getPendingError() {
        return pendingError;
    }

    public synchronized ZoneId getPendingZone() {
        return pendingZone;
    }

    public synchronized void clearError() {
        pendingError = null;
        pendingZone = null;
    }
}
