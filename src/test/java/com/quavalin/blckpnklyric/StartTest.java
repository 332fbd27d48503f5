/*
 * Walks the start screen the way a user would. It checks that the launcher intent resolves to
 * Activity000 and that its list shows three titles in order, each click starting the matching
 * screen. It then checks that the Html149751 screen offers Up, and that Up goes back to the
 * launcher with FLAG_ACTIVITY_CLEAR_TOP set and finishes the screen.
 */
package com.quavalin.blckpnklyric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherListsAndOpensTheScreensAndUpReturnsToIt() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        assertEquals(Activity000.class.getName(), launcher);

        Activity000 start = Robolectric.buildActivity(Activity000.class, main).setup().get();
        // The list is expected to be the first child of the content frame.
        ListView list = (ListView) ((ViewGroup) start.findViewById(android.R.id.content)).getChildAt(0);
        String[] screens = {"Html149751", "Audio563072", "Audio563101"};
        String[] titles = {"Lyrics", "Songs", "Podcast"};
        for (int i = 0; i < screens.length; i++) {
            // Position i must hold titles[i] and open screens[i]; for example, position 1 shows
            // Songs and opens Audio563072.
            assertEquals(titles[i], list.getAdapter().getItem(i));
            shadowOf(list).performItemClick(i);
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against exactly the activity it started.
            assertEquals(app.getPackageName() + "." + screens[i],
                    shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        }

        shadowOf(list).performItemClick(0);
        // The screen is built from the very intent the launcher sent, so it sees the same extras a
        // real launch would.
        Html149751 html = Robolectric.buildActivity(Html149751.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertTrue((html.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Clicking android.R.id.home acts as pressing the Up arrow in the action bar.
        shadowOf(html).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(html).getNextStartedActivity();
        assertEquals(launcher, up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(html.isFinishing());
    }
}
