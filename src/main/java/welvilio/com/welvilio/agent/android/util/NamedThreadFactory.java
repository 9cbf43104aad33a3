/*
 * Creates the agent's background threads for an executor, naming each with a per-factory sequence
 * number and marking it daemon.
 */
package welvilio.com.welvilio.agent.android.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the agent's background threads, named "Welvilio-" + name + "-" + number.
 */
public final class NamedThreadFactory implements ThreadFactory {

    private final String name;

    /**
     * incrementAndGet makes the first thread number 1 and keeps numbers unique when threads are
     * created concurrently.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "Welvilio-" + name + "-" + count.incrementAndGet());
        // A daemon thread does not keep the JVM running once only daemon threads remain.
        thread.setDaemon(true);
        return thread;
    }
}
