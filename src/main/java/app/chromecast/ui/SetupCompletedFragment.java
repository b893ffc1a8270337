package app.chromecast.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solrovia.garrabex.R;
import com.solrovia.garrabex.ResourceIdsSetSeven;

import app.ui.BaseFragment;
import databinding.FragmentChromecastUpdatedBinding;

/**
 * Casting is enabled. Continue returns to the main screen when the flow began in speaker setup or
 * a software update, and to the speaker list otherwise.
 */
public class SetupCompletedFragment extends BaseFragment {

    private boolean fromSetup;
    private boolean fromSoftwareUpdate;
    private FragmentChromecastUpdatedBinding binding;

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.chromecastTheme;
    }

    @Override
    protected String getStartAction() {
        return "ChromecastSetupCompletedFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Bundle bundle = getArguments();
        if (bundle != null) {
            fromSetup = bundle.getBoolean("com.solrovia.garrabex.chromecast.entered_from_garrabex_setup");
            fromSoftwareUpdate = bundle.getBoolean("com.solrovia.garrabex.chromecast.entered_from_software_update");
        }
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.bind(inflater.inflate(R.layout.fragment_chromecast_updated, container, false));
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.continueButton.setOnClickListener(v -> {
            String action = fromSetup || fromSoftwareUpdate
                    ? "com.solrovia.garrabex.chromecast.launch_main_modular_screen_fragment"
                    : "com.solrovia.garrabex.chromecast.skip_chromecast_setup_completed_action";
            LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(new Intent(action));
        });
    }
}
