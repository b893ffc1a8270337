/*
 * Shows a paged list of Deezer radios and starts playback when one is tapped. A RadioLoadTask
 * calls the subclass's fetchRadios for one page off the main thread and broadcasts either the
 * RadioDataSet or the error code over the local broadcast manager. getResultCount then appends
 * that page to the radios cached in the DeezerContent view model, and toItemList turns the cached
 * radios into rows whose payload is the Radio. Taps and canSelectItem both compare the row's radio
 * id with the service's current radio, but only while the active zone is busy or pending on a
 * DEEZER_RADIO source. onAttach must run first, since it fills the service and application fields
 * that the click path reads.
 */
package app.deezer.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import app.deezer.data.DeezerContent;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleResourceIds;
import com.solrovia.garrabex.deezer.ui.DeezerSingleton;
import com.solrovia.garrabex.sdk.deezer.DeezerErrorCode;
import com.solrovia.garrabex.sdk.deezer.DeezerServiceFacade;
import com.solrovia.garrabex.sdk.deezer.models.DeezerException;
import com.solrovia.garrabex.sdk.deezer.models.Radio;
import com.solrovia.garrabex.sdk.deezer.models.RadioDataSet;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

public abstract class RadioListFragment extends DeezerContextMenuFragment {

    /**
     * Set in onAttach and null until then; startRadio reads this field and garrabexApp, so both
     * need the fragment to be attached.
     */
    protected DeezerServiceFacade deezerManager;
    private ApplicationSingleton garrabexApp;

    /**
     * Chooses between the now-playing screen and starting a new radio. A tap counts as
     * re-selecting only when the active zone has a pending or busy player, its source is
     * DEEZER_RADIO, and the service's current radio has the same id. Rows whose payload is not a
     * Radio are ignored. For example, tapping radio 7 while radio 7 plays broadcasts the
     * now-playing action instead of restarting radio 7.
     */
    private void startRadio(int position, ListItemConfig listItemConfig) {
        PlayerFacade playerManager = PlayerFacade.getInstance();
        if (listItemConfig.getPayload() instanceof Radio) {
            Radio radio = (Radio) listItemConfig.getPayload();

            boolean selectingAlreadyPlayingRadio = false;
            if ((playerManager.hasPending(garrabexApp.getActiveZone()) || playerManager.isBusy(garrabexApp.getActiveZone()))
                    && playerManager.getSource(garrabexApp.getActiveZone()) == MediaSource.DEEZER_RADIO
                    && deezerManager.getCurrentRadio() != null) {
                if (deezerManager.getCurrentRadio().getRadioId() == radio.getRadioId()) {
                    selectingAlreadyPlayingRadio = true;
                }
            }

            new StringBuilder().append("startRadio - selectingAlreadyPlayingTrack: ").append(selectingAlreadyPlayingRadio);

            if (selectingAlreadyPlayingRadio) {
                showNowPlayingRadio();
            } else {
                playRadio(radio);
            }
        }
    }

    private void playRadio(Radio radio) {
        DeezerSingleton deezerSingleton = DeezerSingleton.getInstance();
        deezerSingleton.playRadio(radio, getLocalBroadcastManager());
    }

    /**
     * Navigation is requested by broadcast, so whichever receiver listens for this action opens
     * the now-playing radio screen.
     */
    private void showNowPlayingRadio() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.deezer.now_playing_radio_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected int getThemeResId() {
        return StyleResourceIds.listTheme;
    }

    @Override
    protected String getDataKey() {
        return null;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        View view = inflater.inflate(ResourceIdsSetOne.emptyListText, null, false);
        ((TextView) view).setText(StringResourceIds.noRadios);
        return view;
    }

