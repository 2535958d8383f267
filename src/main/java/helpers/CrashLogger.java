/*
 * Default uncaught-exception handler: writes the thread's name and the stack trace to its file,
 * then hands the exception on to the previous handler, when there was one.
 */
package helpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class CrashLogger implements Thread.UncaughtExceptionHandler {
    private final File file;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashLogger(File file, Thread.UncaughtExceptionHandler previous) {
        this.file = file;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
            out.println("thread " + thread.getName());
            error.printStackTrace(out);
        } catch (IOException ignored) {
            // the previous handler still runs
        }
        if (previous != null) {
            previous.uncaughtException(thread, error);
        }
    }
}
