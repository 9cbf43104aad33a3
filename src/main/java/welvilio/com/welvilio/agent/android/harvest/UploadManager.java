/*
 * Collects monitoring data and moves it through three stages before it is sent: saved data
 * builders, pending request builders, and a queue of built requests. uploadByTrigger takes the
 * saved items, or builds one fresh item when none are saved, trims each item with
 * trimInteractData, and wraps the items into one request with traffic usage that goes on the
 * pending list. sendPendingRequests builds the pending requests into the send queue, checks the
 * network, then serializes and sends the queue through the harvester's config sender and hands the
 * reply to UploadResponseHandler. Each list has its own static lock, and readers work on copies
 * taken under that lock.
 */
package welvilio.com.welvilio.agent.android.harvest;

import welvilio.com.welvilio.agent.android.NetworkChecker;
import com.welvilio.agent.android.AgentConfig;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.agent.android.util.NativeTcpPing;
import com.welvilio.sdk.proto.PBSDKData;
import com.welvilio.sdk.proto.PBSDKTransfer;
import welvilio.log.Logger;
import welvilio.log.LoggerFactory;
import welvilio.monitor.UsageMonitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The locks, the usage monitor and the start-time carry-over are static, so every instance shares
 * them, while each instance owns its three lists.
 */
public final class UploadManager {
    /**
     * class logger instance
     */
    private Logger logger = LoggerFactory.getLogger();

    /**
     * agent config instance
     */
    private AgentConfig config;

    /**
     * saved data buffer
     */
    private ArrayList savedDatas;

    /**
     * pending upload requests
     */
    private ArrayList pendingRequests;

    /**
     * requests queued for sending
     */
    private ArrayList sendQueue;

    /**
     * bytes usage monitor instance
     */
    private static UsageMonitor usageMonitor;

    /**
     * lifecycle methods
     */
    private static List lifecycleMethods = Arrays.asList("onCreate", "onCreateView", "onStart", "onResume");

    /**
     * config harvester instance
     */
    private ConfigHarvester harvester;

    /**
     * whether action trace is enabled, default true
     */
    private boolean actionTrace;

    /**
     * the threshold of a slow duration
     */
    private int slowThresholdMs = 30000;

    /**
     * lock for pending requests
     */
    private static Lock pendingLock = new ReentrantLock();

    /**
     * lock for send queue
     */
    private static Lock requestLock = new ReentrantLock();

    /**
     * lock for stored data
     */
    private static Lock savedLock = new ReentrantLock();

    /**
     * Carry-over between trimInteractData calls: when a call moves the action activity start back
     * to the lifecycle mark, it stores the mark here and sets the flag. The next call writes the
     * stored value into the previous action activity's start and then resets both.
     */
    private static long lastStartTimeUs = 0;
    private static boolean startTimeAdjusted = false;

    /**
     * constructor of upload manager
     */
    public UploadManager(AgentConfig config, ConfigHarvester harvester) {
        this.config = config;
        // The lists are raw: savedDatas holds UploadData builders, pendingRequests holds
        // UploadDataRequest builders and sendQueue holds built UploadDataRequest messages.
        savedDatas = new ArrayList();
        pendingRequests = new ArrayList();
        sendQueue = new ArrayList();
        this.harvester = harvester;
        // Creates the shared UsageMonitor on first construction; buildTrafficUsage is static and
        // reads usageMonitor, so an instance must have been constructed before it runs.
        if (UsageMonitor.instance == null) {
            UsageMonitor.instance = new UsageMonitor();
        }
        usageMonitor = UsageMonitor.instance;
        // When action trace is off, uploadDatas strips sessions and action activity results; the
        // flag is also sent on each request.
        actionTrace = true;
    }

    public final void setActionTrace(boolean actionTrace) {
        this.actionTrace = actionTrace;
    }

    public final boolean isActionTrace() {
        return actionTrace;
    }

