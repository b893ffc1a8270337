/*
 * Splits a browse result into pager tabs. Each child node that has a title becomes one
 * SearchResultsFragment, whose arguments carry a new BrowseSuperSet wrapping that node's
 * description, plus the query. The query also serves as the action bar title.
 */
package search;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.sdk.amazon.BrowseSuperSet;
import com.solrovia.garrabex.sdk.amazon.ItemDescriptions;
import com.solrovia.garrabex.sdk.amazon.NavigationNodeDescription;
import com.solrovia.garrabex.sdk.amazon.NavigationNodeSummary;

import app.ui.AdapterPagerFragment;
import app.ui.FragmentReference;
import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsTabFragment extends AdapterPagerFragment
{
   /**
    * Read from the arguments in onCreate; getPages dereferences it, so the result object is
    * required.
    */
   private BrowseSuperSet browseResult;
   private String         searchQuery;

   @Override
   protected CharSequence getActionBarTitle()
   {
      return searchQuery;
   }

   @Override
   protected int getTitleResId()
   {
      return -1;
   }


   @Override
   protected int getThemeResId()
   {
      return ResourceIdsSetSeven.searchTheme;
   }

   @Override
   protected String getLogPrefix()
   {
      return "SearchResultsTabFragment";
   }

   @Override
   protected int getTabHeight()
   {
      return getResources().getDimensionPixelSize(DrawableIds.drawableIdC);
   }

   @Override
   protected List getPages()
   {
      // Stays empty when the result has no node description or no items, leaving the pager without
      // tabs.
      List pages = new ArrayList<FragmentReference>();
      Fragment mediaFragment;

      NavigationNodeDescription searcNodeTree = browseResult.getNodeDescription();

      if(searcNodeTree != null && searcNodeTree.getItems() != null) {

         ItemDescriptions searchPages = searcNodeTree.getItems();
         for(int index = 0 ; index < searchPages.getItemDescCount(); index++) {

            // The items array is indexed up to getItemDescCount, so that count must not exceed the
            // array's length.
            NavigationNodeSummary pageSummary = searchPages.getItemsList()[index].getNavigationNodeSummary();
            String mediaType = pageSummary.getTitle();
            // Only nodes with a title get a tab.
            if(StringUtils.isNotEmpty(mediaType))
            {
               BrowseSuperSet browseResultNode = new BrowseSuperSet();

               mediaFragment = new SearchResultsFragment();
               // Each tab gets its own wrapper with the base URL flag off and the child node's
               // description as its content.
               browseResultNode.setIsBaseUrlChanged(false);
               browseResultNode.setNodeDescripiotn(pageSummary.getNavigationNodeDescription());
               Bundle searchQueryArgs = new Bundle();
               searchQueryArgs.putSerializable("com.solrovia.garrabex.amazon.extra.search_result_object", browseResultNode);
               // Passing the query lets the child fall back to it as a title when the node summary
               // has none.
               searchQueryArgs.putString("com.solrovia.garrabex.amazon.extra.search_query", searchQuery);
               mediaFragment.setArguments(searchQueryArgs);
               // The node title becomes the tab label.
               pages.add(new FragmentReference(mediaFragment, mediaType));
            }
         }
      }

      return pages;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // Process arguments
      Bundle arguments = getArguments();
      if (arguments != null)
      {
         browseResult = (BrowseSuperSet) arguments
                          .getSerializable("com.solrovia.garrabex.amazon.extra.search_result_object");
         searchQuery = arguments.getString("com.solrovia.garrabex.amazon.extra.search_query");
      }
   }
}
