/*
 * Shows the jalsaLin settings list. It builds five rows, and the first row depends on whether the
 * user is signed in. Clicks are mapped by position either to local broadcasts that request an
 * alert dialog of a given type or to opening URLs supplied by JalsaLinManager. onAttach loads the
 * manager and the stored OAuth UUID before getDummyItems reads them. The row order built in
 * getDummyItems must match the row constants used in onListItemClick, because clicks are
 * dispatched by position rather than by item.
 */
package settings2;

import app.briraria.JalsaLinHelper;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.EncryptedPrefs;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.jalsalin.ui.JalsaLinAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

import app.ui.DummyWidgetFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

/**
 * Fragment that displays the Settings section page for jalsaLin, where the account can be signed in
 * or out, the location can be reset and linked pages can be opened.
 */
public class JalsaLinSettingsFragment extends DummyWidgetFragment {

    /**
     * This is read from encrypted prefs at attach time and is empty when nothing is stored. When
     * signed in, it becomes the key of the account row.
     */
    private String oauthUuid;
    
    /* Provides the URLs of the linked pages */
    private JalsaLinManager jalsaLinManager;

    /**
     * The rows are numbered 0 through 4 (account, reset, terms, privacy, about). These are
     * constant expressions, which lets them serve as switch case labels; computing them at runtime
     * would stop the switch compiling.
     */
    private final int rowAccount = 0;
    private final int rowResetLocation = rowAccount + 1;
    private final int rowTerms = rowResetLocation + 1;
    private final int rowPrivacy = rowTerms + 1;
    private final int rowAbout = rowPrivacy + 1;
    
    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.jalsaLinTheme;
    }

    @Override
    protected String getDataKey() {
        return "JalsaLinSettingsFragment";
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        jalsaLinManager = JalsaLinManager.getInstance();
        EncryptedPrefs prefs = EncryptedPrefs.getInstance(activity);
        // The "" default is what makes the row builder treat the user as signed out.
        oauthUuid = prefs.getString2("jalsalin_oauthuuid", "");
    }

    @Override
    protected List getDummyItems() {
        /* Build the list items */
        List<ListItemConfig> list = new ArrayList<ListItemConfig>();
        ListItemType type;
        ListItemConfig item;
        
        // Being signed in needs both a non-empty UUID and stored credentials. Either branch adds
        // exactly one row at position 0, so the later positions stay fixed.
        if (!TextUtils.isEmpty(oauthUuid) && JalsaLinHelper.hasCredentials(getActivity().getApplicationContext())) {//signed in
            type = ListItemType.LIST_ITEM_TEXT_SUBTEXT;
            item = new ListItemConfig(type);
            item.setTitle(getResources().getString(StringResourceIds.jalsalinAccount));
            item.setKey(oauthUuid);
            list.add(item);
        }else{//not signed in
            type = ListItemType.LIST_ITEM_TEXT;
            item = new ListItemConfig(type);
            item.setTitle(getResources().getString(StringResourceIds.jalsalinSignIn));
            list.add(item);
        }

        // The remaining four rows are added in the order reset, terms, privacy, about, matching
        // positions 1 to 4.
        type = ListItemType.LIST_ITEM_TEXT;
        item = new ListItemConfig(type);
        item.setTitle(getResources().getString(StringResourceIds.jalsalinResetLocation));
        list.add(item);

        type = ListItemType.LIST_ITEM_TEXT;
        item = new ListItemConfig(type);
        item.setTitle(getResources().getString(StringResourceIds.jalsalinTermsOfUse));
        list.add(item);

        type = ListItemType.LIST_ITEM_TEXT;
        item = new ListItemConfig(type);
        item.setTitle(getResources().getString(StringResourceIds.jalsalinPrivacyPolicy));
        list.add(item);

        type = ListItemType.LIST_ITEM_TEXT;
        item = new ListItemConfig(type);
        item.setTitle(getResources().getString(StringResourceIds.jalsalinAbout));
        list.add(item);

        return list;
    }

    @Override
    protected void onListItemClick(AdapterView parent, View view, int position, long id, ListItemConfig item) {
        Intent intent;

        // Dispatch uses the list position, not the item's title or key.
        switch (position) {
            case rowAccount:
                // no account actions while GarraBex is disabled
                if (ApplicationSingleton.isGarraBexDisabled()) {
                    return;
                }

                // This skips the action when the clicked item or the host activity is missing.
                if (item != null && getActivity() != null) {
                    // The dialog is chosen by the credentials check alone, without the UUID test
                    // used when building the row.
                    if (JalsaLinHelper.hasCredentials(getActivity().getApplicationContext())) {
                        // Logout dialog
                        intent = new Intent();
                        // The dialog is requested by a local broadcast whose type extra carries
                        // the dialog's code.
                        intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                        intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                                JalsaLinAlertDialogFragment.AlertDialogType.LOGOUT_DIALOG.getCode());
                        getLocalBroadcastManager().sendBroadcast(intent);
                    }else{//not signed in
                        intent = new Intent();
                        intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                        intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                                JalsaLinAlertDialogFragment.AlertDialogType.SIGNIN_OR_SIGNUP_DIALOG.getCode());
                        getLocalBroadcastManager().sendBroadcast(intent);

                    }
                }
                break;
            case rowResetLocation:
                // Reset location
                intent = new Intent();
                intent.setAction("com.solrovia.garrabex.jalsalin.alert_dialog_fragment");
                intent.putExtra("com.solrovia.garrabex.jalsalin.settings.alert_dialog_type",
                        JalsaLinAlertDialogFragment.AlertDialogType.RESET_LOCATION_DIALOG.getCode());
                // Only the reset-location request also names a parent fragment in the extras.
                intent.putExtra("com.solrovia.garrabex.jalsalin.extra.parentFragment", "SettingsFragment");
                getLocalBroadcastManager().sendBroadcast(intent);
                break;
            case rowTerms:
                // The URL string from the manager is parsed and opened in the context of the host
                // activity.
                ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(jalsaLinManager.getTermsUrl()));
                break;
            case rowPrivacy:
                ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(jalsaLinManager.getPrivacyUrl()));
                break;
            case rowAbout:
                ApplicationSingleton.getInstance().openUri(getActivity(), Uri.parse(jalsaLinManager.getAboutUrl()));
                break;
            // Positions past 4 are ignored.
            default:
                break;
        }
    }

    @Override
    protected CharSequence getSubtitle() {
        // requireContext throws IllegalStateException if the fragment is not attached.
        Resources res = requireContext().getResources();
        return res.getString(StringResourceIds.jalsalinSettingsSubtitle);
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected Drawable getNavigationIcon() {
        // Resolves the navigation icon attribute from the current theme, then passes it together
        // with the default icon id to combineResources.
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(requireContext(),
                AttrIds2.navigationIconAttr), ResourceIds.navigationIcon);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // As in the search history list, the inflated root must be a TextView for this cast to
        // succeed.
        View empty = inflater.inflate(ResourceIdsSetOne.listEmptyText, null, false);
        ((TextView)empty).setText(StringResourceIds.jalsalinSettingsEmpty);
        return empty;
    }
}
