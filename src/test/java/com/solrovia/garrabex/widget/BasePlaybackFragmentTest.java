package com.solrovia.garrabex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.solrovia.garrabex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** The now-playing frame: the screen's hooks decide the controls and lines, and taps reach the screen's hooks. */
@RunWith(RobolectricTestRunner.class)
public class BasePlaybackFragmentTest {

    public static class RadioScreen extends BasePlaybackFragment {
        final List<String> calls = new ArrayList<>();

        @Override
        protected ArrayList<ControlButton> getControlButtons() {
            ArrayList<ControlButton> buttons = new ArrayList<>();
            buttons.add(ControlButton.THUMBS_DOWN);
            buttons.add(ControlButton.PLAY_PAUSE);
            buttons.add(ControlButton.NEXT_TRACK);
            return buttons;
        }

        @Override
        protected boolean isButtonVisible(ControlButton button) {
            return button != ControlButton.NEXT_TRACK;
        }

        @Override
        protected boolean showsProgressBar() {
            return false;
        }

        @Override
        protected void updateNowPlayingViews(ImageView albumArt, TextView songName, TextView songInfo, TextView albumName,
                                             boolean trackStarted) {
            songName.setText("Station One");
            songInfo.setText("Live");
            calls.add("views:" + trackStarted);
        }

        @Override
        protected void onPlayPauseClicked(View view) {
            calls.add("playPause");
        }

        @Override
        protected void onThumbsDownClicked(View view) {
            calls.add("thumbsDown");
        }

        @Override
        protected void onSaveState(Bundle savedState) {
            savedState.putString("station", "Station One");
        }
    }

    private RadioScreen start() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        RadioScreen screen = new RadioScreen();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, screen).commitNow();
        return screen;
    }

    @Test
    public void theScreensHooksShapeTheFrame() {
        RadioScreen screen = start();
        View root = screen.getView();
        LinearLayout controls = root.findViewById(R.id.shared_np_controls);
        assertEquals(3, controls.getChildCount());
        assertEquals(View.VISIBLE, controls.getChildAt(0).getVisibility());
        assertEquals(View.GONE, controls.getChildAt(2).getVisibility());
        assertEquals(View.GONE, ((SeekBar) root.findViewById(R.id.shared_np_seek_bar)).getVisibility());
        assertEquals("Station One", ((TextView) root.findViewById(R.id.shared_np_line1)).getText().toString());
        assertTrue(screen.calls.contains("views:true"));
    }

    @Test
    public void tapsReachTheScreensHooks() {
        RadioScreen screen = start();
        LinearLayout controls = screen.getView().findViewById(R.id.shared_np_controls);
        controls.getChildAt(1).performClick();
        controls.getChildAt(0).performClick();
        assertTrue(screen.calls.contains("playPause"));
        assertTrue(screen.calls.contains("thumbsDown"));
    }

    @Test
    public void theScreenSavesItsOwnState() {
        RadioScreen screen = start();
        Bundle out = new Bundle();
        screen.onSaveInstanceState(out);
        assertEquals("Station One", out.getString("station"));
    }
}
