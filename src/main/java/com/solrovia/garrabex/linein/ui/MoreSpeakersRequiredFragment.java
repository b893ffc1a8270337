/*
 * Shows the more-speakers screen: it sets up the action bar, inflates its layout and can show an
 * informational dialog with an OK button. The dialog opens on create when the arguments flag is
 * set, and again after a state restore if it was showing at save time. The single
 * moreSpeakersDialog field is dismissed whenever a new dialog is built and when the fragment is
 * destroyed, so at most one dialog is open.
 */
package com.solrovia.garrabex.linein.ui;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;

/**
 * A {@link Fragment} that can show a dialog informing the user that more speakers are required.
 */
public class MoreSpeakersRequiredFragment extends Fragment {
    /**
     * The open dialog, or null; read to save whether it is showing and to dismiss it later.
     */
    private AlertDialog moreSpeakersDialog;

    /**
     * Creates a {@link MoreSpeakersRequiredFragment} instance.
     *
     * @return a {@link MoreSpeakersRequiredFragment} instance
     */
    static MoreSpeakersRequiredFragment newInstance() {
        return new MoreSpeakersRequiredFragment();
    }

    private void showMoreSpeakersDialog() {
        // Any earlier dialog is dismissed first so a restore following create cannot stack two
        // dialogs.
        if (moreSpeakersDialog != null) {
            moreSpeakersDialog.dismiss();
            moreSpeakersDialog = null;
        }

        FragmentActivity activity = getActivity();
        // Without an attached activity, no dialog is built.
        if (activity != null) {
            AlertDialog.Builder builder = DialogHelper.createDialog(activity, StyleIds.dialogTheme);
            builder.setTitle(StringResourceIds.dialogTitle);
            builder.setMessage(StringResourceIds.dialogMessage);
            builder.setCancelable(true);
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The first press of the search key is reported as handled; repeats and all
                    // other keys fall through to default handling.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            // A null listener leaves the OK button with its default behaviour of closing the
            // dialog.
            builder.setPositiveButton(android.R.string.ok, null);
            moreSpeakersDialog = builder.create();
            moreSpeakersDialog.show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The flag is saved only when a dialog exists; with no dialog, the restore check reads
        // false.
        if (moreSpeakersDialog != null) {
            outState.putBoolean("more_speakers_required_dialog", moreSpeakersDialog.isShowing());
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // getBoolean defaults to false, so a bundle without the key does not reopen the dialog.
        if (savedInstanceState != null && savedInstanceState.getBoolean("more_speakers_required_dialog")) {
            showMoreSpeakersDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The dialog is opt-in through this argument, which defaults to false.
        if (args != null && args.getBoolean("com.solrovia.garrabex.linein.ui.more_speakers_required_dialog_arg", false)) {
            showMoreSpeakersDialog();
        }
    }

    @Override
    public void onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive the fragment.
        if (moreSpeakersDialog != null) {
            moreSpeakersDialog.dismiss();
            moreSpeakersDialog = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        // Only an AppCompatActivity exposes the support action bar; any other host gets no title
        // or up button.
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(StringResourceIds.moreSpeakersTitle);
                actionBar.setDisplayShowHomeEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
                Resources res = getResources();
                actionBar.setHomeAsUpIndicator(ApplicationSingleton.combineResources(res, ApplicationSingleton.resolveThemeResourceId(activity, AttrIds.iconTint), ResourceIds.actionBarIcon));
            }
        }

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(LayoutIds.layoutMoreSpeakers, container, false);
    }
}
