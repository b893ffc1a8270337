package searchhistory;

/**
 *  This will hold search history details from DB
 */

public class SearchHistoryEntry {

	/** DB Row */
	private long id;
	private String searchTerm;
	
	/**
	 * @return the searchTerm
	 */
	public String getSearchTerm() {
		return searchTerm;
	}
	
	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * @param searchTerm the searchTerm to set
	 */
	public void setSearchTerm(String searchTerm) {
		this.searchTerm = searchTerm;
	}
	
	 /* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	 public String toString() {
	  // Returns the bare term, null if unset, so anything displaying the entry through toString
	  // shows just the term.
	  return searchTerm;
	 }
}
