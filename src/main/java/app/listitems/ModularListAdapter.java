/*
 * Binds a list of ListItem rows to an Android list view, inflating one of many row layouts chosen
 * by each item's type and filling only the views that layout has. getView inflates a row and
 * caches its child views in a ViewHolder tag on first use; on every call it checks the item
 * against the holder with validateViews, then binds text, icons, checkboxes, connection state,
 * volume controls and zone switches. Checkbox taps on speaker rows go through onItemChecked, which
 * keeps the selectedItems list and notifies the RefreshCallback. Volume seek bars report through
 * VolumeSeekListener, which throttles changes and shares an adapter-wide seeking flag. Zone menu
 * and switch events go to the StateListener, and context menu buttons open a PopupMenu built from
 * a menu resource carried by the item.
 */
package app.listitems;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexSeekBar;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;

import app.ui.PlaybackIndicatorHolder;

import callback.AdapterListener;
import playback.callback.ItemCallback;
import playback.callback.RefreshCallback;
import playback.callback.SelectionFilter;
import playback.callback.StateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows come from the list the caller passed in, which this adapter reads and, through
 * replaceItems, refills in place. Most binding steps are guarded by a null check on the holder
 * field they use, so a layout type that lacks a view skips that step.
 */
public class ModularListAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final List<ListItem> items;
    private final List<ListItem> selectedItems;
    private final ItemCallback volumeController;
    private final SelectionFilter zoneCallback;
    private final boolean showDividers;
    private final int iconTint;
    /**
     * True from the first touch on any row's volume seek bar until that touch ends; one flag is
     * shared by all rows, and VolumeSeekListener only reports progress changes while it is set.
     */
    private boolean seeking;
    private final RefreshCallback selectionListener;
    private final StateListener zoneActions;
    private final boolean defaultFlag;

    private PopupMenu popupMenu;

    /**
     * @param context         context used for resources and inflation
     * @param items           initial items to display
     * @param zoneCallback    callback deciding whether the playback indicator of an item is shown and animated
     * @param volumeController callback notified of volume changes
     * @param listener        not used by this adapter
     * @param showDividers    show dividers between elements
     * @param selectionListener observer notified when the selection changes
     * @param zoneActions observer receiving zone menu and switch events
     */

    public ModularListAdapter(final Context context, final List<ListItem> items, final SelectionFilter zoneCallback,
                              final ItemCallback volumeController, AdapterListener listener,
                              boolean showDividers, RefreshCallback selectionListener, StateListener zoneActions) {
        defaultFlag = false;
        // A null list is rejected at once because getCount, getItem and replaceItems all use it
        // without further checks.
        if (null == items) {
            throw new IllegalArgumentException("List of items can't be null, should at least be an"
                    + "empty list");
        }

        this.context = context;
        this.iconTint = ContextCompat.getColor(context, StringIds.iconTint);
        this.zoneCallback = zoneCallback;
        this.volumeController = volumeController;
        this.selectionListener = selectionListener;
        this.zoneActions = zoneActions;
        this.showDividers = showDividers;
        // The list is kept by reference, so changes made through replaceItems also reach the
        // caller's list, and changes the caller makes show up on the next bind.
        this.items = items;
        this.selectedItems = new ArrayList<>();
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public ListItem getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType().ordinal();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ListItem item = getItem(position);
        ViewHolder vh = null;
        View view = convertView;

        // The layout, the holder lookups, the tints derived from the item and the listeners
        // attached in the cases below are set only when a row is inflated; a recycled row keeps
        // them from the item it was first built for, while the code after this if-else runs on
        // every bind.
        if (null == convertView) {
            ItemType type = item.getType();
            int id = item.getLevel();
            LayoutInflater layoutInflater = inflater;
            // When getLevel() is not -1 its value is used as a theme resource: the row is inflated
            // through a ContextThemeWrapper so the layout's attributes resolve against that theme.
            // With -1 the adapter's own inflater is used.
            if (id != -1) {
                Context contextWrapper = new ContextThemeWrapper(inflater.getContext(), id);
                layoutInflater = (LayoutInflater)contextWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            switch (type) {
                case CRITICAL_LISTENING_ZONE_SEPARATOR:
                    view = layoutInflater.inflate(ResourceIdsSetOne.criticalListeningZoneSeparator, parent, false);
                    vh = new ViewHolder();
                    break;
                case LIST_ITEM_SEPARATOR:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemSeparator, parent, false);
                    vh = new ViewHolder();
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.separatorTitle);
                    vh.separatorView = view.findViewById(ViewIds.separator);
                    if(item.getZone() == Zone.DEFAULT_ZONE) {
                        vh.separatorView.setBackground(ContextCompat.getDrawable(context,StringIds.defaultZoneSeparator));
                    } else {
                        vh.separatorView.setBackground(ContextCompat.getDrawable(context,StringIds.zoneSeparator));
                    }
                    break;
                case LIST_ITEM_TEXT_ICON_SEPARATOR:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemTextIconSeparator, parent, false);
                    vh = new ViewHolder();
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.iconImageView = (ImageView) view.findViewById(ViewIds.icon);
                    vh.separatorView = view.findViewById(ViewIds.separator);
                    vh.infoButton = (ImageButton) view.findViewById(ViewIds.infoButton);
                    vh.contextButton = (ImageButton) view.findViewById(ViewIds.contextButton);
                    // The zone row's context button only calls onReset on the StateListener; the
                    // clicked view is not passed on.
                    vh.contextButton.setOnClickListener(v -> onZoneActionClick(v));
                    vh.rowContainer = (ConstraintLayout) view.findViewById(ViewIds.rowContainer);
                    vh.switchControl = (Switch) view.findViewById(ViewIds.zoneSwitch);
                    if(item.getZone() == Zone.DEFAULT_ZONE) {
                        vh.separatorView.setBackground(ContextCompat.getDrawable(context,StringIds.defaultZoneSeparator));
                    } else {
                        vh.separatorView.setBackground(ContextCompat.getDrawable(context,StringIds.zoneSeparator));
                    }
                    // The row background is the primary zone color for the default zone and the
                    // secondary zone color for any other zone.
                    vh.rowContainer.setBackgroundColor(ContextCompat.getColor(context, (item.getZone().equals(Zone.DEFAULT_ZONE) ? StringIds.zoneColorPrimary : StringIds.zoneColorSecondary)));
                    break;
                case LIST_ITEM_ICON_TEXT:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemIconText, parent, false);
                    vh = new ViewHolder();
                    vh.iconImageView = (ImageView) view.findViewById(ViewIds.icon);
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.collapsibleSection = new PlaybackIndicatorHolder(view);
                    break;
                case LIST_ITEM_ICON_TEXT_SUBTEXT:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemIconTextSubtext, parent, false);
                    vh = new ViewHolder();
                    vh.iconImageView = (ImageView) view.findViewById(ViewIds.icon);
                    vh.iconTextView = (TextView) view.findViewById(ViewIds.iconText);
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.subTitleTextView = (TextView) view.findViewById(ViewIds.subtitle);
                    vh.collapsibleSection = new PlaybackIndicatorHolder(view);
                    break;
                case LIST_ITEM_CONNECTING_STATE_TEXT:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemConnectingStateText, parent, false);
                    vh = new ViewHolder();
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.connectingCheckBox = (CheckBox) view.findViewById(ViewIds.connectingCheckBox);
                    vh.connectingIcon = (ImageView) view.findViewById(ViewIds.connectingIcon);
                    vh.connectingProgress = (ProgressBar) view.findViewById(ViewIds.progress);
                    break;
                case LIST_ITEM_TEXT_RADIO_BUTTON:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemTextRadioButton, parent, false);
                    vh = new ViewHolder();
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.radioButton = (RadioButton) view.findViewById(ViewIds.radioButton);
                    break;
                case LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemIconTextSubtextCheckbox, parent, false);
                    vh = new ViewHolder();
                    vh.iconImageView = (ImageView) view.findViewById(ViewIds.icon);
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.subTitleTextView = (TextView) view.findViewById(ViewIds.subtitle);
                    vh.checkBox = (CheckBox) view.findViewById(ViewIds.checkBox);
                    break;
                case LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESS:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemIconTextSubtextProgress, parent, false);
                    vh = new ViewHolder();
                    vh.iconImageView = (ImageView) view.findViewById(ViewIds.icon);
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.subTitleTextView = (TextView) view.findViewById(ViewIds.subtitle);
                    vh.progressBar = (ProgressBar) view.findViewById(ViewIds.progress);
                    // The priority value is treated as a color: -666 keeps the layout's own
                    // indeterminate tint, and any other value becomes a single-color tint list.
                    int tint = item.getPriority();
                    if (tint != -666) {
                        ColorStateList stateList = ColorStateList.valueOf(tint);
                        vh.progressBar.setIndeterminateTintList(stateList);
                    }
                    break;
                case LIST_ITEM_PLAYBACK_ICON_TEXT_SUBTEXT_CHECKBOX:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemPlaybackIconTextSubtextCheckbox, parent, false);
                    vh = new ViewHolder();
                    vh.colorIcon = (ImageView) view.findViewById(ViewIds.playbackIcon);
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.subTitleTextView = (TextView) view.findViewById(ViewIds.subtitle);
                    vh.checkBox = (CheckBox) view.findViewById(ViewIds.checkBox);
                    vh.collapsibleSection = new PlaybackIndicatorHolder(view);
                    // The marker value is used as a color filter on the playback icon; -666 leaves
                    // the icon unfiltered.
                    int filter = item.getMarker();
                    if (filter != -666) {
                        vh.colorIcon.setColorFilter(filter);
                    }
                    break;
                case LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemTextSubtextContextMenu,parent,false);
                    vh = new ViewHolder();
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.subTitleTextView = (TextView) view.findViewById(ViewIds.subtitle);
                    vh.contextMenuButton = (ImageButton) view.findViewById(ViewIds.contextMenu);
                    int selectedColor = item.getChannel();
                    int disabledColor = item.getStep();

                    // Tinting needs both colors; if either is -666 the button drawable stays as
                    // inflated.
                    if (selectedColor != -666 && disabledColor != -666) {
                        Drawable buttonDrawable = vh.contextMenuButton.getDrawable();
                        // ColorStateList picks the first entry whose states match, so pressed must
                        // come before focused and the empty state set, which matches anything,
                        // must be last. A pressed button gets the step color, while a focused or
                        // idle one gets the channel color.
                        int states[][] = new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_focused},
                                new int[]{},
                        };
                        int colors[] = new int[]{
                                disabledColor,
                                selectedColor,
                                selectedColor,
                        };
                        buttonDrawable = SpeakerViewUtils.tintDrawableWithColors(buttonDrawable,
                                new ColorStateList(states, colors));

                        vh.contextMenuButton.setImageDrawable(buttonDrawable);
                    }
                    break;
                case LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemTextVolumeContextMenu, parent, false);
                    vh = new ViewHolder();
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.contextMenuButton = (ImageButton) view.findViewById(ViewIds.contextMenu);
                    selectedColor = item.getChannel();
                    disabledColor = item.getStep();

                    if (selectedColor != -666 && disabledColor != -666) {
                        Drawable buttonDrawable = vh.contextMenuButton.getDrawable();
                        int states[][] = new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_focused},
                                new int[]{},
                        };
                        int colors[] = new int[]{
                                disabledColor,
                                selectedColor,
                                selectedColor,
                        };
                        buttonDrawable = SpeakerViewUtils.tintDrawableWithColors(buttonDrawable,
                                new ColorStateList(states, colors));

                        vh.contextMenuButton.setImageDrawable(buttonDrawable);
                    }
                    vh.volumeSeekBar = (SeekBar) view.findViewById(ViewIds.volumeSeekBar);

                    // The unit value is reused as the seek bar tint color, with -666 leaving the
                    // default look.
                    tint = item.getUnit();
                    if (tint != -666) {
                        SpeakerViewUtils.tintSeekBar(vh.volumeSeekBar, tint);
                    }
                    vh.volumeIcon = (ImageView) view.findViewById(ViewIds.volumeIcon);
                    break;
                case LIST_ITEM_TEXT_VOLUME_BUTTON_CONTEXT_MENU:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemTextVolumeButtonContextMenu, parent, false);
                    vh = new ViewHolder();
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.contextMenuButton = (ImageButton) view.findViewById(ViewIds.contextMenu);
                    selectedColor = item.getChannel();
                    disabledColor = item.getStep();

                    if (selectedColor != -666 && disabledColor != -666) {
                        Drawable buttonDrawable = vh.contextMenuButton.getDrawable();
                        int states[][] = new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_focused},
                                new int[]{},
                        };
                        int colors[] = new int[]{
                                disabledColor,
                                selectedColor,
                                selectedColor,
                        };
                        buttonDrawable = SpeakerViewUtils.tintDrawableWithColors(buttonDrawable,
                                new ColorStateList(states, colors));

                        vh.contextMenuButton.setImageDrawable(buttonDrawable);
                    }
                    vh.primaryMuteButton = (ImageButton) view.findViewById(ViewIds.primaryMuteButton);
                    vh.secondaryMuteButton = (ImageButton) view.findViewById(ViewIds.secondaryMuteButton);

                    // Both mute buttons always get a background tint: the item's unit color, or
                    // the iconTint color resource when the unit is -666.
                    tint = item.getUnit();
                    if (tint != -666) {
                        ColorStateList stateList = ColorStateList.valueOf(tint);
                        ViewCompat.setBackgroundTintList(vh.primaryMuteButton, stateList);
                        ViewCompat.setBackgroundTintList(vh.secondaryMuteButton, stateList);
                    } else {
                        ColorStateList stateList = ColorStateList.valueOf(ContextCompat.getColor(context, StringIds.iconTint));
                        ViewCompat.setBackgroundTintList(vh.primaryMuteButton, stateList);
                        ViewCompat.setBackgroundTintList(vh.secondaryMuteButton, stateList);
                    }
                    vh.volumeIcon = (ImageView) view.findViewById(ViewIds.volumeIcon);
                    break;
                case LIST_ITEM_TEXT_BLOCK:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemTextBlock, parent, false);
                    vh = new ViewHolder();
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    break;
                case LIST_ITEM_SPEAKER_ICON_TEXT_CHECKBOX:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemSpeakerIconTextCheckbox, parent, false);
                    vh = new ViewHolder();
                    vh.iconImageView = (ImageView) view.findViewById(ViewIds.icon);
                    vh.iconTextView = (TextView) view.findViewById(ViewIds.iconText);
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    vh.subTitleTextView = (TextView) view.findViewById(ViewIds.subtitle);
                    vh.collapsibleSection = new PlaybackIndicatorHolder(view);
                    vh.checkBox = (CheckBox) view.findViewById(ViewIds.speakerCheckBox);
                    vh.rowContainer = (RelativeLayout) view.findViewById(ViewIds.rowContainer);
                    vh.radioButton = (RadioButton) view.findViewById(ViewIds.speakerRadioButton);
                    // A final copy of the holder is captured by both listeners; they are attached
                    // once per inflated row, so onItemChecked reads the position from the checkbox
                    // tag rather than from this call.
                    final ViewHolder holder = vh;
                    vh.checkBox.setOnCheckedChangeListener((buttonView, isChecked) ->
                            onItemChecked(holder, buttonView, isChecked));

                    vh.radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only a press by the user is forwarded as a click on the row
                            // container; setChecked calls made while binding leave isPressed false
                            // and trigger nothing.
                            if(buttonView.isPressed() && (holder.rowContainer != null))
                                holder.rowContainer.performClick();
                        }
                    });
                    break;
                case LIST_ITEM_SPEAKER_ICON_TEXT_ICON:
                    view = layoutInflater.inflate(ResourceIdsSetOne.listItemSpeakerIconTextIcon, parent, false);
                    vh = new ViewHolder();
                    vh.rowContainer = view.findViewById(ViewIds.rowContainer);
                    vh.iconImageView = (ImageView) view.findViewById(ViewIds.icon);
                    vh.secondaryIconImageView = (ImageView) view.findViewById(ViewIds.secondaryIcon);
                    vh.titleTextView = (TextView) view.findViewById(ViewIds.title);
                    break;
            }

            //show dividers between elements
            if ((null != vh) && (!item.getType().equals(ItemType.LIST_ITEM_TEXT_ICON_SEPARATOR)) &&
                    (!item.getType().equals(ItemType.LIST_ITEM_SEPARATOR)) &&
                    (showDividers)) {
                view.setBackground(ContextCompat.getDrawable(layoutInflater.getContext(), ResourceIds.listItemBackground));
            }
            // The holder is stored as the view's tag so the else branch can get it back when the
            // list view recycles this row.
            view.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        // Checking first means an item carrying an icon, text, menu, volume or connection state
        // that its layout can't show fails with IllegalStateException instead of being silently
        // dropped.
        validateViews(item, vh);

        if (null != vh.iconImageView) {
            Drawable d = item.getIcon();
            vh.iconImageView.setImageDrawable(d);
        }

        if (null != vh.secondaryIconImageView) {
            Drawable d = item.getSecondaryIcon();
            final View v = view;
            vh.secondaryIconImageView.setImageDrawable(d);
            // A tap on the secondary icon is passed on as performClick on the whole row view; the
            // listener is replaced on each bind so it refers to the row as it is now.
            vh.secondaryIconImageView.setOnClickListener(view1 -> clickView(v, view1));
        }

        if (null != vh.iconTextView) {
            String text = item.getLabel();
            vh.iconTextView.setText(text);
        }

        if(null != vh.infoButton) {
            Drawable d = item.getOverlayIcon();
            vh.infoButton.setImageDrawable(d);
        }

        CharSequence s = item.getTitle();
        // A null title leaves the previous text in place, which on a recycled row is the title of
        // the item shown there before.
        if (null != s && null != vh.titleTextView) {
            vh.titleTextView.setText(s);
        }

        if (null != vh.subTitleTextView) {
            // The subtitle's original colors are captured once per holder, before any item color
            // is applied to it.
            if(null == vh.defaultTextColors) {
                vh.defaultTextColors = vh.subTitleTextView.getTextColors();
            }
            int visibility;
            CharSequence subtitle = item.getSubtitle();
            if(null != subtitle) {
                visibility = View.VISIBLE;
                // For interactive items getMode() is used as the subtitle color, but
                // applyTextColors runs at the end of this method and sets the subtitle color again
                // on every bind.
                if(item.getInteractive()) {
                    vh.subTitleTextView.setTextColor(item.getMode());
                }
                vh.subTitleTextView.setText(subtitle);
            } else {
                visibility = View.GONE;
            }
            // Visibility is only changed for enabled items, so a disabled item's subtitle keeps
            // whatever visibility the row had before, even when the subtitle is null.
            if(item.getEnabled()) {
                vh.subTitleTextView.setVisibility(visibility);
            }
        }

        if(null != vh.infoButton) {
            vh.infoButton.setVisibility(View.VISIBLE);
        }

        // getSortOrder() holds the menu resource for the row's popup; with -1 there is no menu and
        // no click listener is installed here.
        if ((item.getSortOrder() != -1) && (null != vh.contextMenuButton)) {
            vh.contextMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    forwardMenuClick(ModularListAdapter.this, view, item, position);
                }
            });
        }

        if (null != vh.collapsibleSection) {
            // While the playback indicator is shown the checkbox is hidden. The checkbox is shown
            // again when the indicator is hidden, except on speaker rows, whose checkbox is set
            // below.
            if (zoneCallback.accept(item,position)) {
                vh.collapsibleSection.setVisibility(View.VISIBLE);
                if (null!=vh.checkBox) {
                    vh.checkBox.setVisibility(View.GONE);
                }
                // isActive() decides whether the visible indicator animates; stopping explicitly
                // keeps a recycled row from continuing an animation started for another item.
                if (zoneCallback.isActive()) {
                    vh.collapsibleSection.startAnimations();
                } else {
                    vh.collapsibleSection.stopAnimations();
                }
            } else {
                vh.collapsibleSection.setVisibility(View.GONE);
                if (null!=vh.checkBox && item.getType() != ItemType.LIST_ITEM_SPEAKER_ICON_TEXT_CHECKBOX) {
                    vh.checkBox.setVisibility(View.VISIBLE);
                }
            }
        }

        ListItem.ConnectionState ccistate = item.getState();

        // NONE, LINKED_DEVICE and IN_USE show the checkbox (unchecked only for NONE),
        // PRIMARY_DEVICE shows only the icon and PROGRESS only the spinner; INVALID leaves the
        // three views as they were.
        if (ccistate != ListItem.ConnectionState.INVALID && vh.connectingCheckBox != null && vh.connectingIcon != null && vh.connectingProgress != null) {
            switch (ccistate) {
                case NONE: {
                    vh.connectingCheckBox.setVisibility(View.VISIBLE);
                    vh.connectingCheckBox.setChecked(false);
                    vh.connectingIcon.setVisibility(View.INVISIBLE);
                    vh.connectingProgress.setVisibility(View.INVISIBLE);
                }
                break;
                case PRIMARY_DEVICE: {
                    vh.connectingCheckBox.setVisibility(View.INVISIBLE);
                    vh.connectingIcon.setVisibility(View.VISIBLE);
                    vh.connectingProgress.setVisibility(View.INVISIBLE);
                }
                break;
                case LINKED_DEVICE: {
                    vh.connectingCheckBox.setVisibility(View.VISIBLE);
                    vh.connectingCheckBox.setChecked(true);
                    vh.connectingIcon.setVisibility(View.INVISIBLE);
                    vh.connectingProgress.setVisibility(View.INVISIBLE);
                }
                break;
                case PROGRESS: {
                    vh.connectingCheckBox.setVisibility(View.INVISIBLE);
                    vh.connectingIcon.setVisibility(View.INVISIBLE);
                    vh.connectingProgress.setVisibility(View.VISIBLE);
                }
                break;

                case IN_USE: {
                    vh.connectingCheckBox.setVisibility(View.VISIBLE);
                    vh.connectingCheckBox.setChecked(true);
                    vh.connectingIcon.setVisibility(View.INVISIBLE);
                    vh.connectingProgress.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }

        if (null != vh.volumeIcon && null != vh.volumeSeekBar) {
            int count = item.getCount();
            int volume = item.getVolume();
            // When getCount() equals 0xff the icon shows image level 1, the seek bar is disabled
            // and the bar shows getVolume() instead; any other count is shown as is with level 0.
            // For example count 0xff with volume 40 gives a disabled bar at 40, while count 25
            // gives an enabled bar at 25.
            if (count == 0xff) {
                vh.volumeIcon.setImageLevel(1);
                vh.volumeSeekBar.setEnabled(false);
                count = volume;
            } else {
                vh.volumeIcon.setImageLevel(0);
                vh.volumeSeekBar.setEnabled(true);
            }
            vh.volumeSeekBar.setProgress(count);

            // Volume listeners are attached only when GarraBex is enabled, and they are replaced on
            // every bind so they always refer to the current item's device.
            if (!ApplicationSingleton.isGarraBexDisabled()) {
                // The cast assumes the item's data is a DeviceGroup; validateViews enforces that
                // only for the LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU type.
                final DeviceGroup p = (DeviceGroup) item.getData();
                final ItemCallback c = volumeController;

                // A new listener is built on each bind so it targets the current item's device;
                // getVisible() decides whether its drags are reported while the touch is in
                // progress.
                vh.volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener(c, p, item.getVisible()));
                vh.volumeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (c != null) {
                            // A tap sends 0xff unless the callback already reports 0xff for this
                            // device, in which case it sends the device's getItemPosition value
                            // instead, so successive taps alternate between the two.
                            int data = 0xff; //mute
                            boolean mute = (c.getItemType(p) == 0xff);
                            if (mute)
                                data = c.getItemPosition(p); //un-mute
                            c.onItemChanged(p, data);
                        }
                    }
                });
            }
        }

        // Only the mute-button layout has both mute buttons, and it has no seek bar, so the block
        // above never ran for it and the volume icon listener set here is the only one on that
        // row.
        if (null != vh.volumeIcon && null != vh.primaryMuteButton && null != vh.secondaryMuteButton) {
            if (!ApplicationSingleton.isGarraBexDisabled()) {
                final DeviceGroup p = (DeviceGroup) item.getData();
                final ItemCallback callback = volumeController;

                vh.primaryMuteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            // Each control sends a fixed value to the volume callback: 241 for the
                            // primary mute button, 242 for the secondary one and 243 for the
                            // volume icon.
                            getVolumeController(ModularListAdapter.this).onItemChanged(p, 241);
                        }
                    }
                });

                vh.secondaryMuteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (callback != null) {
                            getVolumeController(ModularListAdapter.this).onItemChanged(p, 242);
                        }
                    }
                });

                vh.volumeIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (callback != null) {
                            getVolumeController(ModularListAdapter.this).onItemChanged(p, 243);
                        }
                    }
                });
            }
        }

        // The radio button is made non-clickable so its checked state comes only from getActive();
        // getOffset() gives the tint color, with -666 keeping the default.
        if ((null != vh.radioButton) && (item.getType().equals(ItemType.LIST_ITEM_TEXT_RADIO_BUTTON))) {
            vh.radioButton.setClickable(false);
            vh.radioButton.setChecked(item.getActive());

            final int color = item.getOffset();
            if (color != -666) {
                tintButton(vh.radioButton, color);
            }
        }

        if (null != vh.checkBox) {
            ItemType type = item.getType();
            // On speaker rows in the default zone the checkbox is shown only when getPadding() is
            // above 1, otherwise it keeps the visibility left by the playback indicator step; in
            // any other zone the checkbox gives way to a clickable radio button and both texts
            // take the critical zone text color.
            if(type == ItemType.LIST_ITEM_SPEAKER_ICON_TEXT_CHECKBOX) {
                if(item.getZone() == Zone.DEFAULT_ZONE) {
                    int level = item.getPadding();
                    if(level > 1) {
                        vh.checkBox.setVisibility(View.VISIBLE);
                    }
                } else {
                    vh.checkBox.setVisibility(View.GONE);
                    vh.radioButton.setVisibility(View.VISIBLE);
                    vh.radioButton.setClickable(true);
                    vh.titleTextView.setTextColor(ContextCompat.getColor(context,StringIds.criticalZoneText));
                    vh.iconTextView.setTextColor(ContextCompat.getColor(context,StringIds.criticalZoneText));
                }
            }
            vh.checkBox.setClickable(true);
            // The tag must be set before setChecked: setChecked calls the change listener when the
            // state changes, and on speaker rows that listener reads the position from this tag.
            vh.checkBox.setTag(Integer.valueOf(position));
            vh.checkBox.setChecked(item.getActive());

            // getPriority() is reused as the checkbox tint color; -666 leaves the checkbox
            // untinted.
            final int color = item.getPriority();
            if (color != -666) {
                tintButton(vh.checkBox, color);
            }
        }

        // Only the zone separator layout sets a context button, and its holder also has the switch
        // and info button used here. In the default zone the switch is shown unchecked with the
        // info button; in other zones the switch is checked, the context button shown and the info
        // button hidden.
        if(null != vh.contextButton) {
            if(item.getZone() == Zone.DEFAULT_ZONE) {
                vh.contextButton.setVisibility(View.GONE);
                vh.switchControl.setVisibility(View.VISIBLE);
                vh.switchControl.setChecked(false);
                vh.infoButton.setVisibility(View.VISIBLE);
                if(null != vh.radioButton)
                    vh.radioButton.setVisibility(View.GONE);
                vh.titleTextView.setTextColor(ContextCompat.getColor(context, StringIds.defaultZoneTitle));
            } else {
                vh.contextButton.setVisibility(View.VISIBLE);
                vh.switchControl.setVisibility(View.VISIBLE);
                vh.switchControl.setChecked(true);
                vh.infoButton.setVisibility(View.GONE);
                if (null != vh.radioButton) {
                    vh.checkBox.setVisibility(View.GONE);
                    vh.collapsibleSection.setVisibility(View.GONE);
                    vh.radioButton.setVisibility(View.VISIBLE);
                }
                vh.titleTextView.setTextColor(ContextCompat.getColor(context, StringIds.zoneColorPrimary));
                if(null != vh.rowContainer) {
                    int color = ContextCompat.getColor(context, StringIds.zoneColorSecondary);
                    vh.contextButton.setBackgroundColor(color);
                }
            }
            // The switch listener is attached after setChecked, so a row's first bind reports
            // nothing; on a recycled row the listener from the earlier bind is still attached, so
            // a changed checked state is reported through onSwitchChecked.
            vh.switchControl.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onSwitchChecked(buttonView,isChecked));
        }

        // Alpha and text colors are applied last on every bind, so they override colors set above
        // and reset whatever a recycled row carried.
        boolean criticalZone = (item.getZone() != null) && (item.getZone().equals(Zone.CRITICAL_LISTENING_ZONE));
        setItemsAlpha(vh, item.getSelected());
        applyTextColors(vh,item.getHidden(),item.getInteractive(),item.getDelay(),criticalZone);

        return view;
    }

    /**
     * Sets a single-color tint on the button graphic through CompoundButtonCompat, which also
     * applies on platform versions without CompoundButton's own tint setter.
     */
    private void tintButton(final CompoundButton button, final int color) {

        CompoundButtonCompat.setButtonTintList(button, ColorStateList.valueOf(color));
    }

    private void onZoneActionClick(View view) {
        zoneActions.onReset();
    }

    /**
     * Caches the child views of one inflated row; a field stays null when the row's layout type
     * doesn't set it, and that null tells getView and validateViews which steps apply.
     */
    private static class ViewHolder {
        TextView titleTextView;
        TextView subTitleTextView;
        TextView iconTextView;
        ImageView iconImageView;
        ImageView secondaryIconImageView;
        CheckBox checkBox;
        CheckBox connectingCheckBox;
        ImageView connectingIcon;
        ProgressBar connectingProgress;
        ImageView colorIcon;
        RadioButton radioButton;
        ImageButton contextMenuButton;
        View separatorView;
        PlaybackIndicatorHolder collapsibleSection;
        ImageButton infoButton;
        ImageButton contextButton;
        View rowContainer;
        Switch switchControl;

        ImageView volumeIcon;
        SeekBar volumeSeekBar;
        ProgressBar progressBar;
        ImageButton primaryMuteButton;
        ImageButton secondaryMuteButton;
        ColorStateList defaultTextColors;
    }

    private void onItemChecked(ViewHolder vh, CompoundButton button, boolean isChecked) {
        // The position comes from the checkbox tag written during the latest bind, so a recycled
        // checkbox updates the item it shows now.
        int position = (Integer) button.getTag();
        ListItem item = items.get(position);
        DeviceGroup deviceNew;
        DeviceGroup deviceExisting;

        // Non-editable hidden items can't be selected: a toast shows the redirected-status message
        // when the subtitle matches that status, nothing when it matches the silent status, and
        // the subtitle itself otherwise; then the box is unchecked, which calls back into this
        // method and takes the same early return. The subtitle must not be null here because
        // toString() is called on it.
        if(!item.getEditable() && item.getHidden()) {
            if(item.getSubtitle().toString().equalsIgnoreCase(context.getString(StringResourceIds.redirectedStatus))) {
                Toast.makeText(context, context.getString(StringResourceIds.redirectedStatusMessage), Toast.LENGTH_SHORT).show();
            } else if(!item.getSubtitle().toString().equalsIgnoreCase(context.getString(StringResourceIds.silentStatus))) {
                Toast.makeText(context, item.getSubtitle(), Toast.LENGTH_SHORT).show();
            }
            vh.checkBox.setChecked(false);
            return;
        }
        // The item's active flag follows the box before the selection list is updated.
        item.setActive(isChecked);
        if (!isChecked) {
            // Two items count as the same selection when both their subtitles (the speaker names)
            // and their paired host ids match; the data of both must be a DeviceGroup, and a null
            // device on either side never matches.
            for (ListItem selectedItem : selectedItems) {
                if (selectedItem.getSubtitle().equals(item.getSubtitle())) {
                    deviceExisting = (DeviceGroup)selectedItem.getData();
                    deviceNew = (DeviceGroup)item.getData();

                    if((null != deviceExisting) && (null != deviceNew)) {
                        if (deviceExisting.getPairedHostId().equals(deviceNew.getPairedHostId())) {
                            // The loop breaks right after remove, because continuing a for-each
                            // loop over a list that was just changed can throw
                            // ConcurrentModificationException.
                            selectedItems.remove(selectedItem);
                            break;
                        }
                    }
                }
            }
        } else {

            // An item that is already selected under the same subtitle and paired host id is not
            // added again, and no retry is reported.
            for (ListItem selectedItem : selectedItems) {
                if (selectedItem.getSubtitle().equals(item.getSubtitle())) {
                    deviceExisting = (DeviceGroup)selectedItem.getData();
                    deviceNew = (DeviceGroup)item.getData();

                    if((null != deviceExisting) && (null != deviceNew)) {
                        if (deviceExisting.getPairedHostId().equals(deviceNew.getPairedHostId())) {
                            return;
                        }
                    }
                }
            }

            // contains, which uses equals, keeps the same item from being listed twice.
            if (!selectedItems.contains(item)) {
                selectedItems.add(item);
            }

            // While the selection listener reports loading, the new selection is undone: the item
            // is made inactive, the box unchecked, which re-enters this method with isChecked
            // false, and the item removed from the list.
            if (selectionListener.isLoading()) {
                item.setActive(false);
                button.setChecked(false);
                selectedItems.remove(item);
                return;
            }
        }

        // Reached after any unchecking and after a checking that added or kept the item, but not
        // through the early returns above.
        selectionListener.onRetry();
    }

    /**
     * Only the row view is used; the tapped icon view is ignored.
     */
    private static void clickView(View view, View view1) {
        view.performClick();
    }

    /**
     * Every switch change reports true to the StateListener, whatever isChecked is.
     */
    private void onSwitchChecked(CompoundButton buttonView, boolean isChecked) {
        zoneActions.onStateChanged(true);
    }

    /**
     * Gets list of all currently selected items
     *
     * @return list of currently selected items
     */
    public List<ListItem> getSelectedItems() {
        // The live list is returned, so callers see later changes and any change they make alters
        // the adapter's selection.
        return selectedItems;
    }

    /**
     * Clear selected list items
     */
    public void clearSelection() {
        // Only the selection list is cleared; the items keep their active flags, so their
        // checkboxes stay checked on the next bind.
        selectedItems.clear();
    }

    /**
     * Clears and replaces the list data
     *
     * @param newData the new data to replace the data set
     * @throws IllegalStateException if the base list is null
     */
    public void replaceItems(List<ListItem> newData) {
        if (null == items) {
            throw new IllegalStateException("Requesting to clear and add without any primary data set");
        }
        // The same list object is cleared and refilled, so the caller's original list changes too;
        // no notifyDataSetChanged call is made here, so the list view only redraws once the caller
        // triggers one.
        items.clear();
        items.addAll(newData);
    }

    @Override
    public int getViewTypeCount() {
        return ItemType.values().length;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only editable items are enabled, so the list view does not treat other rows as
        // clickable.
        return items.get(position).getEditable();
    }

    /**
     * These static accessors let the anonymous and inner listener classes reach adapter state
     * through an explicit adapter reference.
     */
    static ItemCallback getVolumeController(ModularListAdapter adapter) { return adapter.volumeController; }

    static boolean isSeeking(ModularListAdapter adapter) { return adapter.seeking; }

    static void setSeeking(ModularListAdapter adapter, boolean seeking) { adapter.seeking = seeking; }

    static void forwardMenuClick(ModularListAdapter adapter, View view, ListItem item, int position) {
        adapter.showPopupMenu(view, item, position);
    }

    /**
     * The item's getSortOrder() value is inflated as the menu resource, anchored to the tapped
     * button; a new PopupMenu is built on each tap and kept in the field.
     */
    private void showPopupMenu(View view, ListItem item, int position) {
        popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(item.getSortOrder());
        popupMenu.show();
    }

    /**
     * Reports volume seek bar moves for one device while the user drags: changes are rate-limited
     * to one immediate report per 300 ms with a delayed report for the latest value, and the final
     * value is reported when the touch ends.
     */
    private class VolumeSeekListener implements SeekBar.OnSeekBarChangeListener {
        final ItemCallback itemCallback;
        final DeviceGroup device;
        final boolean seekEnabled;
        int progress;
        long lastChangeTime;
        /**
         * The no-argument Handler is bound to the looper of the thread that binds the row, so
         * delayed reports run on that thread.
         */
        Handler handler;
        Runnable delayedSeek;

        VolumeSeekListener(ItemCallback callback, DeviceGroup deviceGroup, boolean enabled) {
            itemCallback = callback;
            device = deviceGroup;
            seekEnabled = enabled;
            delayedSeek = new DelayedSeekRunnable();
            handler = new Handler();
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Changes count only while the shared seeking flag is set and the item allowed
            // seeking. The first change just records its time; later ones are sent at once when
            // more than 300 ms passed since the last recorded time, otherwise a report is
            // rescheduled 300 ms out. Example: changes at 1000, 1100 and 1200 ms send nothing at
            // once and leave one report due at 1500 ms; a change at 1450 ms cancels it and, being
            // 450 ms after 1000, is sent directly.
            if (isSeeking(ModularListAdapter.this) && seekEnabled) {
                this.progress = progress;
                long changeTime = System.currentTimeMillis();
                handler.removeCallbacks(delayedSeek);
                if (lastChangeTime == 0) {
                    lastChangeTime = changeTime;
                } else if (changeTime - lastChangeTime > 300) {
                    lastChangeTime = changeTime;
                    if (itemCallback != null) {
                        itemCallback.onItemChanged(device, progress);
                    }
                } else {
                    handler.postDelayed(delayedSeek, 300);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            setSeeking(ModularListAdapter.this, true);
            // The progress at touch start is stored so a delayed report has a value even before
            // any change is recorded.
            progress = seekBar.getProgress();
        }

        @Override
        public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            int position = seekBar.getProgress();
            // Progress from 1 to 3 is snapped to 0 before reporting, so 3 ends at 0 while 4 stays
            // 4; the progress is read again because setProgress may have changed it.
            if (position < 4 && position > 0) {
                seekBar.setProgress(0);
            }
            position = seekBar.getProgress();
            if (itemCallback != null) {
                itemCallback.onItemChanged(device, position);
            }
            setSeeking(ModularListAdapter.this, false);

            // resetTouchState exists only on the custom seek bar subclass; for any other SeekBar
            // the cast throws and the exception is ignored.
            try {
                ((GarraBexSeekBar) seekBar).resetTouchState();
            } catch (Exception e) {
            }
        }

        private class DelayedSeekRunnable implements Runnable {
            @Override
            public void run() {
                // The runnable reads progress when it runs, so it sends the latest value stored by
                // onProgressChanged, not the one at posting time.
                ItemCallback itemCallback = VolumeSeekListener.this.itemCallback;
                if (itemCallback != null) {
                    itemCallback.onItemChanged(device, progress);
                }
            }
        }
    }

    /**
     * When the flag is true, icons, the connection checkbox, radio button and checkbox go to 0.5
     * alpha and the three text views to 0.2; otherwise every present view gets full opacity, which
     * also resets a recycled row.
     */
    private void setItemsAlpha(ViewHolder vh, boolean toggleAlpha) {
        boolean isIcon = null != vh.iconImageView ? true : false;
        boolean isIconText = null != vh.iconTextView ? true : false;
        boolean isTitleText = null != vh.titleTextView ? true : false;
        boolean isSubTitleText = null != vh.subTitleTextView ? true : false;
        boolean isConnectingStateCheckBox = null != vh.connectingCheckBox ? true : false;
        boolean isRadioButton = null != vh.radioButton ? true : false;
        boolean isCheckBox = null != vh.checkBox ? true : false;
        float alpha = 0;

        if (toggleAlpha) {
            alpha = .5f;
            if (isIcon)
                vh.iconImageView.setAlpha(alpha);
            if (isIconText)
                vh.iconTextView.setAlpha(0.2f);
            if (isTitleText)
                vh.titleTextView.setAlpha(.2f);
            if (isSubTitleText)
                vh.subTitleTextView.setAlpha(.2f);
            if (isConnectingStateCheckBox)
                vh.connectingCheckBox.setAlpha(alpha);
            if (isRadioButton)
                vh.radioButton.setAlpha(alpha);
            if (isCheckBox)
                vh.checkBox.setAlpha(alpha);
        } else {
            alpha = 1f;
            if (isIcon)
                vh.iconImageView.setAlpha(alpha);
            if (isIconText)
                vh.iconTextView.setAlpha(alpha);
            if (isTitleText)
                vh.titleTextView.setAlpha(alpha);
            if (isSubTitleText)
                vh.subTitleTextView.setAlpha(alpha);
            if (isConnectingStateCheckBox)
                vh.connectingCheckBox.setAlpha(alpha);
            if (isRadioButton)
                vh.radioButton.setAlpha(alpha);
            if (isCheckBox)
                vh.checkBox.setAlpha(alpha);
        }
    }

    /**
     * Called with the item's hidden flag, interactive flag, delay color resource and whether it
     * sits in the critical listening zone. The title color changes only for interactive items:
     * hidden with a resource above 0 uses that resource, else the critical zone gives white, else
     * black. The subtitle gets the critical zone text color in that zone and black elsewhere, on
     * every call.
     */
    private void applyTextColors(final ViewHolder vh, final boolean toggleAlpha,
                                 final boolean interactive, final int color,
                                 final boolean modeFlag) {
        TextView titleView = vh.titleTextView;
        if(null != titleView && interactive) {
            int titleColor;
            if(toggleAlpha && color > 0) {
                titleColor = ContextCompat.getColor(context, color);
            } else if(modeFlag) {
                titleColor = ContextCompat.getColor(context, android.R.color.white);
            } else {
                titleColor = ContextCompat.getColor(context, android.R.color.black);
            }
            titleView.setTextColor(titleColor);
        }

        TextView subTitleView = vh.subTitleTextView;
        if(null != subTitleView) {
            int delayColor;
            if(modeFlag) {
                delayColor = ContextCompat.getColor(context, StringIds.criticalZoneText);
            } else {
                delayColor = ContextCompat.getColor(context, android.R.color.black);
            }
            subTitleView.setTextColor(delayColor);
        }
    }

    /**
     * Each check throws IllegalStateException when the item carries a value its row layout has no
     * view for. Count and volume use -1 as absent, so items of the mute-button layout, which has
     * no seek bar, must have both at -1.
     */
    private void validateViews(ListItem nearbySpeakersListItem, ViewHolder vh) {
        //verify that each view is valid
        if (null != nearbySpeakersListItem.getIcon() && null == vh.iconImageView) {
            throw new IllegalStateException("Image provided without mIconImageView, check for correct usage of ModularLayoutTypeEnum");
        }

        if (null != nearbySpeakersListItem.getSecondaryIcon() && null == vh.secondaryIconImageView) {
            throw new IllegalStateException("Image provided without mSecondaryIconImageView, check for correct usage of ModularLayoutTypeEnum");
        }

        if (null != nearbySpeakersListItem.getLabel() && null == vh.iconTextView) {
            throw new IllegalStateException("Text provided without mIconTextView, check for correct usage of ModularLayoutTypeEnum");
        }

        if (null != nearbySpeakersListItem.getTitle() && null == vh.titleTextView) {
            throw new IllegalStateException("Text provided without mTitleTextView, check for correct usage of ModularLayoutTypeEnum");
        }

        if (null != nearbySpeakersListItem.getSubtitle() && null == vh.subTitleTextView) {
            throw new IllegalStateException("Text provided without mSubTitleTextView1, check for correct usage of LaunchDeviceLayoutTypeEnum");
        }

        if (nearbySpeakersListItem.getSortOrder() != -1 && null == vh.contextMenuButton) {
            throw new IllegalStateException("MenuResId provided without mContextMenu, check for correct usage of LaunchDeviceLayoutTypeEnum");
        }

        if ((nearbySpeakersListItem.getCount() != -1 || nearbySpeakersListItem.getVolume() != -1) && null == vh.volumeSeekBar) {
            throw new IllegalStateException("Volume provided without mVolumeSeekBar, check for correct usage of ModularLayoutTypeEnum");
        }

        if ((nearbySpeakersListItem.getCount() != -1 || nearbySpeakersListItem.getVolume() != -1) && null == vh.volumeIcon) {
            throw new IllegalStateException("Volume provided without mMuteButton, check for correct usage of ModularLayoutTypeEnum");
        }
        // The volume-context-menu type needs DeviceGroup data because getView casts getData() to
        // DeviceGroup for the volume listeners.
        if (nearbySpeakersListItem.getType() == ItemType.LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU && !(nearbySpeakersListItem.getData() instanceof DeviceGroup)) {
            throw new IllegalStateException("GarraBexDevice expected for getMiscData() with ModularLayoutTypeEnum.LIST_ITEM_TEXT_VOLUME_CONTEXT_MENU for volume controls");
        }

        // A connection state other than INVALID needs all three connection views, which only the
        // connecting-state layout sets.
        if (nearbySpeakersListItem.getState() != ListItem.ConnectionState.INVALID && (null == vh.connectingCheckBox || null == vh.connectingProgress || null == vh.connectingIcon)) {
            throw new IllegalStateException("ConnectingIconStateEnum provided without mConnectingStateCheckBox, mConnectingStateProgress, or mConnectingStateCloseIcon; check for correct usage of ModularLayoutTypeEnum");
        }
    }
}
