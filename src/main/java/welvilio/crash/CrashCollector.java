package welvilio.crash;

import android.util.Log;

import welvilio.com.welvilio.agent.android.CrashDataCodec;
import welvilio.com.welvilio.agent.android.harvest.DeviceState;
import welvilio.storage.CrashStorage;

import com.welvilio.sdk.proto.PBSDKData;

import java.util.UUID;

/**
 * The uncaught-exception handler of the agent: it turns a crash into a CrashLog, stores it for the
 * next config request, keeps it for the next upload, then hands the exception on to the handler
 * that was there before.
 */
public final class CrashCollector implements Thread.UncaughtExceptionHandler {

    private static PBSDKData.CrashLog.Builder lastCrash;

    private final CrashStorage storage;

    private final Thread.UncaughtExceptionHandler previous;

    public CrashCollector(CrashStorage storage) {
        this.storage = storage;
        // This is the handler in place when this object is made, not when it is installed.
        this.previous = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            PBSDKData.CrashLog.Builder crashLog = PBSDKData.CrashLog.newBuilder()
                    .setCrashTime(System.currentTimeMillis())
                    .setThreadName(thread.getName())
                    .setException(throwable.toString())
                    .setStack(Log.getStackTraceString(throwable))
                    .setDeviceState(DeviceState.getInstance().getDeviceStateInfo());
            // Written with commit before anything else, so the crash outlives a process that ends
            // in the previous handler.
            storage.store(new CrashRecord(UUID.randomUUID().toString(), CrashDataCodec.encode(crashLog.build().toByteArray())));
            // Same lock as the static synchronized buildCrashLog. A newer crash replaces one not
            // yet taken.
            synchronized (CrashCollector.class) {
                lastCrash = crashLog;
            }
        } finally {
            // Runs even when building or storing the crash throws, so the previous handler still
            // gets the exception.
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }

    /**
     * @return the last crash, once; null when there was none since the last call
     */
    public static synchronized PBSDKData.CrashLog.Builder buildCrashLog() {
        // Reading and clearing under one lock hands each crash out at most once.
        PBSDKData.CrashLog.Builder crashLog = lastCrash;
        lastCrash = null;
        return crashLog;
    }
}
