/*
 * Shows the account's settings list and runs the sign-out confirmation. AccountLoadTask fetches
 * the account details in the background and reports them on a local broadcast: the result action
 * on success, or the error code otherwise. getResultCount takes the details from a result intent
 * and keeps them in accountDetails. From that field, saveResultSet, getSavedResultSet and
 * toItemList work. toItemList turns the details into three rows: sign-out, privacy policy and
 * terms of service. Whether the logout dialog is open is saved with the state, so restoreResultSet
 * can show it again.
 */
package app.rhapsody.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.MediumPriorityAsyncTask;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.LayoutResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ThemeResourceIds;
import com.solrovia.garrabex.sdk.rhapsody.RhapsodyService;
import com.solrovia.garrabex.sdk.rhapsody.models.AccountDetailsData;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyErrorEnum;
import com.solrovia.garrabex.sdk.rhapsody.models.RhapsodyException;
import com.solrovia.garrabex.widget.PriorityAsyncTask;

import java.util.ArrayList;
import java.util.List;

import rhapsody.search.RhapsodySearchListFragment;

public class RhapsodySettingsFragment extends RhapsodySearchListFragment {

    private RhapsodyService rhapsodyManager;
    private AccountDetailsData accountDetails;
    private AlertDialog logoutDialog;

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        // The inflated root is cast to TextView, so the emptyListCell layout's root must be a
        // TextView.
        View emptyCell = inflater.inflate(LayoutResourceIds.emptyListCell, null, false);
        ((TextView) emptyCell).setText(StringResourceIds.emptyListText);
        return emptyCell;
    }

    @Override
    protected List toItemList(Object resultSet) {
        // Any other type, null included, throws IllegalStateException.
        if (!(resultSet instanceof AccountDetailsData)) {
            throw new IllegalStateException("getListDataSet invoked with a type other than AccountDetailsData");
        }

        List<ListItemConfig> list = new ArrayList<>();

        AccountDetailsData data = (AccountDetailsData) resultSet;

        ListItemConfig loginListItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_SUBTEXT);
        loginListItem.setTitle(getResources().getString(StringResourceIds.signOutTitle));
        // The email is stored as the row key. onListItemClick later passes it to the confirmation
        // dialog as the account name.
        loginListItem.setKey(data.getEmail());

        list.add(loginListItem);

        ListItemConfig privacyPolicyListItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        privacyPolicyListItem.setTitle(getResources().getString(StringResourceIds.privacyPolicy));
        list.add(privacyPolicyListItem);

        ListItemConfig termsOfServiceListItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT);
        termsOfServiceListItem.setTitle(getResources().getString(StringResourceIds.termsOfService));
        list.add(termsOfServiceListItem);
        return list;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected void onListItemClick(AdapterView adapter, View view, int position, long id, ListItemConfig item) {
        // Positions follow the row order built in toItemList: 0 is sign-out, 1 is privacy policy
        // and 2 is terms of service. Any other position shows a toast.
        switch (position) {
            case 0:
                // When logout is disabled, or the row config is null, a tap on the sign-out row
                // does nothing.
                if (!ApplicationSingleton.isLogoutDisabled()) {
                    if (item != null) {
                        showLogoutConfirmation(item.getKey());
                    }
                }
                break;
            case 1:
                ApplicationSingleton.getInstance().openUri(getContext(),
                        Uri.parse(rhapsodyManager.getPrivacyPolicyUrl()));
                break;
            case 2:
                ApplicationSingleton.getInstance().openUri(getContext(),
                        Uri.parse(rhapsodyManager.getTermsOfServiceUrl()));
                break;
            default:
                Toast.makeText(getContext(), "Unknown Option", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected PriorityAsyncTask createBackgroundTask(int offset, int limit) {
        // A new task is made for each load request. It fetches the whole account in one call.
        return new AccountLoadTask();
    }

    /**
     * The class is an inner class, so it uses the fragment's rhapsodyManager and broadcast
     * manager.
     */
    private class AccountLoadTask extends MediumPriorityAsyncTask {

        /**
         * loadAccount sets this in the background, and reportResult reads it after doInBackground
         * has returned.
         */
        private AccountDetailsData loadedDetails;

        protected RhapsodyErrorEnum loadAccount(Void... voids) {
            RhapsodyErrorEnum result;
            try {
                loadedDetails = rhapsodyManager.getAccountDetails();
                result = RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS;
            } catch (RhapsodyException re) {
                // A RhapsodyException becomes its error enum instead of propagating. Other
                // exception types are not caught.
                result = re.getErrorEnum();
            }

            return result;
        }

        protected void reportResult(RhapsodyErrorEnum errorEnum) {
            if (errorEnum == RhapsodyErrorEnum.GARRABEX_NAPSTER_SUCCESS) {
                Intent responseIntent = new Intent();
                responseIntent.setAction(getResultAction());
                responseIntent.putExtra("ResultSet", loadedDetails);
                // NoMoreData is true because the single account result is the whole list.
                responseIntent.putExtra("NoMoreData", true);
                getLocalBroadcastManager().sendBroadcast(responseIntent);
            } else {
                Intent responseIntent = new Intent();
                // Failures go out on the getStartAction string, with the error enum under the
                // error-code extra.
                responseIntent.setAction(getStartAction());
                responseIntent.putExtra("com.solrovia.garrabex.rhapsody.extra.error_code", errorEnum);
                getLocalBroadcastManager().sendBroadcast(responseIntent);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            reportResult((RhapsodyErrorEnum) result);
        }

        @Override
        protected Object doInBackground(Object[] aVoids) {
            return loadAccount((Void[]) aVoids);
        }
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }

    @Override
    protected String getStartAction() {
        return "com.solrovia.garrabex.rhapsody.settings_load_fail";
    }

    @Override
    protected String getResultAction() {
        return "com.solrovia.garrabex.rhapsody.settings_load_success";
    }

    @Override
    protected Object getSavedResultSet() {
        return accountDetails;
    }

    @Override
    protected int getThemeResId() {
        return ThemeResourceIds.rhapsodySettingsTheme;
    }

    @Override
    protected int getDefaultLimit() {
        // A limit of 1 matches the single account result.
        return 1;
    }

    @Override
    protected String getDataKey() {
        return "RhapsodySettingsFragment";
    }

    @Override
    protected void handleTaskStarted(Intent responseIntent) {
        // The given intent's action is replaced with on_load_failure, and the intent is sent on
        // again.
        responseIntent.setAction("com.solrovia.garrabex.rhapsody.on_load_failure");
        getLocalBroadcastManager().sendBroadcast(responseIntent);
    }

    @Override
    protected int getResultCount(Intent responseIntent) {
        accountDetails = (AccountDetailsData) responseIntent.getSerializableExtra("ResultSet");
        // This returns 1 when the intent carried details and 0 otherwise. The field is overwritten
        // either way.
        return accountDetails != null ? 1 : 0;
    }

    @Override
    protected void restoreResultSet(Bundle savedState, String key) {
        accountDetails = (AccountDetailsData) savedState.getSerializable(key);
        if (savedState.getBoolean("LogoutDialog")) {
            // The dialog is posted to the main looper, so it is shown after the current restore
            // step finishes. It reads the email from the restored details, so those must be
            // non-null whenever the flag was saved as true.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showLogoutConfirmation(accountDetails.getEmail());
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        rhapsodyManager = RhapsodyService.getInstance();
    }

    @Override
    protected void saveResultSet(Bundle outState, String key) {
        outState.putSerializable(key, accountDetails);
        // The flag is true only while logoutDialog is set. Every close path in
        // showLogoutConfirmation clears the field.
        outState.putBoolean("LogoutDialog", logoutDialog != null);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (logoutDialog != null) {
            // The dialog closes along with the view, and clearing the field ends its tracking.
            logoutDialog.dismiss();
            logoutDialog = null;
        }
    }

    private void showLogoutConfirmation(String accountName) {
        AlertDialog.Builder builder = DialogHelper.createDialogBuilder(getContext());
        // The dialog is not cancelable, so Back reaches the key listener, which dismisses the
        // dialog and also clears logoutDialog.
        builder.setCancelable(false);
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Disable search
                if ((keyCode == KeyEvent.KEYCODE_SEARCH)) {
                    // The search key is consumed, so it does nothing while the dialog is open.
                    return true;
                }
                // Back dismisses the dialog
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    dialog.dismiss();
                    logoutDialog = null;
                    return true;
                }
                return false;
            }
        });
        builder.setTitle(StringResourceIds.signOutTitle);
        // The message reads as the sign-out question, a space, the account name and a question
        // mark.
        builder.setMessage(getResources().getString(StringResourceIds.signOutQuestion) + " " + accountName + "?");
        builder.setPositiveButton(StringResourceIds.confirmButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent logoutIntent = new Intent();
                logoutIntent.setAction("com.solrovia.garrabex.rhapsody.log_out");
                // Confirming only broadcasts the log_out action, and the button closes the dialog
                // itself.
                getLocalBroadcastManager().sendBroadcast(logoutIntent);
                logoutDialog = null;
            }
        });
        builder.setNegativeButton(StringResourceIds.cancelButton, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                logoutDialog = null;
            }
        });
        // The field is set before show, so saveResultSet records the dialog as open from then on.
        logoutDialog = builder.create();
        logoutDialog.show();
    }

    @Override
    protected CharSequence getSubtitle() {
        // The subtitle is read through the themed context's resources.
        return getThemedContext().getResources().getString(StringResourceIds.settingsTitle);
    }
}
