/*
 * Exercises AsyncTaskBase, ColorUtil and MultiSwipeRefreshLayout directly, without an activity.
 * The task test turns the main looper by hand until the task reports FINISHED. The refresh test
 * fakes the list's scroll state through a tag.
 */
package helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.widget.ListView;

import com.appyet.view.MultiSwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import util.ColorUtil;

/** The rules under the lists: tasks and their cancel, icon contrast, pull-to-refresh only at the top. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Task records which thread each step ran on. cancelFirst cancels from onPreExecute, before
     * the background step starts.
     */
    private static class Task extends AsyncTaskBase<String, Void, String> {
        final List<String> calls = new ArrayList<>();
        boolean cancelFirst;

        @Override
        public void onPreExecute() {
            if (cancelFirst) {
                cancel(false);
            }
        }

        @Override
        public String doInBackground(String... params) {
            calls.add("background " + (Looper.myLooper() == Looper.getMainLooper()));
            return params[0];
        }

        @Override
        public void onPostExecute(String result) {
            calls.add("post " + result + " " + (Looper.myLooper() == Looper.getMainLooper()));
        }
    }

    @Test
    public void taskRunsInTheBackgroundAndPostsOnTheMainLooperUnlessCancelled() throws Exception {
        Task task = new Task();
        task.execute("a");
        // Each pass idles the main looper so that the post step queued there can run and the
        // status can reach FINISHED.
        while (task.getStatus() != AsyncTaskBase.TaskStatus.FINISHED) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of("background false", "post a true"), task.calls);

        Task cancelled = new Task();
        cancelled.cancelFirst = true;
        cancelled.execute("b");
        // A task cancelled in onPreExecute runs neither doInBackground nor onPostExecute, yet its
        // status still ends at FINISHED.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled.calls.isEmpty());
        assertEquals(AsyncTaskBase.TaskStatus.FINISHED, cancelled.getStatus());
    }

    @Test
    public void menuIconsAreWhiteOnlyOnDarkBars() {
        // A mid blue bar gets white icons; a white bar gets black ones.
        assertEquals(Color.WHITE, ColorUtil.getContrastColor("#1E88E5"));
        assertEquals(Color.BLACK, ColorUtil.getContrastColor("#FFFFFF"));
    }

    @Test
    public void pullToRefreshOnlyWhenTheListIsAtItsTop() {
        MultiSwipeRefreshLayout layout = new MultiSwipeRefreshLayout(RuntimeEnvironment.getApplication(), null);
        // canScrollVertically is driven by the tag: a null tag means the list is at its top.
        ListView list = new ListView(RuntimeEnvironment.getApplication()) {
            @Override
            public boolean canScrollVertically(int direction) {
                return getTag() != null;
            }
        };
        list.setId(1);
        layout.addView(list);
        // Id 1 here is the id given to the list above; with a different id, the layout would not
        // watch this list.
        layout.setSwipeableChildren(1);
        list.setTag(null);
        assertFalse(layout.canChildScrollUp());
        list.setTag("scrolled");
        assertTrue(layout.canChildScrollUp());
    }
}
