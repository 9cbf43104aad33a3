/*
 * Drives the agent end to end in one Robolectric test: it starts the SDK with a token, config URL
 * and app version that point at a CollectorServer, then builds the agent core directly and waits
 * for its init thread. With the lifecycle hooks in place, it creates an activity, traces a 45 ms
 * stretch named as its onCreate, resumes it, records a session and uploads. Last, it prints each
 * config request and upload the server received, with the view times, traced methods, sample count
 * and sessions of each upload.
 */
package com.welvilio.example;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.agent.android.Welvilio;
import com.welvilio.sdk.proto.PBSDKData;
import com.welvilio.sdk.proto.PBSDKTransfer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import welvilio.com.welvilio.agent.android.AgentCore;
import welvilio.com.welvilio.agent.android.TraceManager;
import welvilio.com.welvilio.agent.android.harvest.SessionRecorder;
import welvilio.stub.CollectorServer;

/**
 * An app's part, run under Robolectric against the stand-in collector server (stubs/): it starts
 * the agent from Application.onCreate() as an app writes it, shows an activity, traces a method,
 * records a session and uploads, then prints what the server received.
 */
@RunWith(RobolectricTestRunner.class)
public class WelvilioExample {

    /**
     * Empty activity, so the only lifecycle work done for it is what the agent's registered
     * callbacks do.
     */
    public static class MainActivity extends Activity {
    }

    @Test
    public void run() throws Exception {
        // Made before start() so that its configUrl() exists for the builder and so that it is
        // listening when the init thread sends the first config request.
        CollectorServer server = new CollectorServer();
        Application app = RuntimeEnvironment.getApplication();

        System.out.println("== 1. Application.onCreate(): Welvilio...start(app)");
        Welvilio.withApplicationToken("example-token")
                .withConfigUrl(server.configUrl())
                .withNougatEnable(true)
                .defineAppVersion("2.1")
                .start(app);
        // Prints what start() logged under the SDK's tag, read back through Robolectric's
        // ShadowLog.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("WelvilioSDK")) {
            System.out.println("   SDK log: " + log.msg);
        }
        // Reports the started flag as start() left it, before step 2 sets it by hand.
        System.out.println("   started: " + AgentContext.getInstance().isStarted());

        System.out.println("== 2. behind the licence check, as start() goes on");
        AgentCore.initialize(app, AgentContext.getInstance());
        // The join that follows makes the test wait until init() has registered the lifecycle
        // callbacks and sent the first config request. Without it, the activity below could be
        // created before the hook exists, and no view would be recorded.
        AgentContext.getInstance().setStarted(true);
        ((AgentCore) Agent.getImpl()).getInitThread().join();
        System.out.println("   agent active: " + Agent.getImpl().isActive() + ", uploading to " + AgentContext.getUploadHost()
                + ":" + AgentContext.getUploadPort() + AgentContext.getUploadPath());
        // The sleeps space out the uptimes that ActivityInfo and TraceManager read, so the view
        // and the traced method get distinct, non-zero times.
        SystemClock.sleep(20);
        // create() fires onActivityCreated, which starts a view with the current uptime.
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
        // Opens a record on this thread's call stack; exitMethod below closes the innermost one,
        // giving a traced call about 45 ms long.
        TraceManager.getInstance().enterMethod(MainActivity.class.getName(), "onCreate");
        SystemClock.sleep(45);
        TraceManager.getInstance().exitMethod();
        // resume() fires onActivityResumed, which ends the view begun at create().
        activity.start().resume();
        SessionRecorder.getInstance().recordSession("session-1", "checkout");
        System.out.println("   showed " + MainActivity.class.getSimpleName() + ", traced its onCreate, recorded a session, called Welvilio.upload()");
        // The returned status is only printed at the end of step 3.
        int status = Welvilio.upload();

        System.out.println("== 3. what the stand-in server received");
        for (PBSDKTransfer.ConfigRequest config : server.configRequests) {
            System.out.println("   ConfigRequest: sdk " + config.getSdkVersion() + ", device " + config.getDevInfo().getDeviceId()
                    + " (" + config.getDevInfo().getModel() + ", Android " + config.getDevInfo().getOsVersion() + "), retry " + config.getRetry());
        }
        // One request can carry several UploadData entries, and each is printed with its own
        // activity, methods and sessions.
        for (PBSDKTransfer.UploadDataRequest upload : server.uploadRequests) {
            for (PBSDKTransfer.UploadData data : upload.getDatasList()) {
                // ActivityInfo sends view times in microseconds, counted from the agent's start
                // uptime, so each millisecond of uptime reads as 1000 us.
                PBSDKData.ActivityInfo view = data.getActivityResults().getActivity();
                System.out.println("   UploadData " + data.getStatmainid() + ": activity " + view.getActivityName()
                        + " " + view.getStartTimeUs() + ".." + view.getEndTimeUs() + " us");
                for (PBSDKData.MethodInfo method : data.getInteract().getMethodInfosList()) {
                    System.out.println("     method " + method.getName() + " " + (method.getEndTimeUs() - method.getStartTimeUs()) + " us on tid " + method.getTid());
                }
                System.out.println("     cpu/memory samples: " + data.getInteract().getMemoryCpuInfoCount());
                for (PBSDKData.Session session : data.getSessionsList()) {
                    System.out.println("     session " + session.getSessionId() + " " + session.getSessionName() + " at " + session.getCallTimeUs() + " us");
                }
            }
        }
        System.out.println("   Welvilio.upload() returned " + status);
        // Stopped last, after every request it received has been printed.
        server.stop();
    }
}
