/*
 * Shows a selectable list of speaker groups and individual speakers, followed by entries for
 * external apps, and turns the user's selection into a zone, a linked set of devices or a line-in
 * stream. The view model's live data delivers the speaker and group lists; when groups arrive,
 * buildListItems runs on a worker thread and its rows are posted back to the main thread into a
 * ModularListAdapter. The fragment is given to that adapter as both its refresh and state
 * callbacks, so onRetry and onStateChanged drive the header and footer panels and the switch
 * between default and critical-listening modes. Local broadcasts trigger refreshes through a
 * receiver registered in onCreate and open other screens. A polling thread started in onResume and
 * interrupted in onPause rechecks the lists every three seconds, and the chosen mode is stored in
 * default shared preferences in onStop and read back in onCreate.
 */
package com.solrovia.garrabex.speaker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.linearlistview.LinearListView;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.BrandConstants;
import com.solrovia.garrabex.DialogHelper;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.MiscIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewAnimUtils;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.Brand;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.SpeakerGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.AudioQuality;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.update.ExpansionFileVerifier;
import com.solrovia.garrabex.widget.ImageLoader;

import app.listitems.ItemType;
import app.listitems.ListItem;
import app.listitems.ModularListAdapter;
import app.listitems.Zone;

import playback.callback.RefreshCallback;
import playback.callback.StateListener;

import app.pairing.SpeakerPairingViewModel;

