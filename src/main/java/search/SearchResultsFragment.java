/*
 * Shows one search result set handed in through the arguments, reusing the browse fragment's
 * loading and broadcast flow. The title comes from the result's summary, or else from the search
 * query. The action bar title is hidden while this fragment is started and shown again in
 * onDestroyView. loadNextPage is empty, so no further pages are requested.
 */
package search;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.BrowseSuperSet;

import amazon.browse.AmazonBrowseFragment;

public class SearchResultsFragment extends AmazonBrowseFragment
{

   /**
    * Read from the arguments in onCreate. resolveTitle dereferences it, so the result object must
    * be in the arguments before either action name is asked for.
    */
   private BrowseSuperSet searchResult;

   private String         alternativeTitle;


   /**
    * Walks node description, summary and title, falling back to the query when any link is null.
    */
   private String resolveTitle() {
      if(searchResult.getNodeDescription()!= null && searchResult.getNodeDescription().getSelfSummary() != null
              && searchResult.getNodeDescription().getSelfSummary().getTitle() != null)
         return searchResult.getNodeDescription().getSelfSummary().getTitle();

      return alternativeTitle;

   }
   @Override
   public void onStart() {
      FragmentActivity activity = requireActivity();
      // The cast throws ClassCastException unless the host is an AppCompatActivity.
      ActionBar actionBar = ((AppCompatActivity)activity)
              .getSupportActionBar();

      if (actionBar != null)
      {
         // Paired with setDisplayShowTitleEnabled(true) in onDestroyView, which restores the action bar.
         actionBar.setDisplayShowTitleEnabled(false);
      }
      super.onStart();
   }

   @Override
   protected void loadNextPage(String requestUrl)
   {

   }

   @Override
   protected String getBrowseString()
   {
      return null;
   }

   @Override
   protected AmazonSingleton.BrowseType getBrowseType()
   {
      return AmazonSingleton.BrowseType.SEARCH;
   }

   @Override
   protected String getBrowseSubString()
   {
      return null;
   }

   @Override
   protected BrowseSuperSet loadBrowseResult()
   {
      // Returns the object already in memory; nothing is fetched here.
      return searchResult;
   }


   @Override
   protected String getStartAction()
   {
      // The action names embed the resolved title, so tabs with different titles listen for
      // different broadcasts: a title "Music" gives
      // "com.solrovia.garrabex.amazon.searchMusic_result_failed".
      return "com.solrovia.garrabex.amazon.search" + resolveTitle() + "_result_failed";
   }

   @Override
   protected String getResultAction()
   {
      return "com.solrovia.garrabex.amazon.search" + resolveTitle() + "_result_success";
   }

   @Override
   protected String getDataKey()
   {
      return "SearchResultsFragment";
   }

   protected int getMenuResId()
   {
      return -1;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Process arguments
      Bundle arguments = getArguments();
      if (arguments != null)
      {
         searchResult = (BrowseSuperSet) arguments
                          .getSerializable("com.solrovia.garrabex.amazon.extra.search_result_object");
         alternativeTitle = arguments.getString("com.solrovia.garrabex.amazon.extra.search_query");
      }
   }

   @Override
   public void onDestroyView() {
      FragmentActivity activity = requireActivity();
      ActionBar actionBar = ((AppCompatActivity)activity)
              .getSupportActionBar();

      if (actionBar != null)
      {
         actionBar.setDisplayShowTitleEnabled(true);
      }
      super.onDestroyView();
   }
}
