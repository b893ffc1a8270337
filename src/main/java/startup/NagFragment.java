package startup;

import android.content.Intent;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.R;

/**
 * The brand's registration screen, shown once for the brands MainActivity picks. The secondary
 * button opens the brand's website through the partner service action.
 */
public class NagFragment extends StartupMessageFragment {

    @Override
    protected int getTitleResId() {
        return R.string.start_nag_title;
    }

    @Override
    protected int getTextResId() {
        return R.string.start_nag_text;
    }

    @Override
    protected int getButtonResId() {
        return R.string.start_continue;
    }

    @Override
    protected int getSecondaryButtonResId() {
        return R.string.start_nag_title;
    }

    @Override
    protected void onSecondaryAction() {
        Intent intent = new Intent("com.solrovia.garrabex.speaker.partner_service");
        intent.putExtra("com.solrovia.garrabex.speaker.partner_service_extra", BrandConstants.brand);
        sendStartupBroadcast(intent);
    }

    @Override
    protected void onPrimaryAction() {
        // Once recorded, MainActivity does not show the nag screen again.
        ApplicationSingleton.getInstance().putBooleanPref("com.solrovia.garrabex.preference.NAG_SCREEN_DISPLAY_COMPLETE", true);
        sendStartupBroadcast(new Intent("com.solrovia.garrabex.speaker.startup.nag_fragment_complete"));
    }
}