    /**
     * check if activity lifecycle method in this interact
     * only for debug
     */
    private void checkActivityLifecycle(PBSDKTransfer.UploadData.Builder dataBuilder) {
        // Works on a clone, so the start-time fill-in below changes only the copy that gets
        // logged, never the caller's builder.
        PBSDKTransfer.UploadData.Builder checkData = dataBuilder.clone();

        String activityName = checkData.getActivityResultsBuilder().getActivityBuilder().getActivityName();
        long activityStartTimeUs = checkData.getActivityResultsBuilder().getActivityBuilder().getStartTimeUs();

        // An activity without a start time borrows the start of the first action activity, so the
        // dumped data shows one.
        if (activityStartTimeUs == 0) {
            long actionActivityStartTimeUs = checkData.getActionActivityResultBuilder(0).getActionActivityBuilder().getStartTimeUs();

            checkData.getActivityResultsBuilder().getActivityBuilder().setStartTimeUs(actionActivityStartTimeUs);
        }

        // Keeps the text after the last dot: "com.app.MainActivity" gives "MainActivity", which is
        // compared with the class part of the method names below.
        String[] activityNameArray = activityName.split("\\.");
        String name = activityNameArray[activityNameArray.length - 1];

        List methodInfoBuilderList = checkData.getInteractBuilder().getMethodInfosBuilderList();

        // An interact without method infos ends the check without logging anything.
        if (methodInfoBuilderList == null || methodInfoBuilderList.size() <= 0) {
            // nothing in this upload data
            return;
        }

        ArrayList matchList = new ArrayList();

        for (Object obj : methodInfoBuilderList) {
            PBSDKData.MethodInfo.Builder methodInfoBuilder = (PBSDKData.MethodInfo.Builder) obj;

            // Method names are slash-separated: "MainActivity/onCreate" gives method "onCreate"
            // and class part "MainActivity". Only names whose last segment is in lifecycleMethods
            // add their first segment.
            String[] array = methodInfoBuilder.getName().split("/");
            String methodName = array[array.length - 1];

            if (lifecycleMethods.contains(methodName)) {
                matchList.add(array[0]);
            }
        }

        // Having no lifecycle method at all is reported the same way as a mismatch below: the
        // whole data is dumped at error level and nothing is changed.
        if (matchList.size() == 0) {
            logger.error("-------------------------ERROR-----ERROR-----ERROR----------------------------");
            logger.error(checkData.build().toString());
            logger.error("------------------------------------------------------------------------------");
            return;
        }

        boolean error = false;

        for (Object obj : matchList) {
            String matchName = (String) obj;

            // One lifecycle method from a class other than the activity is enough to report.
            if (!matchName.equals(name)) {
                error = true;
                break;
            }
        }

        if (error) {
            logger.error("-------------------------ERROR-----ERROR-----ERROR----------------------------");
            logger.error(checkData.build().toString());
            logger.error("------------------------------------------------------------------------------");
        }
    }

