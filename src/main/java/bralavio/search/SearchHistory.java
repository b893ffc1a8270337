/*
 * Keeps search strings newest first, capped at maxSize. addEntry moves a repeated string to the
 * front and then drops the last entry if over the cap: with maxSize 3, adding d to [a,b,c] gives
 * [d,a,b].
 */
package bralavio.search;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchHistory implements Serializable {

    ArrayList entries;
    private final int maxSize;

    public SearchHistory(int maxSize) {
        this.maxSize = maxSize;
        this.entries = new ArrayList<>();
    }

    public ArrayList getEntries() {
        return this.entries;
    }

    public void setEntries(ArrayList items) {
        this.entries = items;
    }

    public void addEntry(String item) {
        this.entries.remove(item);
        this.entries.add(0, item);
        if (this.entries.size() > maxSize) {
            this.entries.remove(this.entries.size() - 1);
        }
    }

}
