/*
 * Checks that ResultCollector joins a read string, an XML result and an image that arrive as
 * separate frames with the same result id into one complex result. The test pushes the frames
 * through a DmccTestLink. The listener files each simple result of the joined result by its type,
 * then opens a latch that the test waits on before it asserts.
 */
package com.solvilio.cmbsdk;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solvilio.cmbsdk.enums.ResultType;
import com.solvilio.cmbsdk.resultcollector.ComplexResult;
import com.solvilio.cmbsdk.resultcollector.ResultCollector;
import com.solvilio.cmbsdk.resultcollector.SimpleResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ResultCollectorTest {

    /**
     * One count, so the test waits for the first complex result only.
     */
    private final CountDownLatch complete = new CountDownLatch(1);
    /**
     * Keyed by type, so a later result of the same type would replace an earlier one; the map is
     * read only after the latch, whose countDown orders these writes before the test's reads.
     */
    private final Map<ResultType, SimpleResult> joined = new EnumMap<>(ResultType.class);
    // the collector holds its listener weakly
    private final ResultCollector.ResultCollectorListener listener = new ResultCollector.ResultCollectorListener() {
        @Override
        public void onComplexResultArrived(ComplexResult complexResult) {
            for (SimpleResult r : complexResult.getSimpleResults()) {
                joined.put(r.getResultId().getType(), r);
            }
            complete.countDown();
        }

        @Override
        public void onSimpleResultDropped(SimpleResult simpleResult) {
        }
    };

    @Test
    public void joinsReadStringXmlAndImageByResultId() throws Exception {
        try (DmccTestLink link = new DmccTestLink()) {
            link.connect();
            ResultCollector collector = new ResultCollector(link.system,
                    EnumSet.of(ResultType.READ_STRING, ResultType.READ_XML, ResultType.IMAGE), Runnable::run);
            collector.setResultCollectorListener(listener);

            // The XML's id attributes match the frame id 12, the id shared by all three frames.
            byte[] xml = "<result id=\"12\" image_id=\"12\" version=\"1\"><general/></result>".getBytes(US_ASCII);
            byte[] image = {'B', 'M', 1, 2, 3};
            link.send("||::12[1]ABC-123\r\n");
            // The length in the header is the ASCII byte count of the payload, so the collector
            // takes exactly the bytes sent next.
            link.send("||::12[3]" + xml.length + "\r\n");
            link.send(xml);
            link.send("||::12[5]" + image.length + "\r\n");
            link.send(image);

            // A five-second bound makes a missing part fail the test rather than hang it.
            assertTrue(complete.await(5, SECONDS));
            assertEquals("ABC-123", joined.get(ResultType.READ_STRING).getDataAsString());
            assertEquals(new String(xml, US_ASCII), joined.get(ResultType.READ_XML).getDataAsString());
            assertArrayEquals(image, joined.get(ResultType.IMAGE).getRawData());
        }
    }
}
