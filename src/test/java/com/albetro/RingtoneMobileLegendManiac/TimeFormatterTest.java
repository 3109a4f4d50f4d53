/*
 * TimeFormatter.format renders milliseconds as minutes:seconds, dropping partial seconds and
 * letting minutes run past 59.
 */
package com.albetro.RingtoneMobileLegendManiac;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void formatsMillisecondsAsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("75:00", TimeFormatter.format(4500000));
    }
}
