package app.adapters;

import androidx.recyclerview.widget.DiffUtil;

import com.appyet.fragment.ExploreFragment.ExploreItem;

import java.util.List;
import java.util.Objects;

/** Explore rows are the same row when equal, and unchanged when the fields ExploreListAdapter shows are equal. */
public class ExploreDiffCallback extends DiffUtil.Callback {
    public List<ExploreItem> newItems;
    public List<ExploreItem> oldItems;

    public ExploreDiffCallback(List<ExploreItem> newItems, List<ExploreItem> oldItems) {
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
        ExploreItem a = oldItems.get(oldPosition);
        ExploreItem b = newItems.get(newPosition);
        return Objects.equals(a.title, b.title) && Objects.equals(a.badgeText, b.badgeText) && a.selected == b.selected
                && Objects.equals(a.imageUrls, b.imageUrls);
    }
}
