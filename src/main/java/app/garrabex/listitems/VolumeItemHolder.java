/*
 * Binds a volume row made of a header, a mute button and a GarraBexSeekBar, and turns drags and
 * mute taps into calls on one of two controllers. The item type given at construction picks the
 * wiring. Text volume rows go through bindMuteButton and the ItemCallback; plain and master volume
 * rows go through bindVolumeButton and the ItemController. In both paths, a value of 255 marks the
 * muted state. Seek changes during a drag are throttled to at most one direct send per
 * DEBOUNCE_MS, with a delayed send for the newest value, and releasing the bar sends the final
 * value. VolumeSeekListener shares the dragging flag with the holder, setting it when a touch
 * starts and clearing it on release.
 */
package app.garrabex.listitems;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.GarraBexSeekBar;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import app.listitems.ItemAdapter;
import app.listitems.ItemType;
import app.listitems.ListItem;

import playback.callback.ItemCallback;
import playback.callback.ItemController;

public class VolumeItemHolder extends ItemAdapter.ItemViewHolder {
    /**
     * Throttle window, in milliseconds, for volume sends during a drag.
     */
    private static final long DEBOUNCE_MS = 300L;

    /**
     * Used only by the bindVolumeButton path and its mute handler.
     */
    private final ItemController volumeController;
    /**
     * Used only by the bindMuteButton path. It receives seek changes through VolumeSeekListener
     * and mute toggles through toggleMuteOnClick.
     */
    private final ItemCallback muteController;
    /**
     * Fixed per holder; bind switches on it to choose which views to style and which path to wire.
     */
    private final ItemType itemType;

    /**
     * Set only between touch start and release, so programmatic setProgress calls such as those in
     * applyMuteState trigger no sends.
     */
    private boolean dragging;

    public VolumeItemHolder(View itemView, ItemType itemType, ItemCallback muteController, ItemController volumeController) {
        super(itemView);
        this.muteController = muteController;
        this.volumeController = volumeController;
        this.itemType = itemType;
    }

    /////////////////////////////////////////////////////////////////////////
    // Dragging behavior for volumes
    /////////////////////////////////////////////////////////////////////////

    static class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        final VolumeItemHolder holder;
        final ItemCallback callback;
        final DeviceGroup device;
        final boolean interactive;
        final Runnable pendingSend;
        final Handler handler;
        /**
         * Zero until the first change of the first drag, which the throttle treats as not yet
         * started. It is never reset, so later drags on the same listener compare against the last
         * direct send.
         */
        long lastSentTime;
        /**
         * Latest progress seen during a drag. ProgressSendTask reads it when it runs, so a delayed
         * send carries the newest value rather than the one current at posting time.
         */
        int lastProgress;

        VolumeSeekListener(VolumeItemHolder holder, ItemCallback callback, DeviceGroup device, boolean interactive) {
            this.holder = holder;
            this.callback = callback;
            this.device = device;
            this.interactive = interactive;
            this.pendingSend = new ProgressSendTask(this);
            // new Handler() binds to the looper of the constructing thread, so delayed sends run
            // on the thread that bound the row.
            this.handler = new Handler();
        }

        /**
         * Example with DEBOUNCE_MS 300: a change at 1000 ms only records the time, and one at 1100
         * posts a send for 1400. One at 1200 cancels that and posts a send for 1500. One at 1400
         * is 400 ms past 1000, so it cancels the pending send, sends at once and becomes the new
         * reference. A delayed send does not move lastSentTime.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Non-interactive bars and changes outside a drag send nothing here, though release
            // still sends for both.
            if (holder.dragging && interactive) {
                lastProgress = progress;
                // Send progress changes at most every DEBOUNCE_MS milliseconds
                long currTime = System.currentTimeMillis();
                handler.removeCallbacks(pendingSend);
                if (lastSentTime == 0) {
                    lastSentTime = currTime;
                } else if ((currTime - lastSentTime) > DEBOUNCE_MS) {
                    lastSentTime = currTime;
                    if (callback != null) {
                        callback.onItemChanged(device, progress);
                    }
                } else {
                    handler.postDelayed(pendingSend, DEBOUNCE_MS);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            holder.dragging = true;
            lastProgress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            // Values 1 to 3 snap to 0 on release, so releasing at 2 sends 0; values of 0 and of 4
            // or more stay as they are.
            if (progress < 4 && progress > 0) {
                seekBar.setProgress(0);
            }
            // Read again so that the snapped value, not the released one, is sent.
            progress = seekBar.getProgress();
            if (callback != null) {
                callback.onItemChanged(device, progress);
            }
            // Cleared only after the final send.
            holder.dragging = false;
            // A bar that is not a GarraBexSeekBar throws ClassCastException here, which is
            // swallowed, so only the tracking-stopped hook is skipped.
            try {
                ((GarraBexSeekBar) seekBar).resetTouchState();
            } catch (Exception ignored) {
            }
        }

        /**
         * Posted by onProgressChanged. It keeps the listener so it can read the callback, device
         * and lastProgress at run time.
         */
        static class ProgressSendTask implements Runnable {
            final VolumeSeekListener listener;

