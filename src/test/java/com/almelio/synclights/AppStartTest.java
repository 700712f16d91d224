/*
 * Starts MainActivity through DartSide and checks that both method channels answer: an unknown BLE
 * method is not implemented, and getSongs replies.
 */
package com.almelio.synclights;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsAndServesBothChannels() {
        DartSide dart = new DartSide();
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.send(DartSide.BLE, "unknown"));
        assertEquals(404, dart.send(DartSide.SONGS, "getSongs"));
    }
}
