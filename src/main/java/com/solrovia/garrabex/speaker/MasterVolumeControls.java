/*
 * Connects a master volume seek bar, a mute button and a title view, all found in a parent view,
 * to a VolumeControlHost that holds the actual volume. The constructor only looks up the views.
 * initializeMasterVolumeControls2 then wires the listeners and draws the current state, and
 * updateMasterVolumeView redraws from the host on later calls. A host volume of 255 means muted:
 * the bar then shows the saved volume and is disabled. The isDisabled flag keeps the mute and
 * redraw paths from enabling the bar again.
 */
package com.solrovia.garrabex.speaker;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexSeekBar;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;

class MasterVolumeControls {

    /**
     * True from onStartTrackingTouch until onStopTrackingTouch.
     */
    private boolean isTracking;
    private final VolumeControlHost host;
    private TextView titleView;
    /**
     * Set by disable and cleared by enable; while it is true, the bar stays disabled even when the
     * volume is not muted.
     */
    private boolean isDisabled = false;
    private final Context context;
    private ImageView muteButton;
    private SeekBar masterVolumeSeekBar;

    MasterVolumeControls(Context context, ViewGroup parentView, VolumeControlHost host) {
        this.context = context;
        this.host = host;
        if (masterVolumeSeekBar == null) {
            masterVolumeSeekBar = parentView.findViewById(ViewIds.masterVolumeSeekBar);
        }
        if (muteButton == null) {
            muteButton = parentView.findViewById(ViewIds.masterVolumeMuteButton);
        }
        if (titleView == null) {
            titleView = parentView.findViewById(ViewIds.masterVolumeTitle);
        }
    }

    // A volume of 255 means muted
    private void onMuteButtonClicked(ImageView muteButton, SeekBar seekBar, View selectedView, View clickedView) {
        final int volume = host.getVolume();
        // Example: at volume 40, a click mutes with setVolume(255). A volume of 255, or any
        // negative volume, takes the unmute branch instead.
        if (volume >= 0 && volume != 255) {
            host.setVolume(255);
            muteButton.setImageLevel(1);
            muteButton.setContentDescription(context.getString(StringResourceIds.mutedDescription));
            seekBar.setProgress(host.getSavedVolume());
            seekBar.setEnabled(false);
            selectedView.setSelected(true);
        } else {
            host.unmute();
            muteButton.setImageLevel(0);
            muteButton.setContentDescription(context.getString(StringResourceIds.unmutedDescription));
            seekBar.setProgress(host.getVolume());
            if (!isDisabled) {
                seekBar.setEnabled(true);
            }
            selectedView.setSelected(false);
        }

    }

    protected void disable() {
        isDisabled = true;
        masterVolumeSeekBar.setEnabled(false);
        muteButton.setClickable(false);
    }

    final boolean isTracking() {
        return isTracking;
    }

    /**
     * Must run after the constructor. A null seek bar throws before any wiring. A null mute button
     * throws only after the seek bar listener may already be attached.
     */
    final void initializeMasterVolumeControls2() {
        final SeekBar seekBar = masterVolumeSeekBar;
        ImageView muteButton = this.muteButton;

        if (seekBar == null) {
            throw new IllegalStateException("initializeMasterVolumeControls() called with null getMasterVolumeSeekBar()");
        }

        // When GarraBex is disabled, no change listener is attached, so dragging the bar never
        // reaches the host. The mute button is still wired.
        if (!ApplicationSingleton.isGarraBexDisabled()) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Volume changes while tracking are sent at most once every 300 ms
                long lastChangeTime;
                Handler handler = new Handler();
                int pendingProgress;
                Runnable sendVolumeRunnable = new Runnable() {
                    @Override
                    public void run() {
                        host.setVolume(pendingProgress);
                    }
                };

                @Override
                public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                    // setProgress calls from the mute toggle or a redraw happen while not
                    // tracking, so they are ignored here and only user drags reach the host.
                    if (isTracking) {
                        pendingProgress = progress;

                        if (host.isVolumeAdjustable()) {

                            final long current = System.currentTimeMillis();
                            handler.removeCallbacks(sendVolumeRunnable);
                            // Throttle trace for changes at 0, 100, 200 and 350 ms. At 0 the time
                            // is only recorded. At 100 a send is queued for 400. At 200 that send
                            // is cancelled and a new one is queued for 500. At 350, more than 300
                            // ms after 0, the queued send is cancelled, the volume is sent now and
                            // lastChangeTime becomes 350. lastChangeTime never goes back to 0.
                            if (lastChangeTime == 0) {
                                lastChangeTime = current;
                            } else if (current - lastChangeTime > 300L) {
                                lastChangeTime = current;
                                host.setVolume(seekBar.getProgress());
                            } else {
                                // The delayed send uses pendingProgress as it is when the send
                                // runs, and does not update lastChangeTime.
                                handler.postDelayed(sendVolumeRunnable, 300L);
                            }
                        }

                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    isTracking = true;
                    pendingProgress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    isTracking = false;
                    if (seekBar instanceof GarraBexSeekBar) {
                        final GarraBexSeekBar garraBexSeekBar = (GarraBexSeekBar) seekBar;
                        garraBexSeekBar.resetTouchState();
                    }
                    // Release sends the final position. A delayed send that is already queued is
                    // cancelled here.
                    handler.removeCallbacks(sendVolumeRunnable);
                    host.setVolume(seekBar.getProgress());
                }
            });
        }

        if (muteButton == null) {
            throw new IllegalStateException("initializeMasterVolumeControls() called with null getMasterVolumeMuteButton()");
        } else {
            muteButton.setOnClickListener(v -> onMuteButtonClicked(muteButton, seekBar, muteButton, v));
        }

        updateMasterVolumeView();
    }

    void refresh() {
        // Only redraws the title view; the volume is not read again.
        titleView.invalidate();
    }

    protected void enable() {
        isDisabled = false;
        // A muted bar (volume 255) stays disabled.
        masterVolumeSeekBar.setEnabled(host.getVolume() != 255);
        muteButton.setClickable(true);
    }

    /**
     * isVolumeControlAvailable and isUserTracking gate redraws, isVolumeAdjustable gates sends
     * during a drag, and syncVolume runs after each full redraw.
     */
    interface VolumeControlHost {
        boolean isVolumeControlAvailable();

        boolean isUserTracking();

        int getVolume();

        int getSavedVolume();

        void unmute();

        boolean isVolumeAdjustable();

        void syncVolume();

        void setVolume(int volume);
    }

    final void updateMasterVolumeView() {
        if (!host.isVolumeControlAvailable()) {
            return;
        }

        final SeekBar seekBar = masterVolumeSeekBar;
        final ImageView muteButton = this.muteButton;

        // Uses the host's tracking state, not this class's isTracking field.
        if (host.isUserTracking()) {
            // Only update the views while the user is not tracking.
            return;
        }

        if (muteButton == null || seekBar == null) {
            return;
        }
        final int volume = host.getVolume();
        if (volume == 255) {
            muteButton.setImageLevel(1);
            muteButton.setContentDescription(context.getString(StringResourceIds.mutedDescription));
            seekBar.setProgress(host.getSavedVolume());
            seekBar.setEnabled(false);
            muteButton.setSelected(true);
        } else {
            muteButton.setImageLevel(0);
            seekBar.setProgress(volume);
            muteButton.setContentDescription(context.getString(StringResourceIds.unmutedDescription));
            if (!isDisabled) {
                seekBar.setEnabled(true);
            }
            muteButton.setSelected(false);
        }
        // Reached only when no early return was taken.
        host.syncVolume();
    }


}