            ProgressSendTask(VolumeSeekListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                if (listener.callback != null) {
                    listener.callback.onItemChanged(listener.device, listener.lastProgress);
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Mute/Unmute behavior
    /////////////////////////////////////////////////////////////////////////

    private void toggleMuteOnClick(ItemCallback callback, DeviceGroup device, ImageView mute, GarraBexSeekBar volume, ListItem item, View view) {
        // Toggles mute on the bindMuteButton path. When getItemType(device) is not 255, the row
        // mutes: the bar shows item.getVolume() and 255 is sent with MUTE's ordinal 1. When it is
        // 255, the row unmutes: getItemPosition(device) is shown and sent with ordinal 0.
        if (callback == null) {
            return;
        }
        int itemType = callback.getItemType(device);
        // 255 is the muted volume value
        int progress = 255;
        VolumeState volumeState;
        if (itemType != 255) {
            volumeState = VolumeState.MUTE;
            applyMuteState(volumeState, mute, volume, item.getVolume());
        } else {
            progress = callback.getItemPosition(device);
            volumeState = VolumeState.NORMAL;
            applyMuteState(volumeState, mute, volume, progress);
        }

        // The send happens after the views are updated, and progress is 255 exactly when muting.
        callback.onItemMoved(device, progress, volumeState.ordinal());
    }

    private void onVolumeMuteClick(ListItem item, ImageView mute, GarraBexSeekBar volume, View view) {
        // Mute applies only for a non-negative selected index other than 255; a negative index or
        // 255 takes the unmute branch.
        int selectedIndex = volumeController.getSelectedIndex();
        VolumeState volumeState;
        if (selectedIndex >= 0 && selectedIndex != 255) {
            // Mute by sending 255 while the bar keeps showing the previous volume
            volumeState = VolumeState.MUTE;
            // Read before bindItem is called with 255, and shown on the bar in place of the muted
            // value.
            int restore = volumeController.getCount();
            volumeController.bindItem((DeviceGroup) item.getData(), 255);
            applyMuteState(volumeState, mute, volume, restore);
        } else {
            // Unmute
            volumeState = VolumeState.NORMAL;
            volumeController.clear();
            // Unmute resets the icon through its image level rather than through applyMuteState,
            // and leaves the bar's progress untouched.
            mute.setImageLevel(0);
            volume.setEnabled(true);
        }
        // The controller receives the ordinal: 0 after unmuting and 1 after muting.
        volumeController.setSelectedIndex(volumeState.ordinal());
    }

    /**
     * Selects the mute icon and disables the bar for MUTE, does the reverse for NORMAL, and sets
     * the progress in both cases. The seek listeners ignore this change because no drag is in
     * progress.
     */
    private void applyMuteState(VolumeState state, ImageView mute, GarraBexSeekBar volume, int position) {
        switch (state) {
            case MUTE:
                mute.setSelected(true);
                volume.setEnabled(false);
                break;
            case NORMAL:
                mute.setSelected(false);
                volume.setEnabled(true);
                break;
            default:
                break;
        }
        volume.setProgress(position);
    }

    /////////////////////////////////////////////////////////////////////////
    // Bind states
    /////////////////////////////////////////////////////////////////////////

    private void bindMuteButton(ListItem item, ImageView mute, GarraBexSeekBar volume) {
        // A count of 255 marks a muted item. The bar then shows getVolume() instead; otherwise it
        // shows the count itself.
        VolumeState volumeState = item.getCount() == 255
                ? VolumeState.MUTE
                : VolumeState.NORMAL;

        boolean muted = (volumeState == VolumeState.MUTE);

        if (muted) {
            applyMuteState(volumeState, mute, volume, item.getVolume());
        } else {
            applyMuteState(volumeState, mute, volume, item.getCount());
        }

        // With GarraBex disabled this bind attaches no seek or mute listeners.
        if (!ApplicationSingleton.isGarraBexDisabled()) {
            // Captured once per bind. The listeners created below replace those from any earlier
            // bind of these views.
            DeviceGroup deviceGroup = (DeviceGroup) item.getData();
            ItemCallback controller = muteController;
            boolean interactive = item.getInteractive();

            // Seek changes go to muteController through the throttling VolumeSeekListener, gated
            // by the item's interactive flag.
            volume.setOnSeekBarChangeListener(new VolumeSeekListener(this, controller, deviceGroup, interactive));

            mute.setOnClickListener(view -> {
                toggleMuteOnClick(controller, deviceGroup, mute, volume, item, view);
            });
        }
    }

    private void bindVolumeButton(ListItem item, ImageView mute, GarraBexSeekBar volume) {
        // Attached before the GarraBex check, so the mute button is wired even when seeking is not.
        mute.setOnClickListener(view -> onVolumeMuteClick(item, mute, volume, view));

        // For muted items, the bar shows the controller's count rather than the item's.
        VolumeState volumeState = item.getCount() == 255
                ? VolumeState.MUTE
                : VolumeState.NORMAL;

        applyMuteState(volumeState, mute, volume, volumeState == VolumeState.MUTE
                ? volumeController.getCount()
                : item.getCount());

        if (ApplicationSingleton.isGarraBexDisabled()) {
            // No seek listener while GarraBex is disabled
            return;
        }

        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            final Runnable pendingSend = new Runnable() {
                @Override
                public void run() {
                    volumeController.bindItem((DeviceGroup) item.getData(), lastProgress);
                }
            };
            final Handler handler = new Handler();
            // Same throttle state as VolumeSeekListener, kept per anonymous listener instance; it
            // starts at zero, so the first change of the first drag only records the time.
            int lastProgress;
            long lastSentTime;
            // Only react to progress changes while the user is dragging
            private boolean tracking = false;

            // Uses the same throttle timing as VolumeSeekListener but sends through
            // volumeController.bindItem. While the controller is not enabled, only lastProgress is
            // recorded, and the release still sends.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (tracking) {
                    lastProgress = progress;
                    if (!volumeController.isEnabled()) {
                        return;
                    }
                    long currTime = System.currentTimeMillis();
                    handler.removeCallbacks(pendingSend);
                    if (lastSentTime == 0) {
                        lastSentTime = currTime;
                    } else if ((currTime - lastSentTime) > DEBOUNCE_MS) {
                        lastSentTime = currTime;
                        // seekBar.getProgress() equals progress here, since both are read in the
                        // same callback.
                        volumeController.bindItem((DeviceGroup) item.getData(), seekBar.getProgress());
                    } else {
                        handler.postDelayed(pendingSend, DEBOUNCE_MS);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                lastProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Unlike VolumeSeekListener, release sends the value as it is with no snap to 0,
                // and tracking is cleared before the send.
                tracking = false;
                if (seekBar instanceof GarraBexSeekBar) {
                    GarraBexSeekBar garrabexSeek = (GarraBexSeekBar) seekBar;
                    garrabexSeek.resetTouchState();
                }
                volumeController.bindItem((DeviceGroup) item.getData(), seekBar.getProgress());
            }
        });
    }

