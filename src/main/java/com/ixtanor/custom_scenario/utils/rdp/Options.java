/*
 * Holds the host name and port an RDP connection would use, with the port starting at 3389. It
 * reports a fixed set of logon flags that no setter can change.
 */
package com.ixtanor.custom_scenario.utils.rdp;

/**
 * Stand-in for the options of an RDP client stack: the server's host name and port, and the logon
 * flags that the connection would send.
 */
public class Options {

    /**
     * INFO_MOUSE, INFO_DISABLECTRLALTDEL, INFO_UNICODE and INFO_MAXIMIZESHELL.
     */
    private static final int LOGON_FLAGS = 0x33;

    private String hostname;
    /**
     * 3389 is the standard RDP port, used unless setPort is called.
     */
    private int port = 3389;

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getLogonFlags() {
        return LOGON_FLAGS;
    }
}
