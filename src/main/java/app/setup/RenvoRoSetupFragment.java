/*
 * Provides the base list screen where the user assigns a network device and a distance to each
 * speaker position a subclass supports. A header shows a layered speaker picture, and a hidden
 * color-coded copy of it maps a tapped pixel to a speaker type. Taps and list rows broadcast a
 * local intent that opens a per-speaker setup screen, and results come back through selectSpeaker.
 * The selectedSpeakers and selectedDistances maps drive the list rows, the pulsing of unassigned
 * speakers and the setup button, which appears only when every speaker is assigned. Zone events
 * clear assignments whose device is no longer connected, and assignments are saved to and restored
 * from the state bundle under fixed keys.
 */
package app.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.renvoro.SetupType;
import app.renvoro.SpeakerHelper;
import app.renvoro.SpeakerType;
import app.ui.BaseStaticListFragment;
import app.ui.ListItemConfig;
import app.ui.ListItemType;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.ColorIds;
import com.solrovia.garrabex.DrawableIds;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.ResourceIdsSetSeven;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ControllerEvent;
import com.solrovia.garrabex.sdk.controller.DeviceGroup;
import com.solrovia.garrabex.sdk.controller.GarraBexController;
import com.solrovia.garrabex.sdk.controller.ZoneEventListener;
import com.solrovia.garrabex.sdk.controller.ZoneId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An abstract base implementation of the a speaker setup configuration fragment
 * responsible for managing the speaker UI along with the specific speaker
 * properties which vary by {@link SetupType}
 *
 */
public abstract class RenvoRoSetupFragment extends BaseStaticListFragment implements ZoneEventListener {

    /**
     * This table and the five below are filled once in the static block for exactly four speaker
     * types. Any supported type a subclass returns must be one of those four, or its key or
     * resource lookup yields null.
     */
    private final static Map speakerSerializableArgKeys = new HashMap();
    private final static Map speakerDistanceArgKeys = new HashMap();

    /**
     * These are the default string ids used when the subclass hooks return -1. The icon table
     * holds string ids too; getString turns them into the short label that starts an assigned
     * row's title.
     */
    private final static Map speakerNameResIds = new HashMap();
    private final static Map speakerIconResIds = new HashMap();

    /**
     * These are the Bundle keys used by saveResultSet and restoreResultSet. They are separate from
     * the intent extra keys above.
     */
    private final static Map speakerNameKeys = new HashMap();
    private final static Map speakerDistanceKeys = new HashMap();


    /**
     * A subclass override wins unless it returns -1. The fallback unboxes a table entry, so the
     * type must be in the static table.
     */
    private int getSpeakerNameResId(SpeakerType speakerType) {
        int value = getCustomSpeakerNameResId(speakerType);
        if (value == -1) {
            value = (int)speakerNameResIds.get(speakerType);
        }
        return value;
    }

    /**
     * This works the same way as getSpeakerNameResId, but for the short label string. For example,
     * an override returning -1 for the left speaker falls back to stringLeftSpeakerIcon.
     */
    private int getSpeakerIconResId(SpeakerType speakerType) {
        int value = getCustomSpeakerIconResId(speakerType);
        if (value == -1) {
            value = (int)speakerIconResIds.get(speakerType);
        }
        return value;
    }

    /**
     * The listener is registered only while resumed; onResume adds it and onPause removes it.
     */
    private final GarraBexController  speakerController = GarraBexController.getInstance();

    private ImageView speakerImageView;
    /**
     * This map is refilled by buildSpeakerLayerDrawable on every image update. Unassigned speakers
     * hold a TransitionDrawable and assigned ones hold a plain drawable, so the animation and
     * onPause only affect unassigned speakers.
     */
    private Map speakerDrawables = new HashMap();
    private Button setupButton;

    /**
     * Set in onCreate and never null or empty afterwards; every loop in this class walks it.
     */
    private List supportedSpeakerTypes;

