package welvilio.com.welvilio.agent.android;

import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import welvilio.com.welvilio.agent.android.harvest.CpuMemSampler;
import welvilio.com.welvilio.agent.android.harvest.MethodRecord;

import com.welvilio.sdk.proto.PBSDKData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Records the traced methods of the app. Instrumented code calls enterMethod when a traced method
 * starts and exitMethod when it returns; each finished call becomes a MethodRecord, with a CPU and
 * memory sample at its end.
 */
public final class TraceManager {

    private static final TraceManager instance = new TraceManager();

    /**
     * One stack per thread: an exitMethod pairs only with the same thread's enterMethod, and
     * nesting on different threads never mixes.
     */
    private final ThreadLocal<ArrayDeque<MethodRecord>> callStack = new ThreadLocal<ArrayDeque<MethodRecord>>() {
        @Override
        protected ArrayDeque<MethodRecord> initialValue() {
            return new ArrayDeque<MethodRecord>();
        }
    };

    private LinkedHashMap<String, MethodRecord> methodRecords = new LinkedHashMap<String, MethodRecord>();

    private ArrayList<PBSDKData.MemoryCpuInfo.Builder> memoryCpuInfos = new ArrayList<PBSDKData.MemoryCpuInfo.Builder>();

    private long sequence;

    private TraceManager() {
    }

    public static TraceManager getInstance() {
        return instance;
    }

    public final void enterMethod(String className, String methodName) {
        ArrayDeque<MethodRecord> stack = callStack.get();
        Thread thread = Thread.currentThread();
        // Thread type 0 is the main thread and 1 is any other thread.
        int threadType = Looper.getMainLooper().getThread() == thread ? 0 : 1;
        // The depth is the stack size before the push, so the outermost traced call has depth 0.
        MethodRecord record = new MethodRecord(className, methodName, thread.getName(), Process.myTid(), threadType, stack.size());
        long now = SystemClock.uptimeMillis();
        record.setStartTime(now);
        MethodRecord.setLastStamp(now);
        stack.push(record);
        CpuMemSampler.getInstance().wake();
    }

    /**
     * Ends the innermost traced method that the current thread entered.
     */
    public final void exitMethod() {
        // push adds at the head, so poll takes the innermost entry. An exit with no matching enter
        // is ignored.
        MethodRecord record = callStack.get().poll();
        if (record == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        record.setEndTime(now);
        MethodRecord.setLastStamp(now);
        // The maps are shared by all traced threads, so a lock guards them.
        synchronized (this) {
            // The sequence keeps keys unique, so repeated calls of one method on one thread don't
            // overwrite each other, e.g. <name>_1234_0, then <name>_1234_1.
            methodRecords.put(record.getDisplayName() + "_" + record.getTid() + "_" + (sequence++), record);
            memoryCpuInfos.add(CpuMemSampler.sampleAt(now));
        }
    }

    /**
     * Hands over the finished records and starts a new collection.
     */
    public final synchronized LinkedHashMap<String, MethodRecord> getMethodRecords() {
        // The caller owns the returned map; records finished after this call go into the new one.
        LinkedHashMap<String, MethodRecord> records = methodRecords;
        methodRecords = new LinkedHashMap<String, MethodRecord>();
        return records;
    }

    /**
     * Hands over the samples taken at the ends of traced methods and starts a new collection.
     */
    public final synchronized ArrayList<PBSDKData.MemoryCpuInfo.Builder> getMemoryCpuInfos() {
        // Same hand-over as getMethodRecords: the samples are drained, not copied.
        ArrayList<PBSDKData.MemoryCpuInfo.Builder> samples = memoryCpuInfos;
        memoryCpuInfos = new ArrayList<PBSDKData.MemoryCpuInfo.Builder>();
        return samples;
    }
}
