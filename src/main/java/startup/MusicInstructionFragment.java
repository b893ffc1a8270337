package startup;

import android.content.Intent;

import com.solrovia.garrabex.R;

/**
 * How to play music, shown to the Dish brand when the app has not been opened for a while.
 */
public class MusicInstructionFragment extends StartupMessageFragment {

    @Override
    protected int getTitleResId() {
        return R.string.start_music_instruction_title;
    }

    @Override
    protected int getTextResId() {
        return R.string.start_music_instruction_text;
    }

    @Override
    protected int getButtonResId() {
        return R.string.start_continue;
    }

    @Override
    protected void onPrimaryAction() {
        sendStartupBroadcast(new Intent("com.solrovia.garrabex.speaker.startup.dish_music_instruction_complete"));
    }
}