    /**
     * if method info not in window, remove it
     */
    private synchronized void trimInteractData(PBSDKTransfer.UploadData.Builder dataBuilder) {
        // Applies the carry-over from the previous call: the previous action activity of the first
        // action activity result gets the stored mark as its start, then the carry-over is
        // cleared. The method is synchronized and runs once per data item in upload order, and the
        // hand-over relies on that order.
        if (startTimeAdjusted) {
            if(dataBuilder.getActionActivityResultBuilder(0).getPreviousActionActivityBuilder() != null){
                dataBuilder.getActionActivityResultBuilder(0).getPreviousActionActivityBuilder().setStartTimeUs(lastStartTimeUs);
            }
            lastStartTimeUs = 0;
            startTimeAdjusted = false;
        }

        List netResultsBuilderList = dataBuilder.getNetResultsBuilderList();
        List methodInfoBuilderList = dataBuilder.getInteractBuilder().getMethodInfosBuilderList();
        List threadBuilderList = dataBuilder.getInteractBuilder().getThreadsBuilderList();
        List memoryCpuInfoBuilderList = dataBuilder.getInteractBuilder().getMemoryCpuInfoBuilderList();

        PBSDKData.InteractResult.Builder interactBuilder = dataBuilder.getInteractBuilder();
        PBSDKData.ActivityInfo.Builder activityBuilder = dataBuilder.getActivityResultsBuilder().getActivityBuilder();
        long activityStartTimeUs = activityBuilder.getStartTimeUs();

        long lifecycleStartTimeUs = 0;

        int slow = 0;
        long timeDifference = 0;

        // Start time of the last method whose name contains each lifecycle marker; 0 means none
        // was found. "/onCreate" also matches "/onCreateView".
        long createTimeUs = 0;
        long startTimeUs = 0;
        long resumeTimeUs = 0;
        long lifecycleMarkUs = 0;
        long lastSampleTimeUs = 0;
        // Thread ids listed in the interact; slow methods on other threads are dropped below.
        List satisfiedThreads = new ArrayList();
        if (interactBuilder != null) {
            // Without both method infos and memory/cpu samples there is nothing to trim against,
            // so the whole interact is cleared.
            if (methodInfoBuilderList == null || methodInfoBuilderList.size() <= 0 || memoryCpuInfoBuilderList == null || memoryCpuInfoBuilderList.size() <= 0) {
                dataBuilder.clearInteract();
            } else {
                // Maps each slow method's index, taken after early methods are removed, to its
                // builder. The sorted keys let the removal below run from the highest index down.
                TreeMap slowMethods = new TreeMap();
                for (int i = 0; i < methodInfoBuilderList.size(); i++){
                    PBSDKData.MethodInfo.Builder methodBuilder = (PBSDKData.MethodInfo.Builder) methodInfoBuilderList.get(i);
                    if (methodBuilder.getName().contains("/onCreate")) {
                        createTimeUs = methodBuilder.getStartTimeUs();
                    }
                    if (methodBuilder.getName().contains("/onStart")) {
                        startTimeUs = methodBuilder.getStartTimeUs();
                    }
                    if (methodBuilder.getName().contains("/onResume")) {
                        resumeTimeUs = methodBuilder.getStartTimeUs();
                    }
                }

                // The mark is picked by priority: onCreate if found, else onStart, else onResume.
                // For example, create 0, start 500, resume 800 gives 500; create 200 gives 200; if
                // none is found the mark is 0.
                lifecycleMarkUs = startTimeUs != 0 ? startTimeUs : resumeTimeUs;
                lifecycleMarkUs = createTimeUs != 0 ? createTimeUs : lifecycleMarkUs;

                // latest memory/cpu sample start time
                lastSampleTimeUs = ((PBSDKData.MemoryCpuInfo.Builder) memoryCpuInfoBuilderList.get(0)).getStartTimeUs();
                // Takes the maximum start time, so the samples need not be in order.
                for (int i = 0; i < memoryCpuInfoBuilderList.size(); i++) {
                    PBSDKData.MemoryCpuInfo.Builder memoryCpuInfoBuilder = (PBSDKData.MemoryCpuInfo.Builder) memoryCpuInfoBuilderList.get(i);

                    if (memoryCpuInfoBuilder.getStartTimeUs() > lastSampleTimeUs) {
                        lastSampleTimeUs = memoryCpuInfoBuilder.getStartTimeUs();
                    }
                }

                for (Object builder : threadBuilderList) {
                    PBSDKData.ThreadInfo.Builder threadBuilder = (PBSDKData.ThreadInfo.Builder) builder;

                    satisfiedThreads.add(threadBuilder.getTid());
                }

                // A request counts as slow when its DNS, connect, SSL and response times sum above
                // slowThresholdMs and it ended before the latest sample started. For example,
                // 10000+5000+8000+9000 = 32000 exceeds 30000. One such request selects the branch
                // that keeps every method on a listed thread, slow or not.
                for (Object netResultObj : netResultsBuilderList) {
                    PBSDKData.NetResult.Builder netResultBuilder = (PBSDKData.NetResult.Builder) netResultObj;

                    long totalDuration = netResultBuilder.getDnsTimeUs() +
                            netResultBuilder.getConnectTimeUs() +
                            netResultBuilder.getSsltimeUs() +
                            netResultBuilder.getResponseTimeUs();
                    if (totalDuration > slowThresholdMs) {
                        if (netResultBuilder.getEndTimeUs() < lastSampleTimeUs) {
                            slow = 1;
                            break;
                        }
                    }
                }

                // No slow request: methods that started before the mark are dropped. The interact
                // is kept only if a remaining method is slow, and slow methods on unlisted threads
                // are dropped.
                if (slow == 0) {
                    for (int i = 0; i < methodInfoBuilderList.size(); i++){
                        PBSDKData.MethodInfo.Builder methodBuilder = (PBSDKData.MethodInfo.Builder) methodInfoBuilderList.get(i);

                        // Removing an entry shifts later entries down, so i-- makes the next pass
                        // look at the same index again.
                        if (methodBuilder.getStartTimeUs() < lifecycleMarkUs){
                            dataBuilder.getInteractBuilder().removeMethodInfos(i--);
                            logger.error("remove method started from former view");
                            continue;
                        }

                        timeDifference = methodBuilder.getEndTimeUs() - methodBuilder.getStartTimeUs();
                        // Duration is end minus start. For example, 1000 to 45000 gives 44000,
                        // which is over 30000, so the method is recorded as slow.
                        if (timeDifference > slowThresholdMs){
                            slowMethods.put(i, methodBuilder);
                        }
                    }

                    // With no slow method left after the mark, the interact is cleared.
                    if (slowMethods.size() <= 0){
                        dataBuilder.clearInteract();
                    } else {
                        // Slow methods whose thread is not in the thread list are removed, the last
                        // first so that the indexes of the others still hold.
                        for (Object key : slowMethods.descendingKeySet()){
                            int index = (Integer) key;

                            if (!satisfiedThreads.contains(((PBSDKData.MethodInfo.Builder) slowMethods.get(index)).getTid())){
                                dataBuilder.getInteractBuilder().removeMethodInfos(index);
                            }
                        }

                        // Re-read after the removals; if every method went, the interact is
                        // cleared.
                        methodInfoBuilderList = dataBuilder.getInteractBuilder().getMethodInfosBuilderList();
                        if (methodInfoBuilderList == null || methodInfoBuilderList.size() <= 0) {
                            dataBuilder.clearInteract();
                        } else {
                            // When the mark is earlier than the recorded activity start, the
                            // activity start moves back to it. A mark of 0 also passes this test
                            // and sets the activity start to 0, but the action activity start and
                            // the carry-over change only for a nonzero mark.
                            if (lifecycleMarkUs < activityStartTimeUs) {
                                dataBuilder.getActivityResultsBuilder().getActivityBuilder().setStartTimeUs(lifecycleMarkUs);
                                if (lifecycleMarkUs != 0){
                                    dataBuilder.getActionActivityResultBuilder(0).getActionActivityBuilder().setStartTimeUs(lifecycleMarkUs);
                                    lastStartTimeUs = lifecycleMarkUs;
                                    startTimeAdjusted = true;
                                }
                            }

                            // Samples that began before the activity start, possibly just moved,
                            // are dropped, stepping back with j-- after each removal.
                            lifecycleStartTimeUs = dataBuilder.getActivityResultsBuilder().getActivityBuilder().getStartTimeUs();
                            for (int j = 0; j < memoryCpuInfoBuilderList.size(); j++) {
                                PBSDKData.MemoryCpuInfo.Builder cpuBuilder = (PBSDKData.MemoryCpuInfo.Builder) memoryCpuInfoBuilderList.get(j);

                                if (cpuBuilder.getStartTimeUs() < lifecycleStartTimeUs) {
                                    dataBuilder.getInteractBuilder().removeMemoryCpuInfo(j--);
                                }
                            }

                            int monitorSize = dataBuilder.getInteractBuilder().getMemoryCpuInfoCount();
                            int methodInfoSize = dataBuilder.getInteractBuilder().getMethodInfosCount();

                            // The last sample, if one is left, may not start before the last method
                            // ends. Its start is pushed forward to that end time.
                            long memoryStartTimeUs = monitorSize > 0 ? dataBuilder.getInteractBuilder().getMemoryCpuInfoBuilder(monitorSize - 1).getStartTimeUs() : Long.MAX_VALUE;
                            // The method list is non-empty here, so methodInfoSize - 1 is a valid
                            // index. With no sample left, Long.MAX_VALUE keeps the adjustment from
                            // running.
                            long methodEndTime = dataBuilder.getInteractBuilder().getMethodInfos(methodInfoSize - 1).getEndTimeUs();

                            if (memoryStartTimeUs < methodEndTime) {
                                dataBuilder.getInteractBuilder().getMemoryCpuInfoBuilder(monitorSize - 1).setStartTimeUs(methodEndTime);
                            }
                        }
                    }
                } else {
                    // A slow request exists: methods before the mark are dropped first, then every
                    // method whose thread is not in the thread list. No duration test applies in
                    // this branch.
                    for (int i = 0; i < methodInfoBuilderList.size(); i++){
                        PBSDKData.MethodInfo.Builder methodBuilder = (PBSDKData.MethodInfo.Builder) methodInfoBuilderList.get(i);

                        if (methodBuilder.getStartTimeUs() < lifecycleMarkUs){
                            dataBuilder.getInteractBuilder().removeMethodInfos(i--);
                            logger.error("remove method started from former view");
                        }
                    }

                    // Second pass over the already shortened list, with the same step-back on
                    // removal.
                    for (int i = 0; i < methodInfoBuilderList.size(); i++){
                        PBSDKData.MethodInfo.Builder methodBuilder = (PBSDKData.MethodInfo.Builder) methodInfoBuilderList.get(i);
                        if (!satisfiedThreads.contains(methodBuilder.getTid())){
                            dataBuilder.getInteractBuilder().removeMethodInfos(i--);
                        }
                    }

                    // From here this branch repeats the other branch's start-time move, sample
                    // trimming and last-sample adjustment.
                    methodInfoBuilderList = dataBuilder.getInteractBuilder().getMethodInfosBuilderList();
                    if (methodInfoBuilderList == null || methodInfoBuilderList.size() <= 0) {
                        dataBuilder.clearInteract();
                    } else {
                        if (lifecycleMarkUs < activityStartTimeUs) {
                            dataBuilder.getActivityResultsBuilder().getActivityBuilder().setStartTimeUs(lifecycleMarkUs);

                            if (lifecycleMarkUs != 0){
                                dataBuilder.getActionActivityResultBuilder(0).getActionActivityBuilder().setStartTimeUs(lifecycleMarkUs);
                                lastStartTimeUs = lifecycleMarkUs;
                                startTimeAdjusted = true;
                            }
                        }

                        lifecycleStartTimeUs = dataBuilder.getActivityResultsBuilder().getActivityBuilder().getStartTimeUs();

                        for (int j = 0; j < memoryCpuInfoBuilderList.size(); j++) {
                            PBSDKData.MemoryCpuInfo.Builder cpuBuilder = (PBSDKData.MemoryCpuInfo.Builder) memoryCpuInfoBuilderList.get(j);

                            if (cpuBuilder.getStartTimeUs() < lifecycleStartTimeUs) {
                                dataBuilder.getInteractBuilder().removeMemoryCpuInfo(j--);
                            }
                        }

                        int monitorSize = dataBuilder.getInteractBuilder().getMemoryCpuInfoCount();
                        int methodInfoSize = dataBuilder.getInteractBuilder().getMethodInfosCount();

                        long memoryStartTimeUs = monitorSize > 0 ? dataBuilder.getInteractBuilder().getMemoryCpuInfoBuilder(monitorSize - 1).getStartTimeUs() : Long.MAX_VALUE;
                        long methodEndTime = dataBuilder.getInteractBuilder().getMethodInfos(methodInfoSize - 1).getEndTimeUs();

                        if (memoryStartTimeUs < methodEndTime) {
                            dataBuilder.getInteractBuilder().getMemoryCpuInfoBuilder(monitorSize - 1).setStartTimeUs(methodEndTime);
                        }
                    }
                }
            }
        }
        logger.debug("check UploadData");
        // The check works on a clone and only logs.
        checkActivityLifecycle(dataBuilder);

        // Every data item gets the config's stat main id, whether or not its interact survived
        // trimming.
        ConfigHandler handler = harvester.getConfigHandler();
        dataBuilder.setStatmainid(handler.getStatMainId());
        long newConMonitorTime = handler.getConMonitorTime();

        // Compares decimal digit counts only. If monitorTime and conMonitorTime differ in length,
        // conMonitorTime is added to monitorTime and also stored. For example, 1234 and 1000000 (4
        // and 7 digits) give 1001234, while 1234 and 5678 leave it unchanged.
        String monitorTime = String.valueOf(dataBuilder.getMonitorTime());
        String conMonitorTime = String.valueOf(newConMonitorTime);
        if (monitorTime.length() != conMonitorTime.length()) {
            dataBuilder.setMonitorTime(dataBuilder.getMonitorTime() + newConMonitorTime);
            dataBuilder.setConMonitorTime(newConMonitorTime);
        }
    }

