/*
 * Binds a list of ListItemConfig entries to ListView rows. Each row is inflated from one of many
 * fixed layouts chosen by the item's layout type, its child views are cached in a holder, and
 * those views are filled from the item on every bind. getView hands each position to bindItemView,
 * which inflates and tags a row only when nothing is recycled, checks through validateViewHolder
 * that the item fits the holder, writes images, texts, controls and listeners, and then applies
 * dimming, now-playing and selection state. Taps and presses on row controls go to an
 * ItemListener, and menu icons go to an ActionModeListener or a popup. Pause, resume and
 * play-start events for the current zone go to a weakly held PlayStateListener. Remote image loads
 * are tracked by URI, and release cancels them, dismisses the popup and drops the play-queue
 * registration made by the constructor or addItems.
 */
package app.list;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;

import app.ui.ListItemConfig;
import app.ui.ListItemType;
import app.ui.PlaybackIndicatorHolder;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.GarraBexSeekBar;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.speaker.SpeakerViewUtils;
import com.solrovia.garrabex.widget.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import util.StringUtils;
import app.zone.control.SpeakerZoneUtils;

/**
 * Base adapter that inflates known layouts.
 */
public class ItemListAdapter extends BaseAdapter implements ImageLoader.LoadListener, PlayerEventListener {

    /**
     * Supplies padding, selection and clickability answers and receives row control callbacks.
     * Most callbacks read this field again when the event fires and skip the call when it is null.
     * The constructor dereferences it directly, so a null listener already fails there.
     */
    private ItemListener listener;

    /**
     * May be null. Menu icon taps on items without a menu resource are then ignored, and popups
     * still open but forward neither item clicks nor dismissal.
     */
    private final ActionModeListener menuListener;
    /**
     * Holds the PlayStateListener weakly, so the adapter does not keep it alive. Once it is
     * collected, player events are dropped and every playback indicator is hidden on the next
     * bind.
     */
    private final WeakReference listenerRef;
    /**
     * Fallback image for rows whose item reports -1 from getDefaultImageResource. It is also
     * handed to the image loader together with each URL load.
     */
    private final int defaultIconRes;
    /**
     * Built from the constructor's context. Its context also resolves drawables and colors in
     * bindItemView and applyViewState, and it is the base that per-item themes wrap.
     */
    private final LayoutInflater inflater;
    /**
     * The caller's list itself, not a copy. Every mutation method here edits it in place, so
     * changes made elsewhere show up on the next getCount or getView.
     */
    private final List items;
    /**
     * URIs reported as started and not yet reported finished or cancelled, which release cancels.
     * List.remove drops only the first equal entry, so a URI added twice needs two completion
     * reports to disappear.
     */
    private final List pendingTags = new ArrayList();
    /**
     * Shared loader. This adapter adds itself as a load listener whenever it starts a remote load
     * and removes itself in release.
     */
    private final ImageLoader imageLoader;
    /**
     * Returned by getViewTypeCount. ListView requires every item's getViewType to lie between 0
     * and this value minus one.
     */
    private final int viewTypeCount;
    /**
     * When false, none of the methods here register with the player or unregister from it.
     */
    private final boolean observePlayQueue;
    /**
     * Snapshot of listener.shouldOverrideCount(), taken once at construction. When true, count
     * views show the item's count text. When false they show the 1-based position, and
     * validateViewHolder rejects any item that carries count text.
     */
    private final boolean overrideCountView;
    /**
     * The popup currently opened from a menu icon, kept so release can dismiss it. It is set back
     * to null on dismissal only when a menuListener installed the dismiss handler.
     */
    private PopupMenu popupMenu;
    /**
     * Position of the last bound row reported as now playing, or -1. It is reset by
     * notifyDataSetChanged, notifyDataSetInvalidated and release, and set again only as rows are
     * bound.
     */
    private int selectedPosition;

    /**
     * Child views of one inflated row, looked up once and stored in the row's tag. A field stays
     * null when that layout has no such view, and binding touches only non-null fields, so the
     * non-null set defines what a layout can show. layoutType records the layout actually
     * inflated, which applyViewState switches on. The two color fields keep the layout's original
     * text colors, captured on first bind so later items can return to them.
     */
    private static class ItemViewHolder {
        ImageView iconImageView;
        TextView iconTextView;
        TextView titleTextView;
        TextView subtitleTextView1;
        TextView subtitleTextView2;
        TextView subtitleTextView3;
        TextView subtitleTextView4;
        TextView extraTextView1;
        TextView extraTextView2;
        TextView infoTextView;
        ImageView menuIcon;
        ImageView nowPlayingIcon;
        PlaybackIndicatorHolder playbackIndicator;
        TextView countView;
        ImageView dragHandle;
        CheckBox checkBox;
        CompoundButton toggle;
        ProgressBar progressBar;
        SeekBar seekBar;
        View actionView;
        Button button;
        ColorStateList subtitleDefaultColors;
        ColorStateList infoDefaultColors;
        ImageView icon;
        ImageButton leftButton;
        ImageButton rightButton;
        TextView counterText;
        GarraBexSeekBar garraBexSeekBar;
        ImageView volumeIcon;
        Spinner spinner;
        RadioButton radioButton;
        ListItemType layoutType;
        FrameLayout counterFrame;
        TextView headerTextView;
        Button leftSeekButton;
        Button rightSeekButton;
        ImageView secondaryImage;
        LinearLayout rowLayout;
    }



    private void prepareItems(List items, ItemListener listener) {
    }

    /**
     * Constructor.
     *
     * @param items                                 The initial list of items. The items are not copied from the list, so you <em>can</em> continue to use that list
     *                             afterwards, but that is highly discouraged since this can lead to a data inconsistent state.
     * @param defaultIconRes            the icon this adapter should show if an item doesn't have any image configured.
     * @param menuListener  The menuListener this adapter will send context menu events to.
     * @param playStateListener   The playStateListener this adapter will use for callbacks about the play state.
     * @param listener                             The listener this adapter will use for callbacks.
     * @param viewTypeCount             the number of view types this adapter returns.
     * @param observePlayQueue          true we observe the play queue.
     */
    public ItemListAdapter(
        final Context context,
        final List items,
        final int defaultIconRes,
        final ActionModeListener menuListener,
        final PlayStateListener playStateListener,
        final ItemListener listener,
        final int viewTypeCount,
        final boolean observePlayQueue
    )
    {
        super();
        // Rejected before any field is set, because counting and lookups read items directly with
        // no null handling.
        if (items == null) {
            throw new IllegalArgumentException("List of items can't be null, should at least be an empty list");
        }
        prepareItems(items, listener);

        this.items = items;
        this.imageLoader = ImageLoader.getInstance();
        // getSystemService with LAYOUT_INFLATER_SERVICE yields the context's LayoutInflater. It is
        // kept for inflating rows and for resource lookups through its context.
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.menuListener = menuListener;
        this.listenerRef = new WeakReference(playStateListener);
        this.listener = listener;
        this.defaultIconRes = defaultIconRes;
        // -1 means no row has been seen playing yet.
        this.selectedPosition = -1;
        this.viewTypeCount = viewTypeCount;
        this.observePlayQueue = observePlayQueue;
        // The only read of shouldOverrideCount. A null ItemListener throws NullPointerException
        // here, even though later methods guard against null.
        this.overrideCountView = listener.shouldOverrideCount();

        // Nothing is registered for an empty list. An adapter created empty registers later, when
        // addItems or registerPlayQueue runs with items present. The zone is read now, so events
        // are received for the zone that is current at construction.
        if (observePlayQueue && !items.isEmpty()) {
            final PlayerFacade ourPlayer = PlayerFacade.getInstance();
            final ZoneId ourZoneId = ApplicationSingleton.getInstance().getCurrentZone();
            //register for play queue events on the current zone
            ourPlayer.addEventListenerForZone(this, ourZoneId);
        }

    }

