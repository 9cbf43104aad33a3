package welvilio.com.welvilio.agent.android;

import android.os.HandlerThread;

/**
 * The agent's worker thread; the worker handler runs on its looper.
 */
public final class AgentThread extends HandlerThread {

    /**
     * One thread per process; every AgentCore shares it.
     */
    private static final AgentThread instance = new AgentThread();

    private AgentThread() {
        super("Welvilio-Agent");
    }

    public static AgentThread getInstance() {
        return instance;
    }

    /**
     * Starts the thread once; later calls do nothing.
     */
    @Override
    public synchronized void start() {
        // A Thread started twice throws IllegalThreadStateException. The check, under the lock,
        // lets every AgentCore call start.
        if (getState() == State.NEW) {
            super.start();
        }
    }
}
