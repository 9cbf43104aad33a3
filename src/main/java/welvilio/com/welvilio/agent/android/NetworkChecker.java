package welvilio.com.welvilio.agent.android;

import com.welvilio.agent.android.AgentConfig;
import com.welvilio.agent.android.AgentContext;

/**
 * Started (message 8) when the network is too poor to upload: at each ping interval it hands the
 * queued requests to sendPendingRequests, which checks the network, sends them once it is good and
 * then stops the checker (message 9).
 */
public final class NetworkChecker implements Runnable {

    private final AgentConfig agent;

    /**
     * Volatile because stop can come from shutdown on another thread.
     */
    private volatile boolean running;

    public NetworkChecker(AgentConfig agent) {
        this.agent = agent;
    }

    public final boolean isRunning() {
        return running;
    }

    public final void start() {
        // The guard keeps a second start from posting a second, parallel chain of runs.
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
        // A run already taken from the queue when stop was called does nothing.
        if (!running) {
            return;
        }
        agent.getHarvester().getUploader().sendPendingRequests(true);
        // sendPendingRequests may have stopped the checker, so it is posted again only if it is
        // still running.
        if (running) {
            agent.getWorkerHandler().postDelayed(this, AgentContext.getInstance().getPingInterval());
        }
    }
}
