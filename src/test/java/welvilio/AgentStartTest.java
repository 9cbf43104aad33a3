/*
 * Robolectric tests of agent start-up. Starting through the public builder must stop when no
 * license.dat exists. Initializing the agent core by hand, past that check, must bring up the
 * worker thread and send one config request carrying the app token. A local collector server
 * records the requests and is stopped after each test that created one.
 */
package welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.agent.android.Welvilio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import welvilio.com.welvilio.agent.android.AgentCore;
import welvilio.com.welvilio.agent.android.AgentThread;
import welvilio.stub.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class AgentStartTest {

    private CollectorServer server;

    @After
    public void stopServer() {
        // Only the second test creates a server, so after the first test it is still null.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void startStopsAtTheLicenceCheckWithoutLicenseFile() {
        Application app = RuntimeEnvironment.getApplication();
        Welvilio.withApplicationToken("token").withNougatEnable(true).start(app);

        assertFalse(AgentContext.getInstance().isStarted());
        // The failure shows only as a message under the SDK's own log tag, which ShadowLog
        // captures.
        assertTrue(ShadowLog.getLogsForTag("WelvilioSDK").stream()
                .anyMatch(log -> log.msg.contains("license.dat not exist")));
    }

    @Test
    public void agentComesUpBehindTheLicenceCheck() throws Exception {
        server = new CollectorServer();
        Welvilio.withApplicationToken("token").withConfigUrl(server.configUrl());
        AgentCore.initialize(RuntimeEnvironment.getApplication(), AgentContext.getInstance());
        AgentContext.getInstance().setStarted(true);

        AgentCore agent = (AgentCore) Agent.getImpl();
        assertNotNull(agent);
        // join gives up after 10 seconds even if set-up is still running, and isReady then decides
        // the result.
        agent.getInitThread().join(10000);
        assertTrue(agent.isReady());
        assertTrue(AgentThread.getInstance().isAlive());
        // The worker handler must share AgentThread's looper, so work posted to it runs on that
        // thread.
        assertEquals(AgentThread.getInstance().getLooper(), agent.getWorkerHandler().getLooper());
        assertEquals(1, server.configRequests.size());
        // requests holds every POST in arrival order, so index 0 is the config request sent during
        // start-up.
        assertEquals("token", server.requests.get(0).getHeader().getAppid());
    }
}
