/*
 * Robolectric tests of the screens behind MainActivity's bottom bar. Each test gets a fresh
 * activity, taps an entry through open, lays the screen_list RecyclerView out in a 1080 by 4000
 * box, and reads the rows back as one string of '|'-prefixed texts through shown. Tests then
 * change adapter items, rebind or lay out again, and compare the string again. The media and
 * download files are created under the app's external files folder before their screen is opened,
 * so the screen lists them on first load.
 */
package com.appyet.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.activity.MainActivity;
import com.appyet.view.ClearableEditText;
import com.learn.english.in.nepali.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.ExploreListAdapter;
import app.adapters.FileListAdapter;
import app.adapters.HomeListAdapter;
import app.adapters.HomeListAdapter2;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Points at port 8399, where ForumTestSupport.startServer listens. No server is started in
     * this class, so the tests only check the thumb view's visibility and not a loaded image.
     */
    private static final String THUMBNAIL = "http://127.0.0.1:8399/thumbnail/home.png";
    /**
     * Six groups of one module each, every group row with the type followed by its module's title.
     * The header and search rows add nothing because their texts are empty. Both the Home and
     * Explore screens must produce this string.
     */
    private static final String GROUPED = "|home|Home|forum|Forum|home2|Lessons|explore|Explore|media|Media|file|Downloads";
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Shows the module of the bottom bar's entry and lays out its list. */
    private RecyclerView open(int entry) {
        activity.appContext.bottomBar.getChildAt(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.screen_list);
        list.setItemAnimator(null);
        return layout(list);
    }

    /** Tall enough for every row. */
    private static RecyclerView layout(RecyclerView list) {
        list.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    /** The non-empty texts of the rows, in row order. */
    private static String shown(RecyclerView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts(list.findViewHolderForAdapterPosition(i).itemView, out);
        }
        return out.toString();
    }

    /**
     * Walks depth first, taking a parent's text before its children's. Empty TextViews are
     * skipped, but unlike printTexts in AppStartTest, hidden views still count.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            out.append('|').append(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void homeGroupsModulesByTypeAndSearchNarrowsThem() {
        RecyclerView list = open(0);
        HomeFragment home = (HomeFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        List<HomeFragment.HomeItem> rows = home.adapter.items;
        assertEquals(GROUPED, shown(list));
        // header, search, group, item
        for (int i = 0; i < 4; i++) {
            assertEquals(new int[] {0, 3, 2, 1}[i], list.getAdapter().getItemViewType(i));
        }
        // Row 3 is the Home item of the screen being shown and is selected; row 5, the Forum item
        // after its group row, is not.
        assertTrue(rows.get(3).selected);
        assertFalse(rows.get(5).selected);

        ClearableEditText search = (ClearableEditText) list.findViewHolderForAdapterPosition(1).itemView;
        // The query is matched case-insensitively. "LESS" leaves only Lessons, and group rows
        // without a matching item drop out. The first text in the result is the search field's
        // own.
        search.setText("LESS");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("|LESS|Lessons", shown(layout(list)));
        // An ACTION_UP one pixel inside the field's right edge clears the query, and the full
        // grouped list comes back.
        search.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth() - 1, 1, 0));
        assertEquals(GROUPED, shown(layout(list)));
        // Filtering and clearing change the adapter's list in place rather than swapping in a new
        // one, so the rows reference taken at the start stays valid.
        assertSame(rows, home.adapter.items);
    }

    @Test
    public void homeRowShowsItsSubtitleAndARecycledRowNoEarlierThumbnail() {
        RecyclerView list = open(0);
        HomeListAdapter adapter = (HomeListAdapter) list.getAdapter();
        // The item's fields are set directly and only row 3 is notified; the layout call below
        // rebinds it.
        adapter.items.get(3).subtitle = "Start here";
        adapter.items.get(3).thumbnails = Collections.singletonList(THUMBNAIL);
        adapter.notifyItemChanged(3);
        HomeListAdapter.ItemViewHolder row = (HomeListAdapter.ItemViewHolder) layout(list).findViewHolderForAdapterPosition(3);
        assertEquals(View.VISIBLE, row.subtitle.getVisibility());
        assertEquals(View.VISIBLE, row.thumb.getVisibility());
        // Binding the same holder to row 5, which has no thumbnails, must hide the thumb again, so
        // a recycled holder never shows an earlier row's image.
        adapter.onBindViewHolder(row, 5);
        assertEquals(View.GONE, row.thumb.getVisibility());
    }

    @Test
    public void home2ShowsModulesBetweenBlankRows() {
        RecyclerView list = open(2);
        HomeListAdapter2 adapter = (HomeListAdapter2) list.getAdapter();
        List<HomeFragment2.HomeItem> rows = adapter.items;
        // There are eight rows: a blank row at each end around the six modules. Row 3, the third
        // module, carries id 3, and blank rows add no text.
        assertTrue(rows.get(0).isBlank && rows.get(7).isBlank && rows.size() == 8);
        assertEquals(3L, (long) rows.get(3).id);
        assertEquals("|Home|Forum|Lessons|Explore|Media|Downloads", shown(list));

        List<HomeFragment2.HomeItem> fewer = new ArrayList<>(rows);
        // Index 2 is Forum because index 0 is the leading blank row. replaceItems fills the
        // adapter's existing list rather than adopting fewer, which assertSame checks.
        fewer.remove(2);
        adapter.replaceItems(fewer);
        assertEquals("|Home|Lessons|Explore|Media|Downloads", shown(layout(list)));
        assertSame(rows, adapter.items);
    }

    @Test
    public void exploreGroupsModulesByType() {
        RecyclerView list = open(3);
        ExploreListAdapter adapter = (ExploreListAdapter) list.getAdapter();
        List<ExploreFragment.ExploreItem> rows = adapter.items;
        assertEquals(GROUPED, shown(list));
        // Row 9, the Explore item, is the selected one because this screen belongs to Explore.
        assertTrue(rows.get(9).selected);
        rows.get(3).imageUrls = Collections.singletonList(THUMBNAIL);
        adapter.notifyItemChanged(3);
        ExploreListAdapter.ItemViewHolder row = (ExploreListAdapter.ItemViewHolder) layout(list).findViewHolderForAdapterPosition(3);
        assertEquals(View.VISIBLE, row.thumbView.getVisibility());
        // Emptying imageUrls must turn the same holder's thumb to GONE. It is the same holder
        // because open removed the item animator.
        rows.get(3).imageUrls = Collections.emptyList();
        adapter.notifyItemChanged(3);
        layout(list);
        assertEquals(View.GONE, row.thumbView.getVisibility());

        // Keeping only the first four rows leaves just the home group row and its item.
        List<ExploreFragment.ExploreItem> fewer = new ArrayList<>(rows.subList(0, 4));
        adapter.replaceItems(fewer);
        assertEquals("|home|Home", shown(layout(list)));
        assertSame(rows, adapter.items);
    }

    @Test
    public void mediaListsAudioAndVideoByFolderWithDurations() throws Exception {
        File media = new File(activity.getExternalFilesDir(null), "media");
        // Expected order: files loose in media come first under a "media" row, then each folder by
        // name with its files sorted by name. notes.txt is left out as non-media, and the Empty
        // folder is left out because it holds no media.
        for (String path : new String[] {"talk.mp3", "Songs/b.mp4", "Songs/a.mp3", "Songs/notes.txt", "Empty/readme.txt"}) {
            File file = new File(media, path);
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        // Durations are given in milliseconds: 65000 ms shows as 1:05, and 3725000 ms (1 h 2 min 5
        // s) as 1:02:05. talk.mp3 has no duration and shows 0:00.
        ShadowMediaMetadataRetriever.addMetadata(new File(media, "Songs/a.mp3").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(new File(media, "Songs/b.mp4").getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");
        assertEquals("|media|talk.mp3|0:00|Songs|a.mp3|1:05|b.mp4|1:02:05", shown(open(4)));
    }

    @Test
    public void downloadsShowNameDateSizeIconAndDeleteFromRowMenu() throws Exception {
        File folder = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // 1024 and 1048576 are the last sizes shown in the smaller unit.
        String[] names = {"a.txt", "b.pdf", "c.mp3"};
        // 1024 shows as "1024 bytes", 1048576 as "1024 KB", and 1572864, which is 1.5 × 1048576,
        // as "1.5 MB".
        long[] sizes = {1024, 1048576, 1572864};
        for (int i = 0; i < 3; i++) {
            try (RandomAccessFile file = new RandomAccessFile(new File(folder, names[i]), "rw")) {
                file.setLength(sizes[i]);
            }
            // All three files get the same modified time, so each row's date text is the same.
            new File(folder, names[i]).setLastModified(1577966400000L);
        }
        RecyclerView list = open(5);
        assertEquals("|a.txt|Jan 2, 2020|1024 bytes|b.pdf|Jan 2, 2020|1024 KB|c.mp3|Jan 2, 2020|1.5 MB", shown(list));
        // The .txt file gets the generic file icon and the .mp3 the audio icon, compared by the
        // resource each drawable was created from.
        assertEquals(R.drawable.ic_insert_drive_file_grey600_24dp, shadowOf(row(list, 0).icon.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_audio, shadowOf(row(list, 2).icon.getDrawable()).getCreatedFromResId());

        // The row's menu button opens a popup list whose first item deletes the file. Idling
        // afterwards lets the removal reach the list before it is read again.
        row(list, 0).menu.performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(folder, "a.txt").exists());
        assertEquals("|b.pdf|Jan 2, 2020|1024 KB|c.mp3|Jan 2, 2020|1.5 MB", shown(layout(list)));
        // The tinted generic icon's row, bound again to the audio file, drops the tint.
        FileListAdapter.FileViewHolder pdf = row(list, 0);
        list.getAdapter().onBindViewHolder(pdf, 1);
        assertNull(pdf.icon.getColorFilter());
    }

    private static FileListAdapter.FileViewHolder row(RecyclerView list, int position) {
        return (FileListAdapter.FileViewHolder) list.findViewHolderForAdapterPosition(position);
    }
}
