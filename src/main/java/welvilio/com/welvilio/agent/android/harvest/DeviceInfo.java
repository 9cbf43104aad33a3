package welvilio.com.welvilio.agent.android.harvest;

import android.content.Context;
import android.os.Build;

import com.welvilio.agent.android.AgentPreferences;
import com.welvilio.sdk.proto.PBSDKData;

import java.util.UUID;

/**
 * The device as the servers know it. The device id is made once and kept in the agent's
 * preferences, so it stays the same across starts.
 */
public final class DeviceInfo {

    private final Context context;

    private final ConfigHarvester harvester;

    public DeviceInfo(Context context, ConfigHarvester harvester) {
        this.context = context;
        this.harvester = harvester;
    }

    public final PBSDKData.DevInfo getDevInfo() {
        return PBSDKData.DevInfo.newBuilder()
                .setDeviceId(getDeviceId())
                .setModel(Build.MODEL)
                .setOsVersion(Build.VERSION.RELEASE)
                .setChannelId(harvester.getAgentContext().getChannelId(context))
                .build();
    }

    /**
     * Synchronized so two first calls can't each make and store a different id.
     */
    public final synchronized String getDeviceId() {
        String deviceId = AgentPreferences.getString("deviceId");
        // An id of length 0 is replaced by a new random UUID, saved for later starts.
        if (deviceId.length() == 0) {
            deviceId = UUID.randomUUID().toString();
            AgentPreferences.saveString("deviceId", deviceId);
        }
        return deviceId;
    }
}