    /**
     * From onCreate on, both maps hold a key for every supported type, and null means unassigned. A
     * device and its distance are set and cleared together.
     */
    private Map selectedSpeakers = new HashMap();
    private Map selectedDistances = new HashMap();
    /**
     * Flips every second between forward and reverse transitions, so unassigned speakers pulse.
     * The 1000 ms transition matches the 1000 ms repost, so each fade finishes before the next one
     * flips. It keeps reposting itself until removeCallbacks runs in onPause or in the setup button
     * handler.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // The tag holds the direction and must already be a Boolean; onResume and updateSpeakerImage
            // set it to false before any run.
            Boolean doReverse = (Boolean)speakerImageView.getTag();
            // When the tag is true, every transition runs backward; when it is false, every
            // transition starts forward. Plain drawables of assigned speakers are skipped in both
            // branches.
            if (doReverse) {
                Iterator drawableIterator = supportedSpeakerTypes.iterator();
                while (drawableIterator.hasNext()) {
                    SpeakerType speakerType = (SpeakerType) drawableIterator.next();
                    Drawable drawable = (Drawable) speakerDrawables.get(speakerType);
                    if (drawable instanceof TransitionDrawable) {
                        ((TransitionDrawable) drawable).reverseTransition(1000);
                    }
                }
            }
            else {
                Iterator drawableIterator = supportedSpeakerTypes.iterator();
                while (drawableIterator.hasNext()) {
                    SpeakerType speakerType = (SpeakerType) drawableIterator.next();
                    Drawable drawable = (Drawable) speakerDrawables.get(speakerType);
                    if (drawable instanceof TransitionDrawable) {
                        ((TransitionDrawable) drawable).startTransition(1000);
                    }
                }
            }
            // Flipping the tag makes the next tick run the other direction, giving a forward,
            // reverse, forward cycle.
            speakerImageView.setTag(!doReverse);
            speakerImageView.postDelayed(this, 1000);
        }
    };

    /**
     * The result must be non-null and non-empty, or onCreate throws. Its order sets the order of
     * the list rows and of the intent extras.
     */
    protected abstract List loadSupportedSpeakerTypes();
    protected abstract int getBackgroundResId();

    /**
     * The result must not be -1 for any supported type, or building the header image throws
     * IllegalStateException.
     */
    protected abstract int getSpeakerResId(SpeakerType speakerType);

    protected abstract int getSpeakerImageResId();

    /**
     * This is given the ARGB color sampled from the hidden image and should return null when the
     * color matches no speaker. isColorSimilar is available for tolerant matching.
     */
    protected abstract SpeakerType getSpeakerTypeAt(int pixelColor);

    protected abstract int getRearDeviceCount();

    protected abstract SetupType getSetupType();

    protected abstract boolean hasRearReceiver();
    protected abstract boolean isRearSpeaker(SpeakerType speakerType);

    /**
     * Utility method providing a mechanism for custom resolution of the speaker type name
     *
     * @param speakerType {@link SpeakerType} used to resolve the speaker name
     *
     * @return name {@link String} res id identifying the speaker name
     */
    protected int getCustomSpeakerNameResId(SpeakerType speakerType) {
        // -1 is the sentinel meaning no custom name, so getSpeakerNameResId falls back to the
        // static table.
        return -1;
    }

    /**
     * Utility method providing a mechanism for custom resolution of the speaker type icon
     *
     * @param speakerType {@link SpeakerType} used to resolve the speaker icon
     *
     * @return icon {@link String} resId used for the speaker icon
     */
    protected int getCustomSpeakerIconResId(SpeakerType speakerType) {
        // -1 is the sentinel meaning no custom label; the static table then supplies the string
        // id.
        return -1;
    }

