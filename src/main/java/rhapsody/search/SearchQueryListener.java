package rhapsody.search;

/**
 * Interface for views that accept a search query.
 */
interface SearchQueryListener {

  /**
   * Submits search query.
   *
   * @param query search query
   */
  void submitQuery(String query);
}
