/*
 * Adapts ListItem rows into volume-control rows. It chooses between a shared volume-button layout
 * and a landscape master-volume layout, and gives both the zone and volume callbacks to
 * VolumeItemHolder. The diff callback identifies rows by item type and count. It treats contents
 * as equal only when both rows carry subtitles and their DeviceGroups share a paired host id.
 */
package app.listitems;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;

import app.garrabex.listitems.VolumeItemHolder;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import playback.callback.ItemCallback;
import playback.callback.ItemController;

public class VolumeItemAdapter extends ItemAdapter {

    private final ItemCallback zoneListener;
    private final ItemController volumeListener;

    public VolumeItemAdapter(ItemCallback zoneListener, ItemController volumeListener) {
        super(new VolumeDiffCallback());
        this.zoneListener = zoneListener;
        this.volumeListener = volumeListener;
    }

    @Override
    protected ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, ItemType type) {
        switch (type) {
            case LIST_ITEM_TEXT_VOLUME_BUTTON:
            case LIST_ITEM_VOLUME_BUTTON:
            case LIST_ITEM_MASTER_VOLUME_BUTTON_IN_PORTRAIT_MODE: {
                View view = inflater.inflate(ResourceIdsSetOne.list_item_volume_button, parent, false);
                // The item type is passed along, so the holder learns which of the three types
                // sharing this layout it was created for.
                return new VolumeItemHolder(view, type, zoneListener, volumeListener);
            }
            case LIST_ITEM_MASTER_VOLUME_BUTTON_IN_LANDSCAPE_MODE:
                View view = inflater.inflate(ResourceIdsSetOne.list_item_master_volume_button_in_landscape_mode, parent, false);
                return new VolumeItemHolder(view, type, zoneListener, volumeListener);
            default:
                throw new IllegalArgumentException("Unsupported type received!");
        }
    }

    // Uses the device group as a stable id when the item has one.
    @Override
    public long getItemId(int position) {
        ListItem item = (ListItem) getItem(position);

        DeviceGroup deviceGroup = (DeviceGroup) item.getData();

        if (deviceGroup != null) {
            // RecyclerView consults these ids only when stable ids are enabled, and rows without a
            // group fall back to their position.
            return deviceGroup.hashCode();
        }

        return position;
    }

    static class VolumeDiffCallback extends DiffUtil.ItemCallback {

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            ListItem old = (ListItem) oldItem;
            ListItem replacement = (ListItem) newItem;

            return isSameVolumeContents(old, replacement);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            ListItem old = (ListItem) oldItem;
            ListItem replacement = (ListItem) newItem;

            return isSameVolumeItem(old, replacement);
        }

        public boolean isSameVolumeItem(ListItem old, ListItem replacement) {
            // Two rows of the same type and count, for example both with count 2, match as one
            // item even if their groups differ.
            return (old.getType().equals(replacement.getType()) && old.getCount() == replacement.getCount());
        }

        public boolean isSameVolumeContents(ListItem old, ListItem replacement) {
            if (old.getSubtitle() == null || replacement.getSubtitle() == null) {
                return false;
            }

            // This point is reached only with non-null subtitles, and both rows must then hold a
            // DeviceGroup, since getPairedHostId is called without a null check.
            DeviceGroup oldDeviceGroup = (DeviceGroup) old.getData();
            DeviceGroup replacementDeviceGroup = (DeviceGroup) replacement.getData();

            return (oldDeviceGroup.getPairedHostId().contentEquals(replacementDeviceGroup.getPairedHostId())
                    && old.getCount() == replacement.getCount());
        }
    }
}
