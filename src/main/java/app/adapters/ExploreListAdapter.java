/*
 * Feeds a RecyclerView with explore entries and picks one of four row kinds from each item's type
 * string: a blank header, a group title, a search box, or a normal row with a thumbnail, title and
 * badge. getItemViewType and onBindViewHolder test the same type strings, so the holder that
 * onCreateViewHolder built for a position is the one onBindViewHolder casts to. The adapter keeps
 * the caller's list as its own state. replaceItems diffs against that list and then refills the
 * same list object, and updateItem rebinds one entry that it finds by equality. Thumbnails load
 * through Fresco at a resize size that the constructor works out once.
 */
package app.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.fragment.ExploreFragment;
import com.appyet.fragment.ExploreFragment.ExploreItem;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.learn.english.in.nepali.R;

import badge.BadgeBuilder;
import badge.BadgeView;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.backends.pipeline.Fresco;
import util.ErrorLogger;
import com.facebook.imagepipeline.common.ResizeOptions;
import util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class ExploreListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the view type codes that getItemViewType returns and onCreateViewHolder switches
     * on. Their values only need to be distinct.
     */
    private static final int ITEM_HEADER = 0;
    private static final int ITEM_NORMAL = 1;
    private static final int ITEM_GROUP = 2;
    private static final int ITEM_SEARCH = 3;

    /**
     * The constructor stores the caller's list itself, not a copy, and replaceItems clears and
     * refills this same object, so the caller and the adapter see the same contents.
     */
    public List<ExploreItem> items;
    public ApplicationContext context;
    /**
     * Layout inflated for normal rows only. Header, group and search rows use fixed layouts.
     */
    public int layoutId;
    /**
     * Fresco resize hint shared by every thumbnail request, so images are decoded near a square of
     * the 150dp thumbnail size rather than at full resolution.
     */
    public ResizeOptions imageSize;
    public ExploreFragment fragment;

    /**
     * Title size in dp, applied on every bind of a normal row.
     */
    public int textSize;

    public ExploreListAdapter(final ApplicationContext context, final ExploreFragment fragment, List<ExploreItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.fragment = fragment;

        int thumbSize = DensityUtils.dpToPx(context, 150.0F);
        imageSize = new ResizeOptions(thumbSize, thumbSize);

        // Phones use 13dp. Tablets scale it by 1.2 and the cast truncates, so 13 * 1.2 = 15.6
        // becomes 15.
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize = (int) (textSize * 1.2f);
        }
    }

    public ExploreItem getItem(int position) {
        return this.items.get(position);
    }

    public List<ExploreItem> getItems() {
        return this.items;
    }

    /**
     * Finds the row through indexOf, so any entry equal to the given one matches. Null input or an
     * item that is not in the list does nothing. The item is passed as the payload, but only the
     * two-argument onBindViewHolder is overridden here, so the whole row is rebound.
     */
    public void updateItem(ExploreItem item) {
        if (items != null && item != null) {
            int position = items.indexOf(item);
            if (position >= 0) {
                notifyItemChanged(position, item);
            }
        }
    }

    /**
     * ExploreDiffCallback compares the new list with the current one, and the resulting insert,
     * remove, move and change events go to this adapter. The new entries are then copied into the
     * existing list object. Passing the adapter's own list here would leave it empty, because the
     * clear step also empties the source.
     */
    public void replaceItems(final List<ExploreItem> newItems) {
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ExploreDiffCallback(newItems, this.items));
        result.dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        if (this.items != null) {
            return this.items.size();
        }

        return 0;
    }

    @Override
    public int getItemViewType(final int position) {
        // Any type other than the three marker strings, null included, gives a normal row.
        ExploreItem item = this.items.get(position);

        if (item.type != null && item.type.equals("_HEADER")) {
            return ITEM_HEADER;
        }

        if (item.type != null && item.type.equals("_GROUP")) {
            return ITEM_GROUP;
        }

        if (item.type != null && item.type.equals("_SEARCH")) {
            return ITEM_SEARCH;
        }

        return ITEM_NORMAL;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, final int position) {
        // These branches repeat the string tests of getItemViewType, so each cast matches the
        // holder type that onCreateViewHolder created for this view type.
        ExploreItem item = this.items.get(position);

        if (item.type != null && item.type.equals("_HEADER")) {
            // do nothing
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder holder = (GroupViewHolder) rawHolder;
            holder.titleView.setText(item.title);
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            final SearchViewHolder holder = (SearchViewHolder) rawHolder;

            // In right-to-left layouts the clear icon goes on the left, otherwise on the right, so
            // it sits at the end of the text direction.
            if (this.context.isRtl()) {
                holder.searchText.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                holder.searchText.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }

            // Both listeners are set again on each bind and replace the ones from any earlier bind
            // of this recycled holder.
            holder.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    // Only the search key hides the soft keyboard and consumes the action. Any
                    // other action returns false and gets the default editor handling.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager)context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(holder.searchText.getWindowToken(), 0);
                        handled = true;
                    }
                    return handled;
                }
            });

            holder.searchText.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {

                }
            });
        } else {
            final ItemViewHolder holder = (ItemViewHolder) rawHolder;
            holder.titleView.setText(item.title);
            // The title color is chosen on every bind from the current theme, so a recycled row
            // takes the color of the theme that is active when it binds.
            if (this.context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

            holder.titleView.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    this.textSize
            );

            // Tablets get a bold title. The typeface is set only on this branch.
            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // This runs before the selection block, which sets the check mark on a selected row.
            if (item.badgeText == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(item.badgeText);
            }

            // Selected rows show a check mark and the selected background. Other rows show their
            // own badge text and the normal background.
            if (item.selected) {
                holder.badge.setBadgeText("√");
                holder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                holder.badge.setBadgeText(item.badgeText);
                holder.itemRoot.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }

            // Each image URL becomes one request at the shared resize size. A URL that throws
            // while the request is built is logged and skipped, so the remaining URLs still load.
            List<ImageRequest> requests = new ArrayList<>();
            if (item.imageUrls != null && item.imageUrls.size() > 0) {
                for (String url : item.imageUrls) {
                    try {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(imageSize)
                                .build();
                        requests.add(request);

                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }
                }
            }

            // Requests are tried in imageUrls order and the first one available is shown, so list
            // order is priority order. Passing the old controller lets the view reuse it. With no
            // requests the view is hidden, so a recycled row never shows an old image.
            ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);
            if (imageRequests.length > 0) {
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(imageRequests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(holder.thumbView.getController())
                        .build();
                holder.thumbView.setController(controller);
                holder.thumbView.setVisibility(View.VISIBLE);
            } else {
                holder.thumbView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Header rows reuse the home list's header and footer layout and bind no data.
        if (viewType == ITEM_HEADER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.home_list_header_footer, parent, false);
            return new HeaderViewHolder(view);
        } else if (viewType == ITEM_GROUP) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_group, parent, false);

            // The group tag is tinted with the theme's primary color once, when the holder is
            // created. Binding never touches it again.
            View groupTagView = view.findViewById(R.id.group_title_tag);
            groupTagView.setBackgroundColor(context.themeManager.getPrimaryColor());

            return new GroupViewHolder(view);
        } else if (viewType == ITEM_SEARCH) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(this.layoutId, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(view);

            // These theme colors run after ItemViewHolder's constructor, so they replace the badge
            // colors that the constructor took from resources.
            itemViewHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemViewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            return itemViewHolder;
        }
    }

    /**
     * Holds the views of a normal row. The constructor builds the badge and binds it to the
     * thumbnail wrapper view through bindTarget, and onBindViewHolder later sets its text or hides
     * it.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public RelativeLayout itemRoot;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public TextView titleView;
        public TextView subtitleView;
        public BadgeView badge;

        public ItemViewHolder(View v) {
            super(v);

            cardView = v.findViewById(R.id.card_view);
            itemRoot = v.findViewById(R.id.home_item_root);
            titleView = v.findViewById(R.id.home_item_title);
            subtitleView = v.findViewById(R.id.home_item_subtitle);
            thumbView = v.findViewById(R.id.home_item_thumb);
            thumbWrap = v.findViewById(R.id.home_item_thumb_wrap);

            badge = new BadgeBuilder(v.getContext())
                    .setBadgePadding(0f, true)
                    .setBadgeTextSize(17f, true)
                    .setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0f, 0f, true)
                    .bindTarget(this.thumbWrap);
            badge.setBadgeTextColor(v.getContext().getResources().getColor(R.color.explore_badge_text_color));
            badge.setBadgeBackgroundColor(v.getContext().getResources().getColor(R.color.explore_badge_bg_color));
        }
    }

    /**
     * Header rows have nothing to bind, so this holder only keeps its view.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Group rows only show a title, which is set on each bind.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public GroupViewHolder(View v) {
            super(v);
            titleView = v.findViewById(R.id.group_title);
        }
    }

    /**
     * Holds the search field. Its clear icon side and listeners are set in onBindViewHolder.
     */
    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchText;

        public SearchViewHolder(View v) {
            super(v);
            searchText = v.findViewById(R.id.search_edittext);
        }
    }
}
