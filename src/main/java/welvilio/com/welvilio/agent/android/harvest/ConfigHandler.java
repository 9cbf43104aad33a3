package welvilio.com.welvilio.agent.android.harvest;

import welvilio.com.welvilio.agent.android.AgentCore;

import com.welvilio.agent.android.AgentContext;
import com.welvilio.sdk.proto.PBSDKTransfer;

/**
 * Takes the settings that the config server answers with: where to upload and ping, the device's
 * IP as the server saw it, the stat main id, the server's time and whether to trace.
 */
public final class ConfigHandler {

    /**
     * Volatile because the thread handling the config response writes these and other threads read
     * them.
     */
    private volatile boolean connected;
    private volatile boolean traceEnabled;
    private volatile String deviceIp = "";
    private volatile String statMainId = "";
    private volatile long conMonitorTime;

    public ConfigHandler(AgentCore agentCore, ConfigHarvester harvester) {
    }

    /**
     * @param overWrite whether the new upload and ping addresses replace the ones held
     */
    public final void applyConfigResponse(PBSDKTransfer.ConfigResponse response, boolean overWrite) {
        // Fields missing from the response leave the held upload and ping addresses as they are.
        if (response.hasUploadUrl()) {
            AgentContext.updateAddresses(response.getUploadUrl(), 1, overWrite);
        }
        if (response.hasTcpingUrl()) {
            AgentContext.updateAddresses(response.getTcpingUrl(), 2, overWrite);
        }
        // These are read without a has check, so a response lacking them resets them to the
        // protobuf defaults.
        deviceIp = response.getDeviceIp();
        statMainId = response.getStatmainid();
        conMonitorTime = response.getServerTime();
        traceEnabled = response.getNeedTrace();
        // Written last: a reader that sees connected as true also sees the values above, through
        // volatile ordering.
        connected = true;
    }

    public final boolean isConnected() {
        return connected;
    }

    public final boolean isTraceEnabled() {
        return traceEnabled;
    }

    public final String getDeviceIp() {
        return deviceIp;
    }

    public final String getStatMainId() {
        return statMainId;
    }

    public final long getConMonitorTime() {
        return conMonitorTime;
    }
}
