/*
 * Shows the devices of the active zone as a list the user picks from to rename one. A polling
 * thread sends messages to a weakly held handler, and each message calls updateList, which
 * rebuilds every row through getDummyItems and setItems2. A click runs a fixed chain of checks:
 * blocked devices get a toast, stereo pairs go to a stereo name chooser, and all other devices go
 * to the plain rename chooser, both reached by local broadcast. A preview plays an audio cue when
 * the device supports one. onAttach and createContentView must set the shared fields before
 * onResume builds the first list.
 */
package rename;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.device.AudioCueTask;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.AppResIds;
import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.InputPort;
import com.solrovia.garrabex.PollingThread;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.DeviceRole;
import com.solrovia.garrabex.sdk.controller.PairingAvailability;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class RenameDeviceListFragment extends BaseStaticListFragment {
     /**
      * Null whenever the fragment is paused or destroyed. onResume starts a thread only when this
      * is null, and onPause and onDestroy stop it and clear it, so at most one poller runs at a
      * time.
      */
     private PollingThread refreshThread;
     private GarraBexController deviceController;
     private ApplicationSingleton appManager;
     /**
      * Built in createContentView because it needs a Context; getDummyItems calls it for every
      * row.
      */
     private SpeakerStatusResolver itemFactory;
     private WeakHandler handler;

     /**
      * Static, so every instance shares it; filled once in the static block. Holds one boolean per
      * rule and is handed unchanged to getDrawableWithRules for each row.
      */
     private static final Map ruleVisibility = new HashMap();

     /**
      * Holds the fragment through a WeakReference, so messages still queued from the polling
      * thread do not keep a finished fragment in memory.
      */
     private static class WeakHandler extends Handler {
          private final WeakReference fragment;

          private WeakHandler(RenameDeviceListFragment fragment) {
               this.fragment = new WeakReference(fragment);
          }

          @Override
          public void handleMessage(Message msg) {
               // Returns null once the fragment has been collected, and the message is then
               // dropped.
               RenameDeviceListFragment target = (RenameDeviceListFragment) this.fragment.get();
               if (target != null) {
                    target.updateList();
               }
          }
     }

     static {
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_RECEIVER_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_AUX_SOLROVIA_SPEAKER_RULE, true);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_MCU_UPDATE_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_OPTIONAL_UPDATE_RULE, true);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_MANDATORY_UPDATE_RULE, true);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_CAPRICA_NO_LONGER_SUPPORTED_RULE, true);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_SPOTIFY_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_BLUETOOTH_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_PAIRED_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINKED_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_LINE_IN_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_REAR_CHANNEL_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_TV_MULTIROOM_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_IN_UPDATE_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_EXTERNAL_SOURCE_RULE, false);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_NAME_BASED_RULE, true);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_RULE, true);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_STEREO_MISSING_SPEAKER_RULE, true);
          ruleVisibility.put(SpeakerStatusResolver.ListItemRule.LIST_ITEM_DEFAULT_RULE, true);
     }

     /**
      * True only when all three hold: the device is not AVAILABLE_TO_PAIR_OR_LINK in the active
      * zone, its type is SPEAKER, and the controller reports it grouped. For example, an ungrouped
      * speaker is never unavailable here, whatever its pairing state.
      */
     private boolean isDeviceUnavailable(DeviceGroup device) {
          return this.deviceController.getPairingAvailability(device, this.appManager.getActiveZone()) != PairingAvailability.AVAILABLE_TO_PAIR_OR_LINK && DeviceRole.SPEAKER == device.getDeviceType() && this.deviceController.isGrouped(device);
     }

     /**
      * Rebuilds the whole list from the controller's current devices on each call, from onResume
      * and from every poll message.
      */
     private void updateList() {
          setItems2(getDummyItems());
     }

     @Override
     protected ApplicationSingleton.PaddingSide getCheckMode() {
          return ApplicationSingleton.PaddingSide.LEFT;
     }

     @Override
     protected CharSequence getSubtitle() {
          return getString(StringResourceIds.renameSelectSubtitle);
     }

     @Override
     protected int getTitleColor() {
          return StringIds.stringIdLowerB2;
     }

     @Override
     protected View getEmptyView2(LayoutInflater inflater) {
          // Inflated with no parent; the cast on the next line needs the layout's root view to be
          // a TextView.
          View deviceCount = inflater.inflate(InputPort.emptyListLayout, null, false);
          ((TextView) deviceCount).setText(StringResourceIds.emptyListText);
          return deviceCount;
     }

     @Override
     public void onResume() {
          super.onResume();
          // Fills the list right away so it is not empty until the first poll message arrives.
          updateList();
          if (this.refreshThread == null) {
               this.refreshThread = new PollingThread(this.handler, 2000L, "RenameSelectDeviceFragment Thread");
               this.refreshThread.start();
          }
     }

     @Override
     public void onPause() {
          // Stops polling while the fragment is not visible; clearing the field lets the next
          // onResume start a new thread.
          if (this.refreshThread != null) {
               this.refreshThread.stopPolling();
               this.refreshThread = null;
          }
          super.onPause();
     }

     @Override
     public void onDestroy() {
          // Same stop-and-clear as onPause; the null check makes it do nothing when onPause
          // already cleared the thread.
          if (this.refreshThread != null) {
               this.refreshThread.stopPolling();
               this.refreshThread = null;
          }
          super.onDestroy();
     }

     @Override
     protected void onListItemClick(AdapterView adapterView, View view, int position, long id, ListItemConfig data) {
          // The payload is the DeviceGroup stored by getDummyItems.
          DeviceGroup device = (DeviceGroup) data.getPayload();
          Context context = getActivity();
          // The first matching branch wins: update needed, then unavailable, then pairable but
          // with no zone index, then stereo pair, then a normal rename. For example, a grouped
          // speaker that also needs an update shows only the update toast.
          if (ApplicationSingleton.needsUpdate(device)) {
               Toast.makeText(context.getApplicationContext(), StringResourceIds.updateRequiredToast, Toast.LENGTH_SHORT).show();
          } else if (this.isDeviceUnavailable(device)) {
               Toast.makeText(context.getApplicationContext(), StringResourceIds.deviceUnavailableToast, Toast.LENGTH_SHORT).show();
          } else if (ApplicationSingleton.isAvailableToPair(device, this.appManager.getActiveZone()) && this.appManager.getZoneIndexOf(device) == -1) {
               Toast.makeText(context.getApplicationContext(), StringResourceIds.notInZoneToast, Toast.LENGTH_SHORT).show();
          } else if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
               if (device.getAllNames().size() == 2) {
                    Intent i = new Intent();
                    // The action picks the stereo name chooser. The extras carry the device and a
                    // return tag equal to getDataKey.
                    i.setAction("com.solrovia.garrabex.speaker.ui.stereo.stereo_choose_name_fragment");
                    i.putExtra("com.solrovia.garrabex.speaker.ui.stereo.garrabex_device_intent_extra", device);
                    i.putExtra("com.solrovia.garrabex.speaker.ui.stereo.return_fragment_tag_intent_extra", "RenameSelectDeviceFragment");
                    this.getLocalBroadcastManager().sendBroadcast(i);
               } else {
                    Toast.makeText(context.getApplicationContext(), StringResourceIds.stereoPairIncompleteToast, Toast.LENGTH_SHORT).show();
               }
          } else {
               // Every device that passes all the checks goes to the plain rename chooser, with
               // the same two extras as the stereo path.
               Intent i = new Intent();
               i.setAction("com.solrovia.garrabex.speaker.ui.rename.rename_choose_name_fragment");
               i.putExtra("com.solrovia.garrabex.speaker.ui.rename.garrabex_device_intent_extra", device);
               i.putExtra("com.solrovia.garrabex.speaker.ui.rename.return_fragment_tag_intent_extra", "RenameSelectDeviceFragment");
               this.getLocalBroadcastManager().sendBroadcast(i);
          }

     }

     @Override
     protected boolean onItemPreview(ListItemConfig data, int position) {
          // getDummyItems sets focusable when the device does not support audio cues, so such rows
          // show a toast instead. Both branches return true.
          if (data.isFocusable()) {
               Toast.makeText(this.getActivity().getApplicationContext(), StringResourceIds.audioCueUnavailableToast, Toast.LENGTH_SHORT).show();
               return true;
          } else {
               DeviceGroup device = (DeviceGroup) data.getPayload();
               // Does nothing when there is no device or the controller cannot play a cue on it.
               if (device != null && this.deviceController.canPlayAudioCue(device)) {
                    new AudioCueTask(getTag(), this.deviceController).execute(new DeviceGroup[]{device});
               }

               return true;
          }
     }

     @Override
     protected int getThemeResId() {
          return ResourceIdsSetSeven.listTheme;
     }

     @Override
     protected boolean shouldUseActionBar() {
          return true;
     }

     @Override
     protected String getDataKey() {
          // The same string is sent as the return tag in both chooser broadcasts.
          return "RenameSelectDeviceFragment";
     }

     @Override
     protected View createContentView(Context context, ViewGroup root, Bundle savedInstanceState) {
          // Set before super builds the view, so the resolver exists when list items are built.
          this.itemFactory = new SpeakerStatusResolver(context);
          return super.createContentView(context, root, savedInstanceState);
     }

     /**
      * All three fields must be set before onResume or updateList runs.
      */
     @Override
     public void onAttach(Context context) {
          super.onAttach(context);
          this.deviceController = GarraBexController.getInstance();
          this.appManager = ApplicationSingleton.getInstance();
          // Created here so the PollingThread started in onResume receives a non-null handler.
          this.handler = new WeakHandler(this);
     }

     @Override
     protected List getDummyItems() {
          ArrayList configs = new ArrayList();
          List devices = this.deviceController.getDevices(this.appManager.getActiveZone(), SortOrder.ALPHABETICAL);
          if (devices != null) {
               int counter = 0;
               Iterator iterator = devices.iterator();

               while (iterator.hasNext()) {
                    DeviceGroup device = (DeviceGroup) iterator.next();
                    if (device != null) {
                         String name = device.getSelectedName();
                         boolean selectable = false;
                         ListItemConfig config;
                         // Mirrors the click checks. A device that is not unavailable and is
                         // either not pairable or already has a zone index gets the audio-cue row
                         // layout. Any other device takes the else branch with selectable set to
                         // true.
                         if (!this.isDeviceUnavailable(device) && (!ApplicationSingleton.isAvailableToPair(device, this.appManager.getActiveZone()) || this.appManager.getZoneIndexOf(device) != -1)) {
                              config = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT_AUDIO_CUE);
                              // Focusable marks a device without audio-cue support; onItemPreview
                              // reads it.
                              config.setFocusable(!ApplicationSingleton.isAudioCueSupported(device));
                              selectable = false;
                         } else {
                              selectable = true;
                              config = new ListItemConfig(ListItemType.SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT);
                         }

                         int index = counter % SpeakerStatusResolver.speakerTypeIdsView.size();
                         int stringId = StringIds.deviceIconColor;
                         // These holders are filled in by getDrawableWithRules and read after it
                         // returns.
                         AtomicBoolean subStringIdBuilder = new AtomicBoolean(false);
                         AtomicBoolean deviceRule = new AtomicBoolean(false);
                         StringBuilder color = new StringBuilder();
                         AtomicBoolean isHidden = new AtomicBoolean(false);
                         AtomicBoolean mcuUpdate = new AtomicBoolean(false);
                         Drawable drawable = this.itemFactory.getDrawableWithRules(device, stringId, subStringIdBuilder, deviceRule, color, isHidden, mcuUpdate, ruleVisibility);
                         String subText = null;
                         int textColor;
                         // With a null drawable, highlight and subtext are skipped and subText
                         // stays null.
                         if (drawable != null) {
                              if (subStringIdBuilder.get() || !selectable) {
                                   ++counter;
                              }

                              // When isHidden is false the row is highlighted with -666. When it
                              // is true, highlight is off and the color is dark red if mcuUpdate
                              // is set, otherwise black.
                              if (!isHidden.get()) {
                                   textColor = -666;
                              } else {
                                   Context context = this.getContext();
                                   textColor = mcuUpdate.get() ? ContextCompat.getColor(context, android.R.color.holo_red_dark) : ContextCompat.getColor(context, android.R.color.black);
                              }

                              config.setHighlight(!isHidden.get(), textColor);
                              // The resolver's text becomes the row key only when deviceRule was
                              // set.
                              if (deviceRule.get()) {
                                   subText = color.toString();
                              }
                         }

                         config.setTitle(name);
                         config.setKey(subText);
                         // Every row is marked hidden and its clickable flag follows selectable.
                         config.setHidden(true);
                         config.setClickable(selectable);
                         // Rows that took the else branch above get the fixed unavailable icon;
                         // all other rows get the resolver's drawable, which may be null.
                         if (selectable) {
                              config.setIconRes(AppResIds.unavailableDeviceIcon);
                         } else {
                              config.setIcon(drawable);
                         }

                         // Read back by onListItemClick and onItemPreview.
                         config.setPayload(device);
                         configs.add(config);
                    }
               }
          }

          return configs;
     }
}
