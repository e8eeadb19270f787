package app.adapters;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.HomeFragment.HomeItem;

import java.util.List;
import java.util.Objects;

/** Home rows are the same row when equal, and unchanged when the fields HomeListAdapter shows are equal. */
public class ItemDiffCallback extends DiffUtil.Callback {
    public List<HomeItem> newItems;
    public List<HomeItem> oldItems;

    public ItemDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }

    @Override
    public int getNewListSize() {
        return newItems.size();
    }

    @Override
    public boolean areItemsTheSame(int oldPosition, int newPosition) {
        return oldItems.get(oldPosition).equals(newItems.get(newPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        HomeItem a = oldItems.get(oldPosition);
        HomeItem b = newItems.get(newPosition);
        return Objects.equals(a.title, b.title) && Objects.equals(a.subtitle, b.subtitle) && Objects.equals(a.badge, b.badge)
                && a.selected == b.selected && Objects.equals(a.thumbnails, b.thumbnails);
    }
}
