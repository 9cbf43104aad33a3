/*
 * Creates an agent's collaborators and sends the config request that starts a session. The
 * constructor stores the context, the storage and two SharedPreferences in static fields. The
 * static getters and hasInternetPermission read those fields, so they hold null until an instance
 * exists, and each new instance replaces them. sendConfigRequest puts device info and state, the
 * SDK version, the retry flag, a saved exit time and stored crash logs into one request. A
 * response is applied through the config handler and clears the sent crash records and the exit
 * time. A null response or a network error calls retryConfig unless the retry flag is already set.
 */
package welvilio.com.welvilio.agent.android.harvest;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import welvilio.com.welvilio.agent.android.AgentCore;
import welvilio.com.welvilio.agent.android.CrashDataCodec;
import welvilio.crash.CrashRecord;
import welvilio.log.Logger;
import welvilio.log.LoggerFactory;
import welvilio.net.NetworkException;
import welvilio.storage.CrashStorage;
import welvilio.transport.ConfigSender;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.agent.android.AgentPreferences;
import com.welvilio.sdk.proto.PBSDKData;
import com.welvilio.sdk.proto.PBSDKTransfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class ConfigHarvester {

    /**
     * 用来保存一些客户端的配置信息
     */
    private static SharedPreferences configPrefs;
    /**
     * 用来存放操作信息
     */
    private static SharedPreferences activityPrefs;
    /**
     * BRAgent
     */
    private AgentCore agent;

    /**
     * 上下文环境
     */
    private static Context context;

    /**
     * 获取或存储状态数据
     */
    private static AgentStorage agentStorage;

    /**
     * 配置信息设置处理接口
     */
    private ConfigHandler configHandler;

    /**
     * 存放于网络连接状态相关的信息
     */
    private UploadResponseHandler connectionState;

    /**
     * ConfigSender对象
     */
    private ConfigSender configSender;

    /**
     * 设备信息获取
     */
    private DeviceInfo deviceInfoCollector = null;

    /**
     * 上下文环境数据
     */
    private AgentContext agentContext;

    /**
     * 协议头构建类
     */
    private SdkHeaderBuilder headerBuilder;

    /**
     * 获取日志对象
     */
    private static final Logger logger = LoggerFactory.getLogger();

    /**
     * 发送数据的打包器
     */
    private UploadManager uploader;

    /**
     * Sent in each request; when true, a failed send does not call retryConfig again.
     */
    private boolean retry;

    private CrashStorage crashStorage;

    private PBSDKTransfer.ConfigRequest.Builder configRequestBuilder = null;

    /**
     * Every record read by the last loadCrashRecords, including ones that failed to decode, so all
     * of them are deleted after a successful send.
     */
    private List savedCrashRecords;

    /**
     * 数据处理
     *
     * @param agent
     */
    public ConfigHarvester(AgentCore agent) {
        this.agent = agent;
        this.retry = false;
        // Static, so the last constructed instance decides what the static getters and permission
        // check use.
        context = AgentCore.getContext();
        agentContext = agent.getAgentConfig();
        this.configHandler = new ConfigHandler(agent, this);
        this.connectionState = UploadResponseHandler.getInstance();
        agentStorage = new AgentStorage(context, agentContext);
        deviceInfoCollector = new DeviceInfo(context, this);
        headerBuilder = new SdkHeaderBuilder(this);
        configSender = new ConfigSender(this);
        uploader = new UploadManager(agent, this);
        savedCrashRecords = new ArrayList();
        crashStorage = new CrashStorage(context);

        configPrefs = context.getSharedPreferences("configuration", Context.MODE_PRIVATE);
        activityPrefs = context.getSharedPreferences("WelvilioActionTest", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getConfigPrefs() {
        return configPrefs;
    }

    public static SharedPreferences getActivityPrefs() {
        return activityPrefs;
    }

    public final ConfigHandler getConfigHandler() {
        return configHandler;
    }

    public static AgentStorage getAgentStorage() {
        return agentStorage;
    }

    public final DeviceInfo getDeviceInfoCollector() {
        return deviceInfoCollector;
    }

    public final AgentContext getAgentContext() {
        return agentContext;
    }

    public final SdkHeaderBuilder getHeaderBuilder() {
        return headerBuilder;
    }

    public final UploadResponseHandler getConnectionState() {
        return connectionState;
    }

    public final ConfigSender getConfigSender() {
        return configSender;
    }

    public final UploadManager getUploader() {
        return uploader;
    }

    public final CrashStorage getCrashStorage() {
        return crashStorage;
    }

    public final void setRetry(boolean retry) {
        this.retry = retry;
    }

    public final void setTracing(boolean tracing) {
    }

    /**
     * 发送配置的请求,并解析该请求
     */
    public final void sendConfigRequest() {
        // Nothing is sent when the agent is inactive or harvesting has already started.
        if (!agent.isActive() || agentContext.isHarvestStarted()) {
            AgentContext.sdkLogger.warn("BRAgent disable or exception.");
            logger.warn("BRAgent disable or exception.");
            return;
        }
        logger.debug("****************************************************************************");
        logger.debug("************************* print ConfigRequest info *************************");
        logger.debug("****************************************************************************");

        // A fresh builder each call, so fields from an earlier attempt don't carry over.
        configRequestBuilder = PBSDKTransfer.ConfigRequest.newBuilder();
        configRequestBuilder.setDevInfo(deviceInfoCollector.getDevInfo());
        configRequestBuilder.setDevState(DeviceState.getInstance().getDeviceStateInfo());
        configRequestBuilder.setSdkVersion(Agent.getAgentVersion());
        configRequestBuilder.setRetry(retry);

        // The exit time is removed only after a response arrives, so a failed send keeps it for
        // the next request.
        if (AgentPreferences.getLong("exitTime") != 0) {
            configRequestBuilder.setExMonitorTime(AgentPreferences.getLong("exitTime"));
        }

        // With crash reporting off, savedCrashRecords keeps what an earlier load put there, and a
        // successful send deletes those records.
        if (agentContext.isCrashReportingEnabled()) {
            final ArrayList crashLogs = loadCrashRecords();
            if (crashLogs.size() > 0) {
                Iterator iterator = crashLogs.iterator();
                while (iterator.hasNext()) {
                    configRequestBuilder.addCrashInfos((PBSDKData.CrashLog.Builder) iterator.next());
                }
            }
        }

        try {
            logger.debug("configRequest sending ...");
            List configRequestData = new ArrayList();
            // The request is serialized to bytes and sent as the only item of the list.
            configRequestData.add(configRequestBuilder.build().toByteArray());
            PBSDKTransfer.SDKResponse configResponse = configSender.send(configRequestData, true);
            configRequestData.clear();
            if (configResponse != null) {
                configHandler.applyConfigResponse(configResponse.getConfigResponse(), false);
                //发送config数据成功，删除缓存的crash的数据
                deleteSavedCrashRecords();
                AgentPreferences.remove("exitTime");
            } else {
                logger.error("receive configReponse null!!!!!!!!!!!");
                if (!retry)
                    retryConfig();
            }
        } catch (NetworkException e) {
            logger.error("BRSDK-CR", e);
            if (!retry)
                retryConfig();
        } catch (InterruptedException e) {
            logger.warn("BRSDK-CR, Interrupted config send.");
        } catch (Exception ex) {
            logger.warn("BRSDK-CR, Interrupted config send , exit");
            AgentContext.sdkLogger.error("Interrupted config send , exit");
        }

    }

    /**
     * If the init thread has not started, it only sets the agent's config-retry flag and returns.
     * Otherwise it blocks the caller until that thread ends. Then, if the hook succeeded and the
     * agent is still active, it sets the flag and sends an empty message with what = 3 to the
     * worker handler.
     */
    private void retryConfig() {
        if (!agent.isActive() || agentContext.isHarvestStarted()) {
            AgentContext.sdkLogger.warn("BRAgent disable or exception (config retry).");
            logger.warn("BRAgent disable or exception (config retry).");
            return;
        }
        try {
            if (!agent.isInitThreadStarted()) {
                agent.setConfigRetry(true);
                logger.debug("Retry config after init-thread.");
                return;
            } else {
                agent.getInitThread().join();
                if (agent.isHookSucceeded() && agent.isActive()) {
                    agent.setConfigRetry(true);
                    agent.getWorkerHandler().sendEmptyMessage(3);
                } else {
                    logger.warn("Retry config cancelled because of hook exception or agent disabled.");
                }
            }
        } catch (InterruptedException ie) {
            logger.warn("BRSDK-CR, Interrupted join init thread while config retry");
        }
    }

    /**
     * Refills savedCrashRecords from storage. Each record's data is decoded with CrashDataCodec
     * and parsed as a CrashLog. A record that fails is printed and skipped from the result but
     * stays saved. Returns an empty list when storage gives null or nothing.
     */
    private ArrayList loadCrashRecords() {
        ArrayList crashLogList = new ArrayList();
        List crashRecordList = crashStorage.getAll();
        if (savedCrashRecords.size() > 0)
            savedCrashRecords.clear();
        if (crashRecordList != null && crashRecordList.size() > 0) {
            savedCrashRecords.addAll(crashRecordList);
            for (Iterator crashRecordListIterator = crashRecordList.iterator(); crashRecordListIterator
                    .hasNext(); ) {
                CrashRecord crashRecord = (CrashRecord) crashRecordListIterator
                        .next();
                try {
                    PBSDKData.CrashLog crashLog = PBSDKData.CrashLog
                            .parseFrom(CrashDataCodec.decode(crashRecord.getData()));
                    crashLogList.add(crashLog.toBuilder());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        logger.debug("Get saved crash records : " + crashLogList.size());
        return crashLogList;
    }

    /**
     * 配置发送成功，删除之前缓存中获取到的Crash数据
     */
    private void deleteSavedCrashRecords() {
        Iterator savedCrashRecordsIterator = savedCrashRecords.iterator();
        while (savedCrashRecordsIterator.hasNext()) {
            CrashRecord crashRecord = (CrashRecord) savedCrashRecordsIterator
                    .next();
            crashStorage.delete(crashRecord);
        }
    }

    /**
     * A null record is ignored.
     */
    public final void removeCrashRecord(CrashRecord crashRecord) {
        if (crashRecord == null) {
            return;
        }
        crashStorage.delete(crashRecord);
    }

    /**
     * True when either source allows tracing: an upload response was received and asks for
     * tracing, or the config connected and enabled it.
     */
    public final boolean isTraceFromConfigOrUploadAllowed() {
        if (connectionState.isResponseReceived() && connectionState.isNeedTrace()) {
            return true;
        }
        if (configHandler.isConnected() && configHandler.isTraceEnabled()) {
            return true;
        }
        logger.warn("Config haven't connected to server, or no need to trace from Config or Upload");
        return false;
    }

    /**
     * Stricter than the check above: config and upload must both ask for tracing.
     */
    public final boolean canTraceFromUpload() {
        if (configHandler.isTraceEnabled() && connectionState.isNeedTrace()) {
            return true;
        }
        logger.warn("No need to trace from Config or Upload");
        return false;
    }

    /**
     * Both INTERNET and ACCESS_NETWORK_STATE must be granted. Any error, including a null context or
     * storage before construction, returns false.
     */
    public static boolean hasInternetPermission() {

        try {
            // Permissions are checked for the package name from agentStorage; either one denied
            // returns false.
            if ((context.getPackageManager().checkPermission(
                    "android.permission.INTERNET", agentStorage.getPackageName()) == PackageManager.PERMISSION_DENIED)
                    || (context.getPackageManager().checkPermission(
                    "android.permission.ACCESS_NETWORK_STATE",
                    agentStorage.getPackageName()) == PackageManager.PERMISSION_DENIED)) {
                logger.error("android.permission.INTERNET denied!");
                return false;
            }
        } catch (Throwable e) {
            logger.error(e.toString());
            return false;
        }

        return true;
    }
}