    @Override
    protected void handleTaskStarted(Intent output) {
        // Whatever intent the base class hands over is sent under the load-failure action.
        output.setAction("com.solrovia.garrabex.deezer.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(output);
    }

    /**
     * Merges a freshly loaded page into the view model and returns only the size of that page.
     * When radios are already cached, the cached list is extended in place and wrapped in a new
     * RadioDataSet that takes checksum, limit, offset and total from the new page. Otherwise the
     * new page becomes the cache. Example: 20 cached radios plus a page of 20 leave 40 in the view
     * model and return 20. An extra that is not a RadioDataSet returns 0 and leaves the cache as
     * it was.
     */
    @Override
    protected int getResultCount(Intent resultCdl) {
        int resultSize = 0;
        if (resultCdl.getSerializableExtra("ResultSet") instanceof RadioDataSet) {
            RadioDataSet radioDataSet = (RadioDataSet) resultCdl.getSerializableExtra("ResultSet");
            if (((DeezerContent) viewModel).radio != null) {
                RadioDataSet mergedDataSet = new RadioDataSet();
                mergedDataSet.setChecksum(radioDataSet.getChecksum());
                mergedDataSet.setLimit(radioDataSet.getLimit());
                mergedDataSet.setOffset(radioDataSet.getOffset());
                mergedDataSet.setTotal(radioDataSet.getTotal());

                // A page with a null radio list adds no rows but still replaces the paging
                // metadata.
                if (radioDataSet.getRadios() != null) {
                    ((DeezerContent) viewModel).radio.getRadios().addAll(radioDataSet.getRadios());
                }
                mergedDataSet.setRadios(((DeezerContent) viewModel).radio.getRadios());
                ((DeezerContent) viewModel).radio = mergedDataSet;
            } else {
                ((DeezerContent) viewModel).radio = radioDataSet;
            }
            if (radioDataSet.getRadios() != null) {
                resultSize = radioDataSet.getRadios().size();
            }
        }

        return resultSize;
    }

    /**
     * Builds one art-text-play row per non-null radio, with the title as title and the thumbnail
     * URL as subtitle. The Radio itself is the payload that startRadio and canSelectItem read
     * back. Any other input type throws IllegalStateException, and a null or empty radio list
     * yields an empty list.
     */
    @Override
    protected List toItemList(Object resultSet) {
        if (!(resultSet instanceof RadioDataSet)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than RadioDataSet");
        }
        List<ListItemConfig> radioList = new ArrayList<>();
        RadioDataSet radioDataSet = (RadioDataSet) resultSet;

        List<Radio> listOfRadios = radioDataSet.getRadios();
        int radioSize = listOfRadios != null ? listOfRadios.size() : 0;

        if (radioSize > 0) {
            for (Radio radio : listOfRadios) {
                if (radio != null) {
                    String radioTitle = radio.getRadioTitle();
                    String thumbnailUrl = radio.getThumbnailUrl();

                    ListItemConfig radioListItem = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_PLAYICON);
                    radioListItem.setTitle(radioTitle);
                    radioListItem.setSubtitle(thumbnailUrl);
                    radioListItem.setPayload(radio);
                    radioList.add(radioListItem);
                }
            }
        }

        return radioList;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    /* Listener */
    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig listItemConfig) {
        // Rows without a payload do nothing on tap.
        if (listItemConfig != null && listItemConfig.getPayload() != null) {
            startRadio(position, listItemConfig);
        }
    }

    /* Background task */
    @Override
    protected PriorityAsyncTask createBackgroundTask(int page, int visibility) {
        // Each load runs as its own RadioLoadTask for the requested page.
        return new RadioLoadTask(page);
    }

    /* Sub classes */

    private class RadioLoadTask extends MediumPriorityAsyncTask {

        private int page;
        /**
         * Written by loadInBackground on the worker side and read by publishResult once
         * onPostExecute delivers the outcome.
         */
        private RadioDataSet radioDataSet;

