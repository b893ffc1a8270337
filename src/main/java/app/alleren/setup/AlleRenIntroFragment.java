/*
 * Intro screen built on the disband-success base: it supplies its own title, description and
 * footer label, and turns the footer tap into a local broadcast. The broadcast depends on the
 * "alleRenParingFailed" argument. "SettingUp" sends the setting-up action, "Disband" sends the
 * disband action carrying the remaining arguments, and any other value, or none, sends nothing.
 * The menu dialog's confirm button sends the intro action. The dialog flag goes out in
 * onSaveInstanceState and is read back in onCreate. Because onAttach runs before onCreate, the
 * broadcaster exists before a restored dialog can be confirmed.
 */
package app.alleren.setup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import app.ui3.SoundbarUtils;

/**
 * Reuses the disband-success layout. The footer action depends on the "alleRenParingFailed"
 * argument, and a menu item opens an intro dialog.
 */
public class AlleRenIntroFragment extends AlleRenDisbandSuccessFragment {
    
    /**
     * Set in onAttach and used by the dialog's confirm button and by every footer broadcast.
     */
    private androidx.localbroadcastmanager.content.LocalBroadcastManager broadcaster;
    
    /**
     * Same key for writing in onSaveInstanceState and reading in onCreate; changing one without
     * the other stops the dialog from being restored.
     */
    private String dialogShowingKey = "IsDialogShowing";
    
    /**
     * Set before the dialog is shown and cleared by either button, so it is true only while the
     * dialog is open.
     */
    private boolean dialogShowing = false;
    
    private void showIntroDialog() {
        dialogShowing = true;
        SoundbarUtils.showDialog(getActivity(), StringResourceIds.introDialogTitle, getString(StringResourceIds.introDialogMessage),
                StringResourceIds.confirmButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared before dismissing so that a state save after this click no
                        // longer records the dialog as open.
                        dialogShowing = false;
                        dialog.dismiss();
                        broadcaster.sendBroadcast(new Intent(
                                "com.solrovia.garrabex.alleren.action.home_theater_intro"));
                    }
                }, StringResourceIds.cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogShowing = false;
                        dialog.dismiss();
                    }
                });
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returning true marks the intro item as handled; any other item goes to the base
            // class.
            case ViewIds.introMenuItem:
                showIntroDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Inflates the intro menu before calling super so the base class sees the item already in
        // the menu.
        menuInflater.inflate(ResourceIdsSetTwo.introOptionsMenu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(dialogShowingKey, dialogShowing);
    }
    
    @Override
    protected CharSequence getActionBarTitle() {
        return getString(StringResourceIds.introActionBarTitle);
    }
    
    @Override
    int getIconResId() {
        return 0;
    }
    
    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.alleRenTheme;
    }
    
    @Override
    protected boolean getLocalBroadcastManager() {
        return false;
    }
    
    @Override
    protected boolean getOffset2() {
        return true;
    }
    
    @Override
    protected String getFooterButtonText() {
        return getString(StringResourceIds.introFooterButton);
    }
    
    @Override
    protected String getDescriptionText() {
        return getString(StringResourceIds.introDescription);
    }
    
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        broadcaster = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity);
    }
    
    @Override
    void onFooterButtonClick() {
        // Without arguments no broadcast is sent and the tap does nothing.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            
            String alleRenParingFailed = bundle.getString("alleRenParingFailed");
            new StringBuilder().append(" handleFooterButtonClick : ").append(alleRenParingFailed);
            // Calling equals on the literal keeps a missing extra, which getString returns as
            // null, from throwing; it just matches neither branch.
            if ("SettingUp".equals(alleRenParingFailed)) {
                broadcaster.sendBroadcast(new Intent(
                        "com.solrovia.garrabex.alleren.action.home_theater_setting_up"));
            } else if ("Disband".equals(alleRenParingFailed)) {
                Intent intent = new Intent("com.solrovia.garrabex.alleren.action.home_theater_disband");
                // The flag is removed from the arguments bundle before its extras are copied, so
                // the disband receiver gets every other argument but not this one.
                bundle.remove("alleRenParingFailed");
                intent.putExtras(bundle);
                broadcaster.sendBroadcast(intent);               
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for Android to call onCreateOptionsMenu, which adds the intro menu item.
        setHasOptionsMenu(true);
        // Reopens the intro dialog if it was up when onSaveInstanceState saved state.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(dialogShowingKey, false)) {
            showIntroDialog();
        }
    }
    
}
