/*
 * Adapts ListItem rows that each wrap a DeviceGroup into speaker rows with checkboxes. The one
 * supported item type inflates a checkbox layout whose holder reports toggles to the supplied
 * ItemCheckListener. The diff callback identifies rows by the group's paired host id plus several
 * display fields. It compares contents over a wider set of fields, so DiffUtil rebinds rows whose
 * state, icon, mute flag or subtitle changed.
 */
package app.listitems;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DiffUtil;

import app.garrabex.listitems.SelectableItemHolder;

import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

public class SpeakerItemAdapter extends ItemAdapter {

    private final ItemCheckListener listener;

    public SpeakerItemAdapter(ItemCheckListener listener) {
        super(new SpeakerDiffCallback());
        this.listener = listener;
    }

    @Override
    protected ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent, ItemType type) {
        switch (type) {
            case LIST_ITEM_SPEAKER_ICON_TEXT_CHECKBOX:
                View view = inflater.inflate(ResourceIdsSetOne.list_item_speaker_subtitle_checkbox, parent, false);
                return new SelectableItemHolder(view, listener);
            // Any other item type throws, so this adapter must only receive rows of the checkbox
            // speaker type.
            default:
                throw new IllegalArgumentException("Unsupported type received!");
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the slot rather than the speaker when rows
        // move.
        return position;
    }

    static class SpeakerDiffCallback extends DiffUtil.ItemCallback {

        @Override
        public boolean areContentsTheSame(Object oldItem, Object newItem) {
            ListItem old = (ListItem) oldItem;
            ListItem replacement = (ListItem) newItem;

            return isSameSpeakerContents(old, replacement);
        }

        @Override
        public boolean areItemsTheSame(Object oldItem, Object newItem) {
            ListItem old = (ListItem) oldItem;
            ListItem replacement = (ListItem) newItem;

            return isSameSpeakerItem(old, replacement);
        }

        public boolean isSameSpeakerItem(ListItem old, ListItem replacement) {
            // Rows without attached data never count as the same item, so DiffUtil handles them as
            // one removal plus one insertion.
            if (old.getData() == null || replacement.getData() == null) {
                return false;
            }

            DeviceGroup oldDeviceGroup = (DeviceGroup) old.getData();
            DeviceGroup replacementDeviceGroup = (DeviceGroup) replacement.getData();

            // Besides the paired host id, active, editable, zone, source and title must match;
            // titles compare as plain text, so spans are ignored.
            return (oldDeviceGroup.getPairedHostId().contentEquals(replacementDeviceGroup.getPairedHostId())
                    && old.getActive() == replacement.getActive() && old.getEditable() == replacement.getEditable() && old.getZone().equals(replacement.getZone())
                    && old.getSource() == replacement.getSource() && old.getTitle().toString().equals(replacement.getTitle().toString()));
        }

        public boolean isSameSpeakerContents(ListItem old, ListItem replacement) {
            // Contents match only when both subtitles are non-null and equal and every listed
            // field agrees. Icons compare by reference, and a null subtitle on either side forces
            // a rebind.
            return (old.getSubtitle() != null && replacement.getSubtitle() != null && old.getSubtitle().contentEquals(replacement.getSubtitle())
                    && old.getActive() == replacement.getActive() && old.getState() == replacement.getState() && old.getIcon() == replacement.getIcon()
                    && old.getMuted() == replacement.getMuted() && old.getEditable() == replacement.getEditable() && old.getZone().equals(replacement.getZone())
                    && old.getSource() == replacement.getSource() && old.getTitle().toString().equals(replacement.getTitle().toString()));
        }
    }
}
