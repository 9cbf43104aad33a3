/*
 * Tests uploads tied to the app going to the background. When the last started activity stops,
 * AgentState turns paused and the saved upload datas go out in one request, with the last one
 * marked as quit. While the app is paused, a timer-driven MessageDispatchTask posts nothing. Both
 * tests count the POSTs a local collector server receives and tell uploads apart from config
 * requests.
 */
package welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welvilio.sdk.proto.PBSDKTransfer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import welvilio.com.welvilio.agent.android.harvest.MessageDispatchTask;
import welvilio.com.welvilio.agent.android.harvest.UploadDataBuilder;
import welvilio.com.welvilio.agent.android.harvest.UploadManager;
import welvilio.state.AgentState;
import welvilio.stub.CollectorServer;

/**
 * Each test ends with every activity it started stopped: the app is in the background again.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUploadTest {

    private final CollectorServer server;

    public BackgroundUploadTest() throws Exception {
        server = new CollectorServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Every POST is in requests, so removing the config requests leaves the upload posts; for
     * example, 3 requests with 1 config request gives 2 uploads.
     */
    private int uploadPosts() {
        return server.requests.size() - server.configRequests.size();
    }

    @Test
    public void goingToTheBackgroundSendsSavedDatasWithTheLastMarkedQuit() throws Exception {
        BehindLicence.startAgent(server);
        UploadManager uploader = BehindLicence.agent().getHarvester().getUploader();
        ActivityController<Activity> first = CollectorsTest.showActivity(Activity.class);
        uploader.addSavedData(new UploadDataBuilder().buildUploadData(false, false));
        ActivityController<Activity> second = CollectorsTest.showActivity(Activity.class);
        // The second activity is still started, so stopping the first leaves the app in the
        // foreground.
        first.pause().stop();
        uploader.addSavedData(new UploadDataBuilder().buildUploadData(false, false));
        assertFalse(AgentState.getInstance().isPaused());

        // Stopping the last started activity brings the count to 0, which marks the app paused and
        // starts the background upload.
        second.pause().stop();
        assertTrue(AgentState.getInstance().isPaused());
        BehindLicence.waitFor(() -> server.uploadRequests.size() == 1);
        PBSDKTransfer.UploadDataRequest request = server.uploadRequests.get(0);
        // Both saved datas travel in one request, and only the one saved last carries the quit
        // flag.
        assertEquals(2, request.getDatasCount());
        assertFalse(request.getDatas(0).getActionActivityResult(0).getIsQuit());
        assertTrue(request.getDatas(1).getActionActivityResult(0).getIsQuit());
    }

    @Test
    public void timerUploadIsSkippedWhileTheAppIsInTheBackground() throws Exception {
        BehindLicence.startAgent(server);
        ActivityController<Activity> activity = CollectorsTest.showActivity(Activity.class);
        activity.pause().stop();
        // Going to the background has already posted one upload before the timer task is run.
        BehindLicence.waitFor(() -> uploadPosts() == 1);
        new MessageDispatchTask().run();
        // A fixed wait gives any upload the task might start time to arrive; the count must still
        // be 1.
        Thread.sleep(300);
        assertEquals(1, uploadPosts());

        // Back in the foreground, the same task does post, and the next stop adds a third upload.
        activity.restart().resume();
        new MessageDispatchTask().run();
        BehindLicence.waitFor(() -> uploadPosts() == 2);
        activity.pause().stop();
        BehindLicence.waitFor(() -> uploadPosts() == 3);
    }
}
