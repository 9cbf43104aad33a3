/*
 * Assembles one UploadData proto from the agent's collectors: crash log, monitor time, device
 * info, the current activity and its action results. When enabled, it also adds interaction data
 * and sessions, plus network results. buildUploadData runs under a static lock, so two builds
 * cannot drain the shared collectors at the same time. It returns null when the activity result
 * has no valid time span, and a partly filled builder when a step throws.
 */
package welvilio.com.welvilio.agent.android.harvest;

import android.os.SystemClock;

import welvilio.crash.CrashCollector;
import welvilio.net.NetResultCollector;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.AgentConfig;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.sdk.proto.PBSDKData;
import com.welvilio.sdk.proto.PBSDKTransfer;

import welvilio.log.Logger;
import welvilio.log.LoggerFactory;

import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class UploadDataBuilder
{
    /**
     * Read once from the agent config at construction.
     */
    private boolean sessionsEnabled;
    private ConfigHarvester harvester;
    private AgentConfig agentImpl;
    private static final Logger log;
    private static Lock lock;
    /**
     * Static, so each new builder replaces the collector seen by every instance.
     */
    private static DeviceInfo deviceInfo;
    
    public UploadDataBuilder() {
        this.agentImpl = Agent.getImpl();
        this.harvester = this.agentImpl.getHarvester();
        UploadDataBuilder.deviceInfo = this.harvester.getDeviceInfoCollector();
        this.sessionsEnabled = this.agentImpl.getAgentConfig().isActionEnabled();
    }
    
    /**
     * clearState is passed to both the activity result and the action tracker.
     */
    public final PBSDKTransfer.UploadData.Builder buildUploadData(final boolean clearState, final boolean immediate) {
        UploadDataBuilder.lock.lock();
        if (AgentContext.pekingDebug) {
            UploadDataBuilder.log.debug("****************************************************************************");
            UploadDataBuilder.log.debug("************************** print UploadData infos **************************");
            UploadDataBuilder.log.debug("****************************************************************************");
        }
        final PBSDKTransfer.UploadData.Builder newBuilder = PBSDKTransfer.UploadData.newBuilder();
        // When no agent is available, an empty builder is returned and the agent is fetched again
        // for the next call.
        if (this.agentImpl == null) {
            this.agentImpl = Agent.getImpl();
            return newBuilder;
        }
        try {
            final PBSDKData.CrashLog.Builder crashLog = CrashCollector.buildCrashLog();
            if (crashLog != null) {
                newBuilder.setCrashInfos(crashLog);
            }
            newBuilder.setStatmainid("");
            final long monitorTimeMs = SystemClock.uptimeMillis() - this.harvester.getAgentContext().getStartUptime();
            UploadDataBuilder.log.verbose("monitorTimeMsFromClient 00 : " + monitorTimeMs);
            final long uptimeMs = SystemClock.uptimeMillis() - AgentContext.getInstance().getStartUptime();
            final long elapsedMs = SystemClock.elapsedRealtime() - AgentContext.getInstance().getStartElapsed();
            // elapsed realtime keeps counting in deep sleep while uptime does not; add the gap if it is large
            long adjustedTimeMs;
            // When elapsed time runs more than 10 s ahead of uptime, the gap minus 1 s is added.
            // For example, monitorTimeMs = 5000 with a gap of 15000 gives 5000 + 14000 = 19000.
            if (elapsedMs - uptimeMs > 10000L) {
                adjustedTimeMs = monitorTimeMs + (elapsedMs - uptimeMs - 1000L);
            }
            else {
                adjustedTimeMs = monitorTimeMs;
            }
            UploadDataBuilder.log.verbose("monitorTimeMsFromClient 11 : " + adjustedTimeMs);
            newBuilder.setMonitorTime(adjustedTimeMs);
            if (AgentContext.pekingDebug) {
                UploadDataBuilder.log.debug("statmainid { " + newBuilder.getStatmainid() + " }");
                UploadDataBuilder.log.debug("monitorTime { " + newBuilder.getMonitorTime() + " }");
            }
            newBuilder.setDevInfo(UploadDataBuilder.deviceInfo.getDevInfo());
            final PBSDKData.ActivityResult.Builder activityResult = this.agentImpl.getHarvestData().getActivityResult(clearState);
            final ActionActivityTracker tracker = ActionActivityTracker.getInstance();
            final long startTimeUs = activityResult.getActivityBuilder().getStartTimeUs();
            final long endTimeUs = activityResult.getActivityBuilder().getEndTimeUs();
            // A missing start or end, or an end not after the start, gives null; the finally still
            // releases the lock, and the interaction, session and network collectors are not
            // drained on this call.
            if (endTimeUs == 0L || startTimeUs == 0L || endTimeUs - startTimeUs <= 0L) {
                return null;
            }
            newBuilder.setActivityResults(activityResult);
            tracker.recordActivity(activityResult);
            final Iterator<PBSDKData.ActionActivityResult.Builder> iterator = tracker.buildResults(clearState).iterator();
            while (iterator.hasNext()) {
                newBuilder.addActionActivityResult(iterator.next());
            }
            // Interaction data, and with it the drain of CpuMemSampler's readings, is built only
            // while performance monitoring is on.
            if (AgentContext.getInstance().isPerformanceEnabled()) {
                final InteractHarvester interactHarvester = InteractHarvester.getInstance();
                newBuilder.setInteract(interactHarvester.buildInteractResult());
            }
            // Sessions are drained only while action trace is on, otherwise they stay buffered.
            if (this.sessionsEnabled && this.harvester.getUploader().isActionTrace()) {
                final Iterator<PBSDKData.Session.Builder> sessionIterator = SessionRecorder.getInstance().collectSessions().iterator();
                while (sessionIterator.hasNext()) {
                    newBuilder.addSessions(sessionIterator.next());
                }
            }
            // Network results are collected on every build that gets this far, whatever the flags
            // above.
            final Iterator<PBSDKData.NetResult.Builder> netResultIterator = NetResultCollector.getInstance().collectNetResults().iterator();
            while (netResultIterator.hasNext()) {
                newBuilder.addNetResults(netResultIterator.next());
            }
            return newBuilder;
        }
        catch (Exception e) {
            // On any exception, the builder is returned as filled so far instead of null.
            UploadDataBuilder.log.error("BRSDK-UD", e);
            return newBuilder;
        }
        finally {
            UploadDataBuilder.lock.unlock();
        }
    }
    
    static {
        log = LoggerFactory.getLogger();
        UploadDataBuilder.lock = new ReentrantLock();
    }
}
