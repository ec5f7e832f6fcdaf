/*
 * Starts the app's launcher activity, gathers the texts of its views, checks that the two expected
 * button labels are among them, then renders the whole window into a PNG. collectTexts walks the
 * view tree depth first and appends each visible, non-empty TextView text in tree order. The
 * render needs measure and layout at a fixed 480 by 800 before draw, because draw paints views at
 * the sizes that layout assigns.
 */
package com.duowan.meow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start: MeowApp from the manifest, then the launcher screen, whose texts are printed
 * and whose picture is written to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends MeowTestBase {

    @Test
    public void startShowsAccountScreen() throws Exception {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // setup runs the activity through create, start and resume; idle then drains tasks posted
        // to the main looper, so views filled in later are present before the texts are read.
        idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<String>();
        collectTexts(root, texts);
        System.out.println("Screen " + activity.getClass().getSimpleName() + ": " + texts);
        assertTrue(texts.contains("注册"));
        assertTrue(texts.contains("登录"));

        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screen.png");
        // The path is relative to the working directory, so the target directory must already
        // exist or FileOutputStream throws FileNotFoundException.
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen picture: " + file.getAbsolutePath());
        assertEquals(AccountActivity.class, activity.getClass());
    }

    private static void collectTexts(View view, List<String> texts) {
        // Visibility is checked only on the TextView itself, so a visible TextView inside a hidden
        // parent group is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are dropped so blank labels do not appear in the printed list.
            if (text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
