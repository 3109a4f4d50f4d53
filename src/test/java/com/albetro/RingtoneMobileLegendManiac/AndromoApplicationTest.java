/*
 * Checks three things: Robolectric creates the manifest's application as AndromoApplication,
 * getAppContext returns that same instance, and configureTracking switches AnalyticsHelper's
 * tracking flag both on and off. The test ends with tracking off so later tests in the process
 * start untracked.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndromoApplicationTest {

    @Test
    public void startsFromTheManifestAndSwitchesTracking() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
        AndromoApplication.configureTracking(true);
        assertTrue(AnalyticsHelper.isTrackingEnabled());
        AndromoApplication.configureTracking(false);
        assertFalse(AnalyticsHelper.isTrackingEnabled());
    }
}