    @Override
    public void bind(ListItem item, int position) {
        View itemView = this.itemView;
        Context context = itemView.getContext();

        TextView header = itemView.findViewById(ViewIds.headerText);
        ImageView mute = itemView.findViewById(ViewIds.muteButton);
        GarraBexSeekBar volume = itemView.findViewById(ViewIds.volumeSeekBar);

        switch (itemType) {
            case LIST_ITEM_TEXT_VOLUME_BUTTON:
                // The header text is set only when a subtitle exists, so a null subtitle leaves
                // earlier text in place.
                if (item.getSubtitle() != null) {
                    header.setText(item.getSubtitle());
                }
                int tint = ContextCompat.getColor(context, ColorIds.volumeTint);

                // Tints the bar's existing progress drawable instead of replacing it as the other
                // types do.
                volume.getProgressDrawable().setTint(tint);
                volume.getThumb().setTint(tint);

                bindMuteButton(item, mute, volume);
                break;

            case LIST_ITEM_VOLUME_BUTTON:
                // INVISIBLE keeps the header's space in the layout.
                header.setVisibility(View.INVISIBLE);

                // Replaces the bar's progress drawable with the volumeProgress resource before the
                // thumb is tinted.
                Drawable volumeProgressDrawable = ContextCompat.getDrawable(context, ResourceIds.volumeProgress);

                volume.setProgressDrawable(volumeProgressDrawable);

                int color = ContextCompat.getColor(context, ColorIds.volumeThumb);

                volume.getThumb().setTint(color);

                bindVolumeButton(item, mute, volume);
                break;

            // Both master types set up the bar exactly like LIST_ITEM_VOLUME_BUTTON but leave the
            // header's visibility unchanged.
            case LIST_ITEM_MASTER_VOLUME_BUTTON_IN_LANDSCAPE_MODE:
                volumeProgressDrawable = ContextCompat.getDrawable(context, ResourceIds.volumeProgress);

                volume.setProgressDrawable(volumeProgressDrawable);

                color = ContextCompat.getColor(context, ColorIds.volumeThumb);

                volume.getThumb().setTint(color);

                bindVolumeButton(item, mute, volume);
                break;
            case LIST_ITEM_MASTER_VOLUME_BUTTON_IN_PORTRAIT_MODE:
                volumeProgressDrawable = ContextCompat.getDrawable(context, ResourceIds.volumeProgress);

                volume.setProgressDrawable(volumeProgressDrawable);

                color = ContextCompat.getColor(context, ColorIds.volumeThumb);

                volume.getThumb().setTint(color);

                bindVolumeButton(item, mute, volume);
                break;

            // Other item types get no styling and no listeners.
            default:
        }
    }

    /**
     * The controllers receive the ordinals, NORMAL as 0 and MUTE as 1, so reordering the constants
     * would change the values sent.
     */
    private enum VolumeState {
        NORMAL, MUTE
    }
}
