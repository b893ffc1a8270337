/*
 * Runs an Amazon keyword search in the background and broadcasts the outcome. onPreExecute2 shows
 * the search loading screen, doInBackground delegates to search, which stores the BrowseSuperSet
 * in searchResult and returns an AmazonResult, and deliverResult uses both to pick the tab
 * results, list results or failure action.
 */
package amazon.task;

import android.content.Intent;

import com.solrovia.garrabex.amazon.ui.AmazonSingleton;
import com.solrovia.garrabex.sdk.amazon.AmazonException;
import com.solrovia.garrabex.sdk.amazon.AmazonManager;
import com.solrovia.garrabex.sdk.amazon.AmazonResult;
import com.solrovia.garrabex.sdk.amazon.BrowseSuperSet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import app.ui.MediumPriorityAsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * A task that performs search operations.
 */
public class SearchTask extends MediumPriorityAsyncTask {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private final AmazonManager amazonService;
    private final String query;
    private final LocalBroadcastManager broadcaster;
    /**
     * Written in the background by search and read afterwards by deliverResult; stays null if
     * browseContainer throws.
     */
    private BrowseSuperSet searchResult;

    public SearchTask(String query, LocalBroadcastManager broadcaster) {
        this.query = query;
        this.broadcaster = broadcaster;
        this.amazonService = AmazonManager.getInstance();
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((AmazonResult) result);
    }

    @Override
    protected void onPreExecute2() {
        super.onPreExecute2();

        // Launch the search results loading fragment
        final Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.amazon.launch_search_results_loading_fragment");
        broadcaster.sendBroadcast(intent);
    }

    protected AmazonResult search(Void... voids) {
        AmazonResult result = AmazonResult.SUCCESS;

        try {
            // URLEncoder form-encodes the query, so "red hot" yields "search/?keywords=red+hot"
            // below.
            final String searchPostfix = URLEncoder.encode(query, UTF8_CHARSET.name());
            final String browseURL = "search/?keywords=" + searchPostfix;
            searchResult = amazonService.browseContainer(browseURL, "", "");
        } catch (AmazonException e) {
            // The exception's own AmazonResult becomes the reported error.
            result = e.getErrorEnum();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // Encoding failures are reported as invalid parameters.
            result = AmazonResult.GARRABEX_AMAZON_INVALID_PARAMS;
        }

        return result;
    }

    protected void deliverResult(AmazonResult result) {
        super.onPostExecute(result);

        final AmazonResult finalResult = result;
        final Intent intent;
        // A null searchResult also takes the failure path, even with SUCCESS.
        if (finalResult == AmazonResult.SUCCESS && searchResult != null) {
            // Results open in the tab fragment only when the first display tag equals the name of
            // ViewMode.TAB; a missing or empty tag array opens the plain results screen.
            if (searchResult.getNodeDescription() != null && searchResult.getNodeDescription().getDisplayTagArray() != null &&
                    searchResult.getNodeDescription().getDisplayTagArray().length > 0 &&
                    searchResult.getNodeDescription().getDisplayTagArray()[0].equals(AmazonSingleton.ViewMode.TAB.name())) {
                intent = new Intent("com.solrovia.garrabex.amazon.launch_search_results_tab_fragment");
            } else {
                intent = new Intent("com.solrovia.garrabex.amazon.launch_search_results");
            }
            // Both the result object and the original, unencoded query travel with the intent.
            intent.putExtra("com.solrovia.garrabex.amazon.extra.search_result_object", searchResult);
            intent.putExtra("com.solrovia.garrabex.amazon.extra.search_query", query);
        } else {
            intent = new Intent("com.solrovia.garrabex.amazon.search_results_failure");
            intent.putExtra("com.solrovia.garrabex.amazon.extra.error_code_enum", finalResult);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Any params are ignored; search is called with no arguments and its AmazonResult is cast back
     * in onPostExecute.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        // search takes no params.
        return search();
    }
}
