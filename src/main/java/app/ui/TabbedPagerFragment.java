/*
 * Abstract base fragment that shows the pages of a subclass-created FragmentPagerAdapter in a
 * ViewPager linked to a SlidingTabLayout, inflated under the subclass's theme. onCreateView styles
 * the support action bar, builds the pager and tabs, checks the offscreen limit against the page
 * count and colors the tabs from theme attributes. onViewCreated then moves to the page from
 * getCurrentItem. viewPager, tabLayout and the themed context are set in onCreateView, and
 * onDestroyView detaches listeners and adapters and clears both views. Before onCreateView or
 * after onDestroyView, selectPage does nothing and getPagerAdapter returns null.
 */
package app.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ConnectionListener;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.SlidingTabLayout;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;

/**
 * Base class for implementing a PagerAdapter within a Fragment.  Uses a SlidingTabLayout for tab UI.
 */
public abstract class TabbedPagerFragment extends Fragment
{
    /**
     * All subclasses should implement this to return their logging prefix.
     *
     * @return The subclass' logging prefix.
     */
    protected abstract String getLogPrefix();

    /**
     * Filled once per instance from getLogPrefix at construction and prepended to both
     * IllegalStateException messages.
     */
    protected final String logPrefix = getLogPrefix();

    /**
     * Subclasses should return their unique title resource ID for the action bar.
     * @return The title resource ID, or -1 to use {@link #getActionBarTitle()}.
     */
    protected abstract int getTitleResId();

    /**
     * Returns the number of views to hold in memory before recycling.
     *
     * @return Valid view capacity.
     */
    protected abstract int getOffscreenPageLimit();

    /**
     * Reads the field once; with no tab layout yet, or after onDestroyView cleared it, the request
     * is dropped.
     */
    public void selectPage(int position)
    {
        SlidingTabLayout layout = tabLayout;
        if (layout != null)
        {
            layout.setCurrentItem(position);
        }
    }


    /**
     * Applied through a ContextThemeWrapper in onCreateView and compared in getHomeIndicator to
     * choose the indicator tint.
     */
    protected abstract int getThemeResId();

    /**
     * Called on each onCreateView with the child fragment manager, so the page fragments are
     * managed under this fragment.
     */
    protected abstract FragmentPagerAdapter createAdapter(FragmentManager fragmentManager);

