package startup;

import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;

/**
 * The welcome step after the Wi-Fi check: set up a new speaker, or go on to the speakers already
 * on the network. The extra tells MainActivity which one was chosen.
 */
public class WelcomeFragment extends StartupMessageFragment {

    private static final String EXTRA_SETUP = "com.solrovia.garrabex.speaker.startup.welcome_fragment_complete.extra";

    @Override
    protected int getTitleResId() {
        return R.string.start_welcome_title;
    }

    @Override
    protected int getTextResId() {
        return R.string.start_welcome_text;
    }

    @Override
    protected int getButtonResId() {
        return R.string.start_continue;
    }

    @Override
    protected int getSecondaryButtonResId() {
        return R.string.start_welcome_setup;
    }

    @Override
    protected void onPrimaryAction() {
        complete(false);
    }

    @Override
    protected void onSecondaryAction() {
        complete(true);
    }

    private void complete(boolean setUpNewSpeaker) {
        // The welcome screen is shown until it has been passed once.
        ApplicationSingleton.getInstance().putBooleanPref("showWelcomeScreenPreference", false);
        Intent intent = new Intent("com.solrovia.garrabex.speaker.startup.welcome_fragment_complete");
        intent.putExtra(EXTRA_SETUP, setUpNewSpeaker);
        sendStartupBroadcast(intent);
    }
}
