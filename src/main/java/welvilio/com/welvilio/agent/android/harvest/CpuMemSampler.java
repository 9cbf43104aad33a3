/*
 * Takes periodic CPU and memory readings on one background thread while the app is active, and
 * hands them to the upload path. start clears both sample lists, sets running through wake and
 * schedules run at a fixed rate. Each run waits on monitor until running is true, then either
 * records a MemoryCpuSample or goes idle once the page and method timestamps show no recent
 * activity. samples and pendingSamples are static lists shared with drainSamples and guarded by
 * the static lock. getInstance must have run before start or stop, since both read the instance
 * field directly.
 */
package welvilio.com.welvilio.agent.android.harvest;

import android.os.SystemClock;

import welvilio.com.welvilio.agent.android.TraceManager;
import welvilio.com.welvilio.agent.android.util.NamedThreadFactory;

import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.sdk.proto.PBSDKData;

import welvilio.log.Logger;
import welvilio.log.LoggerFactory;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class CpuMemSampler implements Runnable
{
    private static final Logger log;
    /**
     * Created lazily by getInstance and set back to null by destroy.
     */
    private static CpuMemSampler instance;
    /**
     * Guards samples and pendingSamples; the static initializer creates it, so it exists before
     * any instance.
     */
    private static Lock lock;
    private final ScheduledExecutorService executor;
    /**
     * Null until the first start and cancelled by stop; start schedules a new task only when it is
     * null or cancelled.
     */
    private ScheduledFuture future;
    /**
     * When false, the next run blocks in monitor.wait on the executor thread.
     */
    private final AtomicBoolean running;
    private Object monitor;
    /**
     * Readings added by run that have not yet been removed after a drain.
     */
    private static ArrayList samples;
    /**
     * The batch returned by the previous drainSamples, kept so the next call can remove exactly
     * those entries from samples.
     */
    private static ArrayList pendingSamples;
    /**
     * Used only when the last method stamp is at least as new as the page stamp.
     */
    private static long ptstampTimeoutMs = 60000L;
    
    private CpuMemSampler() {
        this.future = null;
        this.monitor = new Object();
        this.executor = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Sampler"));
        this.running = new AtomicBoolean(false);
        // The constructor replaces the static lists, so creating a new instance after destroy
        // drops anything left in them.
        CpuMemSampler.samples = new ArrayList();
        CpuMemSampler.pendingSamples = new ArrayList();
    }
    
    public static CpuMemSampler getInstance() {
        if (CpuMemSampler.instance == null) {
            CpuMemSampler.instance = new CpuMemSampler();
        }
        return CpuMemSampler.instance;
    }
    
    public static void start() {
        final CpuMemSampler instance = CpuMemSampler.instance;
        // A start while already running skips the clearing and scheduling and only logs.
        if (!instance.running.get()) {
            CpuMemSampler.lock.lock();
            try {
                if (CpuMemSampler.samples.size() > 0) {
                    CpuMemSampler.samples.clear();
                }
                if (CpuMemSampler.pendingSamples.size() > 0) {
                    CpuMemSampler.pendingSamples.clear();
                }
            }
            finally {
                CpuMemSampler.lock.unlock();
            }
            // A run that went idle waits in monitor.wait on a task still scheduled: wake it.
            instance.wake();
            if (instance.future == null || instance.future.isCancelled()) {
                // Samples every 100 milliseconds.
                instance.future = instance.executor.scheduleAtFixedRate(instance, 0L, 100L, TimeUnit.MILLISECONDS);
            }
        }
        CpuMemSampler.log.debug("Sampler started.");
    }
    
    /**
     * Sets running and notifies under the monitor, so a run blocked in monitor.wait resumes; does
     * nothing while already running.
     */
    public final void wake() {
        synchronized (this.monitor) {
            if (!this.running.get()) {
                this.running.set(true);
                this.monitor.notify();
            }
        }
    }
    
    /**
     * Does not cancel the task, so the next scheduled run blocks in monitor.wait until wake.
     */
    private void markIdle() {
        if (this.running.get()) {
            this.running.set(false);
        }
    }
    
    public final boolean isRunning() {
        return this.running.get();
    }
    
    public static void stop() {
        final CpuMemSampler instance = CpuMemSampler.instance;
        // cancel(false) lets a run already in progress finish; while running is false, as after
        // markIdle, nothing is cancelled.
        if (instance.running.get()) {
            instance.running.set(false);
            if (instance.future != null) {
                instance.future.cancel(false);
            }
            CpuMemSampler.log.debug("Sampler stopped.");
        }
    }
    
    /**
     * Forces running to true, waking a run idle in monitor.wait, so that stop always cancels the
     * future, then shuts the executor down and drops the singleton.
     */
    public final void destroy() {
        if (!this.running.get()) {
            this.wake();
        }
        stop();
        this.executor.shutdown();
        CpuMemSampler.instance = null;
    }
    
    public static PBSDKData.MemoryCpuInfo.Builder sampleAt(final long uptimeMillis) {
        // Takes a fresh reading but stamps it with the given uptime; the result is not added to
        // samples.
        return new MemoryCpuSample().buildAt(uptimeMillis);
    }
    
    // Samples handed out by the previous call are dropped before the current ones are returned.
    public static ArrayList drainSamples() {
        CpuMemSampler.lock.lock();
        try {
            final ArrayList<PBSDKData.MemoryCpuInfo.Builder> list = new ArrayList<PBSDKData.MemoryCpuInfo.Builder>();
            // The trace manager's own MemoryCpuInfo entries come first, then the sampler's. For
            // example, if A and B are drained, pendingSamples becomes {A, B}; if C is then
            // recorded, the next drain removes A and B and returns C.
            list.addAll(TraceManager.getInstance().getMemoryCpuInfos());
            if (CpuMemSampler.pendingSamples.size() > 0) {
                CpuMemSampler.samples.removeAll(CpuMemSampler.pendingSamples);
                CpuMemSampler.pendingSamples.clear();
            }
            CpuMemSampler.pendingSamples.addAll(CpuMemSampler.samples);
            list.addAll(CpuMemSampler.samples);
            return list;
        }
        finally {
            CpuMemSampler.lock.unlock();
        }
    }
    
    @Override
    public final void run() {
        try {
            // The check and the wait both sit under monitor, so wake cannot set running in between
            // and have its notify missed.
            synchronized (this.monitor) {
                while (!this.running.get()) {
                    this.monitor.wait();
                }
                final long pTstamp = ActivityInfo.getPTstamp();
                final long lastStamp = MethodRecord.getLastStamp();
                final long uptimeMillis = SystemClock.uptimeMillis();
                // Nothing happens until the view has ended and a method stamp has been set;
                // running stays true meanwhile. With pTstamp 1000, lastStamp 1200 and now 1500,
                // 300 ms is within 500 and 500 ms is within 60 s, so a sample is taken.
                if (ActivityInfo.isViewEnd() && lastStamp > 0L) {
                    // While the page stamp is newer and under 500 ms old, this run neither samples
                    // nor goes idle.
                    if (pTstamp > lastStamp) {
                        if (uptimeMillis - pTstamp > 500L) {
                            CpuMemSampler.log.verbose("current - PTstamp > 500");
                            this.markIdle();
                        }
                    }
                    else if (uptimeMillis - lastStamp > 500L) {
                        CpuMemSampler.log.verbose("current - MTstamp > 500");
                        this.markIdle();
                    }
                    else if (uptimeMillis - pTstamp > CpuMemSampler.ptstampTimeoutMs) {
                        CpuMemSampler.log.verbose("current - PTstamp > " + CpuMemSampler.ptstampTimeoutMs);
                        this.markIdle();
                    }
                    else {
                        // Only the list add holds the lock, so the reading does not block
                        // drainSamples.
                        final PBSDKData.MemoryCpuInfo.Builder sample = new MemoryCpuSample().build();
                        CpuMemSampler.lock.lock();
                        try {
                            CpuMemSampler.samples.add(sample);
                        }
                        finally {
                            CpuMemSampler.lock.unlock();
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            CpuMemSampler.log.error("Caught exception while running the sampler", e);
        }
    }
    
    static {
        log = LoggerFactory.getLogger();
        CpuMemSampler.lock = new ReentrantLock();
    }
}
