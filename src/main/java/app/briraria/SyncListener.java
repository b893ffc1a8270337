package app.briraria;

/**
 * A JalsaLin screen that reloads its content once the account's data was synced, if it was
 * marked for reload.
 */
public interface SyncListener {

    void refresh();
}
