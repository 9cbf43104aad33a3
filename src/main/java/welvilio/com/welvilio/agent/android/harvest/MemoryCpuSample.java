/*
 * Captures one app CPU and memory reading and turns it into a MemoryCpuInfo builder. The
 * constructor reads DeviceState and records the time in microseconds since the agent start. build
 * and buildAt apply the same range replacement and differ only in which time they set.
 */
package welvilio.com.welvilio.agent.android.harvest;

import android.os.SystemClock;

import com.welvilio.agent.android.AgentContext;
import com.welvilio.sdk.proto.PBSDKData;

public final class MemoryCpuSample
{
    /**
     * Microseconds since the agent start at construction, so 1.5 s after start gives 1500000.
     */
    private long startTimeUs;
    private float appMemory;
    private float appCpu;
    
    public MemoryCpuSample() {
        this.startTimeUs = (SystemClock.uptimeMillis() - AgentContext.getInstance().getStartUptime()) * 1000L;
        this.appMemory = (float)DeviceState.getInstance().getAppMemory();
        this.appCpu = (float)DeviceState.getInstance().getAppCpu();
    }
    
    // Values outside the expected percentage range are replaced by fixed placeholder values.
    public final PBSDKData.MemoryCpuInfo.Builder build() {
        final PBSDKData.MemoryCpuInfo.Builder newBuilder = PBSDKData.MemoryCpuInfo.newBuilder();
        // The replacements overwrite the fields, so a second call sees the already replaced
        // values.
        if (this.appCpu <= 0.0f) {
            this.appCpu = 1.11f;
        }
        // CPU at exactly 100 is replaced, while memory is replaced only above 100, so a memory
        // reading of 100 is kept.
        if (this.appCpu >= 100.0f) {
            this.appCpu = 88.88f;
        }
        newBuilder.setAppCpu(this.appCpu);
        if (this.appMemory <= 0.0f) {
            this.appMemory = 1.11f;
        }
        if (this.appMemory > 100.0f) {
            this.appMemory = 88.88f;
        }
        newBuilder.setAppMemory(this.appMemory);
        newBuilder.setStartTimeUs(this.startTimeUs);
        return newBuilder;
    }
    
    /**
     * Same clamping as build, but the time comes from the given uptime in ms. For example,
     * start + 250 gives 250,000 us.
     */
    public final PBSDKData.MemoryCpuInfo.Builder buildAt(final long uptimeMillis) {
        final PBSDKData.MemoryCpuInfo.Builder newBuilder = PBSDKData.MemoryCpuInfo.newBuilder();
        if (this.appCpu <= 0.0f) {
            this.appCpu = 1.11f;
        }
        if (this.appCpu >= 100.0f) {
            this.appCpu = 88.88f;
        }
        newBuilder.setAppCpu(this.appCpu);
        if (this.appMemory <= 0.0f) {
            this.appMemory = 1.11f;
        }
        if (this.appMemory > 100.0f) {
            this.appMemory = 88.88f;
        }
        newBuilder.setAppMemory(this.appMemory);
        newBuilder.setStartTimeUs((uptimeMillis - AgentContext.getInstance().getStartUptime()) * 1000L);
        return newBuilder;
    }
}
