/*
 * Lists selectable products for setup. Each fixed product name becomes a text item tagged with the
 * standard payload, followed by one item titled from the other-product string with its own
 * payload. A click is dispatched on the tapped item's payload and sends a local broadcast for
 * either the power-on screen or the manual-check screen.
 */
package app.setup2;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.DummyWidgetFragment;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;

import java.util.ArrayList;
import java.util.List;

public class SetupBrandSelectProductFragment extends DummyWidgetFragment {

    private static final String PAYLOAD_STANDARD = "standard_setup_product";
    private static final String PAYLOAD_OTHER = "other_product";
    /**
     * Static and filled once in the class initializer, so every instance shares the same two names
     * in insertion order.
     */
    private static final List productNames = new ArrayList();

    static {
        productNames.add("Sample Speaker A1");
        productNames.add("Sample Speaker B2");
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig config) {
        String payload = ((String) config.getPayload());

        // Example: with the two names listed, positions 0 and 1 carry the standard payload and go
        // to power-on, while position 2 carries the other payload and goes to manual setup; any
        // unknown payload also goes to manual setup.
        switch (payload) {
            case PAYLOAD_STANDARD:
                navigateToPowerOn();
                break;

            case PAYLOAD_OTHER:
            default:
                navigateToManualSetup();
                break;
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        return getThemedContext().getResources().getString(StringResourceIds.subtitleProductSelect);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.themeSetupFlow;
    }

    @Override
    protected String getDataKey() {
        return "SetupBrandSelectProductFragment";
    }

    @Override
    protected List getDummyItems() {
        // A new list is built on each call, so the result always holds the names in order followed
        // by the single trailing other item.
        List<ListItemConfig> list = new ArrayList();
        ListItemConfig item;

        for (String text : (List<String>) productNames) {
            item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
            item.setTitle(text);
            item.setPayload(PAYLOAD_STANDARD);

            list.add(item);
        }

        item = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        item.setTitle(getString(StringResourceIds.textOtherProduct));
        item.setPayload(PAYLOAD_OTHER);

        list.add(item);

        return list;
    }

    private void navigateToManualSetup() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.setup.ui.setup_brand_check_manual_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    private void navigateToPowerOn() {
        Intent intent = new Intent();
        // The same action SetupBrandFragment's power-on button sends, so both pages request the
        // same step.
        intent.setAction("com.solrovia.garrabex.setup.ui.setup_power_on_fragment");
        getLocalBroadcastManager().sendBroadcast(intent);
    }
}
