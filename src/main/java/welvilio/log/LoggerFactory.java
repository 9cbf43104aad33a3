package welvilio.log;

/**
 * Hands out the agent's logger. The logger handed out forwards to the one set last, so a class
 * that keeps it in a static field follows a later setLogger.
 */
public final class LoggerFactory {

    /**
     * Volatile, so a setLogger on one thread is seen by the forwarder on every other thread.
     */
    private static volatile Logger current = new DefaultLogger();

    private static final Logger forwarder = new Logger() {
        public void verbose(String message) { current.verbose(message); }
        public void debug(String message) { current.debug(message); }
        public void info(String message) { current.info(message); }
        public void warn(String message) { current.warn(message); }
        public void error(String message) { current.error(message); }
        public void error(String message, Throwable cause) { current.error(message, cause); }
        // Changes only the logger that is current now. A later setLogger does not carry this level
        // over.
        public void setLevel(int level) { current.setLevel(level); }
    };

    private LoggerFactory() {
    }

    public static Logger getLogger() {
        return forwarder;
    }

    /**
     * Not checked: after setLogger(null), every forwarded call throws NullPointerException.
     */
    public static void setLogger(Logger logger) {
        current = logger;
    }
}
