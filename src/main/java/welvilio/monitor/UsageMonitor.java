package welvilio.monitor;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Process;

import welvilio.com.welvilio.agent.android.harvest.DeviceState;

/**
 * The app's network traffic (TrafficStats bytes received and sent), counted to wifi or mobile by
 * the network that is active when refresh is called.
 */
public final class UsageMonitor {

    public static UsageMonitor instance;

    public long wifiBytes;

    public long mobileBytes;

    private long lastTotal;

    public final synchronized void refresh() {
        int uid = Process.myUid();
        // A negative value, such as TrafficStats.UNSUPPORTED (-1), counts as zero.
        long total = Math.max(TrafficStats.getUidRxBytes(uid), 0L) + Math.max(TrafficStats.getUidTxBytes(uid), 0L);
        // Only the growth since the last refresh is added, and a counter drop adds nothing. The
        // first refresh adds the whole total, because lastTotal starts at 0.
        long added = Math.max(total - lastTotal, 0L);
        // Updated before the network check, so bytes seen while no network is active are dropped
        // and not counted later.
        lastTotal = total;
        NetworkInfo network = DeviceState.getActiveNetwork();
        if (network == null) {
            return;
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            wifiBytes += added;
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            mobileBytes += added;
        }
    }
}