import app.zone.control.SingleUseValue;
import app.zone.control.SpeakerZoneUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ZoneModuleFragment extends Fragment implements RefreshCallback, StateListener {
    /**
     * Controller singleton assigned in onCreate; supplies the sorted speaker list and group list
     * that checkListChanged compares against, the TV multiroom service list for primaryDevices,
     * and the readiness check used by openDeviceUpdate.
     */
    public GarraBexController speakerRepository;
    /**
     * True while the slide-in footer with the primary and action buttons is open; updateFooter
     * skips the expand animation when it is already set, and onRetry refetches primaryDevices only
     * while this and headerExpanded are both false.
     */
    private boolean footerExpanded = false;
    /**
     * True while the stream-from header panel is open; onRetry expands it only when it is false,
     * and onHeaderCloseClicked, onStateChanged and the full-refresh broadcast reset it.
     */
    private boolean headerExpanded = false;
    /**
     * Theme wrapper created in onViewCreated; buildListItems, the icon resolver, the dialog helper
     * and the adapter all read it, so none of them can run before the view exists.
     */
    private Context themedContext;
    private ZoneModuleStore zoneManager;
    /**
     * Speakers of the current zone, replaced by the live-data observer; buildListItems
     * synchronizes on this list while reading it, and performSingleClick and checkListChanged
     * compare its size.
     */
    private ArrayList zoneDevices;
    /**
     * Speaker groups replaced in onZonesLoaded; buildListItems synchronizes on this list while
     * building the groups section.
     */
    private ArrayList groups;
    /**
     * Either DEFAULT_ZONE or CRITICAL_LISTENING_ZONE; it decides whether groups are listed, which
     * header and backgrounds are used, how a tapped speaker is handled and which mode onStop
     * stores.
     */
    private Zone moduleType;
    private ApplicationSingleton appController;
    private PlayerFacade playerManager;
    private UpdateManager softwareUpdater;
    /**
     * Zone the list is built for; starts as ZONE_0 in onCreate and follows the view model's zone
     * live data, and it is passed to source checks and the source-browser broadcast.
     */
    private ZoneId currentZone;
    private LocalBroadcastManager broadcaster;
    private BroadcastReceiver refreshReceiver;
    /**
     * Resolves the icon, busy flags and message for each speaker row; created in onViewCreated
     * together with the themed context.
     */
    private SpeakerStatusResolver iconFactory;
    /**
     * Group or device the last dialog was shown for; onSaveInstanceState stores it so onCreateView
     * can post the same dialog again. Being static, the value is shared by every instance of this
     * fragment.
     */
    private static Serializable dialogTargetDevice = null;
    /**
     * Type of the last requested dialog, recorded in onDialogRequested and saved alongside
     * dialogTargetDevice; also static and shared across instances.
     */
    private static SpeakerDialogs.DialogType dialogType = null;
    private LinearLayout slideInLayout;
    private LinearLayout headerLayout;
    private LinearListView listView;
    private RelativeLayout listContainer;
    private ProgressBar progressBar;
    private View emptyView;
    private NestedScrollView scrollView;
    private Button primaryButton;
    private LinearLayout actionButtons;
    private View dividerView;
    private MaterialButton groupToggleButton;
    private MaterialButton headerCloseButton;
    private View headerView;
    /**
     * Snapshot of selected devices that survives list rebuilds; rows whose device is in it are
     * rebuilt as active, and while it is null applyListToAdapter clears the adapter's selection.
     */
    private List selectedDevices = null;
    /**
     * While true, buildListItems skips the check that marks speakers busy because they are already
     * selected or connecting in a zone; the "when speaker selected" broadcast sets it around its
     * rebuild.
     */
    private boolean refreshPending = false;
    private SpeakerPairingViewModel viewModel;
    private SpeakerDialogs dialogHelper;
    /**
     * TV multiroom services from the controller, sorted alphabetically; onRetry refreshes it and
     * uses it to detect a selected primary device, and launchLineIn picks the primary device from
     * it.
     */
    private List primaryDevices;
    /**
     * Poll loop created in onResume; a new thread is started on each resume after onPause has
     * interrupted the previous one.
     */
    private Thread refreshThread;
    /**
     * Dialog currently held by this fragment; onSaveInstanceState records dialog state only while
     * it is showing.
     */
    private AlertDialog activeDialog = null;

    static {
        // Runs once when the class is loaded, so the rule flags, defaults and settings read by
        // buildListItems are prepared before any list is built.
        ListItemRules.initRules();
    }

    /**
     * Builds the rows in display order: unless in critical-listening mode, a groups separator and
     * one row per group; then, if there are speakers, a header and one checkbox row per speaker;
     * then a footer separator and the external-app rows. When _twinProbe is true, devices that
     * cannot play the zone's current media source are also marked unavailable; every call in this
     * class passes false, so that check is skipped here. It touches no views, which lets
     * onZonesLoaded run it off the main thread.
     */
    private List buildListItems(boolean _twinProbe) {
        ArrayList _v = new ArrayList();
        Resources _res = themedContext.getResources();
        ListItem _li;
        int _count = 0;
        MediaSource _source = playerManager.getSource(currentZone);

        // Groups are listed only outside critical-listening mode and only when both groups and
        // speakers are present; with no speakers the group section is left out even if groups
        // exist.
        if (moduleType != Zone.CRITICAL_LISTENING_ZONE) {
            synchronized (groups) {
                if (groups.size() > 0 && zoneDevices.size() > 0) {
                    // build list header
                    _li = new ListItem(ItemType.LIST_ITEM_SEPARATOR);
                    _li.setTitle(_res.getString(StringResourceIds.groupsHeader));
                    _li.setEditable(false);
                    _v.add(_li);

                    // Inline device icons are drawn 20% larger than the group icon dimension, and
                    // the cast truncates; for example a 21 px dimension gives 25.2, stored as 25.
                    int _maxdim = (int) (_res.getDimension(DrawableIds.groupIconSize) * 1.2F);

                    for (int i = 0; i < groups.size(); i++) {
                        SpeakerGroup _group = (SpeakerGroup) groups.get(i);

                        if (_group != null) {
                            // The selected group is looked up by the view model's selected device
                            // id, and groups are then matched by name, so any group sharing that
                            // name is also made non-editable.
                            SpeakerGroup _selectedGroup = zoneManager.getSpeakerStatus(getSelectedDeviceId());

                            // disable the group matching the current group
                            boolean _enabled = !(_selectedGroup != null && _group.getName().equals(_selectedGroup.getName()));

                            _li = new ListItem(ItemType.LIST_ITEM_ICON_TEXT_SUBTEXT);
                            _li.setSubtitle(_group.getName());

                            // Names are split into three builders: _grayString holds disabled
                            // devices with an icon, _redString enabled devices with an icon, and
                            // _sb devices with no icon; the title joins them in that order.
                            SpannableStringBuilder _sb = new SpannableStringBuilder();
                            SpannableStringBuilder _redString = new SpannableStringBuilder();
                            SpannableStringBuilder _grayString = new SpannableStringBuilder();

                            // _disabledCount counts only devices failing the source check, used to
                            // switch the title to the now-playing text, while _discardedCount
                            // counts every disabled device, used to hide the whole group.
                            int _disabledCount = 0, _discardedCount = 0;
                            for (DeviceGroup _device : (List<DeviceGroup>) _group.getDevices()) {
                                SpannableString _friendlyName = new SpannableString(_device.getSelectedName()); // player name
                                AtomicBoolean _needsUpdate = new AtomicBoolean(false);
                                AtomicBoolean _playing = new AtomicBoolean(false);
                                AtomicBoolean _disabled = new AtomicBoolean(false);
                                StringBuilder _friendlyMessage = new StringBuilder();
                                // The resolver reports through its out-parameters: the
                                // AtomicBooleans receive the update, playing and disabled flags
                                // and the StringBuilder a message, alongside the returned icon.
                                Drawable _deviceIcon = iconFactory.resolveDrawable(_device, StringIds.groupDeviceIcon, _needsUpdate, _playing, _friendlyMessage, _disabled, null, currentZone, ListItemRules.getListItemFlags(), ListItemRules.getListItemDefaults());
                                // The source check applies only to devices the resolver left
                                // enabled, so a device is never counted twice in _disabledCount.
                                if (_twinProbe && !_disabled.get()) {
                                    if (!playerManager.isSourceSupported(_device, _source, currentZone)) {
                                        _deviceIcon = ContextCompat.getDrawable(themedContext, ResourceIds.unavailableIcon);
                                        _disabledCount++;
                                        _disabled.set(true);
                                    }
                                }
                                // possible icon info. may be null
                                ImageLoader.CenteredImageSpan _span = null;

                                if (_deviceIcon != null) {
                                    // The resolved icon is expected to be a BitmapDrawable;
                                    // another drawable type would throw ClassCastException at this
                                    // cast.
                                    Bitmap _small = ((BitmapDrawable) _deviceIcon).getBitmap();
                                    // The bitmap is scaled to a square of _maxdim on both sides
                                    // with filtering off.
                                    Bitmap _resized = Bitmap.createScaledBitmap(_small, _maxdim, _maxdim, false);
                                    _span = new ImageLoader.CenteredImageSpan(themedContext, _resized);
                                }

                                // disabled devices are shown in the disabled text color
                                if (_disabled.get()) {
                                    // Only the name is colored; the icon span is added separately,
                                    // and the disabled device still counts toward hiding the
                                    // group.
                                    _friendlyName.setSpan(new ForegroundColorSpan(ContextCompat.getColor(themedContext, StringIds.disabledDeviceText)), 0, _friendlyName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    _discardedCount++;
                                }

                                if (_span != null) {
                                    if (_disabled.get()) {
                                        if (_grayString.length() != 0) {
                                            _grayString.append(", ");
                                        }

                                        // The six-character placeholder is covered by the image
                                        // span so the icon is drawn in its place; for a builder
                                        // already holding "[icon] A" (8 chars), appending ",
                                        // [icon]" makes length 16 and the span covers 10 to 16.
                                        _grayString.append("[icon]");
                                        _grayString.setSpan(_span, _grayString.length() - ("[icon]").length(), _grayString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        _grayString.append(" ");
                                        _grayString.append(_friendlyName);
                                    } else {
                                        if (_redString.length() != 0) {
                                            _redString.append(", ");
                                        }

                                        _redString.append("[icon]");
                                        _redString.setSpan(_span, _redString.length() - ("[icon]").length(), _redString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        _redString.append(" ");
                                        _redString.append(_friendlyName);
                                    }
                                } else {
                                    if (_sb.length() != 0) {
                                        _sb.append(", ");
                                    }

                                    _sb.append(_friendlyName);
                                }
                            }


                            // if no device supports the current source show the now playing title
                            if (_group.getDevices().size() == _disabledCount) {
                                _li.setTitle(appController.getNowPlayingTitle(themedContext, _source));
                                _li.setMode(ContextCompat.getColor(themedContext, android.R.color.black));
                            } else {
                                SpannableStringBuilder _wholeString = new SpannableStringBuilder();
                                _wholeString.append(_grayString);

                                // Separators go only between non-empty parts; with gray "A", an
                                // empty red part and plain "B", the title becomes "A, B" with no
                                // stray comma.
                                if (_grayString.length() != 0 && (_redString.length() != 0 || _sb.length() != 0))
                                    _wholeString.append(", ");

                                _wholeString.append(_redString);

                                if (_redString.length() != 0 && _sb.length() != 0)
                                    _wholeString.append(", ");

                                _wholeString.append(_sb);

                                _li.setTitle(_wholeString);
                            }

                            // show number of speakers in group
                            _li.setLabel(_group.getDevices().size() + "");

                            // hide the group when all of its devices are disabled
                            if (_group.getDevices().size() == _discardedCount) {
                                _li.setHidden(true);
                                if (isGroupAllPaired(_group)) {
                                    _li.setTitle(getString(StringResourceIds.groupUnavailableTitle));
                                    _li.setDelay(StringIds.unavailableTint);
                                    _li.setMode(ContextCompat.getColor(themedContext, android.R.color.black));
                                }
                            }

                            Drawable _icon;

                            // Hidden rows get the default icon and visible rows a colored icon
                            // indexed by _count, which advances only for visible groups; the third
                            // visible group gets color index 2. The same counter carries on into
                            // the speaker section.
                            if (_li.getHidden())
                                _icon = SpeakerZoneUtils.getDefaultIcon(themedContext);
                            else
                                _icon = SpeakerZoneUtils.getColoredIcon(themedContext, _count++);

                            _li.setIcon(_icon);
                            _li.setEditable(_enabled);
                            _li.setData(_group);
                            _v.add(_li);
                        }
                    }
                }
            }
        }

        synchronized (zoneDevices) {
            if (zoneDevices.size() > 0) {
                _li = new ListItem(ItemType.LIST_ITEM_TEXT_ICON_SEPARATOR);
                String _text;

                // The header differs by mode: the default header has a tinted speakers icon, while
                // the critical-listening header uses its own icon and level.
                if (moduleType == Zone.DEFAULT_ZONE) {
                    _text = _res.getString(StringResourceIds.speakersHeader);
                    _li.setTitle(_text);
                    _li.setEditable(false);

                    Drawable _d = ContextCompat.getDrawable(themedContext, ResourceIds.speakersHeaderIcon);
                    DrawableCompat.setTint(_d, ContextCompat.getColor(themedContext, StringIds.speakersHeaderTint));
                    _li.setIcon(_d);
                    _li.setZone(moduleType);
                } else {
                    _text = _res.getString(StringResourceIds.criticalListeningHeader);
                    _li.setTitle(_text);
                    _li.setEditable(false);

                    final Drawable _d = ContextCompat.getDrawable(themedContext, ResourceIds.criticalListeningHeaderIcon);
                    _li.setIcon(_d);
                    _li.setZone(moduleType);
                    _li.setLevel(ResourceIdsSetSeven.criticalListeningLevel);
                }

                _v.add(_li);

                // Every speaker row starts with the number of speakers as its delay value;
                // disabled or busy rows later overwrite it with a tint id or color.
                int _delay = zoneDevices.size();

                for (int i = 0; i < zoneDevices.size(); i++) {
                    DeviceGroup _device = (DeviceGroup) zoneDevices.get(i);
                    if (_device != null) {
                        boolean _enabled;
                        // The device the view model currently has selected is kept in the list but
                        // made non-editable.
                        DeviceGroup _selectedDevice = zoneManager.getZonePlayer(getSelectedDeviceId());

                        if (_selectedDevice != null && _device.equals(_selectedDevice))
                            _enabled = false;
                        else
                            _enabled = true;

                        String _subtitle = null;
                        boolean _disabled = false;

                        // In critical-listening mode a speaker is rejected if it is a stereo pair,
                        // if its paired host reports "1" for its own name, or, when its first flag
                        // is not set, if its first-port model id (lower-cased) is not in the
                        // application's keyword set.
                        if (zoneManager.getListener() == Zone.CRITICAL_LISTENING_ZONE) {
                            if (_device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                                _subtitle = themedContext.getString(StringResourceIds.stereoPairNotSupported);
                                _disabled = true;
                            } else {
                                String primaryDeviceId = _device.getPairedHostId();
                                boolean hasPrimarySAndB = _device.getBByName(primaryDeviceId).equals("1");
                                if (hasPrimarySAndB) {
                                    _subtitle = themedContext.getString(StringResourceIds.speakerNotSupported);
                                    _disabled = true;
                                } else if (!_device.isFirstFlagX()) {
                                    String modelId = _device.getFirstPort();
                                    if (!ApplicationSingleton.speakerNameKeywords.contains(modelId.toLowerCase())) {
                                        _subtitle = themedContext.getString(StringResourceIds.speakerNotSupported);
                                        _disabled = true;
                                    }
                                }
                            }
                        }

                        // This source check runs only for editable speakers, so the selected
                        // device keeps its normal appearance.
                        if (_twinProbe && _enabled) {
                            if (!playerManager.isSourceSupported(_device, _source, currentZone)) {
                                _subtitle = appController.getNowPlayingTitle(themedContext, _source);
                                _disabled = true;
                            }
                        }

                        _li = new ListItem(ItemType.LIST_ITEM_SPEAKER_ICON_TEXT_CHECKBOX);
                        _li.setDelay(_delay);

                        String _selectedName = _device.getSelectedName();
                        boolean _selected = false;

                        // Rows are re-activated from the selectedDevices snapshot, which lets a
                        // selection survive a rebuild.
                        if (selectedDevices != null && selectedDevices.contains(_device))
                            _selected = true;
                        if (_selected)
                            _li.setActive(true);
                        else
                            _li.setActive(false);

                        AtomicBoolean _needsUpdate = new AtomicBoolean(false);
                        AtomicBoolean _showMessage = new AtomicBoolean(false);
                        AtomicBoolean _disabledAtomic = new AtomicBoolean(false);
                        AtomicBoolean _isEnabledState = new AtomicBoolean(false);
                        StringBuilder _friendlyMessage = new StringBuilder();
                        // The icon id cycles through speakerTypeIdsView by _count; with four
                        // entries and _count 5 the index is 5 % 4 = 1.
                        int img = (Integer) SpeakerStatusResolver.speakerTypeIdsView.get(_count % SpeakerStatusResolver.speakerTypeIdsView.size());
                        _li.setIcon(iconFactory.resolveDrawable(_device, img, _needsUpdate, _showMessage, _friendlyMessage, _disabledAtomic, _isEnabledState, getCurrentZone(), SpeakerStatusResolver.allRulesEnabledView, ListItemRules.getListItemSettings()));
                        // Unless refreshPending is set, a speaker is marked busy when it is
                        // already selected in the adapter, or when, in any of the four zone slots
                        // that is connecting, it is that zone's lead (matched by paired host id)
                        // or one of its launched devices.
                        if (!refreshPending) {
                            final List<ListItem> selectedItems = ((ModularListAdapter) getListAdapter()).getSelectedItems();
                            final List<DeviceGroup> currentDevices = new ArrayList<>();
                            if (selectedItems != null) {
                                for (ListItem listItem : selectedItems) {
                                    currentDevices.add((DeviceGroup)listItem.getData());
                                }
                            }

                            // Four zone slots are scanned, and the first match stops the scan, so
                            // each row gets the busy message at most once.
                            for (int id = 0; id < 4; id++) {
                                final String zoneKey = ZoneModuleStore.zoneModuleKey(appController.getZoneAt(id));
                                DeviceGroup groupLead = zoneManager.getZonePlayer(zoneKey);
                                List<DeviceGroup> launched = zoneManager.getModuleItems(zoneKey);

                                if (currentDevices.contains(_device)
                                        || (groupLead != null
                                                && zoneManager.getLaunchAction(zoneKey) == ConnectionState.CONNECTING_STATE
                                                && groupLead.getPairedHostId().equals(_device.getPairedHostId()))
                                        || (launched != null
                                                && zoneManager.getLaunchAction(zoneKey) == ConnectionState.CONNECTING_STATE
                                                && launched.contains(_device))) {
                                    // the device is already selected or is connecting in a zone
                                    _li.setIcon(ContextCompat.getDrawable(getContext(), ResourceIds.unavailableIcon));
                                    _disabledAtomic.set(true);
                                    _isEnabledState.set(false);
                                    _showMessage.set(true);
                                    _friendlyMessage = new StringBuilder(getString(StringResourceIds.speakerBusyMessage));
                                    break;
                                }
                            }
                            if (refreshPending) {
                                refreshPending = false;
                            }
                        }

                        // Compatibility or source failures replace the title with the reason, swap
                        // in the unavailable icon, hide the row and set the tint that matches the
                        // listener mode.
                        if (_disabled) {
                            _li.setTitle(_subtitle);
                            _li.setIcon(ContextCompat.getDrawable(themedContext, ResourceIds.unavailableIcon));
                            _li.setHidden(true);
                            _li.setDelay(zoneManager.getListener() == Zone.CRITICAL_LISTENING_ZONE ? StringIds.criticalListeningUnavailableTint : StringIds.unavailableTint);
                        }

                        _li.setEnabled(true);

                        // _count advances only when the resolver reports that a device needs an
                        // update, so only those rows move the icon cycle forward.
                        if (_needsUpdate.get())
                            _count++;

                        // For resolver-disabled rows the delay holds a tint resource id when the
                        // enabled-state flag is set, and otherwise a resolved black color value.
                        if (_disabledAtomic.get()) {
                            final int dimen;

                            if (_isEnabledState.get()) {
                                dimen = (moduleType == Zone.CRITICAL_LISTENING_ZONE ? StringIds.criticalListeningUnavailableTint : StringIds.unavailableTint);
                            } else
                                dimen = ContextCompat.getColor(themedContext, android.R.color.black);

                            _li.setHidden(true);
                            _li.setDelay(dimen);
                        }

                        // The resolver's message becomes the title only when no reason was set
                        // earlier, so a compatibility reason takes precedence over the busy text.
                        if (_showMessage.get() && _li.getTitle() == null) {
                            _li.setTitle(_friendlyMessage.toString());
                        }

                        _li.setSubtitle(_selectedName);

                        // Active devices are dimmed and hidden with the mode's tint but stay
                        // editable, so onItemClick can still route them to the update-status
                        // handling.
                        if (SpeakerZoneUtils.isDeviceActive(_device)) {
                            final int dimen = (moduleType == Zone.CRITICAL_LISTENING_ZONE ? StringIds.criticalListeningUnavailableTint : StringIds.unavailableTint);
                            _li.setHidden(true);
                            _li.setDelay(dimen);
                        }

                        // Rows the resolver disabled without an enabled state lose editability,
                        // which makes a tap show their title as a toast instead of toggling the
                        // checkbox.
                        if (!_isEnabledState.get() && _disabledAtomic.get()) {
                            _li.setHidden(true);
                            _li.setDelay(zoneManager.getListener() == Zone.CRITICAL_LISTENING_ZONE ? StringIds.criticalListeningUnavailableTint : StringIds.unavailableTint);
                            _enabled = false;
                        }

                        _li.setEditable(_enabled);

                        _li.setData(_device);
                        _li.setZone(moduleType);

                        if (moduleType == Zone.CRITICAL_LISTENING_ZONE)
                            _li.setLevel(ResourceIdsSetSeven.criticalListeningLevel);

                        _v.add(_li);
                    }
                }
            }
        }


        // build list footer
        _li = new ListItem(ItemType.LIST_ITEM_SEPARATOR);
        _li.setTitle(_res.getString(StringResourceIds.moreHeader));
        _li.setEditable(false);
        _li.setZone(moduleType);
        if (moduleType == Zone.CRITICAL_LISTENING_ZONE)
            _li.setLevel(ResourceIdsSetSeven.criticalListeningLevel);
        _v.add(_li);

        _li = new ListItem(ItemType.LIST_ITEM_SPEAKER_ICON_TEXT_ICON);
        _li.setTitle(_res.getString(StringResourceIds.headphonesAppTitle));
        _li.setIcon(ContextCompat.getDrawable(themedContext, ResourceIds.headphonesAppIcon));
        _li.setSecondaryIcon(ContextCompat.getDrawable(themedContext, ResourceIds.externalAppIcon));
        // The data string is the key onItemClick compares to launch this app.
        _li.setData("list_item_headphones_app");

        if (moduleType == Zone.CRITICAL_LISTENING_ZONE)
            _li.setLevel(ResourceIdsSetSeven.criticalListeningLevel);

        _li.setZone(moduleType);
        _v.add(_li);

        // The second external-app row exists only for one brand value in BrandConstants; its data
        // string is also matched in onItemClick.
        if (BrandConstants.brand == Brand.PHILIPS) {
            _li = new ListItem(ItemType.LIST_ITEM_SPEAKER_ICON_TEXT_ICON);
            _li.setTitle(_res.getString(StringResourceIds.fineTuneAppTitle));
            _li.setIcon(ContextCompat.getDrawable(themedContext, ResourceIds.fineTuneAppIcon));
            _li.setSecondaryIcon(ContextCompat.getDrawable(themedContext, ResourceIds.externalAppIcon));
            _li.setData("list_item_philips_fine_tune_app");

            if (moduleType == Zone.CRITICAL_LISTENING_ZONE)
                _li.setLevel(ResourceIdsSetSeven.criticalListeningLevel);

            _li.setZone(moduleType);
            _v.add(_li);
        }

        return _v;
    }

    private int getThemeResId() {
        return ResourceIdsSetSeven.zoneModuleThemeId;
    }

    /**
     * Converts the adapter's selected rows into their devices; every selected row is expected to
     * carry a DeviceGroup, as any other data would throw ClassCastException.
     */
    private List getDeviceList() {
        List<ListItem> _items = ((ModularListAdapter) getListAdapter()).getSelectedItems();
        List<DeviceGroup> _list = new ArrayList<>();

        for (ListItem _item : _items) {
            _list.add((DeviceGroup) _item.getData());
        }

        return _list;
    }


    /**
     * Merges the adapter's current selection into selectedDevices, creating the list if needed and
     * skipping duplicates; devices that were deselected stay in the snapshot until it is cleared.
     */
    private void snapshotSelectedDevices() {
        List<ListItem> _items = ((ModularListAdapter) getListAdapter()).getSelectedItems();

        if (selectedDevices == null)
            selectedDevices = new ArrayList();

        for (ListItem _item : _items) {
            if (!selectedDevices.contains(_item.getData()))
                selectedDevices.add((DeviceGroup) _item.getData());
        }
    }

    /**
     * Reads the stored mode string and parses it; when nothing is stored the default zone's string
     * is used, so the result falls back to DEFAULT_ZONE.
     */
    private Zone loadStartPanelMode() {
        final SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (_sharedPreferences == null)
            return Zone.DEFAULT_ZONE;

        final String _start = _sharedPreferences.getString("start_panel_module_type_enum", Zone.DEFAULT_ZONE.toString());
        return Zone.parse(_start);
    }

    public interface Listener {
        void onEvent();
    }

    /**
     * Commits the selection: the snapshot is cleared and the view model reset, then a single
     * selected row sets the zone from that row in default mode, while several rows are linked as
     * one device list. With nothing selected only the reset happens.
     */
    private void refreshSpeakerList() {
        selectedDevices = null;
        viewModel.resetState();

        ModularListAdapter _adapter = (ModularListAdapter) getListAdapter();
        List<ListItem> _items = _adapter.getSelectedItems();

        if (!_items.isEmpty()) {
            if (_items.size() == 1) {
                viewModel.setEnabled(true);
                viewModel.refreshState();
                setZoneFromItem(_items.get(0), Zone.DEFAULT_ZONE);
            } else {
                List _devices = new ArrayList<>();

                for (ListItem _item : _items) {
                    _devices.add((DeviceGroup) _item.getData());
                }

                viewModel.setEnabled(true);
                viewModel.refreshState();
                viewModel.linkDevices(_devices);
            }
        }
    }

    /**
     * When the controller is not ready, a broadcast asks the host to pop back to the tag
     * "ModuleFragment". Otherwise, if the build uses expansion files and they cannot be verified,
     * the expansion dialog is shown instead; only when both checks pass is the update screen
     * opened by broadcast.
     */
    private void openDeviceUpdate(DeviceGroup aDevice) {
        if (!speakerRepository.isRepositoryReady()) {
            // pop back to the module screen
            Intent _intent = new Intent();
            _intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
            _intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
            if (broadcaster != null)
                broadcaster.sendBroadcast(_intent);
        } else {
            final boolean usingExpansion = getResources().getBoolean(MiscIds.usingExpansionFile);
            new StringBuilder().append("bIsUsingExpansionFile: ").append(usingExpansion);
            if (usingExpansion) {
                boolean expansionFilesDelivered = ExpansionFileVerifier.verifyExpansions(getActivity());
                new StringBuilder().append("expansionFilesDelivered: ").append(expansionFilesDelivered);
                if (!expansionFilesDelivered) {
                    showExpansionDialog();
                    return;
                }
            }

            Intent intent = new Intent();
            intent.setAction("com.solrovia.garrabex.speaker.ui.update.update_garrabex_device_software_fragment");
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * A device counts as unavailable when disconnected or updating; if the controller throws, it
     * is treated as available.
     */
    private boolean isDeviceUnavailable(DeviceGroup _d) {
        try {
            return (speakerRepository.isDeviceDisconnected(_d) ||
                    speakerRepository.isDeviceUpdating(_d));
        } catch (DeviceGroup.ControllerException e) {
            return false;
        }
    }

    private void postListToView(List _items) {
        applyListToAdapter(_items);
    }

    /**
     * Runs on the worker thread started by onZonesLoaded; the list is built there and applied
     * through the handler so adapter and view updates happen on the handler's thread.
     */
    private void buildListOnThread(Handler _handler) {
        final List _items = buildListItems(false);
        _handler.post(() -> postListToView(_items));
    }

    /**
     * The handler is created on the thread calling this method, the main thread where LiveData
     * observers run, so postListToView lands back on the main thread. The worker thread reads the
     * new groups list while building.
     */
    private void onZonesLoaded(ArrayList zoneList) {
        groups = zoneList;
        Handler _handler = new Handler();
        new Thread(() -> buildListOnThread(_handler)
        ).start();
    }

    /**
     * A null delivery is ignored and the previous list kept; the list is not rebuilt here but on
     * the next zones delivery or refresh.
     */
    private void setDeviceList(ArrayList devices) {
        if (devices != null)
            zoneDevices = devices;
    }

    private void setCurrentZone(ZoneId currentZone) {
        this.currentZone = currentZone;
    }

    /**
     * The event value can be taken once; true starts the pairing timeout, while false or null
     * stops it.
     */
    private void onEnabledChanged(SingleUseValue enabledEvent) {
        if (enabledEvent != null) {
            final Boolean _enabled = (Boolean) enabledEvent.takeValue();

            if (_enabled != null && _enabled)
                viewModel.startPairingTimeout();
            else
                viewModel.stopPairingTimeout();
        }
    }

    /**
     * Already consumed events are skipped; -1 means no error, any other value is used as a string
     * resource id for a long toast.
     */
    private void showErrorToast(SingleUseValue error) {
        if (error != null && !error.isConsumed()) {
            final int _errorCode = (Integer) error.takeValue();

            if (_errorCode != -1)
                Toast.makeText(themedContext, _errorCode, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On a true link event the footer is hidden, the view model enabled, and the source browser is
     * opened by local broadcast carrying the current zone.
     */
    private void launchSourceBrowser(SingleUseValue linkEvent) {
        if (linkEvent != null) {
            final Boolean _link = (Boolean) linkEvent.takeValue();

            if (_link != null && _link) {
                slideInLayout.setVisibility(View.GONE);
                viewModel.setEnabled(true);
                Intent _intent = new Intent("com.solrovia.garrabex.speaker.action.launch_source_browser");
                _intent.putExtra("com.solrovia.garrabex.speaker.extra.current_zone", currentZone);
                LocalBroadcastManager.getInstance(themedContext).sendBroadcast(_intent);
            }
        }
    }

    /**
     * Sets the view model's enabled state to the opposite of _enabled and clicks the primary
     * button when the list holds exactly one speaker. With _show the footer expands over 300 ms
     * unless already open; with neither flag it collapses; with only _enabled it leaves panels as
     * they are. onRetry passes (false, true) when a primary device is selected, (true, true) for
     * other selections and (false, false) for none.
     */
    public void updateFooter(boolean _show, boolean _enabled) {
        viewModel.setEnabled(!_enabled);
        performSingleClick();

        if (_show) {
            if (!footerExpanded) {
                slideInLayout.setVisibility(View.VISIBLE);
                headerLayout.setVisibility(View.GONE);
                actionButtons.setVisibility(View.VISIBLE);
                primaryButton.setVisibility(View.VISIBLE);
                ViewAnimUtils.expand(slideInLayout, 300L, this::onSlideInComplete);
                headerExpanded = false;
            }

            footerExpanded = true;
        } else if (!_enabled) {
            footerExpanded = false;
            headerExpanded = false;
            sendFooterDividerBroadcast();
            primaryButton.setVisibility(View.GONE);
            actionButtons.setVisibility(View.GONE);
            headerLayout.setVisibility(View.GONE);

            if (slideInLayout.getVisibility() == View.VISIBLE)
                ViewAnimUtils.collapse(slideInLayout, 300L);
        }
    }

    /**
     * Runs on the poll thread: when the sorted speaker count or group count differs from what is
     * shown, the rebuild is posted to the main looper, keeping the current selection through
     * snapshotSelectedDevices. A change that keeps both counts equal is not detected here, and
     * exceptions from the comparison are ignored.
     */
    private void checkListChanged() {
        List _devicesSorted = speakerRepository.getSortedDevices(viewModel.getCurrentZone(), SortOrder.ALPHABETICAL);
        List _groups = speakerRepository.getAllDevices();

        if (_devicesSorted == null || _groups == null)
            return;

        try {
            if (zoneDevices.size() != _devicesSorted.size() || groups.size() != _groups.size()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The post can arrive after the view is destroyed, so it stops when there is
                    // no view.
                    if (getView() == null)
                        return;
                    viewModel.resetState();
                    viewModel.setEnabled(true);
                    snapshotSelectedDevices();
                    refreshList();
                });
            }
        } catch (Exception e) {
        }
    }

    private void observeData() {
        observeSpeakers();
        observeZones();
    }

    /**
     * Asks the host, by local broadcast, to show its footer divider; sent after panels expand or
     * collapse.
     */
    private void sendFooterDividerBroadcast() {
        Intent _intent = new Intent();
        _intent.setAction("com.solrovia.garrabex.show_footer_divider");
        broadcaster.sendBroadcast(_intent);
    }

    /**
     * Besides the field, the store's listener is set, which buildListItems reads for the
     * critical-listening checks, and the audio-mode switch broadcast is sent on every call, even
     * when the mode does not change.
     */
    private void setModuleType(Zone _type) {
        moduleType = _type;
        zoneManager.setListener(_type);
        Intent _intent = new Intent("com.solrovia.garrabex.speaker.action.switch_to_default_or_clm_audio_mode");
        broadcaster.sendBroadcast(_intent);
    }

    /**
     * Stores the mode string under the same key loadStartPanelMode reads; apply writes
     * asynchronously.
     */
    private void saveStartPanelMode(Zone _newType) {
        final SharedPreferences _sharedPreferences = PreferenceManager.getDefaultSharedPreferences(themedContext);
        SharedPreferences.Editor _editor = _sharedPreferences.edit();
        final String _s = _newType.toString();
        _editor.putString("start_panel_module_type_enum", _s);
        _editor.apply();
    }

    /**
     * Starts with an empty list; the view model supplies the selection and device-list callbacks,
     * and this fragment is passed as both the refresh and state callbacks.
     */
    private void setupAdapter() {
        ModularListAdapter _adapter = new ModularListAdapter(themedContext, new ArrayList(), viewModel.getSelectionCallbacks(), viewModel.getDeviceListCallback(), null, true, this, this);
        listView.setAdapter(_adapter);
    }

    /**
     * Checks the most recently selected row and claims it when its device is active (update
     * status) or grouped (update dialog), returning true; otherwise returns false. At least one
     * row must be selected, since an empty selection would request index -1.
     */
    @Override
    public boolean isLoading() {
        ModularListAdapter _adapter = (ModularListAdapter) listView.getAdapter();
        List<ListItem> _items = _adapter.getSelectedItems();
        DeviceGroup _selectedDevice = (DeviceGroup) _items.get(_items.size() - 1).getData();

        if (SpeakerZoneUtils.isDeviceActive(_selectedDevice)) {
            viewModel.handleUpdateStatus(_selectedDevice);
            return true;
        }

        if (SpeakerZoneUtils.isDeviceGrouped(_selectedDevice)) {
            viewModel.postDeviceDialog(SpeakerDialogs.DialogType.SHOW_MCU_UPDATE_DEVICE_DIALOG, _selectedDevice);
            return true;
        }

        return false;
    }

    /**
     * Each dialog event from the view model is turned into a dialog by onDialogRequested for as
     * long as the view lifecycle is active.
     */
    private void observeErrors() {
        viewModel.getDialogEventsLive().observe(getViewLifecycleOwner(), event -> onDialogRequested((SingleUseValue) event));
    }

    private void showExpansionDialog() {
        // tell the user the expansion files are missing, then pop back to the module screen
        AlertDialog.Builder _builder = DialogHelper.createDialogBuilder(getActivity());
        _builder.setIcon(ResourceIds.expansionDialogIcon);
        _builder.setTitle(StringResourceIds.expansionDialogTitle);
        _builder.setMessage(StringResourceIds.expansionDialogMessage);
        _builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK clears the application's expansion-files-checked flag before popping back to
                // the module screen.
                final ApplicationSingleton instance = ApplicationSingleton.getInstance();
                instance.setExpansionFilesChecked(false);

                final Intent _intent = new Intent();
                _intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
                _intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "ModuleFragment");
                broadcaster.sendBroadcast(_intent);
            }
        });
        _builder.show();
    }

    /**
     * Takes the request once, records its type in the static dialogType, and shows the matching
     * dialog, keeping it in activeDialog so onSaveInstanceState can save it. The group and device
     * cases also record their target, and show nothing when the target is null. Each callback
     * passes itself to SpeakerEventHandlers for skip, cancel and dismiss.
     */
    private void onDialogRequested(SingleUseValue _event) {
        if (_event != null) {
            SpeakerDialogs.DialogRequest _request = (SpeakerDialogs.DialogRequest) _event.takeValue();

            if (_request != null) {
                dialogType = _request.getType();

                switch (dialogType) {
                    case SHOW_MAX_ZONES_DIALOG:
                        activeDialog = dialogHelper.showConfirmDialog();
                        break;
                    case SHOW_MAX_DEVICE_DIALOG:
                        activeDialog = dialogHelper.showMaxDeviceDialog();
                        break;
                    case SHOW_PRIMARY_SPEAKER_DIALOG:
                        activeDialog = dialogHelper.showInfoDialog();
                        break;
                    case SHOW_MCU_UPDATE_GROUP_DIALOG:
                        final SpeakerGroup _zoneSpeakers = _request.getGroup();
                        dialogTargetDevice = _zoneSpeakers;

                        if (_zoneSpeakers != null) {
                            activeDialog = dialogHelper.showGroupSpeakerDialog(_zoneSpeakers, new SpeakerDialogs.DialogCallback() {
                                @Override
                                public void onConfirm() {
                                }

                                @Override
                                public void onSkip() {
                                    SpeakerEventHandlers.handleDisconnected(this);
                                }

                                @Override
                                public void onCancel() {
                                    SpeakerEventHandlers.handleConnected(this);
                                }

                                @Override
                                public void onDismiss() {
                                    SpeakerEventHandlers.handleConnecting(this);
                                }
                            });
                        }

                        break;
                    case SHOW_MCU_UPDATE_DEVICE_DIALOG:
                        final DeviceGroup _zoneSpeaker = _request.getSpeaker();
                        dialogTargetDevice = _zoneSpeaker;

                        if (_zoneSpeaker != null) {
                            activeDialog = dialogHelper.showSpeakerDialog(_zoneSpeaker, new SpeakerDialogs.DialogCallback() {
                                @Override
                                public void onSkip() {
                                    SpeakerEventHandlers.handleDisconnected(this);
                                }

                                @Override
                                public void onCancel() {
                                }

                                @Override
                                public void onConfirm() {
                                    SpeakerEventHandlers.handleError(this);
                                }

                                @Override
                                public void onDismiss() {
                                    SpeakerEventHandlers.handleConnecting(this);
                                }
                            });
                        }

                        break;
                    case SHOW_NEEDS_UPDATE_GROUP_DIALOG:
                        final SpeakerGroup selectedGroup = _request.getGroup();
                        dialogTargetDevice = selectedGroup;

                        if (selectedGroup != null) {
                            activeDialog = dialogHelper.showGroupUpdateDialog(selectedGroup, new SpeakerDialogs.DialogCallback() {
                                @Override
                                public void onSkip() {
                                    SpeakerEventHandlers.handleDisconnected(this);
                                }

                                @Override
                                public void onCancel() {
                                    // Passes true to the view model when a software update is
                                    // running, false otherwise.
                                    boolean _canChange = !softwareUpdater.isUpdateRunning();
                                    viewModel.onVisibilityChanged(!_canChange);
                                }

                                @Override
                                public void onConfirm() {
                                    SpeakerEventHandlers.handleError(this);
                                }

                                @Override
                                public void onDismiss() {
                                    SpeakerEventHandlers.handleConnecting(this);
                                }
                            });
                        }

                        break;
                    case SHOW_DEFAULT_DEVICE_NAME_DIALOG:
                        activeDialog = dialogHelper.showRenameDialog();
                        break;
                    case SHOW_NEEDS_UPDATE_DEVICE_DIALOG:
                        final DeviceGroup selectedDevice = _request.getSpeaker();
                        dialogTargetDevice = selectedDevice;

                        if (selectedDevice != null) {
                            activeDialog = dialogHelper.showRecoveryDialog(new SpeakerDialogs.DialogCallback() {
                                @Override
                                public void onSkip() {
                                    SpeakerEventHandlers.handleDisconnected(this);
                                }

                                @Override
                                public void onCancel() {
                                    SpeakerEventHandlers.handleConnected(this);
                                }

                                @Override
                                public void onConfirm() {
                                    // Confirming opens the device update flow, subject to the
                                    // readiness and expansion-file checks.
                                    openDeviceUpdate(selectedDevice);
                                }

                                @Override
                                public void onDismiss() {
                                    SpeakerEventHandlers.handleConnecting(this);
                                }
                            });
                        }

                        break;
                    case SHOW_PR5_UPDATE_DEVICE_DIALOG:
                        // This dialog is not stored in activeDialog, so onSaveInstanceState does
                        // not record it.
                        dialogHelper.showSettingsDialog(new SpeakerDialogs.DialogCallback() {
                            @Override
                            public void onSkip() {
                                SpeakerEventHandlers.handleDisconnected(this);
                            }

                            @Override
                            public void onCancel() {
                                SpeakerEventHandlers.handleConnected(this);
                            }

                            @Override
                            public void onConfirm() {
                                openPr5Utility();
                            }

                            @Override
                            public void onDismiss() {
                                SpeakerEventHandlers.handleConnecting(this);
                            }
                        });
                        break;
                }
            }
        }
    }

    /**
     * Completion of the footer expand started by updateFooter.
     */
    private void onSlideInComplete(View _view) {
        sendFooterDividerBroadcast();
    }

    /**
     * Completion of the expand started by onRetry when a primary device is selected; it leaves the
     * slide-in layout visible, shows the divider and marks the footer as closed.
     */
    private void onSlideOutComplete(View _view) {
        slideInLayout.setVisibility(View.VISIBLE);
        sendFooterDividerBroadcast();
        footerExpanded = false;
    }

    private void onStreamFromClicked(View _view) {
        streamFrom();
    }

    /**
     * Closing the header also commits the current selection through refreshSpeakerList.
     */
    private void onHeaderCloseClicked(View _view) {
        headerLayout.setVisibility(View.GONE);
        headerExpanded = false;
        refreshSpeakerList();
    }

    private void openPr5Utility() {
        ApplicationSingleton.launchExternalApp(getContext(), "com.solrovia.pr5utility");
    }

    /**
     * Needs stream-from info and an attached activity, otherwise nothing happens. Selected devices
     * are split into one primary device, passed separately, and the rest; for example selecting X
     * (has speakers, not configured, in primaryDevices) then Y makes X the primary and sends [Y]
     * as the list. If the first pass finds no primary, the first selected device found in
     * primaryDevices is taken and removed from the list.
     */
    private void launchLineIn() {
        // check if we have stream info
        if (ApplicationSingleton.getInstance().getServiceInfoOrStreamFrom(ApplicationSingleton.MusicServiceType.STREAM_FROM, true).getStreamInfo() == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        Bundle _bundle = new Bundle();
        final ModularListAdapter adapter = (ModularListAdapter) listView.getAdapter();
        List<ListItem> _lists = adapter.getSelectedItems();
        ArrayList _selectedDeviceGroups = new ArrayList<>();
        boolean _primarySPlaced = false;

        for (int i = 0; i < _lists.size(); i++) {
            DeviceGroup _deviceGroup = (DeviceGroup) _lists.get(i).getData();

            if (!_primarySPlaced && _deviceGroup.hasAnySOrB() && !getConfiguredDevices().contains(_deviceGroup)) {
                if (primaryDevices.contains(_deviceGroup)) {
                    _primarySPlaced = true;
                    _bundle.putSerializable("com.solrovia.garrabex.linein.ui.primary_device_extra", _deviceGroup);
                }
            } else {
                _selectedDeviceGroups.add(_deviceGroup);
            }
        }

        if (!_primarySPlaced) {
            List<ListItem> _selectedLists = adapter.getSelectedItems();

            for (ListItem _selected : _selectedLists) {
                DeviceGroup _deviceGroup = (DeviceGroup) _selected.getData();

                if (primaryDevices.contains(_deviceGroup)) {
                    _primarySPlaced = true;
                    _bundle.putSerializable("com.solrovia.garrabex.linein.ui.primary_device_extra", _deviceGroup);
                    _selectedDeviceGroups.remove(_deviceGroup);
                    break;
                }
            }
        }

        // The launch flag is false because this launch comes from the line-in path rather than the
        // music service screen.
        _bundle.putSerializable("com.solrovia.garrabex.linein.ui.device_list_extra", _selectedDeviceGroups);
        _bundle.putBoolean("com.solrovia.garrabex.speaker.extra.launch_music_service_activity_from_zone_module", false);

        Intent _intent = new Intent();
        _intent.putExtras(_bundle);
        _intent.setAction("com.solrovia.garrabex.speaker.line_in_activity");
        broadcaster.sendBroadcast(_intent);
    }

    /**
     * Builds and applies the list synchronously on the calling thread, unlike onZonesLoaded.
     */
    private void refreshList() {
        List<ListItem> _items = buildListItems(false);
        applyListToAdapter(_items);
    }

    /**
     * For a group, every device being able to retrieve an update stops the selection with a toast,
     * while only some of them gives a warning toast and continues; the view model then sets the
     * zone with the given mode.
     */
    private void setZoneFromItem(ListItem li, Zone moduleType) {
        if (li.getData() instanceof SpeakerGroup) {
            SpeakerGroup group = (SpeakerGroup) li.getData();
            if (isGroupAllPaired(group)) {
                showToast(getString(StringResourceIds.groupUnavailableMessage));
                return;
            } else if (isGroupAnyPaired(group))
                showToast(getString(StringResourceIds.groupPartlyUnavailableMessage));
        }

        viewModel.setZone(li.getData(), moduleType);
    }

    private void observeSpeakers() {
        // Observes the connected speakers for the zone current at view creation.
        viewModel.loadConnectedList(currentZone).observe(getViewLifecycleOwner(), comingSoon -> setDeviceList((ArrayList) comingSoon));
    }

    private void observeZones() {
        viewModel.loadSelectMusicList().observe(getViewLifecycleOwner(), comingSoon -> onZonesLoaded((ArrayList) comingSoon));
    }

    private void showToast(String text) {
        Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
    }


    protected ListAdapter getListAdapter() {
        return listView.getAdapter();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Interrupting the poll thread ends its loop: an interrupt during sleep throws at once,
        // and one arriving during a refresh is thrown by the next sleep.
        refreshThread.interrupt();
    }

    /**
     * Filters the selection to devices that report any speakers, are SpeakerLayout instances and
     * are past initial setup; streamFrom and onRetry compare its size with the whole selection.
     */
    private List getConfiguredDevices() {
        List<DeviceGroup> devices = getDeviceList();
        List<DeviceGroup> result = new ArrayList<>();

        if (devices.size() > 0) {
            for (DeviceGroup device : devices) {
                if (device.hasAnySOrB() && device instanceof SpeakerLayout
                        && ((SpeakerLayout) device).getSetupType() != SpeakerLayout.SetupType.NOT_YET_SETUP)
                    result.add(device);
            }
        }

        return result;
    }

    /**
     * Checks the four zone slots in order: the first slot playing in high quality forces default
     * mode and stops. For each slot checked before that, the stored mode is reread and
     * critical-listening mode is applied when stored, so setModuleType and its broadcast can
     * repeat up to four times.
     */
    private void applyStartPanelMode() {
        // determine start panel mode
        for (int i = 0; i < 4; ++i) {
            final ZoneId _zoneId = appController.getZoneAt(i);

            if (playerManager.getMode(_zoneId) == AudioQuality.HIGH) {
                setModuleType(Zone.DEFAULT_ZONE);
                break;
            }

            final Zone _newType = loadStartPanelMode();

            if (_newType == Zone.CRITICAL_LISTENING_ZONE) {
                setModuleType(Zone.CRITICAL_LISTENING_ZONE);
            }
        }
    }

    /**
     * True only when every device can retrieve an update; a group with no devices also returns
     * true.
     */
    private boolean isGroupAllPaired(SpeakerGroup item) {
        for (DeviceGroup device : (List<DeviceGroup>) item.getDevices()) {
            if (!appController.canRetrieveUpdate(device))
                return false;
        }
        return true;
    }

    /**
     * True as soon as one device can retrieve an update; a group with no devices returns false.
     */
    private boolean isGroupAnyPaired(SpeakerGroup item) {
        for (DeviceGroup device : (List<DeviceGroup>) item.getDevices()) {
            if (appController.canRetrieveUpdate(device))
                return true;
        }
        return false;
    }

    /**
     * Auto-confirms the footer when the list holds exactly one speaker, so that speaker needs no
     * separate Done tap.
     */
    private void performSingleClick() {
        if (zoneDevices.size() == 1)
            primaryButton.performClick();
    }

    /**
     * Clears the selection first. If any zone plays in high quality, a message dialog is shown
     * whose confirm collapses the footer, the list is rebuilt and the mode stays unchanged.
     * Otherwise the mode toggles: default shows the divider, critical listening hides the footer
     * and divider; panels are marked closed and the list rebuilt.
     */
    @Override
    public void onStateChanged(boolean isActive) {
        ((ModularListAdapter) getListAdapter()).clearSelection();

        for (int i = 0; i < 4; ++i) {
            final ZoneId _zoneId = appController.getZoneAt(i);

            if (playerManager.getMode(_zoneId) == AudioQuality.HIGH) {
                dialogHelper.showMessageDialog(getString(StringResourceIds.highQualityTitle), getString(StringResourceIds.highQualityMessage), new SpeakerDialogs.DialogCallback() {
                    @Override
                    public void onConfirm() {
                        updateFooter(false, false);
                    }

                    @Override
                    public void onSkip() {
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onDismiss() {
                    }
                });

                refreshList();
                return;
            }
        }

        if (moduleType != null && moduleType == Zone.CRITICAL_LISTENING_ZONE) {
            setModuleType(Zone.DEFAULT_ZONE);
            dividerView.setVisibility(View.VISIBLE);
        } else {
            setModuleType(Zone.CRITICAL_LISTENING_ZONE);
            slideInLayout.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
        }

        footerExpanded = false;
        headerExpanded = false;
        refreshList();

    }

    /**
     * Selected device id held by the view model; buildListItems uses it to find the selected group
     * and speaker.
     */
    String getSelectedDeviceId() {
        return viewModel.getZoneId();
    }

    ZoneId getCurrentZone() {
        return viewModel.getCurrentZone();
    }

    /**
     * Every zone slot playing in high quality forces default mode. State is then refreshed,
     * onRetry recomputes the panels for the current selection, and a new poll thread starts. Every
     * three seconds it checks for list changes while the view model is disabled, and refreshes
     * view model state otherwise.
     */
    @Override
    public void onResume() {
        super.onResume();

        // determine start panel mode
        for (int e = 0; e < 4; ++e) {
            final ZoneId _zoneId = appController.getZoneAt(e);

            if (playerManager.getMode(_zoneId) == AudioQuality.HIGH) {
                setModuleType(Zone.DEFAULT_ZONE);
            }
        }

        buildListItems(false);
        viewModel.refreshState();
        onRetry();
        refreshThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(3000L);

                        if (!viewModel.isEnabled()) {
                            checkListChanged();
                            continue;
                        }

                        viewModel.refreshState();
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
            }
        };

        refreshThread.start();
    }

    /**
     * The selection is merged into the snapshot before saving so restored rows come back active;
     * dialog type and target are saved only while activeDialog is showing, together with a flag
     * that onCreateView checks.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        ModularListAdapter _adapter = (ModularListAdapter) getListAdapter();
        List<ListItem> _removeList = _adapter.getSelectedItems();

        snapshotSelectedDevices();
        outState.putSerializable("selected_speaker_list", (Serializable) selectedDevices);
        outState.putSerializable("module_type_enum_critical_listening_mode", moduleType);

        if (activeDialog != null && activeDialog.isShowing()) {
            outState.putSerializable("dialog_type", dialogType);
            outState.putSerializable("dialog_selected_device", dialogTargetDevice);
            outState.putSerializable("is_dialog_showing", Boolean.TRUE);
        }
    }

    /**
     * When every selected device is configured, including the case of nothing selected (0 == 0),
     * the host is told streaming is unavailable; otherwise the snapshot is cleared and the line-in
     * screen launched.
     */
    public void streamFrom() {
        if (getConfiguredDevices().size() == getDeviceList().size()) {
            Intent _intent = new Intent();
            _intent.setAction("com.solrovia.garrabex.stream_from_unavailable");
            broadcaster.sendBroadcast(_intent);
            return;
        }

        selectedDevices = null;
        launchLineIn();
    }

    /**
     * Any zone playing in high quality stores critical-listening mode; otherwise the current mode
     * is stored for loadStartPanelMode to read next time.
     */
    @Override
    public void onStop() {
        super.onStop();

        for (int i = 0; i < 4; ++i) {
            final ZoneId zoneId = appController.getZoneAt(i);

            if (playerManager.getMode(zoneId) == AudioQuality.HIGH) {
                saveStartPanelMode(Zone.CRITICAL_LISTENING_ZONE);
                return;
            }
        }

        if (moduleType == Zone.CRITICAL_LISTENING_ZONE) {
            saveStartPanelMode(Zone.CRITICAL_LISTENING_ZONE);
        } else {
            saveStartPanelMode(Zone.DEFAULT_ZONE);
        }
    }

    /**
     * Views are looked up only when their fields are null; onDestroyView clears them, so a
     * recreated view gets fresh references and click listeners. The adapter is created last
     * because it needs both the themed context and the list view. LiveData observers registered in
     * onCreateView deliver only once the lifecycle is started, after this runs.
     */
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // wrap the view context with the module theme
        themedContext = new ContextThemeWrapper(view.getContext(), getThemeResId());
        iconFactory = new SpeakerStatusResolver(themedContext);
        dialogHelper = new SpeakerDialogs(themedContext);

        // get references to UI elements
        if (headerView == null)
            headerView = view.findViewById(ViewIds.headerView);

        if (slideInLayout == null)
            slideInLayout = (LinearLayout) view.findViewById(ViewIds.slideInLayout);

        if (headerLayout == null)
            headerLayout = (LinearLayout) view.findViewById(ViewIds.headerLayout);

        if (groupToggleButton == null) {
            groupToggleButton = (MaterialButton) view.findViewById(ViewIds.groupToggleButton);
            groupToggleButton.setPadding(0, 0, 0, 0);
            groupToggleButton.setOnClickListener(this::onStreamFromClicked);
        }

        if (headerCloseButton == null) {
            headerCloseButton = (MaterialButton) view.findViewById(ViewIds.headerCloseButton);
            headerCloseButton.setPadding(0, 0, 0, 0);
            headerCloseButton.setOnClickListener(this::onHeaderCloseClicked);
        }

        if (listView == null) {
            listView = (LinearListView) view.findViewById(ViewIds.listView);
            listView.setOnItemClickListener((parent, arg1, pos, arg3) -> onItemClick(parent, arg1, pos, arg3));
        }

        if (listContainer == null)
            listContainer = (RelativeLayout) view.findViewById(ViewIds.listContainer);

        if (scrollView == null)
            scrollView = (NestedScrollView) view.findViewById(ViewIds.scrollView);

        if (progressBar == null)
            progressBar = (ProgressBar) view.findViewById(ViewIds.progressBar);

        if (emptyView == null)
            emptyView = view.findViewById(ViewIds.emptyView);

        if (primaryButton == null) {
            primaryButton = (Button) view.findViewById(ViewIds.primaryButton);
            primaryButton.setOnClickListener(this::onDoneClicked);
        }

        if (actionButtons == null)
            actionButtons = (LinearLayout) view.findViewById(ViewIds.actionButtons);

        if (dividerView == null)
            dividerView = view.findViewById(ViewIds.dividerView);

        dividerView.setVisibility(moduleType != Zone.DEFAULT_ZONE ? View.GONE : View.VISIBLE);

        // create adapter and assign
        setupAdapter();
    }

    /**
     * The stored mode replaces the current one when present; the saved selection is restored only
     * outside critical-listening mode.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            Zone _restoredType = (Zone) savedInstanceState.getSerializable("module_type_enum_critical_listening_mode");

            if (_restoredType != null)
                moduleType = _restoredType;

            if (moduleType != Zone.CRITICAL_LISTENING_ZONE)
                selectedDevices = (List) savedInstanceState.getSerializable("selected_speaker_list");
        }
    }

    /**
     * Ignores position -1 and separator rows. Group rows open the update dialog when all devices
     * are idle, the controller-update dialog when any is playing, and otherwise set the zone. App
     * rows launch their app. In critical-listening mode a speaker tap checks the radio button and
     * routes by pairing error, activity and grouping. In default mode hidden non-editable rows
     * only show their status, and other rows toggle their checkbox.
     */
    private void onItemClick(LinearListView _view, View _v, int _pos, long _id) {
        if (_pos == -1) {
            new StringBuilder().append("onItemClick - ").append(_pos);
            return;
        }

        ModularListAdapter _adapter = (ModularListAdapter) listView.getAdapter();
        ListItem _li = _adapter.getItem(_pos);

        if (_li.getType() == ItemType.LIST_ITEM_TEXT_ICON_SEPARATOR || _li.getType() == ItemType.LIST_ITEM_SEPARATOR)
            return;

        int _size = _adapter.getCount();

        new StringBuilder().append("onItemClick - position: ").append(_pos).append(", size: ").append(_size);
        if (_size > _pos) {
            if (_li.getData() instanceof SpeakerGroup) {
                if (SpeakerZoneUtils.areAllDevicesIdle((SpeakerGroup) _li.getData()))
                    viewModel.postGroupDialog(SpeakerDialogs.DialogType.SHOW_NEEDS_UPDATE_GROUP_DIALOG, (SpeakerGroup) _li.getData());
                else if (SpeakerZoneUtils.areAnyDevicesPlaying((SpeakerGroup) _li.getData()))
                    viewModel.postGroupDialog(SpeakerDialogs.DialogType.SHOW_MCU_UPDATE_GROUP_DIALOG, (SpeakerGroup) _li.getData());
                else
                    setZoneFromItem(_li, Zone.DEFAULT_ZONE);
                return;
            }

            if (_li.getData() instanceof String && ((String) _li.getData()).equals("list_item_headphones_app")) {
                ApplicationSingleton.launchHeadFi(getActivity());
                return;
            }

            if (_li.getData() instanceof String && ((String) _li.getData()).equals("list_item_philips_fine_tune_app")) {
                final ApplicationSingleton _controller = ApplicationSingleton.getInstance();
                _controller.launchPackage("com.tpvision.philipshe");
                return;
            }

            if (moduleType == Zone.CRITICAL_LISTENING_ZONE) {
                RadioButton rb = (RadioButton) _v.findViewById(ViewIds.radioButton);

                if (rb != null)
                    rb.setChecked(true);

                // A pairing error code other than -1 is posted and stops further handling of the
                // tap.
                if (_li.getData() != null && _li.getData() instanceof DeviceGroup) {
                    DeviceGroup _deviceGroup = (DeviceGroup) _li.getData();
                    int _errorCode = viewModel.getPairingErrorCode(_deviceGroup);

                    if (_errorCode != -1) {
                        viewModel.postError(_errorCode);
                        return;
                    }
                }

                if (SpeakerZoneUtils.isDeviceActive((DeviceGroup) _li.getData())) {
                    viewModel.handleUpdateStatus((DeviceGroup) _li.getData());
                } else if (SpeakerZoneUtils.isDeviceGrouped((DeviceGroup) _li.getData()))
                    viewModel.postDeviceDialog(SpeakerDialogs.DialogType.SHOW_MCU_UPDATE_DEVICE_DIALOG, (DeviceGroup) _li.getData());
                else {
                    // The zone is set first, and the critical-listening mode is then reapplied,
                    // which also repeats the audio-mode broadcast.
                    setZoneFromItem(_li, Zone.CRITICAL_LISTENING_ZONE);
                    setModuleType(Zone.CRITICAL_LISTENING_ZONE);
                }

                return;
            }

            // hidden items that cannot be edited only show their status
            if (!_li.getEditable() && _li.getHidden()) {
                // The group-unavailable title gets its longer message; any other hidden row shows
                // its own title.
                if (_li.getTitle().toString().equalsIgnoreCase(getString(StringResourceIds.groupUnavailableTitle)))
                    Toast.makeText(getContext(), getString(StringResourceIds.groupUnavailableMessage), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getContext(), _li.getTitle(), Toast.LENGTH_SHORT).show();

                return;
            }

            CheckBox _checkBox = (CheckBox) _v.findViewById(ViewIds.speakerCheckBox);

            if (_checkBox != null)
                _checkBox.setChecked(!_li.getActive());
        } else {
            new StringBuilder().append("onItemClick - size is < ").append(_pos);
        }
    }

    /**
     * Done closes the footer state and commits the selection.
     */
    private void onDoneClicked(View _view) {
        footerExpanded = false;
        refreshSpeakerList();
    }

    @Override
    public void onReset() {
        // Shows the dialog helper's fragment dialog; its completion callback does nothing.
        dialogHelper.showFragmentDialog(getActivity().getSupportFragmentManager(), new Callback() {
            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Recomputes the panels from the adapter's selection. Because && binds tighter than ||,
     * primaryDevices is refetched whenever both panels are closed, or when it is empty; while it
     * is still null the panels must both be closed, and the first clause then skips the size
     * check. Each selected device is removed from the snapshot and checked against usable primary
     * entries. A match opens the header with a stream-from label, and no match with a non-empty
     * selection opens the footer.
     */
    @Override
    public void onRetry() {
        // refresh the primary device list
        if (footerExpanded == false && headerExpanded == false || primaryDevices.size() == 0) {
            primaryDevices = speakerRepository.getServices(InputSource.TV_MULTIROOM, SortOrder.ALPHABETICAL);
        }

        ModularListAdapter _adapter = (ModularListAdapter) listView.getAdapter();
        List<DeviceGroup> removeList = new ArrayList<>();
        List<ListItem> selected = _adapter.getSelectedItems();

        boolean _hasPrimaryDevice = false;

        for (int i = 0; i < selected.size(); i++) {
            DeviceGroup _device = (DeviceGroup) selected.get(i).getData();

            // An empty snapshot is reset to null, which lets applyListToAdapter clear the
            // selection on the next rebuild.
            if (selectedDevices != null) {
                if (selectedDevices.size() != 0) {
                    selectedDevices.remove(_device);
                } else {
                    selectedDevices = null;
                }
            }

            removeList.add(_device);

            for (DeviceGroup _zoneItem : (List<DeviceGroup>) primaryDevices) {
                // Unavailable devices, stereo pairs and three-mode layouts never count as a
                // primary device.
                if (isDeviceUnavailable(_zoneItem))
                    continue;

                if (_zoneItem.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                    continue;
                }

                if (_zoneItem instanceof SpeakerLayout && ((SpeakerLayout) _zoneItem).isThreeMode()) {
                    continue;
                }

                if (_device.equals(_zoneItem)) {
                    _hasPrimaryDevice = true;
                    break;
                }
            }
        }

        final boolean _enabled = !_hasPrimaryDevice && selected.size() > 0;
        boolean _select = _hasPrimaryDevice;

        if (_select) {
            if (!headerExpanded) {
                headerLayout.setVisibility(View.VISIBLE);
                primaryButton.setVisibility(View.GONE);
                actionButtons.setVisibility(View.GONE);
                ViewAnimUtils.expand(slideInLayout, 300L, this::onSlideOutComplete);
            }

            boolean _hasSpeakersA = false;
            boolean _hasSpeakersB = false;

            // Devices reporting any speakers set the first flag and the rest the second; with both
            // present the button offers both, otherwise the matching single choice.
            for (DeviceGroup dg : removeList) {
                if (dg.hasAnySOrB())
                    _hasSpeakersA = true;
                else
                    _hasSpeakersB = true;
            }

            if (_hasSpeakersA && _hasSpeakersB) {
                groupToggleButton.setText(getString(StringResourceIds.streamFromBoth));
                groupToggleButton.setIcon(ContextCompat.getDrawable(themedContext, ResourceIds.streamFromBothIcon));
            } else if (_hasSpeakersA) {
                groupToggleButton.setText(getString(StringResourceIds.streamFromFirst));
                groupToggleButton.setIcon(ContextCompat.getDrawable(themedContext, ResourceIds.streamFromFirstIcon));
            }
            else if (_hasSpeakersB) {
                groupToggleButton.setText(getString(StringResourceIds.streamFromSecond));
                groupToggleButton.setIcon(ContextCompat.getDrawable(themedContext, ResourceIds.streamFromSecondIcon));
            }

            headerExpanded = true;
        }

        // When every selected device is configured the button is dimmed to alpha 77 of 255, about
        // 30%, matching the case where streamFrom reports streaming as unavailable.
        if (getConfiguredDevices().size() == removeList.size()) {
            groupToggleButton.getBackground().setAlpha(77);
        } else {
            groupToggleButton.getBackground().setAlpha(255);
        }

        updateFooter(_enabled, _enabled || _select);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The broadcaster is set here because onCreate, which runs after attach, already uses it
        // in setModuleType and to register the receiver.
        broadcaster = LocalBroadcastManager.getInstance(activity);
    }

    /**
     * Gets the singletons, starts with empty lists, applies the stored mode (sending the
     * audio-mode broadcast) and starts at ZONE_0. The receiver stays registered until onDestroy,
     * so it also receives broadcasts while the view is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zoneManager = ZoneModuleStore.getInstance();
        appController = ApplicationSingleton.getInstance();
        playerManager = PlayerFacade.getInstance();
        softwareUpdater = UpdateManager.getInstance();
        speakerRepository = GarraBexController.getInstance();
        zoneDevices = new ArrayList();
        groups = new ArrayList();
        moduleType = Zone.DEFAULT_ZONE;
        getActivity().getSharedPreferences("start_panel_state_shared_preferences", Context.MODE_PRIVATE);

        final Zone _newType = loadStartPanelMode();
        setModuleType(_newType);
        moduleType = _newType;

        currentZone = ZoneId.ZONE_0;
        SpeakerZoneUtils.initIconColors();

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String _action = intent.getAction();

                // A full refresh drops the snapshot, rebuilds the list with no selection and
                // closes the header, footer and buttons.
                if ("com.solrovia.garrabex.speaker.refresh_speaker_list".equals(_action)) {
                    selectedDevices = null;
                    viewModel.resetState();
                    viewModel.setEnabled(true);
                    viewModel.refreshState();
                    refreshList();
                    headerLayout.setVisibility(View.GONE);
                    primaryButton.setVisibility(View.GONE);
                    actionButtons.setVisibility(View.GONE);
                    footerExpanded = false;
                    headerExpanded = false;
                }

                // refreshPending is held true during this rebuild so already selected speakers are
                // not marked busy, and the snapshot keeps them active in the new rows.
                if ("com.solrovia.garrabex.speaker.refresh_speaker_list_when_speaker_selected".equals(_action)) {
                    refreshPending = true;
                    viewModel.resetState();
                    viewModel.setEnabled(true);
                    snapshotSelectedDevices();
                    refreshList();
                    refreshPending = false;
                }

                if ("com.solrovia.garrabex.speaker.update_start_panel_mode".equals(_action)) {
                    applyStartPanelMode();
                }
            }
        };

        IntentFilter _filter = new IntentFilter();
        _filter.addAction("com.solrovia.garrabex.speaker.refresh_speaker_list");
        _filter.addAction("com.solrovia.garrabex.speaker.refresh_speaker_list_when_speaker_selected");
        _filter.addAction("com.solrovia.garrabex.speaker.update_start_panel_mode");
        broadcaster.registerReceiver(refreshReceiver, _filter);
    }

    /**
     * The view model is scoped to this fragment. When a dialog was showing at save time, the saved
     * target's type decides whether a device or group dialog is posted again, falling back to a
     * device dialog with no target.
     */
    @Override
    public View onCreateView(LayoutInflater _inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = _inflater.inflate(ResourceIdsSetOne.zoneModuleLayout, container, false);
        viewModel = (SpeakerPairingViewModel) new androidx.lifecycle.ViewModelProvider(this).get(SpeakerPairingViewModel.class);
        viewModel.getZoneLive().observe(getViewLifecycleOwner(), id -> setCurrentZone((ZoneId) id));
        viewModel.getPairingStateLive().observe(getViewLifecycleOwner(), result -> onEnabledChanged((SingleUseValue) result));
        viewModel.getErrorCodeLive().observe(getViewLifecycleOwner(), code -> showErrorToast((SingleUseValue) code));
        viewModel.getLinkStateLive().observe(getViewLifecycleOwner(), link -> launchSourceBrowser((SingleUseValue) link));

        if (savedInstanceState != null && savedInstanceState.getBoolean("is_dialog_showing", false)) {
            SpeakerDialogs.DialogType _type = (SpeakerDialogs.DialogType) savedInstanceState.get("dialog_type");
            if (savedInstanceState.get("dialog_selected_device") instanceof DeviceGroup) {
                DeviceGroup _selectedDevice = (DeviceGroup) savedInstanceState.get("dialog_selected_device");
                viewModel.postDeviceDialog(_type, _selectedDevice);
            } else if (savedInstanceState.get("dialog_selected_device") instanceof SpeakerGroup) {
                SpeakerGroup _selectedDevice = (SpeakerGroup) savedInstanceState.get("dialog_selected_device");
                viewModel.postGroupDialog(_type, _selectedDevice);
            }
            else
                viewModel.postDeviceDialog(_type, null);
        }

        observeErrors();
        observeData();
        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate, matching its lifetime to the fragment
        // rather than to the view.
        broadcaster.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onDestroyView() {
        // The adapter and click listener are detached and every view reference cleared, so
        // onViewCreated looks them up again for the next view.
        super.onDestroyView();

        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
        }

        headerView = null;
        slideInLayout = null;
        headerLayout = null;
        groupToggleButton = null;
        headerCloseButton = null;
        listView = null;
        listContainer = null;
        scrollView = null;
        progressBar = null;
        emptyView = null;
        primaryButton = null;
        actionButtons = null;
        dividerView = null;
    }

    /**
     * Replaces the adapter rows and notifies it; when no snapshot exists the selection is cleared,
     * and the backgrounds follow the mode. When no adapter is attached nothing happens.
     */
    protected final void applyListToAdapter(List aNodeList) {
        ModularListAdapter _adapter = (ModularListAdapter) getListAdapter();

        if (_adapter != null) {
            // replace the adapter items
            _adapter.replaceItems(aNodeList);

            // inform the adapter that the content was changed
            _adapter.notifyDataSetChanged();

            // clear the selection list
            if (selectedDevices == null)
                _adapter.clearSelection();

            if (moduleType != null && moduleType == Zone.CRITICAL_LISTENING_ZONE) {
                listContainer.setBackgroundColor(ContextCompat.getColor(themedContext, StringIds.criticalListeningBackground));
                scrollView.setBackgroundColor(ContextCompat.getColor(themedContext, StringIds.criticalListeningBackground));
            } else {
                listContainer.setBackgroundColor(ContextCompat.getColor(themedContext, StringIds.defaultBackground));
                scrollView.setBackgroundColor(ContextCompat.getColor(themedContext, StringIds.defaultBackground));
            }
        }
    }

    /**
     * Completion callback passed to the dialog helper by onReset.
     */
    interface Callback {
        void onComplete();
    }
}
