/*
 * Base list fragment for jalsaLin rows that open a popup menu for favoriting, For You updates,
 * deletion, adding and removal. The menu callbacks branch on the type of the row's payload, one of
 * the nested item classes, to pick an id, a title and a MediaType category for the
 * StationFavoriteHelper. Subclasses steer the menu through boolean hooks that all return false
 * here, and may supply a PlaybackListener through getActionListener. onAttach must run before any
 * menu callback, since it obtains the helpers those callbacks use. A favorite lookup started when
 * a menu shows is cancelled by the same item's id when the menu is dismissed.
 */
package app.jalsalin.search2;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;

import app.iheart.favorites.JalsaLinPlaylistManager;
import app.iheart.favorites.StationFavoriteHelper;
import app.briraria.JalsaLinHelper;
import app.playback2.PlaybackListener;
import app.ui.ListItemConfig;
import app.ui.MediaListFragment;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.AttrIds2;
import com.solrovia.garrabex.LayoutIds;
import com.solrovia.garrabex.ListLayoutIds;
import com.solrovia.garrabex.ResourceIds;
import com.solrovia.garrabex.StringResourceIds;
import com.solrovia.garrabex.StyleIds;
import com.solrovia.garrabex.ViewIds;
import com.solrovia.garrabex.sdk.jalsalin.JalsaLinManager;
import com.solrovia.garrabex.sdk.jalsalin.LiveStation;
import com.solrovia.garrabex.sdk.jalsalin.MediaType;
import com.solrovia.garrabex.sdk.player.PlayerFacade;

/**
 * Common base class for jalsaLin list fragments whose items offer a context menu.
 */
public abstract class JalsaLinListFragment extends MediaListFragment {

    /**
     * Domain object for jalsaLin content items.
     */
    public abstract class ContentItem {
        /**
         * Ids are kept as strings; subclasses built from int or long ids convert them with
         * String.valueOf, and the id-based favorite calls parse some of them back with
         * Integer.valueOf.
         */
        protected final String id;
        protected final String subtitle;
        protected final long duration;
        protected final String title;
        /**
         * Not final so subclass constructors can set it; constructors without an explicit argument
         * leave it false.
         */
        protected boolean explicit;

        /**
         * ContentItem and its subclasses are inner classes, so creating one needs an enclosing
         * JalsaLinListFragment instance.
         */
        public ContentItem(String id, String title, String subtitle, long duration) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.duration = duration;
        }

        public String getId() {
            return id;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public long getDuration() {
            return duration;
        }

        public String getTitle() {
            return title;
        }

        public boolean isExplicit() {
            return explicit;
        }

    }

    /**
     * Domain object for podcast data.
     */
    public class PodcastItem extends NamedItem {
        /**
         * This type alone selects the PODCAST category in onMenuItemSelected.
         */
        public PodcastItem(int id, String name, String title, String url) {
            super(id, name, title, url);
        }
    }

    /**
     * Domain object for track data.
     */
    public class TrackItem extends NamedItem {
        /**
         * This type selects the TRACK category when favorited.
         */
        public TrackItem(int id, String name, String title, String url) {
            super(id, name, title, url);
        }

    }

    /**
     * Domain object for radio data.
     */
    public class RadioItem extends ContentItem {
        /**
         * Maps to the CR category; a RadioItem is the only payload on which the remove entry is
         * reported as handled.
         */
        private int trackCount;
        private boolean active;

        public RadioItem(String id, String title, long duration, int trackCount, String subtitle, boolean active, boolean explicit) {
            super(id, title, subtitle, duration);
            this.trackCount = trackCount;
            this.active = active;
            this.explicit = explicit;
        }

        public RadioItem(String id, String title, long duration, int trackCount, String subtitle, boolean active) {
            super(id, title, subtitle, duration);
            this.trackCount = trackCount;
            this.active = active;
        }

        public int getTrackCount() {
            return trackCount;
        }

        public boolean isActive() {
            return active;
        }

    }

    /**
     * Domain object for category data.
     */
    public class CategoryItem extends ContentItem {
        /**
         * Maps to the CT category when favorited.
         */
        private int rank;

        public CategoryItem(String id, String title, int rank, String subtitle, long duration, boolean explicit) {
            super(id, title, subtitle, duration);
            this.rank = rank;
            this.explicit = explicit;
        }

