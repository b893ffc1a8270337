package evbedex;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.evbedex.fetch.DataListener;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.evbedex.EvbeDexService;
import playback.evbedex.EvbeDexPlaybackTask;
import radio.state.RadioStateListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Handles audio, app state of EvbeDex module in the app.
 *
 */
public class EvbeDexManager implements DataListener, RadioStateListener {

    private DeviceGroup controller;

    private final String singletonName = "EvbeDexSingleton";

    /**
     * The state gates playback tasks. startTaskIfFree sets BUSY, and only onDataChanged sets it
     * back to FREE.
     */
    private enum State {
        BUSY,
        FREE
    }

    private State state = State.FREE;

    private List presets;

    private EvbeDexManager() {
        // The manager registers itself as the playback listener when it is constructed, so
        // onDataChanged callbacks reach it.
        EvbeDexService.getInstance().setPlaybackListener(this);
    }

    @Override
    public void onDataChanged() {
        setState(State.FREE);
    }

    @Override
    public void onPresetsChanged() {
    }

    /**
     * SingletonHolder for EvbeDexManager. Handles synchronization while being lazy.
     */
    private abstract static class EvbeDexSingletonHolder {

        /**
         * The instance is created when the holder class is first initialized, on the first
         * getInstance call. JVM class initialization runs this exactly once.
         */
        private static final EvbeDexManager INSTANCE = new EvbeDexManager();

        static EvbeDexManager getInstance() {
            return INSTANCE;
        }
    }

    public static EvbeDexManager getInstance() {
        return EvbeDexSingletonHolder.getInstance();
    }


    private void setState(State state) {
        this.state = state;
    }

    /**
     * Initialize EvbeDex Manager with given DeviceGroup/DeviceSource and presets
     *
     * @param controller Active DeviceGroup
     * @param presets    List if presets
     */
    public void initialize(DeviceGroup controller, List presets) {
        this.controller = controller;
        this.presets = presets;
    }

    /**
     * Starts a {@link EvbeDexPlaybackTask} for the given station or episode if no other task is running.
     *
     * @return true if a task was started
     */
    public boolean startTaskIfFree(Object currentObject, EvbeDexPlaybackTask.PlayMode playMode, LocalBroadcastManager broadcastManager) {
        // A null object never starts a task and leaves the state unchanged.
        if (state.equals(State.FREE) && currentObject != null) {
            setState(State.BUSY);
            new EvbeDexPlaybackTask(currentObject, playMode, this, broadcastManager).execute();
            return true;
        }
        return false;
    }


    public DeviceGroup getController() {
        return controller;
    }

    /**
     * Retrieves formatted date for UI use in the dialog message.
     *
     * @return Date in format: yyyy-MM-dd, or an empty string if it cannot be parsed
     */
    public static String formatDate(String date) {
        String formattedDate = "";

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            // Parsing and formatting with the same pattern normalizes the text. Trailing text
            // after the date is ignored, and single-digit months and days are zero-padded.
            String pubDate = inputFormat.format(inputFormat.parse(date));
            formattedDate = pubDate;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedDate;
    }
}
