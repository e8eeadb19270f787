/*
 * Decides when a Home 2 row must be rebound: when its blank flag, title, badge or image URLs
 * changed.
 */
package app.adapters;

import com.appyet.fragment.HomeFragment2.HomeItem;

import java.util.List;
import java.util.Objects;

/** Home 2 rows, compared by the fields HomeListAdapter2 shows. */
public class HomeDiffCallback extends ListDiffCallback<HomeItem> {

    public HomeDiffCallback(List<HomeItem> newItems, List<HomeItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    protected boolean sameShownFields(HomeItem a, HomeItem b) {
        // A row that turns from blank to filled rebinds even when its text stays the same.
        return a.isBlank == b.isBlank && Objects.equals(a.title, b.title) && Objects.equals(a.badgeText, b.badgeText)
                && Objects.equals(a.imageUrls, b.imageUrls);
    }
}
