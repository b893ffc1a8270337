/*
 * Shows a radio-style list of WiFi security types, preselects the one in the pending network
 * config or the NONE entry when there is none, and saves the choice. A click moves the single
 * sticky mark to the tapped row and records its payload in selectedSecurityType. The save button
 * builds a fresh WifiConfig, copying SSID and passphrase from the pending network only when the
 * controller's saved state says a security was saved before. It then hands that config to the view
 * model and goes back.
 */
package app.multidevice;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.WifiConfig;
import com.solrovia.garrabex.sdk.controller.WifiSecurity;

import app.devicesetup.DeviceSetupViewModel;
import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import garrabex.setup.WifiSetupController;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user select the WiFi network security type.
 *
 * @see WifiSecurity
 */
public class NetworkSecurityFragment extends DummyWidgetFragment {

    //region Data Members
    private WifiSetupController.SavedWifiState savedSecurityType = null;
    /**
     * Set from the pending config in createContentView, from the NONE entry when no config exists,
     * or from a tapped row; it stays null only if none of these happened.
     */
    private WifiSecurity selectedSecurityType;
    private WifiSetupController deviceController;
    private DeviceSetupViewModel securityViewModel;
    //endregion

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowHomeUp() {
        return true;
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.networkSecurityLayout;
    }

