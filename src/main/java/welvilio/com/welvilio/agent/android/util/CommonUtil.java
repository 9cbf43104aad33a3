package welvilio.com.welvilio.agent.android.util;

import android.os.Environment;

import com.welvilio.agent.android.AgentContext;

/**
 * Small static helpers for storage paths and the config address.
 */
public final class CommonUtil {

    private CommonUtil() {
    }

    /**
     * @return the path of the external storage, or null when it is not mounted
     */
    public static String getExternalStoragePath() {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * @return the config server in use, as host:port/path
     */
    public static String getConfigInfo() {
        // Example: host example.com, port 8080 and path /config give example.com:8080/config; the
        // path is appended as it stands.
        return AgentContext.getConfigHost() + ":" + AgentContext.getConfigPort() + AgentContext.getConfigPath();
    }
}
