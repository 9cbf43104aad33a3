/*
 * Tests that a Logger taken from LoggerFactory before a FileLogger is set still writes to that
 * file. Messages below the level are dropped, and a second FileLogger on the same path appends
 * instead of overwriting.
 */
package welvilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import welvilio.log.FileLogger;
import welvilio.log.Logger;
import welvilio.log.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loggerTakenEarlierWritesThroughTheFileLoggerSetLater() throws Exception {
        Logger logger = LoggerFactory.getLogger();
        File file = new File(folder.getRoot(), "sdk.log");
        LoggerFactory.setLogger(new FileLogger(file.getPath()));
        // The level is set through the logger taken earlier, after the file logger is in place.
        // The verbose line below is under DEBUG and must not reach the file.
        logger.setLevel(Log.DEBUG);
        logger.verbose("below the level");
        logger.debug("first");
        logger.error("second", new IllegalStateException("cause"));

        // a new file logger on the same path appends
        LoggerFactory.setLogger(new FileLogger(file.getPath()));
        logger.debug("below the new logger's level");
        logger.warn("third");

        String text = new String(Files.readAllBytes(file.toPath()));
        assertTrue(text.contains("first") && text.contains("second") && text.contains("IllegalStateException: cause"));
        // "third" coming last shows the second logger wrote after the earlier lines and did not
        // truncate them.
        assertTrue(text.trim().endsWith("third"));
        // One indexOf covers both messages that should have been dropped, since both start with
        // "below the".
        assertEquals(-1, text.indexOf("below the"));
    }
}