    /**
     * build upload data to upload single request
     */
    private void uploadSingleData(PBSDKTransfer.UploadData.Builder dataBuilder) {
        // Null data or a disabled agent does nothing. Otherwise the item is trimmed, wrapped in
        // its own request and placed on the pending list; sending happens only in
        // sendPendingRequests.
        if (dataBuilder == null) {
            return;
        }
        if (!AgentContext.getInstance().isAgentEnabled()) {
            return;
        }

        PBSDKTransfer.UploadDataRequest.Builder dataRequest = PBSDKTransfer.UploadDataRequest.newBuilder();

        logger.debug("*****************************************uploading single data*****************************************");

        // Unlike uploadDatas, this keeps sessions and action activity results even when action
        // trace is off.
        trimInteractData(dataBuilder);
        dataRequest.addDatas(dataBuilder);
        dataRequest.setIsActionTrace(actionTrace);
        dataRequest.setTrafficUsage(buildTrafficUsage());

        addPendingRequest(dataRequest);
    }

    /**
     * build the traffic usage data
     */
    private static PBSDKData.TrafficUsage.Builder buildTrafficUsage(){
        // Refreshes the shared monitor and copies its wifi and mobile byte counts into a new
        // builder.
        PBSDKData.TrafficUsage.Builder trafficUsage = PBSDKData.TrafficUsage.newBuilder();

        usageMonitor.refresh();
        trafficUsage.setWifiUsage(usageMonitor.wifiBytes);
        trafficUsage.setMobileUsage(usageMonitor.mobileBytes);

        return trafficUsage;
    }

