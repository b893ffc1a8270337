/*
 * Binds a caller-owned list of RecyclerListItemConfig entries to RecyclerView rows. Each entry's
 * ItemLayoutType ordinal is its view type, which onCreateViewHolder maps back through ROW_TYPES to
 * a layout and to an ItemViewHolder that looks up only the views that layout holds. bindItem fills
 * whatever views a holder has and wires clicks, menus, switches and buttons to optional listener
 * interfaces. It loads remote icons through the shared ImageLoader and records started loads in
 * pendingImageUrls so release can cancel them. Between startListening and stopListening it gets
 * player events and redraws the row whose name matches currentItemId, which bindItem records when
 * QueueListener reports an item as playing.
 */
package app.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.ui.ItemLayoutType;
import app.ui.RecyclerListItemConfig;
import app.ui.PlaybackIndicatorHolder;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.ResourceIdsSetOne;
import com.solrovia.garrabex.ResourceIdsSetTwo;
import com.solrovia.garrabex.StringIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;
import com.solrovia.garrabex.sdk.player.PlayerEvent;
import com.solrovia.garrabex.sdk.player.PlayerEventListener;
import com.solrovia.garrabex.sdk.player.PlayerFacade;
import com.solrovia.garrabex.widget.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.StringUtils;
import app.zone.control.SpeakerZoneUtils;