        public CategoryItem(String id, String title, int rank, String subtitle, long duration) {
            super(id, title, subtitle, duration);
            this.rank = rank;
        }

        public int getRank() {
            return rank;
        }

    }

    /**
     * Domain object for LiveStation data.
     */
    public class LiveStationItem extends ContentItem {
        /**
         * Only the first constructor sets liveStation and genreName, with a duration of 0. The
         * others leave both null, so a For You update on such an item sends a null category.
         */
        private LiveStation liveStation;
        private String genreName;

        public LiveStationItem(long id, String title, String subtitle, String genreName, LiveStation liveStation) {
            super(String.valueOf(id), title, subtitle, 0);
            this.genreName = genreName;
            this.liveStation = liveStation;
        }

        public LiveStationItem(long id, String title, String subtitle, long duration) {
            super(String.valueOf(id), title, subtitle, duration);
        }

        public LiveStationItem(long id, String title, String subtitle, long duration, boolean explicit) {
            super(String.valueOf(id), title, subtitle, duration);
            this.explicit = explicit;
        }

        public LiveStationItem(long id, String title, String subtitle) {
            super(String.valueOf(id), title, subtitle, 0);
        }

        public LiveStation getLiveStation() {
            return liveStation;
        }

        public String getGenreName() {
            return genreName;
        }

    }

    /**
     * A signed-in user gets no favorite entry for an AlbumItem payload, and no MediaType is mapped
     * to it, so its category is the empty string.
     */
    public class AlbumItem extends ContentItem {
        private String description;
        private long releaseTime;

        public AlbumItem(String id, String title, String subtitle, String description, long releaseTime, long duration) {
            super(id, title, subtitle, duration);
            this.description = description;
            this.releaseTime = releaseTime;
        }

        public AlbumItem(String id, String title, String subtitle, String description, long releaseTime, long duration, boolean explicit) {
            super(id, title, subtitle, duration);
            this.description = description;
            this.releaseTime = releaseTime;
            this.explicit = explicit;
        }

        public long getReleaseTime() {
            return releaseTime;
        }
    }

    /**
     * Tested before ContentItem in the favorite and dismiss branches because it is one. Its int id
     * becomes a string here and is parsed back with Integer.valueOf for the id-based favorite
     * calls.
     */
    public class FeaturedStationItem extends ContentItem {
        private final String imageUrl;
        private final String stationKey;
        private final boolean featured;

        public FeaturedStationItem(int id, String imageUrl, String title, String subtitle, String stationKey, long duration, boolean featured, boolean explicit) {
            super(String.valueOf(id), title, subtitle, duration);
            this.stationKey = stationKey;
            this.imageUrl = imageUrl;
            this.featured = featured;
            this.explicit = explicit;
        }

        public FeaturedStationItem(int id, String imageUrl, String title, String subtitle, String stationKey, long duration, boolean featured) {
            super(String.valueOf(id), title, subtitle, duration);
            this.stationKey = stationKey;
            this.imageUrl = imageUrl;
            this.featured = featured;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getStationKey() {
            return stationKey;
        }

        public boolean isFeatured() {
            return featured;
        }
    }

    /**
     * Parent of PodcastItem, TrackItem and ArtistItem. Unlike ContentItem it keeps an int id,
     * which the menu code passes straight to the id-based helper calls and turns into a string for
     * cancelling and For You.
     */
    public abstract class NamedItem {
        protected final String title;
        protected final int id;
        protected final String url;
        protected final String name;

