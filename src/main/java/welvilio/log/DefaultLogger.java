/*
 * Filters messages by an android.util.Log priority threshold and passes those that get through to
 * an overridable write hook; every public level method funnels into the one private log method.
 * The no-argument constructor uses tag "Welvilio" at WARN, so verbose, debug and info messages are
 * dropped until setLevel lowers the level.
 */
package welvilio.log;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag.
 */
public class DefaultLogger implements Logger {

    private final String tag;

    private int level;

    public DefaultLogger() {
        this("Welvilio", Log.WARN);
    }

    protected DefaultLogger(String tag, int level) {
        this.tag = tag;
        this.level = level;
    }

    public final void verbose(String message) {
        log(Log.VERBOSE, message, null);
    }

    public final void debug(String message) {
        log(Log.DEBUG, message, null);
    }

    public final void info(String message) {
        log(Log.INFO, message, null);
    }

    public final void warn(String message) {
        log(Log.WARN, message, null);
    }

    public final void error(String message) {
        log(Log.ERROR, message, null);
    }

    public final void error(String message, Throwable cause) {
        log(Log.ERROR, message, cause);
    }

    public final void setLevel(int level) {
        this.level = level;
    }

    private void log(int priority, String message, Throwable cause) {
        // Log's priority constants rise with severity, so with level WARN (5) a DEBUG (3) message
        // fails 3 >= 5 and is dropped.
        if (priority >= level) {
            // A cause is appended after a newline as its full stack trace text.
            write(priority, tag, cause == null ? message : message + "\n" + Log.getStackTraceString(cause));
        }
    }

    /**
     * Subclasses override this to send output elsewhere; it receives only messages that passed the
     * level check, already joined with any stack trace.
     */
    protected void write(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
