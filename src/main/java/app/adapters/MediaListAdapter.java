/*
 * Feeds a RecyclerView with local media entries. An item type of 0 makes a group header row, and
 * any other type makes a file row with a name, a duration and a thumbnail. getItemViewType passes
 * the item's type straight through, and onCreateViewHolder and onBindViewHolder both test it
 * against 0, so the holder casts match. The thumbnail of each file row tries the file at the
 * item's path first, then the item's thumbnail URL, then a URL from getThumbnailUrl. After a load
 * it calls FileUtils.save when nothing exists at the local file URI.
 */
package app.adapters;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.learn.english.in.nepali.R;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.backends.pipeline.Fresco;
import util.DateFormatter;
import com.facebook.drawee.backends.pipeline.info.ImageOriginListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public final ApplicationContext context;

    public List<MediaStoreItem> items;
    public final int layoutId;

    /**
     * Fixed 200 by 200 pixel resize hint for every thumbnail, with no density scaling.
     */
    public final ResizeOptions imageSize;

    public MediaListAdapter(final ApplicationContext context, List<MediaStoreItem> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;

        int thumbSize = 200;
        imageSize = new ResizeOptions(thumbSize, thumbSize);
    }

    /**
     * Returns null when there is no list. Otherwise it indexes the list directly, so the position
     * must be in range.
     */
    public MediaStoreItem getItem(int position) {
        if (this.items == null) {
            return null;
        }
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        if (this.items == null) {
            return 0;
        }

        return this.items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // The item's own type is the view type. 0 is a group header, and any other value is a file
        // row inflated from layoutId.
        return this.items.get(position).type;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder rawHolder, final int position) {

        // View type 0 is a group header
        if (getItemViewType(position) == 0) {
            final GroupViewHolder holder = (GroupViewHolder) rawHolder;
            holder.groupTitle.setText(this.items.get(position).name);
        } else {
            final FileViewHolder holder = (FileViewHolder) rawHolder;
            MediaStoreItem item = this.items.get(position);

            // A null item hides the name and the duration view instead of showing stale text.
            if (item != null) {
                holder.fileName.setText(item.name);
                holder.fileName.setVisibility(View.VISIBLE);

                holder.durationView.setText(DateFormatter.formatDuration(item.duration));
                holder.durationView.setVisibility(View.VISIBLE);
            } else {
                holder.fileName.setVisibility(View.GONE);
                holder.durationView.setVisibility(View.GONE);
            }

            // The theme color is applied only when the layout has a name view, and the duration
            // view takes the same title color.
            if (holder.fileName != null) {
                if (this.context.themeManager.isDarkTheme()) {
                    holder.fileName.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                    holder.durationView.setTextColor(this.context.getResources().getColor(R.color.theme_dark_title));
                } else {
                    holder.fileName.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                    holder.durationView.setTextColor(this.context.getResources().getColor(R.color.theme_light_title));
                }
            }

            // The request order is the priority order. The local file at item.path comes first,
            // then thumbnailUrl when it is not empty, then the URL built from the item name.
            // Fresco shows the first one that is available.
            List<ImageRequest> requests = new ArrayList<>();
            Uri uri = Uri.fromFile(new File(this.items.get(position).path));
            requests.add(ImageRequestBuilder.newBuilderWithSource(uri)
                    .setResizeOptions(imageSize)
                    .build());

            if (!TextUtils.isEmpty(item.thumbnailUrl)) {
                requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(item.thumbnailUrl))
                        .setResizeOptions(imageSize)
                        .build());
            }

            requests.add(ImageRequestBuilder.newBuilderWithSource(Uri.parse(context.getThumbnailUrl(item.name)))
                    .setResizeOptions(imageSize)
                    .build());

            ImageRequest[] imageRequests = requests.toArray(new ImageRequest[requests.size()]);

            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setFirstAvailableImageRequests(imageRequests, false)
                    .setAutoPlayAnimations(false)
                    .setOldController(holder.thumbView.getController())
                    .setImageOriginListener(new ImageOriginListener() {
                        @Override
                        public void onImageLoaded(String controllerId, int origin, boolean successful, String producerName) {
                            if (!FileUtils.exists(uri)) {
                                FileUtils.save(FileUtils.getPath(uri.toString()), uri.toString());
                            }
                        }
                    })
                    .build();
            holder.thumbView.setController(controller);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Type 0 inflates the header layout and tints its tag bar once with the theme's primary
        // color. Any other type inflates the file row layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.media_local_header, parent, false);
            GroupViewHolder viewHolder = new GroupViewHolder(view);

            View groupTagView = view.findViewById(R.id.group_bar_tag);
            groupTagView.setBackgroundColor(context.themeManager.getPrimaryColor());

            return viewHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutId, parent, false);
            return new FileViewHolder(view);
        }
    }

    /**
     * Holds the views of a file row: the thumbnail, the name and the duration.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView thumbView;
        public TextView fileName;
        public TextView durationView;

        public FileViewHolder(View v) {
            super(v);

            fileName = v.findViewById(R.id.media_file_name);
            thumbView = v.findViewById(R.id.media_file_image);
            durationView = v.findViewById(R.id.media_folder_duration);
        }
    }

    /**
     * Holds the title of a group header, set from the item's name on each bind.
     */
    public static class GroupViewHolder extends RecyclerView.ViewHolder {
        public TextView groupTitle;

        public GroupViewHolder(View v) {
            super(v);

            this.groupTitle = v.findViewById(R.id.group_ba_title);
        }
    }
}
