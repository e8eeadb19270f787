/*
 * Starts MainActivity through ForumTestSupport.openModule with the bottom bar entry named by the
 * module system property, which defaults to 0. It checks that the bar has one entry per module and
 * that Home comes first. It then lays the whole window out at 1080 by 1920, prints each visible
 * non-empty text depth first, and writes the drawn screen as a PNG.
 */
package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appyet.ForumTestSupport;
import com.appyet.fragment.HomeFragment;
import com.learn.english.in.nepali.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app starts at MainActivity. Also the launcher of the README: -Dmodule=N opens the N-th
 * bottom bar entry; the texts on screen are printed and the screen saved as target/main-activity.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void mainActivityStartsWithAnEntryPerModule() throws Exception {
        int module = Integer.getInteger("module", 0);
        MainActivity activity = ForumTestSupport.openModule(module);
        ViewGroup bottomBar = activity.findViewById(R.id.bottom_bar);
        assertEquals(activity.appContext.moduleManager.modules.size(), bottomBar.getChildCount());
        assertEquals("Home", ((TextView) bottomBar.getChildAt(0)).getText().toString());
        // Only entry 0 is checked for the fragment it shows. Other modules get about 3 s of looper
        // turns through waitFor, so content that loads in the background can arrive before the
        // capture; this stays well under waitFor's 20 s limit.
        if (module == 0) {
            assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof HomeFragment);
        } else {
            long end = System.currentTimeMillis() + 3000;
            ForumTestSupport.waitFor(() -> System.currentTimeMillis() > end);
        }

        // The decor view is measured and laid out by hand at a fixed size because the test has no
        // real display, so every view has a size before draw and printTexts.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree, so texts of hidden
     * panels are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
