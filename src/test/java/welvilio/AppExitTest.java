/*
 * Checks when the agent records an exit time. Finishing an earlier activity or recreating the last
 * one does not record it; only finishing and destroying the last created activity does. The stored
 * exitTime then goes out as exMonitorTime in the next config request and is cleared afterwards.
 */
package welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welvilio.agent.android.AgentPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import welvilio.stub.CollectorServer;

@RunWith(RobolectricTestRunner.class)
public class AppExitTest {

    private final CollectorServer server;

    public AppExitTest() throws Exception {
        server = new CollectorServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void finishingTheLastActivityStoresTheExitTimeAndUploadsIt() throws Exception {
        BehindLicence.startAgent(server);
        ActivityController<Activity> first = CollectorsTest.showActivity(Activity.class);
        ActivityController<Activity> last = CollectorsTest.showActivity(Activity.class);
        first.get().finish();
        // Another activity still exists, so destroying this one is not an exit and exitTime stays
        // 0.
        first.pause().stop().destroy();
        assertEquals(0, AgentPreferences.getLong("exitTime"));

        // a configuration change destroys the last activity without finishing it: no exit
        last.recreate();
        // after the config request, the upload of going to the background
        BehindLicence.waitFor(() -> server.requests.size() == 2);
        assertEquals(0, AgentPreferences.getLong("exitTime"));

        // Taken just before finish, so a recorded exit time on the wall clock cannot be earlier
        // than this value.
        long before = System.currentTimeMillis();
        last.get().finish();
        last.pause().stop().destroy();
        long exitTime = AgentPreferences.getLong("exitTime");
        assertTrue(exitTime >= before);
        // the background upload (trigger 2), then the exit upload (trigger 1)
        BehindLicence.waitFor(() -> server.requests.size() == 4);

        // A second config request is sent by hand; it is configRequests index 1, and index 0 is
        // the one sent at start-up.
        BehindLicence.agent().getHarvester().sendConfigRequest();
        assertEquals(exitTime, server.configRequests.get(1).getExMonitorTime());
        // Sending the exit time clears it, so an exit is reported only once.
        assertEquals(0, AgentPreferences.getLong("exitTime"));
    }
}
