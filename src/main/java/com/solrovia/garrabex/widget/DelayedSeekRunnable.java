/*
 * Runnable that DelayedSeekRunnable posts for a throttled seek; on run it seeks the fragment's
 * zone to the listener's latest pendingProgress.
 */
package com.solrovia.garrabex.widget;

class DelayedSeekRunnable implements Runnable
{
    final ThrottledSeekBarListener listener;

    DelayedSeekRunnable(ThrottledSeekBarListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void run()
    {
        BasePlaybackFragment fragment = listener.fragment;
        fragment.playbackController.seekTo(listener.pendingProgress, fragment.getZone());
    }
}
