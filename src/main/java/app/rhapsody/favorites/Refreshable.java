package app.rhapsody.favorites;

/**
 * A Rhapsody screen that reloads its content when the library or a playlist it shows has
 * changed; RhapsodyActivity asks the top screen to refresh.
 */
public interface Refreshable {
    void onRefresh();
}
