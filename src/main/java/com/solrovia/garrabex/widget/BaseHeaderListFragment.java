package com.solrovia.garrabex.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;

import java.util.List;

import util.StringUtils;

/**
 * List fragment whose ListView carries a non-selectable header with title, subtitle, detail,
 * images and action buttons. It also has an optional loading footer, an optional FAB and two
 * optional action buttons, and can style the support action bar in onStart.
 */
public abstract class BaseHeaderListFragment extends PaginatedFragment {
    protected int selectedIndex = -1;
    protected boolean hasHeaderActions;
    private ListView listView;
    private LinearLayout listContainer;
    private ImageButton firstActionButton;
    private ImageButton secondActionButton;
    private FloatingActionButton fab;
    private View footerView;
    private AbsListView.OnScrollListener scrollListener;
    private int listPosition = -1;
    /**
     * Total item count at which load-more last fired; 0 before the first load.
     */
    private int lastTotal;
    /**
     * Only ever set to true. Nothing in this class clears it, so it stays true after the first
     * ellipsized header text.
     */
    private boolean ellipsized = false;
    private View headerView;
    private View emptyView;

    /**
     * This method is called when the scroll <b>status</b> on the {@link ListView} ({@link #getListView()}) changes.
     * @param view The view whose scroll state is being reported
     * @param scrollState  The current scroll state. One of:
     *                       {@link AbsListView.OnScrollListener#SCROLL_STATE_TOUCH_SCROLL} if the user
     *                       is currently touching the screen.  After this {@link AbsListView.OnScrollListener#SCROLL_STATE_FLING} or
     *                       {@link AbsListView.OnScrollListener#SCROLL_STATE_IDLE} will be sent.
     *                     {@link AbsListView.OnScrollListener#SCROLL_STATE_FLING}  if the user has lifted their finger
     *                       from the screen and the list is still moving.  After this
     *                       {@link AbsListView.OnScrollListener#SCROLL_STATE_IDLE} will be sent.
     *                     {@link AbsListView.OnScrollListener#SCROLL_STATE_IDLE} if the user has not touched the screen
     *                       in any way and the list is not moving.
     */
    protected void onListScrollStateChanged (AbsListView view, int scrollState) {}

    /**
     * Creates the scroll listener which records the first visible position, loads more data when the end of
     * the list is reached and forwards scroll state changes to {@link #onListScrollStateChanged(AbsListView, int)}.
     */
    private AbsListView.OnScrollListener getOnScrollListener () {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listPosition = firstVisibleItem;

                // The following check allows load-more event only once in a single bottom visit.
                if (!noMoreData
                        && firstVisibleItem + visibleItemCount == totalItemCount
                        && lastTotal != totalItemCount)
                {
                    // Recorded even when a task is already running, so that bottom visit is used
                    // up without a load. Example: header 1 + 20 items + footer 1 = 22. At first 12
                    // and visible 10, 12 + 10 == 22 and 22 != 0, so one load starts. Further
                    // callbacks at 22 start nothing until the total changes, e.g. to 42 after the
                    // next page.
                    lastTotal = totalItemCount;

                    if (!isBackgroundTaskRunning()) {
                        startBackgroundTask(TaskType.TASK_TYPE_SCROLL);
                    }
                }
            }

