/*
 * Keeps the last upload reply in a lazily created singleton and applies it. The reply's response
 * code is published through AgentContext.setUploadStatus, and a reply saying tracing is not needed
 * shuts the agent down. UploadManager.sendPendingRequests feeds it, and reapplyResponse replays
 * the stored reply.
 */
package welvilio.com.welvilio.agent.android.harvest;

import com.welvilio.agent.android.Agent;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.sdk.proto.PBSDKTransfer;
import welvilio.log.Logger;
import welvilio.log.LoggerFactory;

/**
 * welvilio upload data response handler
 *
 */
public final class UploadResponseHandler {

    /**
     * class logger instance
     */
    private Logger logger = LoggerFactory.getLogger();

    /**
     * whether tracing is needed
     */
    private boolean needTrace;

    private static UploadResponseHandler instance;
    private PBSDKTransfer.UploadDataResponse response;
    private boolean responseReceived;

    /**
     * response code
     */
    private int responseCode;

    private UploadResponseHandler() {
        needTrace = true;
        responseReceived = false;
    }

    public static UploadResponseHandler getInstance() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new UploadResponseHandler();
        }
        return instance;
    }

    public final void handleResponse(PBSDKTransfer.UploadDataResponse dataResponse) {
        // The reply is stored and marked received before it is acted on, so reapplyResponse can
        // replay it; needTrace and responseCode are overwritten on every call.
        this.response = dataResponse;
        responseReceived = true;
        this.needTrace = dataResponse.getNeedTrace();
        this.responseCode = dataResponse.getResponseCode();

        AgentContext.setUploadStatus(responseCode);

        if (!needTrace) {
            Agent.getImpl().shutdown();
            AgentContext.sdkLogger.debug("No need to trace from Upload");
            logger.debug("No need to trace from Upload");
        } else {
            AgentContext.sdkLogger.info("UR OK");
        }
    }

    public final void reapplyResponse() {
        // Does nothing until a reply has been handled; after that it reruns the whole handling,
        // shutdown included.
        if (response == null) {
            return;
        }

        handleResponse(response);
    }

    public final boolean isResponseReceived() {
        return responseReceived;
    }

    public final void resetResponseReceived(boolean responseReceived) {
        // Clears the received flag; the argument is not read.
        this.responseReceived = false;
    }

    public final void setNeedTrace(boolean needTrace) {
        this.needTrace = needTrace;
    }

    public final boolean isNeedTrace() {
        return needTrace;
    }

    @Override
    public final String toString() {
        return "UploadDataResponse { responseCode='" + responseCode + "', needTrace='" + needTrace + "' }";
    }
}