    /**
     * An assigned row shows the radar art, a label with the device name, and a distance subtitle.
     * An unassigned row shows the type icon and full name, with no subtitle.
     */
    private ListItemConfig buildSpeakerListItem(SpeakerType speakerType, DeviceGroup deviceGroup, String distance, int resId, int nameResId, int speakerIconResId) {
        ListItemType type;
        int icon;
        String title;
        String subtitle = null;

        if (deviceGroup != null) {
            type = ListItemType.LIST_ITEM_ART_TEXT_SUBTEXT;
            title = getString(speakerIconResId) + ": " + deviceGroup.getSelectedName();
            icon = DrawableIds.radar_blueray;

            // With a device set, the distance must be non-null and numeric. A string containing
            // "$" is a left/right pair, and the first two tokens from SpeakerHelper.splitTokens
            // are each parsed as integers.
            if (distance.contains("$")) {
                List distances = SpeakerHelper.splitTokens(distance);
                subtitle = getString(StringResourceIds.stringLeftSpeakerIcon) + ": " + SpeakerHelper.formatDistance(Integer.valueOf((String) distances.get(0)), getResources());
                subtitle += ", " + getString(StringResourceIds.stringRightSpeakerIcon) + ": " + SpeakerHelper.formatDistance(Integer.valueOf((String) distances.get(1)), getResources());
            } else {
                subtitle = getString(StringResourceIds.stringDistancePrefix) + " " + SpeakerHelper.formatDistance(Integer.valueOf(distance), getResources());
            }
        }
        else {
            type = ListItemType.LIST_ITEM_ART_TEXT;
            title = getString(nameResId);
            icon = resId;
        }

        ListItemConfig config = new ListItemConfig(type);
        config.setArtResId(icon);
        config.setTitle(title);
        config.setSubtitle(subtitle);
        config.setPayload(speakerType);
        return config;
    }

    /**
     * Layer 0 is the background, followed by one layer per speaker drawable. The array has size+1
     * slots, which holds only while speakerDrawables has exactly the supported types as keys. The
     * speaker layers follow the HashMap's value order, not the order of the supported list.
     */
    private LayerDrawable buildSpeakerLayerDrawable(Context themedContext) {
        Iterator speakerIterator = supportedSpeakerTypes.iterator();
        int drawableRes;
        SpeakerType speakerType;
        while (speakerIterator.hasNext()) {
            speakerType = (SpeakerType)speakerIterator.next();
            drawableRes = getSpeakerResId(speakerType);
            // A missing speaker resource stops the build here, before any layer array is made.
            if (drawableRes == -1) {
                throw new IllegalStateException("Speaker Resource Needed for [" + speakerType + "]");
            }
            // Whether a speaker pulses is decided here: an unassigned type gets a
            // TransitionDrawable.
            Drawable drawable = createSpeakerDrawable(themedContext, drawableRes, (DeviceGroup) selectedSpeakers.get(speakerType));
            speakerDrawables.put(speakerType, drawable);
        }

        Drawable[] backingArray = new Drawable[supportedSpeakerTypes.size() + 1];
        int index = 0;
        backingArray[index++] = ContextCompat.getDrawable(themedContext, getBackgroundResId());
        Iterator layerIterator = speakerDrawables.values().iterator();
        while (layerIterator.hasNext()) {
            backingArray[index++] = (Drawable)layerIterator.next();
        }

        return new LayerDrawable(backingArray);
    }

    /**
     * These static accessors expose private state by instance; the touch listener reads distances
     * through getSelectedDistances.
     */
    static ImageView getSpeakerImageView(final RenvoRoSetupFragment renvoRoSetupFragment) {
        return renvoRoSetupFragment.speakerImageView;
    }

    static Runnable getAnimationRunnable(final RenvoRoSetupFragment renvoRoSetupFragment) {
        return renvoRoSetupFragment.animationRunnable;
    }

    static List getSpeakerTypesList(final RenvoRoSetupFragment renvoRoSetupFragment) {
        return renvoRoSetupFragment.supportedSpeakerTypes;
    }

    static Map getSelectedDistances(final RenvoRoSetupFragment renvoRoSetupFragment) {
        return renvoRoSetupFragment.selectedDistances;
    }

    static Map getSpeakerDrawables(final RenvoRoSetupFragment renvoRoSetupFragment) {
        return renvoRoSetupFragment.speakerDrawables;
    }

    static Map getSelectedSpeakers(final RenvoRoSetupFragment renvoRoSetupFragment) {
        return renvoRoSetupFragment.selectedSpeakers;
    }

