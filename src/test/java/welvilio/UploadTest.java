package welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;

import com.welvilio.agent.android.Welvilio;
import com.welvilio.sdk.proto.PBSDKTransfer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import welvilio.com.welvilio.agent.android.NetworkChecker;
import welvilio.stub.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final CollectorServer server;

    public UploadTest() throws Exception {
        server = new CollectorServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void uploadSendsOneRequestAndReturnsTheServersCode() throws Exception {
        BehindLicence.startAgent(server);
        CollectorsTest.showActivity(Activity.class);

        assertEquals(CollectorServer.UPLOAD_OK, Welvilio.upload());
        assertEquals(1, server.uploadRequests.size());
        PBSDKTransfer.UploadData data = server.uploadRequests.get(0).getDatas(0);
        assertEquals(Activity.class.getName(), data.getActivityResults().getActivity().getActivityName());
        assertEquals(server.configRequests.get(0).getDevInfo().getDeviceId() + "-1", data.getStatmainid());
    }

    @Test
    public void withoutNetworkAccessTheRequestWaitsForTheNextCall() throws Exception {
        BehindLicence.startAgent(server);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        CollectorsTest.showActivity(Activity.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Welvilio.upload();
        assertEquals(0, server.uploadRequests.size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(CollectorServer.UPLOAD_OK, Welvilio.upload());
        assertEquals(2, server.uploadRequests.size());
        assertEquals(1, server.requests.size() - server.configRequests.size());
    }

    @Test
    public void poorNetworkStartsTheCheckerWhichSendsOnceThePingAddressAnswers() throws Exception {
        int pingPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            pingPort = probe.getLocalPort();
        }
        server.tcpingUrl = "http://127.0.0.1:" + pingPort + "/";
        BehindLicence.startAgent(server);
        CollectorsTest.showActivity(Activity.class);
        Welvilio.upload();
        NetworkChecker checker = BehindLicence.agent().getNetworkChecker();
        BehindLicence.waitFor(checker::isRunning);
        assertEquals(0, server.uploadRequests.size());

        try (ServerSocket pingAddress = new ServerSocket(pingPort)) {
            // the checker waits a ping interval on the agent's clock, which stands still unless moved
            BehindLicence.waitFor(() -> {
                SystemClock.sleep(100);
                return server.uploadRequests.size() == 1;
            });
            BehindLicence.waitFor(() -> !checker.isRunning());
        }
    }

    @Test
    public void answerWithoutTraceShutsTheAgentDown() throws Exception {
        server.needTrace = false;
        BehindLicence.startAgent(server);
        CollectorsTest.showActivity(Activity.class);
        assertTrue(BehindLicence.agent().isActive());

        Welvilio.upload();
        assertFalse(BehindLicence.agent().isActive());
    }
}
