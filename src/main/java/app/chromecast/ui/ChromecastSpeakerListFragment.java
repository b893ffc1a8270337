/*
 * Lists the cast-capable device groups of zone ZONE_0 and loads each one's cast enable state in
 * the background. getDummyItems walks the controller's alphabetical device list and reuses or
 * creates a placeholder CastState in castStates. It builds one row per cast device, and for each
 * new placeholder it starts a CastStateLoadTask. When a task finishes it stores the result and
 * calls refreshList, which rebuilds every row from scratch; a "-1" result instead retries two
 * seconds later through the handler. While the fragment is resumed, found-device and
 * network-change events also refresh the list, at most once per five seconds, and tapping a row
 * broadcasts one of two actions chosen from its CastState.
 */
package app.chromecast.ui;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.chromecast.data.CastState;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import alexa2.AlexaSetupUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui.ListItemType;
import app.ui.ListItemConfig;
import app.ui.MediumPriorityAsyncTask;
import app.ui.DummyWidgetFragment;

public class ChromecastSpeakerListFragment extends DummyWidgetFragment implements ZoneEventListener {

    private SpeakerStatusResolver itemRenderer;
    /**
     * Keyed by DeviceGroup. A value is either a placeholder, a fetched CastState, or null after a
     * failed fetch. loadCastStates, getDummyItems and applyResult all write to it, and
     * getDummyItems reads it on every refresh.
     */
    private Map castStates = new HashMap();
    private GarraBexController controller;

    /**
     * Set by refreshList and read by onZoneEvent to rate-limit refreshes. It starts at 0, so the
     * first zone event always refreshes.
     */
    private long lastScanTime;

    /**
     * The Handler is built with no Looper argument, so it posts to the looper of the thread that
     * constructs the fragment.
     */
    private Runnable pendingFetch;
    private final Handler handler = new Handler();

    /**
     * Static and filled once in the static block, so every instance passes the same per-rule
     * Boolean map to getDrawableWithRules in bindDeviceRow.
     */
    private static final Map<SpeakerStatusResolver.ListItemRule, Boolean> ruleStates = new HashMap<SpeakerStatusResolver.ListItemRule, Boolean>();

