/*
 * Feeds a RecyclerView with home entries, and each item's isBlank flag makes it either a blank
 * spacer row or a normal row with a rounded thumbnail, a title and a badge. onCreateViewHolder
 * chooses the spacer layout from hasTabBar and sets thumbnail rounding and badge colors once per
 * holder. onBindViewHolder fills the title, badge and image on each bind. The item list is shared
 * with the caller and changed in place by removeItem and replaceItems, and each of them reports
 * the change to the RecyclerView. getItemId gives id-less rows at the two ends fixed negative ids.
 */
package app.adapters;

import android.graphics.Typeface;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.fragment.HomeFragment2.HomeItem;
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
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.imagepipeline.common.ResizeOptions;
import util.DensityUtils;
import util.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes. Blank rows are spacers and all others are normal rows.
     */
    private static final int ITEM_BLANK = 0;
    private static final int ITEM_NORMAL = 1;

    public List<HomeItem> items;
    public ApplicationContext context;
    public int layoutId;
    public ResizeOptions imageSize;
    /**
     * Chooses which of the two header and footer layouts blank rows inflate.
     */
    public boolean hasTabBar;

    public int textSize;

    public HomeListAdapter2(final ApplicationContext context, List<HomeItem> items, int layoutId, boolean hasTabBar) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        this.hasTabBar = hasTabBar;

        // Thumbnails are requested at a 144dp square resize, converted to pixels once here.
        int thumbSize = DensityUtils.dpToPx(context, 144.0F);
        imageSize = new ResizeOptions(thumbSize, thumbSize);

        // Phones use 13dp. Tablets scale it by 1.2 and truncate, which gives 15.
        textSize = 13;
        if (context.getResources().getBoolean(R.bool.is_tablet)) {
            textSize = (int) (textSize * 1.2f);
        }
    }

    public HomeItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Finds the entry by equality and removes it from the shared list. notifyItemRemoved animates
     * the removal, and the range change that starts at that position rebinds the rows that moved
     * up. Its count is the new list size. A null item, a null list or an absent item does nothing.
     */
    public void removeItem(HomeItem item) {
        if (items != null && item != null) {
            int position = items.indexOf(item);
            if (position >= 0) {
                items.remove(position);
                notifyItemRemoved(position);
                notifyItemRangeChanged(position, items.size());
            }
        }
    }

    /**
     * Diffs the new list against the current one with HomeDiffCallback, dispatches the updates,
     * and then refills the existing list object. Passing the adapter's own list would empty it at
     * the clear step.
     */
    public void replaceItems(final List<HomeItem> newItems) {
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new HomeDiffCallback(newItems, this.items));
        result.dispatchUpdatesTo(this);
        this.items.clear();
        this.items.addAll(newItems);
    }

    @Override
    public int getItemCount() {
        if (this.items != null) {
            return this.items.size();
        }

        return 0;
    }

    /**
     * An entry without an id gets a fixed id when it sits at one end of the list: -1 when it is
     * first and -2 when it is last. For example, [spacer, A with id 7, spacer] gives -1, 7, -2.
     * Every other entry needs a non-null id, because it is unboxed to long.
     */
    @Override
    public long getItemId(final int position) {
        if (position == 0 && this.items.get(position).id == null) {
            return -1;
        } else if (position == this.items.size() - 1 && this.items.get(position).id == null) {
            return -2;
        }
        return this.items.get(position).id;
    }

    @Override
    public int getItemViewType(final int position) {
        // The isBlank flag alone decides the row kind. The id plays no part here.
        if (this.items.get(position).isBlank) {
            return ITEM_BLANK;
        }
        return ITEM_NORMAL;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, final int position) {
        HomeItem item = this.items.get(position);

        // Blank rows are static spacers with nothing to bind.
        if (item.isBlank) {
            // do nothing
        } else {
            final ItemViewHolder holder = (ItemViewHolder) rawHolder;
            holder.titleView.setText(item.title);
            if (this.context.themeManager.isDarkTheme()) {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
            } else {
                holder.titleView.setTextColor(context.getResources().getColor(R.color.theme_light_title));
            }

            holder.titleView.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    this.textSize
            );

            if (context.getResources().getBoolean(R.bool.is_tablet)) {
                holder.titleView.setTypeface(null, Typeface.BOLD);
            }

            // A null badge text hides the badge. Otherwise the item's text is shown.
            if (item.badgeText == null) {
                holder.badge.hide(false);
            } else {
                holder.badge.setBadgeText(item.badgeText);
            }

            List<ImageRequest> localRequests = new ArrayList<>();
            List<ImageRequest> requests = new ArrayList<>();

            if (item.isBlank) {
                holder.thumbView.setVisibility(View.GONE);
            } else {
                // Requests are built in imageUrls order. A URL that throws while it is parsed or
                // built is logged and skipped.
                if (item.imageUrls != null && item.imageUrls.size() > 0) {
                    for (String url : item.imageUrls) {
                        try {
                            Uri uri = Uri.parse(url);
                            ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                                    .setProgressiveRenderingEnabled(false)
                                    .setResizeOptions(imageSize)
                                    .build();

                            requests.add(request);

                            if (FileUtils.exists(uri)) {
                                localRequests.add(request);
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                }
                ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);
                // Fresco shows the first request in the array that has an image available, and it
                // reuses the holder's old controller. With no requests the thumbnail is hidden, so
                // a recycled row shows no earlier image.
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
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Blank rows inflate the spacer layout that matches hasTabBar.
        if (viewType == ITEM_BLANK) {
            if (hasTabBar) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer, parent, false);
                return new HeaderViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.home_list_header_footer_notabbar, parent, false);
                return new HeaderViewHolder(view);
            }
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(this.layoutId, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(view);

            // ItemViewHolder sets no badge colors itself, so these theme colors are the only ones
            // the badge gets.
            itemViewHolder.badge.setBadgeBackgroundColor(context.themeManager.getBadgeBackgroundColor());
            itemViewHolder.badge.setBadgeTextColor(context.themeManager.getBadgeTextColor());

            // A thumbnail shape setting of 1 gives a circle. Any other value gives corners with a
            // 10dp radius.
            RoundingParams params = RoundingParams.fromCornersRadius(0.0f);
            if (context.settings.getThumbnailShape() == 1) {
                params.setRoundAsCircle(true);
            } else {
                params.setCornersRadius(DensityUtils.dpToPx(context, 10.0F));
            }

            // The overlay color matches the theme's background. With an overlay color set, Fresco
            // paints the area outside the rounded shape in that color instead of clipping it.
            if (context.themeManager.isDarkTheme()) {
                params.setOverlayColor(context.getResources().getColor(R.color.main_background_dark));
            } else {
                params.setOverlayColor(context.getResources().getColor(R.color.card_background_light));
            }
            itemViewHolder.thumbView.getHierarchy().setRoundingParams(params);

            return itemViewHolder;
        }
    }

    /**
     * Holds the views of a normal row. The badge is bound to the thumbnail wrapper, and its colors
     * come from onCreateViewHolder.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public MaterialCardView cardView;
        public SimpleDraweeView thumbView;
        public LinearLayout thumbWrap;
        public TextView titleView;
        public TextView subtitleView;
        public BadgeView badge;

        public ItemViewHolder(View v) {
            super(v);

            cardView = v.findViewById(R.id.card_view);
            titleView = v.findViewById(R.id.home_item_title);
            subtitleView = v.findViewById(R.id.home_item_subtitle);
            thumbView = v.findViewById(R.id.home_item_thumb);
            thumbWrap = v.findViewById(R.id.home_item_thumb_wrap);

            badge = new BadgeBuilder(v.getContext())
                    .setShowShadow(false)
                    .setGravityOffset(0f, 0f, true)
                    .bindTarget(this.thumbWrap);
        }
    }

    /**
     * Spacer rows bind nothing, so this holder only keeps its view.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View v) {
            super(v);
        }
    }
}
