/*
 * Checks that GlassEventParse calls OnAccuracyChanged only when a sensor's accuracy differs from
 * the last one seen, counting the first report. The repeated 3 is dropped and the change to 2 is
 * passed on.
 */
package com.qualerix.glasssdk2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class GlassEventParseTest {

    /** A raw event holding a sensor report (0x04) of the magnetometer (type 3) with the given accuracy. */
    private static byte[] magnetReport(long timestamp, int accuracy) {
        // Little-endian offsets: RAW_EVENT int at 0, accuracy at 11, timestamp long at 17; all
        // other bytes stay zero.
        ByteBuffer event = ByteBuffer.allocate(41).order(ByteOrder.LITTLE_ENDIAN);
        event.putInt(0, GlassEventParse.RAW_EVENT);
        event.put(8, (byte) 4).put(9, (byte) 3).put(11, (byte) accuracy).putLong(17, timestamp);
        return event.array();
    }

    @Test
    public void magnetometerAccuracyIsReportedWhenItChanges() {
        List<String> accuracies = new ArrayList<>();
        GlassEventParse parse = new GlassEventParse();
        parse.add(new OnGlassEvent() {
            @Override
            public void OnAccuracyChanged(int sensor_type, int accuracy) {
                accuracies.add(sensor_type + " " + accuracy);
            }
        });
        parse.EventParse(magnetReport(1000, 3));
        parse.EventParse(magnetReport(2000, 3));
        parse.EventParse(magnetReport(3000, 2));
        assertEquals(List.of("3 3", "3 2"), accuracies);
    }
}
