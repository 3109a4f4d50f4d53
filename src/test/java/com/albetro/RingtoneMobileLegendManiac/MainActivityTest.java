/*
 * Opens MainActivity and checks that its list holds six pages and that tapping a row starts that
 * page's activity. It also checks that the about menu item starts the about screen.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsThePagesAndOpensTheTappedOneAndAbout() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.page_list);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.Audio340007_activity_title), list.getAdapter().getItem(3));

        // Position 3 and id 3 pick the fourth row, the Audio340007 entry checked above.
        list.performItemClick(null, 3, 3);
        assertEquals("com.albetro.RingtoneMobileLegendManiac.Audio340007",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menu_about);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
