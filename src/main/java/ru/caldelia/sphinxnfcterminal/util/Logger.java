/*
 * File logging that can be switched on and off at run time, with the switch persisted in private
 * shared preferences. init must run on the main thread before anything else; until then enabled()
 * returns false and enable and disable do nothing. Turning logging on opens log.txt in the app's
 * external files directory for appending and writes a timestamped begin marker, and turning it off
 * writes an end marker and closes the file. Logger instances only carry a tag, and their log
 * methods can be called from any thread and write through the shared static writer.
 */
package ru.caldelia.sphinxnfcterminal.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class Logger {

    private static final String sPreferencesName = "ru.caldelia.nfcterminal.util.Logger.preferences";
    private static final String sEnabledKey = "enabled";
    private static final SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final String sBeginMarker = "++++++++++++++++++++++++++++++++++++++++++++++++++";
    private static final String sEndMarker = "--------------------------------------------------";

    /**
     * Null until init runs; it and sWriter are only changed on the main thread.
     */
    private static AtomicBoolean sEnabled = null;
    private static BufferedWriter sWriter = null;

    /**
     * Callers must already have set the flag to true and have no writer open, otherwise this
     * throws IllegalStateException. If the FileWriter cannot be created, the IOException is only
     * logged, sWriter stays null and log calls write nothing.
     */
    private static void openLogfile(Context context) {
        MainThread.checkCurrent();

        if (sWriter != null)
            throw new IllegalStateException();
        if (sEnabled == null)
            throw new IllegalStateException();
        if (sEnabled.get() == false)
            throw new IllegalStateException();

        try {
            final File file = new File(context.getExternalFilesDir(null), "log.txt");

            FileWriter fileWriter = new FileWriter(file, true);

            sWriter = new BufferedWriter(fileWriter);

            sWriter.newLine();
            sWriter.write(sBeginMarker);
            sWriter.write(sFormat.format(new Date()));
            sWriter.write(sBeginMarker);
            sWriter.newLine();

            sWriter.flush();
        } catch (IOException e) {
            Log.d(Logger.class.getName(), "openLogfile(). got io exception", e);
        }
    }

    /**
     * Mirror of openLogfile: the flag must already be false and a writer must be open. sWriter is
     * set back to null only after a successful close.
     */
    private static void closeLogfile(Context context) {
        MainThread.checkCurrent();

        if (sWriter == null)
            throw new IllegalStateException();
        if (sEnabled == null)
            throw new IllegalStateException();
        if (sEnabled.get() == true)
            throw new IllegalStateException();

        try {
            sWriter.newLine();
            sWriter.write(sEndMarker);
            sWriter.write(sFormat.format(new Date()));
            sWriter.write(sEndMarker);
            sWriter.newLine();

            sWriter.flush();

            sWriter.close();
            sWriter = null;
        } catch (IOException e) {
            Log.d(Logger.class.getName(), "closeLogfile(). got io exception", e);
        }
    }

    public static boolean enabled() {
        MainThread.checkCurrent();

        if (sEnabled == null)
            return false;

        return sEnabled.get();
    }

    public static void enable(Context context) {
        MainThread.checkCurrent();

        if (sEnabled == null)
            return;

        // compareAndSet makes repeated calls do nothing. Only a false-to-true change persists the
        // flag and opens the file, and the flag is set before openLogfile because that method
        // checks it.
        if (sEnabled.compareAndSet(false, true)) {
            context.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(sEnabledKey, true)
                    .apply();

            if (sWriter != null)
                return;

            openLogfile(context);
        }
    }

    public static void disable(Context context) {
        MainThread.checkCurrent();

        if (sEnabled == null)
            return;

        // Same pattern: the flag is cleared first because closeLogfile requires it to be false.
        if (sEnabled.compareAndSet(true, false)) {
            context.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(sEnabledKey, false)
                    .apply();

            if (sWriter == null)
                return;

            closeLogfile(context);
        }
    }

    public static void init(Context context) {
        MainThread.checkCurrent();

        boolean enabled = context.getSharedPreferences(sPreferencesName, Context.MODE_PRIVATE)
                .getBoolean(sEnabledKey, false);

        // A new flag is created on each call from the persisted value, and a true value opens the
        // file at once.
        sEnabled = new AtomicBoolean(enabled);

        if (enabled) {
            openLogfile(context);
        }
    }

    private final String mTag;

    public Logger(String tag) {
        mTag = tag;
    }

    public void log(String log) {
        try {
            // The writer is read once into a local, so a concurrent disable cannot null it between
            // the check and the writes; any IOException, including one from a writer closed
            // meanwhile, is swallowed.
            final BufferedWriter writer = sWriter;
            if (writer == null)
                return;
            if (sEnabled == null)
                return;
            if (!sEnabled.get())
                return;

            writer.write(getLogString(log));
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
        }
    }

    /**
     * Same as log(String), but also writes the throwable's stack trace after the line.
     */
    public void log(String log, Throwable tr) {
        try {
            final BufferedWriter writer = sWriter;
            if (writer == null)
                return;
            if (sEnabled == null)
                return;
            if (!sEnabled.get())
                return;

            writer.write(getLogString(log));
            writer.newLine();
            writer.write(Log.getStackTraceString(tr));
            writer.newLine();
            writer.flush();
        } catch (IOException e) {
        }
    }

    /**
     * Builds lines such as "date. tag. thread=[name]. log=[text]". The shared SimpleDateFormat is
     * locked here because the log methods run on any thread.
     */
    private String getLogString(String log) {
        final String date;
        synchronized (sFormat) {
            date = sFormat.format(new Date());
        }
        return date + ". " + mTag
                + ". thread=[" + Thread.currentThread().getName() + "]. log=[" + log + "]";
    }
}
