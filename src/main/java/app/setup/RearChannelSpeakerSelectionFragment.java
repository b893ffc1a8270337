/*
 * Lists speakers that can fill one surround slot (front, surround left, surround right or stereo
 * rear). When a valid device is tapped, it broadcasts an intent that moves on to distance
 * selection or to a left-speaker check. The factory methods pack the slot devices into arguments,
 * and onCreate unpacks them into devicesByType. createContentView builds a list header whose image
 * blinks between two icons while the fragment is resumed. getDummyItems filters and labels each
 * device into a row and is rerun on zone events, and selectDevice repeats the checks on a tap
 * before choosing a toast, a dialog or the next screen.
 */
package app.setup;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttributeIds;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.ResourceIdsSetThree;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.InputSource;
import com.solrovia.garrabex.sdk.controller.NetworkType;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.SortOrder;
import com.solrovia.garrabex.sdk.controller.SpeakerLayout;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.update.UpdateManager;
import com.solrovia.garrabex.speaker.SpeakerStatusResolver;
import app.renvoro.SetupType;
import app.renvoro.SpeakerDialogFragment;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.update.state.UpdateAvailability;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Zone events reach this fragment only between onResume and onPause, because the listener is
 * registered and removed there.
 */
public class RearChannelSpeakerSelectionFragment extends SpeakerDialogFragment implements ZoneEventListener {

    /**
     * All four maps are keyed by the same four SpeakerType values. speakerIconIds and
     * speakerTitleIds hold string resource ids, and the other two hold drawable ids. A lookup with
     * any other type returns null, and the getters below throw when they unbox it to int.
     */
    private static Map<SpeakerType, Integer> speakerIconIds = new HashMap<>();
    private static Map<SpeakerType, Integer> speakerTitleIds = new HashMap<>();
    private static Map<SpeakerType, Integer> speakerRearIconIds = new HashMap<>();
    private static Map<SpeakerType, Integer> speakerRearDrawableIds = new HashMap<>();