    /**
     * parentView is the tapped header container, and the hidden pixel image is found among its
     * children. The drawing cache is turned on only long enough to make a bitmap from it. The
     * coordinates must already be inside the image, because getPixel throws otherwise; the touch
     * handler checks this first.
     */
    private int getPixelColorAt(View parentView, int x, int y) {
        ImageView imageView = (ImageView)parentView.findViewById(ViewIds.speakerPixelImage);
        imageView.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(imageView.getDrawingCache());
        imageView.setDrawingCacheEnabled(false);
        return bitmap.getPixel(x, y);
    }

    /**
     * A null device gives a transition drawable that the runnable can pulse; an assigned device
     * gives a static drawable.
     */
    private static Drawable createSpeakerDrawable(Context themedContext, int drawableRes, DeviceGroup assignedDevice) {
        Drawable drawable;
        if (assignedDevice == null) {
            drawable = SpeakerHelper.createTransitionDrawable(themedContext, drawableRes);
        }
        else {
            drawable = ContextCompat.getDrawable(themedContext, drawableRes);
        }
        return drawable;
    }

    /**
     * An unassigned speaker never conflicts. An assigned device conflicts when the connected list
     * is null or lacks it. For example, device A against a connected list of B and C is a
     * conflict, and so is any assignment when the list is null.
     */
    private boolean isSpeakerConflict(DeviceGroup selectedSpeakerGroup, List speakerGroups) {
        return selectedSpeakerGroup != null &&
                (speakerGroups == null ||
                        !speakerGroups.contains(selectedSpeakerGroup));
    }

