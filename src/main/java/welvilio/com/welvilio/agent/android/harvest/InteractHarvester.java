/*
 * Builds the interaction part of an upload from the trace manager's method records and the
 * sampler's CPU and memory readings. Each record that started at or after the agent start becomes
 * a MethodInfo, with times in microseconds relative to that start. The code also collects one
 * ThreadInfo for each distinct thread name, tid and type. It then copies these entries and the
 * drained samples into a new InteractResult. The static buffers are cleared after each build; the
 * method records themselves are not removed here.
 */
package welvilio.com.welvilio.agent.android.harvest;

import welvilio.com.welvilio.agent.android.TraceManager;

import com.welvilio.agent.android.AgentContext;
import com.welvilio.sdk.proto.PBSDKData;

import welvilio.log.Logger;
import welvilio.log.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class InteractHarvester
{
    private Logger log;
    private static InteractHarvester instance = null;
    /**
     * Filled and emptied within one buildInteractResult call; the constructor replaces them.
     */
    private static ArrayList<PBSDKData.MethodInfo.Builder> methodInfos;
    /**
     * Keyed by name_tid_type, so each distinct thread gets one entry, kept in first-seen order.
     */
    private static LinkedHashMap<String, PBSDKData.ThreadInfo.Builder> threadInfos;
    
    private InteractHarvester() {
        this.log = LoggerFactory.getLogger();
        methodInfos = new ArrayList<PBSDKData.MethodInfo.Builder>();
        threadInfos = new LinkedHashMap<String, PBSDKData.ThreadInfo.Builder>();
    }
    
    public static InteractHarvester getInstance() {
        if (InteractHarvester.instance == null) {
            InteractHarvester.instance = new InteractHarvester();
        }
        return InteractHarvester.instance;
    }
    
    public final PBSDKData.InteractResult.Builder buildInteractResult() {
        final LinkedHashMap<String, MethodRecord> methodRecords = TraceManager.getInstance().getMethodRecords();
        if (methodRecords.size() > 0) {
            for (final MethodRecord methodRecord : methodRecords.values()) {
                // Skipping records from before the agent start keeps the relative microsecond
                // times non-negative.
                if (methodRecord.getStartTime() >= AgentContext.getInstance().getStartUptime()) {
                    final PBSDKData.MethodInfo.Builder builder = PBSDKData.MethodInfo.newBuilder();
                    long startTimeUs = toMicros(methodRecord.getStartTime());
                    long endTimeUs = toMicros(methodRecord.getEndTime());
                    // A span that starts and ends in the same millisecond gets 999 us added: a
                    // record at start + 12 ms gives 12000 to 12999 us.
                    if (startTimeUs == endTimeUs) {
                        endTimeUs += 999L;
                    }
                    builder.setStartTimeUs(startTimeUs);
                    builder.setEndTimeUs(endTimeUs);
                    builder.setName(methodRecord.getDisplayName());
                    builder.setTid(methodRecord.getTid());
                    // An empty URL is not set, so the proto field keeps its default.
                    if (methodRecord.getRequestUrl().length() > 0) {
                        builder.setRequestUrl(methodRecord.getRequestUrl());
                    }
                    InteractHarvester.methodInfos.add(builder);
                    final String threadKey = methodRecord.getThreadName() + "_" + methodRecord.getTid() + "_" + methodRecord.getThreadType();
                    if (!InteractHarvester.threadInfos.keySet().contains(threadKey)) {
                        final PBSDKData.ThreadInfo.Builder threadBuilder = PBSDKData.ThreadInfo.newBuilder();
                        // Thread entries carry zero times; only the identity fields are filled.
                        threadBuilder.setStartTimeUs(0);
                        threadBuilder.setEndTimeUs(0);
                        threadBuilder.setName(methodRecord.getThreadName());
                        threadBuilder.setTid(methodRecord.getTid());
                        threadBuilder.setType(methodRecord.getThreadType());
                        InteractHarvester.threadInfos.put(threadKey, threadBuilder);
                    }
                }
            }
        }
        final PBSDKData.InteractResult.Builder newBuilder = PBSDKData.InteractResult.newBuilder();
        this.log.debug("methodInfoList" + InteractHarvester.methodInfos.size());
        this.log.debug("threadInfoList" + InteractHarvester.threadInfos.size());
        // If copying throws, the entries added so far stay in newBuilder and it is still returned.
        try {
            final Iterator<PBSDKData.MethodInfo.Builder> methodIterator = InteractHarvester.methodInfos.iterator();
            while (methodIterator.hasNext()) {
                newBuilder.addMethodInfos(methodIterator.next());
            }
            final Iterator<PBSDKData.ThreadInfo.Builder> threadIterator = InteractHarvester.threadInfos.values().iterator();
            while (threadIterator.hasNext()) {
                newBuilder.addThreads(threadIterator.next());
            }
            // Draining moves these samples into CpuMemSampler's pending list, so the next drain
            // removes them.
            final Iterator<PBSDKData.MemoryCpuInfo.Builder> sampleIterator = CpuMemSampler.drainSamples().iterator();
            while (sampleIterator.hasNext()) {
                newBuilder.addMemoryCpuInfo(sampleIterator.next());
            }
        }
        catch (Exception ex) {
            this.log.error("BRSDK-IR", ex);
        }
        // Cleared whether or not the copy failed, so no entries carry over into the next call.
        InteractHarvester.methodInfos.clear();
        InteractHarvester.threadInfos.clear();
        // Per-entry logging happens only when performance monitoring and debug output are both on.
        if (AgentContext.getInstance().isPerformanceEnabled() && AgentContext.pekingDebug) {
            final Iterator<PBSDKData.MethodInfo.Builder> methodInfoIterator = newBuilder.getMethodInfosBuilderList().iterator();
            while (methodInfoIterator.hasNext()) {
                final PBSDKData.MethodInfo.Builder methodInfo = methodInfoIterator.next();
                this.log.debug("MethodInfo {" + methodInfo.getName() + "_" + methodInfo.getStartTimeUs() + "_" + methodInfo.getEndTimeUs() + "_" + methodInfo.getTid() + "_" + methodInfo.getRequestUrl() + "}");
            }
            final Iterator<PBSDKData.ThreadInfo.Builder> threadInfoIterator = newBuilder.getThreadsBuilderList().iterator();
            while (threadInfoIterator.hasNext()) {
                final PBSDKData.ThreadInfo.Builder threadInfo = threadInfoIterator.next();
                this.log.debug("ThreadInfo {" + threadInfo.getName() + "_" + threadInfo.getTid() + "_" + threadInfo.getType() + "}");
            }
        }
        return newBuilder;
    }
    
    /**
     * For example, with a start uptime of 10000, an uptime of 10250 gives 250000 us.
     */
    private static long toMicros(final long uptimeMillis) {
        return (uptimeMillis - AgentContext.getInstance().getStartUptime()) * 1000L;
    }
}
