/*
 * Drives the agent's collectors with Robolectric activities and reads what UploadDataBuilder hands
 * over: activity views and their transitions, traced methods with their threads and CPU and memory
 * samples, sessions and events, net results, and traffic split by network. A build hands the
 * collected items over, so a later build without new input does not repeat them. Before each test
 * the agent is started behind the licence check against a new collector server. SystemClock.sleep
 * moves Robolectric's clock forward, so durations can be checked exactly.
 */
package welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.SystemClock;

import com.welvilio.agent.android.Welvilio;
import com.welvilio.sdk.proto.PBSDKData;
import com.welvilio.sdk.proto.PBSDKTransfer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import welvilio.com.welvilio.agent.android.TraceManager;
import welvilio.com.welvilio.agent.android.harvest.ActionActivityTracker;
import welvilio.com.welvilio.agent.android.harvest.CpuMemSampler;
import welvilio.com.welvilio.agent.android.harvest.SessionRecorder;
import welvilio.com.welvilio.agent.android.harvest.UploadDataBuilder;
import welvilio.net.NetResultCollector;
import welvilio.stub.CollectorServer;

/**
 * Installs the TrafficStats shadow below in place of Robolectric's, so tests can set the app's
 * byte counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CollectorsTest.AppTraffic.class)
public class CollectorsTest {

    public static class FirstActivity extends Activity {
    }

    public static class SecondActivity extends Activity {
    }

    /** The app's TrafficStats bytes, which Robolectric does not count. */
    @Implements(TrafficStats.class)
    public static class AppTraffic {
        /**
         * Returned for both received and sent bytes, so the traffic monitor sees twice this value;
         * for example, 500 gives a total of 1000.
         */
        static long bytes;

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return bytes;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return bytes;
        }
    }

    private CollectorServer server;

    /**
     * Each test gets a new server and an agent that has finished starting.
     */
    @Before
    public void start() throws Exception {
        server = BehindLicence.startAgent(new CollectorServer());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Creates the activity, moves the clock 40 ms forward, then starts and resumes it, so a view
     * measured from creation to resume spans exactly 40 ms.
     */
    static <T extends Activity> ActivityController<T> showActivity(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).create();
        SystemClock.sleep(40);
        return controller.start().resume();
    }

    @Test
    public void activityViewsBecomeActivityAndActionActivityResults() {
        showActivity(FirstActivity.class);
        // With true as the first argument the build carries the activity results read below.
        PBSDKTransfer.UploadData.Builder first = new UploadDataBuilder().buildUploadData(true, false);
        PBSDKData.ActivityInfo activity = first.getActivityResults().getActivity();
        assertEquals(FirstActivity.class.getName(), activity.getActivityName());
        assertTrue(activity.getStartTimeUs() > 0);
        // The 40 ms clock advance in showActivity appears here as 40000 microseconds.
        assertEquals(40000, activity.getEndTimeUs() - activity.getStartTimeUs());
        assertEquals(FirstActivity.class.getName(), first.getActionActivityResult(0).getActionActivity().getActivityName());

        // the view was handed over: without a new one there is nothing to upload
        assertNull(new UploadDataBuilder().buildUploadData(true, false));

        showActivity(SecondActivity.class);
        PBSDKTransfer.UploadData.Builder second = new UploadDataBuilder().buildUploadData(true, false);
        PBSDKData.ActionActivityResult result = second.getActionActivityResult(0);
        assertEquals(SecondActivity.class.getName(), result.getActionActivity().getActivityName());
        // The second view points back to the first as its previous action activity.
        assertEquals(FirstActivity.class.getName(), result.getPreviousActionActivity().getActivityName());

        // three views in one build are each reported once, and none again without a new view
        ActionActivityTracker tracker = ActionActivityTracker.getInstance();
        // The same activity results are recorded twice more, and each record yields its own
        // result.
        tracker.recordActivity(second.getActivityResultsBuilder());
        tracker.recordActivity(second.getActivityResultsBuilder());
        // buildResults(false) returns what was recorded and clears it, which the empty second call
        // shows.
        assertEquals(2, tracker.buildResults(false).size());
        assertTrue(tracker.buildResults(false).isEmpty());
    }

    @Test
    public void tracedMethodsBecomeMethodInfosWithThreadsAndSamples() throws Exception {
        showActivity(FirstActivity.class);
        TraceManager trace = TraceManager.getInstance();
        // Entry and exit pairs are recorded both on this thread and on the loader thread started
        // below.
        trace.enterMethod("com.example.FirstActivity", "onCreate");
        // The clock advance between enter and exit becomes the method's 50000 microsecond
        // duration.
        SystemClock.sleep(50);
        trace.exitMethod();
        Thread loader = new Thread(() -> {
            trace.enterMethod("com.example.Loader", "load");
            trace.exitMethod();
        }, "loader");
        loader.start();
        // join makes sure the loader's method has been recorded before the build reads it.
        loader.join();

        PBSDKData.InteractResult interact = new UploadDataBuilder().buildUploadData(false, false).getInteract();
        List<String> names = interact.getMethodInfosList().stream().map(PBSDKData.MethodInfo::getName).collect(Collectors.toList());
        // A name keeps the class name after its last dot, joined to the method name with a slash,
        // in the order the methods were recorded; "com.example.FirstActivity" and "onCreate" give
        // "FirstActivity/onCreate".
        assertEquals(List.of("FirstActivity/onCreate", "Loader/load"), names);
        PBSDKData.MethodInfo onCreate = interact.getMethodInfos(0);
        assertEquals(50000, onCreate.getEndTimeUs() - onCreate.getStartTimeUs());
        // a method that took no measurable time still lasts 999 us
        assertEquals(999, interact.getMethodInfos(1).getEndTimeUs() - interact.getMethodInfos(1).getStartTimeUs());
        assertEquals(2, interact.getThreadsCount());
        // The thread that traced first is listed first with type 0, and the named loader thread is
        // second with type 1.
        assertEquals(0, interact.getThreads(0).getType());
        assertEquals("loader", interact.getThreads(1).getName());
        assertEquals(1, interact.getThreads(1).getType());
        // The sampler ran while methods were traced, so at least two samples are expected.
        assertTrue(interact.getMemoryCpuInfoCount() >= 2);
        for (PBSDKData.MemoryCpuInfo sample : interact.getMemoryCpuInfoList()) {
            // Memory must lie above 0 and at most 100, and CPU above 0 and below 100.
            assertTrue(sample.getAppMemory() > 0 && sample.getAppMemory() <= 100);
            assertTrue(sample.getAppCpu() > 0 && sample.getAppCpu() < 100);
        }
        // handed over: the next build has none of them
        showActivity(SecondActivity.class);
        assertEquals(0, new UploadDataBuilder().buildUploadData(false, false).getInteract().getMethodInfosCount());
    }

    @Test
    public void samplerIdleAtShutdownSamplesAgainAfterResume() throws Exception {
        showActivity(FirstActivity.class);
        // A method is entered and never exited, so the sampler's idle timer counts from this
        // point.
        TraceManager.getInstance().enterMethod("com.example.FirstActivity", "onCreate");
        // half a second after the last method the sampler goes idle, and its next run waits
        SystemClock.sleep(600);
        // Waits until the sampler says it has stopped, then lets 300 ms of real time pass.
        BehindLicence.waitFor(() -> !CpuMemSampler.getInstance().isRunning());
        Thread.sleep(300);
        // Shutdown and resume happen while the sampler is idle, which is the case this test
        // covers.
        BehindLicence.agent().shutdown();
        BehindLicence.agent().resume();
        // Throws away any samples taken so far, so the wait below sees only samples from after
        // resume.
        CpuMemSampler.drainSamples();

        TraceManager.getInstance().enterMethod("com.example.FirstActivity", "onClick");
        // A newly traced method must start sampling again, or waitFor fails after 10 seconds.
        BehindLicence.waitFor(() -> !CpuMemSampler.drainSamples().isEmpty());
    }

    @Test
    public void sessionsEventsAndNetResultsAreCollected() throws Exception {
        showActivity(FirstActivity.class);
        SessionRecorder.getInstance().recordSession("s-1", "checkout");
        Map<String, Object> kv = new HashMap<>();
        kv.put("items", 3);
        kv.put("coupon", "SPRING");
        kv.put("note", null);
        // The kv map mixes a number, a string and a null value to check how each is serialized.
        SessionRecorder.getInstance().recordEvent("s-1", "pay", kv);
        // An event with an empty session id is expected not to be collected: only the session and
        // the "pay" event show up below.
        SessionRecorder.getInstance().recordEvent("", "dropped", kv);
        NetResultCollector.getInstance().addNetResult(PBSDKData.NetResult.newBuilder().setDnsTimeUs(2000).setEndTimeUs(900));

        PBSDKTransfer.UploadData.Builder data = new UploadDataBuilder().buildUploadData(false, false);
        // The session comes first and its event second, giving 2 entries.
        assertEquals(2, data.getSessionsCount());
        assertEquals("checkout", data.getSessions(0).getSessionName());
        assertEquals("s-1", data.getSessions(1).getSessionId());
        // An event's key-value map is sent as JSON text, and a null value comes back as the string
        // "null".
        JSONObject json = new JSONObject(data.getSessions(1).getKv());
        assertEquals(3, json.getInt("items"));
        assertEquals("SPRING", json.getString("coupon"));
        assertEquals("null", json.getString("note"));
        assertEquals(1, data.getNetResultsCount());
        assertEquals(2000, data.getNetResults(0).getDnsTimeUs());

        // A second build finds the sessions and net results already handed over.
        PBSDKTransfer.UploadData.Builder next = new UploadDataBuilder().buildUploadData(false, false);
        assertEquals(0, next.getSessionsCount());
        assertEquals(0, next.getNetResultsCount());
    }

    @Test
    public void trafficIsCountedToTheActiveNetwork() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // 500 received plus 500 sent makes 1000 new bytes, counted to wifi while wifi is the
        // active network.
        AppTraffic.bytes = 500;
        showActivity(FirstActivity.class);
        Welvilio.upload();

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // The total rises from 1000 to 1600, so 600 new bytes are counted to mobile.
        AppTraffic.bytes = 800;
        Welvilio.upload();

        assertEquals(2, server.uploadRequests.size());
        PBSDKData.TrafficUsage first = server.uploadRequests.get(0).getTrafficUsage();
        assertEquals(1000, first.getWifiUsage());
        assertEquals(0, first.getMobileUsage());
        PBSDKData.TrafficUsage second = server.uploadRequests.get(1).getTrafficUsage();
        // Counts add up over uploads: the second one still reports the 1000 wifi bytes from the
        // first.
        assertEquals(1000, second.getWifiUsage());
        assertEquals(600, second.getMobileUsage());
    }
}
