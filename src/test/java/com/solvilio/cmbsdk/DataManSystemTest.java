/*
 * Checks how DataManSystem turns a reader's reply status into a completed command or an exception,
 * and how it hands unasked read strings to its listener. Every exchange goes through DmccTestLink,
 * whose scripted reader end answers each command from its replies map. Each test gets a fresh,
 * connected link that is closed afterwards.
 */
package com.solvilio.cmbsdk;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solvilio.cmbsdk.exceptions.IncorrectChecksumException;
import com.solvilio.cmbsdk.exceptions.InvalidCommandException;
import com.solvilio.cmbsdk.exceptions.InvalidParameterException;
import com.solvilio.cmbsdk.exceptions.ParameterRejectedException;
import com.solvilio.cmbsdk.exceptions.SystemOfflineException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DataManSystemTest {

    private DmccTestLink link;

    @Before
    public void connect() throws Exception {
        link = new DmccTestLink();
        link.connect();
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    @Test
    public void statusZeroCompletesTheCommandWithItsPayload() {
        // The reply is status 0 in brackets followed by the payload that the response must carry.
        link.replies.put("GET DEVICE.TYPE", "[0]DataMan 8700");

        DmccResponse response = link.system.sendCommandSync("GET DEVICE.TYPE", null, 5000, false);

        assertEquals(DmccResponseStatus.NO_ERROR, response.getStatus());
        assertEquals("DataMan 8700", response.getPayLoad());
    }

    @Test
    public void errorStatusesRaiseTheirExceptions() {
        Class<?>[] expected = {InvalidCommandException.class, InvalidParameterException.class,
                IncorrectChecksumException.class, ParameterRejectedException.class, SystemOfflineException.class};
        // Statuses 101 to 105 map in order onto the five exception classes; for example, status
        // 103 expects expected[2], IncorrectChecksumException.
        for (int status = 101; status <= 105; status++) {
            String command = "SET X " + status;
            link.replies.put(command, "[" + status + "]");
            try {
                link.system.sendCommandSync(command, null, 5000, false);
                // fail throws an AssertionError, which is not an Exception, so the catch below
                // does not swallow it.
                fail("status " + status + " completed the command");
            } catch (Exception e) {
                assertEquals(expected[status - 101], e.getClass());
            }
        }
    }

    @Test
    public void unaskedReadStringReachesTheListener() throws Exception {
        CountDownLatch arrived = new CountDownLatch(1);
        String[] got = new String[1];
        link.system.setOnReadStringArrivedListener((system, resultId, text) -> {
            got[0] = resultId + ":" + text;
            arrived.countDown();
        });

        // No command is pending here; the frame carries result id 7 and the read string, which the
        // listener must receive as "7:0123456789".
        link.send("||::7[1]0123456789\r\n");

        assertTrue(arrived.await(5, SECONDS));
        assertEquals("7:0123456789", got[0]);
    }
}
