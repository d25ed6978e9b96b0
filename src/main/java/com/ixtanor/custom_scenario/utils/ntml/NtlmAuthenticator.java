/*
 * Holds one login's host, domain, user name and password, and makes a fresh NtlmSession for every
 * handshake, passing the host as the workstation name. Every session gets its own challenge field,
 * so handshakes made from one authenticator never share challenge state. The version and
 * connection type are accepted but not stored.
 */
package com.ixtanor.custom_scenario.utils.ntml;

/**
 * Keeps the credentials of one NTLM login and hands them to the sessions that run its handshake.
 * The messages themselves are made by jcifs.
 */
public class NtlmAuthenticator {

    public enum NtlmVersion {
        ntlmv2
    }

    public enum ConnectionType {
        connectionOriented
    }

    private final String host;
    private final String domain;
    private final String username;
    private final String password;

    /**
     * jcifs answers a challenge with an NTLMv2 response on a connection-oriented exchange, the only
     * version and type there are; host is sent as the workstation.
     */
    public NtlmAuthenticator(NtlmVersion version, ConnectionType connectionType, String host,
            String domain, String username, String password) {
        this.host = host;
        this.domain = domain;
        this.username = username;
        this.password = password;
    }

    public NtlmSession createSession() {
        return new NtlmSession(host, domain, username, password);
    }
}
