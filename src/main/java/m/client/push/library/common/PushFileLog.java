/*
 * Appends timestamped lines to push_log.txt in the directory given to setLogDir, which must be
 * called before any write. Both methods lock the class, so lines from different threads never
 * interleave. Each write opens the file, appends and closes it again, and a failed write is only
 * reported to logcat.
 */
package m.client.push.library.common;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The file log: one timestamped line per call, appended to push_log.txt in the app's files dir.
 */
public class PushFileLog {
    private static final String FILE_NAME = "push_log.txt";
    private static File sLogFile;

    static synchronized void setLogDir(File dir, boolean append) {
        sLogFile = new File(dir, FILE_NAME);
        if (!append) {
            // With append off, the old file is deleted now and the next write creates it again.
            sLogFile.delete();
        }
    }

    public static synchronized void write(String format, Object... args) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + String.format(format, args) + "\n";
        // Opening in append mode adds each line to the end of the file, or creates the file if it
        // is missing.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(sLogFile, true), StandardCharsets.UTF_8)) {
            writer.write(line);
        } catch (IOException e) {
            Log.w("PushFileLog", "file log write failed: " + e.getMessage());
        }
    }
}
