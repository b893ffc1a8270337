/*
 * Keeps the latest Pandora status error, API error and playback zone in one process-wide instance,
 * and relays each new non-null error to the registered listener by posting to the main looper. The
 * notify methods store their state on the calling thread even when no listener is set, so getError
 * and getPlaybackSource still report the last error afterwards. clearError and clearApiError reset
 * their own field only.
 */
package app.pandora;

import android.os.Handler;
import android.os.Looper;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.pandora.models.Error;

/**
 * Singleton that stores the last Pandora error and forwards it to a listener on the main thread.
 */
public class PandoraErrorHandler {

    private ErrorListener listener;
    private PandoraStatus error;
    private Error apiError;
    /**
     * Both notify methods write this field, so it holds the zone of whichever error arrived last.
     */
    private ZoneId playbackSource;

    public static PandoraErrorHandler getInstance(){
        return InstanceHolder.INSTANCE;
    }

    public PandoraStatus getError(){return error;}

    public ZoneId getPlaybackSource() { return playbackSource; }

    public void setListener(ErrorListener listener) {
        this.listener = listener;
    }

    public void clearError(){
        this.error = null;
    }

    public void clearApiError(){
        this.apiError = null;
    }

    public void notifyError(final PandoraStatus status, ZoneId playbackSource){

        if(status != null){
            this.error = status;
            this.playbackSource = playbackSource;

            // If no listener is registered at this point, nothing is posted, and a listener set
            // later is not told about the stored error.
            if(this.listener != null){
                Handler mainHandler = new Handler(Looper.getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {

                        // Server errors are not forwarded to the listener.
                        ErrorListener current = listener;
                        if(current != null && status != PandoraStatus.GARRABEX_PANDORA_SERVER_ERROR) {
                            current.onError(status);
                        }
                    }
                };

                mainHandler.post(myRunnable);
            }
        }
    }


    public void notifyApiError(final Error error, ZoneId playbackSource){
        if(error != null){
            this.apiError = error;
            this.playbackSource = playbackSource;
            if(this.listener != null){
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when the runnable runs, not when it was posted, so
                        // a clearListener call in between drops the error and a replacement
                        // listener receives it.
                        ErrorListener current = listener;
                        if(current != null) {
                            current.onApiError(error);
                        }
                    }
                };
                mainHandler.post(myRunnable);
            }
        }
    }

    public void clearListener() {
        listener = null;
    }


    /**
     * This interface should be implemented in order to receive error notifications
     * from this handler.
     */
    public interface ErrorListener {

        public void onError(PandoraStatus status);
        public void onApiError(Error error);
    }

    /**
     * The holder class is initialized on the first getInstance call, which creates the single
     * instance exactly once.
     */
    private static abstract class InstanceHolder {
        private static final PandoraErrorHandler INSTANCE = new PandoraErrorHandler();
    }
}
