/*
 * Records the stack trace of any uncaught exception in private preferences, then passes the
 * exception to whatever default handler was set before. init must run before a crash can be
 * caught: it reads the current default, keeps it as previous and installs a new instance. On a
 * crash the trace is printed into a string and committed synchronously, and only after that is the
 * earlier handler called.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stores the stack trace of an uncaught crash under "last_crash" in the preferences
 * "CRASH_REPORTS", so MainActivity can offer it at the next start, then hands the crash on to the
 * handler that was installed before.
 */
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    /**
     * Installs the handler once per process; later calls keep the installed one.
     */
    public static void init(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping when a CrashHandler is already the default keeps a second one from wrapping the
        // first and saving every trace twice.
        if (current instanceof CrashHandler) return;
        // The application context is kept because the handler stays installed for the life of the
        // process, beyond any one activity.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(context.getApplicationContext(), current));
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // commit() writes before the process dies; apply() might not get the chance.
        context.getSharedPreferences("CRASH_REPORTS", Context.MODE_PRIVATE)
                .edit()
                .putString("last_crash", trace.toString())
                .commit();
        // previous is null when no default handler existed before init; then the trace is only
        // saved.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
