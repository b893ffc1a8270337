package brivalor;

import com.solrovia.garrabex.sdk.brivalor.models.StationDataSet;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of the radio screen: the stations of the page and the station categories found in it.
 */
public class StationCollection implements Serializable {

    private static final long serialVersionUID = 1L;

    private StationDataSet dataSet;
    private ArrayList items;

    public StationDataSet getDataSet() {
        return dataSet;
    }

    public void setDataSet(StationDataSet dataSet) {
        this.dataSet = dataSet;
    }

    public ArrayList getItems() {
        return items;
    }

    public void setItems(ArrayList items) {
        this.items = items;
    }

    /**
     * Stations of the page plus categories; either part may be missing.
     */
    public int getCount() {
        int count = items != null ? items.size() : 0;
        if (dataSet != null && dataSet.getStations() != null) {
            count += dataSet.getStations().length;
        }
        return count;
    }
}
