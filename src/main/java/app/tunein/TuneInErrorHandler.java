package app.tunein;

import android.content.Context;
import android.content.Intent;

/**
 * Shows a TuneIn error to the user: opens the TuneIn screen, which shows the error dialog for the
 * code it is given.
 */
public final class TuneInErrorHandler {

    public static final Companion companion = new Companion();

    private static final TuneInErrorHandler instance = new TuneInErrorHandler();

    private TuneInErrorHandler() {}

    public static final class Companion {
        private Companion() {}

        public TuneInErrorHandler getInstance() {
            return instance;
        }
    }

    /**
     * Opens TuneInActivity with the error, so its setupInitialState launches the error dialog.
     *
     * @param error   the error to show
     * @param context the context used to start the activity
     */
    public void onError(TuneInErrorCode error, Context context) {
        Intent intent = new Intent();
        intent.setClassName(context, "com.solrovia.garrabex.tunein.ui.TuneInActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("TuneInLaunchedErrorDialogExternally", true);
        intent.putExtra("com.solrovia.garrabex.sdk.tunein.error_enum", error);
        context.startActivity(intent);
    }
}
