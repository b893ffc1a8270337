/*
 * Turns the host's action bar into a themed search field and relays the query. onViewCreated
 * installs a custom view holding a SearchView, styles its parts from theme attributes and attaches
 * listeners. While the fragment is resumed, changed text goes to onQueryChanged. Submitted text is
 * trimmed and handed through onStringReceived to child fragments that take strings and then to
 * onQueryApplied, after which onQuerySubmitted runs. The query is saved and restored across
 * recreation, and the toolbar inset zeroed on view creation is put back in onStop.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import util.StringUtils;

import java.util.List;

public abstract class SearchableFragment extends StateNavigationFragment implements StringReceiver, DismissibleToggle {

    /**
     * Assigned only in onViewCreated, and only when the host is an AppCompatActivity. Every method here
     * except onDetach uses it without a null check, so each needs that host and a prior onViewCreated.
     */
    private SearchView searchView;
    /**
     * Last text taken from the field: raw on change, trimmed on submit. onCreate restores it
     * before the view exists, so onViewCreated can put it back into the field.
     */
    private String searchQuery;
    /**
     * The toolbar's start inset with navigation as it was before onViewCreated set it to 0. onStop puts it back.
     * It stays 0 if onViewCreated never reached the toolbar.
     */
    private int savedContentInsetStart;

    public SearchableFragment() {
        savedContentInsetStart = 0;
    }

    /**
     * Resolves the attribute through the activity theme, following references, and returns the
     * resource id it names. -1 means the theme lacks it, and each caller then skips that styling
     * step.
     */
    private int resolveThemeResourceId(final int attributeId, final Activity activity) {
        final TypedValue typedValue = new TypedValue();
        final Resources.Theme theme = activity.getTheme();
        if (theme.resolveAttribute(attributeId, typedValue, true)) {
            return typedValue.resourceId;
        } else {
            return -1;
        }
    }

    /**
     * Builds the hint as three spaces plus the text, with the icon drawn over the middle space
     * (span 1 to 2), so a space sits on each side. The icon is a square 1.25 times the text size,
     * so a text size of 40 px gives a 50 by 50 icon.
     */
    private CharSequence buildQueryHint(final CharSequence hint, final TextView textView, final int drawableId) {
        final Drawable drawable = getResources().getDrawable(drawableId);
        final int size = (int) (1.25 * textView.getTextSize());
        drawable.setBounds(0, 0, size, size);
        final SpannableStringBuilder stringBuilder = new SpannableStringBuilder("   ");
        final CharSequence charSequence = hint;
        stringBuilder.append(charSequence);
        stringBuilder.setSpan(new ImageSpan(drawable), 1, 2, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return stringBuilder;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchView.hasFocus()) {
            searchView.clearFocus();
        }
    }

    /**
     * The key must match the one onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        new StringBuilder().append("onSaveInstanceState this [").append(this).append("]");
        super.onSaveInstanceState(outState);
        outState.putString("SearchQuery", searchQuery);
    }

    /**
     * Restores the inset saved in onViewCreated before the inherited step. The toolbar belongs to the
     * activity, so without this the zero inset would outlive this fragment.
     */
    @Override
    public void onStop() {
        // The view found under ViewIds.toolbar is cast to Toolbar here and in onViewCreated.
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;
            final View toolbarView = appCompatActivity.findViewById(ViewIds.toolbar);
            final Toolbar toolbar = (Toolbar) toolbarView;
            toolbar.setContentInsetStartWithNavigation(savedContentInsetStart);
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity instanceof AppCompatActivity) {
            final AppCompatActivity appCompatActivity = (AppCompatActivity) fragmentActivity;
            final ActionBar actionBar = appCompatActivity.getSupportActionBar();
            // Blanks the title and shows the up affordance; the search view goes in below as the
            // bar's custom view.
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Both drawable hooks return null here, and a null keeps whatever logo or indicator
            // the action bar already has.
            final Drawable logo = getLogoDrawable();
            if (logo != null) {
                actionBar.setLogo(logo);
            }
            final Drawable homeAsUpIndicator = getHomeAsUpIndicator();
            if (homeAsUpIndicator != null) {
                actionBar.setHomeAsUpIndicator(homeAsUpIndicator);
            }
            final View toolbarView = appCompatActivity.findViewById(ViewIds.toolbar);
            final Toolbar toolbar = (Toolbar) toolbarView;
            // Save the inset before zeroing it; onStop depends on this order.
            savedContentInsetStart = toolbar.getContentInsetStartWithNavigation();
            toolbar.setContentInsetStartWithNavigation(0);
            actionBar.setDisplayShowCustomEnabled(true);
            // The inflated layout is expected to hold an appcompat SearchView under
            // ViewIds.search_view; the cast fails otherwise.
            actionBar.setCustomView(ResourceIdsSetOne.search_action_bar);
            final View searchViewView = actionBar.getCustomView().findViewById(ViewIds.search_view);
            searchView = (SearchView) searchViewView;
            searchView.setIconifiedByDefault(false);
            final ViewGroup.LayoutParams layoutParams = searchView.getLayoutParams();
            // -1 is MATCH_PARENT, so the field takes the custom view's full width. The params are
            // set back and a layout is requested to apply it.
            layoutParams.width = -1;
            searchView.setLayoutParams(layoutParams);
            searchView.requestLayout();
            // These appcompat ids name SearchView's own plate, icon and text children; each is
            // restyled only if its theme attribute resolves.
            final View magAddView = searchView.findViewById(androidx.appcompat.R.id.search_plate);
            final int searchEditFrameAttr = resolveThemeResourceId(AttrIds2.searchPlateBackground, fragmentActivity);
            if (searchEditFrameAttr != -1) {
                magAddView.setBackgroundResource(searchEditFrameAttr);
            }
            final View searchMagIconView = searchView.findViewById(androidx.appcompat.R.id.search_mag_icon);
            final ImageView searchMagIcon = (ImageView) searchMagIconView;
            final int searchMagIconAttr = resolveThemeResourceId(AttrIds2.searchIcon, fragmentActivity);
            if (searchMagIconAttr != -1) {
                searchMagIcon.setImageResource(searchMagIconAttr);
            }
            final View searchSrcTextView = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            final AutoCompleteTextView searchSrcText = (AutoCompleteTextView) searchSrcTextView;
            final ApplicationSingleton instance = ApplicationSingleton.getInstance();
            // Input filters come from the application singleton; threshold 1 lets the suggestion
            // dropdown appear after a single typed character.
            searchSrcText.setFilters(instance.getPasswordFilters());
            searchSrcText.setThreshold(1);
            final int searchSrcTextAttr = resolveThemeResourceId(AttrIds2.searchTextColor, fragmentActivity);
            if (searchSrcTextAttr != -1) {
                searchSrcText.setTextColor(getResources().getColor(searchSrcTextAttr));
            }
            final int searchSrcTextHintAttr = resolveThemeResourceId(AttrIds2.searchHintTextColor, fragmentActivity);
            if (searchSrcTextHintAttr != -1) {
                searchSrcText.setHintTextColor(getResources().getColor(searchSrcTextHintAttr));
            }
            // With a hint icon in the theme, the hint becomes buildQueryHint's spanned text;
            // otherwise it is getQueryHint's plain text.
            final int hintAttr = resolveThemeResourceId(AttrIds2.searchHintIcon, fragmentActivity);
            if (hintAttr != -1) {
                searchView.setQueryHint(buildQueryHint(getQueryHint(), searchSrcText, hintAttr));
            } else {
                searchView.setQueryHint(getQueryHint());
            }
            // A restored non-empty query is shown without submitting it; a null or empty one
            // leaves the field blank and expanded.
            if (StringUtils.isNotEmpty(searchQuery)) {
                searchView.setQuery(searchQuery, false);
            } else {
                searchView.setIconified(false);
            }
            // Both callbacks act only while isResumed() is true and return that same value, so events are
            // reported as unhandled when it is false.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(final String newText) {
                    final boolean fragmentIsShown = isResumed();
                    if (fragmentIsShown) {
                        // Reports only real changes. Any text counts while the stored query is
                        // null, and text equal to it is ignored, so setting the same text again
                        // triggers nothing.
                        if (searchQuery == null || (!newText.contentEquals(searchQuery))) {
                            searchQuery = newText;
                            onQueryChanged(searchQuery);
                        }
                    }
                    return fragmentIsShown;
                }

                @Override
                public boolean onQueryTextSubmit(final String query) {
                    final boolean fragmentIsShown = isResumed();
                    if (fragmentIsShown) {
                        // Trims before storing and delivering, so submitting " jazz " hands on
                        // "jazz". onQuerySubmitted then runs after the listeners and
                        // onQueryApplied.
                        searchQuery = query.trim();
                        onStringReceived(searchQuery);
                        onQuerySubmitted();
                    }
                    return fragmentIsShown;
                }
            });
            // Asks for the soft keyboard each time the field gains focus. "input_method" is the
            // input method service name, looked up on the themed context from getAttachedContext.
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(final View view, final boolean hasFocus) {
                    if (hasFocus) {
                        final Context context = getAttachedContext();
                        final String inputMethodServiceName = "input_method";
                        final Object inputMethodManagerObj = context.getSystemService(inputMethodServiceName);
                        final InputMethodManager inputMethodManager = (InputMethodManager) inputMethodManagerObj;
                        inputMethodManager.showSoftInput(view, 0);
                    }
                }
            });
        }
    }

    /**
     * Acts only if the field has focus now, then clears focus 100 ms later; focus regained in
     * between is cleared as well.
     */
    protected final void clearSearchFocusDelayed() {
        if (searchView.hasFocus()) {
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.clearFocus();
                }
            }, 100);
        }
    }

    /**
     * Clears at once, whether or not the field has focus.
     */
    protected final void clearSearchFocus() {
        searchView.clearFocus();
    }

    /**
     * Hands the text to every back-stack fragment that is a StringSelectListener, hiding the
     * keyboard after each delivery while getActivity() is non-null. Then calls onQueryApplied once, even
     * when the list is null or holds no listener.
     */
    @Override
    public final void onStringReceived(final String searchText) {
        final List<Fragment> fragments = getBackStackFragments();
        if (fragments != null) {
            for (final Fragment fragment : fragments) {
                if (fragment instanceof StringSelectListener) {
                    final StringSelectListener listener = (StringSelectListener) fragment;
                    listener.onStringSelected(searchText);
                    if (getActivity() != null) {
                        final String inputMethodServiceName = "input_method";
                        final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(inputMethodServiceName);
                        inputMethodManager.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                    }
                }
            }
        }
        onQueryApplied(searchText);
    }

    /**
     * Called with each changed text while isResumed() holds, including "" after clearing.
     */
    protected abstract void onQueryChanged(final String query);

    /**
     * Runs after a submit, once onStringReceived has delivered the trimmed text and searchQuery
     * holds it.
     */
    protected abstract void onQuerySubmitted();

    /**
     * A submit reaches this with the trimmed query before onQuerySubmitted runs.
     */
    protected abstract void onQueryApplied(final String query);

    protected Drawable getHomeAsUpIndicator() {
        return null;
    }

    protected Drawable getLogoDrawable() {
        return null;
    }

    /**
     * Subclasses may supply their own hint; onViewCreated reads it once.
     */
    protected String getQueryHint() {
        return getResources().getString(StringResourceIds.search_hint);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        new StringBuilder().append("onCreate this [").append(this).append("]");
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The "SearchQuery" key pairs with onSaveInstanceState; a missing key leaves the field
            // null.
            searchQuery = savedInstanceState.getString("SearchQuery");
        }
    }

    /**
     * With submit true, SearchView also fires onQueryTextSubmit, which takes effect only while the
     * fragment is resumed.
     */
    protected final void setQueryText(final String query, final boolean submit) {
        searchView.setQuery(query, submit);
    }

    @Override
    public final boolean canDismiss() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detached after the inherited teardown, so the SearchView from this view no longer calls
        // back into the fragment.
        searchView.setOnQueryTextListener(null);
        searchView.setOnQueryTextFocusChangeListener(null);
    }

    /**
     * The only place that null-checks searchView, since onViewCreated may never have assigned it.
     */
    @Override
    public void onDetach() {
        new StringBuilder().append("onDetach this [").append(this).append("]");
        super.onDetach();
        if (searchView != null) {
            searchView.clearFocus();
        }
    }

}