        public RadioLoadTask(int page) {
            this.page = page;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        /**
         * Returns GARRABEX_DEEZER_SUCCESS unless fetchRadios throws a DeezerException. In that
         * case the exception's error enum is returned and radioDataSet keeps its previous value.
         */
        protected DeezerErrorCode loadInBackground(Void... params) {
            DeezerErrorCode response = DeezerErrorCode.GARRABEX_DEEZER_SUCCESS;
            try {
                radioDataSet = fetchRadios(page);
            } catch (DeezerException e) {
                e.printStackTrace();
                response = e.getErrorEnum();
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object e) {
            publishResult((DeezerErrorCode) e);
        }

        /**
         * On success the page is broadcast under getResultAction with a NoMoreData flag; any other
         * code is broadcast under getStartAction with the error enum as an extra.
         */
        protected void publishResult(DeezerErrorCode e) {
            if (e == DeezerErrorCode.GARRABEX_DEEZER_SUCCESS) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(getResultAction());
                resultIntent.putExtra("ResultSet", radioDataSet);

                List<Radio> listOfRadios = radioDataSet.getRadios();
                boolean noMoreData;

                int radioSize = listOfRadios != null ? listOfRadios.size() : 0;
                // Paging ends on an empty page, a zero total, or when offset plus page size equals
                // the total exactly. Example: offset 40, 15 radios and total 55 give 55 == 55, so
                // NoMoreData is true; offset 0, 20 radios and total 55 give false.
                noMoreData = (radioSize == 0) || (radioDataSet.getTotal() == 0) || ((radioSize + radioDataSet.getOffset()) == radioDataSet.getTotal());
                resultIntent.putExtra("NoMoreData", noMoreData);

                getLocalBroadcastManager().sendBroadcast(resultIntent);
            } else {
                Intent errorIntent = new Intent();
                errorIntent.setAction(getStartAction());
                errorIntent.putExtra("com.solrovia.garrabex.deezer.extra.error_code_enum", e);
                getLocalBroadcastManager().sendBroadcast(errorIntent);
            }
        }
    }

    /**
     * Subclasses perform the request for one page; a thrown DeezerException becomes the error
     * broadcast.
     */
    protected abstract RadioDataSet fetchRadios(int page) throws DeezerException;

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected Class getViewModelClass() {
        return DeezerContent.class;
    }

    @Override
    protected Object getSavedResultSet() {
        return ((DeezerContent) viewModel).radio;
    }

    @Override
    protected void restoreResultSet(Bundle savedInstanceState, String contentName) {

    }

    @Override
    protected void saveResultSet(Bundle outState, String contentName) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Filled here so startRadio can use them; Android calls onAttach before the fragment can
        // receive taps.
        deezerManager = DeezerServiceFacade.getInstance();
        garrabexApp = ApplicationSingleton.getInstance();
    }

    // True when the item is the radio that is currently playing.
    @Override
    protected boolean canSelectItem(ListItemConfig listItemConfig, int position) {
        boolean selectingAlreadyPlayingRadio = false;
        PlayerFacade playerManager = PlayerFacade.getInstance();

        // Only a busy or pending player on the active zone whose source is DEEZER_RADIO can match.
        // The payload is cast to Radio, and a null payload yields false. This method reads the
        // singletons directly instead of the fields set in onAttach.
        if (playerManager.isBusy(ApplicationSingleton.getInstance().getActiveZone())
                || playerManager.hasPending(ApplicationSingleton.getInstance().getActiveZone())) {
            if (playerManager.getSource(ApplicationSingleton.getInstance().getActiveZone()) == MediaSource.DEEZER_RADIO
                    && DeezerServiceFacade.getInstance().getCurrentRadio() != null) {
                Radio radio = (Radio) listItemConfig.getPayload();
                selectingAlreadyPlayingRadio = radio != null && radio.getRadioId() == DeezerServiceFacade.getInstance().getCurrentRadio().getRadioId();
            }
        }

        return selectingAlreadyPlayingRadio;
    }

}