    static {
        speakerIconIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, StringResourceIds.surround_assigned_front);
        speakerIconIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, StringResourceIds.surround_assigned_left);
        speakerIconIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, StringResourceIds.surround_assigned_right);
        speakerIconIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, StringResourceIds.surround_assigned_rear);

        speakerTitleIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, StringResourceIds.surround_header_front);
        speakerTitleIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, StringResourceIds.surround_header_left);
        speakerTitleIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, StringResourceIds.surround_header_right);
        speakerTitleIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, StringResourceIds.surround_header_rear);

        speakerRearIconIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, ResourceIds.surround_front_header);
        speakerRearIconIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, ResourceIds.surround_left_header);
        speakerRearIconIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, ResourceIds.surround_right_header);
        speakerRearIconIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, ResourceIds.surround_rear_header);

        speakerRearDrawableIds.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, ResourceIds.surround_front_image);
        speakerRearDrawableIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, ResourceIds.surround_left_image);
        speakerRearDrawableIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, ResourceIds.surround_right_image);
        speakerRearDrawableIds.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, ResourceIds.surround_rear_image);
    }

    /**
     * Filled once in onCreate with all four slot keys, some of them with null values. The
     * no-receiver factory leaves the rear slot null, and the rear-receiver factory leaves left and
     * right null.
     */
    private Map<SpeakerType, DeviceGroup> devicesByType = new HashMap<>();
    private SpeakerStatusResolver iconProvider;
    /**
     * The slot being assigned on this screen; it selects header images, titles, subtitles and
     * which device list and checks apply.
     */
    private SpeakerType deviceType;
    private SetupType setupType;
    /**
     * Has an effect only together with the stereo rear slot, where it switches header images,
     * titles and labels to their rear-receiver versions.
     */
    private boolean rearReceiver;
    /**
     * Forwarded to distance selection only when the chosen device is the one already stored for
     * the current slot.
     */
    private String distance;
    /**
     * Null until createContentView runs, and every launch sends through it, so selection can only
     * follow view creation.
     */
    private LocalBroadcastManager localBroadcastManager;
    private final GarraBexController deviceManager = GarraBexController.getInstance();
    private final UpdateManager updateManager = UpdateManager.getInstance();
    private final ApplicationSingleton appManager = ApplicationSingleton.getInstance();
    private ImageView transitionImage;
    private TransitionDrawable transitionDrawable;
    /**
     * With a rear receiver in the stereo slot, only 1 or 2 are accepted and any other count makes
     * createContentView throw. The no-receiver factory fixes it at 2, a value that no path reads
     * while rearReceiver is false.
     */
    private int rearDeviceCount;

    /**
     * Fades the header forward when the tag is false and back when it is true, then flips the tag,
     * so each call undoes the previous one.
     */
    private Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            // The tag holds the current fade direction. It must be a Boolean, because a null tag
            // throws here on unboxing; createContentView and onPause both reset it to false.
            @SuppressWarnings("ConstantConditions") Boolean value = (Boolean) transitionImage.getTag();
            if (value) {
                transitionDrawable.reverseTransition(1000);
            } else {
                transitionDrawable.startTransition(1000);
            }
            transitionImage.setTag(!value);

            // The runnable reposts itself, so the loop runs until onPause removes it.
            transitionImage.postDelayed(this, 1000);
        }
    };

    /**
     * Builds the screen for separate left and right surround speakers, with the rear slot null and
     * rearReceiver false.
     */
    public static RearChannelSpeakerSelectionFragment newInstanceNoRearReceiver(SpeakerType seedDeviceId,
                                                                                SetupType setupType,
                                                                                DeviceGroup frontDevice,
                                                                                DeviceGroup leftDevice,
                                                                                DeviceGroup rightDevice,
                                                                                String distance) {

        return newInstanceWithArgs(seedDeviceId, setupType, frontDevice, leftDevice, rightDevice, null, false, distance, 2);
    }

    /**
     * Builds the screen for a single rear slot, with left and right null. For the stereo rear slot
     * with a receiver, rearDeviceCount picks the header art, and a count above 1 sends a tap to
     * the left-speaker check instead of straight to distance selection.
     */
    public static RearChannelSpeakerSelectionFragment newInstanceWithRearReceiver(SpeakerType seedDeviceId,
                                                                                  SetupType setupType,
                                                                                  DeviceGroup frontDevice,
                                                                                  DeviceGroup rearDevice,
                                                                                  boolean isRearReceiver,
                                                                                  String distance,
                                                                                  int rearDeviceCount) {
        return newInstanceWithArgs(seedDeviceId, setupType, frontDevice, null, null, rearDevice, isRearReceiver, distance, rearDeviceCount);
    }

    private static RearChannelSpeakerSelectionFragment newInstanceWithArgs(SpeakerType seedDeviceId,
                                                                           SetupType setupType,
                                                                           DeviceGroup frontDevice,
                                                                           DeviceGroup leftDevice,
                                                                           DeviceGroup rightDevice,
                                                                           DeviceGroup rearDevice,
                                                                           boolean isRearReceiver,
                                                                           String distance,
                                                                           int deviceCount) {

        RearChannelSpeakerSelectionFragment speakerLeftSelection = new RearChannelSpeakerSelectionFragment();

        // Add parameters to this fragment
        Bundle arguments = new Bundle();
        // These keys must match the ones read back in onCreate.
        arguments.putSerializable("SetupType", setupType);
        arguments.putSerializable("DeviceType", seedDeviceId);
        arguments.putSerializable("FrontDevice", frontDevice);
        arguments.putSerializable("LeftDevice", leftDevice);
        arguments.putSerializable("RightDevice", rightDevice);
        arguments.putSerializable("RearDevice", rearDevice);
        arguments.putBoolean("RearReceiverDevice", isRearReceiver);
        arguments.putInt("RearDeviceCount", deviceCount);
        // A null distance is stored as is and read back as null in onCreate.
        arguments.putString("Distance", distance);

        // Add the bundle as the arguments to the fragment.
        speakerLeftSelection.setArguments(arguments);

        return speakerLeftSelection;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must come from newInstanceWithArgs; without them args is null and every read
        // below throws.
        Bundle args = getArguments();
        setupType = (SetupType) args.getSerializable("SetupType");
        deviceType = (SpeakerType) args.getSerializable("DeviceType");

        // All four keys are put even when their device is null, so a slot with no device reads
        // back as null from devicesByType.
        devicesByType.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, (DeviceGroup) args.getSerializable("FrontDevice"));
        devicesByType.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, (DeviceGroup) args.getSerializable("LeftDevice"));
        devicesByType.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, (DeviceGroup) args.getSerializable("RightDevice"));
        devicesByType.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, (DeviceGroup) args.getSerializable("RearDevice"));

        rearReceiver = args.getBoolean("RearReceiverDevice");

        rearDeviceCount = args.getInt("RearDeviceCount");

        distance = args.getString("Distance");
    }

    /**
     * createContentView must already have run, since transitionImage and transitionDrawable are
     * only assigned there.
     */
    @Override
    public void onResume() {
        super.onResume();
        // This post is paired with removeCallbacks in onPause, so each onResume starts exactly one blink
        // loop.
        transitionImage.postDelayed(blinkRunnable, 1000);
        deviceManager.addZoneEventListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The blink is stopped and rewound to the start state, so the next onResume begins from tag
        // false and an unreversed transition.
        transitionImage.removeCallbacks(blinkRunnable);
        transitionImage.setTag(false);
        transitionDrawable.resetTransition();
        deviceManager.removeZoneEventListener(this);
    }

    @Override
    protected Drawable getLogo() {
        // The icon is mutated before it is wrapped and tinted, so the tint stays on this copy and
        // not on the drawable's shared constant state.
        int iconResId = SpeakerHelper.getSpeakerTypeIconId(deviceType);
        Drawable drawable = DrawableCompat.wrap(ApplicationSingleton.loadDrawable(getResources(),
                ApplicationSingleton.resolveAttribute(getThemedContext(), AttributeIds.speaker_icon_attr), iconResId).mutate());
        DrawableCompat.setTint(drawable, getResources().getColor(ColorIds.icon_tint));
        return drawable;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.speaker_selection_theme;
    }

    @Override
    protected String getDataKey() {
        return "RearChannelSpeakerSelectionFragment";
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected CharSequence getSubtitle() {
        int title;
        // Example: the surround left slot with rearReceiver true still gets the surround-left
        // string; only the stereo slot switches to the rear-receiver subtitle.
        if (rearReceiver && deviceType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE) {
            title = StringResourceIds.rear_receiver_subtitle;
        } else {
            title = SpeakerHelper.getSpeakerTypeStringId(deviceType);
        }
        return getString(title);
    }

    @Override
    protected View createContentView(Context context, ViewGroup container, Bundle savedInstanceState) {
        // Both fields are set before anything else because launches use localBroadcastManager and
        // getDummyItems uses iconProvider.
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        iconProvider = new SpeakerStatusResolver(context);

        // Inflate base layout
        View rootView = super.createContentView(context, container, savedInstanceState);

        // get header image setup
        int deviceTypeHeaderImageId = getRearIconId(deviceType, rearReceiver, rearDeviceCount);
        int deviceTypeImageId = getRearDrawableId(deviceType, rearReceiver, rearDeviceCount);

        // inflate a header that goes in the ListView
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(ResourceIdsSetOne.speaker_selection_header, null);
        // Consuming every touch on the header keeps header taps from being handled as list item
        // clicks.
        headerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // swallow the touch on the header
                return true;
            }
        });

        // initialize the header's views
        ((TextView) headerView.findViewById(ViewIds.header_title)).setText(getDisplayTitleId(deviceType, rearReceiver));

        // Read later by blinkRunnable, onResume and onPause, so it must be assigned before the
        // fragment is resumed.
        transitionImage = (ImageView) headerView.findViewById(ViewIds.header_image);
        // create layer drawable and set the image in the imageView
        LayerDrawable layerDrawable = createTransitionDrawable(context,
                                                              deviceTypeHeaderImageId,
                                                              deviceTypeImageId);
        transitionImage.setImageDrawable(layerDrawable);
        // Starting from false makes the first blink call startTransition.
        transitionImage.setTag(false);

        // add the header to the list view
        getListView().addHeaderView(headerView);

        return rootView;
    }

    /**
     * Non-stereo slots, and the stereo slot without a receiver, use speakerRearIconIds. A stereo
     * slot with a receiver picks by count: 1 gives the one-receiver header, 2 the two-receiver
     * header, and anything else throws. The map lookup uses the field deviceType;
     * createContentView passes that same value as speakerType.
     */
    private int getRearIconId(SpeakerType speakerType, boolean rearReceiver, int rearDeviceCount) {
        int resource;
        if (speakerType != SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE || !rearReceiver) {
            resource = speakerRearIconIds.get(deviceType);
        } else {
            switch (rearDeviceCount) {
                case 1:
                    resource = ResourceIds.surround_one_rear_receiver_header;
                    break;
                case 2:
                    resource = ResourceIds.surround_two_rear_receiver_header;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearDeviceCount + "]");
            }
        }
        return resource;
    }

    /**
     * Same selection rules as getRearIconId, giving the id passed as the end icon of the blinking
     * transition.
     */
    private int getRearDrawableId(SpeakerType speakerType, boolean rearReceiver, int rearDeviceCount) {
        int resource;
        if (speakerType != SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE || !rearReceiver) {
            resource = speakerRearDrawableIds.get(deviceType);
        } else {
            switch (rearDeviceCount) {
                case 1:
                    resource = ResourceIds.surround_one_rear_receiver_image;
                    break;
                case 2:
                    resource = ResourceIds.surround_two_rear_receiver_image;
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported rear devices [" + rearDeviceCount + "]");
            }
        }
        return resource;
    }

    /**
     * Returns a {@link LayerDrawable} blending the two icons and keeps its {@link TransitionDrawable} layer for blinking.
     * @param srtRes The first icon to be blended
     * @param endRes The second icon to be blended
     * @return The layer drawable
     */
    private LayerDrawable createTransitionDrawable(Context context, int srtRes, int endRes) {
        // Layer 1 of the returned drawable must be a TransitionDrawable, or the cast below throws.
        LayerDrawable layerDrawable = SpeakerHelper.createSimpleLayerDrawable(context,
                                                                              srtRes,
                                                                              endRes,
                                                                              true);
        // This reference is kept so that blinkRunnable and onPause can drive and reset the fade.
        transitionDrawable = (TransitionDrawable) layerDrawable.getDrawable(1);
        return layerDrawable;

    }

    @Override
    protected void onListItemClick(AdapterView l, View v, int position, long id, ListItemConfig itemConfig) {
        // A null config is ignored. A direct tap always passes true, so the 2.4 GHz front check
        // runs.
        if (itemConfig != null) {
            DeviceGroup device = (DeviceGroup) itemConfig.getPayload();
            selectDevice(device, true);
        }
    }

    /**
     * Checks whether the specified {@link DeviceGroup} can be used for the current {@link SpeakerType} and continues the setup.
     * @param device The device to be associated to the {@link SpeakerType}.
     * @param checkIfIsMaster Whether or not to check a 2.4 GHz device against the front device.
     */
    private void selectDevice(DeviceGroup device, boolean checkIfIsMaster) {
        // Left, right and stereo rear are surround slots; any other type, such as front, leaves
        // this false and switches the checks below to front rules.
        boolean surroundSpeaker = false;
        switch (deviceType) {
            case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
            case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                surroundSpeaker = true;
                break;
        }

        // The first failing check ends the method with a toast or a dialog, in this order: stereo
        // pair, surround incompatible (surround slots only), unavailable, master controller, busy,
        // MCU update.
        if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
            Toast.makeText(getThemedContext(), StringResourceIds.stereo_pair_not_allowed, Toast.LENGTH_SHORT).show();
            return;
        }

        if (surroundSpeaker && ApplicationSingleton.isSurroundIncompatible(device)) {
            Toast.makeText(getThemedContext(), StringResourceIds.surround_incompatible_message, Toast.LENGTH_SHORT).show();
            return;
        }

        if (SpeakerHelper.isDeviceUnavailable(device, deviceManager)) {
            Toast.makeText(getThemedContext(), StringResourceIds.device_unavailable_message, Toast.LENGTH_SHORT).show();
            return;
        }

        // A master controller is always rejected; the toast only differs by whether it is surround
        // compatible. The cast relies on every master controller being a SpeakerLayout.
        if (SpeakerHelper.isMasterController(device)) {
            if (isDeviceIncompatible((SpeakerLayout) device)) {
                Toast.makeText(getThemedContext(), StringResourceIds.device_incompatible, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getThemedContext(), StringResourceIds.speaker_layout_not_allowed, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        if (deviceManager.isDeviceBusy(device)) {
            Toast.makeText(getThemedContext(), StringResourceIds.device_busy_message, Toast.LENGTH_SHORT).show();
            return;
        }

        if (appManager.needsMcuUpdate(device, true)) {
            showDialogFor(SpeakerHelper.DialogType.MCU_UPDATE_DIALOG, device);
            return;
        }

        // For surround slots, any update state other than NO_UPDATE forces the update dialog; the
        // front slot shows it only when needsMandatoryUpdate is true. Nothing follows this if
        // chain, so this branch ends the method without an explicit return.
        if (ApplicationSingleton.needsMandatoryUpdate(device) || (surroundSpeaker && updateManager.getUpdateSession(device) != UpdateAvailability.NO_UPDATE)) {
            showDialogFor(SpeakerHelper.DialogType.MANDATORY_CAPRICA_UPDATE_DIALOG, device);
        } else if (!surroundSpeaker && device.isAndroidTv()) {
            // Android TV device. Show dialog and exit.
            showDialogFor(SpeakerHelper.DialogType.ANDROID_TV_MULTI_CHANNEL_NOT_SELECT_AS_FRONT_DIALOG, device);
            return;
        } else {
            // Starts true so that a controller error lets setup go ahead.
            boolean isValidRearDevice = true;
            try {
                isValidRearDevice = !deviceManager.isRestrictedFromSurround(device);
            } catch (DeviceGroup.ControllerException ignore) {
                // We can ignore this just try setup anyway.
            }
            if (isValidRearDevice) {
                boolean proceedToSetup = true;

                // Applies only to the front slot, a 2.4 GHz device and a direct tap. Example:
                // tapping a 2.4 GHz speaker that is not the stored front shows the warning dialog,
                // and confirming it reruns selectDevice with false, which skips this check.
                if (checkIfIsMaster && !surroundSpeaker && isWireless24Device(device)) {
                    DeviceGroup front = devicesByType.get(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE);
                    /* On a 2.4 GHz network we can only proceed with the device already selected as front. */
                    proceedToSetup = (front != null && front.equals(device));
                }

                if (proceedToSetup) {
                    // A stereo rear with several receivers goes through the left-speaker check
                    // first; any other slot goes straight to distance selection for the current
                    // slot.
                    if (hasMultipleRearDevices()) {
                        launchCheckLeftSpeaker(device);
                    } else {
                        launchSelectDistance(device, deviceType);
                    }
                } else {
                    showDialogFor(SpeakerHelper.DialogType.MASTER_CONNECTED_24_WARNING_DIALOG, device);
                }
            } else {
                Toast.makeText(getThemedContext(), String.format(getString(StringResourceIds.device_not_rear_capable_format), device.getName()), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Confirming a warning reruns every check except the 2.4 GHz front check, so the same warning
     * cannot come back.
     */
    @Override
    protected void onWarningDialogAction(DeviceGroup device) {
        selectDevice(device, false);
    }

    /**
     * Reads only the first entry of the settings map and casts its value to NetworkType. An empty
     * map throws NoSuchElementException, and a value of another type throws ClassCastException.
     */
    private boolean isWireless24Device(DeviceGroup device) {
        Map.Entry entry = (Map.Entry) device.getSettingsMap().entrySet().iterator().next();
        NetworkType value = (NetworkType) entry.getValue();
        return value == NetworkType.WIRELESS_2_4_G;
    }

    /**
     * Verifies if the specified device can be used for surround setup.
     * @param device A {@link SpeakerLayout} so that the necessary information (compatible features) can be retrieved.
     * @return true if the specified device can't be used, false otherwise.
     */
    private boolean isDeviceIncompatible(SpeakerLayout device) {
        // A controller error leaves result false, so the device is then reported as incompatible.
        boolean result = false;

        try {
            result = deviceManager.isSurroundCompatible(device);
        } catch (DeviceGroup.ControllerException e) {
            // we can ignore this error
        }
        return !result;
    }

    private boolean hasMultipleRearDevices() {
        // Example: stereo slot, rearReceiver true and count 2 gives true; count 1 gives false, and
        // the tap goes straight to distance selection.
        return (deviceType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE && rearReceiver && rearDeviceCount > 1);
    }

    private void launchSelectDistance(DeviceGroup device, SpeakerType deviceType) {
        // Passes true for the RearProceedToSetupPreview extra, while the intent nested for the
        // left-speaker check carries false.
        Intent launchIntent = createSelectDistanceIntent(device, deviceType, true);
        localBroadcastManager.sendBroadcast(launchIntent);
    }

    private void launchCheckLeftSpeaker(DeviceGroup device) {
        // The distance intent is built but not sent here. It carries surround left as its display
        // type and is nested as an extra in the check-left broadcast, next to the device.
        Intent launchSelectDistanceIntent = createSelectDistanceIntent(device, SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, false);
        Intent launchIntent = new Intent();
        launchIntent.setAction("com.solrovia.garrabex.surround_sound.check_left_speaker_fragment");
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.device_serializable_arg", device);
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.distance_launch_intent_arg", launchSelectDistanceIntent);
        localBroadcastManager.sendBroadcast(launchIntent);
    }

    /**
     * The stored distance is sent only if the chosen device equals the one in the current slot;
     * otherwise the extra is null. The device-type extra always comes from the field, while the
     * display type comes from the parameter. Example: the stereo slot reached through
     * launchCheckLeftSpeaker sends device type stereo and display type surround left.
     */
    private Intent createSelectDistanceIntent(DeviceGroup device, SpeakerType deviceType, boolean launchSetupPreview) {
        Intent launchIntent = new Intent();

        String currentDistance = null;
        DeviceGroup deviceGroup = devicesByType.get(this.deviceType);

        // if device selected for distance is the same as the seed device
        if (device.equals(deviceGroup)) {
            currentDistance = distance;
        }

        launchIntent.setAction("com.solrovia.garrabex.surround_sound.select_distance_setup_fragment");
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.device_serializable_arg", device);
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.distance_string_arg", currentDistance);
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg", this.deviceType);
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.display_device_type_serializable_arg", deviceType);
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg", setupType);
        launchIntent.putExtra("RearProceedToSetupPreview", launchSetupPreview);
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.distance_fragment_tag_string_arg", "RenvoRoSelectDistanceFragment");
        return launchIntent;
    }

    private static int getDisplayTitleId(SpeakerType speakerType, boolean isRearReceiver) {
        // Unboxing the map value throws for a type with no entry; the rear-receiver branch never
        // reaches the map.
        return isRearReceiver && speakerType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE ? StringResourceIds.surround_header_rear_receiver : speakerTitleIds.get(speakerType);
    }

    private static int getSpeakerTitleResId(SpeakerType speakerType, boolean isRearReceiver) {
        // When rearReceiver is true, the rear-receiver label is used only for the stereo rear
        // slot.
        return isRearReceiver && speakerType == SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE ? StringResourceIds.surround_assigned_rear_receiver : speakerIconIds.get(speakerType);
    }

    /**
     * Returns the slot key whose device equals the given one, or null when the device fills no
     * slot. If the same device fills two slots, HashMap iteration order decides which key is
     * returned.
     */
    private SpeakerType findSpeakerTypeForDevice(DeviceGroup device) {

        for (Map.Entry<SpeakerType, DeviceGroup> entry : devicesByType.entrySet()) {
            if (device.equals(entry.getValue())) {
                return entry.getKey();
            }
        }

        return null;
    }

    @Override
    protected List getDummyItems() {
        List<ListItemConfig> itemConfigList = new ArrayList<>();
        List<DeviceGroup> devices = new ArrayList<>();

        // These holders and subtitleText are created once and passed for every device; nothing in
        // this method clears them between iterations.
        AtomicBoolean hasUpdate = new AtomicBoolean(false);
        AtomicBoolean setEnabled = new AtomicBoolean(false);
        AtomicBoolean disableClick = new AtomicBoolean(false);
        AtomicBoolean disableClickTappable = new AtomicBoolean(false);
        StringBuilder subtitleText = new StringBuilder();

        Resources resources = getResources();

        boolean crossCheck = false;
        switch (deviceType) {
            case SPEAKER_TYPE_FRONT_DEVICE:

                // we check for devices that can be used as rear channel
                List<DeviceGroup> allDevices = deviceManager.getDevices(InputSource.PLAY_FI, SortOrder.ALPHABETICAL);

                for (DeviceGroup device : allDevices) {
                    if (device.supportsFeature(InputSource.REAR_CHANNEL)) {
                        devices.add(device);
                    } else if (appManager.needsMcuUpdate(device, true)) {
                        devices.add(device);
                    }
                }
                break;
            case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
            case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
            case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                devices = deviceManager.getDevices(InputSource.PLAY_FI, SortOrder.ALPHABETICAL);
                crossCheck = true;
                break;
        }
        // offset picks each device's default icon by cycling through speakerTypeIdsView, and it
        // advances only when the resolver sets hasUpdate. Example: with 3 icons and offset 4, the
        // index is 1.
        int offset = 0;
        for (DeviceGroup device : devices) {
            List<Integer> icons = SpeakerStatusResolver.speakerTypeIdsView;
            int iconIndex = offset % icons.size();
            int defaultImageId = icons.get(iconIndex);
            ListItemConfig itemConfig = new ListItemConfig(ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT_AUDIO_CUE);
            String title = device.getName();
            itemConfig.setPayload(device);

            SpeakerType speakerType = findSpeakerTypeForDevice(device);
            boolean mcuNeedsUpdate = appManager.needsMcuUpdate(device, true);
            boolean capricaUpdateAvailable = false;
            boolean capricaUpdateMandatory = false;


            // UPDATE counts as optional, MANDATORY_UPDATE and RECOVERY_UPDATE both count as
            // mandatory, and any other state leaves both flags false.
            switch (updateManager.getUpdateSession(device)) {
                case UPDATE:
                    capricaUpdateAvailable = true;
                    break;
                case MANDATORY_UPDATE:
                case RECOVERY_UPDATE:
                    capricaUpdateMandatory = true;
                    break;
            }

            if (device.getMode() == DeviceGroup.GroupMode.STEREO_PAIRED_DEVICES) {
                itemConfig.setClickDisabled(true);
                itemConfig.setSubtitle(getString(StringResourceIds.stereo_pair_not_allowed));

                Drawable warningDrawable = getResources().getDrawable(ResourceIds.ic_warning);
                itemConfig.setIcon(warningDrawable);

            } else if (SpeakerHelper.isMasterController(device) && isDeviceIncompatible((SpeakerLayout) device)) {
                itemConfig.setClickDisabled(true);
                itemConfig.setSubtitle(getString(StringResourceIds.device_incompatible));

                Drawable warningDrawable = getResources().getDrawable(ResourceIds.ic_warning);
                itemConfig.setIcon(warningDrawable);

            } else if (crossCheck && ApplicationSingleton.isSurroundIncompatible(device)) {
                itemConfig.setClickDisabled(true);
                itemConfig.setSubtitle(getString(StringResourceIds.surround_incompatible_subtitle));

                Drawable warningDrawable = getResources().getDrawable(ResourceIds.ic_warning);
                itemConfig.setIcon(warningDrawable);

            } else if (mcuNeedsUpdate || capricaUpdateAvailable || capricaUpdateMandatory) {

                String subtitle;

                int resId;
                boolean showWarning = false;
                // With an MCU update, the row is always disabled with a red subtitle. The count
                // becomes 2 when a firmware update also applies, which for the front slot means a
                // mandatory one only. Example: an optional update gives 2 on a surround slot and 1
                // on the front slot.
                if (mcuNeedsUpdate) {
                    resId = ResourceIds.ic_mcu_update;
                    int updateCount = 1;
                    if (capricaUpdateMandatory || (crossCheck && capricaUpdateAvailable)) {
                        updateCount = 2;
                    }
                    subtitle = getResources().getQuantityString(ResourceIdsSetThree.updates_required, updateCount, updateCount);
                    showWarning = true;
                } else {
                    // Without an MCU update, a surround slot or a mandatory update disables the
                    // row with updates_required in red. Only an optional update on the front slot
                    // stays tappable, with updates_available in black.
                    if (crossCheck || capricaUpdateMandatory) {
                        showWarning = true;
                    }

                    resId = ResourceIds.ic_update;
                    subtitle = getResources().getQuantityString(showWarning ? ResourceIdsSetThree.updates_required : ResourceIdsSetThree.updates_available, 1, 1);
                }

                itemConfig.setClickDisabled(showWarning);
                itemConfig.setSubtitle(subtitle);

                Drawable warningDrawable = getResources().getDrawable(resId);
                itemConfig.setIcon(warningDrawable);

                if (showWarning) {
                    itemConfig.setSubtitleColor(false, resources.getColor(android.R.color.holo_red_dark));
                } else {
                    itemConfig.setSubtitleColor(false, resources.getColor(android.R.color.black));
                }

            } else if (!crossCheck && device.isAndroidTv()) {
                itemConfig.setClickDisabled(true);
                itemConfig.setSubtitle(getString(StringResourceIds.android_tv_not_allowed));

                Drawable errorDrawable = getResources().getDrawable(ResourceIds.ic_warning);
                itemConfig.setIcon(errorDrawable);

            } else {
                // verify the device can be used as a rear channel
                if (crossCheck) {
                    boolean isValidRear = true;
                    try {
                        isValidRear = deviceManager.canBeRearDevice(device);
                    } catch (DeviceGroup.ControllerException ignore) {
                    }

                    if (!isValidRear) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("Device [").append(device.getName()).append("] can't be a rear device");
                        continue;
                    }
                }

                // The resolver fills the shared holders, and the lines below read them to set
                // enablement, colour, subtitle and title.
                Drawable iconDrawable = iconProvider.getSpeakerDrawable(device, defaultImageId, hasUpdate, setEnabled, subtitleText, disableClick, disableClickTappable);

                if (hasUpdate.get()) {
                    offset++;
                }


                itemConfig.setIcon(iconDrawable);
                itemConfig.setClickDisabled(disableClick.get());

                int color;
                // Disabled rows are red when still marked tappable and black otherwise; the
                // boolean passed below is true only for enabled rows.
                if (disableClick.get()) {
                    if (disableClickTappable.get()) {
                        color = resources.getColor(android.R.color.holo_red_dark);
                    } else {
                        color = resources.getColor(android.R.color.black);
                    }
                } else {
                    // placeholder color, only used when the click is not disabled
                    color = -666;
                }
                itemConfig.setSubtitleColor(!disableClick.get(), color);

                // When setEnabled is false, any resolver text goes into the title in parentheses
                // instead. The subtitle then names the slot the device already fills, if any; for
                // example, a device stored as surround left gets surround_assigned_left.
                if (setEnabled.get()) {
                    itemConfig.setSubtitle(subtitleText.toString());

                } else {
                    if (subtitleText.length() > 0) {
                        title += " (" + subtitleText + ")";
                    }
                }

                if (!setEnabled.get()) {
                    if (speakerType != null) {
                        itemConfig.setSubtitle(getString(getSpeakerTitleResId(speakerType, rearReceiver)));
                    }
                }
            }

            // Every row that is kept, whichever branch built it, gets the device name, possibly
            // with the suffix added above, and has its audio cue enabled.
            itemConfig.setTitle(title);
            itemConfig.setAudioCueEnabled(true);
            itemConfigList.add(itemConfig);
        }
        return itemConfigList;
    }

    @Override
    public void onZoneEvent(ControllerEvent zoneEvent, String details, ZoneId zoneId) {
        // Make sure we are attached to a parent before updating the UI.
        if (!isAdded()) {
            return;
        }

        switch (zoneEvent) {
            // Only device-found and network-change events rebuild the list; every other event is
            // ignored.
            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED:
                setItems2(getDummyItems());
                break;
        }
    }

    @Override
    protected boolean onItemPreview(ListItemConfig itemConfig, int position) {
        // Starts a ChannelAssignTask only for devices that support channel preview, yet always
        // returns true.
        DeviceGroup device = (DeviceGroup) itemConfig.getPayload();
        if (device != null && deviceManager.supportsChannelPreview(device)) {
            new ChannelAssignTask(device).execute(new Void[0]);
        }
        return true;
    }
}
