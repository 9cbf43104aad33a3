/*
 * Holds one traced method call: its class, method, thread and optional request URL, with start and
 * end times set after construction. The static lastStamp is one shared timestamp that
 * CpuMemSampler reads to decide when sampling goes idle. getDisplayName builds the short label
 * used for uploaded method entries.
 */
package welvilio.com.welvilio.agent.android.harvest;

public final class MethodRecord
{
    private String className;
    private String methodName;
    private String threadName;
    private String requestUrl;
    private int tid;
    private int threadType;
    /**
     * InteractHarvester compares these with the agent start uptime and converts them as uptime
     * milliseconds.
     */
    private long startTime;
    private long endTime;
    private int depth;
    /**
     * Callback method names, assigned in the static initializer.
     */
    public static String CALLBACK_ON_CREATE;
    public static String CALLBACK_ON_START;
    public static String CALLBACK_ON_RESUME;
    public static String CALLBACK_ON_CREATE_VIEW;
    /**
     * Shared by all records and threads; while it is 0, CpuMemSampler takes no samples.
     */
    private static long lastStamp;
    
    public MethodRecord(final String className, final String methodName, final String threadName, final int tid, final int threadType, final int depth) {
        // Delegates with an empty request URL.
        this(className, methodName, threadName, "", tid, threadType, depth);
    }
    
    public MethodRecord(final String className, final String methodName, final String threadName, final String requestUrl, final int tid, final int threadType, final int depth) {
        // These defaults are overwritten by the arguments below; only the times stay 0 until their
        // setters run.
        this.className = "";
        this.methodName = "";
        this.threadName = "";
        this.requestUrl = "";
        this.tid = 0;
        this.threadType = 0;
        this.startTime = 0L;
        this.endTime = 0L;
        this.depth = 0;
        this.className = className;
        this.methodName = methodName;
        this.threadName = threadName;
        this.requestUrl = requestUrl;
        this.tid = tid;
        this.threadType = threadType;
        this.depth = depth;
    }
    
    public static long getLastStamp() {
        return MethodRecord.lastStamp;
    }
    
    public static void setLastStamp(final long lastStamp) {
        MethodRecord.lastStamp = lastStamp;
    }
    
    public final String getClassName() {
        return this.className;
    }
    
    public final int getDepth() {
        return this.depth;
    }
    
    public final void setEndTime(final long endTime) {
        this.endTime = endTime;
    }
    
    public final void setStartTime(final long startTime) {
        this.startTime = startTime;
    }
    
    public final long getStartTime() {
        return this.startTime;
    }
    
    public final long getEndTime() {
        return this.endTime;
    }
    
    public final String getMethodName() {
        return this.methodName;
    }
    
    public final String getThreadName() {
        return this.threadName;
    }
    
    public final int getTid() {
        return this.tid;
    }
    
    public final int getThreadType() {
        return this.threadType;
    }
    
    public final String getRequestUrl() {
        return this.requestUrl;
    }
    
    /**
     * A dotted name keeps its last segment: com.app.MainActivity with onCreate gives
     * MainActivity/onCreate. A name with no dot but a dash gives just the method name; any other
     * name gives class/method.
     */
    public final String getDisplayName() {
        if (!this.className.contains(".")) {
            if (!this.className.contains("-")) {
                return this.className + "/" + this.methodName;
            }
            return this.methodName;
        }
        else {
            // The dot is escaped because split takes a regular expression.
            final String[] split = this.className.split("\\.");
            return split[split.length - 1] + "/" + this.methodName;
        }
    }
    
    @Override
    public final String toString() {
        return this.getClass().getSimpleName() + "{" + this.className + "_" + this.methodName + "_" + this.threadName + "_" + this.tid + "_" + this.threadType + "_" + this.startTime + "_" + this.endTime + "}";
    }
    
    static {
        MethodRecord.CALLBACK_ON_CREATE = "onCreate";
        MethodRecord.CALLBACK_ON_START = "onStart";
        MethodRecord.CALLBACK_ON_RESUME = "onResume";
        MethodRecord.CALLBACK_ON_CREATE_VIEW = "onCreateView";
        MethodRecord.lastStamp = 0L;
    }
}
