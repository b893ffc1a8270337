package com.solrovia.garrabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarraBexSeekBarTest {

    private static MotionEvent down(float x) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5f, 0);
    }

    @Test
    public void farTapIsConsumedWithoutMovingProgressAndDisabledBarPassesTouches() {
        GarraBexSeekBar bar = new GarraBexSeekBar(new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light), null);
        bar.measure(400, 40);
        bar.layout(0, 0, 400, 40);
        bar.setMax(100);
        bar.setProgress(50);

        assertTrue(bar.onTouchEvent(down(300f)));
        assertEquals(50, bar.getProgress());

        bar.setTouchDisabled(true);
        assertFalse(bar.onTouchEvent(down(300f)));
    }
}
