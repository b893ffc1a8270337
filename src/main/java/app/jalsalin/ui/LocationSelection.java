/*
 * Serializable pair of a selected StateDataSet and CitiesDataSet; both start null and are filled
 * through the setters, while only the state can be read back.
 */
package app.jalsalin.ui;

import com.solrovia.garrabex.sdk.jalsalin.CitiesDataSet;
import com.solrovia.garrabex.sdk.jalsalin.StateDataSet;

import java.io.Serializable;

public class LocationSelection implements Serializable {

    private StateDataSet state;
    private CitiesDataSet cities;

    public StateDataSet getState() {
        return state;
    }

    public void setState(StateDataSet state) {
        this.state = state;
    }

    public void setCities(CitiesDataSet cities) {
        this.cities = cities;
    }
}
