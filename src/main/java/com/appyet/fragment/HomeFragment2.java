/*
 * Builds the module cards for a RecyclerView from the application's module manager, in the order
 * the manager holds them, with a blank item before the first card and another after the last. Each
 * card carries the module's id, its name as the title and its icon URL list, and the finished list
 * goes to HomeListAdapter2.
 */
package com.appyet.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.learn.english.in.nepali.R;

import app.adapters.HomeListAdapter2;

import java.util.ArrayList;
import java.util.List;

/** The app's modules as cards between a blank row at the top and one at the bottom. */
public class HomeFragment2 extends Fragment {
    /**
     * One row of the list; a blank row sets only isBlank, so its id, title and imageUrls stay
     * null.
     */
    public static class HomeItem {
        public Long id;
        public String title;
        public String badgeText;
        public boolean isBlank;
        public List<String> imageUrls;
    }

    public RecyclerView recyclerView;
    public HomeListAdapter2 adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        List<HomeItem> items = new ArrayList<>();
        items.add(blank());
        for (Module module : appContext.moduleManager.modules) {
            HomeItem item = new HomeItem();
            item.id = module.id;
            item.title = module.name;
            // Uses HomeFragment's rule, so a module with no icon URL gets an empty list rather
            // than null.
            item.imageUrls = HomeFragment.iconUrls(module);
            items.add(item);
        }
        items.add(blank());
        recyclerView = (RecyclerView) inflater.inflate(R.layout.screen_list, container, false);
        adapter = new HomeListAdapter2(appContext, items, R.layout.home_list_item, true);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    private static HomeItem blank() {
        HomeItem item = new HomeItem();
        item.isBlank = true;
        return item;
    }
}