public class MediaListAdapter extends RecyclerView.Adapter
        implements ImageLoader.LoadListener, ItemTouchListener, PlayerEventListener {

    /**
     * Enum constants cached once; getItemViewType returns an ordinal and onCreateViewHolder
     * indexes straight into this array, so view type n means the nth constant.
     */
    private static final ItemLayoutType[] ROW_TYPES = ItemLayoutType.values();
    /**
     * The list passed to the constructor is kept by reference, and clearItems, removeItem,
     * onItemMoved and updateItems all change it in place, so the caller sees each change.
     */
    private final List<RecyclerListItemConfig> items;
    /**
     * This and the other listeners except queueListener are null-checked before each use, so a
     * caller may pass null to turn that callback off.
     */
    private final ItemClickListener itemClickListener;
    private final ListChangeListener listChangeListener;
    private final SwitchListener switchListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Used without a null check in onPlayerEvent on PLAY_STARTED and in bindItem for every holder
     * that has a playIndicator, so it must be set when those paths run.
     */
    private final QueueListener queueListener;
    private final ItemButtonListener itemButtonListener;
    private final ImageLoader imageLoader;
    /**
     * URLs of image loads reported as started: onStarted adds one entry per report, and onFinished
     * or onCancelled removes the first match. release cancels whatever is still listed.
     */
    private final List pendingImageUrls = new ArrayList();
    private final LayoutInflater inflater;
    /**
     * Fallback icon resource used when an item gives no placeholder of its own (getBadgeResId or
     * getMaxLines equal to -1).
     */
    private final int defaultIconRes;
    /**
     * When false, startListening and stopListening do nothing, so the adapter never gets player
     * events.
     */
    private final boolean listensForUpdates;
    /**
     * The popup opened by showContextMenu. Its dismiss listener resets this field only when a
     * contextMenuListener exists; release dismisses it if still set.
     */
    private PopupMenu contextMenu;
    /**
     * Name of the last bound item that QueueListener reported as playing. refreshCurrentItem looks
     * it up again, and only clearItems and release reset it to null.
     */
    private String currentItemId;


    /**
     * Nothing is registered here: the adapter starts getting player events only after
     * startListening, and image events only after its first remote load.
     */
    public MediaListAdapter(Context context, List<RecyclerListItemConfig> items, ItemClickListener itemClickListener, ListChangeListener listChangeListener,
                            ContextMenuListener contextMenuListener, SwitchListener switchListener, QueueListener queueListener,
                            ItemButtonListener itemButtonListener, int defaultIconRes, boolean listensForUpdates) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.listChangeListener = listChangeListener;
        this.contextMenuListener = contextMenuListener;
        this.switchListener = switchListener;
        this.queueListener = queueListener;
        this.itemButtonListener = itemButtonListener;
        this.imageLoader = ImageLoader.getInstance();
        this.inflater = LayoutInflater.from(context);
        this.defaultIconRes = defaultIconRes;
        this.listensForUpdates = listensForUpdates;
        currentItemId = null;
    }

    /**
     * Used to cancel an image load for a currently bound ImageView that is no longer needed.
     *
     * @param artwork ImageView for which image loading should be cancelled if in progress.
     */
    private void cancelImageLoad(ImageView artwork) {
        // The tag holds the URL that loadImage stored for this view. Clearing it lets the next
        // loadImage call treat any URL as new, so it loads instead of skipping.
        if (artwork.getTag() != null) {
            String filePath = String.valueOf(artwork.getTag());
            if (StringUtils.isNotEmpty(filePath)) {
                imageLoader.cancel(filePath);
            }
            artwork.setTag(null);
        }
    }

    /**
     * The menu comes from contextMenuRes but is shown through MenuPopupHelper on the popup's own
     * MenuBuilder. This forces icons to show and aligns the popup to the end of the anchor.
     * Selections go to the listener set on popup and from there to handleMenuItem.
     */
    private void showItemMenu(View v, final RecyclerListItemConfig source) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(ResourceIdsSetTwo.contextMenuRes);
        MenuPopupHelper menuHelper = new MenuPopupHelper(v.getContext(),
                (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.END);
        menuHelper.show();
        popup.setOnMenuItemClickListener(item -> handleMenuItem(popup, source, item));
    }

    private void loadImage(ImageView artwork, String url, int defaultArtworkResId) {

        boolean isInternal = false;
        boolean shouldLoad = true;
        if (url.startsWith("file://") || url.startsWith("content://")) {
            isInternal = true;
        } else {
            // The instanceof test is false for a null tag, so a view never loaded before gives
            // null here and loads without a cancel.
            final String oldUrl = (artwork.getTag() != null && artwork.getTag() instanceof String) ? (String) artwork.getTag() : null;
            if (oldUrl != null) {
                if (!oldUrl.equals(url)) {
                    imageLoader.cancel(oldUrl);
                } else {
                    shouldLoad = false;
                }
            }

        }

        if (shouldLoad) {
            imageLoader.loadSvgInto(url, artwork, defaultArtworkResId, new ImageLoader.SvgLoadListener() {
                @Override
                public void onSvgLoaded(PictureDrawable drawable) {

                }

                @Override
                public void onLoadFallback() {

                }
            });
            // Local files are neither tracked nor tagged, so they are never cancelled
            if(!isInternal) {
                // Registering makes the loader report onStarted, onFinished and onCancelled to
                // this adapter, which keep pendingImageUrls current. The tag lets the next bind or
                // cancelImageLoad find this URL.
                imageLoader.addListener(this);
                artwork.setTag(url);
            }
        }
    }

    /**
     * Chooses the first source present. A position other than -1 is passed to setImageResource,
     * then a Drawable is used, then a non-empty URL is loaded with placeholder as fallback.
     * Otherwise the placeholder is shown. Example: position -1, icon null, iconUrl "" shows the
     * placeholder.
     */
    private void bindIcon(ImageView iconImageView, int position, String iconUrl, Drawable icon, int placeholder) {
        if (position != -1) {
            iconImageView.setImageResource(position);
        } else if (icon != null) {
            iconImageView.setImageDrawable(icon);
        } else {
            if (!TextUtils.isEmpty(iconUrl)) {
                loadImage(iconImageView, iconUrl, placeholder);
            } else {
                iconImageView.setImageResource(placeholder);
            }
        }
    }

    /**
     * Always returns true so the popup treats the click as handled. The listener always gets
     * position 0, because showItemMenu has no row position.
     */
    private boolean handleMenuItem(PopupMenu menu, RecyclerListItemConfig itemConfig, MenuItem item) {
        if (contextMenuListener != null) {
            contextMenuListener.onMenuItemSelected(menu, item, itemConfig, 0);
        }
        return true;
    }

    /**
     * getSortOrder() is passed to inflate as the menu resource id. onMenuCreated runs before show
     * so the listener can change the items first. With no contextMenuListener the menu still
     * shows, but it has no click or dismiss handling.
     */
    private void showContextMenu(View anchorView, final RecyclerListItemConfig listItemConfig, final int clickedPosition) {
        contextMenu = new PopupMenu(anchorView.getContext(), anchorView);
        contextMenu.inflate(listItemConfig.getSortOrder());

        if (contextMenuListener != null) {
            contextMenuListener.onMenuCreated(contextMenu, listItemConfig, clickedPosition);
            contextMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return contextMenuListener.onMenuItemSelected(contextMenu, item, listItemConfig, clickedPosition);
                }
            });

            contextMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
                @Override
                public void onDismiss(PopupMenu menu) {
                    contextMenuListener.onMenuDismissed(menu, listItemConfig, clickedPosition);
                    contextMenu = null;
                }
            });
        }

        contextMenu.show();
    }

    /**
     * Scans in order and redraws only the first item whose name equals currentItemId. If
     * currentItemId is null, equals never matches and nothing is redrawn. Each item scanned needs
     * a non-null getName().
     */
    private void refreshCurrentItem() {
        int playIndex = -1;
        for (int i = 0; i < items.size(); i++) {
            RecyclerListItemConfig item = items.get(i);
            if (item.getName().equals(currentItemId)) {
                playIndex = i;
                break;
            }
        }

        if (playIndex != -1) {
            notifyItemChanged(playIndex);
        }
    }

    /**
     * Only the title fades (0.4 alpha when dimmed), and 1.0 is written back otherwise so a
     * recycled holder loses an earlier dim.
     */
    private void setItemDimmed(ItemViewHolder holder, boolean dim) {
        if (holder.titleText != null) {
            holder.titleText.setAlpha(dim ? 0.4f : 1.0f);
        }
    }

    /**
     * Checks that each value bindItem would show has a view in this holder's layout, and throws on
     * the first mismatch in the order listed. The iconImage2 check uses getContentDescription and
     * getMenuResId, the same getters bindItem passes to that view.
     */
    private void validateViewHolder(RecyclerListItemConfig item, ItemViewHolder holder) {
        if (item.getTitle() != null && holder.titleText == null) {
            throw new IllegalStateException("TitleText provided without mTitleTextView, check for correct usage of RecyclerAdapterLayoutTypeEnum");
        } else if (item.getSubtitle() != null && holder.subtitleText == null) {
            throw new IllegalStateException("Subtext provided without mSubTitleTextView1, check for correct usage of RecyclerAdapterLayoutTypeEnum");
        } else if (item.getTertiaryText() != null && holder.subtitleText2 == null) {
            throw new IllegalStateException("Subtext provided without mSubTitleTextView2, check for correct usage of RecyclerAdapterLayoutTypeEnum");
        } else if ((item.getIconUrl() != null || item.getPosition() != -1) && holder.iconImage == null) {
            throw new IllegalStateException("Image provided without mIconImageView, check for correct usage of RecyclerAdapterLayoutTypeEnum");
        } else if ((item.getContentDescription() != null || item.getMenuResId() != -1) && holder.iconImage2 == null) {
            throw new IllegalStateException("Image2 provided without mIconImageView2, check for correct usage of RecyclerAdapterLayoutTypeEnum");
        }

    }


    @Override
    public void onPlayerEvent(ZoneId zone, MediaSource source, PlayerEvent event) {
        // Pause, resume and end-of-queue only redraw the playing row. Events not listed are
        // ignored.
        switch (event) {
            case PAUSED:
            case EXTERNAL_PAUSE:
            case RESUMED:
            case END_OF_PLAY_QUEUE:
                refreshCurrentItem();
                break;
            case PLAY_STARTED:
                // PLAY_STARTED hands the listener a new ArrayList snapshot before the state
                // change, so later edits to items do not change the queue it got.
                queueListener.onPlayQueueSet(new ArrayList<RecyclerListItemConfig>(items));
                queueListener.onPlayerStateChanged(zone, source, event);
                break;
        }
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The work is in releaseViewHolder, which calls the base hook and then cancels icon loads.
        releaseViewHolder((ItemViewHolder) holder);
    }

    /**
     * Does not detach from the player; stopListening does that. The adapter unregisters from the
     * loader before the loop so a synchronous onCancelled cannot edit pendingImageUrls while it is
     * iterated.
     */
    public void release() {
        imageLoader.removeListener(this);

        for (String pendingUrl : (List<String>) pendingImageUrls) {
            imageLoader.cancel(pendingUrl);
        }
        pendingImageUrls.clear();
        if (contextMenu != null) {
            contextMenu.dismiss();
        }

        currentItemId = null;
    }

    /**
     * notifyDataSetChanged rebinds every visible row, since no per-item change can be given for a
     * full clear.
     */
    public void clearItems() {
        currentItemId = null;
        items.clear();
        notifyDataSetChanged();
    }


    public String getCurrentItemId() {
        return currentItemId;
    }

    public ItemLayoutType getLayoutType(int position) {
        return items.get(position).getType();
    }

    /**
     * Called once a drag or swipe gesture ends, after onItemMoved or onItemDismissed has already
     * changed items.
     */
    @Override
    public void onInteractionEnded() {
        if (listChangeListener != null) {
            listChangeListener.onListChanged();
        }
    }

    /**
     * The item is removed before the listener runs, so the listener gets the old index of an entry
     * that is already gone.
     */
    @Override
    public void onItemDismissed(int position) {
        removeItem(position);
        if (listChangeListener != null) {
            listChangeListener.onItemRemoved(position);
        }
    }

    /**
     * Moves one entry by adjacent swaps, so the entries between shift by one and keep their order.
     * Example: [A,B,C,D] from 1 to 3 becomes [A,C,B,D], then [A,C,D,B]. When from equals to,
     * neither loop runs. Returning true accepts the move.
     */
    @Override
    public boolean onItemMoved(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);

        if (listChangeListener != null) {
            listChangeListener.onItemMoved(fromPosition, toPosition);
        }
        return true;
    }

    /**
     * Runs on every bind, including recycled holders, so each optional view is both set and reset.
     * Listeners capture item at bind time but read the adapter position at click time.
     */
    public void bindItem(final ItemViewHolder holder, final int position) {
        final RecyclerListItemConfig item = items.get(position);

        // A modular preset list row gets a 4dp top margin at index 1 when a preset header is at
        // index 0, and the next check gives it the same margin at index 0. The new params copy the
        // current width and height.
        if (position == 1 && item.getType() == ItemLayoutType.PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR
                && items.get(0).getType() == ItemLayoutType.LIST_ITEM_TEXT_PRESET_HEADER) {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(holder.itemView.getLayoutParams());
            params.setMargins(0, SpeakerZoneUtils.dpToPx(holder.itemView.getContext(), 4), 0, 0);
            holder.itemView.setLayoutParams(params);
        }

        if (position == 0 && item.getType() == ItemLayoutType.PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR) {
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(holder.itemView.getLayoutParams());
            params.setMargins(0, SpeakerZoneUtils.dpToPx(holder.itemView.getContext(), 4), 0, 0);
            holder.itemView.setLayoutParams(params);
        }

        // Runs before any view is touched, so a layout that lacks a needed view fails here and not
        // halfway through binding.
        validateViewHolder(item, holder);

        // In a staggered grid a highlighted item spans every column; other items take one.
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(item.isHighlighted());
        }

        if (itemClickListener != null) {
            // The position is read at click time because moves and removals shift items after this
            // bind.
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = holder.getAdapterPosition();
                    new StringBuilder().append("onClick - adapterPosition: ").append(adapterPosition);
                    itemClickListener.onItemClick(holder.rootView, adapterPosition, items.get(adapterPosition));
                }
            });
        }

        if (holder.titleText != null) {
            holder.titleText.setText(item.getTitle());
            // A value other than -1 from getTextColor() is used as a drawable resource id. On the
            // tile layout it fills the tileIconId image, looked up here because the tile holder
            // keeps no icon view. Elsewhere it is drawn above the title text.
            if(item.getTextColor() != -1) {
                if (getLayoutType(position) == ItemLayoutType.GRID_ITEM_TILE_ICON_TEXT){
                    ImageView imageView =  holder.itemView.findViewById(ViewIds.tileIconId);
                    imageView.setImageDrawable(ContextCompat.getDrawable(holder.itemView.getContext(), item.getTextColor()));
                } else {
                    holder.titleText.setCompoundDrawablesWithIntrinsicBounds(0, item.getTextColor(), 0, 0);
                }
            }
        }

        // Final visibility depends on the flags. A context-menu item hides the subtitle and
        // centres modularLayout, which only the modular layouts set. A checkable item then applies
        // the computed value, so with both flags and the subtitle "x" it ends VISIBLE. With
        // neither flag the visibility stays unchanged.
        if (holder.subtitleText != null) {
            CharSequence subtitle = item.getSubtitle();
            int visibility = View.GONE;
            // A null or empty subtitle keeps the computed visibility at GONE.
            if (!TextUtils.isEmpty(subtitle)) {
                holder.subtitleText.setText(subtitle);
                visibility = View.VISIBLE;
            }

            if (item.isContextMenuEnabled()) {
                holder.subtitleText.setVisibility(View.GONE);
                holder.modularLayout.setGravity(Gravity.CENTER_VERTICAL);
            }

            if (item.isCheckable()) {
                holder.subtitleText.setVisibility(visibility);
            }

            // A visible switch colours the subtitle with the item's switch colour.
            if (item.isSwitchVisible()) {
                holder.subtitleText.setTextColor(item.getSwitchColor());
            }
        }

        if (holder.subtitleText2 != null) {
            CharSequence tertiaryText = item.getTertiaryText();
            // Set even when null, so a recycled view does not keep text from an earlier row.
            holder.subtitleText2.setText(tertiaryText);
        }

        // Clearing the filter in the else branch removes a tint left by an earlier bind of this
        // holder.
        if (holder.iconImage != null) {
            if (item.isUseDefaults()) {
                holder.iconImage.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), StringIds.iconFilterColor));
            } else {
                holder.iconImage.setColorFilter(null);
            }

            int position1 = item.getPosition();
            String pictureUrl = item.getIconUrl();
            Drawable icon = item.getIcon();
            // The badge resource is the placeholder while a remote icon loads or when there is no
            // icon. Without a badge, defaultIconRes is used.
            int placeholder = item.getBadgeResId() != -1 ? item.getBadgeResId() : defaultIconRes;
            bindIcon(holder.iconImage, position1, pictureUrl, icon, placeholder);
        }

        if (holder.iconImage2 != null) {
            if (item.isUseDefaults()) {
                holder.iconImage2.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), StringIds.iconFilterColor));
            } else {
                holder.iconImage2.setColorFilter(null);
            }

            // The second image takes its resource id from getMenuResId, its URL from
            // getContentDescription, its drawable from getBackground and its placeholder from
            // getMaxLines, in bindIcon's order.
            int artworkResId = item.getMenuResId();
            String iconUrl = item.getContentDescription();
            Drawable icon = item.getBackground();
            int placeholder = item.getMaxLines() != -1 ? item.getMaxLines() : defaultIconRes;
            bindIcon(holder.iconImage2, artworkResId, iconUrl, icon, placeholder);
        }

        // Default-styled items show the modular icon at half alpha. Setting 1.0 otherwise undoes
        // this on recycled holders.
        if (holder.modularIcon != null) {
            if (item.isUseDefaults()) {
                holder.modularIcon.setAlpha(0.5f);
            } else {
                holder.modularIcon.setAlpha(1.0f);
            }
        }

        // A getSortOrder() of -1 means no menu resource, so the tap goes to onItemTapped.
        // Otherwise showContextMenu inflates that value as the menu.
        if (holder.contextMenuButton != null) {
            holder.contextMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.getSortOrder() == -1) {
                        if (contextMenuListener != null) {
                            contextMenuListener.onItemTapped(view, item, holder.getAdapterPosition());
                        }
                    } else {
                        showContextMenu(view, item, holder.getAdapterPosition());
                    }
                }
            });
        }

        // Same split as the context-menu button, but a menu is shown through showItemMenu with the
        // fixed contextMenuRes, and its selections report position 0.
        if (holder.modularButton != null) {
            holder.modularButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (item.getSortOrder() == -1) {
                        if (contextMenuListener != null) {
                            contextMenuListener.onItemTapped(view, item, holder.getAdapterPosition());
                        }
                    } else {
                        showItemMenu(view, item);
                    }
                }
            });
        }

        // A playing row records its name in currentItemId so refreshCurrentItem can redraw it on
        // later player events. The indicator animates only while the player has something pending
        // for the active zone.
        if (holder.playIndicator != null) {
            if (queueListener.isItemPlaying(item)) {
                holder.playIndicator.setVisibility(View.VISIBLE);
                if (holder.playIcon != null) {
                    holder.playIcon.setVisibility(View.VISIBLE);
                }
                currentItemId = item.getName();
                if (PlayerFacade.getInstance().hasPending(ApplicationSingleton.getInstance().getActiveZone())) {
                    holder.playIndicator.startAnimations();
                } else {
                    holder.playIndicator.stopAnimations();
                }
            } else {
                holder.playIndicator.setVisibility(View.GONE);
                if (holder.playIcon != null) {
                    holder.playIcon.setVisibility(View.GONE);
                }
            }
        }

        if (holder.toggleSwitch != null) {
            // The old listener is removed before setChecked, so setting the state for this bind
            // cannot fire a callback with the item this holder showed before.
            holder.toggleSwitch.setOnCheckedChangeListener(null);
            holder.toggleSwitch.setChecked(item.isSelected());
            if (switchListener != null) {
                holder.toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        switchListener.onItemCheckedChanged(buttonView, item, isChecked);
                    }
                });
            }
        }

        // The button gets a listener only if both the view and itemButtonListener exist. The
        // position is read at click time.
        if (holder.listButton != null && itemButtonListener != null) {
            holder.listButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int adapterPosition = holder.getAdapterPosition();
                    new StringBuilder().append("onListButtonClicked - adapterPosition: ").append(adapterPosition);
                    itemButtonListener.onItemButtonClick(items.get(adapterPosition), adapterPosition);
                }
            });
        }

        // Rows with isShowPlayIcon() true get a dimmed title; all others are reset to full alpha.
        setItemDimmed(holder, item.isShowPlayIcon());
    }

    /**
     * Called by the ImageLoader for loads it starts once this adapter is registered.
     */
    @Override
    public void onStarted(String url) {
        pendingImageUrls.add(url);
    }

    /**
     * viewType is an ordinal from getItemViewType. Each case passes the same constant to the
     * holder, so it looks up the ids of the layout just inflated. Constants not listed reach the
     * exception.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemLayoutType type = ROW_TYPES[viewType];

        switch (type) {
            case GRID_ITEM_CARD_VIEW_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.gridCardArtArt2TextSubtextMenuLayout, parent, false), type);
            case GRID_ITEM_CARD_VIEW_ART_TEXT_SUBTEXT:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.gridCardArtTextSubtextLayout, parent, false), type);
            case GRID_ITEM_CARD_VIEW_ART_TEXT_SUBTEXT_CONTEXT_MENU:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.gridCardArtTextSubtextMenuLayout, parent, false), type);
            case GRID_ITEM_CARD_VIEW_ART_TEXT_SUBTEXT_PLAYICON:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.gridCardArtTextSubtextPlayIconLayout, parent, false), type);
            case LIST_ITEM_ART_TEXT_SUBTEXT:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.listArtTextSubtextLayout, parent, false), type);
            case LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.listArtTextSubtextPlayIconLayout, parent, false), type);
            case LIST_ITEM_TEXT_SUBTEXT:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.listTextSubtextLayout, parent, false), type);
            case LIST_ITEM_TEXT_PRESET_HEADER:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.listTextPresetHeaderLayout, parent, false), type);
            case LIST_ITEM_TEXT_SUBTEXT_SWITCH:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.listTextSubtextSwitchLayout, parent, false), type);
            case SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SWITCH:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.settingsListTextSubtextSwitchLayout, parent, false), type);
            case LIST_ITEM_TEXT_SWITCH:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.listTextSwitchLayout, parent, false), type);
            case SETTINGS_LIST_ITEM_TEXT_SWITCH:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.settingsListTextSwitchLayout, parent, false), type);
            case PRESET_GRID_ITEM_CARD_VIEW_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.presetGridCardMenuPlayButtonLayout, parent, false), type);
            case PRESET_GRID_ITEM_CARD_VIEW_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.presetGridCardMenuPlayButtonModularLayout, parent, false), type);
            case PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.presetListArtArt2TextSubtextLayout, parent, false), type);

            case PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.presetListMenuPlayButtonLayout, parent, false), type);
            case PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.presetListMenuPlayButtonModularLayout, parent, false), type);
            case PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_SETTING:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.presetListSettingLayout, parent, false), type);
            case GRID_ITEM_TILE_ICON_TEXT:
                return new ItemViewHolder(inflater.inflate(ResourceIdsSetOne.gridTileIconTextLayout, parent, false), type);
        }
        throw new UnsupportedOperationException("Layout [" + type + "] isn't supported");
    }

    /**
     * Removes one matching entry, so a URL listed twice stays listed once.
     */
    @Override
    public void onCancelled(String url) {
        pendingImageUrls.remove(url);
    }

    /**
     * Registers for the zone active at the time of this call; stopListening removes for whichever
     * zone is active when it runs.
     */
    public void startListening() {
        if (listensForUpdates) {
            PlayerFacade.getInstance().addMetadataListenerForZone(this, ApplicationSingleton.getInstance().getActiveZone());
        }
    }

    /**
     * A finished load no longer needs cancelling in release.
     */
    @Override
    public void onFinished(String url) {
        pendingImageUrls.remove(url);
    }

    public void stopListening() {
        if (listensForUpdates) {
            PlayerFacade.getInstance().removeMetadataListenerForZone(this, ApplicationSingleton.getInstance().getActiveZone());
        }
    }

    /**
     * Cancels both icon loads and clears their tags, so the holder's next bind starts fresh loads
     * instead of skipping a URL it still holds.
     */
    public void releaseViewHolder(ItemViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder.iconImage != null) {
            cancelImageLoad(holder.iconImage);
        }

        if (holder.iconImage2 != null) {
            cancelImageLoad(holder.iconImage2);
        }
    }

    /** The item shown at position. */
    public RecyclerListItemConfig getItemAt(int position) {
        // Throws IndexOutOfBoundsException for a position outside 0 to getItemCount() - 1, as
        // List.get does.
        return items.get(position);
    }

    /**
     * The removal and notifyItemRemoved happen together, so RecyclerView's count always matches
     * items.size().
     */
    public RecyclerListItemConfig removeItem(int position) {
        RecyclerListItemConfig model = items.remove(position);
        notifyItemRemoved(position);
        return model;
    }

    /**
     * The diff must be computed before the clear, while this.items still holds the old rows; after
     * the clear it would compare an empty list. The new rows are copied into the adapter's own
     * list, and the diff's move, insert and remove events are then sent out.
     */
    public void updateItems(List<RecyclerListItemConfig> items, ListDiffCallback.ItemComparator itemComparator) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new ListDiffCallback(this.items, items, itemComparator));
        this.items.clear();
        this.items.addAll(items);
        diffResult.dispatchUpdatesTo(this);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal is turned back into a layout by indexing ROW_TYPES in onCreateViewHolder.
        return items.get(position).getType().ordinal();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates ItemViewHolder instances.
        bindItem((ItemViewHolder) holder, position);
    }

    /**
     * Gets the row's root view, its position at click time and the item at that position.
     */
    public interface ItemClickListener {
        void onItemClick(View view, int position, RecyclerListItemConfig item);
    }

    /**
     * Each callback runs after items has already been changed.
     */
    public interface ListChangeListener {
        void onListChanged();

        void onItemRemoved(int position);

        void onItemMoved(int fromPosition, int toPosition);
    }

    /**
     * onMenuCreated runs before showContextMenu's popup appears. onItemTapped runs instead of a
     * menu when an item's getSortOrder() is -1, and onMenuDismissed runs only for
     * showContextMenu's popup.
     */
    public interface ContextMenuListener {
        void onMenuDismissed(PopupMenu menu, RecyclerListItemConfig item, int position);

        void onItemTapped(View view, RecyclerListItemConfig item, int position);

        boolean onMenuItemSelected(PopupMenu menu, MenuItem menuItem, RecyclerListItemConfig item, int position);

        void onMenuCreated(PopupMenu menu, RecyclerListItemConfig item, int position);
    }

    public interface SwitchListener {
        void onItemCheckedChanged(CompoundButton button, RecyclerListItemConfig item, boolean checked);
    }

    /**
     * isItemPlaying is asked on every bind of a row with a play indicator. On PLAY_STARTED,
     * onPlayQueueSet gets a list snapshot before onPlayerStateChanged is called.
     */
    public interface QueueListener {
        void onPlayerStateChanged(ZoneId zone, MediaSource source, PlayerEvent event);

        void onPlayQueueSet(List<RecyclerListItemConfig> items);

        boolean isItemPlaying(RecyclerListItemConfig item);
    }

    public interface ItemButtonListener {
        void onItemButtonClick(RecyclerListItemConfig item, int position);
    }

    /**
     * Holds only the views the chosen layout has; the others are null, which bindItem uses to skip
     * them and validateViewHolder checks against. Because the fields are final, every case must
     * assign all thirteen view fields exactly once.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        final View rootView;
        final ItemLayoutType layoutType;
        final TextView titleText;
        final TextView subtitleText;
        final TextView subtitleText2;
        final ImageView iconImage;
        final ImageView iconImage2;
        final ImageView contextMenuButton;
        final PlaybackIndicatorHolder playIndicator;
        final ImageView playIcon;
        final CompoundButton toggleSwitch;
        final ImageView listButton;
        final ImageView modularButton;
        final LinearLayout modularLayout;
        final ImageView modularIcon;

        public ItemViewHolder(View container, ItemLayoutType layoutType) {
            super(container);
            rootView = container;
            this.layoutType = layoutType;
            switch (layoutType) {
                // Card layouts look their views up inside cardContainerId. There the title uses
                // titleTextId and the subtitle uses primaryTextId.
                case GRID_ITEM_CARD_VIEW_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU: {
                    View v = container.findViewById(ViewIds.cardContainerId);
                    titleText = v.findViewById(ViewIds.titleTextId);
                    subtitleText = v.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = null;
                    iconImage = v.findViewById(ViewIds.artworkId);
                    iconImage2 = v.findViewById(ViewIds.artwork2Id);
                    contextMenuButton = (ImageButton) v.findViewById(ViewIds.contextMenuButtonId);
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                case GRID_ITEM_CARD_VIEW_ART_TEXT_SUBTEXT: {
                    View v = container.findViewById(ViewIds.cardContainerId);
                    titleText = v.findViewById(ViewIds.titleTextId);
                    subtitleText = v.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = null;
                    iconImage = v.findViewById(ViewIds.artworkId);
                    iconImage2 = null;
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                case GRID_ITEM_CARD_VIEW_ART_TEXT_SUBTEXT_CONTEXT_MENU: {
                    View v = container.findViewById(ViewIds.cardContainerId);
                    titleText = v.findViewById(ViewIds.titleTextId);
                    subtitleText = v.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = null;
                    iconImage = v.findViewById(ViewIds.artworkId);
                    iconImage2 = null;
                    contextMenuButton = (ImageButton) v.findViewById(ViewIds.contextMenuButtonId);
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                case GRID_ITEM_CARD_VIEW_ART_TEXT_SUBTEXT_PLAYICON: {
                    View v = container.findViewById(ViewIds.cardContainerId);
                    titleText = v.findViewById(ViewIds.titleTextId);
                    subtitleText = v.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = null;
                    iconImage = v.findViewById(ViewIds.artworkId);
                    iconImage2 = null;
                    contextMenuButton = null;
                    // The play indicator and play icon are looked up inside the card view, not the
                    // whole container.
                    playIndicator = new PlaybackIndicatorHolder(v);
                    playIcon = v.findViewById(ViewIds.playIconId);
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                // Plain list rows search the whole container. Here primaryTextId is the title and
                // secondaryTextId the subtitle, unlike in the card layouts.
                case LIST_ITEM_ART_TEXT_SUBTEXT: {
                    titleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText = container.findViewById(ViewIds.secondaryTextId);
                    subtitleText2 = null;
                    iconImage = container.findViewById(ViewIds.artworkId);
                    iconImage2 = null;
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                case LIST_ITEM_ART_TEXT_SUBTEXT_PLAYICON: {
                    titleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText = container.findViewById(ViewIds.secondaryTextId);
                    subtitleText2 = null;
                    iconImage = container.findViewById(ViewIds.artworkId);
                    iconImage2 = null;
                    contextMenuButton = null;
                    // This layout has an indicator built on the whole container but no separate
                    // play icon.
                    playIndicator = new PlaybackIndicatorHolder(container);
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                case LIST_ITEM_TEXT_SUBTEXT: {
                    titleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText = container.findViewById(ViewIds.secondaryTextId);
                    subtitleText2 = null;
                    iconImage = null;
                    iconImage2 = null;
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                case LIST_ITEM_TEXT_PRESET_HEADER: {
                    titleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText = null;
                    subtitleText2 = null;
                    iconImage = null;
                    iconImage2 = null;
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                // Both switch variants share the same view ids and differ only in the layout
                // onCreateViewHolder inflates.
                case LIST_ITEM_TEXT_SUBTEXT_SWITCH:
                case SETTINGS_LIST_ITEM_TEXT_SUBTEXT_SWITCH:
                    titleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText = container.findViewById(ViewIds.secondaryTextId);
                    subtitleText2 = null;
                    iconImage = null;
                    iconImage2 = null;
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = container.findViewById(ViewIds.switchId);
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                case LIST_ITEM_TEXT_SWITCH:
                case SETTINGS_LIST_ITEM_TEXT_SWITCH:
                    titleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText = null;
                    subtitleText2 = null;
                    iconImage = null;
                    iconImage2 = null;
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = container.findViewById(ViewIds.switchId);
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;


                case PRESET_GRID_ITEM_CARD_VIEW_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON: {
                    View v = container.findViewById(ViewIds.cardContainerId);
                    titleText = v.findViewById(ViewIds.titleTextId);
                    subtitleText = v.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = null;
                    iconImage = v.findViewById(ViewIds.artworkId);
                    iconImage2 = v.findViewById(ViewIds.artwork2Id);
                    contextMenuButton = (ImageButton) v.findViewById(ViewIds.contextMenuButtonId);
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }

                case PRESET_GRID_ITEM_CARD_VIEW_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR: {
                    View v = container.findViewById(ViewIds.cardContainerId);
                    // modularLayout is found in the outer container, while the other views are
                    // found inside the card.
                    modularLayout = container.findViewById(ViewIds.modularLayoutId);
                    titleText = v.findViewById(ViewIds.titleTextId);
                    subtitleText = v.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = null;
                    iconImage = v.findViewById(ViewIds.artworkId);
                    iconImage2 = v.findViewById(ViewIds.artwork2Id);
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = v.findViewById(ViewIds.modularButtonId);
                    // Enlarges the area that responds to taps on the modular button beyond its
                    // drawn bounds.
                    SpeakerZoneUtils.expandTouchArea(modularButton, 100, 100, 25, 25);
                    modularIcon = v.findViewById(ViewIds.modularIconId);
                    break;
                }
                // Preset list rows show three text lines: titleTextId, primaryTextId and
                // secondaryTextId.
                case PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT: {
                    titleText = container.findViewById(ViewIds.titleTextId);
                    subtitleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = container.findViewById(ViewIds.secondaryTextId);
                    iconImage = container.findViewById(ViewIds.artworkId);
                    iconImage2 = container.findViewById(ViewIds.artwork2Id);
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                case PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON: {
                    titleText = container.findViewById(ViewIds.titleTextId);
                    subtitleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = container.findViewById(ViewIds.secondaryTextId);
                    iconImage = container.findViewById(ViewIds.artworkId);
                    iconImage2 = container.findViewById(ViewIds.artwork2Id);
                    contextMenuButton = (ImageButton) container.findViewById(ViewIds.contextMenuButtonId);
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                case PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_CONTEXT_MENU_PLAY_BUTTON_MODULAR: {
                    modularLayout = container.findViewById(ViewIds.modularLayoutId);
                    titleText = container.findViewById(ViewIds.titleTextId);
                    subtitleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = container.findViewById(ViewIds.secondaryTextId);
                    iconImage = container.findViewById(ViewIds.artworkId);
                    iconImage2 = container.findViewById(ViewIds.artwork2Id);
                    contextMenuButton = null;
                    modularButton = (ImageButton) container.findViewById(ViewIds.modularButtonId);
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularIcon = container.findViewById(ViewIds.modularIconId);
                    break;
                }

                // The only layout with listButton, which bindItem wires to itemButtonListener.
                case PRESET_LIST_ITEM_ART_ART2_TEXT_SUBTEXT_SETTING: {
                    titleText = container.findViewById(ViewIds.titleTextId);
                    subtitleText = container.findViewById(ViewIds.primaryTextId);
                    subtitleText2 = null;
                    iconImage = container.findViewById(ViewIds.artworkId);
                    iconImage2 = container.findViewById(ViewIds.artwork2Id);
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = container.findViewById(ViewIds.listButtonId);
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                // Only the title is kept. The tile's icon is found at bind time through tileIconId
                // when the item has a getTextColor() value.
                case GRID_ITEM_TILE_ICON_TEXT: {
                    titleText = container.findViewById(ViewIds.tileTextId);
                    subtitleText = null;
                    subtitleText2 = null;
                    iconImage = null;
                    iconImage2 = null;
                    contextMenuButton = null;
                    playIndicator = null;
                    playIcon = null;
                    toggleSwitch = null;
                    listButton = null;
                    modularButton = null;
                    modularLayout = null;
                    modularIcon = null;
                    break;
                }
                // Reached for constants without a case, the same set onCreateViewHolder refuses.
                default:
                    throw new UnsupportedOperationException("Layout [" + layoutType + "] isn't supported");

            }
        }
    }

}
