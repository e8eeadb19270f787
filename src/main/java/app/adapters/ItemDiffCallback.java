/*
 * Decides when a home row must be rebound: when its title, subtitle, badge, selected flag or
 * thumbnails changed.
 */
package app.adapters;

import com.appyet.fragment.HomeFragment.HomeItem;

import java.util.List;
import java.util.Objects;

/** Home rows, compared by the fields HomeListAdapter shows. */
public class ItemDiffCallback extends ListDiffCallback<HomeItem> {

    public ItemDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    protected boolean sameShownFields(HomeItem a, HomeItem b) {
        // Null fields compare equal to null; thumbnails compare as lists, so their order matters.
        return Objects.equals(a.title, b.title) && Objects.equals(a.subtitle, b.subtitle) && Objects.equals(a.badge, b.badge)
                && a.selected == b.selected && Objects.equals(a.thumbnails, b.thumbnails);
    }
}
