/*
 * Opens an SSH session with JSch using a password and runs commands over it one channel at a time.
 * connect must succeed before exec is called. Each exec opens its own exec channel on the shared
 * session, reads that channel's output to the end and closes it. close ends the session.
 */
package com.ixtanor.custom_scenario.adapters;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Simple JSch-based SSH client that runs commands on a remote host.
 */
public class SshAdapter implements AutoCloseable {

  private Session session;

  /**
   * Connects to the host and authenticates with the password.
   *
   * @param user     user name
   * @param password user password
   * @param host     SSH server host
   * @param port     SSH server port
   * @throws JSchException if the connection or the authentication fails
   */
  public void connect(String user, String password, String host, int port) throws JSchException {
    // The connection is kept for exec(). Calling connect again replaces the reference.
    session = new JSch().getSession(user, host, port);
    session.setPassword(password);
    // The agent keeps no known_hosts, so the host key is accepted.
    session.setConfig("StrictHostKeyChecking", "no");
    session.connect();
  }

  /**
   * Runs a command on the connected host.
   *
   * @param command the command line to run
   * @return the standard output of the command, trimmed
   * @throws JSchException if the command could not be started
   * @throws IOException   if the output could not be read
   */
  public String exec(String command) throws JSchException, IOException {
    // Throws NullPointerException if connect() has not succeeded yet.
    ChannelExec channel = (ChannelExec) session.openChannel("exec");
    try {
      channel.setCommand(command);
      // The stream is taken before channel.connect, as JSch needs, so output that comes right
      // after the command starts is not lost. Reading it to end of stream waits until the remote
      // command closes its output.
      InputStream output = channel.getInputStream();
      channel.connect();
      return IOUtils.toString(output, StandardCharsets.UTF_8).trim();
    } finally {
      // Only the channel is closed here, even when reading fails. The session stays open for the
      // next exec.
      channel.disconnect();
    }
  }

  @Override
  public void close() {
    if (session != null) {
      session.disconnect();
      // After close, exec throws NullPointerException, and a second close does nothing.
      session = null;
    }
  }
}
