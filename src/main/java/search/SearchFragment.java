/*
 * Runs the search screen as a small state machine of child fragments: it starts in an initializing
 * state, moves to search history, then to a loading screen, then to predictive results shown
 * either as tabs or as one list. Moves go through forwardNavigateToState and backNavigate, with
 * getBackNavigationMap2 pairing each state with the one before it. Query edits start a SearchTask
 * that reports through the shared LocalBroadcastManager. A receiver reruns the search when a track
 * URL expiry broadcast arrives while results are showing. onAttach must run before any query
 * callback, because it creates the broadcast manager every task here is given.
 */
package search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import amazon.task.SearchTask;
import app.ui.SearchableFragment;
import util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends SearchableFragment
{

   /**
    * Created and registered in onAttach and unregistered in onDetach, so both calls must see this
    * same instance.
    */
   private BroadcastReceiver          trackUrlReceiver;
   /**
    * Tracks the latest search started from a query edit or an expiry broadcast; an unfinished
    * earlier task is cancelled before this field is replaced.
    */
   private SearchTask                 searchTask;
   /**
    * Set in onAttach and passed to every SearchTask created in this class.
    */
   private LocalBroadcastManager      localBroadcast;

   /**
    * Each label is both the state name and the fragment tag: findFragmentByTag(getCurrentState())
    * and the literal loading tag in onQueryChanged both rely on that.
    */
   private enum SearchState
   {
      /**
       * The predictive label is used whether the pushed fragment is the tab fragment or the single
       * results list.
       */
      STATE_INITIALIZING("SearchInitializingFragment"), STATE_HISTORY("SearchHistoryFragment"), STATE_RESULTS_LOADING("SearchResultsLoadingFragment"), STATE_PREDICTIVE_SEARCH("SearchResultTabFragment");

      private final String label;

      SearchState(String label)
      {
         this.label = label;
      }

      public String getLabel()
      {
         return label;
      }
   }

   
   private SearchResultsFragment createSearchResultsFragment(Bundle args)
   {
      new StringBuilder().append("getPredictiveSearchResultsFragment this [").append(SearchFragment.this).append("]");

      SearchResultsFragment resultsFragment = new SearchResultsFragment();

      resultsFragment.setArguments(args);

      return resultsFragment;
   }

   private SearchResultsTabFragment createSearchResultTabFragment(Bundle args)
   {
      new StringBuilder().append("getPredictiveSearchResultsFragment this [").append(SearchFragment.this).append("]");

      SearchResultsTabFragment resultsFragment = new SearchResultsTabFragment();

      resultsFragment.setArguments(args);

      return resultsFragment;
   }

   private SearchHistoryFragment createSearchHistoryFragment()
   {
      new StringBuilder().append("getSearchHistoryFragment this [").append(SearchFragment.this).append("]");

      return new SearchHistoryFragment();
   }

   private SearchLoadingFragment createSearchLoadingFragment()
   {
      new StringBuilder().append("getSearchResultsLoadingFragment this [").append(SearchFragment.this).append("]");

      return new SearchLoadingFragment();
   }

   /**
    * Pushes results only from the initializing or loading state; from history, or when results
    * already show, the call does nothing. showResultTabs picks the tabbed fragment over the plain
    * list.
    */
   public void showPredictiveSearch(Bundle args, boolean showResultTabs)
   {
      if(!getCurrentState().equals(SearchState.STATE_HISTORY.getLabel()) && !getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel()))
      {
         if(showResultTabs) forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createSearchResultTabFragment(args));
         else
         forwardNavigateToState(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), createSearchResultsFragment(args));
      }
   }

   /**
    * Pops the results screen first, then pushes a loading screen only when the state is not
    * already loading, so repeated calls don't stack loading screens.
    */
   public void showResultsLoading()
   {
      if(getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) backNavigate();

      if(!getCurrentState().equals(SearchState.STATE_RESULTS_LOADING.getLabel()))
         forwardNavigateToState(SearchState.STATE_RESULTS_LOADING.getLabel(), createSearchLoadingFragment());
   }


   /**
    * Backs out only when the loading state is current and its fragment can actually be found under
    * that state's tag.
    */
   public void popResultsLoading()
   {
      if(getCurrentState().equals(SearchState.STATE_RESULTS_LOADING.getLabel()))
      {
         Fragment currentSearchLoadingFragment = findFragmentByTag(getCurrentState());
         if(currentSearchLoadingFragment != null)
         {
            backNavigate();
         }
      }
   }


   @Override
   public void onStart()
   {
      super.onStart();

      // Drops focus from the search field when results are showing on restart.
      if (getCurrentState().equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) clearSearchFocus();
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState)
   {
      super.onViewCreated(view, savedInstanceState);

      // After a recreated view lands in the loading state, the query is read back from the action
      // bar's SearchView and the search is started again. Unlike the other searches here, this
      // task is not stored in searchTask.
      if (getCurrentState().equals(SearchState.STATE_RESULTS_LOADING.getLabel()))
      {
         FragmentActivity currentActivity = getActivity();

         if(currentActivity instanceof AppCompatActivity)
         {
            ActionBar actionBar = ((AppCompatActivity) currentActivity).getSupportActionBar();

            if (actionBar != null)
            {
               View actionBarView = actionBar.getCustomView();
               SearchView searchView = (SearchView) actionBarView.findViewById(ViewIds.searchView);

               if (searchView != null)
               {
                  String accumulatedSearchString = String.valueOf(searchView.getQuery());
                  // Queries shorter than two characters never search: "a" is skipped, "ab" runs.
                  if (StringUtils.isNotBlank(accumulatedSearchString) && accumulatedSearchString.length() > 1)
                  {
                     new SearchTask(accumulatedSearchString, localBroadcast).execute(new Void[0]);
                  }
               }
            }
         }
      }

      // Leaves the initializing state at once, so the first visible screen is the search history.
      if (getCurrentState().equals(SearchState.STATE_INITIALIZING.getLabel()))
         forwardNavigateToState(SearchState.STATE_HISTORY.getLabel(), createSearchHistoryFragment());
   }

   @Override
   protected Map getBackNavigationMap2()
   {
      // Maps each state to its predecessor: predictive to loading, loading to history, history to
      // initializing.
      Map backNavigationTargets = new HashMap<String, String>();

      backNavigationTargets.put(SearchState.STATE_PREDICTIVE_SEARCH.getLabel(), SearchState.STATE_RESULTS_LOADING.getLabel());
      backNavigationTargets.put(SearchState.STATE_RESULTS_LOADING.getLabel(), SearchState.STATE_HISTORY.getLabel());
      backNavigationTargets.put(SearchState.STATE_HISTORY.getLabel(), SearchState.STATE_INITIALIZING.getLabel());

      return backNavigationTargets;
   }

   @Override
   protected int getThemeResId()
   {
      return ResourceIdsSetSeven.searchTheme;
   }

   @Override
   protected String getInitialState2()
   {
      return SearchState.STATE_INITIALIZING.getLabel();
   }

   @Override
   protected String getStateTag()
   {
      return "AmazonSearchFragment";
   }

   @Override
   protected List getStates2()
   {

      List<String> states = new ArrayList<>();

      // EnumSet iterates in declaration order, so the list runs initializing, history, loading,
      // predictive.
      for (SearchState room : EnumSet.allOf(SearchState.class))
      {
         states.add(room.getLabel());
      }
      return states;
   }

   @Override
   public void onAttach(Context context)
   {
      super.onAttach(context);

      // Must be assigned before the receiver below, and before any query callback, since each
      // SearchTask is given this manager.
      localBroadcast = LocalBroadcastManager.getInstance(context);


      IntentFilter trackexpiredFilter = new IntentFilter();
      trackexpiredFilter.addAction("com.solrovia.garrabex.amazon.track_url_expired_refresh_search_list");

      trackUrlReceiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            String stateTag = SearchFragment.this.stateTag;

            if(intent.getAction().equals("com.solrovia.garrabex.amazon.track_url_expired_refresh_search_list")) {
               String currentState = getCurrentState();
               String query = intent.getStringExtra("com.solrovia.garrabex.amazon.extra.search_query");
               // The expiry broadcast is acted on only while results are showing; in every other
               // state it is ignored.
               if(currentState.equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel())) {
                  // Cancels an unfinished task first, so two searches never race to deliver
                  // results.
                  if (searchTask != null && searchTask.getStatus2() != PriorityAsyncTask.Status.FINISHED) {
                     searchTask.cancel2(true);
                     searchTask = null;
                  }
                  searchTask = new SearchTask(query, localBroadcast);
                  searchTask.execute();
               }
            }
         }
      };

      localBroadcast.registerReceiver(trackUrlReceiver, trackexpiredFilter);
   }

   @Override
   protected void onQueryApplied(String searchQuery)
   {
      setQueryText(searchQuery, false);
      // Records the applied term with AmazonManager under the current access token.
      AmazonManager.getInstance().addSearchTerm(searchQuery, AmazonManager.getInstance().getAccessToken());
   }

   @Override
   protected void onQueryChanged(String query)
   {
      // Non-blank queries of two or more characters restart the search. A blank query while
      // loading or results show backs out one step, and if a loading fragment is still found, it
      // backs out once more toward history. A one-character query such as "a" neither searches nor
      // navigates, because the blank check fails.
      if(StringUtils.isNotBlank(query) && query.length() > 1 )
      {
         if (searchTask != null && searchTask.getStatus2() != PriorityAsyncTask.Status.FINISHED) {
            searchTask.cancel2(true);
            searchTask = null;
         }
         searchTask = new SearchTask(query, localBroadcast);
         searchTask.execute();
      }
      else
      {
         String currentState = getCurrentState();
         if(currentState.equals(SearchState.STATE_RESULTS_LOADING.getLabel()) || currentState.equals(SearchState.STATE_PREDICTIVE_SEARCH.getLabel()))
         {
            Fragment currentSearchVisibleFragment = findFragmentByTag(currentState);
            if(currentSearchVisibleFragment != null && StringUtils.isBlank(query) && backNavigate())
            {
               Fragment loadingIconfrag = findFragmentByTag("SearchResultsLoadingFragment");
               if(loadingIconfrag != null)
               {
                  backNavigate();
               }
            }
         }
      }
   }

   @Override
   protected void onQuerySubmitted()
   {
      // Submitting only clears focus after a delay; the search itself is already started by the
      // query edits.
      clearSearchFocusDelayed();
   }

   @Override
   public void onDetach()
   {
      // Unregisters before super.onDetach, pairing the registration made in onAttach.
      localBroadcast.unregisterReceiver(trackUrlReceiver);

      super.onDetach();
   }
}
