package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndromoAboutActivityTest {

    /**
     * The switch is set before setup() so that the page sees the requested tracking state while it
     * is created and shown.
     */
    private AndromoAboutActivity open(boolean tracking) {
        AndromoApplication.configureTracking(tracking);
        return Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
    }

    private static String text(AndromoAboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsVersionDeveloperBuildCopyrightAndNoticeWhileTracking() {
        AndromoAboutActivity about = open(false);
        assertEquals("About Ringtones", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Build 5.0.16/454", text(about, R.id.build_version));
        assertTrue(text(about, R.id.copyright).contains("2018"));
        TextView developer = about.findViewById(R.id.app_developer);
        assertEquals(View.VISIBLE, developer.getVisibility());
        // The developer line is a Spanned; its first StyleSpan must be bold and cover exactly the
        // name, not the whole line.
        Spanned who = (Spanned) developer.getText();
        StyleSpan bold = who.getSpans(0, who.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Sample Studio", who.subSequence(who.getSpanStart(bold), who.getSpanEnd(bold)).toString());
        // With tracking off, the notice is GONE rather than INVISIBLE, so it takes no room in the
        // layout.
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());

        assertEquals(View.VISIBLE, open(true).findViewById(R.id.analytics_notice).getVisibility());
        // Turns the static switch back off so that the true state from the second open does not
        // carry into later tests in the same process.
        AndromoApplication.configureTracking(false);
    }
}
