/*
 * Drives a small AndromoActivity subclass, Page, through Robolectric to check what the base class
 * does with the toolbar: the colour it passes to onToolbarSwatchReady, the title, and the about
 * and up menu items. Page is built the way the audio pages are: its layout is set through the
 * setContentView() hook, then the music-controls stub is inflated after super.onCreate. The test
 * reads panelColor, which the swatch callback records, and inspects the intents the activity
 * shadow records for each menu click.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A page as the audio pages are built: its panel inflated after super.onCreate. */
    public static class Page extends AndromoActivity {
        /**
         * The toolbar colour from the last onToolbarSwatchReady call; it stays 0 if the base class
         * never calls it.
         */
        int panelColor;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            // super.onCreate has to run first, because the ViewStub lookups below need the layout
            // that the setContentView() hook provides.
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio340009_activity_title);
            ((android.view.ViewStub) findViewById(R.id.music_controls)).setLayoutResource(R.layout.music_controls);
            ((android.view.ViewStub) findViewById(R.id.music_controls)).inflate();
        }

        @Override
        protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            panel.setBackgroundColor(toolbarColor);
            // The colour is stored here so the test can compare the exact int without reading the
            // panel's background drawable.
            panelColor = toolbarColor;
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable() {
            return new ParentChecker().isReachable(this, "material");
        }

        @Override
        protected boolean isToolbarEnabled() {
            // The toolbar is enabled so that getSupportActionBar() has a title to compare and the
            // swatch callback has a colour to report.
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Page";
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }
    }

    @Test
    public void toolbarColourReachesThePanelAndUpAndAboutOpenTheirPages() {
        // setup() takes the activity through create, start, resume and visible, so the swatch
        // callback and the options menu exist before the checks below.
        Page page = Robolectric.buildActivity(Page.class).setup().get();
        // The panel must receive this opaque colour (alpha 0xFF) exactly as it was passed to the
        // callback.
        assertEquals(0xFF1565C0, page.panelColor);
        assertEquals(page.getString(R.string.Audio340009_activity_title), page.getSupportActionBar().getTitle());

        // getNextStartedActivity removes the intent it returns, so the up click below is checked
        // against its own intent only.
        shadowOf(page).clickMenuItem(R.id.menu_about);
        assertEquals(AndromoAboutActivity.class.getName(),
                shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        shadowOf(page).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one on top, and
        // the page must also finish itself.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(page.isFinishing());
    }
}
