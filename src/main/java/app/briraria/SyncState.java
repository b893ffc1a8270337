package app.briraria;

import java.io.Serializable;

/**
 * What a JalsaLin playlist preset keeps of the playlist: the track ids and their unique ids in
 * the playlist, in order, and the playlist owner.
 */
public class SyncState implements Serializable {

    private static final long serialVersionUID = 6253109982237612405L;

    private int[] ids;
    private String[] names;
    private long timestamp;

    public int[] getIds() {
        return ids;
    }

    public void setIds(int[] ids) {
        this.ids = ids;
    }

    public String[] getNames() {
        return names;
    }

    public void setNames(String[] names) {
        this.names = names;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
