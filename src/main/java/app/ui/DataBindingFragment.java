/*
 * Abstract base fragment that inflates one data-bound screen layout under a theme the subclass
 * picks. It fills that layout through a ScreenAdapter built from the subclass's image, label and
 * description resource IDs. The two click listeners route clicks back to onPrimaryClick and
 * onSecondaryClick. When hosted by an AppCompatActivity it also styles the support action bar. The
 * themed context is assigned only in onCreateView, so getThemedContext and every default hook that
 * uses it need onCreateView to have started first.
 */
package app.ui;

import android.content.Context;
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
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import binding.ScreenBinding;
import presentation.ScreenAdapter;

import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.ConnectionListener;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.sdk.controller.Brand;

public abstract class DataBindingFragment extends Fragment
{

    /**
     * Theme-wrapped context created in onCreateView; null until then, which getActionBarBackground
     * and getHomeIndicator depend on.
     */
    private Context context;

    /**
     * Forwards each click, with the clicked view, to the subclass hook onPrimaryClick; handed to
     * the ScreenAdapter in onCreateView.
     */
    private final View.OnClickListener primaryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            DataBindingFragment.this.onPrimaryClick(view);
        }
    };

    /**
     * Same pattern as the primary listener, forwarding each click to onSecondaryClick.
     */
    private final View.OnClickListener secondaryClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            DataBindingFragment.this.onSecondaryClick(view);
        }
    };

    /**
     * Returning -1 makes onCreateView take the title from getActionBarTitle instead of loading a
     * string resource.
     */
    protected abstract int getTitleResId();

    protected abstract int getFirstImageRes();

    protected abstract int getFirstLabelRes();

    protected abstract int getSecondLabelRes();

    protected abstract int getSecondImageRes();

    protected abstract int getDescriptionRes();

    /**
     * Applied through a ContextThemeWrapper in onCreateView and also compared in getHomeIndicator
     * to choose the indicator tint.
     */
    protected abstract int getThemeResId();

    protected abstract void onPrimaryClick(View view);

    protected abstract void onSecondaryClick(View view);

    protected final Context getThemedContext()
    {
        return context;
    }

    /**
     * Default is a transparent color drawable built from the themed context, set as the action bar
     * background at the end of onCreateView.
     */
    protected Drawable getActionBarBackground()
    {
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(),
                android.R.color.transparent));
    }

    /**
     * Read only when shouldShowStackedBackground returns true, which the default does not.
     */
    protected Drawable getStackedBackground()
    {
        return null;
    }

    protected CharSequence getActionBarTitle()
    {
        return null;
    }

    /**
     * Reads homeAsUpIndicator from the themed context and tints it. The alternate tint applies
     * only when the brand is Brand.DTS and the theme is one of the two tinted-indicator themes;
     * every other case gets the regular tint.
     */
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
        // The TypedArray is recycled only after the drawable has been read from it.
        a.recycle();
        return indicator;
    }

    protected boolean shouldShowHomeButton()
    {
        return true;
    }

    protected boolean shouldSetActionBar()
    {
        return true;
    }

    protected boolean shouldShowStackedBackground()
    {
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Wrapping the inflater's context applies getThemeResId to everything inflated below and
        // stores the context for getThemedContext.
        context = new ContextThemeWrapper(inflater.getContext(), getThemeResId());
        LayoutInflater themedInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and attachToParent false, so the returned root is left for the
        // fragment framework to attach.
        ScreenBinding dataBinding = DataBindingUtil.inflate(themedInflater, ResourceIdsSetOne.dataBindingFragmentLayout, null, false);
        // The argument order differs from the getter declarations: first image, first label,
        // second image, second label, then the description.
        ScreenAdapter adapter = new ScreenAdapter(getFirstImageRes(), getFirstLabelRes(), getSecondImageRes(),
                getSecondLabelRes(), getDescriptionRes(), primaryClickListener, secondaryClickListener);
        dataBinding.setAdapter(adapter);

        FragmentActivity activity = getActivity();
        // Action bar styling is skipped entirely when the host is not an AppCompatActivity or
        // shouldSetActionBar returns false; the bound layout is still returned.
        if (activity instanceof AppCompatActivity && shouldSetActionBar())
        {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            String title;
            // -1 selects the dynamic title, turned into a String by concatenation; any other value
            // is loaded as a string resource.
            if (getTitleResId() == -1)
            {
                title = "" + getActionBarTitle();
            }
            else
            {
                title = getString(getTitleResId());
            }

            SpannableString s = new SpannableString(title);
            // The span runs from index 0 to the title's length, so the whole title takes the
            // actionBarTitleColor resource.
            s.setSpan(new ForegroundColorSpan(getResources().getColor(StringIds.actionBarTitleColor)), 0, s.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            actionBar.setTitle(s);
            boolean shouldShowHomeButton = shouldShowHomeButton();
            actionBar.setDisplayHomeAsUpEnabled(shouldShowHomeButton);
            // The indicator drawable is built only when the home button is enabled.
            if (shouldShowHomeButton)
            {
                actionBar.setHomeAsUpIndicator(getHomeIndicator());
            }
            if (shouldShowStackedBackground())
            {
                actionBar.setStackedBackgroundDrawable(getStackedBackground());
            }
            actionBar.setBackgroundDrawable(getActionBarBackground());
        }

        return dataBinding.getRoot();
    }

}
