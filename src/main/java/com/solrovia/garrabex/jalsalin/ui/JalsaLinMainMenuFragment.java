/*
 * Builds the text entries of the Jalsalin main menu and, when one is tapped, sends a local
 * broadcast whose action string names the screen to open. Entries are matched by comparing their
 * titles with the same string resources that getDummyItems used, so titles and comparisons must
 * stay in step. The For You and My Stations entries first check for stored credentials and
 * broadcast a sign-in-or-sign-up dialog request instead when there are none. Each new view also
 * clears the podcast cache held by JalsaLinHelper.
 */
package com.solrovia.garrabex.jalsalin.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;

import java.util.ArrayList;
import java.util.List;

import app.ui.ListItemType;
import app.ui.ListItemConfig;
import app.ui.ShareMenuFragment;

import app.briraria.JalsaLinHelper;

public class JalsaLinMainMenuFragment extends ShareMenuFragment {

    @Override
    protected Drawable getNavigationIcon() {
        // The icon colour comes from a theme attribute resolved through requireContext(), which
        // throws IllegalStateException if the fragment is not attached to a context.
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(requireContext(), AttrIds.ATTRID_ICON_COLOR), ResourceIds.RESOURCEID_ABC_ICON_28DP);
    }

    @Override
    protected final String getActionName() {
        return "com.solrovia.garrabex.jalsalin.search_fragment";
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.STYLEID_LIGHT_JALSALIN;
    }

    @Override
    protected CharSequence getSubtitle() {
        return requireContext().getResources().getString(StringResourceIds.JALSALIN_NAME);
    }

    @Override
    protected int getMenuResId() {
        return ResourceIdsSetTwo.MENUID_JALSALIN_MENU;
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinMainMenuFragment";
    }

    /**
     * Every title here is a resource string that onListItemClick compares with equals, so a title
     * changed here must also change there. An unregistered user gets six entries (For You, My
     * Stations, Live Radio, create station, Podcasts, Settings). A registered user gets seven,
     * with My Playlists third.
     */
    @Override
    protected List getDummyItems() {
        final ArrayList<ListItemConfig> list = new ArrayList<>();

        ListItemConfig listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        listItemConfig.setTitle(getResources().getString(StringResourceIds.JALSALIN_FOR_YOU));
        list.add(listItemConfig);

        listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        listItemConfig.setTitle(getResources().getString(StringResourceIds.JALSALIN_MY_STATIONS));
        list.add(listItemConfig);

        // Registration is checked each time the list is built, so My Playlists appears or
        // disappears only when the items are built again.
        if (JalsaLinManager.getInstance().isRegistered()) {
            listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            listItemConfig.setTitle(getResources().getString(StringResourceIds.JALSALIN_MY_PLAYLISTS));
            list.add(listItemConfig);
        }

        listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        listItemConfig.setTitle(getResources().getString(StringResourceIds.JALSALIN_LIVE_RADIO));
        list.add(listItemConfig);

        listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        listItemConfig.setTitle(getResources().getString(StringResourceIds.PANDORA_CREATE_STATION));
        list.add(listItemConfig);

        listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        listItemConfig.setTitle(getResources().getString(StringResourceIds.JALSALIN_PODCASTS));
        list.add(listItemConfig);

        listItemConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        listItemConfig.setTitle(getResources().getString(StringResourceIds.SETTINGS_SETTINGS_LABEL));
        list.add(listItemConfig);

        return list;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cache is cleared after super.onViewCreated, so the base class has finished its own
        // view setup before the podcasts start empty again.
        JalsaLinHelper.getInstance().getPodcastCache().clear();
    }

    /**
     * The title comparisons run in order and the first match wins, so at most one broadcast goes
     * out per click. Every item must have a non-null title, because equals is called on
     * getTitle().
     */
    @Override
    protected void onListItemClick(AdapterView parent, View v, int position, long id, ListItemConfig listItemConfig) {
        final Resources resources = getResources();
        // For You and My Stations are checked only while getActivity() is non-null. Otherwise the title
        // falls through to the later comparisons, and nothing is sent unless it matches one of
        // them.
        if (listItemConfig.getTitle().equals(resources.getString(StringResourceIds.JALSALIN_FOR_YOU)) && getActivity() != null) {
            // The application context is passed so the credential check does not hold on to the
            // activity. With no credentials, the dialog action carries the sign-in-or-sign-up type
            // code as an extra in place of the screen action.
            if (JalsaLinHelper.hasCredentials(getActivity().getApplicationContext())) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.for_you_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type", JalsaLinAlertDialogFragment.AlertDialogType.SIGNIN_OR_SIGNUP_DIALOG.getCode());
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        } else if (listItemConfig.getTitle().equals(resources.getString(StringResourceIds.JALSALIN_MY_STATIONS)) && getActivity() != null) {
            if (JalsaLinHelper.hasCredentials(getActivity().getApplicationContext())) {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.my_stations_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type", JalsaLinAlertDialogFragment.AlertDialogType.SIGNIN_OR_SIGNUP_DIALOG.getCode());
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        } else if (listItemConfig.getTitle().equals(resources.getString(StringResourceIds.JALSALIN_MY_PLAYLISTS))) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.my_playlists_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        } else if (listItemConfig.getTitle().equals(resources.getString(StringResourceIds.JALSALIN_LIVE_RADIO))) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.live_radio_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        } else if (listItemConfig.getTitle().equals(resources.getString(StringResourceIds.PANDORA_CREATE_STATION))) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.create_radio_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        } else if (listItemConfig.getTitle().equals(resources.getString(StringResourceIds.JALSALIN_PODCASTS))) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.podcasts_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        } else if (listItemConfig.getTitle().equals(resources.getString(StringResourceIds.SETTINGS_SETTINGS_LABEL))) {
            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.jalsalin.settings_fragment");
            getLocalBroadcastManager().sendBroadcast(intent);
        }
    }
}
