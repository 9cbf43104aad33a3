/*
 * Keeps DefaultLogger's level filtering but sends output to a file instead of Logcat, opening the
 * file in append mode once per message.
 */
package welvilio.log;

import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Appends each message as one line to the file at the given path.
 */
public final class FileLogger extends DefaultLogger {

    private final String path;

    public FileLogger(String path) {
        super("Welvilio", Log.WARN);
        this.path = path;
    }

    @Override
    protected synchronized void write(int priority, String tag, String message) {
        try (Writer writer = new FileWriter(path, true)) {
            writer.write(System.currentTimeMillis() + " " + priority + " " + tag + ": " + message + "\n");
        } catch (IOException e) {
            // A write failure is reported to Logcat rather than thrown back to the code that
            // logged.
            Log.e(tag, "cannot write log file " + path, e);
        }
    }
}
