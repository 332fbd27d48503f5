/*
 * Starts the app as a user would see it on launch, run as a JUnit test. It asks the package
 * manager for the activity matching the launcher intent and runs it through setup to the resumed
 * state. It then prints the text of each visible TextView in depth-first order and draws the decor
 * view into a bitmap. Native graphics mode makes that drawing produce real pixels in the PNG.
 */
package com.quavalin.blckpnklyric;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.List;

/**
 * The start command: launches the app the way Android would (the manifest's MAIN/LAUNCHER
 * activity), prints the texts on screen and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server starts before the activity, so any request made during setup finds it
        // listening.
        stubs.StandInServer.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        // The first match is taken; with no launcher activity the list is empty and get(0) throws.
        String name = found.get(0).activityInfo.name;
        System.out.println("launcher: " + name);
        // setup() runs create, start, resume and makes the window visible, so the decor view is
        // laid out and has a size to draw at.
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                main.setClassName(RuntimeEnvironment.getApplication(), name)).setup().get();
        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        // Bitmap.createBitmap throws if the decor view's width or height is 0.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist, or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/start.png");
    }

    private static void printTexts(View view) {
        // isShown also checks the ancestors, so text inside hidden containers is skipped; a
        // TextView is never a ViewGroup, so recursion stops there.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
