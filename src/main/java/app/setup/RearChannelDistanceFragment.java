/*
 * Shows one adjustable distance row for a single speaker during rear-channel surround setup, with
 * a speaker header and a Next button. newInstance packs the arguments, and onCreate reads them
 * back and works out the starting distance before the base class calls getDummyItems and
 * createContentView, which both read those fields. Touching the row value steps the distance up
 * and a long click steps it down, repeating on the main-thread handler until cancelled; a tap
 * opens a popup list instead. Next broadcasts an Intent: the first pass opens a second distance
 * step, and the second pass returns both distances joined by "$".
 */
package app.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.renvoro.SetupType;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RearChannelDistanceFragment extends BaseStaticListFragment {

    /**
     * Four lookup tables keyed by the displayed SpeakerType, giving the header title and the three
     * icon layers that createContentView reads; a type missing from them makes the Integer
     * unboxing there throw a NullPointerException.
     */
    private static Map speakerTitles;
    private static Map speakerPrimaryIcons;
    private static Map speakerSecondaryIcons;
    private static Map speakerTertiaryIcons;

    static {
        speakerTitles = new HashMap();
        speakerTitles.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, StringResourceIds.surround_front_speaker);
        speakerTitles.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, StringResourceIds.surround_left_speaker);
        speakerTitles.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, StringResourceIds.surround_right_speaker);
        speakerTitles.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, StringResourceIds.surround_stereo_speaker);

        speakerPrimaryIcons = new HashMap();
        speakerPrimaryIcons.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, ResourceIds.speaker_front_primary);
        speakerPrimaryIcons.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, ResourceIds.speaker_surround_left_primary);
        speakerPrimaryIcons.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, ResourceIds.speaker_surround_right_primary);
        speakerPrimaryIcons.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, ResourceIds.speaker_surround_stereo_primary);

        speakerSecondaryIcons = new HashMap();
        speakerSecondaryIcons.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, ResourceIds.speaker_front_secondary);
        speakerSecondaryIcons.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, ResourceIds.speaker_surround_left_secondary);
        speakerSecondaryIcons.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, ResourceIds.speaker_surround_right_secondary);
        speakerSecondaryIcons.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, ResourceIds.speaker_surround_stereo_secondary);

        speakerTertiaryIcons = new HashMap();
        // The front speaker has no third layer of its own, so -1 is what createLayerDrawable
        // receives for it.
        speakerTertiaryIcons.put(SpeakerType.SPEAKER_TYPE_FRONT_DEVICE, -1);
        speakerTertiaryIcons.put(SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE, ResourceIds.speaker_surround_left_tertiary);
        speakerTertiaryIcons.put(SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE, ResourceIds.speaker_surround_right_tertiary);
        speakerTertiaryIcons.put(SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE, ResourceIds.speaker_surround_stereo_tertiary);
    }

    private String title;
    /**
     * Current distance, shared by the repeat runnable, the popup and the Next button; each
     * DistanceHolder copy is kept equal to it.
     */
    private int distance;
    private SetupType setupType;
    private SpeakerType deviceType;
    private SpeakerType displayDeviceType;
    private DeviceGroup device;
    private ListPopupWindow popupWindow;
    private Runnable repeatRunnable;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The raw argument string is kept so Next can append this step's distance to a value carried
     * from the earlier step.
     */
    private String distanceString;
    private boolean proceedToSetupPreview;

    /**
     * Returns -1 when the string is null or holds too few tokens, and onCreate then falls back to
     * a per-speaker default; text that is not numeric makes Integer.valueOf throw
     * NumberFormatException.
     */
    private int parseDistance(final String distanceString) {
        int returnDistance = -1;

        if (distanceString != null) {
            // a "$"-separated string holds several distances; pick the one for this step
            if (distanceString.contains("$")) {
                List<String> splitDistance = SpeakerHelper.splitTokens(distanceString);

                // The first token belongs to the first pass and the second to the preview pass, so
                // with proceedToSetupPreview set a one-token list yields -1.
                int speechStringsIndex = 0;
                if (proceedToSetupPreview) {
                    speechStringsIndex = 1;
                }

                if (speechStringsIndex < splitDistance.size()) {
                    returnDistance = Integer.valueOf(splitDistance.get(speechStringsIndex));
                }
            } else {
                returnDistance = Integer.valueOf(distanceString);
            }
        }

        return returnDistance;
    }

    /**
     * Row payload that mirrors the distance, so the popup can tell whether a pick actually changes
     * the value.
     */
    private static class DistanceHolder {

        private int distance;

        DistanceHolder(final int distance) {
            this.distance = distance;
        }
    }

    /**
     * Always starts a repeat, so the -1 value is ignored on that path.
     */
    private void startDistanceRepeat(final DistanceHolder holder, final TextView view, final boolean increase) {
        updateDistance(holder, view, increase, true, -1);
    }

    /**
     * With repeat set, the runnable is posted right away and then reposts itself every 500 ms,
     * stepping by one each time until isValidSpeakerCount rejects the next value, which ends the
     * chain; without repeat, distanceValue is applied once and an invalid value is dropped
     * silently.
     */
    private void updateDistance(final DistanceHolder holder, final TextView view, final boolean increase, final boolean repeat, int distanceValue) {
        if (repeat) {
            // Removes any earlier runnable first, so two chains never step the same value at once.
            cancelRepeat();
            repeatRunnable = new Runnable() {

                @Override
                public void run() {
                    int tempDistance;

                    if (increase) {
                        // Steps from the field rather than the holder, so a chain keeps going from
                        // whatever value the popup or an earlier chain left.
                        tempDistance = distance + 1;
                    } else {
                        tempDistance = distance - 1;
                    }

                    if (SpeakerHelper.isValidSpeakerCount(tempDistance)) {
                        distance = tempDistance;

                        holder.distance = distance;
                        String distanceString = SpeakerHelper.formatDistance(distance, getResources());
                        view.setText(distanceString);
                        handler.postDelayed(this, 500);
                    }
                }
            };
            handler.post(repeatRunnable);
        } else {
            if (SpeakerHelper.isValidSpeakerCount(distanceValue)) {
                distance = distanceValue;

                holder.distance = distance;
                String distanceString = SpeakerHelper.formatDistance(distance, getResources());
                view.setText(distanceString);
            }
        }
    }

    /**
     * Removes only the latest runnable, which is enough because updateDistance always cancels the
     * old one before it replaces it.
     */
    private void cancelRepeat() {
        handler.removeCallbacks(repeatRunnable);
    }

    /**
     * Every value goes into the arguments Bundle, so it is rebuilt from there if the fragment is
     * recreated rather than held in fields set by the caller.
     */
    public static RearChannelDistanceFragment newInstance(final DeviceGroup device, final SpeakerType deviceType, final SpeakerType displayDeviceType, final SetupType setupType, final String distanceString, final boolean proceedToSetupPreview) {
        RearChannelDistanceFragment fragment = new RearChannelDistanceFragment();
        Bundle args = new Bundle();
        args.putSerializable("SetupType", setupType);
        args.putSerializable("DeviceType", deviceType);
        args.putSerializable("DisplayDeviceType", displayDeviceType);
        args.putSerializable("Device", device);
        args.putString("Distance", distanceString);
        args.putBoolean("RearProceedToSetupPreview", proceedToSetupPreview);
        // The arguments are read back in onCreate.
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops a running repeat so the value does not keep changing while the fragment is not in
        // front.
        handler.removeCallbacks(repeatRunnable);
    }

    @Override
    protected Drawable getNavigationIcon() {
        int largeIconDrawable = SpeakerHelper.getSpeakerTypeIconId(displayDeviceType);
        Drawable navigationIcon = ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.speaker_icon_background), largeIconDrawable);
        // Mutating before tinting keeps the tint off other users of the same drawable resource.
        navigationIcon = DrawableCompat.wrap(navigationIcon.mutate());
        DrawableCompat.setTint(navigationIcon, ContextCompat.getColor(getThemedContext(), StringIds.navigation_icon_tint));

        return navigationIcon;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected int getLayoutId2() {
        return ResourceIdsSetOne.fragment_list_with_button;
    }

    @Override
    protected void onListItemClick(final AdapterView parent, final View v, final int position, final long id, final ListItemConfig config) {

    }

    @Override
    protected void onTextClick(final ListItemConfig config, final int position, final TextView v) {
        final DistanceHolder holder = (DistanceHolder) config.getPayload();
        Context context = v.getContext();
        List<String> objects = new ArrayList<>();

        // Offers the distances 2 to 20 inclusive, 19 entries, so list position p stands for
        // distance p + 2.
        for (int i = 2; i <= 20; i++) {
            objects.add(SpeakerHelper.formatDistance(i, getResources()));
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, ResourceIdsSetOne.popup_list_item, objects);
        popupWindow = new ListPopupWindow(context);
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
                // For example, tapping the fifth entry, position 4, gives distance 6.
                int distance = position + 2;

                // Picking the value already shown leaves the row untouched, although the popup
                // still closes.
                if (holder.distance != distance) {
                    updateDistance(holder, v, false, false, distance);
                    // Stops any repeat chain so it cannot overwrite the picked value on its next
                    // tick.
                    cancelRepeat();
                }

                popupWindow.dismiss();
                popupWindow = null;
            }
        });
        popupWindow.setModal(true);
        popupWindow.setAnchorView(v);
        // Mode 2 is PopupWindow.INPUT_METHOD_NOT_NEEDED, so the popup neither needs nor raises the
        // soft keyboard.
        popupWindow.setInputMethodMode(2);
        popupWindow.setAdapter(adapter);

        popupWindow.setHeight(ApplicationSingleton.dpToPx(240));
        popupWindow.show();
        // Scrolls to the current value using the reverse mapping; a distance of 6 selects index 4.
        popupWindow.setSelection(holder.distance - 2);
    }

    @Override
    protected boolean onTextLongClick(final ListItemConfig config, final int position, final TextView v) {
        // Skipped when the fragment is not attached, because the runnable calls getResources.
        if (isAdded()) {
            // A long click counts the distance down, while onTextTouch below counts it up.
            startDistanceRepeat((DistanceHolder) config.getPayload(), v, false);
        }

        return true;
    }

    @Override
    protected int getThemeResId() {
        return ResourceIdsSetSeven.surround_setup_theme;
    }

    @Override
    protected CharSequence getSubtitle() {
        return getString(SpeakerHelper.getSpeakerTypeStringId(displayDeviceType));
    }

    @Override
    protected boolean onItemExpand(final ListItemConfig config, final int position) {
        if (isAdded()) {
            // Expanding the row ends any repeat chain; swipes below do the same.
            cancelRepeat();
        }

        return true;
    }

    @Override
    protected boolean onTextTouch(final ListItemConfig config, final int position, final TextView v) {
        if (isAdded()) {
            startDistanceRepeat((DistanceHolder) config.getPayload(), v, true);
        }

        return true;
    }

    @Override
    protected boolean onItemSwipe(final ListItemConfig config, final int position) {
        if (isAdded()) {
            cancelRepeat();
        }

        return true;
    }

    @Override
    protected String getDataKey() {
        // The key the base list fragment gets for this screen's data.
        return "RearChannelSpeakerDistanceSelectionFragment";
    }

    @Override
    protected View createContentView(final Context context, final ViewGroup parent, final Bundle savedInstanceState) {
        View view = super.createContentView(context, parent, savedInstanceState);

        // The header is built for displayDeviceType, so the second pass, which receives the
        // surround right type, shows that speaker even when deviceType differs.
        int title = ((Integer) speakerTitles.get(displayDeviceType)).intValue();
        int primaryIcon = ((Integer) speakerPrimaryIcons.get(displayDeviceType)).intValue();
        int secondaryIcon = ((Integer) speakerSecondaryIcons.get(displayDeviceType)).intValue();
        int tertiaryIcon = ((Integer) speakerTertiaryIcons.get(displayDeviceType)).intValue();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View buttonsHeader = inflater.inflate(ResourceIdsSetOne.speaker_distance_header, null);
        buttonsHeader.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                // don't pass the touch along to the list
                return true;
            }
        });
        ((TextView) buttonsHeader.findViewById(ViewIds.header_title)).setText(title);
        ImageView imageView = (ImageView) buttonsHeader.findViewById(ViewIds.header_image);
        imageView.setImageDrawable(SpeakerHelper.createLayerDrawable(context, primaryIcon, secondaryIcon, tertiaryIcon, false));
        // Added as a list header, so it scrolls with the row rather than sitting above the list.
        getListView().addHeaderView(buttonsHeader);

        Button nextButton = (Button) view.findViewById(ViewIds.bottom_button);
        nextButton.setText(StringResourceIds.next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Intent intent = new Intent();
                // Second pass: it pops back to the rear setup fragment by tag and carries both
                // distances.
                if (proceedToSetupPreview) {
                    intent.setAction("com.solrovia.garrabex.spotify.pop_to_specified_tag");
                    intent.putExtra("com.solrovia.garrabex.spotify.pop_tag_arg", "RenvoRoRearSetupFragment");
                    // If the earlier step passed "8$" and this one is set to 7, the extra is
                    // "8$7"; without a "$" only this step's value is sent.
                    intent.putExtra("com.solrovia.garrabex.surround_sound.distance_string_arg", (distanceString != null && distanceString.contains("$") ? distanceString + distance : "" + distance));
                } else {
                    // First pass: it asks for another distance step with the preview flag set and
                    // a trailing "$", so that step's parseDistance reads index 1 and its Next
                    // joins the two values.
                    intent.setAction("com.solrovia.garrabex.surround_sound.select_distance_setup_fragment");
                    intent.putExtra("RearProceedToSetupPreview", true);
                    intent.putExtra("com.solrovia.garrabex.surround_sound.distance_string_arg", distance + "$");
                    intent.putExtra("com.solrovia.garrabex.surround_sound.distance_fragment_tag_string_arg", "SurroundSoundSelectDistanceFragment1");
                    intent.putExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg", deviceType);
                    intent.putExtra("com.solrovia.garrabex.surround_sound.display_device_type_serializable_arg", SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE);
                }
                // These extras are added on both paths, and the device type put here replaces the
                // earlier put of the same key with the same value.
                intent.putExtra("com.solrovia.garrabex.surround_sound.device_serializable_arg", device);
                intent.putExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg", setupType);
                intent.putExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg", deviceType);
                getLocalBroadcastManager().sendBroadcast(intent);
            }
        });

        return view;
    }

    @Override
    protected List<ListItemConfig> getDummyItems() {
        // A single counter row built from the title and distance set in onCreate, which must
        // therefore run first.
        List<ListItemConfig> items = new ArrayList<ListItemConfig>();

        ListItemConfig textItem = new ListItemConfig(ListItemType.LIST_ITEM_TEXT_INC_DEC_COUNTERBOX);
        textItem.setTitle(title);
        textItem.setDescription(SpeakerHelper.formatDistance(distance, getResources()));
        // The holder starts equal to distance, and each later change updates both together.
        textItem.setPayload(new DistanceHolder(distance));
        items.add(textItem);

        return items;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        setupType = (SetupType) args.getSerializable("SetupType");
        deviceType = (SpeakerType) args.getSerializable("DeviceType");
        displayDeviceType = (SpeakerType) args.getSerializable("DisplayDeviceType");
        device = (DeviceGroup) args.getSerializable("Device");

        distanceString = args.getString("Distance");

        proceedToSetupPreview = args.getBoolean("RearProceedToSetupPreview");

        // A value parsed from the arguments wins, and the defaults below apply only when parsing
        // gave -1.
        distance = parseDistance(distanceString);
        if (distance == -1) {
            // Defaults are 10 for the front speaker, 6 for either surround side and 3 for the
            // stereo pair; any other type keeps -1.
            switch (displayDeviceType) {
                case SPEAKER_TYPE_FRONT_DEVICE:
                    distance = 10;
                    break;

                case SPEAKER_TYPE_SURROUND_LEFT_DEVICE:
                case SPEAKER_TYPE_SURROUND_RIGHT_DEVICE:
                    distance = 6;
                    break;

                case SPEAKER_TYPE_SURROUND_STEREO_DEVICE:
                    distance = 3;
                    break;
            }
        }

        // Read here rather than in getDummyItems so the row title is ready whenever the base class
        // builds its items.
        title = getString(StringResourceIds.distance_title);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Closes the popup with the view it is anchored to, so it does not outlive its anchor.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }
}
