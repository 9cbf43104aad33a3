/*
 * Tests uploads to a local collector server. Covered cases: a single request carrying the shown
 * activity and the statmainid from the config answer; filtering of saved data down to the view's
 * own methods and samples; holding a request while there is no active network and sending it on
 * the next call; starting the NetworkChecker while the ping address is silent and sending once it
 * answers; and shutting the agent down on a needTrace false answer. Activities are shown through
 * CollectorsTest.showActivity, and each test's server is stopped afterwards.
 */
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
import com.welvilio.sdk.proto.PBSDKData;
import com.welvilio.sdk.proto.PBSDKTransfer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.List;
import java.util.stream.Collectors;

import welvilio.com.welvilio.agent.android.NetworkChecker;
import welvilio.com.welvilio.agent.android.harvest.UploadManager;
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
        // Showing an activity gives the upload something to carry; its name is read back from the
        // first UploadData.
        CollectorsTest.showActivity(Activity.class);

        // upload() returns the server's response code, which is 200 when every data item parsed.
        assertEquals(CollectorServer.UPLOAD_OK, Welvilio.upload());
        assertEquals(1, server.uploadRequests.size());
        PBSDKTransfer.UploadData data = server.uploadRequests.get(0).getDatas(0);
        assertEquals(Activity.class.getName(), data.getActivityResults().getActivity().getActivityName());
        // This is the statmainid from the first config answer: the device id followed by "-1".
        assertEquals(server.configRequests.get(0).getDevInfo().getDeviceId() + "-1", data.getStatmainid());
    }

    @Test
    public void uploadDropsMethodsAndSamplesFromOutsideTheView() throws Exception {
        BehindLicence.startAgent(server);
        UploadManager uploader = BehindLicence.agent().getHarvester().getUploader();
        // methods of the former view or on threads not listed go, and so do samples from before the view
        uploader.addSavedData(view(1000, 2000, 90000));
        // with a slow request the same rules hold; here every sample is from before the view
        uploader.addSavedData(view(8000, 9000).addNetResults(PBSDKData.NetResult.newBuilder().setDnsTimeUs(40000).setEndTimeUs(5000)));
        // Both saved views go out in one upload request, as two datas in the order they were
        // added.
        Welvilio.upload();

        assertEquals(1, server.uploadRequests.size());
        List<PBSDKTransfer.UploadData> datas = server.uploadRequests.get(0).getDatasList();
        for (PBSDKTransfer.UploadData data : datas) {
            // Of the six methods, Former/a and Former/b start at 1000 and 2000, before the view's
            // 10000. Unlisted/a and Unlisted/b run on tids 98 and 99, which are not in the thread
            // list. That leaves View/onCreate and View/draw in their original order.
            assertEquals(List.of("View/onCreate", "View/draw"), data.getInteract().getMethodInfosList().stream().map(PBSDKData.MethodInfo::getName).collect(Collectors.toList()));
        }
        // The sample at 90000 lies inside the view's 10000 to 100000 us; those at 1000 and 2000
        // come before it.
        assertEquals(90000, datas.get(0).getInteract().getMemoryCpuInfo(0).getStartTimeUs());
        assertEquals(1, datas.get(0).getInteract().getMemoryCpuInfoCount());
        // The second view's samples start at 8000 and 9000, both before the view starts at 10000,
        // so none are kept.
        assertEquals(0, datas.get(1).getInteract().getMemoryCpuInfoCount());
    }

    /**
     * A view from 10000 us with slow methods: two from the former view and two on threads not
     * listed, between the view's own; and samples starting at the given times.
     */
    private static PBSDKTransfer.UploadData.Builder view(long... sampleStarts) {
        // Only tid 1 is listed, so methods on tids 98 and 99 count as being on unlisted threads.
        PBSDKData.InteractResult.Builder interact = PBSDKData.InteractResult.newBuilder().addThreads(PBSDKData.ThreadInfo.newBuilder().setTid(1));
        String[] names = {"View/onCreate", "Former/a", "Former/b", "Unlisted/a", "Unlisted/b", "View/draw"};
        // Each method runs 40000 us. For example, Former/a runs from 1000 to 41000 and overlaps
        // the view, yet is still dropped because it starts before the view.
        long[] starts = {10000, 1000, 2000, 11000, 12000, 13000};
        int[] tids = {1, 1, 1, 98, 99, 1};
        for (int i = 0; i < names.length; i++) {
            interact.addMethodInfos(PBSDKData.MethodInfo.newBuilder().setName(names[i]).setStartTimeUs(starts[i]).setEndTimeUs(starts[i] + 40000).setTid(tids[i]));
        }
        for (long start : sampleStarts) {
            interact.addMemoryCpuInfo(PBSDKData.MemoryCpuInfo.newBuilder().setStartTimeUs(start));
        }
        return PBSDKTransfer.UploadData.newBuilder().setInteract(interact)
                .setActivityResults(PBSDKData.ActivityResult.newBuilder().setActivity(PBSDKData.ActivityInfo.newBuilder().setActivityName("View").setStartTimeUs(10000).setEndTimeUs(100000)))
                .addActionActivityResult(PBSDKData.ActionActivityResult.newBuilder());
    }

    @Test
    public void withoutNetworkAccessTheRequestWaitsForTheNextCall() throws Exception {
        BehindLicence.startAgent(server);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved before it is cleared so it can be restored later.
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        CollectorsTest.showActivity(Activity.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Welvilio.upload();
        // With no active network the request is held back, so the server has no upload yet.
        assertEquals(0, server.uploadRequests.size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertEquals(CollectorServer.UPLOAD_OK, Welvilio.upload());
        // Once the network is back, one call sends both the held request and the new one.
        assertEquals(2, server.uploadRequests.size());
        // requests counts every SDKRequest, config and upload alike, so this difference is the
        // number of upload HTTP calls. It is one, meaning the two UploadDataRequests shared a
        // single call.
        assertEquals(1, server.requests.size() - server.configRequests.size());
    }

    @Test
    public void poorNetworkStartsTheCheckerWhichSendsOnceThePingAddressAnswers() throws Exception {
        int pingPort;
        // Binding to port 0 and closing again yields a free port with nothing listening, so the
        // ping address is silent at first.
        try (ServerSocket probe = new ServerSocket(0)) {
            pingPort = probe.getLocalPort();
        }
        server.tcpingUrl = "http://127.0.0.1:" + pingPort + "/";
        BehindLicence.startAgent(server);
        CollectorsTest.showActivity(Activity.class);
        Welvilio.upload();
        NetworkChecker checker = BehindLicence.agent().getNetworkChecker();
        // The silent ping address should make upload start the checker instead of sending.
        BehindLicence.waitFor(checker::isRunning);
        assertEquals(0, server.uploadRequests.size());

        // Binding the port makes the ping address answer from here on.
        try (ServerSocket pingAddress = new ServerSocket(pingPort)) {
            // the checker waits a ping interval on the agent's clock, which stands still unless moved
            BehindLicence.waitFor(() -> {
                // Each poll moves the clock on by 100 ms until the checker's interval has passed
                // and it sends.
                SystemClock.sleep(100);
                return server.uploadRequests.size() == 1;
            });
            BehindLicence.waitFor(() -> !checker.isRunning());
        }
    }

    @Test
    public void answerWithoutTraceShutsTheAgentDown() throws Exception {
        // The config answer also carries needTrace false, yet the agent is still active after
        // start; only the upload answer shuts it down.
        server.needTrace = false;
        BehindLicence.startAgent(server);
        CollectorsTest.showActivity(Activity.class);
        assertTrue(BehindLicence.agent().isActive());

        Welvilio.upload();
        assertFalse(BehindLicence.agent().isActive());
    }
}
