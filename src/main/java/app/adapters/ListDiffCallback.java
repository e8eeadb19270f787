/*
 * Base DiffUtil callback over an old and a new list: equals decides whether two rows are the same
 * row, and the subclass's sameShownFields decides whether that row needs rebinding.
 */
package app.adapters;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

/** Rows are the same row when equal, and unchanged when the fields their adapter shows are equal. */
public abstract class ListDiffCallback<T> extends DiffUtil.Callback {
    /**
     * Both lists are read on every call, so neither may be null or change while DiffUtil runs.
     */
    public List<T> newItems;
    public List<T> oldItems;

    public ListDiffCallback(List<T> newItems, List<T> oldItems) {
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
        // For an item class that does not override equals, only the same instance matches, so a
        // rebuilt object shows as a removal plus an insertion.
        return oldItems.get(oldPosition).equals(newItems.get(newPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldPosition, int newPosition) {
        // DiffUtil asks this only for pairs that areItemsTheSame already matched.
        return sameShownFields(oldItems.get(oldPosition), newItems.get(newPosition));
    }

    protected abstract boolean sameShownFields(T a, T b);
}