        public NamedItem(int id, String name, String title, String url) {
            this.id = id;
            this.title = title;
            this.name = name;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public class ArtistItem extends NamedItem {
        public ArtistItem(int id, String name, String title) {
            // An artist has no separate url, so its name is stored as the url.
            super(id, name, title, name);
        }
    }

    /**
     * Payloads of the "more results" rows of a search, one per kind of result.
     */
    public static class MoreTracksItem {
    }

    public static class MoreArtistsItem {
    }

    public static class MoreStationsItem {
    }

    public static class MoreFeaturedStationsItem {
    }

    public static class MorePlaylistsItem {
    }

    public static class MorePodcastsItem {
    }

    protected ApplicationSingleton mainController;
    protected JalsaLinManager jalsaLinManager;
    protected PlayerFacade playerManager;
    /**
     * Favorite, For You and delete helper used by the menu callbacks; null until onAttach.
     */
    private StationFavoriteHelper contextMenuHelper;
    protected JalsaLinPlaylistManager playlistHelper;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // This local is a JalsaLinHelper despite sharing the field's name; it supplies both
        // helpers, and the field below is set through this.
        JalsaLinHelper jalsaLinManager = JalsaLinHelper.getInstance();
        this.contextMenuHelper = jalsaLinManager.getImageCache(activity);
        this.playlistHelper = jalsaLinManager.getResourceCache(activity);
        this.jalsaLinManager = JalsaLinManager.getInstance();
        this.playerManager = PlayerFacade.getInstance();
        this.mainController = ApplicationSingleton.getInstance();
    }

    /**
     * Default empty-list text; getEmptyView2 reads it through this hook.
     */
    protected int getEmptyTextResId() {
        return StringResourceIds.emptyText;
    }

    protected int getListLayoutId2() {
        return ListLayoutIds.listFragmentLayout;
    }

    @Override
    protected boolean shouldUseActionBar() {
        return true;
    }

    @Override
    protected View getEmptyView2(LayoutInflater inflater) {
        TextView emptyView = (TextView) inflater.inflate(LayoutIds.emptyTextLayout, null, false);
        // Goes through getEmptyTextResId so subclasses can change the text without replacing the
        // view.
        emptyView.setText(getEmptyTextResId());
        return emptyView;
    }

    /**
     * Passed to every helper call in onMenuItemSelected; null unless a subclass overrides it.
     */
    protected PlaybackListener getActionListener() {
        return null;
    }

    /**
     * When true, the "For You" menu entry is shown for items that are not explicit.
     */
    protected boolean isAddAllowed() {
        return false;
    }

    /**
     * When true, the favorite entry is hidden and the add and remove entries stay visible.
     */
    protected boolean isPlayable() {
        return false;
    }

    /**
     * When true, favoriting a content item always goes through the id-based toggle.
     */
    protected boolean isAlwaysAddable() {
        return false;
    }

    /**
     * When true, the delete entry is hidden; the flag is also passed on to the favorite toggles.
     */
    protected boolean isDeleteAllowed() {
        return false;
    }

    /**
     * When isPlayable is also true, this hides the add entry and leaves the remove entry visible.
     */
    protected boolean isRemoveAllowed() {
        return false;
    }

    @Override
    protected Drawable getNavigationIcon() {
        return ApplicationSingleton.combineResources(getResources(), ApplicationSingleton.resolveThemeResourceId(getContext(), AttrIds2.navigationIconTintAttr), ResourceIds.navigationIcon);
    }

    @Override
    protected int getThemeResId() {
        return StyleIds.jalsaLinTheme;
    }

    @Override
    protected int getDefaultLimit() {
        return 20;
    }

    @Override
    protected void handleTaskStarted(Intent intent) {
        // Changes only the action of the given intent, keeping its extras, and rebroadcasts it
        // locally.
        intent.setAction("com.solrovia.garrabex.jalsalin.load_failure");
        getLocalBroadcastManager().sendBroadcast(intent);
    }

