/*
 * Opens an FTP connection, logs in and returns the live client, keeping the same reference so that
 * close can log out and disconnect. If connect throws, the client is left unconnected, and close
 * then skips it because of the isConnected check.
 */
package com.ixtanor.custom_scenario.adapters;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPClient;

/**
 * Simple FTP client based on Apache Commons Net.
 */
public class FtpAdapter implements AutoCloseable {

  private FTPClient client;

  /**
   * Connects to the FTP server and logs in.
   *
   * @param host     FTP server host
   * @param port     FTP server port
   * @param username user name
   * @param password user password
   * @return the logged-in {@link FTPClient}
   * @throws IOException if the server can't be reached or refuses the login, with its reply
   */
  public FTPClient connect(String host, int port, String username, String password)
      throws IOException {
    // The client is kept for close(). Calling connect again replaces the reference.
    client = new FTPClient();
    client.connect(host, port);
    // login returns false on refused credentials instead of throwing, so the server's reply text
    // is read before disconnecting and carried in the IOException.
    if (!client.login(username, password)) {
      String reply = client.getReplyString();
      client.disconnect();
      throw new IOException(reply.trim());
    }
    return client;
  }

  @Override
  public void close() throws IOException {
    if (client != null && client.isConnected()) {
      try {
        client.logout();
      } finally {
        // Runs even when logout throws, so the socket is always released.
        client.disconnect();
      }
    }
    client = null;
  }
}
