/*
 * Tests the config exchange between the agent and a local collector server. Starting the agent
 * should send one config request carrying the SDK version, the device model and a non-empty device
 * id. The server's answer should then show up in AgentContext, the harvester's ConfigHandler and
 * AgentPreferences. The second test makes the server answer 503. It checks that the request is
 * repeated once with the retry flag set and never again. JUnit creates a new instance for each
 * test method, so each test gets its own server on a fresh port, and the @After method stops it.
 */
package welvilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.agent.android.AgentPreferences;
import com.welvilio.sdk.proto.PBSDKTransfer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import welvilio.com.welvilio.agent.android.harvest.ConfigHandler;
import welvilio.stub.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigExchangeTest {

    private final CollectorServer server;

    public ConfigExchangeTest() throws Exception {
        server = new CollectorServer();
    }

    @After
    public void stopServer() {
        // Stopping releases the port and the server's threads, so a finished test leaves nothing
        // listening.
        server.stop();
    }

    @Test
    public void configRequestReachesServerAndItsAnswerIsApplied() throws Exception {
        // No wait follows, so the checks below expect the config round trip to be finished when
        // startAgent returns.
        BehindLicence.startAgent(server);

        assertEquals(1, server.configRequests.size());
        PBSDKTransfer.ConfigRequest request = server.configRequests.get(0);
        assertEquals(Agent.getAgentVersion(), request.getSdkVersion());
        assertEquals(Build.MODEL, request.getDevInfo().getModel());
        assertFalse(request.getRetry());
        String deviceId = request.getDevInfo().getDeviceId();
        assertFalse(deviceId.isEmpty());
        // The header's device id must match the body's, because the server builds the statmainid
        // from the header.
        assertEquals(deviceId, server.requests.get(0).getHeader().getDeviceId());

        int port = Integer.parseInt(server.baseUrl().replaceAll(".*:(\\d+)/", "$1"));
        assertEquals("127.0.0.1", AgentContext.getUploadHost());
        assertEquals(port, AgentContext.getUploadPort());
        assertEquals("/upload/", AgentContext.getUploadPath());
        ConfigHandler handler = BehindLicence.agent().getHarvester().getConfigHandler();
        assertTrue(handler.isConnected());
        // The server answers with the header's device id, a dash and the number of config requests
        // so far, which is 1 here.
        assertEquals(deviceId + "-1", handler.getStatMainId());
        // The device IP is the remote address the server saw, which is loopback because the agent
        // connects to 127.0.0.1.
        assertEquals("127.0.0.1", handler.getDeviceIp());
        assertTrue(handler.getConMonitorTime() > 0);

        // The saved config address has no scheme, unlike the server's configUrl().
        assertArrayEquals(new String[] {"127.0.0.1:" + port + "/config/"}, AgentPreferences.getStringSetArray("configUrl"));
        assertTrue(AgentContext.getUploadAddresses().contains("127.0.0.1:" + port));
        assertTrue(AgentContext.getTcpingAddresses().contains("127.0.0.1:" + port));
        // The tcping address defaults to the server's baseUrl() and is expected to be stored
        // exactly as sent, scheme included.
        assertArrayEquals(new String[] {server.tcpingUrl}, AgentPreferences.getStringSetArray("tcpingUrl"));

        // below Android 3.0 the addresses are kept joined in one string, and appending keeps the old ones
        AgentPreferences.remove("tcpingUrl");
        AgentPreferences.saveJoinedStrings("tcpingUrl", new String[] {"127.0.0.1:81"});
        AgentPreferences.joinAndSaveStrings("tcpingUrl", new String[] {"127.0.0.1:82"}, true);
        assertArrayEquals(new String[] {"127.0.0.1:81", "127.0.0.1:82"}, AgentPreferences.getStringArray("tcpingUrl"));
    }

    @Test
    public void refusedConfigRequestIsRetriedExactlyOnce() throws Exception {
        // While refusing, the server still records each request but answers every one with 503.
        server.refusing = true;
        BehindLicence.startAgent(server);

        // The retry arrives later, so the test waits for the second request instead of checking
        // straight away.
        BehindLicence.waitFor(() -> server.configRequests.size() == 2);
        assertFalse(server.configRequests.get(0).getRetry());
        assertTrue(server.configRequests.get(1).getRetry());
        // The pause gives a further retry time to arrive; the count must still be two afterwards.
        Thread.sleep(500);
        assertEquals(2, server.configRequests.size());
        assertFalse(BehindLicence.agent().getHarvester().getConfigHandler().isConnected());
    }
}
