/*
 * Backs the home screen list, where one list of home items mixes four kinds of rows chosen by each
 * item's type string: a header, group titles, a search box and ordinary items. getItemViewType
 * maps the type to a number, onCreateViewHolder inflates the matching layout and holder for that
 * number, and onBindViewHolder fills the holder after the same type check, so all three must
 * agree. Item rows show a title, an optional subtitle, a badge on the thumbnail area and the first
 * thumbnail that loads. The search row forwards queries to the owning fragment. Theme darkness and
 * text size are fixed when the adapter is built.
 */
package app.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.TextUtils;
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
import com.appyet.fragment.HomeFragment;
import com.appyet.view.ClearableEditText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.material.card.MaterialCardView;
import com.learn.english.in.nepali.R;

import badge.BadgeBuilder;
import badge.BadgeView;
import com.facebook.drawee.interfaces.DraweeController;
import util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import util.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<HomeFragment.HomeItem> items;
    public ApplicationContext context;
    public int layoutId;
    public ResizeOptions imageSize;
    /**
     * Taken from the constructor and read at every bind; nothing in this adapter changes it.
     */
    public boolean isDark;
    public int textSize;
    public HomeFragment fragment;
    public boolean hasTabBar;

    public HomeListAdapter(ApplicationContext context, HomeFragment fragment, List<HomeFragment.HomeItem> items, int layoutId, boolean hasTabBar, boolean isDark) {

        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.isDark = isDark;
        this.fragment = fragment;
        this.hasTabBar = hasTabBar;
        int size = DensityUtils.dpToPx(context, 150.0F);
        this.imageSize = new ResizeOptions(size, size);
        textSize = 13;
        boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
        if (isTablet) {
            // textSize is an int, so on tablets 13 times 1.2 gives 15.6, which the compound
            // assignment truncates to 15.
            textSize *= 1.2f;
        }
    }

    public HomeFragment.HomeItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Looks the item up with indexOf, so it must equal an entry already in the list; an absent or
     * null item, or a null list, leaves the view untouched. The item is passed as the change
     * payload.
     */
    public void refreshItem(HomeFragment.HomeItem item) {
        if (this.items == null)
            return;
        if (item == null) {
            return;
        }

        int position = items.indexOf(item);
        if (position >= 0) {
            notifyItemChanged(position, item);
        }
    }

    /**
     * Computes the difference between the new items and the current list and dispatches the
     * insert, remove, move and change notices to this adapter. It then copies the new items into
     * the existing list object rather than replacing the reference, so the list handed to the
     * constructor remains the one in use.
     */
    public void updateItems(List<HomeFragment.HomeItem> items) {
        final ItemDiffCallback diffCallback = new ItemDiffCallback(items, this.items);
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(diffCallback);

        diffResult.dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(items);
    }



    /**
     * Header rows carry no views of their own; their binding step does nothing.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View view) {
            super(view);
        }
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView title;

        public GroupViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.group_title);
        }
    }

    public static class SearchViewHolder extends RecyclerView.ViewHolder {
        public ClearableEditText searchView;

        public SearchViewHolder(View view) {
            super(view);
            searchView = view.findViewById(R.id.search_edittext);
        }
    }

    /**
     * Besides caching child views, creates a badge attached to the thumbnail wrapper with fixed
     * padding, text size, colors and no shadow; onCreateViewHolder later overrides its colors with
     * theme colors.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout root;
        public TextView title;
        public TextView subtitle;
        public SimpleDraweeView thumb;
        public MaterialCardView card;
        public LinearLayout thumbWrap;
        public BadgeView badge;

        public ItemViewHolder(View view) {
            super(view);
            root = view.findViewById(R.id.home_item_root);
            card = view.findViewById(R.id.card_view);
            title = view.findViewById(R.id.home_item_title);
            subtitle = view.findViewById(R.id.home_item_subtitle);
            thumb = view.findViewById(R.id.home_item_thumb);
            thumbWrap = view.findViewById(R.id.home_item_thumb_wrap);
            badge = new BadgeBuilder(view.getContext())
                    .setBadgePadding(0f, true)
                    .setBadgeTextSize(17f, true)
                    .setBadgeTextColor(view.getContext().getResources().getColor(R.color.explore_badge_text_color))
                    .setBadgeBackgroundColor(view.getContext().getResources().getColor(R.color.explore_badge_bg_color))
                    .setShowShadow(false)
                    .setGravityOffset(0f, 0f, true)
                    .bindTarget(thumbWrap);
        }
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Type strings map to view types: "_HEADER" to 0, "_GROUP" to 2, "_SEARCH" to 3, and any other
     * string or a null type to 1, the ordinary item.
     */
    @Override
    public int getItemViewType(int position) {
        HomeFragment.HomeItem item = items.get(position);
        if (item.type != null && item.type.equals("_HEADER")) {
            return 0;
        } else if (item.type != null && item.type.equals("_GROUP")) {
            return 2;
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            return 3;
        } else {
            return 1;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        HomeFragment.HomeItem item = items.get(position);
        // Header rows need no binding; the inflated layout is shown as is.
        if (item.type != null && item.type.equals("_HEADER")) {
        } else if (item.type != null && item.type.equals("_GROUP")) {
            GroupViewHolder holder = (GroupViewHolder) rawHolder;
            holder.title.setText(item.title);
            if (isDark) {
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else if (item.type != null && item.type.equals("_SEARCH")) {
            SearchViewHolder holder = (SearchViewHolder) rawHolder;
            // The clear icon goes on the left for right-to-left layouts and on the right
            // otherwise.
            if (context.isRtl()) {
                holder.searchView.setClearIconLocation(ClearableEditText.Location.LEFT);
            } else {
                holder.searchView.setClearIconLocation(ClearableEditText.Location.RIGHT);
            }
            holder.searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action is handled: the trimmed text goes to the
                    // fragment, the keyboard is hidden, and true marks the action as consumed. Any
                    // other action returns false, so the default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        fragment.search(v.getText().toString().trim());
                        InputMethodManager imm = (InputMethodManager)
                                context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(holder.searchView.getWindowToken(), 0);
                        return true;
                    }
                    return false;
                }
            });
            holder.searchView.setListener(new ClearableEditText.Listener() {
                @Override
                public void didClearText() {
                    // Clearing the box runs the search with null, which the fragment receives in
                    // place of a query.
                    fragment.search(null);
                }
            });
            if (isDark) {
                holder.searchView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.searchView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }
        } else {
            ItemViewHolder holder = (ItemViewHolder) rawHolder;
            holder.title.setText(item.title);
            if (isDark) {
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holder.subtitle.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holder.subtitle.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }
            // Applied on every bind, so all recycled rows use the size fixed in the constructor.
            holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            boolean isTablet = context.getResources().getBoolean(R.bool.is_tablet);
            if (isTablet) {
                holder.title.setTypeface(null, Typeface.BOLD);
            }
            // TextUtils.isEmpty treats null and "" alike, so both hide the subtitle, and GONE
            // rather than INVISIBLE frees its space.
            if (TextUtils.isEmpty(item.subtitle)) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(item.subtitle);
            }
            String badgeText = item.badge;
            if (badgeText == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(badgeText);
            }

            // Selection decides the badge last. A selected item shows the check mark in place of
            // its own badge text, and an unselected item shows its own badge text, hidden when null.
            if (item.selected) {
                holder.badge.setBadgeText("\u221A");
                holder.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background_selected));
            } else {
                holder.badge.setBadgeText(badgeText);
                holder.root.setBackgroundColor(context.getResources().getColor(R.color.home_item_background));
            }
            // Each thumbnail string is parsed as a Uri and resized to the 150 dp square. A string
            // that fails to build a request is logged and skipped, so one bad entry does not drop
            // the others.
            List<ImageRequest> list = new ArrayList<>();
            if (item.thumbnails != null && item.thumbnails.size() > 0) {
                for (String thumb : item.thumbnails) {
                    try {
                        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(thumb))
                                .setProgressiveRenderingEnabled(false)
                                .setResizeOptions(imageSize)
                                .build();
                        list.add(request);
                    } catch (Exception ex) {
                        ErrorLogger.log(ex);
                    }

                }

            }
            ImageRequest[] requests = list.toArray(new ImageRequest[list.size()]);
            // With no usable thumbnails the view is hidden, so a recycled row never shows an old
            // image.
            if (requests.length > 0) {
                // The requests are tried in list order and the first image that can be loaded is
                // shown, with animation autoplay off and the row's old controller reused.
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setFirstAvailableImageRequests(requests, false)
                        .setAutoPlayAnimations(false)
                        .setOldController(holder.thumb.getController())
                        .build();
                holder.thumb.setController(controller);
                holder.thumb.setVisibility(View.VISIBLE);
            } else {
                holder.thumb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // The header layout depends on whether the screen has a tab bar, as given by the flag
            // passed to the constructor.
            int id = hasTabBar ? R.layout.home_list_header_footer : R.layout.home_list_header_footer_notabbar;
            View v = LayoutInflater.from(parent.getContext()).inflate(id, parent, false);
            return new HeaderViewHolder(v);
        } else if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_group, parent, false);
            // The group title tag is colored with the theme's primary color once, when the row is
            // created, not on each bind.
            v.findViewById(R.id.group_title_tag).setBackgroundColor(context.themeManager.getPrimaryColor());
            return new GroupViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.explore_home_list_search, parent, false);
            return new SearchViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            ItemViewHolder holder = new ItemViewHolder(v);
            // Theme badge colors replace the resource colors set by the holder's builder, once per
            // created holder.
            holder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            holder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());
            return holder;
        }
    }

}
