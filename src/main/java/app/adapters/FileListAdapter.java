/*
 * Shows a list of files in a RecyclerView, one row per File with its name, last-modified date, a
 * readable size and an icon picked from the file's MIME type. Every row is inflated from the
 * layout id given to the constructor. Each row's menu view reports clicks through the single
 * listener, using the row position captured at bind time. The adapter works on the caller's list
 * directly: removeFile deletes from it and tells the view which rows moved. An exception while
 * binding a row is logged, and the row keeps whatever was set before the failure.
 */
package app.adapters;

import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.learn.english.in.nepali.R;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import util.DateFormatter;
import util.ErrorLogger;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import util.DensityUtils;
import util.MimeTypes;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<File> files;
    public ApplicationContext context;
    public int layoutId;
    /**
     * Square resize target of 150 dp, converted to pixels for the current screen density.
     */
    public ResizeOptions imageSize;

    public FileListAdapter(ApplicationContext context, List<File> files, int layoutId) {

        this.context = context;
        this.files = files;
        this.layoutId = layoutId;
        int size = DensityUtils.dpToPx(context, 150.0F);
        this.imageSize = new ResizeOptions(size, size);
    }

    /**
     * Returns null instead of throwing when no list was supplied; an out-of-range position still
     * throws from List.get.
     */
    public File getItem(int position) {
        if (this.files != null) {
            return this.files.get(position);
        } else {
            return null;
        }
    }

    /**
     * Removes the first entry equal to file, and does nothing for a null list, a null file or a
     * file not in the list. The range change after the removal makes the rows that shifted up
     * rebind. This matters because each row's menu click listener holds the position it was bound
     * with; without the rebind, clicking a row below the removed one would report its old
     * position.
     */
    public void removeFile(File file) {
        if (this.files == null) {
            return;
        }
        if (file == null) {
            return;
        }
        int position = files.indexOf(file);
        if (position >= 0) {
            files.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, files.size());
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position, View view);
    }

    /**
     * Receives menu clicks for every row; while it is null, clicks are ignored.
     */
    public OnItemClickListener listener;

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Looks up the row's child views by id once per inflated row, so binding does not search the
     * view tree again; menu is the view that triggers the click listener.
     */
    public static class FileViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView modified;
        public TextView size;
        public SimpleDraweeView icon;
        public ImageView menu;

        public FileViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            modified = view.findViewById(R.id.modified);
            size = view.findViewById(R.id.size);
            icon = view.findViewById(R.id.icon);
            menu = view.findViewById(R.id.context);
        }
    }

    @Override
    public int getItemCount() {
        return files != null ? files.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, int position) {
        FileViewHolder holder = (FileViewHolder) rawHolder;
        try {
            // The listener captures this bind's position, so it stays correct only until the row
            // is rebound after an insertion or removal.
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(position, v);
                    }
                }
            });
            File file = getItem(position);
            // Colors are set on every bind, so a recycled row never keeps colors from the theme
            // read at an earlier bind.
            boolean isDark = context.themeManager.isDarkTheme();
            if (isDark) {
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                holder.modified.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
                holder.size.setTextColor(context.getResources().getColor(R.color.theme_dark_footer));
            } else {
                holder.title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                holder.modified.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
                holder.size.setTextColor(context.getResources().getColor(R.color.theme_light_footer));
            }
            String name = "";
            if (file != null)
                name = file.getName();
            holder.title.setText(name);
            String dateStr = DateFormatter.formatDate(context, new Date(file.lastModified()), null);
            holder.modified.setText(dateStr);
            String sizeStr = "";
            // "#.#" keeps at most one decimal and drops a zero one. For example, 1536 bytes is
            // over 1024 and gives "1.5" with the kilobyte unit, and 2097152 bytes gives "2" with
            // the megabyte unit. Exactly 1024 bytes is not over the limit, so it shows as "1024"
            // with the bytes unit.
            NumberFormat nf = new DecimalFormat("#.#");
            if (file.length() > 1024 * 1024) {
                sizeStr = nf.format((double) file.length() / 1024 / 1024) + " " + context.getResources().getString(R.string.megabyte_short);
            } else if (file.length() > 1024) {
                sizeStr = nf.format((double) file.length() / 1024) + " " + context.getResources().getString(R.string.kilobyte_short);
            } else {
                sizeStr = nf.format(file.length()) + " " + context.getResources().getString(R.string.bytes);
            }
            holder.size.setText(sizeStr);
            // The icon is chosen by substring of the MIME type. Audio gets a fixed icon, image and
            // video files are loaded as their own thumbnail, and any other or unknown type gets
            // the tinted generic icon. The tint of an earlier bind is cleared first.
            holder.icon.clearColorFilter();
            String mimeType = MimeTypes.getMimeType(file.getPath());
            if (mimeType != null) {
                // Matching is by substring, so any type containing "audio", such as "audio/mpeg",
                // gets the audio icon before the image and video checks run.
                if (mimeType.contains("audio")) {
                    holder.icon.setImageResource(R.drawable.ic_audio);
                } else if (mimeType.contains("image") || mimeType.contains("video")) {
                    // The request reads the file Uri directly with local thumbnail previews and
                    // progressive rendering turned off, so the view receives only the final
                    // decoded image.
                    ImageRequest request =
                            ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(file))
                                    .setLocalThumbnailPreviewsEnabled(false)
                                    .setProgressiveRenderingEnabled(false)
                                    .build();
                    PipelineDraweeControllerBuilder builder =
                            Fresco.newDraweeControllerBuilder();
                    // Passing the view's current controller lets Fresco reuse it for a recycled
                    // row instead of building a fresh one.
                    builder.setOldController(holder.icon.getController());
                    builder.setImageRequest(request);
                    // Animated images are not started automatically when they load.
                    builder.setAutoPlayAnimations(false);
                    builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                        @Override
                        public void onFailure(String id, Throwable throwable) {
                        }

                        @Override
                        public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                        }

                        @Override
                        public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                            super.onFinalImageSet(id, imageInfo, animatable);
                        }
                    });
                    holder.icon.setController(builder.build());
                } else {
                    holder.icon.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                    holder.icon.setColorFilter(Color.argb(200, 60, 178, 239));
                }
            } else {
                holder.icon.setImageResource(R.drawable.ic_insert_drive_file_grey600_24dp);
                holder.icon.setColorFilter(Color.argb(200, 60, 178, 239));
            }

        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    /**
     * Every row uses the same layout id from the constructor, whatever the view type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(layoutId, parent, false);
        return new FileViewHolder(v);
    }

}
