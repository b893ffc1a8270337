package rhapsody.search;

/**
 * A common interface for search fragments to refresh their content.
 */
interface SearchRefreshable {

  /**
   * Command to refresh fragment content.
   */
  void refresh();
}
