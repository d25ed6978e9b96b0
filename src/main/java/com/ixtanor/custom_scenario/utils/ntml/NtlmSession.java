/*
 * Runs one NTLM handshake with jcifs. generateNegotiateMessage gives the first message,
 * processChallengeMessage parses the server's reply into the held challenge, and
 * generateAuthenticateMessage answers that challenge with the stored credentials. The calls must
 * come in that order, since the answer is built from the parsed challenge.
 */
package com.ixtanor.custom_scenario.utils.ntml;

import java.io.IOException;
import java.io.UncheckedIOException;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

/**
 * One NTLM handshake: the negotiate message, then the answer to the server's challenge.
 */
public class NtlmSession {

    private final String workstation;
    private final String domain;
    private final String username;
    private final String password;
    /**
     * Stays null until processChallengeMessage succeeds. A later challenge replaces the earlier
     * one.
     */
    private Type2Message challenge;

    NtlmSession(String workstation, String domain, String username, String password) {
        this.workstation = workstation;
        this.domain = domain;
        this.username = username;
        this.password = password;
    }

    public byte[] generateNegotiateMessage() {
        return new Type1Message(Type1Message.getDefaultFlags(), domain, workstation).toByteArray();
    }

    /**
     * A challenge that is no NTLM message throws UncheckedIOException.
     */
    public void processChallengeMessage(byte[] message) {
        try {
            challenge = new Type2Message(message);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public byte[] generateAuthenticateMessage() {
        // The flags are taken from the challenge, so the answer follows what the server offered.
        return new Type3Message(challenge, password, domain, username, workstation,
                Type3Message.getDefaultFlags(challenge)).toByteArray();
    }
}
