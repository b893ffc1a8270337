package telretia;

import java.io.Serializable;
import java.util.ArrayList;

public class VtunerCommonResultSet implements Serializable {
    private ArrayList<Object> items = new ArrayList<Object>();

    public VtunerCommonResultSet() {
    }

    public ArrayList<Object> getItems() {
        return items;
    }

    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }
}
