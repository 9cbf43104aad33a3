package welvilio;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.agent.android.Welvilio;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import welvilio.com.welvilio.agent.android.AgentCore;
import welvilio.stub.CollectorServer;

/**
 * No license.dat ships, so start() stops at the licence check: tests go on behind it as start()
 * does past its checks, against the stand-in collector server.
 */
final class BehindLicence {

    private BehindLicence() {
    }

    static CollectorServer startAgent(CollectorServer server) throws InterruptedException {
        // Set before initialize, which reads these settings.
        Welvilio.withApplicationToken("test-token").withConfigUrl(server.configUrl()).withTCPPing(true, 100);
        AgentCore.initialize(RuntimeEnvironment.getApplication(), AgentContext.getInstance());
        AgentContext.getInstance().setStarted(true);
        // join returns after 10 s even if initialisation is still running. The callers' assertions
        // catch that.
        agent().getInitThread().join(10000);
        // the clock stands still under Robolectric: what follows happens after the agent's start
        SystemClock.sleep(10);
        return server;
    }

    static AgentCore agent() {
        return (AgentCore) Agent.getImpl();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Uses System.currentTimeMillis rather than SystemClock, so the 10 s limit passes in real
        // time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Polls every 20 ms while the agent works on its own threads.
            Thread.sleep(20);
        }
    }
}