    /**
     * Both view fields are assigned in onCreateView and set back to null in onDestroyView.
     */
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    private Context context;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // tabLayout must already be set by onCreateView here. The default -1 skips selection; with
        // 3 pages, returning 2 selects the third tab, while returning 5 throws.
        int currentItem = getCurrentItem();
        // The count comes from the adapter the tab layout got through setViewPager and stays 0 if
        // there is none.
        PagerAdapter adapter = tabLayout.getAdapter();
        int count = 0;
        if (adapter != null)
        {
            count = adapter.getCount();
        }
        if (currentItem != -1)
        {
            if (currentItem > count)
            {
                throw new IllegalStateException(logPrefix + " currentItem [" + currentItem
                        + "] is greater than the page count [" + count + "]");
            }
            selectPage(currentItem);
        }
    }

    protected int getCurrentItem()
    {
        return -1;
    }

    protected final Context getThemedContext()
    {
        return context;
    }

    protected Drawable getActionBarBackground()
    {
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(),
                android.R.color.transparent));
    }

    protected CharSequence getActionBarTitle()
    {
        return null;
    }

    protected Drawable getHomeIndicator()
    {
        // Get the home as up indicator from the theme
        int[] attrs = new int[]{android.R.attr.homeAsUpIndicator};
        TypedArray a = getThemedContext().obtainStyledAttributes(attrs);
        Drawable indicator = a.getDrawable(0);

        if (BrandConstants.brand == Brand.DTS)
        {
            if (getThemeResId() == ConnectionListener.tintedIndicatorTheme || getThemeResId()
                    == ConnectionListener.tintedIndicatorAltTheme)
            {
                DrawableCompat.setTint(indicator, ContextCompat.getColor(getThemedContext(),
                    StringIds.homeIndicatorAltTint));

            } else
            {
                DrawableCompat.setTint(indicator, ContextCompat.getColor(getThemedContext(),
                        StringIds.homeIndicatorTint));
            }
        } else
        {
            DrawableCompat.setTint(indicator, ContextCompat.getColor(getThemedContext(),
                    StringIds.homeIndicatorTint));
        }
        a.recycle();
        return indicator;
    }

    protected ViewPager.OnPageChangeListener getPageChangeListener()
    {
        return null;
    }

    protected SlidingTabLayout.OnTabReselectedListener getTabReselectedListener()
    {
        return null;
    }

    protected int getTabHeight()
    {
        // Default height is the tabIndicatorHeight dimension resource converted to whole pixels.
        return getResources().getDimensionPixelSize(DrawableIds.tabIndicatorHeight);
    }

    protected boolean shouldShowHomeButton()
    {
        return true;
    }

    protected boolean shouldSetActionBar()
    {
        return true;
    }

    /**
     * Returning false hides the tab strip only when the adapter has exactly one page.
     */
    protected boolean shouldShowTabsWhenSinglePage()
    {
        return true;
    }

    public PagerAdapter getPagerAdapter()
    {
        return tabLayout != null ? tabLayout.getAdapter() : null;
    }

    private int indicatorColor;

    private int dividerColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        context = new ContextThemeWrapper(inflater.getContext(), getThemeResId());
        LayoutInflater themedInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity && shouldSetActionBar())
        {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();

            // Unlike DataBindingFragment, the title goes to the action bar unchanged, without a
            // color span.
            if (getTitleResId() == -1)
            {
                actionBar.setTitle(getActionBarTitle());
            }
            else
            {
                actionBar.setTitle(getTitleResId());
            }
            boolean shouldShowHomeButton = shouldShowHomeButton();
            actionBar.setDisplayHomeAsUpEnabled(shouldShowHomeButton);
            if (shouldShowHomeButton)
            {
                actionBar.setHomeAsUpIndicator(getHomeIndicator());
            }
            actionBar.setBackgroundDrawable(getActionBarBackground());
        }
        // Inflated with the container as layout parent but not attached to it, leaving attachment
        // to the framework.
        View view = themedInflater.inflate(ResourceIdsSetOne.tabbedPagerLayout, container, false);

        viewPager = (ViewPager)view.findViewById(ViewIds.viewPager);
        PagerAdapter adapter = createAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // With 3 pages, offscreen limits up to 3 pass; a limit of 4 throws before the tabs are set
        // up.
        int count = adapter.getCount();
        int offScreenLimit = getOffscreenPageLimit();
        if (offScreenLimit > count)
        {
            throw new IllegalStateException(logPrefix + " OffScreenLimit [" + offScreenLimit
                    + "] is greater than the page count");
        }
        viewPager.setOffscreenPageLimit(offScreenLimit);
        tabLayout = (SlidingTabLayout)view.findViewById(ViewIds.slidingTabs);
        tabLayout.setTabIndicatorHeight(getTabHeight());
        tabLayout.setTabViewIds(ResourceIdsSetOne.slidingTabItemLayout, android.R.id.text1);
        // The pager already has its adapter when it is handed to the tab layout.
        tabLayout.setViewPager(viewPager);
        // GONE only for a single page with shouldShowTabsWhenSinglePage returning false; a count
        // of 1 with the default true stays VISIBLE, and a count of 2 is VISIBLE whatever the hook
        // returns.
        int visibility = count == 1 && !shouldShowTabsWhenSinglePage() ? View.GONE : View.VISIBLE;
        tabLayout.setVisibility(visibility);
        TypedValue outTypedValue = new TypedValue();

        // Two steps: tabStripStyle resolves to a style resource, then that style's
        // android:background is read; getResourceId falls back to 0 when the style sets no
        // background.
        context.getTheme().resolveAttribute(AttrIds2.tabStripStyle, outTypedValue, true);
        int[] attrs = {android.R.attr.background};
        TypedArray a = context.obtainStyledAttributes(outTypedValue.resourceId, attrs);

        tabLayout.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        // One TypedValue is reused and each resolveAttribute overwrites it, so the indicator color
        // has to be read before the divider attribute is resolved.
        TypedValue colorValue = new TypedValue();
        context.getTheme().resolveAttribute(AttrIds2.tabIndicatorColor, colorValue, true);

        // The resolved resourceId is looked up as a color resource, so both attributes have to
        // reference colors.
        indicatorColor = ContextCompat.getColor(context, colorValue.resourceId);
        context.getTheme().resolveAttribute(AttrIds2.tabDividerColor, colorValue, true);

        dividerColor = ContextCompat.getColor(context, colorValue.resourceId);

        // The colorizer returns the same two stored colors for every tab position, reading the
        // fields on each call.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
        {
            @Override
            public int getIndicatorColor(int position)
            {
                return indicatorColor;
            }

            @Override
            public int getDividerColor(int position)
            {
                return dividerColor;
            }
        });

        // When the hooks keep their defaults, null is passed to the tab layout for both listeners.
        tabLayout.setOnPageChangeListener(getPageChangeListener());
        // The listener from getTabReselectedListener() is installed to handle reselection.
        tabLayout.setOnTabReselectedListener(getTabReselectedListener());
        return view;
    }

    @Override
    public void onDestroyView()
    {
        // Listeners are cleared and the adapters detached while both views are still set; only
        // then are the fields nulled, and super.onDestroyView runs last.
        tabLayout.setOnPageChangeListener(null);
        tabLayout.setOnTabReselectedListener(null);
        viewPager.setAdapter(null);
        viewPager = null;
        tabLayout.setViewPager(null);
        tabLayout = null;
        super.onDestroyView();
    }
}
