package telretia;

import java.io.Serializable;
import java.util.ArrayList;

public class BralavioCommonResultSet implements Serializable {
    private ArrayList<Object> items = new ArrayList<Object>();

    public BralavioCommonResultSet() {
    }

    public ArrayList<Object> getItems() {
        return items;
    }

    public void setItems(ArrayList<Object> items) {
        this.items = items;
    }
}
