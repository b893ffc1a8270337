package app.rhapsody.posts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

import com.solrovia.garrabex.rhapsody.ui.RhapsodyImageUrls;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyPostsResultSet;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.PostData;
import com.solrovia.garrabex.sdk.rhapsody.models.PostDataSet;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import util.ArrayUtils;

import app.rhapsody.catalog.RhapsodyCatalog;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;
import rhapsody.search.RhapsodySearchListFragment;

/**
 * A paged list of Rhapsody posts (featured, a genre's or an artist's). Subclasses say which posts
 * through {@link #fetchPosts(int, int)}; tapping a post opens its details.
 */
public abstract class PostsListFragment extends RhapsodySearchListFragment {

    /** Interface to fetch information from cloud */
    protected RhapsodyService rhapsodyService;

    /**
     * One page of posts, starting at offset.
     */
    protected abstract PostDataSet fetchPosts(int offset, int limit);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        rhapsodyService = RhapsodyService.getInstance();
    }

    @Override
    protected List toItemList(Object resultSet) {
        if (!(resultSet instanceof RhapsodyPostsResultSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than RhapsodyPostsResultSet");
        }
        List<ListItemConfig> itemList = new ArrayList<>();
        PostData[] posts = ((RhapsodyPostsResultSet) resultSet).getPosts();
        if (posts != null) {
            for (PostData post : posts) {
                if (post != null) {
                    ListItemConfig item = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT);
                    item.setTitle(post.getName());
                    item.setSubtitle(post.getAuthor());
                    item.setImageUrl(post.getImage() != null ? rhapsodyService.getImageUrl(post.getImage())
                            : RhapsodyImageUrls.getImageUrl(post.getId(), RhapsodyImageUrls.ImageType.TYPE_PLAYLIST, RhapsodyImageUrls.ImageSize.SIZE_MEDIUM));
                    item.setPayload(post);
                    itemList.add(item);
                }
            }
        }
        return itemList;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig config) {
        if (config != null && config.getPayload() instanceof PostData) {
            PostData post = (PostData) config.getPayload();
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.rhapsody.posts_contents_fragment");
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.posts_id", post.getId());
            intent.putExtra("com.solrovia.garrabex.rhapsody.extra.posts_name", post.getName());
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        TextView textView = (TextView) inflater.inflate(ResourceIdsSetOne.list_item_text_simple, null, false);
        textView.setText(String.format(getString(StringResourceIds.no_items_format), getString(StringResourceIds.featuredPosts).toLowerCase()));
        return textView;
    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        return new PostLoadTask(offset, limit);
    }

    @Override
    protected Object getSavedResultSet() {
        return ((RhapsodyCatalog) viewModel).postsResults;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.rhapsodyTheme;
    }

    @Override
    protected Class getViewModelClass() {
        return RhapsodyCatalog.class;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        intent.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getResultCount(Intent doneIntent) {
        int resultCount = 0;
        if (doneIntent.getSerializableExtra("ResultSet") instanceof RhapsodyPostsResultSet) {
            RhapsodyPostsResultSet newResultSet = (RhapsodyPostsResultSet) doneIntent.getSerializableExtra("ResultSet");
            RhapsodyPostsResultSet held = ((RhapsodyCatalog) viewModel).postsResults;
            if (held != null && held.getPosts() != null) {
                RhapsodyPostsResultSet accumulated = new RhapsodyPostsResultSet();
                accumulated.setOffset(newResultSet.getOffset());
                accumulated.setPosts(ArrayUtils.concat(held.getPosts(), newResultSet.getPosts()));
                ((RhapsodyCatalog) viewModel).postsResults = accumulated;
            } else {
                ((RhapsodyCatalog) viewModel).postsResults = newResultSet;
            }
            resultCount = newResultSet.getPosts() != null ? newResultSet.getPosts().length : 0;
        }
        return resultCount;
    }

    /**
     * Not kept across a saved state; the posts are fetched again.
     */
    @Override
    protected void restoreResultSet(Bundle state, String key) {
    }

    /**
     * Not kept across a saved state; the posts are fetched again.
     */
    @Override
    protected void saveResultSet(Bundle state, String key) {
    }

    private class PostLoadTask extends MediumPriorityAsyncTask {
        private final int offset;
        private final int limit;
        private PostDataSet postDataSet;

        PostLoadTask(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            RhapsodyErrorEnum errorEnum = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            try {
                postDataSet = fetchPosts(offset, limit);
            } catch (RhapsodyException e) {
                errorEnum = e.getErrorEnum();
            }
            return errorEnum;
        }

        @Override
        protected void onPostExecute(Object result) {
            RhapsodyErrorEnum errorEnum = (RhapsodyErrorEnum) result;
            Intent doneIntent = new Intent();
            if (errorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS && postDataSet != null) {
                RhapsodyPostsResultSet resultSet = new RhapsodyPostsResultSet();
                resultSet.setPosts(postDataSet.getPostData());
                resultSet.setOffset(offset);
                doneIntent.setAction(getResultAction());
                doneIntent.putExtra("ResultSet", resultSet);
                int returned = postDataSet.getPostData() != null ? postDataSet.getPostData().length : 0;
                int total = postDataSet.getMetaDataSet() != null ? postDataSet.getMetaDataSet().getTotalCount() : 0;
                doneIntent.putExtra("NoMoreData", offset + returned >= total);
            } else {
                doneIntent.setAction(getStartAction());
                doneIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorEnum);
            }
            getLocalBroadcastManager().sendBroadcast(doneIntent);
        }
    }
}
