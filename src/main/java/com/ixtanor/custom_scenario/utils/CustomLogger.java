/*
 * Appends timestamped lines to a fixed log file. For an exception it also writes the stack trace
 * to a second file, tagged with a random UUID that appears in the main log too, so the two entries
 * can be matched. Nothing is logged unless the main file already exists and is writable, and every
 * IOException is swallowed.
 */
package com.ixtanor.custom_scenario.utils;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.UUID;

public class CustomLogger {
    private static final File LOG = new File("/var/log/slamon/java.log");

    /**
     * With deleteFile set, an existing writable log is emptied by deleting and recreating it; a
     * missing file is not created here.
     */
    public CustomLogger(boolean deleteFile) {
        if (deleteFile && LOG.exists() && LOG.canWrite()) {
            LOG.delete();
            try {
                LOG.createNewFile();
            } catch (final IOException e) {
                // ignore
            }
        }
    }

    public void tryLog(final String s) {
        if (LOG.exists() && LOG.canWrite()) {
            try {
                Files.append(new Date() + " ->> " + s + "\n", LOG, Charset.defaultCharset());
            } catch (IOException ioException) {
                // ignore
            }
        }
    }

    public void tryLog(final Exception ex) {
        if (LOG.exists() && LOG.canWrite()) {
            try {
                final String uuid = UUID.randomUUID().toString();
                Files.append(new Date() + " ->> " + ex + " UUID = " + uuid + "\n", LOG, Charset.defaultCharset());
                // A PrintStream on a File truncates it, so this file holds only the latest
                // exception's trace.
                final File file = new File("/var/log/slamon/extended_java.log");
                try (final PrintStream ps = new PrintStream(file)) {
                    ps.println("UUID: " + uuid);
                    ex.printStackTrace(ps);
                }
            } catch (IOException ioException) {
                // ignore
            }
        }
    }
}