    /**
     * The remove and add entries are used without null checks, as are the For You and delete
     * entries whenever their hooks return true, so the popup menu must contain them.
     */
    @Override
    protected void onMenuShowing(PopupMenu menu, ListItemConfig item, int position) {
        MenuItem favoriteItem = menu.getMenu().findItem(ViewIds.favoriteMenuId);
        MenuItem removeItem = menu.getMenu().findItem(ViewIds.removeMenuId);
    	MenuItem addItem = menu.getMenu().findItem(ViewIds.addMenuId);

        if(isAddAllowed()) {
            MenuItem forYouItem = menu.getMenu().findItem(ViewIds.forYouMenuId);
            forYouItem.setVisible(true);

            // Explicit content items hide the For You entry; NamedItem payloads and non-explicit
            // items keep it.
            if((item.getPayload() instanceof ContentItem && ((ContentItem)item.getPayload()).isExplicit())) {
                forYouItem.setVisible(false);
            }
        }

        if(isDeleteAllowed()) {
            MenuItem deleteItem = menu.getMenu().findItem(ViewIds.deleteMenuId);
            deleteItem.setVisible(false);
        }

        // Skipped when the menu has no favorite entry or the fragment is detached.
        if (favoriteItem != null && getContext() != null) {
            if (JalsaLinHelper.hasCredentials(getContext().getApplicationContext()) ) {
                if (!isPlayable() && !(item.getPayload() instanceof AlbumItem)) {
                    // Disabled while the helper looks up the item's favorite state; the lookup
                    // receives the menu item itself.
                    favoriteItem.setEnabled(false);

                    // Checked first because a FeaturedStationItem is also a ContentItem; its
                    // string id must parse as an int, or Integer.valueOf throws
                    // NumberFormatException.
                    if (item.getPayload() instanceof FeaturedStationItem) {
                        FeaturedStationItem stationItem = (FeaturedStationItem) item.getPayload();
                        contextMenuHelper.startFavoriteLookupById(Integer.valueOf(stationItem.getId()), favoriteItem);
                    } else if (item.getPayload() instanceof ContentItem) {
                        ContentItem previewItem = (ContentItem) item.getPayload();
                        contextMenuHelper.startFavoriteLookup(previewItem.getId(), favoriteItem);
                    } else if (item.getPayload() instanceof NamedItem) {
                        NamedItem namedItem = (NamedItem) item.getPayload();
                        contextMenuHelper.startFavoriteLookupById(namedItem.getId(), favoriteItem);
                    }
                } else {
                    // Signed-in users get no favorite entry when the list is playable or the
                    // payload is an AlbumItem.
                    favoriteItem.setVisible(false);
                }
            } else {
                // Without credentials the entry stays usable but is retitled as a login prompt.
                favoriteItem.setEnabled(true);
                favoriteItem.setTitle(getContext().getString(StringResourceIds.loginPrompt));
            }
        }
        // Not playable: add and remove are both hidden. Playable with remove allowed: only add is
        // hidden. Playable otherwise: both keep the menu's own visibility.
        if(!isPlayable()){
        	removeItem.setVisible(false);
    		addItem.setVisible(false);
        } else if(isRemoveAllowed()){
        	addItem.setVisible(false);
        }
    }

    @Override
    protected void onMenuDismissed(PopupMenu menu, ListItemConfig item, int position) {
        // A payload outside the three families leaves itemId null, and null is what reaches
        // cancelFavoriteLookup.
        String itemId = null;
        if(item.getPayload() instanceof FeaturedStationItem) {
            itemId = ((FeaturedStationItem)item.getPayload()).getId();
        } else if(item.getPayload() instanceof ContentItem) {
            itemId = ((ContentItem)item.getPayload()).getId();
        } else if(item.getPayload() instanceof NamedItem) {
            // NamedItem ids are ints, so they are turned into strings to match the cancel call.
            itemId = String.valueOf(((NamedItem)item.getPayload()).getId());
        }

        contextMenuHelper.cancelFavoriteLookup(itemId);
    }

