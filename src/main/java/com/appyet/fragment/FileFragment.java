/*
 * Lists the files directly inside the app's external Downloads folder, ordered by
 * MediaFragment.sorted. A row's popup menu deletes its file, and a successful delete also removes
 * the row from the adapter.
 */
package com.appyet.fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.learn.english.in.nepali.R;

import app.adapters.FileListAdapter;

import java.io.File;
import java.util.List;

/** The files of the app's download folder; each row's menu deletes its file. */
public class FileFragment extends Fragment {
    public RecyclerView recyclerView;
    public FileListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        // Where DownloadManager's setDestinationInExternalFilesDir saves; null while storage is unavailable.
        File folder = requireContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Subfolders are skipped. A null folder passes null on to sorted.
        List<File> files = MediaFragment.sorted(folder == null ? null : folder.listFiles(File::isFile));
        recyclerView = (RecyclerView) inflater.inflate(R.layout.screen_list_below_toolbar, container, false);
        adapter = new FileListAdapter(appContext, files, R.layout.file_list_item);
        // The file is looked up by position when the row is clicked, so it matches the row even
        // after earlier rows were removed.
        adapter.setListener((position, view) -> showMenu(adapter.getItem(position), view));
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    private void showMenu(final File file, View anchor) {
        PopupMenu menu = new PopupMenu(requireContext(), anchor);
        menu.inflate(R.menu.file_item_menu);
        // Every entry of the menu deletes; which item was clicked is not checked.
        menu.setOnMenuItemClickListener(item -> {
            // A file that could not be deleted keeps its row.
            if (file.delete()) {
                adapter.removeFile(file);
            }
            // Returning true marks the click as handled.
            return true;
        });
        menu.show();
    }
}