            @Override
            public void onScrollStateChanged (AbsListView view, int scrollState) {
                BaseHeaderListFragment.this.onListScrollStateChanged(view, scrollState);
            }
        };
    }

    /**
     * Sets image for the FAB (floating action button)
     * @param resourceId
     */
    protected final void setFabImageResource (int resourceId) {
        if (fab != null) {
            fab.setImageResource(resourceId);
        }
    }

    /**
     * Sets image for the FAB (floating action button)
     * @param drawable
     */
    protected final void setFabImageDrawable (Drawable drawable) {
        if (fab != null) {
            fab.setImageDrawable(drawable);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation inflates the layout returned by {@link #getLayoutId2()}, adds the header and the
     * optional loading footer to the list, wires the action buttons and attaches the empty view returned by
     * {@link #getEmptyView2(LayoutInflater)}.
     * </p>
     */
    @Override
    protected View createContentView (Context context, ViewGroup container, Bundle savedInstanceState)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(getLayoutId2(), container, false);

        scrollListener = getOnScrollListener();

        listView = (ListView) content.findViewById(android.R.id.list);

        if (listView == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a ListView");
        }

        // Inflated against listView for its layout params but not attached, and populated before
        // addHeaderView. It is added before updateListView sets an adapter, because older ListView
        // versions accept headers only before setAdapter.
        headerView = inflater.inflate(getHeaderLayoutId(), listView, false);
        populateHeader(context, headerView);

        listView.addHeaderView(headerView, null, false);

        // Unlike BaseListFragment, the stub takes getListLayoutId().
        ViewStub listViewStub = (ViewStub) content.findViewById(ViewIds.extra_controls_view_stub);
        if (listViewStub != null) {
            listViewStub.setLayoutResource(getListLayoutId());
            listViewStub.inflate();
        }

        // The FAB and both action buttons are optional in the layout. setFabImageResource and
        // setFabImageDrawable do nothing when there is no FAB.
        fab = (FloatingActionButton) content.findViewById(ViewIds.fab);
        if (fab != null) {
            fab.setVisibility(shouldShowFab() ? View.VISIBLE : View.GONE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onFabClick(v);
                }
            });
        }

        firstActionButton = (ImageButton) content.findViewById(ViewIds.first_action_button);
        if (firstActionButton != null) {
            firstActionButton.setOnClickListener(this::onFirstActionClick);
        }

        secondActionButton = (ImageButton) content.findViewById(ViewIds.second_action_button);
        if (secondActionButton != null) {
            secondActionButton.setOnClickListener(this::onSecondActionClick);
        }

        // When no footer is added, footerView stays null, which is why resetBackgroundTaskState
        // and onBackgroundTaskStarted null-check it.
        if (shouldAddFooter()) {
            View footer = inflater.inflate(ResourceIdsSetOne.list_footer, null);
            footer.setClickable(false);
            ApplicationSingleton.padAll(footer);
            listView.addFooterView(footer, null, false);
            footerView = listView.findViewById(ViewIds.footer_progress);
            footerView.setVisibility(View.GONE);
        }

        listContainer = (LinearLayout) content.findViewById(ViewIds.list_view_container);

        // Must be parentless, as addView below throws for a view that already has a parent.
        emptyView = getEmptyView2(inflater);
        if (emptyView == null) {
            throw new UnsupportedOperationException("View returned by getEmptyView() was null.");
        }
        else if (emptyView.getParent() != null) {
            throw new IllegalStateException(
                    "View returned by getEmptyView() should not have a parent. " +
                            "LayoutInflater.inflate(layoutId, null, false) should be used.");
        }

        listContainer.addView(emptyView);

        listView.setEmptyView(emptyView);

        listView.setFastScrollEnabled(isFastScrollEnabled());

        // The empty view then goes through populateHeader, so it must contain the same header ids
        // as the header layout.
        if (shouldShowEmptyHeader()) {
            populateHeader(getThemedContext(), emptyView);
        }

        return content;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The listView field outlives the destroyed view, so clearing the adapter drops the
        // reference held through it.
        listView.setAdapter(null);
    }

    @Override
    protected final void resetBackgroundTaskState () {
        if (footerView != null) {
            footerView.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void onBackgroundTaskStarted () {
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Triggered if a floating action button is clicked
     *
     * @param view The clicked view
     */
    protected void onFabClick (View view){}

    /**
     * Triggered if the first action button is clicked
     *
     * @param view The clicked view
     */
    protected void onFirstActionClick (View view){}

    /**
     * Triggered if the second action button is clicked
     *
     * @param view The clicked view
     */
    protected void onSecondActionClick (View view){}

    /**
     * Reloads the header
     */
    protected final void reinitializeHeader () {
        View content = getView();

        if (content == null) {
            return;
        }

        // Re-running populateHeader registers new ellipsis checks and starts the image loads
        // again.
        populateHeader(getThemedContext(), headerView);

        if (shouldShowEmptyHeader()) {
            populateHeader(getThemedContext(), emptyView);
        }
    }

    /**
     * Reloads the header action controls
     */
    protected final void reinitializeHeaderActionControls () {
        View content = getView();

        if (content == null) {
            return;
        }

        // Action controls are rebuilt only when the header itself is shown.
        if (shouldShowHeader()) {
            populateActionControls(getThemedContext(), headerView);
        }
    }


    /**
     * Returns the layout id needed for header.
     * @return
     */
    protected int getHeaderLayoutId () {
        return ResourceIdsSetOne.list_header;
    };

    /**
     * Returns the layout id inflated into the extra controls view stub.
     * @return
     */
    protected int getListLayoutId () {
        return ResourceIdsSetOne.extra_controls_stub;
    }


    /**
     * Returns a list of integers for art resources of header action buttons.
     * <b>Note</b> Override {@link #populateActionControls(Context, View)} as needed.
     * @return
     */
    protected List<Integer> getHeaderActionArtResIdList2 () {
        // With shouldShowHeaderActions() true, a null here makes populateActionControls throw. An
        // empty list leaves the holder as it was.
        return null;
    };

    /**
     * Returns the empty view for the list. It must not have a parent.
     * @param inflater
     * @return
     */
    protected abstract View getEmptyView2 (LayoutInflater inflater);

    /**
     * Returns layout id of the fragment containing empty view and list view
     * @return
     */
    protected abstract int getLayoutId2 ();

    protected abstract int getSecondaryLayoutId ();

    /**
     * @param view {@link ListView} to update view
     * @param dataBundle newData to reflect in view
     * @param noMoreData flag assisting view transformation with data
     */
    protected abstract void updateListView (ListView view, Object dataBundle, boolean noMoreData);

    /**
     * Returns header image url to display header image view
     * @return
     */
    protected String getHeaderImageUrl () {
        return null;
    }

    protected String getHeaderSecondaryImageUrl () {
        return null;
    }

    /**
     * Returns header subtitle text to display
     * @return
     */
    protected String getHeaderSubtitle () {
        return null;
    }

    /**
     * Returns header detail text to display
     * @return
     */
    protected String getHeaderDetail () {
        return null;
    }

    /**
     * Returns header title text to display
     * @return
     */
    protected String getHeaderTitle () {
        return null;
    }

    /**
     * Allows for adding logic here to modify button
     * @param buttonHolder
     * @param inflater
     * @param layoutParams
     * @param drawableResId
     */
    protected void addHeaderActionButton(LinearLayout buttonHolder, LayoutInflater inflater,
                                         LinearLayout.LayoutParams layoutParams, Integer drawableResId) {
        // -1 skips the entry. The Integer is unboxed for this comparison, so a null entry in the
        // list throws NullPointerException.
        if (drawableResId != -1) {
            // Inflated without a parent, so the XML layout params are not applied; the shared
            // layoutParams are set instead.
            ImageButton rightButton = (ImageButton) inflater.inflate(ResourceIdsSetOne.header_action_button, null, false);
            rightButton.setLayoutParams(layoutParams);
            rightButton.setImageResource(drawableResId);
            rightButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click handler receives the drawable resource id, which is how subclasses
                    // tell the buttons apart.
                    onHeaderActionClick(view, drawableResId);
                }
            });
            buttonHolder.addView(rightButton);
        }
    }

    /**
     * Triggered if a header action button is clicked
     *
     * @param view The clicked view
     */
    protected void onHeaderActionClick (View view, int resId) {};

    protected boolean shouldShowFab () {return false;};

    /**
     * Should the header also be populated into the empty view
     * @return
     */
    protected boolean shouldShowEmptyHeader () {return false;};

    /**
     * Should add loading view at the bottom of the view
     * @return
     */
    protected boolean shouldAddFooter () {return true;};

    /**
     * Is header used?
     * @return
     */
    protected boolean shouldShowHeader () {return false;};

    /**
     * Should display action controls in header
     * @return
     */
    protected boolean shouldShowHeaderActions () {
        return false;
    };

    /**
     * Used to change the tone of background image
     * @return
     */
    protected boolean shouldUseBlurredHeader () {
        return false;
    };

    /**
     * Should use secondary image
     * @return
     */
    protected boolean shouldShowSecondaryImage () {return true;};

    /**
     * Whether any of the header texts was ellipsized
     * @return
     */
    protected boolean isEllipsized () {
        return ellipsized;
    }

    /**
     * Controls whether the {@link ListView} should enable fast scroll.
     * If {@link #isFastScrollEnabled()} returns true, a fast scroll thumb will be shown for fast scrolling the list.
     */
    protected boolean isFastScrollEnabled () {
        return false;
    }

    /**
     * Checks TextView for ellipsization
     * @param textView
     */
    private void markIfEllipsized (final TextView textView) {
        // The check waits for a layout pass, since getLayout() is null before the text is laid
        // out. The listener removes itself after one pass, so each call checks once, even if the
        // layout was still null.
        textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout layout = textView.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    if (lines > 0 && layout.getEllipsisCount(lines - 1) > 0) {
                        ellipsized = true;
                    }
                }
                // remove listener after change flag
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Fill header with relevant data and layout.
     * @param context
     */
    private void populateHeader (Context context, View view) {
        boolean showHeader = shouldShowHeader();

        // Any view passed here must contain header_content. When the header is hidden,
        // header_image, header_secondary_image and header_placeholder_image must also exist, since
        // they are cleared without null checks. When it is shown, header_title, header_subtitle,
        // header_detail and header_image are required, plus header_secondary_image in both of its
        // branches.
        ImageView secondaryImageView = view.findViewById(ViewIds.header_secondary_image);
        ImageView imageView = view.findViewById(ViewIds.header_image);
        ImageView placeholder = view.findViewById(ViewIds.header_placeholder_image);
        View overlay = view.findViewById(ViewIds.header_overlay);

        view.findViewById(ViewIds.header_content).setVisibility(showHeader ? View.VISIBLE : View.GONE);

        if (showHeader) {
            String title = getHeaderTitle();
            String subtitle = getHeaderSubtitle();
            String detail = getHeaderDetail();
            String imageUrl = getHeaderImageUrl();
            boolean showSecondaryImage = shouldShowSecondaryImage();

            ImageLoader imageLoader = ImageLoader.getInstance();

            if (placeholder != null) {
                placeholder.setImageResource(ResourceIds.header_placeholder);
            }

            TextView titleView = view.findViewById(ViewIds.header_title);
            TextView subtitleView = view.findViewById(ViewIds.header_subtitle);
            TextView detailView = view.findViewById(ViewIds.header_detail);

            // The texts are captured now, so a click reports the values from the last populate,
            // nulls included.
            View.OnClickListener onTextClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onHeaderTextClick(title, subtitle, detail);
                }
            };

            titleView.setOnClickListener(onTextClickListener);
            subtitleView.setOnClickListener(onTextClickListener);
            detailView.setOnClickListener(onTextClickListener);

            if (StringUtils.isNotEmpty(title)) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);

                markIfEllipsized(titleView);
            } else {
                titleView.setVisibility(View.GONE);
            }

            if (StringUtils.isNotEmpty(subtitle)) {
                subtitleView.setVisibility(View.VISIBLE);
                subtitleView.setText(subtitle);

                markIfEllipsized(subtitleView);
            } else {
                subtitleView.setVisibility(View.GONE);
            }

            if (StringUtils.isNotEmpty(detail)) {
                detailView.setVisibility(View.VISIBLE);
                detailView.setText(detail);

                markIfEllipsized(detailView);
            } else {
                detailView.setVisibility(View.GONE);
            }

            int placeHolderResourceId = getDefaultIconResId();

            // There are three paths. With no URL, the theme's default icon is shown. For a blurred
            // header, an overlay of the default icon is shown at once and replaced when the bitmap
            // arrives. Otherwise loadDefault loads the URL with the default icon as placeholder.
            if (TextUtils.isEmpty(imageUrl)) {
                imageView.setImageResource(placeHolderResourceId);
            } else if (shouldUseBlurredHeader()) {
                imageView.setImageDrawable(ImageLoader.getInstance().createOverlay(context, BitmapFactory.decodeResource(requireContext().getResources(), placeHolderResourceId), overlay, false));
                imageLoader.fetchAsync(imageUrl, new ImageLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap) {
                        imageView.setImageDrawable(ImageLoader.getInstance().createOverlay(context, bitmap, overlay, false));
                    }
                });
            } else {
                imageView.setTag(imageUrl);
                imageLoader.loadDefault(imageUrl, imageView, placeHolderResourceId);
            }

            if (showSecondaryImage) {
                String secondaryImageUrl = getHeaderSecondaryImageUrl();

                if (TextUtils.isEmpty(secondaryImageUrl)) {
                    secondaryImageView.setImageResource(placeHolderResourceId);
                } else {
                    secondaryImageView.setTag(secondaryImageUrl);
                    imageLoader.loadDefault(secondaryImageUrl, secondaryImageView, placeHolderResourceId);
                }

                secondaryImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSecondaryImageClick();
                    }
                });
            } else {
                secondaryImageView.setVisibility(View.GONE);
            }

            populateActionControls(context, view);
        } else {
            // With the header hidden, the drawables are cleared so the image views no longer hold
            // their bitmaps.
            secondaryImageView.setImageDrawable(null);
            imageView.setImageDrawable(null);
            placeholder.setImageDrawable(null);
        }
    }

    /**
     * Fill header with action controls
     * @param context
     */
    private void populateActionControls (Context context, View view) {
        if (shouldShowHeaderActions()) {
            List<Integer> actionButtons = getHeaderActionArtResIdList2();

            if (actionButtons == null) {
                throw new IllegalStateException("getHeaderActionArtResIdList() returned null for action controls");
            }

            if (actionButtons.size() > 0) {
                LinearLayout headerControlHolder = view.findViewById(ViewIds.header_controls_holder);

                if (headerControlHolder == null) {
                    throw new IllegalStateException("Missing LinearLayout R.id.header_controls_holder");
                }

                headerControlHolder.setVisibility(View.VISIBLE);

                // Removing earlier buttons lets this run repeatedly without duplicating them.
                if (headerControlHolder.getChildCount() > 0) {
                    headerControlHolder.removeAllViews();
                }

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // One params object is shared by all buttons. Weight 1 with MATCH_PARENT gives
                // each an equal share, so in a horizontal holder three buttons take a third each.
                LinearLayout.LayoutParams parentParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                parentParams.gravity = Gravity.END;
                parentParams.weight = 1;

                for (Integer resId : actionButtons) {
                    addHeaderActionButton(headerControlHolder, inflater, parentParams, resId);
                }

                headerControlHolder.invalidate();
            }
        }
    }

    /**
     * Called when the header title, subtitle or detail is clicked.
     *
     * @param title
     * @param subtitle
     * @param detail
     */
    protected void onHeaderTextClick (String title, String subtitle, String detail) {}

    /**
     * Invoked when the secondary header image is clicked.
     */
    protected void onSecondaryImageClick () {}

    /**
     * Shows the given icon in the toolbar image view, or hides it.
     *
     * @param icon icon resource-id, or -1 to hide the image.
     */
    protected void setToolbarImageResource (int icon) {
        // The toolbar must exist in the activity, since it is not null-checked; its image view is
        // optional. An icon of -1 hides the image.
        Toolbar toolbar = requireActivity().findViewById(ViewIds.toolbar);
        ImageView imageView = toolbar.findViewById(ViewIds.toolbar_image);
        if (imageView != null) {
            if (icon != -1) {
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageResource(icon);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    protected int getDefaultIconResId () {
        return ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.default_icon);
    }

    protected void onDataBound (Object dataBundle){}

    /**
     * Gets custom navigation icon from app theme
     * @return navigation icon
     */
    protected Drawable getNavigationIcon () {
        int homeAsUpAttr = android.R.attr.homeAsUpIndicator;
        int[] attrs = {homeAsUpAttr};
        // The TypedArray is recycled only after the drawable has been taken from it.
        TypedArray ta = getThemedContext().obtainStyledAttributes(attrs);
        Drawable upArrow = ta.getDrawable(0);
        // The alternate tint is used only for the DTS brand on the two alternate tint hosts. Every
        // other case uses up_indicator_tint.
        if (BrandConstants.brand == Brand.DTS) {
            if (getThemeResId() == ResourceIdsSetSeven.alternate_tint_host ||
                    getThemeResId() == ResourceIdsSetSeven.alternate_tint_host_second) {
                DrawableCompat.setTint(upArrow, ContextCompat.getColor(getThemedContext(),
                        StringIds.up_indicator_tint_alternate));
            } else {
                DrawableCompat.setTint(upArrow, ContextCompat.getColor(getThemedContext(),
                        StringIds.up_indicator_tint));
            }
        } else {
            DrawableCompat.setTint(upArrow, ContextCompat.getColor(getThemedContext(),
                    StringIds.up_indicator_tint));
        }
        ta.recycle();
        return upArrow;
    }

    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();

        // Runs only for an AppCompatActivity, and only when a subclass opts in through
        // shouldUseActionBar().
        if (activity instanceof AppCompatActivity && shouldUseActionBar()) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            actionBar.setTitle(getSubtitle());

            boolean showHomeUp = shouldShowHomeUp();
            actionBar.setDisplayHomeAsUpEnabled(showHomeUp);

            if (showHomeUp) {
                actionBar.setHomeAsUpIndicator(getNavigationIcon());
            }

            actionBar.setStackedBackgroundDrawable(getBackgroundDrawable());

            if (shouldShowLogo()) {
                actionBar.setBackgroundDrawable(getLogo());
            }

            int titleColor = getTitleColor();
            // -1 leaves the title color unchanged. Otherwise titleColor is a color resource id;
            // the text from getTitle() is wrapped in a span over its full length and passed back to setTitle().
            if (titleColor != -1) {
                //Code to Change Color of Action Bar title dynamically
                SpannableString s = new SpannableString(actionBar.getTitle());
                s.setSpan(new ForegroundColorSpan(this.getResources().getColor(titleColor)), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                actionBar.setTitle(s);
            }
        }
    }

    protected boolean shouldShowHomeUp() { return true; }
    protected boolean shouldUseActionBar() { return false; }
    protected boolean shouldShowLogo() { return false; }
    protected Drawable getLogo() { return null; }
    /**
     * Defaults to a transparent background.
     */
    protected Drawable getBackgroundDrawable() { return new ColorDrawable(ContextCompat.getColor(
            getThemedContext(), android.R.color.transparent));
    }
    protected CharSequence getSubtitle() {
        return null;
    }
    protected int getTitleColor() { return -1; }

    /**
     * Returns a {@link View} at given position. If the position is out of range of visible child views,
     * null is returned.
     * @param position
     * @return
     */
    public View getChildAtPosition (int position) {
        // Returns null outside first..last. With one header, first visible 5 and position 7, the
        // child index is 7 + 1 - 5 = 3.
        ListView listView = getListView();
        int first = listView.getFirstVisiblePosition();
        int last = listView.getLastVisiblePosition();
        View result = null;

        int headerCount = listView.getHeaderViewsCount();

        if (position + headerCount >= first && position + headerCount <= last) {
            result = listView.getChildAt(position + headerCount - first);
        }

        return result;
    }

    /**
     * Returns the list view with id android.R.id.list.
     */
    protected final ListView getListView() {
        return listView;
    }

    /**
     * {@inheritDoc}
     * This implementation shows the list view container. If meanwhile the loading indicator
     * is visible (id R.id.loading_progress_bar), it is hidden.
     * It also calls {@link #updateListView(ListView, Object, boolean)} to bind the data bundle.
     * @param dataBundle The data bundle returned by the data service.
     */
    @Override
    protected final void onResultSetReceived (Object dataBundle) {
        View content = getView();

        if (content == null) {
            return;
        }

        View progressBarView = content.findViewById(ViewIds.loading_progress_bar);

        if (progressBarView == null) {
            throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a " +
                    "R.id.loading_progress_bar");
        }

        boolean bindListener = false;
        // Visible only until the first result after the view is created, or after reloadListView
        // shows it again. That result reveals the list and binds the scroll listener.
        if (progressBarView.getVisibility() == View.VISIBLE) {
            progressBarView.setVisibility(View.GONE);

            View listViewContainerView = content.findViewById(ViewIds.list_view_container);

            if (listViewContainerView == null)
            {
                throw new UnsupportedOperationException("Layout returned by getLayoutId() should have a " +
                        "R.id.list_view_container");
            }

            listViewContainerView.setVisibility(View.VISIBLE);

            bindListener = true;
        }

        updateListView(listView, dataBundle, noMoreData);

        onDataBound(dataBundle);

        if (bindListener) {
            // setOnScrollListener reports the current position right away. Binding after
            // updateListView lets that callback see the new item count.
            listView.setOnScrollListener(scrollListener);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation saves the last first visible list position into
     * {@link #KEY_LISTVIEW_POSITION}
     */
    @Override
    public final void onSaveInstanceState (Bundle outState) {
        outState.putInt(KEY_LISTVIEW_POSITION, listPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation restores the last list view position from the previously saved instance
     * state using {@link #KEY_LISTVIEW_POSITION}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(KEY_LISTVIEW_POSITION);
        }
    }

    /**
     * {@inheritDoc}
     * <p>
     * This implementation restores the previously saved list position.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Captured before super. Any negative value means there is nothing to restore.
        int previousListViewPosition = listPosition < 0 ? -1 : listPosition;

        super.onViewStateRestored(savedInstanceState);

        if (previousListViewPosition >= 0) {
            getListView().setSelection(previousListViewPosition);
            listPosition = previousListViewPosition;
        }
    }

    /**
     * Resets the data in the empty view by removing the instance of it and re-adding it.
     * Used by fragments to update the empty view with a configuration different than the one defined.
     */
    protected final void resetEmptyView () {
        // Needs a created view, since listContainer comes from createContentView. Unlike there,
        // the new empty view is not checked for null or a parent and is not filled by
        // populateHeader.
        listContainer.removeView(emptyView);

        emptyView = getEmptyView2(LayoutInflater.from(getThemedContext()));

        listContainer.addView(emptyView);
        listView.setEmptyView(emptyView);
    }

    /**
     * Reloads the current list.
     */
    protected void reloadListView () {
        View content = getView();

        if (content == null) {
            return;
        }

        // Showing the progress bar again makes the next onResultSetReceived hide it and reveal the
        // list.
        if (shouldShowLoadingIndicator()) {
            content.findViewById(ViewIds.loading_progress_bar).setVisibility(View.VISIBLE);
            content.findViewById(ViewIds.list_view_container).setVisibility(View.GONE);
        }

        // If a reload is already running, nothing happens. Otherwise any running task, such as a
        // scroll load, is cancelled and setOffset(0) is applied. noMoreData is cleared so paging
        // can resume, and a reload starts.
        boolean isTaskRunning = isBackgroundTaskRunning();
        TaskType pref = TaskType.TASK_TYPE_UNKNOWN;

        if (isTaskRunning) {
            pref = getLastTaskReason();
        }

        if (pref != TaskType.TASK_TYPE_RELOAD) {
            if (isTaskRunning) {
                cancelBackgroundTask();
            }

            setOffset(0);
            lastTotal = 0;
            noMoreData = false;
            startBackgroundTask(TaskType.TASK_TYPE_RELOAD);
        }
    }

    /**
     * Returning false keeps the list visible during a reload.
     */
    protected boolean shouldShowLoadingIndicator () {
        return true;
    }

    private static final String KEY_LISTVIEW_POSITION = "ListViewPosition";
}