    @Override
    protected boolean onMenuItemSelected(PopupMenu menu, MenuItem menuItem, ListItemConfig item, int i) {
    	// Without credentials every selection is consumed and nothing runs.
    	if(!JalsaLinHelper.hasCredentials(getContext().getApplicationContext())){
    		return true;
    	}
        MenuItem favoriteItem = menu.getMenu().findItem(ViewIds.favoriteMenuId);
        // Each listed item type maps to one MediaType value, and AlbumItem or any other payload
        // gets the empty string; the For You branch may overwrite this value.
        String category = item.getPayload() instanceof RadioItem ? MediaType.CR.getValue() : item.getPayload() instanceof CategoryItem ? MediaType.CT.getValue() : item.getPayload() instanceof LiveStationItem ? MediaType.LR.getValue() : item.getPayload() instanceof ArtistItem ? MediaType.ARTIST.getValue() : item.getPayload() instanceof TrackItem ? MediaType.TRACK.getValue() : item.getPayload() instanceof PodcastItem ? MediaType.PODCAST.getValue() : item.getPayload() instanceof FeaturedStationItem ? MediaType.FEATURED_STATION.getValue() : "";

        boolean result = true;
        // The payload types are tested in the same order as in onMenuShowing, so a
        // FeaturedStationItem never falls into the ContentItem case.
        if (menuItem.getItemId() == ViewIds.favoriteMenuId) {
            if(item.getPayload() instanceof FeaturedStationItem) {
                FeaturedStationItem stationItem = (FeaturedStationItem)item.getPayload();
                contextMenuHelper.toggleFavoriteById(Integer.valueOf(stationItem.getId()), stationItem.getTitle(), category, favoriteItem, getActionListener(), isDeleteAllowed());
            } else if(item.getPayload() instanceof ContentItem) {
                ContentItem previewItem = (ContentItem) item.getPayload();
                String stationId = previewItem.getId();
                // The id-based toggle is used when For You is allowed for a non-explicit item or
                // isAlwaysAddable holds, and its id must parse as an int. Otherwise the string id
                // goes to toggleStationFavorite. Example: an explicit RadioItem with isAddAllowed
                // true and isAlwaysAddable false takes toggleStationFavorite.
                if((isAddAllowed() && !previewItem.isExplicit()) || isAlwaysAddable()) {
                    contextMenuHelper.toggleFavoriteById(Integer.valueOf(stationId), previewItem.getTitle(), category, favoriteItem, getActionListener(), isDeleteAllowed());
                } else {
                    contextMenuHelper.toggleStationFavorite(stationId, previewItem.getTitle(), category, favoriteItem, getActionListener(), isDeleteAllowed());
                }
            } else if(item.getPayload() instanceof NamedItem) {
                NamedItem namedItem = (NamedItem)item.getPayload();
                // Named items pass their name, not their title, as the display text.
                contextMenuHelper.toggleFavoriteById(namedItem.getId(), namedItem.getName(), category, favoriteItem, getActionListener(), isDeleteAllowed());
            }
        } else if(menuItem.getItemId() == ViewIds.forYouMenuId) {
            String mediaId = "";
            String stationName = "";
            Object temp = item.getPayload();

            // A live station sends its genre name as the category and a named item sends CR. Any
            // other payload sends an empty id and name, with the category chosen above.
            if (item.getPayload() instanceof LiveStationItem) {
                LiveStationItem liveStation = (LiveStationItem) item.getPayload();
                mediaId = liveStation.getId();
                stationName = liveStation.getTitle();
                category = liveStation.getGenreName();
            } else if (item.getPayload() instanceof NamedItem) {
                NamedItem namedItem = (NamedItem) item.getPayload();
                mediaId = String.valueOf(namedItem.getId());
                stationName = namedItem.getName();
                category = MediaType.CR.getValue();
            }

            contextMenuHelper.startForYouUpdate(mediaId, category, stationName, getActionListener());
		} else if(menuItem.getItemId() == ViewIds.deleteMenuId) {
            String mediaId = "";
            String stationName = "";
            // Only LiveStationItem, RadioItem, FeaturedStationItem and CategoryItem fill in the id
            // and name; other payloads reach startStationDelete with both empty.
            if(item.getPayload() instanceof LiveStationItem) {
                LiveStationItem liveStation = (LiveStationItem)item.getPayload();
                mediaId = liveStation.getId();
                stationName = liveStation.getTitle();
            } else if(item.getPayload() instanceof RadioItem) {
                RadioItem radio = (RadioItem)item.getPayload();
                mediaId = radio.getId();
                stationName = radio.getTitle();
            } else if(item.getPayload() instanceof FeaturedStationItem) {
		        FeaturedStationItem station = (FeaturedStationItem)item.getPayload();
		        mediaId = String.valueOf(station.getImageUrl());
                stationName = station.getTitle();
	        } else if(item.getPayload() instanceof CategoryItem) {
		        CategoryItem categoryItem = (CategoryItem)item.getPayload();
		        mediaId = String.valueOf(categoryItem.getId());
                stationName = categoryItem.getTitle();
	        }

            contextMenuHelper.startStationDelete(mediaId, stationName, category, getActionListener());
        } else if(menuItem.getItemId() != ViewIds.removeMenuId || !(item.getPayload() instanceof RadioItem)) {
            // Remove on a radio item is consumed without further action; anything else is not handled here.
            result = false;
        }
        // True means the selection was handled: always for favorite, For You and delete, and for
        // remove only on a RadioItem.
        return result;
    }

    @Override
    protected int getSecondaryLayoutId() {
        return -1;
    }
}
