/*
 * Lists every service entry from the application singleton as a checkbox row, keeping a working
 * map from service type to enabled flag plus a running count of enabled entries. getDummyItems
 * fills the map lazily from the stored menu state, onListItemClick toggles entries while refusing
 * to disable the last enabled one, and the save and restore methods carry both values through the
 * result bundle. Nothing reaches the singleton until the save button is pressed: then each map
 * entry is written back, playback of disabled services is stopped and a local broadcast is sent.
 */
package app.servicesettings;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import app.zone.control.ZoneMenuEntry;

public class ServiceSettingsFragment extends BaseStaticListFragment
{
    /**
     * Shared application-wide instance; it supplies the service list and stored menu flags and
     * receives the edits on save.
     */
    private ApplicationSingleton mPlayerManager;

    /**
     * Keys are service types taken from ZoneMenuEntry.getZone and values are Boolean; it holds the
     * unsaved edits and only contains services seen by getDummyItems or restored from a bundle.
     */
    private HashMap mEnabledServices;
    private final String mLogTag = "ServiceSettingsFragment";

    /**
     * Fetched once in onAttach with a false argument; its order sets the row order.
     */
    private List mServices;

    // count the total number of active services
    private int mNumberOfActiveServices;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.mPlayerManager = ApplicationSingleton.getInstance();
        // restoreResultSet and getDummyItems both write into this map, so it must exist before
        // either runs.
        this.mEnabledServices = new HashMap();
        this.mServices = this.mPlayerManager.getServices(false);
    }

    @Override
    protected String getDataKey()
    {
        return "MusicServiceFragment";
    }

    @Override
    protected void restoreResultSet(Bundle resultSet, String resultSetKey) {
        super.restoreResultSet(resultSet, resultSetKey);
        // The counter is read even when the map is absent; getInt then yields 0, and getDummyItems
        // recounts as it seeds the missing entries from the stored flags.
        HashMap tempMap = (HashMap)resultSet.getSerializable("mHashOfEnabledServices");
        this.mNumberOfActiveServices = resultSet.getInt("mNumberOfActiveServices");
        if (tempMap != null)
            this.mEnabledServices.putAll(tempMap);
    }

    @Override
    protected void saveResultSet(Bundle resultSet, String resultSetKey) {
        super.saveResultSet(resultSet, resultSetKey);
        // Map and counter are saved together because the counter is only recomputed for services
        // missing from the map, so restoring one without the other would leave the count out of
        // step.
        resultSet.putSerializable("mHashOfEnabledServices", this.mEnabledServices);
        resultSet.putInt("mNumberOfActiveServices", this.mNumberOfActiveServices);
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.serviceSettingsLayout;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.serviceSettingsTheme;
    }

    @Override
    protected int getTitleColor() {
        return StringIds.titleColor;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // The back arrow is mutated before tinting so the tint applies to this copy and not to the
        // drawable's shared state.
        Drawable lArrow = DrawableCompat.wrap(ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds2.navigationIconTheme), ResourceIds.backArrow).mutate());
        DrawableCompat.setTint(lArrow, ContextCompat.getColor(requireContext(), StringIds.navigationIconTint));
        return lArrow;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.serviceSettingsSubtitle);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView lAdapterView, View lView, int lPosition, long lId, ListItemConfig pListItemConfig) {

        // Each row's payload is the ZoneMenuEntry set in getDummyItems, and its zone is the map
        // key; the unboxing below relies on getDummyItems having put that key for every listed
        // row.
        ZoneMenuEntry lZoneMenuEntry = (ZoneMenuEntry)pListItemConfig.getPayload();

        boolean lCurrentEnabledState = ((Boolean)this.mEnabledServices.get(lZoneMenuEntry.getZone())).booleanValue();
        new StringBuilder().append("onItemClick() - mNumberOfActiveServices: ").append(this.mNumberOfActiveServices).append(", currentEnabledState: ").append(lCurrentEnabledState);
        // the last enabled service cannot be turned off
        if ((lCurrentEnabledState) && (this.mNumberOfActiveServices <= 1))
        {
            // The map and the counter are left unchanged.
            Toast.makeText(getActivity().getApplicationContext(), StringResourceIds.minimumOneServiceMessage, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // Example: with two services enabled, unchecking one moves the count from 2 to 1; a
            // later tap on the remaining enabled one takes the toast branch instead.
            if (lCurrentEnabledState)
                this.mNumberOfActiveServices -= 1;
            else {
                this.mNumberOfActiveServices += 1;
            }
            this.mEnabledServices.put(lZoneMenuEntry.getZone(), Boolean.valueOf(!lCurrentEnabledState));
        }

        // Rows are rebuilt from the map in both branches, so a refused toggle redraws the checkbox
        // back to its map value.
        refreshListItems();


    }

    @Override
    protected View createContentView(Context pContext, ViewGroup pContainer, Bundle savedInstanceState) {
        View lContentView = super.createContentView(pContext, pContainer, savedInstanceState);
        Button lSaveButton = (Button)lContentView.findViewById(ViewIds.saveButton);
        lSaveButton.setText(StringResourceIds.save);
        lSaveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View pSaveButton) {
                // Only services present in the map are written; any service never listed through
                // getDummyItems keeps its stored setting.
                for (ApplicationSingleton.MusicServiceType lService : (Set<ApplicationSingleton.MusicServiceType>) ServiceSettingsFragment.this.mEnabledServices.keySet()) {
                    boolean lIsSelected = ((Boolean) ServiceSettingsFragment.this.mEnabledServices.get(lService)).booleanValue();
                    String lTag = ServiceSettingsFragment.this.mLogTag;
                    new StringBuilder().append("OnSave: ").append(lService).append(", enabled? ").append(lIsSelected);
                    ServiceSettingsFragment.this.mPlayerManager.setServiceInMenu(lService, lIsSelected);
                }
                // Called once, after the loop has written every flag to the singleton.
                ServiceSettingsFragment.this.mPlayerManager.stopDisabledServicesPlayback();
                Intent lIntent = new Intent();
                // Sent through the local broadcast manager, so only receivers registered in this
                // app get it.
                lIntent.setAction("com.solrovia.garrabex.speaker.finish_current_fragment");
                ServiceSettingsFragment.this.getLocalBroadcastManager().sendBroadcast(lIntent);
            }
        });
        return lContentView;
    }

    private void refreshListItems() {
        setItems2(getDummyItems());
    }

    @Override
    protected List getDummyItems() {

        List lResults = new ArrayList();

        // Called again on every refresh, so the work inside must be repeatable without changing
        // the count.
        for (ZoneMenuEntry lZoneMenuEntry : (List<ZoneMenuEntry>) this.mServices) {
            ApplicationSingleton.MusicServiceType lService = lZoneMenuEntry.getZone();

            // Seeding happens only for keys not yet in the map, so each service adds to the
            // counter at most once, and entries already toggled or restored keep their edited
            // value.
            if (!this.mEnabledServices.containsKey(lService)) {
                boolean lMenuStatus = this.mPlayerManager.isServiceShownInMenu(lService);
                this.mEnabledServices.put(lService, Boolean.valueOf(lMenuStatus));
                if (lMenuStatus) {
                    this.mNumberOfActiveServices += 1;
                }
            }

            ListItemConfig lSettingsItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_CHECKBOX);
            lSettingsItem.setIconRes(lZoneMenuEntry.getTitleRes());
            lSettingsItem.setTitle(lZoneMenuEntry.getTitle());
            // The row's sticky flag is set from the map's enabled value for this service.
            lSettingsItem.setSticky(((Boolean) this.mEnabledServices.get(lService)).booleanValue());

            lSettingsItem.setPayload(lZoneMenuEntry);

            lResults.add(lSettingsItem);
        }

        new StringBuilder().append("getListDataSet() - mNumberOfActiveServices: ").append(this.mNumberOfActiveServices);


        return lResults;

    }
}