    /**
     * build upload request to upload datas
     */
    public final void uploadDatas(ArrayList datas, boolean statUsage) {
        // When the agent is disabled nothing is queued, yet uploadByTrigger still removes the
        // items from the saved list afterwards.
        if (!AgentContext.getInstance().isAgentEnabled()) {
            return;
        }

        PBSDKTransfer.UploadDataRequest.Builder dataRequest = PBSDKTransfer.UploadDataRequest.newBuilder();

        // dataCount fixes which item, the last one, can receive the quit flag.
        int dataCount = datas.size();
        logger.debug("datas size = " + dataCount);

        for (int i = 0; i < datas.size(); i++) {
            PBSDKTransfer.UploadData.Builder uploadData = (PBSDKTransfer.UploadData.Builder) datas.get(i);

            trimInteractData(uploadData);

            // set quit flag in last upload data
            if (statUsage && i == dataCount - 1) {
                // With statUsage, the first action activity result of the last item is marked as
                // quit; an item without one is left alone.
                List actionActivityBuilderList = uploadData.getActionActivityResultBuilderList();
                if (actionActivityBuilderList != null && actionActivityBuilderList.size() > 0) {
                    PBSDKData.ActionActivityResult.Builder actionActivityBuilder = (PBSDKData.ActionActivityResult.Builder) actionActivityBuilderList.get(0);
                    actionActivityBuilder.setIsQuit(true);
                }
            }

            // With action trace off, sessions and action activity results are removed after the
            // quit flag was set, so the flag goes with them.
            if (!actionTrace) {
                logger.debug("clear sessions and actionActivityResult " + uploadData.getMonitorTime());
                uploadData.clearSessions();
                uploadData.clearActionActivityResult();
            }

            // All items go into this single request, in the order given.
            dataRequest.addDatas(uploadData);
        }

        dataRequest.setIsActionTrace(actionTrace);
        dataRequest.setTrafficUsage(buildTrafficUsage());

        addPendingRequest(dataRequest);
    }

