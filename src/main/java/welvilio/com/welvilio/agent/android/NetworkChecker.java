package welvilio.com.welvilio.agent.android;

import welvilio.com.welvilio.agent.android.harvest.DeviceState;

import com.welvilio.agent.android.AgentConfig;
import com.welvilio.agent.android.AgentContext;
import com.welvilio.agent.android.util.NativeTcpPing;

/**
 * Started (message 8) when the network is too poor to upload: it checks the network again at the
 * ping interval and, once it is good, sends the queued requests. Message 9 stops it.
 */
public final class NetworkChecker implements Runnable {

    private final AgentConfig agent;

    private volatile boolean running;

    public NetworkChecker(AgentConfig agent) {
        this.agent = agent;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void start() {
        if (!running) {
            running = true;
            agent.getWorkerHandler().postDelayed(this, AgentContext.getInstance().getPingInterval());
        }
    }

    public final void stop() {
        running = false;
        agent.getWorkerHandler().removeCallbacks(this);
    }

    @Override
    public final void run() {
        if (!running) {
            return;
        }
        boolean netAvailable = AgentContext.getInstance().isTcpPingEnabled()
                ? NativeTcpPing.getInstance().isNetAvailable()
                : DeviceState.getInstance().isNetAvailable();
        if (netAvailable) {
            agent.getHarvester().getUploader().sendPendingRequests(true);
        }
        if (running) {
            agent.getWorkerHandler().postDelayed(this, AgentContext.getInstance().getPingInterval());
        }
    }
}