    @Override
    protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig listItemConfig) {
        // Tapping the row that is already selected changes nothing.
        if (listItemConfig.isSticky()) {
            return;
        }

        // Exactly one row ends up sticky, the one at the tapped position. Every row's badge count
        // is reset to the list item color, and refreshList redraws the list.
        for (int i = 0; i < getItemCount(); i++) {
            ListItemConfig tempItemConfig = getItemAt(i);
            if (tempItemConfig != null) {
                if(i == position) {
                    tempItemConfig.setSticky(true);
                    selectedSecurityType = (WifiSecurity) listItemConfig.getPayload();
                } else {
                    tempItemConfig.setSticky(false);
                }
                tempItemConfig.setBadgeCount(getTextColor(StringIds.listItemColor));
            }
        }
        refreshList(true);
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.networkSecurityTheme;
    }

    @Override
    protected String getDataKey() {
        return "NetworkSecurityTypeFragment";
    }

    @Override
    protected View createContentView(Context context, ViewGroup dataListContainer, Bundle savedInstanceState) {
        View parentLayout = super.createContentView(context, dataListContainer, savedInstanceState);

        Button nextButton = (Button) parentLayout.findViewById(ViewIds.listActionButton);

        WifiConfig config = securityViewModel.getPendingNetwork();
        if (config != null && config.getSecurity() != null) {
            selectedSecurityType = config.getSecurity();
        }

        if (nextButton != null) {
            nextButton.setText(StringResourceIds.saveLabel);
            nextButton.setOnClickListener(v -> onSaveClicked(v));
        }

        return parentLayout;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(StringResourceIds.networkSecurityTitle);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() != null) {
            // Scoped to this fragment rather than the activity, so this instance is separate from
            // view models obtained at activity scope.
            securityViewModel = ViewModelProviders.of(this).get(DeviceSetupViewModel.class);
        }
        deviceController = WifiSetupController.getInstance();
        savedSecurityType = deviceController.getSavedWifiState();
    }

    @Override
    protected List getDummyItems() {
        // Items are added in a fixed order: WPA2, WPA, WEP, WPA_PSK, NONE.
        ArrayList list = new ArrayList<>();
        ListItemConfig defaultWpa2ItemConfig = createSecurityItem(WifiSecurity.WPA2);
        list.add(defaultWpa2ItemConfig);
        ListItemConfig defaultWpaItemConfig = createSecurityItem(WifiSecurity.WPA);
        list.add(defaultWpaItemConfig);
        ListItemConfig wepItemConfig = createSecurityItem(WifiSecurity.WEP);
        list.add(wepItemConfig);
        ListItemConfig wpaPskItemConfig = createSecurityItem(WifiSecurity.WPA_PSK);
        list.add(wpaPskItemConfig);
        ListItemConfig noneItemConfig = createSecurityItem(WifiSecurity.NONE);
        list.add(noneItemConfig);

        WifiConfig config = securityViewModel.getPendingNetwork();
        if (config != null && config.getSecurity() != null) {
            // Marks the row matching the pending config's security as sticky; selectedSecurityType
            // for this case is set in createContentView instead.
            switch (config.getSecurity()) {
                case WPA2:
                    defaultWpa2ItemConfig.setBadgeCount(getTextColor(StringIds.listItemColor));
                    defaultWpa2ItemConfig.setSticky(true);
                    break;
                case WPA:
                    defaultWpaItemConfig.setBadgeCount(getTextColor(StringIds.listItemColor));
                    defaultWpaItemConfig.setSticky(true);
                    break;
                case WEP:
                    wepItemConfig.setBadgeCount(getTextColor(StringIds.listItemColor));
                    wepItemConfig.setSticky(true);
                    break;
                case NONE:
                    noneItemConfig.setBadgeCount(getTextColor(StringIds.listItemColor));
                    noneItemConfig.setSticky(true);
                    break;
                case WPA_PSK:
                    wpaPskItemConfig.setBadgeCount(getTextColor(StringIds.listItemColor));
                    wpaPskItemConfig.setSticky(true);
                    break;
                default:
                    break;

            }
        } else {
            // With no pending security, NONE is preselected and recorded as the selection, so
            // saving without a tap still has a value.
            noneItemConfig.setBadgeCount(getTextColor(StringIds.listItemColor));
            noneItemConfig.setSticky(true);
            selectedSecurityType = (WifiSecurity) noneItemConfig.getPayload();
        }

        return list;
    }

    private int getTextColor(int stringId) {
        return ContextCompat.getColor(getThemedContext(), stringId);
    }

    private ListItemConfig createSecurityItem(WifiSecurity input) {
        ListItemConfig rtnConfig = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_RADIO_BUTTON);
        String name;
        // Only NONE is re-cased: its first character is upper-cased and the rest lower-cased, so a
        // value of "NONE" would read "None". An empty value would make charAt throw. Other types
        // use their value unchanged.
        if (input == WifiSecurity.NONE) {
            String val = input.getValue();
            String firstLetter = String.valueOf(val.charAt(0));
            name = firstLetter.toUpperCase() + input.getValue().substring(1).toLowerCase();
        } else {
            name = input.getValue();
        }
        rtnConfig.setTitle(name);
        rtnConfig.setPayload(input);
        rtnConfig.setBadgeCount(getTextColor(StringIds.listItemColor));
        return rtnConfig;
    }

    private void onSaveClicked(View view) {
        // Starts from a new config; unless the saved-state check below passes, its SSID, security
        // and passphrase stay as the constructor left them.
        WifiConfig updateConfig = new WifiConfig("");
        if (selectedSecurityType != null) {
            if (savedSecurityType == WifiSetupController.SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER
                    && securityViewModel.getPendingNetwork() != null){
                WifiConfig lastSavedConfig = securityViewModel.getPendingNetwork();
                updateConfig.setSsid(lastSavedConfig.getSsid());
                updateConfig.setSecurity(selectedSecurityType);
                updateConfig.setPassphrase(lastSavedConfig.getPassphrase());
            }

            WifiSecurity security = updateConfig.getSecurity();
            // An open network carries no passphrase, so any copied passphrase is cleared.
            if (security != null && security == WifiSecurity.NONE) {
                updateConfig.setPassphrase("");
            }

            securityViewModel.removeNetwork(updateConfig);

            // Records that a security choice is now saved, which makes the next save copy the
            // pending network's SSID and passphrase.
            deviceController.setSavedWifiState(WifiSetupController.SavedWifiState.HAVE_LAST_SELECTED_SECURITY_SAVED_FOR_OTHER);
        }

        if (getActivity() != null) {
            // Returns to the previous screen whether or not anything was saved.
            getActivity().onBackPressed();
        }
    }
}
