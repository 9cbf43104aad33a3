package welvilio.log;

import android.util.Log;

/**
 * The SDK's own log, always on: every level is written, under its own tag.
 */
public final class SdkLogger extends DefaultLogger {

    public SdkLogger() {
        // VERBOSE is the lowest Android priority, so every message passes the filter.
        super("WelvilioSDK", Log.VERBOSE);
    }
}
