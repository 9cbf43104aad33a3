package welvilio.com.welvilio.agent.android.harvest;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.SystemClock;

import welvilio.com.welvilio.agent.android.AgentCore;

import com.welvilio.sdk.proto.PBSDKData;

/**
 * The state of the device and the app: the active network, and the app's memory and CPU use as
 * percentages.
 */
public final class DeviceState {

    private static final DeviceState instance = new DeviceState();

    /**
     * The baselines are taken when the class loads, so the first getAppCpu covers the time since
     * then.
     */
    private long lastCpuTime = Process.getElapsedCpuTime();

    private long lastWallTime = SystemClock.elapsedRealtime();

    private DeviceState() {
    }

    public static DeviceState getInstance() {
        return instance;
    }

    public final PBSDKData.DeviceStateInfo getDeviceStateInfo() {
        NetworkInfo network = getActiveNetwork();
        return PBSDKData.DeviceStateInfo.newBuilder()
                .setNetworkType(network == null ? -1 : network.getType())
                .setAppCpu((float) getAppCpu())
                .setAppMemory((float) getAppMemory())
                .build();
    }

    /**
     * @return the heap in use, in percent of the most the app may take
     */
    public final double getAppMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Example: total 64 MB, free 16 MB and max 256 MB give 100 * 48 / 256 = 18.75 %.
        return 100.0 * (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
    }

    /**
     * @return the app's share of the CPUs since the last call, in percent
     */
    public final synchronized double getAppCpu() {
        long cpuTime = Process.getElapsedCpuTime();
        long wallTime = SystemClock.elapsedRealtime();
        double cpu = 0.0;
        // When no time has passed, 0 is returned rather than dividing by zero.
        if (wallTime > lastWallTime) {
            // Example: 200 ms of CPU in 1000 ms on 4 cores gives 100 * 200 / 1000 / 4 = 5 %.
            cpu = 100.0 * (cpuTime - lastCpuTime) / (wallTime - lastWallTime) / Runtime.getRuntime().availableProcessors();
        }
        // Every call moves the baseline, so callers split the interval among themselves.
        lastCpuTime = cpuTime;
        lastWallTime = wallTime;
        return cpu;
    }

    /**
     * @return true when a network is connected or connecting
     */
    public final boolean hasNetworkAccess() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnectedOrConnecting();
    }

    /**
     * @return true when a network is connected and can carry data
     */
    public final boolean isNetAvailable() {
        NetworkInfo network = getActiveNetwork();
        // Stricter than hasNetworkAccess: a network that is still connecting does not count.
        return network != null && network.isConnected() && network.isAvailable();
    }

    /**
     * @return the active network, or null when there is none
     */
    public static NetworkInfo getActiveNetwork() {
        // Needs AgentCore.initialize to have set the context.
        ConnectivityManager manager = (ConnectivityManager) AgentCore.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
