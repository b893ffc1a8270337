package startup;

import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;

/**
 * The End-User License Agreement, the first startup step. Accepting stores the agreement under
 * the key MainActivity's startup steps read, then ends the step.
 */
public class EulaFragment extends StartupMessageFragment {

    @Override
    protected int getTitleResId() {
        return R.string.start_eula_title;
    }

    @Override
    protected int getTextResId() {
        return R.string.start_eula_text;
    }

    @Override
    protected int getButtonResId() {
        return R.string.start_eula_accept;
    }

    @Override
    protected void onPrimaryAction() {
        ApplicationSingleton.getInstance().putBooleanPref("userAlreadyAgreedToEULA_0", true);
        sendStartupBroadcast(new Intent("com.solrovia.garrabex.speaker.startup.eula_fragment_complete"));
    }
}
