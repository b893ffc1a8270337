/*
 * Shows the top IxsaVex menu: a fixed list of sections, with genres only when IxsaVex reports
 * genre support. Each row carries its SectionType as payload. A tap broadcasts the common browse
 * action with that type and a title, using the same extra keys CommonBrowseFragment reads in
 * onCreate. The options menu adds a login/out item whose tap broadcasts a request for the
 * login/out screen, and both that icon and the navigation icon are tinted from the theme.
 */
package app.ixsavex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.ixsavex.IxsaVex;
import com.solrovia.garrabex.widget.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import app.brametec.SectionType;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

public class IxsaVexMenuFragment extends DummyWidgetFragment {

    @Override
    protected Drawable getNavigationIcon() {
        /* tint the navigation icon based on current theme */
        TypedValue tv = new TypedValue();
        // Passing true makes resolveAttribute follow references. The resolved resource id, not
        // tv.data, is what is passed on as the tint.
        this.requireContext().getTheme().resolveAttribute(AttrIds2.icon_tint, tv, true);
        int color = tv.resourceId;
        // combineWithResource is given the icon as a Bitmap together with the tint resolved above.
        Bitmap drawable = ImageLoader.getInstance().convertToBitmap(androidx.core.content.ContextCompat.getDrawable(this.requireContext(), AppResIds.navigation_icon));
        return ApplicationSingleton.combineWithResource(this.getResources(), drawable, color);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.sound_machine_theme;
    }

    @Override
    protected String getDataKey() {
        return "IxsaVexMainMenuFragment";
    }

    @Override
    protected CharSequence getSubtitle() {
        return this.getString(StringResourceIds.sound_machine);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call Android does not invoke onCreateOptionsMenu and onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * @param item menu item
     * @return whether the menu item selection has been handled
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        Intent launchLoopMix;
        // Only the login/out item is handled here. Returning false for any other item lets normal
        // menu handling continue.
        switch (item.getItemId()) {
            case ViewIds.login_out:
                // launching login/out fragment.
                launchLoopMix = new Intent("com.solrovia.garrabex.ixsavex.login_out_fragment");
                getLocalBroadcastManager().sendBroadcast(launchLoopMix);
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(ResourceIdsSetTwo.sound_machine_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        /* prepare login/out button with theme color */
        final MenuItem loginOut = menu.findItem(ViewIds.login_out);
        if (loginOut != null && loginOut.getIcon() != null) {
            // mutate gives this icon its own drawable state, so tinting it does not change other
            // drawables loaded from the same resource.
            Drawable mutated = androidx.core.graphics.drawable.DrawableCompat.wrap(loginOut.getIcon().mutate());
            int color = this.getResources().getColor(StringIds.menu_icon_tint);
            androidx.core.graphics.drawable.DrawableCompat.setTint(mutated, color);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected List getDummyItems() {
        ArrayList<ListItemConfig> items = new ArrayList<>();

        // Initial Screen.
        if (IxsaVex.getInstance().supportsGenres()) {
            // The genres row may be absent, so row positions shift depending on support. Taps are
            // therefore resolved from the payload, not the position.
            ListItemConfig configTopGenres = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            configTopGenres.setTitle(getResources().getString(StringResourceIds.genres));
            configTopGenres.setPayload(SectionType.GENRES);
            items.add(configTopGenres);
        }

        // Stations, mixes and schedules are always listed, in this order after the optional genres
        // row.
        ListItemConfig configTopStations = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        configTopStations.setTitle(getResources().getString(StringResourceIds.stations));
        configTopStations.setPayload(SectionType.STATIONS);
        items.add(configTopStations);

        ListItemConfig configTopMixes = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        configTopMixes.setTitle(getResources().getString(StringResourceIds.mixes));
        configTopMixes.setPayload(SectionType.MIXES);
        items.add(configTopMixes);

        ListItemConfig configTopSchedules = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        configTopSchedules.setTitle(getResources().getString(StringResourceIds.schedules));
        configTopSchedules.setPayload(SectionType.SCHEDULES);
        items.add(configTopSchedules);

        return items;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig config) {
        if (config == null || config.getPayload() == null) {
            return;
        }
        Object dataSetType = config.getPayload();
        // The cast holds for every row built by getDummyItems, since each one carries a
        // SectionType payload.
        SectionType sectionType = (SectionType) dataSetType;

        Intent intent = new Intent("com.solrovia.garrabex.ixsavex.common_browse_fragment");
        // Each case sets the request type and the title. CommonBrowseFragment reads that title
        // into actionBarTitle and returns it as its subtitle.
        switch (sectionType) {
            case GENRES:
                intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.GENRES);
                intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", getString(StringResourceIds.genres));
                break;
            case STATIONS:
                intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.STATIONS);
                intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", getString(StringResourceIds.stations));
                break;
            case MIXES:
                intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.MIXES);
                intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", getString(StringResourceIds.mixes));
                break;
            case SCHEDULES:
                intent.putExtra("com.solrovia.garrabex.ixsavex.extra.request_type", SectionType.SCHEDULES);
                intent.putExtra("com.solrovia.garrabex.ixsavex.extra.action_bar_title", getString(StringResourceIds.schedules));
                break;
            default:
                // GENRE_PLAYLIST and any other type without its own case reach this branch, which
                // shows a short toast.
                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
                break;
        }

        getLocalBroadcastManager().sendBroadcast(intent);
    }
}