    /**
     * save data
     */
    public final void addSavedData(PBSDKTransfer.UploadData.Builder dataBuilder) {
        // Null data is ignored. The builder itself is stored, so later changes made to it by the
        // caller appear in the upload.
        savedLock.lock();
        try {
            if (dataBuilder != null) {
                savedDatas.add(dataBuilder);
            }
        }
        catch (Exception e) {
            logger.error("BRSDK-UDReq", e);
        } finally {
            savedLock.unlock();
        }
    }

    /**
     * start upload by triggered condition
     */
    public final void uploadByTrigger(int trigger) {
        // Trigger codes 1 to 4 are logged as UPLOAD_EXIT, UPLOAD_BACKGROUND, UPLOAD_TIMER and
        // UPLOAD_IMDTLY; any other value does nothing and leaves saved data in place. An exception
        // is logged and swallowed, and saved data is cleared only after uploadDatas returns.
        try {
            ArrayList datas = new ArrayList();
            // Copies the saved list, because the copied datas are removed from it before sending.
            datas.addAll(getSavedDatas());

            // With saved data, all of it goes into one request. Trigger 1 also queues a fresh item
            // as a separate request, only trigger 2 sets the quit flag, and triggers 3 and 4 send
            // with the network quality check.
            if (datas.size() > 0) {
                logger.debug("****************************uploading saved data****************************");
                switch (trigger) {
                    case 1: {
                        AgentContext.sdkLogger.info("UPLOAD_EXIT");
                        uploadDatas(datas, false);

                        // The fresh item is queued before the saved list is cleared, and both
                        // requests go out in the same send.
                        PBSDKTransfer.UploadData.Builder uploadDataBuilder = new UploadDataBuilder().buildUploadData(true, true);
                        uploadSingleData(uploadDataBuilder);
                        clearSavedDatas(datas);
                        sendPendingRequests(false);
                        break;
                    }
                    case 2: {
                        AgentContext.sdkLogger.info("UPLOAD_BACKGROUND");
                        uploadDatas(datas, true);
                        clearSavedDatas(datas);
                        sendPendingRequests(false);
                        break;
                    }
                    case 3: {
                        AgentContext.sdkLogger.info("UPLOAD_TIMER");
                        uploadDatas(datas, false);
                        clearSavedDatas(datas);
                        sendPendingRequests(true);
                        break;
                    }
                    case 4: {
                        AgentContext.sdkLogger.info("UPLOAD_IMDTLY");
                        uploadDatas(datas, false);
                        clearSavedDatas(datas);
                        sendPendingRequests(true);
                        break;
                    }
                    default:
                        break;
                }
            } else {
                // With nothing saved, one fresh item is built with a flag pair chosen by the
                // trigger: true, true for 1 and 2; false, false for 3; false, true for 4. It is
                // then sent at once.
                logger.debug("****************************uploading single data****************************");
                PBSDKTransfer.UploadData.Builder uploadDataBuilder;

                UploadDataBuilder singleDataBuilder = new UploadDataBuilder();
                switch (trigger) {
                    case 1: {
                        AgentContext.sdkLogger.info("UPLOAD_EXIT");
                        uploadDataBuilder = singleDataBuilder.buildUploadData(true, true);
                        uploadSingleData(uploadDataBuilder);
                        sendPendingRequests(false);
                        break;
                    }
                    case 2: {
                        AgentContext.sdkLogger.info("UPLOAD_BACKGROUND");
                        uploadDataBuilder = singleDataBuilder.buildUploadData(true, true);
                        uploadSingleData(uploadDataBuilder);
                        sendPendingRequests(false);
                        break;
                    }
                    case 3: {
                        AgentContext.sdkLogger.info("UPLOAD_TIMER");
                        uploadDataBuilder = singleDataBuilder.buildUploadData(false, false);
                        uploadSingleData(uploadDataBuilder);
                        sendPendingRequests(true);
                        break;
                    }
                    case 4: {
                        AgentContext.sdkLogger.info("UPLOAD_IMDTLY");
                        uploadDataBuilder = singleDataBuilder.buildUploadData(false, true);
                        uploadSingleData(uploadDataBuilder);
                        sendPendingRequests(true);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            logger.error("BRSDK-UDReq", e);
        }
    }

    /**
     * send pending requests
     */
    public final void sendPendingRequests(boolean isEnableDataDrop) {
        // Each pending builder is built into an immutable request and moved to the send queue.
        // Only the copied builders are removed from the pending list, so one added meanwhile waits
        // for the next call.
        ArrayList uploadRequestList = new ArrayList();
        uploadRequestList.addAll(getPendingRequests());

        if (uploadRequestList.size() > 0) {
            for (Object obj : uploadRequestList) {
                PBSDKTransfer.UploadDataRequest.Builder uploadRequestBuilder = (PBSDKTransfer.UploadDataRequest.Builder) obj;

                addSendData(uploadRequestBuilder.build());
            }
            clearPendingRequests(uploadRequestList);
        }

        // Without network access, the requests stay in the send queue for a later call.
        if (!DeviceState.getInstance().hasNetworkAccess()) {
            logger.warn("No network access or not available, upload next time");
            return;
        }

        ArrayList dataNeedToSendList = getSendQueue();
        logger.debug("dataNeedToSendList size = " + dataNeedToSendList.size());

        NetworkChecker checker = config.getNetworkChecker();

        // With the check on, a poor network (judged by the native TCP ping when enabled, else by
        // DeviceState) returns before sending, leaves the queue intact, and posts message 8 to the
        // worker handler if a checker exists and is not running. A good network posts message 9 if
        // the checker is running.
        if (isEnableDataDrop) {
            // if not good network to uplaod, start checking network timely
            boolean netAvailable;
            if (AgentContext.getInstance().isTcpPingEnabled()) {
                netAvailable = NativeTcpPing.getInstance().isNetAvailable();
            } else {
                netAvailable = DeviceState.getInstance().isNetAvailable();
            }

            if (!netAvailable){
                logger.warn("Network poor, start checking network timely");

                if (checker != null && !checker.isRunning()) {
                    config.getWorkerHandler().sendEmptyMessage(8);
                }
                return;
            } else {
                if (checker != null && checker.isRunning()) {
                    config.getWorkerHandler().sendEmptyMessage(9);
                }
            }
        }

        ArrayList byteDataList = new ArrayList();
        PBSDKTransfer.SDKResponse dataResponse;

        try {
            // Serializes a fresh copy of the queue, so requests added after the size was logged
            // are sent too.
            ArrayList list = getSendQueue();
            for (int i = 0; i < list.size(); i++) {
                PBSDKTransfer.UploadDataRequest dataRequest = (PBSDKTransfer.UploadDataRequest) list.get(i);
                byteDataList.add(dataRequest.toByteArray());
            }

            // The sent requests leave the queue before the send call, so a failed send or a null
            // response does not requeue them.
            clearSendQueue(list);
            dataResponse = harvester.getConfigSender().send(byteDataList, false);
        } catch (Exception exception) {
            logger.error("BRSDK-UDReq", exception);
            logger.error("Exception , return");
            AgentContext.sdkLogger.error("Upload exception , return");
            return;
        }
        byteDataList.clear();

        // A null response returns early and leaves the previous state in UploadResponseHandler
        // unchanged.
        if (dataResponse == null) {
            logger.error("receive dataReponse null!!!!!!!!!!!");
            return;
        }

        // Only the upload part of the response is handed on, and the handler may shut the agent
        // down.
        UploadResponseHandler.getInstance().handleResponse(dataResponse.getUploadDataResponse());
    }

    /**
     * get pending requests
     */
    private ArrayList getPendingRequests() {
        // Returns a copy taken under the lock.
        ArrayList list;

        pendingLock.lock();
        try {
            list = new ArrayList(pendingRequests);
        } finally {
            pendingLock.unlock();
        }
        return list;
    }

    /**
     * get send queue
     */
    private ArrayList getSendQueue() {
        // Returns a copy taken under the lock.
        ArrayList list;

        requestLock.lock();
        try {
            list = new ArrayList(sendQueue);
        } finally {
            requestLock.unlock();
        }
        return list;
    }

    /**
     * clear the given pending requests
     */
    public final void clearPendingRequests(ArrayList requests) {
        pendingLock.lock();
        try {
            // Removes entries equal to the given ones; an empty pending list skips the call.
            if (pendingRequests.size() > 0) {
                pendingRequests.removeAll(requests);
            }
        } finally {
            pendingLock.unlock();
        }
    }

    /**
     * add pending requests
     */
    public final void addPendingRequest(PBSDKTransfer.UploadDataRequest.Builder request) {
        pendingLock.lock();
        try {
            pendingRequests.add(request);
        } finally {
            pendingLock.unlock();
        }
    }

    /**
     * get saved datas
     */
    public final ArrayList getSavedDatas() {
        // Returns a copy taken under the lock.
        ArrayList list;

        savedLock.lock();
        try {
            list = new ArrayList(savedDatas);
        } finally {
            savedLock.unlock();
        }
        return list;
    }

    /**
     * add send data
     */
    private void addSendData(PBSDKTransfer.UploadDataRequest request) {
        requestLock.lock();
        try {
            sendQueue.add(request);
        } finally {
            requestLock.unlock();
        }
    }

    /**
     * clear the given requests from the send queue
     */
    private void clearSendQueue(ArrayList requests) {
        requestLock.lock();
        try {
            if (sendQueue.size() > 0){
                // Only the requests that were serialized are removed; anything queued later stays
                // for the next send.
                sendQueue.removeAll(requests);
            }
        } finally {
            requestLock.unlock();
        }
    }

    /**
     * clear the given saved datas
     */
    public final void clearSavedDatas(ArrayList datas) {
        savedLock.lock();
        try {
            // Unlike clearPendingRequests, an exception here is logged rather than passed to the
            // caller.
            if (savedDatas.size() > 0){
                savedDatas.removeAll(datas);
            }
        }
        catch (Exception e) {
            logger.error("BRSDK-UDReq", e);
        } finally {
            savedLock.unlock();
        }
    }

    @Override
    public final String toString() {
        // Prints the saved data only, not the pending requests or the send queue.
        return "UploadDataRequest { datas='" + savedDatas.toString() + "' }";
    }

}
