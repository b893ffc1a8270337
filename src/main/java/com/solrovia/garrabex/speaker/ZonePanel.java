/*
 * Drives a bottom sheet that holds a three-page tab pager and a now-playing header, and serves as
 * that header's callbacks. setupTabs must run first: it creates the sheet behavior, wires the
 * close and view-type buttons, and restores the saved tab. It builds presetPanel only at its end,
 * so bottomSheet and presetPanel stay null until then. Sheet state changes reach the owner through
 * PanelCallback and also restyle the header through refreshPanel. The zone mode kept in
 * ZoneModuleStore sets the header's tints, and viewTypeKey, which follows the page in view,
 * selects which stored grid/list flag the toggle reads.
 */
package com.solrovia.garrabex.speaker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.IdResources;
import com.solrovia.garrabex.MainActivity;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.zone.control.SpeakerZoneUtils;
import zone.TabPagerAdapter;
import app.listitems.Zone;

/**
 * Class representing the zone preset panel shown in a bottom sheet.
 */

public class ZonePanel implements NowPlayingView.NowPlayingCallbacks {

    /**
     * Holds the negation of the stored grid flag for the current viewTypeKey; toggleViewType
     * broadcasts this value.
     */
    private boolean gridMode = true;
    private NowPlayingView presetPanel;
    private final PanelCallback callback;
    private final View rootView;
    private final LocalBroadcastManager localBroadcaster;
    private final Context context;
    /**
     * Loaded from preferences in setupTabs, kept in step with the pager by onPageSelected, and
     * written out by saveTabState.
     */
    private PanelTab currentTab;
    private final ZoneModuleStore zoneManager;
    private BottomSheetBehavior bottomSheet;
    /**
     * Preference key of the grid/list flag for the page in view. The pager listener switches it
     * between the Recent and Preset keys; this starting value is the one page 2 uses.
     */
    String viewTypeKey = "com.solrovia.garrabex.preset.ui.PresetFragment.current_view_type_key";

    public interface PanelCallback {
        void onPanelExpanded();
        void onPanelCollapsed();
        void onPanelShown();
    }

    /**
     * Enum types for the tabs/screens in the panel
     */

    public enum PanelTab {
        /**
         * Declaration order matches pager positions 0, 1 and 2, and the saved state is the
         * constant's name.
         */
        NEW,
        RECENT,
        SCENES;

        /**
         * Any name valueOf rejects, null included, gives NEW, so a missing or stale saved value
         * never breaks the restore.
         */
        public static PanelTab parse(String state) {
            try {
                return valueOf(state);
            } catch (Exception e) {
                return NEW;
            }
        }
    }

    /**
     * Resets the zone mode to the default before any view exists; no view is built until
     * setupTabs.
     */
    public ZonePanel(Context context,View rootView, PanelCallback callback) {
        this.context = context;
        this.rootView = rootView;
        this.callback = callback;
        this.localBroadcaster = LocalBroadcastManager.getInstance(context);
        this.zoneManager = ZoneModuleStore.getInstance();
        this.zoneManager.setListener(Zone.DEFAULT_ZONE);
        this. currentTab = PanelTab.NEW;
    }

