/*
 * Builds the explore screen's flat row list. It starts with a header row and a search row. Then
 * each module type gets a group row followed by its modules, and the module MainActivity currently
 * shows is marked selected. ExploreListAdapter draws each row according to its type.
 */
package com.appyet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.learn.english.in.nepali.R;

import app.adapters.ExploreListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The app's modules grouped by module type, as the home screen shows them. */
public class ExploreFragment extends Fragment {
    public static class ExploreItem {
        /**
         * A module's type, or one of the markers _HEADER, _SEARCH and _GROUP for the fixed rows
         * and the group rows.
         */
        public String type;
        public String title;
        public String badgeText;
        public boolean selected;
        public List<String> imageUrls;
    }

    public RecyclerView recyclerView;
    public ExploreListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        Module shown = ((MainActivity) requireActivity()).currentModule;
        List<ExploreItem> items = new ArrayList<>();
        items.add(item("_HEADER", null));
        items.add(item("_SEARCH", null));
        // Groups keep the order of the map returned by HomeFragment.modulesByType; a group row's
        // title is its type key.
        for (Map.Entry<String, List<Module>> group : HomeFragment.modulesByType(appContext.moduleManager.modules).entrySet()) {
            items.add(item("_GROUP", group.getKey()));
            for (Module module : group.getValue()) {
                ExploreItem item = item(module.type, module.name);
                // Compared by reference: only the very Module object MainActivity holds is marked.
                item.selected = module == shown;
                // Only module rows get image URLs; the marker rows keep null.
                item.imageUrls = HomeFragment.iconUrls(module);
                items.add(item);
            }
        }
        recyclerView = (RecyclerView) inflater.inflate(R.layout.screen_list, container, false);
        adapter = new ExploreListAdapter(appContext, this, items, R.layout.home_list_item);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    private static ExploreItem item(String type, String title) {
        // badgeText and imageUrls stay null and selected stays false unless the caller sets them.
        ExploreItem item = new ExploreItem();
        item.type = type;
        item.title = title;
        return item;
    }
}