    static {
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, true);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, true);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, true);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
        ruleStates.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
    }

    @Override
    protected CharSequence getSubtitle() {
        return getResources().getString(StringResourceIds.chromecastTitle);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig item) {
        // The payload is null when a fetch failed, because applyResult stored null. A "-1" state
        // is still loading. Both cases ignore the tap, so only rows with a fetched, non-pending
        // state open a flow.
        CastState castState = (CastState) item.getPayload();
        if (null == castState || castState.getCastEnabled().equals("-1")) {
            //do nothing for invalid state
        } else {
            getActivity();
            new StringBuilder().append("castState = ").append(castState);
            // getSupportNewChromecast decides which action is broadcast: the activate flow or the
            // setup-completed screen.
            if (castState.getSupportNewChromecast()) {
                launchActivateFlow(castState);
            } else {
                launchSetupCompleted(castState);
            }
        }
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.chromecastTheme;
    }

    /**
     * @return string to uniquely identify this fragment
     */
    @Override
    protected String getDataKey() {
        return "ChromecastSpeakerListFragment";
    }

    @Override
    protected View createContentView(Context contextThemeWrapper, ViewGroup container, Bundle savedInstanceState) {
        // bindDeviceRow reads itemRenderer, so it must be created here before super builds any
        // rows.
        itemRenderer = new SpeakerStatusResolver(contextThemeWrapper);
        return super.createContentView(contextThemeWrapper, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // loadCastStates, getDummyItems and the listener calls in onResume and onPause all use
        // controller, so the fragment must be attached before any of them run.
        controller = GarraBexController.getInstance();
    }

    /**
     * Load the cast states into the castStates
     */
    private void loadCastStates() {
        // Puts a fresh placeholder on every supported cast device, overwriting any earlier fetched
        // or null value, and starts one fetch per device. Each restored view therefore reloads
        // every state.
        List speakerList = controller.getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        if (speakerList != null) {
            for (Iterator it = speakerList.iterator(); it.hasNext();) {
                DeviceGroup speaker = (DeviceGroup) it.next();
                if (AlexaSetupUtils.isCastDevice(speaker) && AlexaSetupUtils.isVersionSupported(speaker)) {
                    CastState castState = new CastState(speaker, true, "-1", "0", "200" );
                    castStates.put(speaker, castState);
                    fetchStateAsync(speaker);
                }
            }
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        // Runs before super, so the placeholders exist and their fetches have started before the
        // superclass handles the restored state.
        loadCastStates();
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    protected List getDummyItems() {
        List dummies = new ArrayList();
        List speakerList = controller.getDeviceGroups(ZoneId.ZONE_0, SortOrder.ALPHABETICAL);
        if (speakerList != null) {
            AtomicInteger position = new AtomicInteger(0);
            Context context = getThemedContext();
            for (Iterator it = speakerList.iterator(); it.hasNext();
            ) {
                DeviceGroup speaker = (DeviceGroup) it.next();
                if (AlexaSetupUtils.isCastDevice(speaker)){
                    if(AlexaSetupUtils.isVersionSupported(speaker)){
                        CastState castState;
                        // containsKey is also true for a key mapped to null. A device whose fetch
                        // failed is therefore not refetched on a later refresh; only
                        // loadCastStates starts it again.
                        if (!castStates.containsKey(speaker)) {
                            castState = new CastState(speaker, true, "-1", "0", "200");
                            castStates.put(speaker, castState);
                            fetchStateAsync(speaker);
                        } else {
                            castState = (CastState)castStates.get(speaker);
                        }
                        ListItemConfig dummyItem;

                        // A pending "-1" state gets the progress-bar row type. A null state, or
                        // any other value, gets the plain settings row type.
                        if(castState != null && castState.getCastEnabled().equals("-1")){
                            dummyItem = new ListItemConfig(ListItemType.LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESSBAR);
                        }else{
                            dummyItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                        }
                        dummyItem.setTitle(speaker.getSelectedName());

                        String status = null;
                        if(castState!=null){
                            status = castState.getCastEnabled();
                        }
                        // Sets the subtext for null ("unavailable"), "-1" ("pending") and "0"
                        // ("off"); bindDeviceRow may replace it afterwards.
                        setStatusText(dummyItem, status);
                        dummyItem.setHidden(true);
                        dummyItem.setLoadingState(true, -1);
                        dummyItem.setPayload(castState);

                        // The boolean bindDeviceRow returns is not used here.
                        bindDeviceRow(speaker, dummyItem, position, context);
                        dummies.add(dummyItem);
                    }else{
                        // A cast device whose version is not supported gets a row with a newly
                        // built CastState, but no entry in castStates and no fetch. setStatusText
                        // is not called for it, so only bindDeviceRow can set its subtext.
                        ListItemConfig dummyItem = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                        dummyItem.setTitle(speaker.getSelectedName());
                        dummyItem.setHidden(true);
                        dummyItem.setLoadingState(true, -1);
                        dummyItem.setPayload(new CastState(speaker, false, "", "", ""));

                        bindDeviceRow(speaker, dummyItem, position, context);
                        dummies.add(dummyItem);
                    }
                }
            }
        }
        return dummies;
    }

    /**
     * Retries the fetch after 2000 ms. Each call overwrites pendingFetch; onDestroyView removes every
     * retry still waiting.
     */
    private void scheduleStateFetch(final DeviceGroup device) {
        pendingFetch = new Runnable() {
            @Override
            public void run() {
                fetchStateAsync(device);
            }
        };
        handler.postDelayed(pendingFetch, 2000L);
    }

    /**
     * Any status other than "-1" or "0", such as "1", leaves the key unchanged.
     */
    private void setStatusText(ListItemConfig dummyItem, String status) {
        /*
         * Update the subtext for the cast list item
         */
        if(status == null){
            dummyItem.setKey(getString(StringResourceIds.castStatusUnavailable));
        } else {
            if (status.equals("-1")) {
                dummyItem.setKey(getString(StringResourceIds.castStatusPending));
            } else if (status.equals("0")) {
                dummyItem.setKey(getString(StringResourceIds.castStatusOff));
            }
        }
    }

    /**
     * getDrawableWithRules returns its extra results through the AtomicBoolean and StringBuilder
     * out-parameters. This method reads them only when a drawable came back; the icon is set to d
     * either way, null included. It returns true only when fixed artwork was requested.
     */
    private boolean bindDeviceRow(DeviceGroup speaker, ListItemConfig dummyItem, AtomicInteger position, Context context) {
        boolean shouldRefreshList = false;

        AtomicBoolean bShouldShowArtwork = new AtomicBoolean(false);
        AtomicBoolean bShouldShowFixedArtwork = new AtomicBoolean(false);
        StringBuilder resultText = new StringBuilder();
        AtomicBoolean bHighLightEnabled = new AtomicBoolean(false);
        AtomicBoolean bHighLightIsDanger = new AtomicBoolean(false);

        Drawable d = itemRenderer.getDrawableWithRules(speaker, StringIds.speakerListIcon, bShouldShowArtwork, bShouldShowFixedArtwork, resultText, bHighLightEnabled, bHighLightIsDanger, ruleStates);
        if (d != null) {
            int highLightColor = -666; // used while highlighting is off
            if (bHighLightEnabled.get()) {
                if (bHighLightIsDanger.get()) {
                    highLightColor = ContextCompat.getColor(context, android.R.color.holo_red_dark);
                } else {
                    highLightColor = ContextCompat.getColor(context, android.R.color.black);
                }
            }

            // The first argument is the negation of the enabled flag. The color is red for danger,
            // black for a plain highlight, and the sentinel when highlighting is off.
            dummyItem.setHighlight(!bHighLightEnabled.get(), highLightColor);

            if (bShouldShowFixedArtwork.get()) {
                shouldRefreshList = true;
                // Replaces the status subtext set by setStatusText with the text the resolver
                // produced.
                dummyItem.setKey(resultText.toString());
            }
        }

        dummyItem.setIcon(d);
        return shouldRefreshList;
    }

    private void refreshList() {
        lastScanTime = System.currentTimeMillis();
        // Rebuilds every row from the controller and castStates. Because the time is recorded for
        // fetch-driven refreshes too, zone events within five seconds of any refresh are skipped.
        setItems2(getDummyItems());
    }

    private void launchActivateFlow(CastState castState) {
        Intent intent = new Intent();
        // The CastState goes out as an intent extra under the same key that launchSetupCompleted
        // uses.
        intent.setAction("com.solrovia.garrabex.chromecast.launch_chromecast_activate_action");
        intent.putExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState);
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    private void launchSetupCompleted(CastState castState) {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.chromecast.launch_chromecast_setup_completed_action");
        intent.putExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState);
        intent.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false);
        getLocalBroadcastManager().sendBroadcast(intent);
    }


    @Override
    public void onZoneEvent(ControllerEvent event, String deviceId, ZoneId zone) {

        switch (event) {

            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED:
                // Example: if the last refresh was at 10,000 ms, an event at 14,000 ms gives
                // deltaT 4,000 and is skipped, while one at 15,001 ms refreshes. All other event
                // types are ignored.
                long deltaT = System.currentTimeMillis() - this.lastScanTime;
                if (deltaT > 5000) {   // refresh only if more than 5 sec passed since the last refresh
                    refreshList();
                }

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so events only arrive between these two calls.
        controller.registerListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        controller.unregisterListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with loadCastStates in onViewStateRestored, which fetches again for a new view.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs fetchDeviceState in doInBackground and passes the resulting array, or null, to
     * applyResult through onPostExecute.
     */
    private class CastStateLoadTask extends MediumPriorityAsyncTask<Void, Void, String[]> {
        private DeviceGroup group;

        public CastStateLoadTask(DeviceGroup mgr) {
            group = mgr;
        }

        @Override
        protected String[] doInBackground(Void[] voids) {
            return fetchDeviceState(group);
        }

        @Override
        protected void onPostExecute(String[] castStateArray) {
            applyResult(castStateArray);
        }

        protected void applyResult(String[] castStateArray){
            super.onPostExecute(castStateArray);
            // There are three outcomes. null stores null and refreshes, so the row shows
            // "unavailable" with no retry. A first element other than "-1" builds a CastState from
            // elements 0 to 2, so the array needs at least three. A first element of "-1"
            // refreshes nothing and keeps retrying every two seconds until the view is destroyed.
            if (castStateArray == null) {
                castStates.put(group, null);
                refreshList();
            } else if(!castStateArray[0].equals("-1")){

                CastState castState = new CastState(group, true, castStateArray[0], castStateArray[1], castStateArray[2]);    //set cast states
                castStates.put(group, castState);
                refreshList();
            }else{
                scheduleStateFetch(group);
            }
        }
    }

    private void fetchStateAsync(DeviceGroup group){
        CastStateLoadTask task = new CastStateLoadTask(group);
        task.execute();
    }

    private String[] fetchDeviceState(DeviceGroup group){
        try {
            return controller.getCastEnableState(group);
        } catch (DeviceGroup.ControllerException e){
            // A failed read is a null result, which applyResult shows as "unavailable".
            return null;
        }
    }
}
