package app.jalsalin.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.jalsalin.ui.JalsaLinAlertDialogFragment;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment presents the user with options to choose from when they select the "Live Radio"
 * option.
 */
public class LiveRadioFragment extends DummyWidgetFragment {
    //region Constants

    private final int stationsNearYouOption = 0;
    /**
     * These values are list positions, so they must follow the order in which getDummyItems adds
     * its items. Being final with constant initializers is what lets them serve as case labels.
     */
    private final int browseByLocationOption = 1;
    private final int musicAndEntertainmentOption = 2;
    private final int talkRadioOption = 3;

    //endregion

    //region Class Methods
    @Override
    protected Drawable getNavigationIcon() {
        return ApplicationSingleton.combineResources(
                getResources(),
                ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.navigationIconColor),
                ResourceIds.navigationIcon
        );
    }

    //endregion

    //region Click Handling

    /**
     * Handle an item from the list being clicked. If the click originates from the "Stations Near
     * You" option then a check is performed for the presence of a "Market Id". If the "Market Id"
     * doesn't exist the JalsaLin Reset Location dialog is shown instead.
     *
     * @param parent Refers to the AdapterView where the click happened.
     * @param view The view.
     * @param position The position of the clicked item.
     * @param id The row id of the item.
     * @param clickedItem ListItemConfig of the clicked item.
     */
    @Override
    protected void onListItemClick(final AdapterView parent, final View view, final int position, final long id, final ListItemConfig clickedItem) {
        // Determine what option the user clicked.
        switch (position) {
            case stationsNearYouOption: {
                // First check if a "market id" is already stored.
                final String marketId = EncryptedPrefs.getInstance(getActivity().getApplicationContext()).getString2("com.solrovia.garrabex.jalsalin.extra.marketId", null);

                // A stored empty string passes this null check, and StationsNearYouFragment then
                // treats it like a missing id and falls back to saved coordinates or the session.
                if (marketId != null) {
                    // Launch the "Stations Near You" selection screen.
                    final Intent intent = new Intent();
                    intent.setAction("com.solrovia.garrabex.jalsalin.stations_near_you_fragment");
                    // No market check is needed on this path because a market id was found above.
                    getLocalBroadcastManager().sendBroadcast(intent);
                }
                else {
                    // Show the "Reset Location" Dialog Fragment.

                    final Intent intent = new Intent();
                    // Without a stored market id the user is sent to reset the location first,
                    // rather than to an empty stations screen.
                    intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                    intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type", JalsaLinAlertDialogFragment.AlertDialogType.RESET_LOCATION_DIALOG.getCode());
                    // The receiving side gets this literal as the parent, so renaming the class
                    // does not change it.
                    intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", "LiveRadioFragment");
                    getLocalBroadcastManager().sendBroadcast(intent);
                }
                break;
            }
            // The remaining options only hand an intent with a fixed action to
            // getLocalBroadcastManager(), and they do not depend on stored preferences.
            case browseByLocationOption: {
                // Send the broadcast to launch the "Browse by Location" fragment.
                final Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.browse_by_location_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            case musicAndEntertainmentOption: {
                // Send the broadcast to launch the "Music and Entertainment" fragment.
                final Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.music_and_entertainment_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            case talkRadioOption: {
                // Send the broadcast to launch the "Talk Radio" fragment.
                final Intent intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.talk_radio_fragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            }
            // Any position outside 0 to 3 lands here, including a fifth item added to
            // getDummyItems without a matching case.
            default:
                // We have passed an option that is not supported.

                Toast.makeText(getActivity(), "Unknown Option", Toast.LENGTH_SHORT).show();
        }
    }

    //endregion

    //region DummyWidgetFragment Methods
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.jalsaLinTheme;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        // The subtitle is read through the themed context so it is resolved against the
        // jalsaLin theme.
        return getThemedContext().getResources().getString(StringResourceIds.liveRadio);
    }

    @Override
    protected String getDataKey() {
        // This is a fixed literal that does not follow the class name.
        return "JalsaLinLiveRadioFragment";
    }

    //endregion


    //region List Items

    /**
     * Retrieve the dummy items to be displayed to the user.
     *
     * @return The list of ListItemConfig objects for the dummy items to be displayed.
     */
    @Override
    protected List getDummyItems() {
        // Initialize the list object to store the dummy items.
        final List dummyItems = new ArrayList();

        // Create a list item configuration for the "Stations Near You" option.
        final ListItemConfig stationsNearYou = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);

        // Set the title of the list item to be the "Stations Near You" option.
        stationsNearYou.setTitle(getResources().getString(StringResourceIds.stationsNearYou));

        // Add the item for the "Stations Near You" option to the list of items to be displayed.
        dummyItems.add(stationsNearYou);

        // Create a list item configuration for the "Browse by Location" option.
        final ListItemConfig browseByLocation = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);

        // Set the title of the list item to be the "Browse by Location" option.
        browseByLocation.setTitle(getResources().getString(StringResourceIds.browseByLocation));

        // Add the item for the "Browse by Location" option to the list of items to be displayed.
        dummyItems.add(browseByLocation);

        // Create a list item configuration for the "Music and Entertainment" option.
        final ListItemConfig musicAndEntertainment = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);

        // Set the title of the list item to be the "Music and Entertainment" option.
        musicAndEntertainment.setTitle(getResources().getString(StringResourceIds.musicAndEntertainment));

        // Add the item for the "Music and Entertainment" option to the list of items to be displayed.
        dummyItems.add(musicAndEntertainment);

        // Create a list item configuration for the "Talk Radio" option.
        final ListItemConfig talkRadio = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);

        // Set the title of the list item to be the "Talk Radio" option.
        talkRadio.setTitle(getResources().getString(StringResourceIds.talkRadio));

        // Add the item for the "Talk Radio" option to the list of items to be displayed.
        dummyItems.add(talkRadio);

        // Return the list of items to be displayed.
        return dummyItems;
    }

    //endregion
}
