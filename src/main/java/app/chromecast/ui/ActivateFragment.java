package app.chromecast.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.chromecast.data.CastState;

import java.util.ArrayList;

import app.ui.BaseFragment;
import databinding.FragmentChromecastActivateBinding;

/**
 * Offers to enable casting on the speaker whose cast state it was opened with: activate goes on to
 * the terms of service for that speaker, skip returns to the speaker list.
 */
public class ActivateFragment extends BaseFragment {

    private CastState castState;
    private FragmentChromecastActivateBinding binding;

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.chromecastTheme;
    }

    @Override
    protected String getStartAction() {
        return "ChromecastActivateFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected CharSequence getActionBarTitle() {
        return castState != null ? castState.getDevice().getDisplayName() : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (Build.VERSION.SDK_INT >= 33) {
                castState = bundle.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", CastState.class);
            } else {
                castState = bundle.getParcelable("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state");
            }
        }
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.bind(inflater.inflate(R.layout.fragment_chromecast_activate, container, false));
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A speaker that already casts has nothing to activate.
        boolean enabled = castState != null && "1".equals(castState.getCastEnabled());
        binding.activateButton.setVisibility(enabled ? View.GONE : View.VISIBLE);
        binding.activateButton.setOnClickListener(v -> onActivateClick());
        binding.skipButton.setOnClickListener(v -> onSkipClick());
    }

    private void onActivateClick() {
        ArrayList devices = new ArrayList();
        if (castState != null) {
            devices.add(castState.getDevice());
        }
        Intent intent = new Intent("com.solrovia.garrabex.chromecast.launch_chromecast_terms_of_service_action");
        intent.putExtra("com.solrovia.garrabex.chromecast.intent_extra_garrabex_cast_state", castState);
        intent.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup", false);
        intent.putExtra("com.solrovia.garrabex.chromecast.entered_from_garrabex_list", devices);
        intent.putExtra("com.solrovia.garrabex.chromecast.entered_from_software_update", false);
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
    }

    private void onSkipClick() {
        LocalBroadcastManager.getInstance(requireContext())
                .sendBroadcast(new Intent("com.solrovia.garrabex.chromecast.skip_chromecast_setup_completed_action"));
    }
}
