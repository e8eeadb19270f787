/*
 * Decides when an explore row must be rebound: when its title, badge, selected flag or image URL
 * list changed. The base class decides which rows are the same row.
 */
package app.adapters;

import com.appyet.fragment.ExploreFragment.ExploreItem;

import java.util.List;
import java.util.Objects;

/** Explore rows, compared by the fields ExploreListAdapter shows. */
public class ExploreDiffCallback extends ListDiffCallback<ExploreItem> {

    public ExploreDiffCallback(List<ExploreItem> newItems, List<ExploreItem> oldItems) {
        super(newItems, oldItems);
    }

    @Override
    protected boolean sameShownFields(ExploreItem a, ExploreItem b) {
        // Objects.equals accepts null on either side; imageUrls compare as lists, so a change in
        // order also counts as a change.
        return Objects.equals(a.title, b.title) && Objects.equals(a.badgeText, b.badgeText) && a.selected == b.selected
                && Objects.equals(a.imageUrls, b.imageUrls);
    }
}
