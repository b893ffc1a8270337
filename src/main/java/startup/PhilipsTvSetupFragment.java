package startup;

import android.content.Intent;

import com.solrovia.garrabex.R;

/**
 * The TV setup screen, shown to the Philips brand when the app has not been opened for a while.
 */
public class PhilipsTvSetupFragment extends StartupMessageFragment {

    @Override
    protected int getTitleResId() {
        return R.string.start_tv_setup_title;
    }

    @Override
    protected int getTextResId() {
        return R.string.start_tv_setup_text;
    }

    @Override
    protected int getButtonResId() {
        return R.string.start_continue;
    }

    @Override
    protected void onPrimaryAction() {
        sendStartupBroadcast(new Intent("com.solrovia.garrabex.speaker.startup.nag_fragment_complete"));
    }
}
