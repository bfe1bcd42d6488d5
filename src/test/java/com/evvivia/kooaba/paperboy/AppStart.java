/*
 * AppStart builds a launcher intent for StartActivity and takes that activity to resumed. If the
 * activity is finishing and has started another, it follows that single hand-over, taking the
 * target class from the intent's component or, for an implicit intent, from the package manager's
 * resolution. The resulting screen's title and visible texts go to standard output. The decor view
 * is then measured and laid out at exactly 480x800 pixels and drawn onto a white bitmap that is
 * written as a PNG.
 */
package com.evvivia.kooaba.paperboy;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of starting the app, run by the README's start command (it is not one of the
 * tests): Robolectric creates PaperboyApplication, the launcher activity is taken to resumed, and an
 * activity it hands over to at once is started the same way. The screen's title and visible texts
 * are printed and a screenshot is written to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.evvivia.kooaba.paperboy", StartActivity.class.getName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(StartActivity.class, launch)
                .setup();
        Activity activity = controller.get();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        // Both conditions are needed: a started intent alone, without finishing, means the
        // launcher screen stays the one shown.
        if (activity.isFinishing() && next != null) {
            System.out.println(activity.getClass().getSimpleName() + " hands over to " + next);
            // An explicit intent names its class directly; an implicit one, such as an action-only
            // intent, is resolved through the package manager.
            Class<? extends Activity> nextClass = next.getComponent() != null
                    ? Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class)
                    : Class.forName(activity.getPackageManager().resolveActivity(next, 0).activityInfo.name)
                            .asSubclass(Activity.class);
            activity = Robolectric.buildActivity(nextClass, next).setup().get();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: " + activity.getTitle());
        printTexts(root);

        // A view has no size until it is measured and laid out, so drawing without these steps
        // would produce an empty image.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        // White fill, so transparent parts of the window come out white in the PNG instead of
        // transparent.
        screen.eraseColor(0xFFFFFFFF);
        root.draw(new Canvas(screen));
        new File("target").mkdirs();
        FileOutputStream out = new FileOutputStream("target/start-screen.png");
        screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE is skipped with its
     * whole subtree, so a visible child of a hidden parent is not printed. TextView subclasses
     * such as buttons are printed too, but only when their text is non-empty.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
