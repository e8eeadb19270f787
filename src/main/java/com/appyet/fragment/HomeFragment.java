package com.appyet.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.learn.english.in.nepali.R;

import app.adapters.HomeListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The app's modules as cards grouped by module type, under a search field that filters them by name. */
public class HomeFragment extends Fragment {
    public static class HomeItem {
        public String type;
        public String title;
        public String subtitle;
        public String badge;
        public boolean selected;
        public List<String> thumbnails;
    }

    public RecyclerView recyclerView;
    public HomeListAdapter adapter;
    /** Every row; a search shows some of them. */
    public List<HomeItem> allItems;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        Module shown = ((MainActivity) requireActivity()).currentModule;
        allItems = new ArrayList<>();
        allItems.add(item("_HEADER", null));
        allItems.add(item("_SEARCH", null));
        for (Map.Entry<String, List<Module>> group : modulesByType(appContext.moduleManager.modules).entrySet()) {
            allItems.add(item("_GROUP", group.getKey()));
            for (Module module : group.getValue()) {
                HomeItem item = item(module.type, module.name);
                item.selected = module == shown;
                item.thumbnails = iconUrls(module);
                allItems.add(item);
            }
        }
        recyclerView = (RecyclerView) inflater.inflate(R.layout.screen_list, container, false);
        // The adapter refills its list in place on search, so it gets its own copy of allItems.
        adapter = new HomeListAdapter(appContext, this, new ArrayList<>(allItems), R.layout.home_list_item, true,
                appContext.themeManager.isDarkTheme());
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /** Shows the module rows whose title contains the query, ignoring case; null or empty shows every row. */
    public void search(String query) {
        List<HomeItem> found = new ArrayList<>();
        for (HomeItem item : allItems) {
            if (TextUtils.isEmpty(query) || item.type.equals("_HEADER") || item.type.equals("_SEARCH")
                    || !item.type.startsWith("_") && item.title.toLowerCase().contains(query.toLowerCase())) {
                found.add(item);
            }
        }
        adapter.updateItems(found);
    }

    private static HomeItem item(String type, String title) {
        HomeItem item = new HomeItem();
        item.type = type;
        item.title = title;
        return item;
    }

    /** The modules by type, the types in the order their first module comes. */
    static Map<String, List<Module>> modulesByType(List<Module> modules) {
        Map<String, List<Module>> groups = new LinkedHashMap<>();
        for (Module module : modules) {
            if (!groups.containsKey(module.type)) {
                groups.put(module.type, new ArrayList<Module>());
            }
            groups.get(module.type).add(module);
        }
        return groups;
    }

    /** The module's icon URL as a list, empty when it has none. */
    static List<String> iconUrls(Module module) {
        return TextUtils.isEmpty(module.iconUrl) ? new ArrayList<String>() : Collections.singletonList(module.iconUrl);
    }
}
