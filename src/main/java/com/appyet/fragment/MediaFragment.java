/*
 * Lists the audio and video files found under a "media" folder in app-specific external storage,
 * for display in a RecyclerView. The root folder comes first, then its direct sub-folders in
 * sorted order; each folder holding at least one media file adds a type-0 header item followed by
 * one type-1 item per file, each with its duration read from the file's metadata. Only one level
 * of sub-folders is scanned, and a folder without media adds nothing.
 */
package com.appyet.fragment;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.learn.english.in.nepali.R;

import app.adapters.MediaListAdapter;
import util.MimeTypes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The audio and video files of the app's media folder and its sub-folders, under a header per folder. */
public class MediaFragment extends Fragment {
    public RecyclerView recyclerView;
    public MediaListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext appContext = (ApplicationContext) requireContext().getApplicationContext();
        // App-specific external storage: needs no permission, and media can be copied in over USB.
        File root = new File(requireContext().getExternalFilesDir(null), "media");
        // listFiles returns null when the root does not exist or cannot be read, and sorted turns
        // that into an empty list; the root is then inserted at index 0 so its own files come
        // before those of any sub-folder.
        List<File> folders = sorted(root.listFiles(File::isDirectory));
        folders.add(0, root);
        List<MediaStoreItem> items = new ArrayList<>();
        for (File folder : folders) {
            List<File> files = sorted(folder.listFiles(MediaFragment::isMedia));
            if (files.isEmpty()) {
                continue;
            }
            items.add(item(0, folder));
            for (File file : files) {
                MediaStoreItem item = item(1, file);
                item.duration = duration(file.getPath());
                items.add(item);
            }
        }
        recyclerView = (RecyclerView) inflater.inflate(R.layout.screen_list_below_toolbar, container, false);
        adapter = new MediaListAdapter(appContext, items, R.layout.media_list_item);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    private static boolean isMedia(File file) {
        String type = MimeTypes.getMimeType(file.getPath());
        // A file counts as media only when MimeTypes gives a type beginning "audio/" or "video/";
        // a null type or a directory excludes it.
        return file.isFile() && type != null && (type.startsWith("audio/") || type.startsWith("video/"));
    }

    /** A missing folder lists nothing. */
    static List<File> sorted(File[] files) {
        List<File> list = files == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(files));
        // File's natural order compares path names, so entries sort by name, and whether case
        // matters depends on the platform.
        Collections.sort(list);
        return list;
    }

    private static MediaStoreItem item(int type, File file) {
        MediaStoreItem item = new MediaStoreItem();
        item.type = type;
        item.name = file.getName();
        item.path = file.getPath();
        return item;
    }

    /** Milliseconds; 0 when the file's duration can't be read. */
    private static long duration(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms);
        } catch (RuntimeException ex) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
