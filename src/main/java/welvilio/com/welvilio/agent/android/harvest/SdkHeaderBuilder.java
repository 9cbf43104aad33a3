/*
 * Fills the SDK header of an upload with the app token, app version, device id, device IP and SDK
 * version, each read at build time from the ConfigHarvester passed in or from static agent
 * accessors.
 */
package welvilio.com.welvilio.agent.android.harvest;

import com.welvilio.agent.android.Agent;
import com.welvilio.sdk.proto.PBSDKTransfer;

public final class SdkHeaderBuilder
{
    private ConfigHarvester harvester;
    
    public SdkHeaderBuilder(final ConfigHarvester harvester) {
        this.harvester = harvester;
    }
    
    public final PBSDKTransfer.SDKProtoHeader.Builder build() {
        final PBSDKTransfer.SDKProtoHeader.Builder newBuilder = PBSDKTransfer.SDKProtoHeader.newBuilder();
        newBuilder.setAppid(this.harvester.getAgentContext().getApplicationToken());
        newBuilder.setAppVersion(ConfigHarvester.getAgentStorage().getAppVersion());
        newBuilder.setDeviceId(this.harvester.getDeviceInfoCollector().getDeviceId());
        newBuilder.setDeviceIp(this.harvester.getConfigHandler().getDeviceIp());
        newBuilder.setSdkVersion(Agent.getAgentVersion());
        return newBuilder;
    }
}
