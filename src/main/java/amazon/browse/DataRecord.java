/*
 * Mutable holder for two strings and two ints with plain getters and setters and no checks, so the
 * strings start as null and the ints as zero until set.
 */
package amazon.browse;

public class DataRecord {

    private String label, summary;
    private int total, index;

    public String getLabel() {
        return label;
    }

    public String getSummary() {
        return summary;
    }

    public int getTotal() {
        return total;
    }

    public int getIndex() {
        return index;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
