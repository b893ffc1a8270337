package zone;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.preset.ui2.PresetPlaybackFragment;
import app.preset.ui2.RecentPresetFragment;

import com.solrovia.garrabex.speaker.ZoneModuleFragment;

/**
 * Pages of the start panel: position 0 is NEW (choose the speakers, then "stream from" a source), 1 RECENT (recent
 * presets) and 2 SCENES (saved presets), in the order ZonePanel.PanelTab expects.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    public TabPagerAdapter(Context context, FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 1:
                return new RecentPresetFragment();
            case 2:
                return new PresetPlaybackFragment();
            default:
                return new ZoneModuleFragment();
        }
    }
}
