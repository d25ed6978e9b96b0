/*
 * Runs a command line on the local machine through sh -c and returns its standard output, trimmed.
 * close does nothing, so the adapter keeps no state and exec may be called any number of times.
 */
package com.ixtanor.custom_scenario.adapters;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Runs command lines on the machine of the agent.
 */
public class CommandLineAdapter implements AutoCloseable {

  /**
   * Runs a command line through {@code sh -c}.
   *
   * @param command the command line to run
   * @return the standard output of the command, trimmed
   * @throws IOException          if the command could not be started or its output read
   * @throws InterruptedException if the wait for the command was interrupted
   */
  public String exec(String command) throws IOException, InterruptedException {
    // The error output is dropped, so a full pipe cannot block the command.
    Process process = new ProcessBuilder("sh", "-c", command)
        .redirectError(new File("/dev/null"))
        .start();
    // The output is read to its end before waitFor, so a command that prints a lot cannot block on
    // a full pipe while this thread waits for it to exit.
    String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    process.waitFor();
    return output.trim();
  }

  @Override
  public void close() {
    // do nothing
  }
}
