package radio.state;

import app.evbedex.fetch.DataListener;

/**
 * Hears the EvbeDex radio source: onDataChanged when the source let go of its playback, and
 * onPresetsChanged when the radio presets changed.
 */
public interface RadioStateListener extends DataListener {

    void onPresetsChanged();
}
