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
import databinding.FragmentChromecastNoDevicesBinding;

/**
 * Shown when no speaker on the network can cast; done goes back to the main screen.
 */
public class NoDeviceFragment extends BaseFragment {

    private FragmentChromecastNoDevicesBinding binding;

    @Override
    protected int getStyleResId() {
        return ResourceIdsSetSeven.chromecastTheme;
    }

    @Override
    protected String getStartAction() {
        return "ChromecastNoDeviceFragment";
    }

    @Override
    protected boolean getOffset2() {
        return true;
    }

    @Override
    protected View createContentView2(Context context, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.bind(inflater.inflate(R.layout.fragment_chromecast_no_devices, container, false));
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.doneButton.setOnClickListener(v -> LocalBroadcastManager.getInstance(requireContext())
                .sendBroadcast(new Intent("com.solrovia.garrabex.chromecast.launch_main_modular_screen_fragment")));
    }
}
