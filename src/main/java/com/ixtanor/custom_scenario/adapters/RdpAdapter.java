package com.ixtanor.custom_scenario.adapters;

import com.ixtanor.custom_scenario.utils.rdp.Options;
import com.ixtanor.custom_scenario.utils.rdp.Rdp5;
import com.ixtanor.custom_scenario.utils.rdp.Secure;
import com.ixtanor.custom_scenario.utils.rdp.VChannels;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * A wrapper on top of RDP implementation of class {@link Rdp5}.
 */
public class RdpAdapter implements AutoCloseable {

  private Rdp5 rdpLayer;

  /**
   * Tries to extracts {@link Options} from given string in the format {@code IP[:port]}.
   *
   * @param server the full address of the server.
   * @return {@link Options} with values based on the given string.
   */
  public Options getOptions(String server) {
    // Splits at the first colon: "host:3390" gives host "host" and port 3390. Without a colon, the
    // port keeps its Options default. A non-numeric port throws NumberFormatException.
    int colonAt = server.indexOf(':');
    Options result = new Options();

    if (colonAt >= 0) {
      result.setHostname(server.substring(0, colonAt));
      result.setPort(Integer.parseInt(server.substring(colonAt + 1)));
    } else {
      result.setHostname(server);
    }

    return result;
  }

  public void connect(Options options) throws UnknownHostException {
    VChannels channels = new VChannels();
    Secure secureLayer = new Secure(channels, options);
    rdpLayer = new Rdp5(options, secureLayer);
    // The host name is resolved here, so an unknown host fails before any RDP traffic.
    rdpLayer.connect(InetAddress.getByName(options.getHostname()), options.getLogonFlags());
  }

  @Override
  public void close() {
    // Disconnects only a live connection. A layer that is no longer connected stays referenced.
    if (rdpLayer != null && rdpLayer.isConnected()) {
      rdpLayer.disconnect();
      rdpLayer = null;
    }
  }
}
