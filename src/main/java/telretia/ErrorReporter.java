package telretia;

import android.content.Context;
import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.sdk.controller.ZoneId;

/**
 * Shows a Bralavio error to the user: opens the Bralavio screen, which shows the error dialog for
 * the code it is given. The last reported code is kept until the screen clears it.
 */
public final class ErrorReporter {

    private static final ErrorReporter instance = new ErrorReporter();

    private ErrorCode pendingError;
    private ZoneId pendingZone;

    private ErrorReporter() {}

    public static ErrorReporter getInstance() {
        return instance;
    }

    public synchronized void report(ErrorCode error, ZoneId zoneId) {
        pendingError = error;
        pendingZone = zoneId;
        Context context = ApplicationSingleton.getInstance().getAppContext();
        Intent intent = new Intent();
        intent.setClassName(context, "com.solrovia.garrabex.bralavio.ui.BralavioActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("BralavioLaunchedErrorDialogExternally", true);
        intent.putExtra("com.solrovia.garrabex.sdk.bralavio.error_enum", error);
        context.startActivity(intent);
    }

    public void notifyError(ErrorCode error, ZoneId zoneId) {
        report(error, zoneId);
    }

    public synchronized ErrorCode getPendingError() {
        return pendingError;
    }

    public synchronized void clearError() {
        pendingError = null;
        pendingZone = null;
    }
}
