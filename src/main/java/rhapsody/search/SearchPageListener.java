/*
 * Callback that receives an int position when the search page changes.
 */
package rhapsody.search;

interface SearchPageListener {
  void onPageChanged(int position);
}
