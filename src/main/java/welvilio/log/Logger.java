package welvilio.log;

/**
 * Logging interface of the agent. Levels are those of android.util.Log: a message is written
 * when its priority is at least the level set.
 */
public interface Logger {

    void verbose(String message);

    void debug(String message);

    void info(String message);

    void warn(String message);

    void error(String message);

    void error(String message, Throwable cause);

    /**
     * Takes an android.util.Log priority constant, for example Log.DEBUG (3).
     */
    void setLevel(int level);
}
