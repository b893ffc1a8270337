/*
 * Gives fragments a base that builds their content inside a ContextThemeWrapper using the
 * subclass's style, and sets up the host's support action bar before returning that content.
 * onCreateView stores the themed context first, then calls resetBackgroundTaskState, then
 * createContentView2. The action-bar hooks read that context, so they only work from onCreateView
 * onward. onAttach keeps a LocalBroadcastManager for the host, and subclasses override small hooks
 * whose defaults (-1, false) skip the matching action-bar step.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.sdk.controller.Brand;

import java.util.List;

/**
 * Base fragment that creates its views with a themed context and configures the action bar.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Null until onCreateView runs; getDefaultLimit returns it, so any hook that calls
     * getDefaultLimit needs onCreateView to have run first.
     */
    private Context themedContext;
    /**
     * Assigned in either onAttach overload from the host, and exposed through getLastTaskReason.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;

    /**
     * Read once, while this fragment is being constructed, from the subclass's getStartAction.
     */
    protected final String screenName = getStartAction();

    protected final Context getDefaultLimit(){
        return this.themedContext;
    }

    protected abstract int getStyleResId();

    protected abstract String getStartAction();

    protected abstract View createContentView2(Context context, ViewGroup group, Bundle bundle);

    protected Drawable getBackgroundDrawable2() {
        return null;
    }

    /**
     * Used as the stacked background only when getOffset2 is true; by default it is transparent,
     * resolved against the themed context.
     */
    protected Drawable cancelBackgroundTask() {
        return new ColorDrawable(ContextCompat.getColor(this.getDefaultLimit(), android.R.color.transparent));
    }

    protected CharSequence getActionBarTitle() {
        return null;
    }

    /**
     * -1 means no title tint; any other value is used as a color resource id over the whole title
     * in resetBackgroundTaskState.
     */
    protected int getSavedResultSet() {
        return -1;
    }

    protected final androidx.localbroadcastmanager.content.LocalBroadcastManager getLastTaskReason() {
        return this.broadcastManager;
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        this.broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
    }

    @Override
    public void onAttach(Context context) {
        new StringBuilder().append("onAttach [").append(this).append("]");
        super.onAttach(context);
        this.broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context);
    }

    /**
     * When true, resetBackgroundTaskState sets the action bar background to
     * getBackgroundDrawable2(), even when that returns null.
     */
    protected boolean getResultAction() {
        return false;
    }

    protected Drawable getThemeResId() {
        final int[] ATTRS = new int[]{android.R.attr.homeAsUpIndicator};

        // Read from the themed context, so the up indicator follows getStyleResId().
        TypedArray ta = this.getDefaultLimit().obtainStyledAttributes(ATTRS);

        // Up indicator drawable of the current theme
        Drawable resourceId = ta.getDrawable(0);

        // Tint choice: the DTS brand with either alt theme style gets upIndicatorAltColor; every
        // other case, including DTS with any other style, gets upIndicatorColor.
        if(BrandConstants.brand == Brand.DTS) {
            if(getStyleResId() == ResourceIdsSetSeven.upIndicatorAltTheme || getStyleResId() == ResourceIdsSetSeven.upIndicatorAltThemeSecondary){
                DrawableCompat.setTint(resourceId, ContextCompat.getColor(this.getDefaultLimit(), StringIds.upIndicatorAltColor));
            } else {
                DrawableCompat.setTint(resourceId, ContextCompat.getColor(this.getDefaultLimit(), StringIds.upIndicatorColor));
            }
        } else {
            DrawableCompat.setTint(resourceId, ContextCompat.getColor(this.getDefaultLimit(), StringIds.upIndicatorColor));
        }
        // The drawable was already taken out of the array, so recycling here leaves the returned
        // drawable usable.
        ta.recycle();

        return resourceId;
    }

    protected boolean getLocalBroadcastManager() {
        return true;
    }

    protected boolean getDataKey() {
        return false;
    }

    /**
     * Gates the whole title, up-indicator and stacked-background block in
     * resetBackgroundTaskState.
     */
    protected boolean getOffset2() {
        return false;
    }

    /**
     * Checks whether any activity can handle the intent.
     *
     * @param intent to check
     *
     * @return true if at least one activity matches the Intent.
     */
    public boolean canHandleIntent(final Intent intent) {
        final PackageManager packageManager = this.getDefaultLimit().getPackageManager();
        // MATCH_DEFAULT_ONLY limits results to activities that accept the default category. Uses
        // the themed context, so call only after onCreateView.
        final List list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    protected void resetBackgroundTaskState() {
        final FragmentActivity activity = this.getActivity();

        // A host that is not an AppCompatActivity has no support action bar, so nothing is
        // configured.
        if (activity instanceof AppCompatActivity) {
            final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            if (this.getOffset2()) {
                actionBar.setTitle(this.getActionBarTitle());
                boolean bl = this.getLocalBroadcastManager();
                actionBar.setDisplayHomeAsUpEnabled(bl);
                actionBar.setDisplayShowHomeEnabled(this.getDataKey());

                if (bl) {
                    actionBar.setHomeAsUpIndicator(this.getThemeResId());
                }

                actionBar.setStackedBackgroundDrawable(this.cancelBackgroundTask());
            }

            if ((actionBar != null) && this.getResultAction()) {
                actionBar.setBackgroundDrawable(this.getBackgroundDrawable2());
            }

            // Runs after the title may have been set above, so it colors whatever title is
            // current; a null title is left alone. Example: a hook returning a color id wraps the
            // full title, from 0 to its length, in one ForegroundColorSpan.
            if ((actionBar != null) && this.getSavedResultSet() != -1) {
                if (actionBar.getTitle() != null) {
                    SpannableString title = new SpannableString(actionBar.getTitle());
                    title.setSpan(
                            new ForegroundColorSpan(this.getResources().getColor(this.getSavedResultSet())),
                            0,
                            title.length(),
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    actionBar.setTitle(title);
                }
            }
        }
    }

    /**
     * Final so that subclasses supply their content through createContentView2 instead.
     */
    @Override
    public final View onCreateView(LayoutInflater li, ViewGroup container, Bundle savedInstanceState) {
        new StringBuilder().append("onCreateView [").append(this).append("]");
        // Wrap the inflater's context with this fragment's theme.
        this.themedContext = new ContextThemeWrapper(li.getContext(), getStyleResId());
        // Must follow the themed context assignment, because getThemeResId and
        // cancelBackgroundTask resolve colors through getDefaultLimit().
        this.resetBackgroundTaskState();

        // The themed context is passed instead of the inflater's own, so inflated views pick up
        // getStyleResId().
        return createContentView2(this.themedContext, container, savedInstanceState);
    }
}