    /**
     * Loads the last tab that was the current tab and returns the enum associated with it.
     */
    private PanelTab loadTabState() {
        // Reads the default shared preferences, the same store saveTabState writes; with nothing
        // saved, NEW is returned.
        PanelTab tabState = PanelTab.NEW;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            tabState = PanelTab.parse(prefs.getString("start_panel_tab_state_enum", tabState.toString()));
        }
        return tabState;
    }

    /**
     * Basic ui method to hide the panel sheet
     */

    private void onCloseClick(View view) {
        collapsePanel();
    }

    /**
     * Example: a stored flag of true gives gridMode false, shows the list icon and broadcasts
     * false. The flag is only read here, so a second press before it changes sends the same value.
     */
    private void toggleViewType(ImageView toggleView, View view) {
        boolean isGridMode = ApplicationSingleton.getInstance().getBooleanPref(viewTypeKey, true);
        gridMode = !isGridMode;
        if (isGridMode) {

            toggleView.setImageDrawable(ContextCompat.getDrawable(context, AppResIds.listModeIcon));
        } else {
            toggleView.setImageDrawable(ContextCompat.getDrawable(context, AppResIds.gridModeIcon));
        }
        Intent switchViewIntent = new Intent();
        switchViewIntent.putExtra("com.solrovia.garrabex.preset.ui.intent_extra_boolean_is_in_list_mode", gridMode);
        switchViewIntent.setAction("com.solrovia.garrabex.preset.ui.switch_list_to_grid_vice_versa_intent_action");
        localBroadcaster.sendBroadcast(switchViewIntent);
    }


    /**
     * Setup method to ready up the zone preset panel. All we need to do at this point is get the view and reset the appearance.
     */

    private void setupPanel() {
        // Needs the layout already inflated in rootView. The header gets this object as its
        // callbacks, starts with the menu hidden, and takes its look from whether the active zone
        // is a critical listening zone.
        View panelView = rootView.findViewById(IdResources.nowPlayingPanel);
        presetPanel = new NowPlayingView(context, panelView, this);
        presetPanel.bindViews();
        presetPanel.setMenuButtonVisible(false);
        presetPanel.resetAppearance(SpeakerZoneUtils.isCriticalListeningZone(ApplicationSingleton.getInstance().getActiveZone()));
        presetPanel.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, StringIds.panelBackground)) , true, true);
    }

    /**
     * Returns the drawable resource for the default artwork that is displayed on the panel
     * @return  Drawable, the drawable default artwork
     */

    @Override
    public Drawable getDefaultArtwork() {

        // A null drawable is returned as is, untinted.
        Drawable artworkDrawable = ContextCompat.getDrawable(context, AppResIds.defaultArtwork);
        if (artworkDrawable != null)
            DrawableCompat.setTint(artworkDrawable, ContextCompat.getColor(context, StringIds.artworkTint));

        return artworkDrawable;
    }

    @Override
    public int getArtworkPlaceholderId() {
        return 2;
    }

    @Override
    public ScreenType getScreenType() {
        return ScreenType.START_PANEL_SCREEN;
    }

    /**
     * Returns the drawable resource for the artwork that is currently being displayed on the panel.
     * The tint depends on whether the critical listening zone is active.
     * @return  Drawable, the drawable artwork
     */

    @Override
    public Drawable getCurrentArtwork() {
        // Critical listening mode gets its own tint; every other mode, the default included, uses
        // the same tint as getDefaultArtwork.
        Drawable artworkOval = ContextCompat.getDrawable(context, AppResIds.artworkOval);
        if (artworkOval != null) {
            if (zoneManager.getListener().equals(Zone.CRITICAL_LISTENING_ZONE)) {
                DrawableCompat.setTint(artworkOval, ContextCompat.getColor(context, StringIds.criticalListeningTint));
            } else {
                DrawableCompat.setTint(artworkOval, ContextCompat.getColor(context, StringIds.artworkTint));
            }
        }
        return artworkOval;
    }

    @Override
    public void onCoverTapped() {

        // Taps are ignored while the current zone's module is connecting. Otherwise the broadcast
        // always carries ZONE_0 and the ALL scope, whatever zone was checked.
        if (zoneManager.getLaunchAction(ZoneModuleStore.zoneModuleKey(GarraBexController.getInstance().getCurrentZone())) == ConnectionState.CONNECTING_STATE) {
            return;
        }
        String actionName="com.solrovia.garrabex.speaker.action.launch_zone_volume_panel";
        Intent i = new Intent(actionName);
        i.putExtra("com.solrovia.garrabex.speaker.extra.current_zone", ZoneId.ZONE_0);
        i.putExtra("com.solrovia.garrabex.extra.zone_volume_panel_speaker_filter_enum", ZoneVolumePanel.ZoneScope.ALL);
        LocalBroadcastManager.getInstance(context).sendBroadcast((i));
    }


    @Override
    public void onMenuTapped() {

    }

    @Override
    public void onLayoutTapped() {

        collapsePanel();
    }

    /**
     * Only allows dragging; the sheet's state does not change. It throws if setupTabs has not run.
     */
    public void expandSheet() {
        bottomSheet.setDraggable(true);
    }

    /**
     * Only blocks dragging and does not move the sheet.
     */
    public void collapseSheet() {
        bottomSheet.setDraggable(false);
    }

    /**
     * Returns a BottomSheetBehavior state constant; it throws if setupTabs has not run.
     */
    public int getPanelState() {
        return bottomSheet.getState();
    }


    /**
     * Only hides the toggle; onPageSelected can show it again on page 1 or 2.
     */
    public void hideBadge() {
        ImageView toggleView = rootView.findViewById(IdResources.viewTypeToggle);
        toggleView.setVisibility(View.GONE);

    }

    /**
     * Does nothing before setupTabs has created the behavior.
     */
    public void collapsePanel() {
        // The tab state is saved only when the sheet is actually being hidden.
        if (bottomSheet != null && bottomSheet.getState() != BottomSheetBehavior.STATE_HIDDEN) {
            saveTabState();
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    /**
     * Does nothing before setupTabs or when already expanded; the change reaches PanelCallback
     * through the sheet callback.
     */
    public void expandPanel() {
        if (bottomSheet != null && bottomSheet.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Expanded goes to hidden, and every other state, collapsed or mid-drag included, goes to
     * expanded. Unlike collapsePanel, it does not save the tab.
     */
    public void togglePanel() {
        if (bottomSheet != null) {
            int state = bottomSheet.getState();
            bottomSheet.setState(state == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_HIDDEN : BottomSheetBehavior.STATE_EXPANDED);
        }
    }


    /**
     * Needs presetPanel from setupTabs. In the default mode resetAppearance gets false and the
     * default overlay is applied; in critical listening mode it gets true and the overlay is left
     * as it was.
     */
    public void refreshPanel() {

        presetPanel.setZone(zoneManager.getListener());
        presetPanel.resetAppearance(!zoneManager.getListener().equals(Zone.DEFAULT_ZONE));
        if (zoneManager.getListener().equals(Zone.DEFAULT_ZONE)) {
            presetPanel.setOverlayColor(ContextCompat.getColor(context, StringIds.defaultOverlay));
        }
    }

    /**
     * Shows or hides the divider above the panel's footer.
     */
    public void setFooterDividerVisible(boolean visible) {
        View divider = rootView.findViewById(IdResources.footerDivider);
        if (divider != null) {
            divider.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Puts the panel in the mode of the active zone: critical listening when that zone plays in
     * it, the default mode otherwise.
     */
    public void switchToDefaultOrClmAudioMode() {
        // The mode is stored before the refresh, so refreshPanel and the artwork getters read the
        // new value. Before setupTabs, only the mode is stored.
        Zone mode = SpeakerZoneUtils.isCriticalListeningZone(ApplicationSingleton.getInstance().getActiveZone())
                ? Zone.CRITICAL_LISTENING_ZONE : Zone.DEFAULT_ZONE;
        zoneManager.setListener(mode);
        if (presetPanel != null) {
            refreshPanel();
        }
    }

    /**
     * Needs presetPanel, so it cannot run before setupTabs.
     */
    public void setInteractive(boolean enabled) {
        presetPanel.setOverlayVisible(enabled);
    }

    /**
     * Method to save the current tab state to preferences.
     */

    public void saveTabState() {
        // Writes under the key loadTabState reads. apply updates memory at once and writes to disk
        // in the background.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editors = prefs.edit();
        editors.putString("start_panel_tab_state_enum", currentTab.toString());
        editors.apply();
    }

    @Override
    public Drawable getArtwork() {
        Drawable artwork = ContextCompat.getDrawable(context, AppResIds.zoneIcon);
        if (artwork != null) {
            // White in critical listening mode, black in every other mode.
            DrawableCompat.setTint(artwork, ContextCompat.getColor(context, zoneManager.getListener().equals(Zone.CRITICAL_LISTENING_ZONE) ? android.R.color.white : android.R.color.black));
        }
        return artwork;
    }

    /**
     * Method used to setup the viewpager for the panel
     * Uses shared preferences to determine the last selected tab and moves the panels ViewPager to that tab.
     * Sets up bottomSheet and gives it a callback to update all views when its state changes
     */

    public void setupTabs(FragmentManager manager) {
        SharedPreferences prefs = context.getSharedPreferences("start_panel_tab_state_shared_preferences", Context.MODE_PRIVATE);
        // The saved tab is loaded now but applied to the pager only after the page listener below
        // is added.
        currentTab = loadTabState();
        TabPagerAdapter adapter = new TabPagerAdapter(context, manager);
        ViewPager pager = rootView.findViewById(IdResources.tabPager);
        // With three pages, a limit of 3 keeps every page's fragment alive across tab switches.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);
        bottomSheet = BottomSheetBehavior.from(rootView.findViewById(IdResources.bottomSheet));
        // The sheet starts hidden with no peek height, so it is either fully out of view or shown.
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        bottomSheet.setPeekHeight(0);

        final ImageView panelCloseView = rootView.findViewById(IdResources.closeButton);
        // Close goes through collapsePanel, so the current tab is saved as the sheet hides.
        panelCloseView.setOnClickListener(view -> onCloseClick(view));
        ImageView toggleView  = rootView.findViewById(IdResources.viewTypeToggle);
        toggleView.setOnClickListener(view -> toggleViewType(toggleView, view));


        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a drag starts, gridMode and the icon are refreshed from the stored flag of
                // the current key; here a stored true shows the grid icon.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                    boolean isGridModeLocal =ApplicationSingleton.getInstance().getBooleanPref(viewTypeKey, true);
                    gridMode = !isGridModeLocal;
                    if (isGridModeLocal) {

                        toggleView.setImageDrawable(ContextCompat.getDrawable(context, AppResIds.gridModeIcon));
                    } else {
                        toggleView.setImageDrawable(ContextCompat.getDrawable(context, AppResIds.listModeIcon));
                    }
                }

            }

            @Override
            public void onPageScrolled(int position, float x, int y) {
                // Position 0 leaves viewTypeKey as it was; page 0 hides the toggle in
                // onPageSelected.
                if (position == 1) {
                    viewTypeKey = "com.solrovia.garrabex.preset.ui.RecentFragment.current_view_type_key";


                } else if (position == 2) {
                    viewTypeKey = "com.solrovia.garrabex.preset.ui.PresetFragment.current_view_type_key";

                }
            }


            @Override
            public void onPageSelected(int pos) {

                // Each branch also sets currentTab, which saveTabState later stores.
                if (pos == 0) {
                    toggleView.setVisibility(View.GONE);
                    currentTab = PanelTab.NEW;

                } else if (pos == 1) {

                    viewTypeKey = "com.solrovia.garrabex.preset.ui.RecentFragment.current_view_type_key";

                    // Assumes the context is a MainActivity; any other context throws
                    // ClassCastException here. The toggle is hidden while interaction is blocked.
                    boolean isInteractionBlocked = (((MainActivity) context).isInteractionBlocked());
                    toggleView.setVisibility(isInteractionBlocked ? View.GONE : View.VISIBLE);
                    currentTab = PanelTab.RECENT;
                }
                else if (pos==2) {
                    viewTypeKey = "com.solrovia.garrabex.preset.ui.PresetFragment.current_view_type_key";

                    // Page 2 hides the toggle when navigation is blocked, not on the interaction
                    // check page 1 uses.
                    boolean isInteractionBlocked = (((MainActivity) context).isNavigationBlocked());
                    toggleView.setVisibility(isInteractionBlocked ? View.GONE : View.VISIBLE);
                    currentTab = PanelTab.SCENES;
                }
            }
        });
        // Positions 0, 1 and 2 map to NEW, RECENT and SCENES. The page-selection handler above
        // must keep the same order.
        switch (currentTab) {
            // false jumps without animation. Restoring to 1 or 2 changes the selection and so runs
            // onPageSelected above; NEW is already at 0 and does not.
            case NEW:
                pager.setCurrentItem(0, false);
                break;
            case RECENT:
                pager.setCurrentItem(1, false);
                break;
            case SCENES:
                pager.setCurrentItem(2, false);
                break;
        }

        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View view, int newState) {
                switch (newState) {
                    // Settling happens whenever the sheet animates toward a new state, hiding
                    // included, so onPanelShown can fire on the way out as well.
                    case BottomSheetBehavior.STATE_SETTLING: {
                        callback.onPanelShown();
                        break;
                    }
                    // The header is refreshed and restyled before the owner hears onPanelExpanded.
                    case BottomSheetBehavior.STATE_EXPANDED: {
                        presetPanel.setZoneColorEnabled(true);
                        refreshPanel();
                        presetPanel.applyDefaultBackground();
                        presetPanel.applyBackground();
                        presetPanel.setMenuButtonVisible(false);
                        callback.onPanelExpanded();
                        break;
                    }
                    case BottomSheetBehavior.STATE_COLLAPSED:
                    // Collapsed and hidden are handled alike: the owner is told first and the
                    // header is restyled afterwards. Dragging and other states are ignored.
                    case BottomSheetBehavior.STATE_HIDDEN: {
                        callback.onPanelCollapsed();
                        presetPanel.setZoneColorEnabled(false);
                        presetPanel.setMenuButtonVisible(true);
                        refreshPanel();
                        break;
                    }
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
        // The header is built last, after the listeners that use it are registered; presetPanel is
        // null until this line.
        setupPanel();
        // The starting icon follows viewTypeKey as the restored page left it: the Recent key for
        // RECENT, the Preset key otherwise.
        boolean isGridMode = ApplicationSingleton.getInstance().getBooleanPref(viewTypeKey, true);
        gridMode = !isGridMode;
        if (isGridMode) {
            toggleView.setImageDrawable(ContextCompat.getDrawable(context, AppResIds.gridModeIcon));
        } else {
            toggleView.setImageDrawable(ContextCompat.getDrawable(context, AppResIds.listModeIcon));
        }
    }



}
