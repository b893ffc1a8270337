/*
 * Throttles seeks from a SeekBar drag so that the playback controller gets at most one direct seek
 * per 300 ms. Changes in between post DelayedSeekRunnable, which seeks to the latest
 * pendingProgress. Releasing the bar always seeks to the final position.
 */
package com.solrovia.garrabex.widget;

import android.os.Handler;
import android.widget.SeekBar;

import com.solrovia.garrabex.GarraBexSeekBar;

class ThrottledSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
    private boolean tracking;

    final Runnable seekRunnable;

    final Handler delayHandler;

    // The timestamp which an update was last executed
    long lastUpdateTime;

    // The last progress received
    int pendingProgress;

    final BasePlaybackFragment fragment;

    ThrottledSeekBarListener(BasePlaybackFragment fragment)
    {
        this.fragment = fragment;
        this.seekRunnable = new DelayedSeekRunnable(this);
        // Posted runnables run on the looper of the thread that constructs this listener.
        this.delayHandler = new Handler();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        if(!tracking)
        {
            return;
        }

        // Recorded before the canSeek check, so the delayed runnable always seeks to the newest
        // value.
        pendingProgress = progress;

        if (!fragment.playbackController.canSeek(fragment.getZone()))
        {
            return;
        }

        long currentTime = System.currentTimeMillis();

        // Remove any old seek tasks
        delayHandler.removeCallbacks(seekRunnable);

        // Seek at most once every 300 ms, otherwise defer the seek
        if (lastUpdateTime == 0)
        {
            lastUpdateTime = currentTime;
        }
        else if (currentTime - lastUpdateTime > 300L)
        {
            lastUpdateTime = currentTime;

            fragment.playbackController.seekTo(seekBar.getProgress(), fragment.getZone());
        }
        else
        {
            delayHandler.postDelayed(seekRunnable, 300L);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar)
    {
        tracking = true;
        pendingProgress = seekBar.getProgress();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar)
    {
        tracking = false;

        if (seekBar instanceof GarraBexSeekBar)
        {
            ((GarraBexSeekBar) seekBar).resetTouchState();
        }

        fragment.playbackController.seekTo(seekBar.getProgress(), fragment.getZone());
    }
}
