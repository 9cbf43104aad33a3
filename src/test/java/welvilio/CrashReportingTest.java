/*
 * Tests crash reporting. While reporting is on, an uncaught exception on a background thread
 * should land in the harvester's CrashStorage. CrashCollector.buildCrashLog should hand it out
 * once. The crash should then go out with the next config request and be removed from storage.
 * With reporting off, nothing is kept. Each test clears the default uncaught exception handler
 * before it starts.
 */
package welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvilio.agent.android.Welvilio;
import com.welvilio.sdk.proto.PBSDKData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvilio.crash.CrashCollector;
import welvilio.storage.CrashStorage;
import welvilio.stub.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    private final CollectorServer server;

    public CrashReportingTest() throws Exception {
        server = new CollectorServer();
    }

    @Before
    public void newProcess() {
        // Clearing the handler makes each test start as a new process would, with no handler left
        // over from an earlier test.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void crashOnAThread() throws InterruptedException {
        // Throwing on a separate thread sends the exception to the default uncaught handler
        // instead of failing the test. The handler runs on the dying thread, so it has finished by
        // the time join returns.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crasher");
        crashing.start();
        crashing.join();
    }

    @Test
    public void crashIsStoredSentWithTheNextConfigRequestThenDeleted() throws Exception {
        Welvilio.withApplicationToken("test-token").withCrashReportingEnabled(true);
        BehindLicence.startAgent(server);
        crashOnAThread();

        CrashStorage storage = BehindLicence.agent().getHarvester().getCrashStorage();
        assertEquals(1, storage.getAll().size());
        // The second call gives null, so a stored crash is handed out only once, yet it is still
        // counted in storage until it is sent.
        assertNotNull(CrashCollector.buildCrashLog());
        assertNull(CrashCollector.buildCrashLog());

        // startAgent already sent the first config request, so this one is the second and carries
        // the crash.
        BehindLicence.agent().getHarvester().sendConfigRequest();
        assertEquals(2, server.configRequests.size());
        PBSDKData.CrashLog crash = server.configRequests.get(1).getCrashInfos(0);
        assertEquals("crasher", crash.getThreadName());
        // The exception text is Throwable.toString: the class name, a colon and the message.
        assertEquals("java.lang.IllegalStateException: boom", crash.getException());
        // The stack includes the lambda frame inside this test class.
        assertTrue(crash.getStack().contains("CrashReportingTest"));
        assertEquals(0, storage.getAll().size());
    }

    @Test
    public void crashIsNotStoredWithCrashReportingOff() throws Exception {
        Welvilio.withApplicationToken("test-token").withCrashReportingEnabled(false);
        BehindLicence.startAgent(server);
        crashOnAThread();

        assertEquals(0, BehindLicence.agent().getHarvester().getCrashStorage().getAll().size());
        assertNull(CrashCollector.buildCrashLog());
    }
}