    /**
     * This stops at the first assigned type, letting zone handling skip the controller query when
     * nothing is assigned.
     */
    private boolean hasAnySelectedSpeaker() {
        Iterator speakerIterator = supportedSpeakerTypes.iterator();
        while (speakerIterator.hasNext()) {
            SpeakerType speakerType = (SpeakerType) speakerIterator.next();
            if (selectedSpeakers.get(speakerType) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * This static bridge lets the anonymous touch listener reach the private launch method.
     */
    static void launchSetupFragmentFor(RenvoRoSetupFragment setupFragment, SpeakerType speakerType, String distance){
        setupFragment.launchSpeakerSetupFragment(speakerType, distance);
    }

    /**
     * The broadcast carries the tapped type, the setup type and its current distance, which may be
     * null. The rear receiver flag is true only for a rear speaker on a setup that has a receiver.
     */
    private void launchSpeakerSetupFragment(SpeakerType speakerType, String selectedDistance) {
        Intent launchIntent = new Intent();
        launchIntent.setAction("com.solrovia.garrabex.surround_sound.select_speaker_setup_fragment");
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.device_type_serializable_arg", speakerType);
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg", getSetupType());
        launchIntent.putExtra("com.solrovia.garrabex.surround_sound.distance_string_arg", selectedDistance);
        launchIntent.putExtra("RearReceiverDevice", isRearSpeaker(speakerType) && hasRearReceiver());
        launchIntent.putExtra("RearDeviceCount", getRearDeviceCount());
        Iterator speakerKeyTypes = supportedSpeakerTypes.iterator();
        // Every supported type's current device is sent, with null for unassigned types, so the
        // next screen sees all assignments.
        while (speakerKeyTypes.hasNext()) {
            SpeakerType speakerKey = (SpeakerType)speakerKeyTypes.next();
            launchIntent.putExtra((String)speakerSerializableArgKeys.get(speakerKey), (Serializable)selectedSpeakers.get(speakerKey));
        }
        getLocalBroadcastManager().sendBroadcast(launchIntent);
    }

    /**
     * The fresh drawables start untransitioned. Resetting the tag to false makes the next
     * animation tick start them forward instead of reversing a fade that never ran.
     */
    private void updateSpeakerImage(Context themedContext){
        speakerImageView.setImageDrawable(buildSpeakerLayerDrawable(themedContext));
        speakerImageView.setTag(false);
    }

    /**
     * One unassigned type hides the button. For example, with front and rear supported and only
     * front assigned, the button is GONE.
     */
    private void updateSetupButtonVisibility() {
        boolean showSetupButton = true;
        Iterator speakerObservable = supportedSpeakerTypes.iterator();
        while (speakerObservable.hasNext()) {
            SpeakerType speakerType = (SpeakerType) speakerObservable.next();
            if (selectedSpeakers.get(speakerType) == null) {
                showSetupButton = false;
                break;
            }
        }
        setupButton.setVisibility(showSetupButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Rows, header image and button are all rebuilt from the two maps. Every change to the maps
     * ends here.
     */
    private void refreshSpeakerList() {
        setItems2(getDummyItems());
        updateSpeakerImage(getThemedContext());
        updateSetupButtonVisibility();
    }

    /**
     * Alpha is ignored, and each RGB channel must differ by at most the range. For example,
     * reference (255,0,0) and entered (250,3,0) differ by 5, 3 and 0, so the result is true for
     * range 5 and false for range 4.
     */
    protected final boolean isColorSimilar(int referencePixelColor,
                                           int enteredPixelColor,
                                           int pixelColorRange) {
        int redBlur = Math.abs(Color.red(referencePixelColor) - Color.red(enteredPixelColor));
        int greenBlur = Math.abs(Color.green(referencePixelColor) - Color.green(enteredPixelColor));
        int blueBlur = Math.abs(Color.blue(referencePixelColor) - Color.blue(enteredPixelColor));

        return (redBlur <= pixelColorRange) && (greenBlur <= pixelColorRange) && (blueBlur <= pixelColorRange);
    }

    /**
     * Undoes what onResume starts: it stops the repeating animation, rewinds every transition and stops
     * zone events.
     */
    @Override
    public void onPause() {
        super.onPause();
        speakerImageView.removeCallbacks(animationRunnable);
        speakerImageView.setTag(false);
        Iterator speakerObservable = supportedSpeakerTypes.iterator();
        while (speakerObservable.hasNext()) {
            Drawable drawable = (Drawable) speakerDrawables.get(speakerObservable.next());
            if (drawable instanceof TransitionDrawable) {
                ((TransitionDrawable) drawable).resetTransition();
            }
        }
        speakerController.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSetupButtonVisibility();
        speakerImageView.setTag(false);
        // The first pulse comes one second after resuming, and the runnable then keeps itself
        // going.
        speakerImageView.postDelayed(animationRunnable, 1000);
        // Zone events arrive only between onResume and onPause.
        speakerController.addListener(this);
    }

    /**
     * Supported types are loaded and both maps are seeded with null before super.onCreate, so the
     * base-class work that follows finds every type present. A null or empty list is rejected.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        supportedSpeakerTypes = loadSupportedSpeakerTypes();
        if ((supportedSpeakerTypes == null) || (supportedSpeakerTypes.size() == 0)) {
            throw new IllegalStateException("Supported Types Mandatory");
        }
        Iterator speakerTypes = supportedSpeakerTypes.iterator();
        while (speakerTypes.hasNext()) {
            SpeakerType speakerType = (SpeakerType)speakerTypes.next();
            selectedSpeakers.put(speakerType, null);
            selectedDistances.put(speakerType, null);
        }
        super.onCreate(savedInstance);
    }

    @Override
    public void onZoneEvent(ControllerEvent event, String eventMessage, ZoneId zoneId) {
        // Events can arrive when the fragment is not attached. Refreshing needs resources and
        // views, so those events are dropped.
        if (!isAdded()) return;

        switch (event) {
            case FOUND_DEVICES:
            case NETWORK_HAS_CHANGED:
                // Only device-list changes matter here, and they matter only if something is
                // assigned.
                if (hasAnySelectedSpeaker()) {
                    List currentDeviceGroups = speakerController.getConnectedDevices();
                    boolean speakersChanged = false;
                    Iterator speakerIterator = supportedSpeakerTypes.iterator();
                    while (speakerIterator.hasNext()) {
                        SpeakerType speakerType = (SpeakerType)speakerIterator.next();
                        // A conflicting speaker loses both its device and its distance, keeping
                        // the two maps paired.
                        if (isSpeakerConflict((DeviceGroup)selectedSpeakers.get(speakerType), currentDeviceGroups)) {
                            selectedSpeakers.put(speakerType, null);
                            selectedDistances.put(speakerType, null);
                            speakersChanged = true;
                        }
                    }
                    // The list is refreshed once after the loop, and only if at least one
                    // assignment was cleared.
                    if (speakersChanged) {
                        refreshSpeakerList();
                    }
                }
                break;
            default: break;
        }
    }

    @Override
    protected final Drawable getNavigationIcon() {
        // The theme's home background is combined with the arrow bitmap. It is mutated before
        // tinting so the tint does not change a drawable state shared with other users.
        Drawable drawable = ApplicationSingleton.combineResources(getResources(),ApplicationSingleton.resolveThemeResourceId(getThemedContext(), AttrIds2.homeAsUpBackground), ApplicationSingleton.resolveThemeResourceId(getThemedContext(), DrawableIds.home_as_up_bitmap));
        drawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(getThemedContext(), ColorIds.homeAsUpTint));
        return drawable;
    }

    /**
     * selectedDevice must be non-null, because equals is called on it. A device can belong to only
     * one speaker position. For example, if front holds D, then selectSpeaker(LEFT, D, "300")
     * clears front and gives left D with "300".
     */
    public final void selectSpeaker(SpeakerType speakerType, DeviceGroup selectedDevice, String distance) {
        Iterator speakerKeyIterator = supportedSpeakerTypes.iterator();
        while (speakerKeyIterator.hasNext()) {
            SpeakerType speakerKey = (SpeakerType)speakerKeyIterator.next();
            if ((speakerKey != speakerType) && selectedDevice.equals(selectedSpeakers.get(speakerKey))) {
                selectedSpeakers.put(speakerKey, null);
                selectedDistances.put(speakerKey, null);
            }
        }
        selectedSpeakers.put(speakerType, selectedDevice);
        selectedDistances.put(speakerType, distance);
        refreshSpeakerList();
    }

    @Override
    protected View createContentView(Context context, ViewGroup parent, Bundle savedInstance) {
        // A header holding the title, the visible layered image and the hidden color-coded image
        // is inflated and placed above the list.
        View rootView = super.createContentView(context, parent, savedInstance);
        View speakerSetupHeader = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(LayoutIds.dts_speaker_setup_list_header, null);
        TextView headerView = (TextView)speakerSetupHeader.findViewById(ViewIds.headerTitle);
        headerView.setText(StringResourceIds.stringSpeakerSetupHeader);
        speakerImageView = (ImageView)speakerSetupHeader.findViewById(ViewIds.speakerImageViewId);
        // speakerImageView must be set here, before onResume and onPause use it.
        updateSpeakerImage(context);
        ImageView pixelBoundImage = (ImageView)speakerSetupHeader.findViewById(ViewIds.speakerPixelImage);
        // This image is sampled only for pixel colors; each speaker region has its own color for
        // getSpeakerTypeAt.
        pixelBoundImage.setImageResource(getSpeakerImageResId());
        View mapBounds = speakerSetupHeader.findViewById(ViewIds.headerContainer);

        // The title consumes every touch, so taps on it never reach the map below.
        headerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        mapBounds.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every event returns true, including ACTION_DOWN, so the view keeps receiving the
                // gesture; only ACTION_UP acts.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Touch points are shifted into the padded content area and checked against
                    // the content size. For example, with a width of 500 and left and right
                    // padding of 20, the content is 460 wide: x=25 becomes 5 and is accepted,
                    // while x=485 becomes 465 and is rejected.
                    int touchPointX = (int)event.getX() - view.getPaddingLeft();
                    int touchPointY = (int)event.getY() - view.getPaddingTop();
                    int imageHeight = view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight());
                    int imageWidth = view.getHeight() - (view.getPaddingTop() + view.getPaddingBottom());
                    if (touchPointX >= 0 && touchPointX < imageHeight &&
                        touchPointY >= 0 && touchPointY < imageWidth) {
                        int color = getPixelColorAt(view, touchPointX, touchPointY);
                        SpeakerType speakerType = getSpeakerTypeAt(color);
                        // A null type means the tap landed outside every speaker region, so
                        // nothing is launched.
                        if (speakerType != null) {
                            launchSetupFragmentFor(RenvoRoSetupFragment.this, speakerType, (String)getSelectedDistances(RenvoRoSetupFragment.this).get(speakerType));
                        }
                    }
                }
                return true;
            }
        });
        // The header is a list header, so list positions and clicks include it.
        this.getListView().addHeaderView(speakerSetupHeader);

        setupButton = (Button)rootView.findViewById(ViewIds.setupButtonId);
        setupButton.setText(StringResourceIds.stringSetupButton);
        setupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pulsing stops for good here, since only onResume posts the runnable again.
                speakerImageView.removeCallbacks(animationRunnable);
                Intent launchIntent = new Intent();
                launchIntent.setAction("com.solrovia.garrabex.surround_sound.setup_progress_fragment");
                Iterator speakerTypes = supportedSpeakerTypes.iterator();
                // Both device and distance are sent per type, with nulls for unassigned types.
                // Here the rear receiver flag is hasRearReceiver alone.
                while (speakerTypes.hasNext()) {
                    SpeakerType speakerType = (SpeakerType)speakerTypes.next();
                    launchIntent.putExtra((String)speakerSerializableArgKeys.get(speakerType), (Serializable)selectedSpeakers.get(speakerType));
                    launchIntent.putExtra((String)speakerDistanceArgKeys.get(speakerType), (String)selectedDistances.get(speakerType));
                }
                launchIntent.putExtra("com.solrovia.garrabex.surround_sound.setup_type_serializable_arg", getSetupType());
                launchIntent.putExtra("RearReceiverDevice", hasRearReceiver());
                launchIntent.putExtra("RearDeviceCount", getRearDeviceCount());
                getLocalBroadcastManager().sendBroadcast(launchIntent);
            }
        });

        return rootView;
    }

    @Override
    protected void restoreResultSet(Bundle inState, String viewState) {
        // Both maps are refilled from the bundle before the base class restores its own state. A
        // missing key leaves that type unassigned, because the Bundle getters return null.
        Iterator speakerKeyTypes = supportedSpeakerTypes.iterator();
        while (speakerKeyTypes.hasNext()) {
            SpeakerType speakerType = (SpeakerType) speakerKeyTypes.next();
            selectedSpeakers.put(speakerType, (DeviceGroup) inState.getSerializable((String) speakerNameKeys.get(speakerType)));
            selectedDistances.put(speakerType, inState.getString((String)speakerDistanceKeys.get(speakerType)));
        }
        super.restoreResultSet(inState, viewState);
    }

    @Override
    protected void saveResultSet(Bundle outState, String viewState) {
        // This mirrors restoreResultSet with the same keys, storing null for unassigned types.
        Iterator speakerKeyTypes = supportedSpeakerTypes.iterator();
        while (speakerKeyTypes.hasNext()) {
            SpeakerType speakerType = (SpeakerType) speakerKeyTypes.next();
            outState.putSerializable((String)speakerNameKeys.get(speakerType), (Serializable)selectedSpeakers.get(speakerType));
            outState.putString((String)speakerDistanceKeys.get(speakerType), (String)selectedDistances.get(speakerType));
        }
        super.saveResultSet(outState, viewState);
    }

    @Override
    protected final List getDummyItems() {
        // There is one row per supported type, in list order. Each row's payload is its
        // SpeakerType, which onListItemClick reads back.
        List items = new ArrayList();
        Iterator speakerTypes = supportedSpeakerTypes.iterator();
        while (speakerTypes.hasNext()) {
            SpeakerType speakerType = (SpeakerType) speakerTypes.next();
            items.add(buildSpeakerListItem(speakerType,
                    (DeviceGroup) selectedSpeakers.get(speakerType),
                    (String) selectedDistances.get(speakerType),
                    SpeakerHelper.getSpeakerTypeIconId(speakerType),
                    getSpeakerNameResId(speakerType),
                    getSpeakerIconResId(speakerType)));
        }
        return items;
    }

    @Override
    protected int getTitleColor() {
        return ColorIds.titleColor;
    }

    @Override
    protected final boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected boolean shouldShowLogo() {
        return true;
    }

    @Override
    protected Drawable getLogo() {
        return new ColorDrawable(ContextCompat.getColor(getThemedContext(), ColorIds.dts_primarycolorinverse));
    }

    @Override
    protected final CharSequence getSubtitle() {
        return getString(StringResourceIds.stringSubtitle);
    }

    @Override
    protected final int getLayoutId2() {
        return LayoutIds.dts_speaker_setup_fragment;
    }

    @Override
    protected final int getThemeResId() {
        return ResourceIdsSetSeven.themeRenvoRo;
    }

    @Override
    protected final void onListItemClick(AdapterView l, View view, int position, long id, ListItemConfig hld) {
        // Clicks that come without a row config are ignored.
        if (hld != null) {
            SpeakerType speakerType = (SpeakerType)hld.getPayload();
            // The stored distance is passed along, so the setup screen can start from the current
            // value.
            launchSpeakerSetupFragment(speakerType, (String)selectedDistances.get(speakerType));
        }
    }

    static {
        // These four constants key all six tables, so a supported type must be one of them.
        final SpeakerType leftSpeaker = SpeakerType.SPEAKER_TYPE_SURROUND_LEFT_DEVICE;
        final SpeakerType rightSpeaker = SpeakerType.SPEAKER_TYPE_SURROUND_RIGHT_DEVICE;
        final SpeakerType rearSpeaker = SpeakerType.SPEAKER_TYPE_SURROUND_STEREO_DEVICE;
        final SpeakerType frontSpeaker = SpeakerType.SPEAKER_TYPE_FRONT_DEVICE;

        speakerSerializableArgKeys.put(frontSpeaker, "com.solrovia.garrabex.surround_sound.front_device_serializable_arg");
        speakerSerializableArgKeys.put(leftSpeaker, "com.solrovia.garrabex.surround_sound.left_device_serializable_arg");
        speakerSerializableArgKeys.put(rightSpeaker, "com.solrovia.garrabex.surround_sound.right_device_serializable_arg");
        speakerSerializableArgKeys.put(rearSpeaker, "com.solrovia.garrabex.surround_sound.rear_device_serializable_arg");

        speakerDistanceArgKeys.put(frontSpeaker, "com.solrovia.garrabex.surround_sound.front_distance_string_arg");
        speakerDistanceArgKeys.put(leftSpeaker, "com.solrovia.garrabex.surround_sound.left_distance_string_arg");
        speakerDistanceArgKeys.put(rightSpeaker, "com.solrovia.garrabex.surround_sound.right_distance_string_arg");
        speakerDistanceArgKeys.put(rearSpeaker, "com.solrovia.garrabex.surround_sound.rear_distance_string_arg");

        speakerNameResIds.put(frontSpeaker, StringResourceIds.stringFrontSpeakerName);
        speakerNameResIds.put(leftSpeaker, StringResourceIds.stringLeftSpeakerName);
        speakerNameResIds.put(rightSpeaker, StringResourceIds.stringRightSpeakerName);
        speakerNameResIds.put(rearSpeaker, StringResourceIds.stringRearSpeakerName);
        speakerIconResIds.put(frontSpeaker, StringResourceIds.stringFrontSpeakerIcon);
        speakerIconResIds.put(leftSpeaker, StringResourceIds.stringLeftSpeakerIcon);
        speakerIconResIds.put(rightSpeaker, StringResourceIds.stringRightSpeakerIcon);
        speakerIconResIds.put(rearSpeaker, StringResourceIds.stringRearSpeakerIcon);

        speakerNameKeys.put(frontSpeaker, "FrontDevice");
        speakerNameKeys.put(leftSpeaker, "LeftDevice");
        speakerNameKeys.put(rightSpeaker, "RightDevice");
        speakerNameKeys.put(rearSpeaker, "RearDevice");
        speakerDistanceKeys.put(frontSpeaker, "FrontDistance");
        speakerDistanceKeys.put(leftSpeaker, "LeftDistance");
        speakerDistanceKeys.put(rightSpeaker, "RightDistance");
        speakerDistanceKeys.put(rearSpeaker, "RearDistance");
    }
}
