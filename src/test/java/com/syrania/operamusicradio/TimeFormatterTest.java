/*
 * Checks where TimeFormatter.format switches from minutes:seconds to hours for millisecond values.
 */
package com.syrania.operamusicradio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {
    @Test
    public void addsHoursFromOneHourOn() {
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:00:00", TimeFormatter.format(3600000));
        // 36125000 ms is 10 h 2 min 5 s.
        assertEquals("10:02:05", TimeFormatter.format(36125000));
    }
}