    /**
     * Relays only PAUSED, EXTERNAL_PAUSE, RESUMED and PLAY_STARTED, unchanged, and drops every
     * other event. The weak reference is resolved on each event, and the call is skipped when the
     * listener has been collected or reports this adapter inactive.
     */
    @Override
    public void onPlayerEvent(final ZoneId zone, final MediaSource source, final PlayerEvent event) {
        switch (event) {
            case PAUSED:
            case EXTERNAL_PAUSE:
            case RESUMED:
            case PLAY_STARTED: {
                final PlayStateListener playStateListener = (PlayStateListener) listenerRef.get();
                if (playStateListener != null && playStateListener.isAdapterActive(this)) {
                    playStateListener.onPlayerEvent(zone, source, event);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onStarted(final String itemUri) {
        // Records a started load so release can cancel it if it never completes.
        pendingTags.add(itemUri);
    }

    @Override
    public void onFinished(final String itemUri) {
        // A completed load no longer needs cancelling, so its first matching entry is removed.
        pendingTags.remove(itemUri);
    }

    @Override
    public void onCancelled(final String itemUri) {
        // Cancelled loads are forgotten the same way, including those cancelled from loadImage or
        // clearImageTag when the loader reports them.
        pendingTags.remove(itemUri);
    }

    @Override
    public boolean isEnabled(final int position) {
        // Per-row flag read from the item, which ListView uses to decide whether a row can be
        // clicked. The same flag enables the plain seek bar in bindItemView and drives some layout
        // states in applyViewState.
        return ((ListItemConfig)items.get(position)).isEnabled();
    }

    /**
     * Add the given items to the current item list.
     *
     * @param toAdd The items to add.
     */
    public void addItems(final List toAdd)
    {
        // Registration is tied to the list going from empty to non-empty, matching the
        // constructor, which skipped an empty list. The emptiness test must run before addAll
        // below, or it would never see the list empty.
        if (observePlayQueue && items.isEmpty() && !toAdd.isEmpty())
        {
            final PlayerFacade ourPlayer = PlayerFacade.getInstance();
            final ZoneId ourZoneId = ApplicationSingleton.getInstance().getCurrentZone();
            ourPlayer.addEventListenerForZone(this, ourZoneId);
        }

        if (listener != null) {
            prepareItems(toAdd, listener);
        }
        // Appends without notifying. Callers must call notifyDataSetChanged themselves before the
        // list shows the new rows.
        items.addAll(toAdd);
    }

    /**
     * Cancel pending image loads, dismiss the popup menu and stop observing the play queue.
     */
    public void release()
    {
        // Removing this listener first keeps load callbacks from reaching onStarted, onFinished or
        // onCancelled, which would edit pendingTags while the loop below iterates it.
        imageLoader.removeListener(this);

        // The raw list is read as Strings because only the String-typed load callbacks add to it.
        for (final String tag : (List<String>) pendingTags)
        {
            imageLoader.cancel(tag);
        }

        // Emptied here because the cancelled URIs can no longer be removed by callbacks once this
        // adapter is unregistered.
        pendingTags.clear();

        if (popupMenu != null) {
            // When a menuListener is set, dismissing runs its dismiss handler, which also nulls
            // popupMenu.
            popupMenu.dismiss();
        }

        if (observePlayQueue)
        {
            // The zone is read again here, so this removal matches the registration only while the
            // current zone has not changed since then.
            PlayerFacade.getInstance().removeEventListenerForZone(this, ApplicationSingleton.getInstance().getCurrentZone());
        }

        // No row counts as playing after release until the playing row is bound again.
        this.selectedPosition = -1;
    }

    /**
     * Set the items to the given list.
     *
     * @param newItems The new items.
     */
    public void setItems(final List newItems)
    {
        // Clearing first makes addItems see an empty list. With observePlayQueue and a non-empty
        // newItems, it therefore registers for the current zone again. Like addItems, it sends no
        // change notification.
        items.clear();
        addItems(newItems);
    }

    /**
     * Clear all the items in the list.
     */
    public void clearItems()
    {
        // Empties the shared list in place without unregistering from the player or notifying the
        // view.
        items.clear();
    }

    /**
     * Stop observing the play queue.
     */
    public void unregisterPlayQueue()
    {
        // Unlike release, this leaves image loads, the popup and selectedPosition untouched.
        // registerPlayQueue undoes it.
        if (observePlayQueue)
        {
            PlayerFacade.getInstance().removeEventListenerForZone(this, ApplicationSingleton.getInstance().getCurrentZone());
        }
    }

    /**
     * Start observing the play queue again.
     */
    public void registerPlayQueue() {
        // Uses the constructor's condition, so nothing is registered while the list is empty.
        if (observePlayQueue && !items.isEmpty()) {
            final PlayerFacade ourPlayer = PlayerFacade.getInstance();
            final ZoneId ourZoneId = ApplicationSingleton.getInstance().getCurrentZone();
            ourPlayer.addEventListenerForZone(this, ourZoneId);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Reset before the superclass notifies observers, so that binding afterwards, through
        // updateNowPlayingIcon, finds the playing row afresh.
        selectedPosition = -1;
        super.notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetInvalidated() {
        // The same reset applies when the data set is invalidated.
        selectedPosition = -1;
        super.notifyDataSetInvalidated();
    }

    public ListItemConfig getItem(final int i)
    {
        // Narrows the return type to ListItemConfig. An index out of range throws
        // IndexOutOfBoundsException from the list, and a null entry comes back as null.
        return (ListItemConfig) items.get(i);
    }

    @Override
    public long getItemId(final int i)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(final int position)
    {
        // The item's own view type decides which recycled rows ListView may hand back as
        // convertView. Items that share a view type must therefore share a layout type, or
        // validateViewHolder rejects them. Only NullPointerException, for example from a null
        // entry, is caught, and it is rethrown unchanged.
        try {
            return getItem(position).getViewType();
        } catch (NullPointerException e) {
            String items = (listener != null ? listener.getTag() : "");
            String exception = "getItemViewType for list [" + items + "] Position [" + position + "] Item size [" + this.items.size() + "]";
            throw e;
        }
    }

    @Override
    public int getCount()
    {
        return items.size();
    }

    public int getSelectedPosition() {
        // Reflects only rows bound since the last reset. It stays -1 until the playing row has
        // been bound.
        return selectedPosition;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {

        // Rows are bound only while an ItemListener exists, and without one getView returns null.
        // getSourceInfo is asked on every call, but bindItemView uses the answer only for newly
        // inflated rows.
        if (listener != null) {
            return bindItemView(position, convertView, parent, getItem(position), listener.getSourceInfo());
        }
        return null;
    }


    /**
     * Apply new settings to a view.
     *
     * @param currentItem The item to apply the new setting to.
     * @param position       Position of the item in the list.
     */
    protected final View bindItemView(final int position, View convertView, final ViewGroup parent,
        final ListItemConfig currentItem, ApplicationSingleton.PaddingSide paddingToUse)
    {
        ItemViewHolder holder;
        // A row is inflated only when ListView has nothing to recycle. Otherwise the holder in the
        // tag is reused with whatever layout it was built for, whatever the current item's layout
        // type is.
        if (convertView == null)
        {
            // Layout type and theme come from the item that first needs a new row. A recycled row
            // keeps the ones chosen when it was inflated.
            final ListItemType ourLayoutType = currentItem.getLayoutType();
            final int appTheme = currentItem.getThemeResource();
            LayoutInflater localInflater = inflater;
            View touchBlockingView = null;

            // A theme of -1 uses the adapter's inflater as is. Any other value wraps the
            // inflater's context in that theme, so the row inflates with the theme's attributes.
            if (appTheme != -1) {
                final Context newContext = new ContextThemeWrapper(localInflater.getContext(), appTheme);
                localInflater = (LayoutInflater) newContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            }

            // Each case inflates one layout without attaching it to parent and looks up exactly
            // the views that layout provides. Holder fields a case does not set stay null, which
            // the rest of the code reads as "this layout has no such view". Only the counter-box,
            // text-box and button-row cases set touchBlockingView.
            switch (ourLayoutType)
            {
                case LIST_ITEM_ICON_TEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconText, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    break;
                }
                case HOME_THEATER_EDIT_LIST_ITEM_ICON_TEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutAlleRenEditIconText, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    break;
                }
                case PADDED_LIST_ITEM_ICON_TEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutPaddedIconText, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_CHECKBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextCheckbox, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.checkBoxView);
                    break;
                }
                case SETTINGS_LIST_ITEM_ICON_TEXT_CHECKBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsIconTextCheckbox, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.checkBoxView);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_RADIO_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextRadioButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.radioButton = (RadioButton) convertView.findViewById(ViewIds.radioButtonView);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_RADIO_BUTTON_UNDERLINE: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextRadioButtonUnderline, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.radioButton = (RadioButton) convertView.findViewById(ViewIds.radioButtonView);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_SUBTEXT_RADIO_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextSubtextRadioButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.radioButton = (RadioButton) convertView.findViewById(ViewIds.radioButtonView);
                    break;
                }
                case LIST_ITEM_TEXT_RADIO_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextRadioButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.radioButton = (RadioButton) convertView.findViewById(ViewIds.radioButtonView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_RADIO_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextRadioButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView= (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1= (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.radioButton = (RadioButton) convertView.findViewById(ViewIds.radioButtonView);
                    break;
                }
                case LIST_ITEM_RADIO_BUTTON_TEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutRadioButtonText, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView= (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.radioButton = (RadioButton) convertView.findViewById(ViewIds.radioButtonView);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    break;
                }
                case SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsIconTextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    break;
                }
                case SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsIconTextSubtextCheckbox, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.settingsCheckBoxView);
                    break;
                }
                case SETTINGS_LIST_ITEM_TEXT_SUBTEXT_FOR_MISSING_DEVICE: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsTextSubtextMissingDevice, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_SUBTEXT_AUDIO_CUE: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextSubtextAudioCue, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.actionView = convertView.findViewById(ViewIds.actionButton);
                    break;
                }
                case SETTINGS_LIST_ITEM_ICON_TEXT_SUBTEXT_AUDIO_CUE: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsIconTextSubtextAudioCue, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.actionView = convertView.findViewById(ViewIds.actionButton);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_AUDIO_CUE: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextAudioCue, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.actionView = convertView.findViewById(ViewIds.actionButton);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_SUBTEXT_CHECKBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextSubtextCheckbox, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.settingsCheckBoxView);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextSubtextContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_PROGRESSBAR_ICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextProgressBarIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.progressBar = (ProgressBar) convertView.findViewById(ViewIds.progressBarView);
                    // The range is fixed at 0 to 100 once, at inflation. The item's getProgress
                    // value is written on every bind, so in this layout it reads as a percentage.
                    holder.progressBar.setMax(100);
                    break;
                }
                case LIST_ITEM_TEXT_AUDIO_CUE: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextAudioCue, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.actionView = convertView.findViewById(ViewIds.actionButton);
                    break;
                }
                case LIST_ITEM_TEXT_ICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    break;
                }
                case LIST_ITEM_TEXT_ICON_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextIconPlayIconContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.resIconView);
                    // PlaybackIndicatorHolder takes the whole row and finds its own views.
                    // updateNowPlayingIcon shows, hides and animates it on every bind.
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_ICON_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextIconPlayIconContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.resIconView);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    // Looked up as ImageButton but stored in the ImageView field, which works
                    // because ImageButton extends ImageView.
                    holder.menuIcon = (ImageButton) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_TEXT_INC_DEC_COUNTERBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextIncDecCounterBox, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.leftButton = (ImageButton) convertView.findViewById(ViewIds.leftButtonView);
                    holder.rightButton = (ImageButton) convertView.findViewById(ViewIds.rightButtonView);
                    holder.counterText = (TextView) convertView.findViewById(ViewIds.incDecCounterTextView);
                    holder.progressBar = (ProgressBar) convertView.findViewById(ViewIds.counterProgressBarView);
                    // Remembered so the touch-consuming listener can be attached once, after the
                    // switch.
                    touchBlockingView = convertView.findViewById(ViewIds.rowView);
                    break;
                }
                case LIST_ITEM_TEXT_INC_DEC_TEXTBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextIncDecTextBox, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.leftButton = (ImageButton) convertView.findViewById(ViewIds.leftButtonView);
                    holder.rightButton = (ImageButton) convertView.findViewById(ViewIds.rightButtonView);
                    holder.counterText = (TextView) convertView.findViewById(ViewIds.incDecCounterTextView);
                    touchBlockingView = convertView.findViewById(ViewIds.rowView);
                    break;
                }
                case HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutAlleRenTextIncDecCounterBox, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.leftButton = (ImageButton) convertView.findViewById(ViewIds.leftButtonView);
                    holder.rightButton = (ImageButton) convertView.findViewById(ViewIds.rightButtonView);
                    holder.counterText = (TextView) convertView.findViewById(ViewIds.incDecCounterTextView);
                    // This case is the only one that binds counterFrame, whose background and
                    // alpha applyViewState changes for one layout ordinal.
                    holder.counterFrame = (FrameLayout) convertView.findViewById(ViewIds.frameBackgroundView);
                    holder.progressBar = (ProgressBar) convertView.findViewById(ViewIds.counterProgressBarView);
                    touchBlockingView = convertView.findViewById(ViewIds.rowView);
                    break;
                }
                case HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_TEXTBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutAlleRenTextIncDecTextBox, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.leftButton = (ImageButton) convertView.findViewById(ViewIds.leftButtonView);
                    holder.rightButton = (ImageButton) convertView.findViewById(ViewIds.rightButtonView);
                    holder.counterText = (TextView) convertView.findViewById(ViewIds.incDecCounterTextView);
                    touchBlockingView = convertView.findViewById(ViewIds.rowView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextSubtextPlayIcon, parent, false);
                    holder = new ItemViewHolder();
                    // This layout uses the framework ids title, text1 and text2 instead of the
                    // app's view ids.
                    holder.titleTextView = (TextView) convertView.findViewById(android.R.id.title);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.subtitleTextView2 = (TextView) convertView.findViewById(android.R.id.text2);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_PLAYICON_ICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextSubtextPlayIconIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(android.R.id.title);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.subtitleTextView2 = (TextView) convertView.findViewById(android.R.id.text2);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    break;
                }
                case LIST_ITEM_ART_MULTI_TEXT_PLAYICON_ICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtMultiTextPlayIconIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.resIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_PLAYICON_SETTING: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextPlayIconSetting, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.resIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_PLAYICON_ICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextPlayIconIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.resIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_ICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextPlayIconIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.resIconView);
                    break;
                }
                case LIST_ITEM_SPEAKER_SEEKBAR: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSpeakerSeekBar, parent, false);
                    holder = new ItemViewHolder();
                    holder.volumeIcon = (ImageView) convertView.findViewById(ViewIds.volumeIconView);
                    holder.garraBexSeekBar = (GarraBexSeekBar) convertView.findViewById(ViewIds.seekBarGarraBexView);
                    // progressBar points at a view separate from garraBexSeekBar. getProgress and
                    // getSeekBarValue therefore reach different views in this layout.
                    holder.progressBar = (ProgressBar) convertView.findViewById(ViewIds.speakerSeekBarView);
                    break;
                }
                case LIST_ITEM_TEXT_VOLUME_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextVolumeButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.volumeIcon = (ImageView) convertView.findViewById(ViewIds.volumeIconView);
                    holder.garraBexSeekBar = (GarraBexSeekBar) convertView.findViewById(ViewIds.volumeSeekBarView);
                    break;
                }
                case LIST_ITEM_TEXT_SEEKBAR_TEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSeekBarText, parent, false);
                    holder = new ItemViewHolder();
                    holder.counterText = (TextView) convertView.findViewById(ViewIds.seekTextView);
                    holder.garraBexSeekBar = (GarraBexSeekBar) convertView.findViewById(ViewIds.seekBarGarraBexView);
                    holder.leftSeekButton = (Button) convertView.findViewById(ViewIds.seekLeftButtonView);
                    holder.rightSeekButton = (Button) convertView.findViewById(ViewIds.seekRightButtonView);
                    // The title lives in the header title view here. counterText is the floating
                    // value label that the seek listener positions over the thumb.
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.headerTitle);
                    break;
                }
                case SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsTextSubtextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView2 = (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    break;
                }
                case SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsTextSubtextSubtextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView= (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1= (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView2= (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.subtitleTextView3= (TextView) convertView.findViewById(ViewIds.subtitleText3);
                    break;
                }
                case SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_FOR_MISSING_DEVICE: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsTextSubtextSubtextSubtextMissingDevice, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView= (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1= (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView2= (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.subtitleTextView3= (TextView) convertView.findViewById(ViewIds.subtitleText3);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextSubtextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView= (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1= (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView2= (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.subtitleTextView3= (TextView) convertView.findViewById(ViewIds.subtitleText3);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextSubtextSubtextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView= (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1= (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView2= (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.subtitleTextView3= (TextView) convertView.findViewById(ViewIds.subtitleText3);
                    holder.subtitleTextView4= (TextView) convertView.findViewById(ViewIds.subtitleText4);
                    break;
                }
                case SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsTextSubtextSubtextSubtextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView= (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1= (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView2= (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.subtitleTextView3= (TextView) convertView.findViewById(ViewIds.subtitleText3);
                    holder.subtitleTextView4= (TextView) convertView.findViewById(ViewIds.subtitleText4);
                    break;
                }
                case SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SUBTEXT_SUBTEXT_SUBTEXT_FOR_MISSING_DEVICE : {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsTextSubtextSubtextSubtextSubtextMissingDevice, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView2 = (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.subtitleTextView3 = (TextView) convertView.findViewById(ViewIds.subtitleText3);
                    holder.subtitleTextView4 = (TextView) convertView.findViewById(ViewIds.subtitleText4);
                    break;
                }
                case LIST_ITEM_SUBTEXT_SUBTEXT_SUBTEXT_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSubtextSubtextSubtextButton, parent, false);
                    holder = new ItemViewHolder();
                    // The subtitle fields are shifted onto the title and first two subtitle views,
                    // and titleTextView stays null. Any item with a non-null getTitle in this
                    // layout makes validateViewHolder throw.
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView2 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView3 = (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.button = (Button) convertView.findViewById(ViewIds.actionButton);
                    touchBlockingView = convertView.findViewById(ViewIds.rowView);
                    break;
                }
                case LIST_ITEM_SUBTEXT_SUBTEXT_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSubtextSubtextButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView2 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.button = (Button) convertView.findViewById(ViewIds.actionButton);
                    touchBlockingView = convertView.findViewById(ViewIds.rowView);
                    break;
                }
                case LIST_ITEM_TEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutText, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(android.R.id.text1);
                    break;
                }
                case LIST_ITEM_TEXT_2: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutText2, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(android.R.id.text1);
                    break;
                }
                case SETTINGS_LIST_ITEM_TEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsText, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(android.R.id.text1);
                    break;
                }
                case LIST_ITEM_TEXT_WITH_DIVIDER: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextWithDivider, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    break;
                }
                case LIST_ITEM_ART_TEXT_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(android.R.id.title);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.subtitleTextView2 = (TextView) convertView.findViewById(android.R.id.text2);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_DRAG: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextPlayIconDrag, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextPlayIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_INFO_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextInfoPlayIconContextMenu,
                        parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    // infoTextView is taken from the second subtitle view, so these rows put info
                    // text where other layouts put subtitle2. subtitleTextView2 stays null, so
                    // getSubtitle2 must be null.
                    holder.infoTextView = (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_INFO_PLAYICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextInfoPlayIcon,
                        parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.infoTextView = (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView2 = (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_INFO_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextInfoButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.actionView = convertView.findViewById(ViewIds.actionButton);
                    break;
                }
                case LIST_ITEM_TEXT_PLAYICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextPlayIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    break;
                }
                case LIST_ITEM_TEXT_PLAYICON_ICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextPlayIconIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.resIconView);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    break;
                }
                case LIST_ITEM_TEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextPlayIconContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_PLAYICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextPlayIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextPlayIconContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_COUNT_TEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutCountTextPlayIconContextMenu, parent,
                        false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(android.R.id.text1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    holder.countView = (TextView) convertView.findViewById(ViewIds.countTextView);
                    break;
                }
                case LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutCountTextSubtextPlayIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.countView = (TextView) convertView.findViewById(ViewIds.countTextView);
                    break;
                }
                case LIST_ITEM_COUNT_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutCountTextSubtextPlayIconContextMenu,
                        parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    holder.countView = (TextView) convertView.findViewById(ViewIds.countTextView);
                    break;
                }
                case LIST_ITEM_COUNT_TEXT_SUBTEXT_DELETE_DRAG: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutCountTextSubtextDeleteDrag, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.dragHandle = (ImageView) convertView.findViewById(ViewIds.dragHandleView);
                    holder.countView = (TextView) convertView.findViewById(ViewIds.countTextView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_DELETE_DRAG: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextDeleteDrag, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.dragHandle = (ImageView) convertView.findViewById(ViewIds.dragHandleView);
                    // icon is bound here, so an item with an icon resource in this layout also
                    // gets the onItemClick and onOptionsClick wiring.
                    holder.icon = (ImageView) convertView.findViewById(ViewIds.resIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_DELETE_DRAG: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextDeleteDrag, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.dragHandle = (ImageView) convertView.findViewById(ViewIds.dragHandleView);
                    break;
                }
                case LIST_ITEM_DRAG_TEXT_SUBTEXT_PLAYICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutDragTextSubtextPlayIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    break;
                }
                case LIST_ITEM_TEXT_CHECKBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextCheckbox, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.checkBoxView);
                    break;
                }
                case SETTINGS_LIST_ITEM_TEXT_CHECKBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsTextCheckbox, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.checkBoxView);
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_CHECKBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextCheckbox, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.checkBoxView);
                    break;
                }
                case SETTINGS_LIST_ITEM_TEXT_SUBTEXT_CHECKBOX: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsTextSubtextCheckbox, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.checkBox = (CheckBox) convertView.findViewById(ViewIds.checkBoxView);
                    break;
                }
                case LIST_ITEM_ICON_NUMBER_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconNumberTextSubtextContextMenu,
                        parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.iconTextView = (TextView) convertView.findViewById(ViewIds.iconTextView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);

                    break;
                }
                case SETTINGS_LIST_ITEM_ICON_NUMBER_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutSettingsIconNumberTextSubtextContextMenu,
                        parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.iconTextView = (TextView) convertView.findViewById(ViewIds.iconTextView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);

                    break;
                }
                case LIST_ITEM_CIRCLE_NUMBER_TEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutCircleNumberTextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.iconTextView = (TextView) convertView.findViewById(ViewIds.iconTextView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    break;
                }
                case LIST_ITEM_CIRCLE_NUMBER_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutCircleNumberTextSubtextContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.iconTextView = (TextView) convertView.findViewById(ViewIds.iconTextView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_PROGRESSBAR_TEXT_SUBTEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutProgressBarTextSubtext, parent, false);
                    holder = new ItemViewHolder();
                    holder.progressBar = (ProgressBar) convertView.findViewById(ViewIds.progressBarAltView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    break;
                }
                case LIST_ITEM_TEXT_SWITCH_PROGRESSBAR: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSwitchProgressBar, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    // A plain SeekBar, bound separately from garraBexSeekBar. toggle is the only
                    // compound button whose changes reach the listener.
                    holder.seekBar = (SeekBar) convertView.findViewById(ViewIds.seekBarView);
                    holder.toggle = (CompoundButton) convertView.findViewById(ViewIds.toggleView);
                    break;
                }
                case LIST_ITEM_INDETERMINATE_PROGRESSBAR: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIndeterminateProgressBar, parent, false);
                    // The holder keeps no child views. Only the content description, padding and
                    // the base applyViewState path, which finds nothing to fade, apply to this
                    // row.
                    holder = new ItemViewHolder();
                    break;
                }
                case LIST_ITEM_DIALOG_SPINNER: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutDialogSpinner, parent, false);
                    holder = new ItemViewHolder();
                    holder.spinner = (Spinner) convertView.findViewById(ViewIds.spinnerView);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_INDETERMINATE_PROGRESSBAR: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextIndeterminateProgressBar,
                        parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESSBAR_IMAGE_VIEW: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextSubtextProgressBarImageView,
                        parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.progressBar = (ProgressBar) convertView.findViewById(ViewIds.progressBarView);
                    // The badge view. Its visibility may be changed by applyViewState, depending
                    // on the layout ordinal.
                    holder.secondaryImage = (ImageView) convertView.findViewById(ViewIds.badgeImageView);

                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT_RIGHT_ICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextSubtextRightIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.secondaryImage = (ImageView) convertView.findViewById(ViewIds.rightIconView);
                    // This is the only case that sets rowLayout, so only rows inflated here can
                    // serve code that colors rowLayout without a null check.
                    holder.rowLayout = (LinearLayout) convertView.findViewById(ViewIds.rowView);
                    break;
                }
                case LIST_ITEM_ICON_TEXT_SUBTEXT_PROGRESSBAR: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutIconTextSubtextProgressBar, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.iconImageView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.progressBar = (ProgressBar) convertView.findViewById(ViewIds.progressBarView);
                    break;
                }
                case LIST_ITEM_BOTTOM_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutBottomButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.button = (Button) convertView.findViewById(ViewIds.actionButton);
                    break;
                }
                case LIST_ITEM_HEADER_UNDERLINE: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutHeaderUnderline, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.headerTitle);
                    break;
                }
                case LIST_ITEM_COLORABLE_HEADER: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutColorableHeader, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.headerTitle);
                    break;
                }
                case LIST_ITEM_HEADER_WITH_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutHeaderWithButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.headerTitle);
                    // The header button is stored as button, so its taps reach hasIconAction like
                    // the other action buttons.
                    holder.button = (Button) convertView.findViewById(ViewIds.headerButton);
                    break;
                }
                case LIST_ITEM_HEADER_WITH_TEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutHeaderWithText, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.headerTitle);
                    // headerTextView is the only view filled from getHeaderText.
                    holder.headerTextView = (TextView) convertView.findViewById(ViewIds.headerSubtitle);
                    break;
                }
                case LIST_ITEM_HEADER: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutHeader, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.headerTitle);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_SUBTEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextSubtextPlayIconContextMenu,
                        parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.subtitleTextView2 = (TextView) convertView.findViewById(ViewIds.subtitleText2);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextPlayIconContextMenu,
                        parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_AUDIO_CUE: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextSubtextAudioCue, parent, false);
                    holder = new ItemViewHolder();
                    // This layout keeps its art under a different view id from the other art rows.
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImageAltView);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.subtitleTextView1 = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    holder.actionView = convertView.findViewById(ViewIds.actionButton);
                    break;
                }
                case LIST_ITEM_ART_TEXT_PLAYICON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextPlayIcon, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    break;
                }
                case LIST_ITEM_ART_TEXT_PLAYICON_CONTEXT_MENU: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtTextPlayIconContextMenu, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    holder.playbackIndicator = new PlaybackIndicatorHolder(convertView);
                    holder.menuIcon = (ImageView) convertView.findViewById(ViewIds.menuIconView);
                    break;
                }
                case LIST_ITEM_ART_TEXT: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutArtText, parent, false);
                    holder = new ItemViewHolder();
                    holder.iconImageView = (ImageView) convertView.findViewById(ViewIds.artImage);
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    break;
                }
                case LIST_ITEM_TEXT_INFO_BUTTON: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextInfoButton, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleAltText);
                    holder.infoTextView = (TextView) convertView.findViewById(ViewIds.infoTextView);
                    // The divider view is stored as actionView, so it receives the dimming alpha
                    // and the hasIconAction click handler.
                    holder.actionView = convertView.findViewById(ViewIds.dividerView);
                    break;
                }
                case LIST_ITEM_TEXT_INFO: {
                    convertView = localInflater.inflate(ResourceIdsSetOne.layoutTextInfo, parent, false);
                    holder = new ItemViewHolder();
                    holder.titleTextView = (TextView) convertView.findViewById(ViewIds.titleText);
                    // Info text goes into the first subtitle view while subtitleTextView1 stays
                    // null, so getSubtitle1 must be null for this layout.
                    holder.infoTextView = (TextView) convertView.findViewById(ViewIds.subtitleText1);
                    break;
                }
                default:
                    // Any layout type without a case fails here, at inflation, with the type in
                    // the message. A new ListItemType needs its own case.
                    throw new UnsupportedOperationException("Layout [" + ourLayoutType + "] isn't supported");
            }

            // The listener returns true for every event, so touches that reach this view's own
            // handling are consumed and go no further. Child controls that handle a touch first
            // still receive it.
            if (touchBlockingView != null) {
                touchBlockingView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        return true;
                    }
                });

            }

            // Stored so applyViewState branches on the layout actually inflated, not on whichever
            // item is bound later.
            holder.layoutType = ourLayoutType;
            // The recycled branch reads this tag back as an ItemViewHolder, so the row's tag must
            // not be used for anything else.
            convertView.setTag(holder);
            // Padding is applied only at inflation, so a recycled row keeps the padding side it
            // was created with.
            ApplicationSingleton.applyPadding(convertView, paddingToUse);



        } else {
            // The cast holds because this method sets the tag on every row it inflates.
            holder = (ItemViewHolder) convertView.getTag();
        }

        // Written on every bind, so accessibility text follows the current item on recycled rows
        // too.
        convertView.setContentDescription(currentItem.getContentDescription());
        // Runs before images, texts and listeners are written. An item that does not fit the
        // recycled row's layout therefore throws IllegalStateException before its content is
        // bound.
        validateViewHolder(currentItem, holder);

        if (holder.iconImageView != null) {
            int imageResource = currentItem.getImageResource();
            final String imageUrl = currentItem.getImageUrl();
            final Drawable imageDrawable = currentItem.getImageDrawable();
            // The item's own default wins, and -1 falls back to the adapter's default. Any other
            // value is used as given, both for the plain fallback and as the default handed to
            // loadImage.
            final int defaultIconRes = currentItem.getDefaultImageResource() != -1 ? currentItem.getDefaultImageResource() : this.defaultIconRes;

            if (currentItem.hasImageBackground()) {
                holder.iconImageView.setBackground(ContextCompat.getDrawable(inflater.getContext(), ResourceIds.imageBackground));
            }

            // Sources are tried in a fixed order: resource id, then drawable, then a non-empty
            // URL, then the default icon. Each branch except the URL one first cancels any remote
            // load still tagged on the view, so an earlier load on a recycled row cannot replace
            // the new image.
            if (imageResource != -1)
            {
                clearImageTag(holder);
                holder.iconImageView.setImageResource(imageResource);
            }
            else if (imageDrawable != null)
            {
                clearImageTag(holder);
                holder.iconImageView.setImageDrawable(imageDrawable);
            }
            else if (StringUtils.isNotEmpty(imageUrl))
            {
                // loadImage decides whether this URL differs from the one already loading into the
                // view.
                loadImage(holder, imageUrl, defaultIconRes);
            }
            else
            {
                clearImageTag(holder);
                holder.iconImageView.setImageResource(defaultIconRes);
            }

            // Visibility comes from the item on every bind, whichever image source was used.
            holder.iconImageView.setVisibility(currentItem.getImageVisibility());

        }
        if (holder.iconTextView != null) {
            String iconText = currentItem.getIconText();
            // validateViewHolder already requires this view whenever icon text is non-null. A null
            // text here clears what a recycled row showed.
            holder.iconTextView.setText(iconText);
        }
        if (holder.icon != null) {
            int iconRes = currentItem.getIconResource();
            // An icon resource of -1 leaves the recycled view's previous image in place.
            if (iconRes != -1) {
                holder.icon.setImageResource(iconRes);
            }
            final ItemListener itemListener = listener;
            // Clickability is asked again on every bind. The click handler calls the listener that
            // was current at bind time. The list screens pair onItemClick with onItemLongClick, the
            // answer their rows give here, and hasIconAction with onItemPreview, their button action.
            if (listener != null && listener.onItemClick(currentItem, position)) {
                holder.icon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        itemListener.onOptionsClick(currentItem, position);

                    }
                });
            }

        }

        final CharSequence ourCurrentTitle = currentItem.getTitle();
        // A null title skips the update, so a recycled row keeps the text it showed before.
        if (ourCurrentTitle != null && holder.titleTextView != null) {
            holder.titleTextView.setText(ourCurrentTitle);
        }

        final CharSequence ourCurrentMultiText = currentItem.getHeaderText();
        // With null header text, neither the text nor the click handler is updated, so a recycled
        // header keeps both from its previous item.
        if (ourCurrentMultiText != null && holder.headerTextView != null) {
            holder.headerTextView.setText(ourCurrentMultiText);
            // Header taps are reported through hasIconAction, the same callback used by the
            // action view and the button.
            holder.headerTextView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final ItemListener itemListener = listener;
                    if (itemListener != null)
                    {
                        itemListener.hasIconAction(currentItem, position);
                    }
                }
            });
        }

        final CharSequence ourCurrentSubtitle = currentItem.getCounterText();
        final TextView ourCurrentView = holder.counterText;
        // The click handler is installed whenever the layout has a counter view, even with no
        // counter text. ourCurrentView is this same view, captured for the press callbacks below.
        if (holder.counterText != null) {
            if (ourCurrentSubtitle != null) {
                holder.counterText.setText(ourCurrentSubtitle);
            }
            holder.counterText.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final ItemListener itemListener = listener;
                    if (itemListener != null)
                    {
                        // The listener receives the counter view itself along with the item and
                        // position.
                        itemListener.onInfoClick(currentItem, position, ourCurrentView);
                    }
                }
            });
        }

        View leftButton = holder.leftButton;
        if (leftButton != null) {
            // A touch listener gives separate calls on ACTION_DOWN and on ACTION_UP or
            // ACTION_CANCEL. Returning true consumes the event, so no click is performed on the
            // button. After each call the enabled state is read back from the item, which the
            // listener may have changed.
            leftButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            final ItemListener itemListener = listener;
                            if (itemListener != null) {
                                itemListener.onLeftPress(currentItem, position, ourCurrentView);
                                holder.leftButton.setEnabled(currentItem.isLeftButtonEnabled());
                                return true;
                            }
                            return false;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            final ItemListener itemListener1 = listener;
                            if (itemListener1 != null) {
                                itemListener1.onLeftRelease(currentItem, position);
                                holder.leftButton.setEnabled(currentItem.isLeftButtonEnabled());
                                return true;
                            }
                            return false;
                    }
                    // Moves and all other actions pass through unconsumed.
                    return false;
                }
            });

        }

        View rightButton = holder.rightButton;
        if (rightButton != null) {
            // Mirror of the left button, using onRightPress, onRightRelease and
            // isRightButtonEnabled.
            rightButton.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            final ItemListener itemListener = listener;
                            if (itemListener != null) {
                                itemListener.onRightPress(currentItem, position, ourCurrentView);
                                holder.rightButton.setEnabled(currentItem.isRightButtonEnabled());
                                return true;
                            }
                            return false;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            final ItemListener itemListener1 = listener;
                            if (itemListener1 != null) {
                                itemListener1.onRightRelease(currentItem, position);
                                holder.rightButton.setEnabled(currentItem.isRightButtonEnabled());
                                return true;
                            }
                            return false;
                    }
                    return false;
                }
            });

        }

        // The brand seek bar is read through its ProgressBar type here. A seek value of -1 skips
        // the first setProgress.
        ProgressBar seekBar = holder.garraBexSeekBar;
        if (seekBar != null) {
            seekBar.setMax(currentItem.getSeekBarMax());

            int seekPosition = currentItem.getSeekBarValue();
            if (seekPosition != -1) {
                holder.garraBexSeekBar.setProgress(seekPosition);
            }

            int baseline = currentItem.getSeekBarColor();
            // -666 skips tinting, so a recycled row keeps its earlier tint. The value-label layout
            // gets a two-color tint with a fixed track color; every other layout gets a single
            // color.
            if (baseline != -666) {
                if (currentItem.getLayoutType().equals(ListItemType.LIST_ITEM_TEXT_SEEKBAR_TEXT)) {
                    SpeakerViewUtils.tintSeekBarDual(holder.garraBexSeekBar, StringIds.seekBarTrackColor, baseline);
                } else {
                    SpeakerViewUtils.tintSeekBar(holder.garraBexSeekBar, baseline);
                }
            }

            holder.garraBexSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only the value-label layout reacts. The label shows the distance from 50
                    // whatever getMax is: progress 30 gives 30 - 50 = -20, made positive as 20;
                    // progress 80 gives 30; progress 50 gives 0. The callback fires for
                    // programmatic changes as well as for the user's.
                    if (currentItem.getLayoutType().equals(ListItemType.LIST_ITEM_TEXT_SEEKBAR_TEXT)) {
                        holder.counterText.setVisibility(View.VISIBLE);

                        int valueToShow = seekBar.getProgress();
                        if (valueToShow == 50) {
                            valueToShow = 0;
                        } else {
                            valueToShow = valueToShow - 50;
                        }
                        if (valueToShow < 0) {
                            valueToShow = Math.abs(valueToShow);
                        }
                        holder.counterText.setText(String.valueOf(valueToShow));
                        // Add offset to center align
                        int width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();

                        int thumbStart;
                        // The thumb's offset inside the track is progress times track width over
                        // max, in integer math. Example: a bar 432 wide with 16 padding on each
                        // side gives width 400, and progress 25 of max 100 gives 25 * 400 / 100 =
                        // 100. Adding padding-left gives 116.
                        thumbStart = (seekBar.getProgress() * width) / seekBar.getMax();
                        // Add padding to the padding left bringing it to the thumb's initial position
                        thumbStart = thumbStart + seekBar.getPaddingLeft();

                        // measure(0, 0) uses unspecified measure specs, so the label reports its
                        // natural width before being placed. The half width is taken in integer
                        // math, so a width of 41 gives center 20.
                        holder.counterText.measure(0, 0);
                        float center = holder.counterText.getMeasuredWidth() / 2;

                        // Centres the label over the thumb in the parent's coordinates. With
                        // seekBar.getX() at 24, thumbStart 116 and center 20, the label's x
                        // becomes 24 + 116 - 20 = 120.
                        holder.counterText.setX(seekBar.getX() + thumbStart - center);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    final ItemListener itemListener = listener;
                    if (itemListener != null) {
                        // Reports the position captured at bind time and the progress at the
                        // moment dragging starts. The returned value is ignored.
                        itemListener.onSeekStart(currentItem, position, seekBar.getProgress());
                    }

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The label hide is scheduled before the listener runs. For every other
                    // layout, scheduleSeekTextHide returns without posting anything.
                    scheduleSeekTextHide(currentItem, holder);
                    final ItemListener itemListener = listener;
                    if (itemListener != null) {
                        itemListener.onSeekStop(currentItem, position, seekBar.getProgress());
                    }

                }
            });

            // isMuted maps to level 1 and otherwise to 0. The same flag disables the seek bar
            // below.
            int ourFlagLevel = currentItem.isMuted() ? 1 : 0;
            ImageView volumeButton = holder.volumeIcon;
            if (volumeButton != null) {
                volumeButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final ItemListener itemListener = listener;
                        if (itemListener != null) {
                            itemListener.onVolumeIconClick(currentItem, position);
                        }
                    }
                });
                // The image level picks the icon's drawable state for muted or not, while the
                // listener decides what a tap does.
                holder.volumeIcon.setImageLevel(ourFlagLevel);

            }
            // Written again after the listener is attached, and even when seekPosition is -1.
            // ProgressBar clamps a negative value to its minimum, so such a row shows an empty
            // bar.
            holder.garraBexSeekBar.setProgress(seekPosition);
            // applyViewState runs later and may set enabled again for some layout ordinals.
            holder.garraBexSeekBar.setEnabled(!(ourFlagLevel == 1));

        }

        SeekBar progressSeekBar = holder.seekBar;
        if (progressSeekBar != null) {
            // The plain seek bar uses the same max and value getters, but no tinting, mute
            // handling or value label.
            progressSeekBar.setMax(currentItem.getSeekBarMax());
            int progress = currentItem.getSeekBarValue();
            if (progress != -1) {
                holder.seekBar.setProgress(progress);
            }
            // Enabled follows the same item flag that isEnabled reports to the list.
            holder.seekBar.setEnabled(currentItem.isEnabled());

            progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    final ItemListener itemListener = listener;
                    if (itemListener != null) {
                        itemListener.onSeekStop(currentItem, position, seekBar.getProgress());
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    final ItemListener itemListener = listener;
                    if (itemListener != null) {
                        itemListener.onSeekStart(currentItem, position, seekBar.getProgress());
                    }

                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Do nothing

                }
            });
        }

        if (holder.subtitleTextView1 != null) {
            String currentSub1Text = currentItem.getSubtitle1();
            int newVis = View.VISIBLE;

            // A null or empty subtitle counts as absent. Text is written only when present, so an
            // absent subtitle leaves a recycled row's old text and depends on hidesEmptySubtitle
            // to hide it.
            if (currentSub1Text == null || currentSub1Text.equals("")) {
                newVis = View.GONE;
            } else {
                holder.subtitleTextView1.setText(currentSub1Text);
            }

            // Without hidesEmptySubtitle the visibility is not touched, so the layout's or an
            // earlier bind's visibility stays.
            if (currentItem.hidesEmptySubtitle()) {
                holder.subtitleTextView1.setVisibility(newVis);
            }

            // Captured the first time this holder binds a subtitle, before any color is set, so it
            // holds the layout's own colors. Moving it after the color change would capture a
            // previous item's custom color instead.
            if (holder.subtitleDefaultColors == null) {
                holder.subtitleDefaultColors = holder.subtitleTextView1.getTextColors();
            }

            if (currentItem.useDefaultSubtitleColor()) {
                holder.subtitleTextView1.setTextColor(holder.subtitleDefaultColors);
            } else {
                int defaultTextColor = currentItem.getSubtitle1TextColor();
                // -666 leaves the current color alone, which on a recycled row may be a previous
                // item's custom color.
                if (defaultTextColor != -666) {
                    holder.subtitleTextView1.setTextColor(defaultTextColor);
                }
            }
            if (currentItem.isSubtitlePassword()) {
                holder.subtitleTextView1.setTransformationMethod(new PasswordTransformationMethod());
            }
        }
        
        String currentSub2Text = currentItem.getSubtitle2();
        // Subtitles 2 to 4 follow the title's rule: null skips the update, and validateViewHolder
        // has already rejected text meant for a view the layout lacks.
        if(currentSub2Text != null && holder.subtitleTextView2 != null) {
            holder.subtitleTextView2.setText(currentSub2Text);
        }

        String currentSub3Text = currentItem.getSubtitle3();
        if (currentSub3Text != null && holder.subtitleTextView3 != null) {
            holder.subtitleTextView3.setText(currentSub3Text);
        }

        String currentSub4Text = currentItem.getSubtitle4();
        if (currentSub4Text != null && holder.subtitleTextView4 != null) {
            holder.subtitleTextView4.setText(currentSub4Text);
        }

        String info = currentItem.getInfoText();
        // The text, the default-color capture and the coloring all run only when info text is
        // non-null. Otherwise the info view keeps its previous text and color.
        if (info != null && holder.infoTextView != null) {
            holder.infoTextView.setText(info);

            if (holder.infoDefaultColors == null) {
                holder.infoDefaultColors = holder.infoTextView.getTextColors();
            }

            if (currentItem.useDefaultInfoColor()) {
                holder.infoTextView.setTextColor(holder.infoDefaultColors);
            } else {
                int defaultTextColor = currentItem.getInfoTextColor();
                if (defaultTextColor != -666) {
                    holder.infoTextView.setTextColor(defaultTextColor);
                }
            }
        }

        View iconView = holder.menuIcon;
        if (iconView != null) {
            // The menu resource is read at tap time. -1 hands the tap to
            // menuListener.onItemMenuClick, and any other value opens a popup built from that
            // resource.
            iconView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(final View view)
                {
                    if (currentItem.getMenuResource() == -1)
                    {
                        if (menuListener != null)
                        {
                            menuListener.onItemMenuClick(view, currentItem, position);
                        }
                    }
                    else
                    {
                        showPopupMenu(view, currentItem, position);
                    }
                }
            });
        }

        CompoundButton cb = holder.checkBox;
        if (cb != null) {
            // The checkbox only mirrors isChecked. No change listener is installed, so taps on it
            // are not reported through this adapter.
            cb.setChecked(currentItem.isChecked());
            int checkColor = currentItem.getCheckBoxColor();
            if (checkColor != -666) {
                setCheckTint(holder.checkBox, checkColor);
            }
        }

        if (holder.toggle != null) {
            // Toggles take their tint from the checkbox color getter, with the same -666 skip.
            int checkColor = currentItem.getCheckBoxColor();
            if (checkColor != -666) {
                setCheckTint(holder.toggle, checkColor);
            }

            // The old listener is removed before setChecked and the new one is attached after it,
            // so binding a reused toggle reports no change to either item.
            holder.toggle.setOnCheckedChangeListener(null);
            holder.toggle.setChecked(currentItem.isChecked());
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The adapter's listener field is read when the change happens, not when the
                    // row was bound.
                    final ItemListener itemListener = listener;
                    if (itemListener != null) {
                        itemListener.onCheckedChange(currentItem, position, buttonView, isChecked);
                    }

                }
            });
        }

        RadioButton rb = holder.radioButton;
        if (rb != null) {
            // Not clickable, so a tap cannot flip it on its own. It shows the item's isChecked
            // after each bind, so selection changes go through the item and a rebind.
            rb.setClickable(false);
            rb.setChecked(currentItem.isChecked());
            int checkColor = currentItem.getRadioButtonColor();
            // Radio buttons use their own color getter, separate from checkboxes and toggles.
            if (checkColor != -666) {
                setCheckTint(holder.radioButton, checkColor);
            }
        }

        int newProgress = currentItem.getProgress();
        ProgressBar pb = holder.progressBar;
        if (pb != null) {
            // -333 hides the bar but keeps its space. Any other value, -1 included, is written as
            // progress and shows the bar. Because validateViewHolder checks against -1, a value of
            // -333 also requires the layout to have a progress bar.
            if (newProgress == -333) {
                pb.setVisibility(View.INVISIBLE);
            } else {
                pb.setProgress(newProgress);
                pb.setVisibility(View.VISIBLE);
            }
        }

        View divider = holder.actionView;
        if (divider != null) {
            // A dimmed action view drops to 20% alpha but stays clickable, and each tap goes to
            // hasIconAction.
            setViewDimmed(divider, currentItem.isActionDimmed());
            divider.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final ItemListener itemListener = listener;

                    if (itemListener != null)
                    {
                        itemListener.hasIconAction(currentItem, position);
                    }
                }
            });
        }

        if (holder.button != null) {
            String buttonText = currentItem.getButtonText();
            // Null button text keeps the layout's text or the previous item's.
            if (buttonText != null) {
                holder.button.setText(buttonText);
            }

            holder.button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    final ItemListener itemListener = listener;
                    if (itemListener != null)
                    {
                        itemListener.hasIconAction(currentItem, position);
                    }
                }
            });
        }

        // Step buttons schedule the value-label hide and then reuse the counter buttons' release
        // callbacks. The listener receives onLeftRelease here just as it does when the left
        // counter button is released.
        if (holder.leftSeekButton != null) {
            String buttonText = currentItem.getLeftButtonText();
            if (buttonText != null) {
                holder.leftSeekButton.setText(buttonText);
            }

            holder.leftSeekButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    scheduleSeekTextHide(currentItem, holder);
                    final ItemListener itemListener = listener;
                    if (itemListener != null)
                    {
                        itemListener.onLeftRelease(currentItem, position);
                    }
                }
            });
        }

        if (holder.rightSeekButton != null) {
            String buttonText = currentItem.getRightButtonText();
            if (buttonText != null) {
                holder.rightSeekButton.setText(buttonText);
            }

            holder.rightSeekButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    scheduleSeekTextHide(currentItem, holder);
                    final ItemListener itemListener = listener;
                    if (itemListener != null)
                    {
                        itemListener.onRightRelease(currentItem, position);
                    }
                }
            });
        }

        // Text and the click listener are set again here. A View keeps only one click listener, so
        // this one replaces the one set above, and each click still reaches onLeftRelease once.
        if (holder.leftSeekButton != null) {
            String buttonText = currentItem.getLeftButtonText();
            if (buttonText != null) {
                holder.leftSeekButton.setText(buttonText);
            }

            holder.leftSeekButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    scheduleSeekTextHide(currentItem, holder);
                    final ItemListener itemListener = listener;
                    if (itemListener != null)
                    {
                        itemListener.onLeftRelease(currentItem, position);
                    }
                }
            });
        }

        // The same replacement applies to the right step button, so each click reaches
        // onRightRelease once.
        if (holder.rightSeekButton != null) {
            String buttonText = currentItem.getRightButtonText();
            if (buttonText != null) {
                holder.rightSeekButton.setText(buttonText);
            }

            holder.rightSeekButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    scheduleSeekTextHide(currentItem, holder);
                    final ItemListener itemListener = listener;
                    if (itemListener != null)
                    {
                        itemListener.onRightRelease(currentItem, position);
                    }
                }
            });
        }

        // The order matters: applyViewState sets each view's alpha first, and setTitleAlpha then
        // overwrites the title's alpha. A dimmed, unfaded row on the base path gets title alpha
        // 0.2, which is then replaced by 1.
        applyViewState(holder, currentItem.isDimmed(), currentItem);

        setTitleAlpha(holder, currentItem.isTitleFaded());

        // Binding here may also set selectedPosition as a side effect.
        updateNowPlayingIcon(holder, currentItem, position);

        // Runs after dimming, since it changes only the selected state and not alpha.
        updateSelectedState(holder, currentItem, position);

        if (holder.countView != null) {
            CharSequence countText;

            // With override, the item's count text is shown, and null clears the view. Otherwise
            // the 1-based position is shown, so position 0 shows 1 and position 9 shows 10.
            if(overrideCountView) {
                countText = currentItem.getCountText();
            } else {
                countText = String.valueOf(position + 1);
            }

            holder.countView.setText(countText);
        }

        View dragHandle = holder.dragHandle;
        if (dragHandle != null) {
            // Taps on the drag handle go to onIconClick. Dragging itself is not handled here.
            dragHandle.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View v)
                {
                    final ItemListener itemListener = listener;

                    if (itemListener != null)
                    {
                        itemListener.onIconClick(currentItem, position);
                    }
                }
            });
        }

        Spinner spinner = holder.spinner;
        if(spinner != null) {
            // A fresh adapter is set on every bind. A null adapter is also passed through for
            // spinner layouts, since validateViewHolder only checks non-null adapters.
            spinner.setAdapter(currentItem.getSpinnerAdapter());

            int spinnerPosition = currentItem.getSpinnerSelection();
            // -1 keeps whatever selection the spinner makes after setAdapter.
            if(spinnerPosition != -1) {
                spinner.setSelection(spinnerPosition);
            }
            // ignoreFirst belongs to this listener instance, and a new instance is created on
            // every bind. The first onItemSelected after each bind is therefore dropped, and later
            // ones reach onSpinnerItemSelected.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                boolean ignoreFirst = false;
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedView, int selectedPosition, long rowid) {
                    // OnItemSelected workaround to ignore the initial trigger
                    if (!ignoreFirst) {
                        ignoreFirst = true;
                        return;
                    } else {
                        final ItemListener itemListener = listener;
                        if (itemListener != null) {
                            itemListener.onSpinnerItemSelected(currentItem, position, selectedPosition, rowid);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            // Returning false lets the spinner handle the touch and open. The listener only learns
            // that a press ended.
            spinner.setOnTouchListener(new View.OnTouchListener() {
               @Override
               public boolean onTouch(final View v, final MotionEvent event) {
                   if (event.getAction() == MotionEvent.ACTION_UP) {
                       final ItemListener itemListener = listener;
                       if (itemListener != null)
                       {
                           itemListener.onSpinnerTouched(currentItem, position);
                       }
                   }
                   return false;
               }
            });
            // The layout listener removes itself on its first call, so onSpinnerLaidOut fires once
            // per bind, after layout. Removal goes through the spinner's current observer because
            // the one fetched here may no longer be alive by then.
            ViewTreeObserver vto = spinner.getViewTreeObserver();
            final Spinner baseSpinner = spinner;
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    baseSpinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    final ItemListener itemListener = listener;
                    if (itemListener != null)
                    {
                        itemListener.onSpinnerLaidOut(currentItem, position);
                    }

                }
            });

            int promptResource = currentItem.getSpinnerPromptId();
            // -1 keeps the spinner's existing prompt.
            if(promptResource != -1) {
                spinner.setPromptId(promptResource);
            }

        }

        // Optional indicator drawable at the end of the title
        if (holder.titleTextView != null) {
            // Set the resource to the title text view
            final int indicatorIconResource = currentItem.getTitleIndicatorResource();
            // A resource places that drawable at the end of the title with 8 dp of padding,
            // converted to pixels by SpeakerZoneUtils.dpToPx. -1 clears any drawable and padding
            // left by an earlier bind.
            if (indicatorIconResource != -1) {
                holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, indicatorIconResource, 0);
                holder.titleTextView.setCompoundDrawablePadding(SpeakerZoneUtils.dpToPx(holder.titleTextView.getContext(), 8));
                
            }
            // Else clear the compound drawables previously set
            else {
                holder.titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.titleTextView.setCompoundDrawablePadding(0);
            }

        }

        // For a recycled row this is the same view ListView passed in.
        return convertView;
    }

    /**
     * Throws IllegalStateException when the item carries content the inflated layout has no view
     * for, and the first failing check wins. Apart from the play-state and count checks, only
     * surplus content fails; an item that fills fewer views than the layout has passes. The unset
     * values differ per field: null for texts and adapters, -1 for resources, progress and seek
     * value.
     */
    private void validateViewHolder(final ListItemConfig item, final ItemViewHolder holder) {
        // A non-null URL fails without an image view even when it is empty. A drawable on its own
        // is not checked.
        if ((item.getImageUrl() != null || item.getImageResource() != -1) && holder.iconImageView == null) {
            throw new IllegalStateException(
                    "Image provided without mIconImageView, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getIconText() != null && holder.iconTextView == null) {
            throw new IllegalStateException(
                    "Text provided without mIconTextView, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getTitle() != null && holder.titleTextView == null) {
            throw new IllegalStateException(
                    "Text provided without mTitleTextView, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getSubtitle1() != null && holder.subtitleTextView1 == null) {
            throw new IllegalStateException(
                    "Text provided without mSubTitleTextView1, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getSubtitle2() != null && holder.subtitleTextView2 == null) {
            throw new IllegalStateException(
                    "Text provided without mSubTitleTextView2, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getSubtitle3() != null && holder.subtitleTextView3 == null) {
            throw new IllegalStateException(
                    "Text provided without mSubTitleTextView3, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getSubtitle4() != null && holder.subtitleTextView4 == null) {
            throw new IllegalStateException(
                    "Text provided without mSubTitleTextView4, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getIconResource() != -1 && holder.icon == null) {
            throw new IllegalStateException(
                    "Icon Resource provided without mIcon, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getInfoText() != null && holder.infoTextView == null) {
            throw new IllegalStateException(
                    "Text provided without mInfoTextView, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getMenuResource() != -1 && holder.menuIcon == null) {
            throw new IllegalStateException(
                    "Menu Resource provided without mMenuIcon, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getProgress() != -1 && holder.progressBar == null) {
            throw new IllegalStateException(
                    "Value provided without mProgressBar, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (listenerRef.get() == null && holder.nowPlayingIcon != null) {
            throw new IllegalStateException(
                    "Layout with now playing icon without PlayQueryInterface");
        }

        if (item.getCounterText() != null && holder.counterText == null)
        {
            throw new IllegalStateException(
                "Counter provided without mCounterText, check for correct usage of AdapterLayoutTypeEnum");
        }

        // Either kind of seek bar satisfies a seek value.
        if (item.getSeekBarValue() != -1 && holder.garraBexSeekBar == null && holder.seekBar == null) {
            throw new IllegalStateException(
                    "Seekbar value provided without mSeekBar, check for correct usage of AdapterLayoutTypeEnum");
        }

        if (item.getSpinnerAdapter() != null && holder.spinner == null) {
            throw new IllegalStateException(
                    "Spinner adapter provided without mSpinner, check for correct usage of AdapterLayoutTypeEnum");
        }

        // Count text needs both a count view and overrideCountView. Without the override, count
        // views show positions, so an item's own count text is rejected.
        if(item.getCountText() != null) {
            if(holder.countView == null) {
                throw new IllegalStateException(
                        "Count provided without mCountView, check for correct usage of AdapterLayoutTypeEnum");
            } else if(!overrideCountView) {
                throw new IllegalStateException(
                        "Count provided without overriding default countview behavior, check for correct usage of" +
                                "overrideDefaultCountViewUpdates");
            }
        }
    }

    private void loadImage(final ItemViewHolder holder, final String uriString, final int defaultIconRes) {
        boolean loading = false;
        boolean local = uriString.startsWith("file://") || uriString.startsWith("content://");

        if (local) {
            clearImageTag(holder);
            loading = true;
        } else {
            final String currentTag = (String) holder.iconImageView.getTag();
            if (currentTag != null) {
                if (!currentTag.equals(uriString)) {
                    imageLoader.cancel(currentTag);
                    loading = true;
                }
            } else {
                loading = true;
            }
        }

        if (loading) {
            // The same call serves local and remote URIs, with the chosen default icon passed
            // along.
            imageLoader.loadDefault(uriString, holder.iconImageView, defaultIconRes);
            if (!local) {
                // The adapter is added as a listener on every remote load, and the view is tagged
                // with the URI so the next bind can compare.
                imageLoader.addListener(this);
                holder.iconImageView.setTag(uriString);
            }
        }
    }

    /**
     * Cancels the remote load last requested for the row's image and clears its tag.
     */
    private void clearImageTag(final ItemViewHolder holder) {
        final String currentTag = (String) holder.iconImageView.getTag();
        // An untagged view has nothing to cancel. Local loads never tag the view, so they are not
        // cancelled here.
        if (currentTag != null) {
            imageLoader.cancel(currentTag);
            holder.iconImageView.setTag(null);
        }
    }

    /**
     * Hides the seek value text 2 seconds after seeking ended.
     */
    private void scheduleSeekTextHide(final ListItemConfig currentItem, final ItemViewHolder holder) {
        // Only the value-label layout has a label to hide. Other layouts return without posting.
        if (currentItem.getLayoutType() == ListItemType.LIST_ITEM_TEXT_SEEKBAR_TEXT) {
            // The Handler binds to the calling thread's looper, which is the UI thread when called
            // from these click and seek callbacks. Each call posts its own delayed hide, and
            // earlier posts are not removed.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    holder.counterText.setVisibility(View.INVISIBLE);
                }
            }, 2000);
        }
    }

    private void setCheckTint(final CompoundButton radioButton, final int color) {
        // valueOf gives a single color for every state, so checked and unchecked buttons share the
        // tint. CompoundButtonCompat applies it the same way to checkboxes, toggles and radio
        // buttons.
        CompoundButtonCompat.setButtonTintList(radioButton, ColorStateList.valueOf(color));
    }

    /**
     * Builds a new popup anchored on the tapped view every time and keeps it in popupMenu for
     * release. With a menuListener, the listener prepares the menu before it shows, receives item
     * clicks and hears the dismissal, which also nulls the field. Without one, the menu still
     * shows, but its clicks and dismissal reach nobody.
     */
    private void showPopupMenu(final View view, final ListItemConfig currentItem, final int position) {
        popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(currentItem.getMenuResource());
        // -1 keeps PopupMenu's default gravity.
        if (currentItem.getMenuGravity() != -1) {
            popupMenu.setGravity(currentItem.getMenuGravity());
        }
        if (menuListener != null) {
            //tell the menuListener that the menu is created and about to be shown, to update states
            menuListener.onActionModeCreated(popupMenu, currentItem, position);
            //forward menu item clicks to the menuListener
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                @Override
                public boolean onMenuItemClick(final MenuItem item)
                {
                    boolean result = false;
                    // The field is read again at click time. After a dismissal has nulled it, a
                    // click reports false.
                    if (popupMenu != null)
                    {
                        result = menuListener.onMenuItemSelected(popupMenu, item, currentItem, position);
                    }
                    return result;
                }
            });
            //inform the menuListener that the menu is now hidden.
            popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener()
            {
                @Override
                public void onDismiss(final PopupMenu popupMenu)
                {
                    // The callback receives the dismissed menu that is passed in, and the field is
                    // nulled afterwards.
                    menuListener.onActionModeFinished(popupMenu, currentItem, position);
                    ItemListAdapter.this.popupMenu = null;
                }
            });
        }
        //finally, show the menu.
        popupMenu.show();
    }

    /**
     * Dim means 20% alpha, otherwise full. Only alpha changes, so a dimmed view still receives
     * clicks.
     */
    private void setViewDimmed(View view, boolean dim) {
        float alpha = 1f;
        if (dim) {
            alpha = 0.2f;
        }
        view.setAlpha(alpha);
    }

    /**
     * Sets alpha, enabled state and visibility from the dim flag and the item, chosen by the
     * ordinal of the layout type the row was inflated with. Most layouts take the base path, which
     * fades every present view when dimmed and restores full alpha otherwise. The numbered cases
     * touch fixed views without null checks, so each can only serve layouts whose holders bind
     * those views. Reordering the ListItemType constants changes which rows reach which case.
     */
    private void applyViewState(final ItemViewHolder holder, boolean dim, final ListItemConfig listItem) {
        // Presence flags are computed once, so the dimmed and undimmed branches of the base path
        // test the same views.
        boolean applyIconImage = holder.iconImageView != null;
        boolean applyIconIcon = holder.iconTextView != null;
        boolean applyMainTitle = holder.titleTextView != null;
        boolean applySubtitle1 = holder.subtitleTextView1 != null;
        boolean applySubtitle2 = holder.subtitleTextView2 != null;
        boolean applySubtitle3 = holder.subtitleTextView3 != null;
        boolean applySubtitle4 = holder.subtitleTextView4 != null;
        boolean applyInfoLabel = holder.infoTextView != null;
        boolean applySidebar = holder.menuIcon != null;
        boolean applyCheckbox = holder.checkBox != null;
        boolean applyToggle = holder.toggle != null;
        boolean applyRadioButton = holder.radioButton != null;
        boolean applyCountTextView = holder.countView != null;
        boolean applyLeftButton = holder.leftButton != null;
        boolean applyRightButton = holder.rightButton != null;
        boolean applyCounterButton = holder.counterText != null;
        boolean applyVolumeSeek = holder.garraBexSeekBar != null;
        boolean applyListSpinner = holder.spinner != null;
        boolean applySeekbar = holder.seekBar != null;

        // Layout types are matched by their ordinal
        switch (holder.layoutType.ordinal()) {
            // This branch uses garraBexSeekBar, volumeIcon and progressBar without null checks, so
            // only a layout whose holder binds all three may carry this ordinal. When the row is
            // not dimmed, dim is reassigned to the muted flag. A muted item therefore ends up with
            // a disabled seek bar at full alpha.
            case 59:
                if (dim) {
                    holder.garraBexSeekBar.setAlpha(0.3f);
                    holder.volumeIcon.setAlpha(0.3f);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.volumeIcon.setEnabled(false);
                } else {
                    holder.garraBexSeekBar.setAlpha(1f);
                    holder.volumeIcon.setAlpha(1f);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.volumeIcon.setEnabled(true);
                    dim = listItem.isMuted();
                }
                holder.garraBexSeekBar.setEnabled(!dim);
                break;

            // Same as the case above without the progress bar, so the holder needs garraBexSeekBar
            // and volumeIcon. A muted, undimmed row likewise ends with a disabled seek bar at full
            // alpha.
            case 60:
                if (dim) {
                    holder.garraBexSeekBar.setAlpha(0.3f);
                    holder.volumeIcon.setAlpha(0.3f);
                    holder.volumeIcon.setEnabled(false);
                } else {
                    holder.garraBexSeekBar.setAlpha(1f);
                    holder.volumeIcon.setAlpha(1f);
                    holder.volumeIcon.setEnabled(true);
                    dim = listItem.isMuted();
                }
                holder.garraBexSeekBar.setEnabled(!dim);
                break;

            case 103:
                // Null-checked, so holders lacking either view are accepted. dim is ignored. The
                // progress bar shows only for enabled items, overriding the visibility
                // bindItemView set from getProgress.
                if (holder.progressBar != null) {
                    if (listItem.isEnabled()) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    } else {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }
                if (holder.secondaryImage != null) {
                    if (listItem.isSecondaryImageVisible()) {
                        holder.secondaryImage.setVisibility(View.VISIBLE);
                    } else {
                        holder.secondaryImage.setVisibility(View.GONE);
                    }
                }
                break;

            case 104:
                // Every view here is used without a null check, rowLayout included, and in
                // bindItemView only the LIST_ITEM_TEXT_SUBTEXT_RIGHT_ICON case sets rowLayout. The
                // subtitle is written again, even when null, replacing what bindItemView did with
                // it. dim is ignored.
                holder.titleTextView.setTextColor(listItem.getTitleTextColor());
                holder.subtitleTextView1.setText(listItem.getSubtitle1());
                holder.subtitleTextView1.setTextColor(listItem.getSubtitle1TextColor());
                holder.rowLayout.setBackgroundColor(listItem.getBackgroundColor());
                holder.secondaryImage.setVisibility(View.GONE);
                // The secondary image is hidden first and shown only for status 4, 7 or 8, with
                // the item's bitmap and color filter. Every other status leaves it hidden.
                if (listItem.getStatus() == 4 ||
                    listItem.getStatus() == 7 || listItem.getStatus() == 8) {
                    holder.secondaryImage.setImageBitmap(listItem.getSecondaryImageBitmap());
                    holder.secondaryImage.setColorFilter(listItem.getSecondaryImageColor());
                    holder.secondaryImage.setVisibility(View.VISIBLE);
                }
                break;

            case 57:
                // Needs leftButton, rightButton, counterText and progressBar, and among the cases
                // in bindItemView only the two counter-box layouts bind all four. When dimmed, the
                // controls fade to 0.3, the progress bar shows and all three controls are
                // disabled; otherwise the reverse.
                if (dim) {
                    holder.leftButton.setAlpha(0.3f);
                    holder.rightButton.setAlpha(0.3f);
                    holder.counterText.setAlpha(0.3f);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.leftButton.setAlpha(1f);
                    holder.rightButton.setAlpha(1f);
                    holder.counterText.setAlpha(1f);
                    holder.progressBar.setVisibility(View.GONE);
                }
                holder.counterText.setEnabled(!dim);
                holder.leftButton.setEnabled(!dim);
                holder.rightButton.setEnabled(!dim);
                break;

            case 97:
            case 99: {
                // dim is ignored. Both button icons are fetched again on every bind and tinted by
                // whether that side is enabled, and the buttons' enabled states follow the same
                // item flags.
                Drawable leftDrawable = ContextCompat.getDrawable(inflater.getContext(), ResourceIds.leftButtonIcon);
                if (!listItem.isLeftButtonEnabled()) {
                    leftDrawable.setTint(ContextCompat.getColor(inflater.getContext(), StringIds.disabledTint));
                } else {
                    leftDrawable.setTint(ContextCompat.getColor(inflater.getContext(), StringIds.enabledTint));
                }
                holder.leftButton.setImageDrawable(leftDrawable);
                Drawable rightDrawable = ContextCompat.getDrawable(inflater.getContext(), ResourceIds.rightButtonIcon);
                if (!listItem.isRightButtonEnabled()) {
                    rightDrawable.setTint(ContextCompat.getColor(inflater.getContext(), StringIds.disabledTint));
                } else {
                    rightDrawable.setTint(ContextCompat.getColor(inflater.getContext(), StringIds.enabledTint));
                }
                holder.rightButton.setImageDrawable(rightDrawable);
                holder.leftButton.setEnabled(listItem.isLeftButtonEnabled());
                holder.rightButton.setEnabled(listItem.isRightButtonEnabled());
                break;
            }

            case 96:
                // Needs counterFrame, which in bindItemView only the
                // HOME_THEATER_LIST_ITEM_TEXT_INC_DEC_COUNTERBOX case binds. The first block sets
                // counter visibility, frame background and progress bar from isEnabled. The dim
                // block runs last, so button alpha, frame alpha and both buttons' enabled state
                // follow dim alone. A disabled, undimmed row thus hides the counter and shows the
                // progress bar, yet ends with enabled buttons and frame alpha 1.
                if (!listItem.isEnabled()) {
                    holder.leftButton.setAlpha(0.3f);
                    holder.rightButton.setAlpha(0.3f);
                    holder.counterText.setVisibility(View.INVISIBLE);
                    holder.counterFrame.setBackgroundColor(Color.WHITE);
                    holder.counterFrame.setAlpha(0.1f);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else {
                    holder.leftButton.setAlpha(1f);
                    holder.rightButton.setAlpha(1f);
                    holder.counterText.setVisibility(View.VISIBLE);
                    holder.counterFrame.setBackground(ContextCompat.getDrawable(inflater.getContext(), ResourceIds.counterBoxBackground));
                    holder.progressBar.setVisibility(View.GONE);
                }
                holder.leftButton.setEnabled(!listItem.isEnabled());
                holder.rightButton.setEnabled(!listItem.isEnabled());
                if (dim) {
                    holder.leftButton.setAlpha(0.3f);
                    holder.rightButton.setAlpha(0.3f);
                    holder.counterFrame.setAlpha(0.3f);
                } else {
                    holder.leftButton.setAlpha(1f);
                    holder.rightButton.setAlpha(1f);
                    holder.counterFrame.setAlpha(1f);
                }
                holder.leftButton.setEnabled(!dim);
                holder.rightButton.setEnabled(!dim);
                break;

            default:
                // When dimmed, images, side buttons, seek bars and the spinner get 0.5, and texts
                // and small controls get 0.2. The break inside the if leaves the switch, so the
                // restore code below runs only for undimmed rows. Enabled state is never changed
                // on this path.
                if (dim) {
                    if (applyIconImage) {
                        holder.iconImageView.setAlpha(0.5f);
                    }
                    if (applyIconIcon) {
                        holder.iconTextView.setAlpha(0.2f);
                    }
                    if (applyMainTitle) {
                        holder.titleTextView.setAlpha(0.2f);
                    }
                    if (applySubtitle1) {
                        holder.subtitleTextView1.setAlpha(0.2f);
                    }
                    if (applySubtitle2) {
                        holder.subtitleTextView2.setAlpha(0.2f);
                    }
                    if (applySubtitle3) {
                        holder.subtitleTextView3.setAlpha(0.2f);
                    }
                    if (applySubtitle4) {
                        holder.subtitleTextView4.setAlpha(0.2f);
                    }
                    if (applyInfoLabel) {
                        holder.infoTextView.setAlpha(0.2f);
                    }
                    if (applySidebar) {
                        holder.menuIcon.setAlpha(0.2f);
                    }
                    if (applyCheckbox) {
                        holder.checkBox.setAlpha(0.2f);
                    }
                    if (applyToggle) {
                        holder.toggle.setAlpha(0.2f);
                    }
                    if (applyRadioButton) {
                        holder.radioButton.setAlpha(0.2f);
                    }
                    if (applyCountTextView) {
                        holder.countView.setAlpha(0.2f);
                    }
                    if (applyLeftButton) {
                        holder.leftButton.setAlpha(0.5f);
                    }
                    if (applyRightButton) {
                        holder.rightButton.setAlpha(0.5f);
                    }
                    if (applyCounterButton) {
                        holder.counterText.setAlpha(0.2f);
                    }
                    if (applyVolumeSeek) {
                        holder.garraBexSeekBar.setAlpha(0.5f);
                    }
                    if (applyListSpinner) {
                        holder.spinner.setAlpha(0.5f);
                    }
                    if (applySeekbar) {
                        holder.seekBar.setAlpha(0.5f);
                    }
                    break;
                }
                // Every present view returns to full alpha, undoing a dimmed bind left on a
                // recycled row.
                if (applyIconImage) {
                    holder.iconImageView.setAlpha(1f);
                }
                if (applyIconIcon) {
                    holder.iconTextView.setAlpha(1f);
                }
                if (applyMainTitle) {
                    holder.titleTextView.setAlpha(1f);
                }
                if (applySubtitle1) {
                    holder.subtitleTextView1.setAlpha(1f);
                }
                if (applySubtitle2) {
                    holder.subtitleTextView2.setAlpha(1f);
                }
                if (applySubtitle3) {
                    holder.subtitleTextView3.setAlpha(1f);
                }
                if (applySubtitle4) {
                    holder.subtitleTextView4.setAlpha(1f);
                }
                if (applyInfoLabel) {
                    holder.infoTextView.setAlpha(1f);
                }
                if (applySidebar) {
                    holder.menuIcon.setAlpha(1f);
                }
                if (applyCheckbox) {
                    holder.checkBox.setAlpha(1f);
                }
                if (applyToggle) {
                    holder.toggle.setAlpha(1f);
                }
                if (applyRadioButton) {
                    holder.radioButton.setAlpha(1f);
                }
                if (applyCountTextView) {
                    holder.countView.setAlpha(1f);
                }
                if (applyLeftButton) {
                    holder.leftButton.setAlpha(1f);
                }
                if (applyRightButton) {
                    holder.rightButton.setAlpha(1f);
                }
                if (applyCounterButton) {
                    holder.counterText.setAlpha(1f);
                }
                if (applyVolumeSeek) {
                    holder.garraBexSeekBar.setAlpha(1f);
                }
                if (applyListSpinner) {
                    holder.spinner.setAlpha(1f);
                }
                if (applySeekbar) {
                    holder.seekBar.setAlpha(1f);
                }
                break;
        }
    }

    /**
     * Runs after applyViewState, so it decides the title's final alpha: 0.4 when faded, otherwise
     * 1, whatever dim set.
     */
    private void setTitleAlpha(final ItemViewHolder holder, boolean faded) {
        View mainTitle = holder.titleTextView;
        if(mainTitle != null) {
            float alpha = faded ? 0.4f : 1f;
            mainTitle.setAlpha(alpha);
        }
    }

    /**
     * Resolves the weak PlayStateListener on every bind. For the playing item the indicator shows
     * and selectedPosition becomes this position. For every other item, or with no listener, the
     * indicator is hidden.
     */
    private void updateNowPlayingIcon(final ItemViewHolder holder, final ListItemConfig item, final int position) {
        final PlayStateListener playStateListener = (PlayStateListener) listenerRef.get();
        if (holder.playbackIndicator != null) {
            if (playStateListener != null && playStateListener.isNowPlaying(item, position)) {
                holder.playbackIndicator.setVisibility(View.VISIBLE);
                selectedPosition = position;
                // Whether the current zone is playing is read once, at bind time. The indicator
                // animates while the zone plays and stays still while it is paused, and it changes
                // only when the row is bound again.
                if (PlayerFacade.getInstance().isPlaying(ApplicationSingleton.getInstance().getCurrentZone())) {
                    holder.playbackIndicator.startAnimations();
                } else {
                    holder.playbackIndicator.stopAnimations();
                }
            } else {
                holder.playbackIndicator.setVisibility(View.GONE);
            }
        } else if (holder.nowPlayingIcon != null && playStateListener != null) {
            if (playStateListener.isNowPlaying(item, position)) {
                holder.nowPlayingIcon.setVisibility(View.VISIBLE);
                selectedPosition = position;
            } else {
                holder.nowPlayingIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pushes the listener's answer into the selected state of each present child view, which
     * state-list drawables and colors can react to. With no listener, the previous state stays.
     * The row view itself is not marked.
     */
    private void updateSelectedState(final ItemViewHolder holder, final ListItemConfig item, final int position) {
        final ItemListener itemListener = listener;
        if (itemListener != null) {
            final boolean selected = itemListener.isItemSelected(item, position);
            if (holder.iconImageView != null) {
                holder.iconImageView.setSelected(selected);
            }
            if (holder.iconTextView != null) {
                holder.iconTextView.setSelected(selected);
            }
            if (holder.titleTextView != null) {
                holder.titleTextView.setSelected(selected);
            }
            if (holder.subtitleTextView1 != null) {
                holder.subtitleTextView1.setSelected(selected);
            }
            if (holder.subtitleTextView2 != null) {
                holder.subtitleTextView2.setSelected(selected);
            }
            if (holder.subtitleTextView3 != null) {
                holder.subtitleTextView3.setSelected(selected);
            }
            if (holder.subtitleTextView4 != null) {
                holder.subtitleTextView4.setSelected(selected);
            }
            if (holder.extraTextView1 != null) {
                holder.extraTextView1.setSelected(selected);
            }
            if (holder.extraTextView2 != null) {
                holder.extraTextView2.setSelected(selected);
            }
            if (holder.infoTextView != null) {
                holder.infoTextView.setSelected(selected);
            }
            if (holder.menuIcon != null) {
                holder.menuIcon.setSelected(selected);
            }
            if (holder.nowPlayingIcon != null) {
                holder.nowPlayingIcon.setSelected(selected);
            }
            if (holder.counterText != null) {
                holder.counterText.setSelected(selected);
            }
            if (holder.leftButton != null) {
                holder.leftButton.setSelected(selected);
            }
            if (holder.rightButton != null) {
                holder.rightButton.setSelected(selected);
            }
            if (holder.garraBexSeekBar != null) {
                holder.garraBexSeekBar.setSelected(selected);
            }
        }
    }

    /**
     * Callbacks from row controls, plus the questions the adapter asks while binding. Action
     * callbacks receive the item and position captured when the row was bound, and most read the
     * adapter's listener field at event time. The adapter uses only the results of onItemClick,
     * isItemSelected and shouldOverrideCount; every other boolean result is ignored.
     */
    public interface ItemListener {

        /**
         * ACTION_DOWN on the right counter button, with the counter view. The button's enabled
         * state is read back from the item right after this call.
         */
        boolean onRightPress(final ListItemConfig sentItem, final int position, final TextView ourCurrentView);

        /**
         * Taps on the action view, on a button or header button, and on header text.
         */
        boolean hasIconAction(final ListItemConfig sentItem, final int position);

        /**
         * ACTION_DOWN on the left counter button, with the counter view. The button's enabled
         * state is read back from the item right after this call.
         */
        boolean onLeftPress(final ListItemConfig sentItem, final int position, final TextView ourCurrentView);

        /**
         * Asked on every getView, but only newly inflated rows use the answer for padding.
         */
        ApplicationSingleton.PaddingSide getSourceInfo();

        /**
         * Asked while binding rows that have an icon view. True wires the icon's tap to
         * onOptionsClick.
         */
        boolean onItemClick(final ListItemConfig sentItem, final int position);

        /**
         * Tap on the volume icon of a row that has the brand seek bar.
         */
        void onVolumeIconClick(final ListItemConfig sentItem, final int position);

        /**
         * A spinner pick, after the first selection event of each bind has been dropped.
         * selectedPosition and rowid come from the spinner; position is the list row.
         */
        void onSpinnerItemSelected(final ListItemConfig sentItem, final int position, final int selectedPosition, final long rowid);

        /**
         * Fires once per bind, after the spinner's first global layout.
         */
        void onSpinnerLaidOut(final ListItemConfig sentItem, final int position);

        /**
         * ACTION_UP on the spinner. The touch is not consumed, so the spinner still opens.
         */
        void onSpinnerTouched(final ListItemConfig sentItem, final int position);

        /**
         * Read once, in the constructor, and fixed for the adapter's lifetime.
         */
        boolean shouldOverrideCount();

        /**
         * Tap on the drag handle.
         */
        boolean onIconClick(final ListItemConfig sentItem, final int position);

        /**
         * The user starts dragging either kind of seek bar, with its progress at that moment.
         */
        boolean onSeekStart(final ListItemConfig sentItem, final int position, final int progress);

        /**
         * The user releases either kind of seek bar, with the final progress. For the value-label
         * layout, the label hide is scheduled first.
         */
        boolean onSeekStop(final ListItemConfig sentItem, final int position, final int progress);

        /**
         * Icon tap on rows whose onItemClick answer was true at bind time.
         */
        boolean onOptionsClick(ListItemConfig sentItem, int position);

        /**
         * Tap on the counter text, which is passed along as ourCurrentView.
         */
        void onInfoClick(final ListItemConfig sentItem, final int position, final TextView ourCurrentView);

        /**
         * Only toggle changes arrive here. Binding does not trigger it, and checkboxes and radio
         * buttons never report.
         */
        void onCheckedChange(final ListItemConfig sentItem, final int position, CompoundButton buttonView, boolean isChecked);

        /**
         * Asked on every bind. The answer sets the selected state of the row's child views.
         */
        boolean isItemSelected(final ListItemConfig sentItem, final int position);

        /**
         * ACTION_UP or ACTION_CANCEL on the left counter button, and clicks on the left seek step
         * button.
         */
        boolean onLeftRelease(final ListItemConfig sentItem, final int position);

        /**
         * ACTION_UP or ACTION_CANCEL on the right counter button, and clicks on the right seek
         * step button.
         */
        boolean onRightRelease(final ListItemConfig sentItem, final int position);

        /**
         * Read only when getItemViewType catches a NullPointerException.
         */
        String getTag();
    }

    /**
     * Receives menu-icon interactions: the popup lifecycle for items with a menu resource, and
     * onItemMenuClick for items without one. The adapter may hold null here, in which case none of
     * these methods are called.
     */
    public interface ActionModeListener {

        /**
         * Called before the menu is actually shown. You should now fetch your menu item states (e.g. "multiselect" / "checked")
         * and update your menu states accordingly.
         *
         * @param menu              The PopupMenu that is just about to be shown.
         * @param ourCurrentItem    The currently selected item for which this PopupMenu is shown.
         * @param position          The position of this item.
         */
        void onActionModeCreated(final PopupMenu menu, final ListItemConfig ourCurrentItem, final int position);

        /**
         * Called after the menu has been hidden again. It's save to set no-longer needed fields to null now.
         *
         * @param menu              The PopupMenu that was just hidden.
         * @param ourCurrentItem    The item that was selected when this menu was shown.
         * @param position          The position of said item.
         */
        void onActionModeFinished(final PopupMenu menu, final ListItemConfig ourCurrentItem, final int position);

        /**
         * Called while the menu is being shown. You can evaulate the menuitem (if necessary (like e.g. "checked"))
         * and react accordingly.
         *
         * @param menu              The PopupMenu that was just clicked on.
         * @param item              The menu item that was selected.
         * @param ourCurrentItem    The item that is selected and for which this menu was shown.
         * @param position          The position of said item.
         * @return                  true if click was handled, false otherwise.
         */
        boolean onMenuItemSelected(final PopupMenu menu, MenuItem item, final ListItemConfig ourCurrentItem, final int position);

        /**
         * Menu icon tap on an item whose menu resource is -1, with the tapped view, the item and
         * its position.
         */
        void onItemMenuClick(View view, ListItemConfig currentItem, int pos);

    }

    /**
     * Held only through a weak reference. The implementer must be kept alive elsewhere, or the
     * adapter stops forwarding player events and hides all playback indicators.
     */
    public interface PlayStateListener {
        /**
         * Called for pause, resume and play start player events while {@link #isAdapterActive(ItemListAdapter)} returns true.
         *
         * @param zone              The zone that raised the player event.
         * @param source            The source this player event came through.
         * @param ourCurrentEvent   The player event that actually occurred.
         */
        void onPlayerEvent(final ZoneId zone, final MediaSource source, final PlayerEvent ourCurrentEvent);

        /**
         * This is called when the adapter is trying to retrieve the play status for the item at the given position (e.g. when showing the {@link
         * PlaybackIndicatorHolder} for the currently played item).
         *
         * @param item              The adapter item that is played.
         * @param position          The position if played item.
         * @return  true if the given item is playing, false otherwise.
         */
        boolean isNowPlaying(final ListItemConfig item, final int position);

        /**
         * Called so the adapter can inquire if its {@link PlayStateListener} should still be notified of PlayerEvents.
         */
        boolean isAdapterActive(final ItemListAdapter adapter);
    }
}
