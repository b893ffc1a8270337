package com.solrovia.garrabex.setup.rename;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.ActivityTransitions;
import com.solrovia.garrabex.GarraBexAppCompatActivityWithOptions;
import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ViewIds;

import java.io.Serializable;

import app.rename.RenameMultiSetupFragment;
import app.rename.RenameSingleSetupFragment;

/**
 * Names the speakers just set up. Without a device in the extras it lists the new speakers
 * (RenameSingleSetupFragment); a speaker picked there, or the one passed in the extras, is renamed in
 * RenameMultiSetupFragment. The fragments close the activity when naming is done.
 */
public class RenameSetupActivity extends GarraBexAppCompatActivityWithOptions {
    private static final String DEVICE_INTENT_EXTRA = "com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra";
    private static final String RETURN_FRAGMENT_TAG_INTENT_EXTRA = "com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra";

    private BroadcastReceiver broadcastReceiver;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.setup_activity_rename_setup);
        setupToolbar();

        if (savedInstance == null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.getSerializable(DEVICE_INTENT_EXTRA) != null) {
                showRenameDevice(extras.getSerializable(DEVICE_INTENT_EXTRA), extras.getString(RETURN_FRAGMENT_TAG_INTENT_EXTRA));
            } else {
                showFragment(new RenameSingleSetupFragment(), "RenameSingleSetupFragment");
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.solrovia.garrabex.setup.rename.view.rename_single_setup_fragment");
        intentFilter.addAction("com.solrovia.garrabex.setup.rename.view.close_setup_rename_activity");
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.solrovia.garrabex.setup.rename.view.rename_single_setup_fragment".equals(intent.getAction())) {
                    showRenameDevice(intent.getSerializableExtra("DeviceToSetup"), intent.getStringExtra("ReturnFragmentTag"));
                } else {
                    finishAfterTransition();
                }
            }
        };
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    private void showRenameDevice(Serializable device, String returnFragmentTag) {
        Fragment fragment = new RenameMultiSetupFragment();
        Bundle args = new Bundle();
        args.putSerializable(DEVICE_INTENT_EXTRA, device);
        args.putString(RETURN_FRAGMENT_TAG_INTENT_EXTRA, returnFragmentTag);
        fragment.setArguments(args);
        showFragment(fragment, "RenameMultiSetupFragment");
    }

    private void showFragment(Fragment fragment, String fragmentTag) {
        if (!isFinishing() && !isDestroyed()) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            ActivityTransitions.setFragmentTransition(fragmentTransaction, ActivityTransitions.TransitionType.SLIDE_RIGHT, ActivityTransitions.TransitionType.SLIDE_LEFT);
            fragmentTransaction.replace(ViewIds.fragmentContainer, fragment, fragmentTag);
            fragmentTransaction.addToBackStack(fragmentTag);
            fragmentTransaction.commit();
        }
    }
}
