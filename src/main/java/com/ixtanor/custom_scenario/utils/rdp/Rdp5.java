/*
 * Checks that an RDP server answers. connect opens a TCP socket to the given address on the
 * configured port, sends one fixed connection request and reads one TPKT-framed reply. It keeps
 * the socket only if that reply is a Connection Confirm; isConnected and disconnect then work on
 * the kept socket. The Secure argument and the logon flags are not used.
 */
package com.ixtanor.custom_scenario.utils.rdp;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Stand-in for an RDP client stack: connect makes only the transport's first exchange, an X.224
 * Connection Request in a TPKT, with an RDP negotiation request for standard RDP security, and
 * counts the server as connected once it answers with an X.224 Connection Confirm.
 */
public class Rdp5 {

    /**
     * Ten seconds, applied both to the TCP connect and to each read, so a silent server makes
     * connect fail instead of hanging.
     */
    private static final int TIMEOUT = 10_000;

    private static final byte[] CONNECTION_REQUEST = {
        // TPKT: version 3, reserved, length 19
        3, 0, 0, 19,
        // X.224 Connection Request: length indicator 14, CR, DST-REF, SRC-REF, class 0
        14, (byte) 0xE0, 0, 0, 0, 0, 0,
        // RDP_NEG_REQ: type 1, flags 0, length 8, requested protocols PROTOCOL_RDP
        1, 0, 8, 0, 0, 0, 0, 0
    };

    private final Options options;
    private Socket socket;

    public Rdp5(Options options, Secure secure) {
        this.options = options;
    }

    /**
     * A refused connection throws UncheckedIOException, and a reply that is no Connection Confirm
     * throws IllegalStateException.
     */
    public void connect(InetAddress server, int logonFlags) {
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(server, options.getPort()), TIMEOUT);
            s.setSoTimeout(TIMEOUT);
            s.getOutputStream().write(CONNECTION_REQUEST);
            s.getOutputStream().flush();
            final DataInputStream in = new DataInputStream(s.getInputStream());
            final byte[] tpkt = new byte[4];
            in.readFully(tpkt);
            // The TPKT length in bytes 2 and 3 is big-endian and counts the 4-byte header. For
            // example, 0x00 0x13 gives 19, so 15 bytes of TPDU are read next.
            final byte[] tpdu = new byte[((tpkt[2] & 0xFF) << 8 | (tpkt[3] & 0xFF)) - 4];
            in.readFully(tpdu);
            // The X.224 code sits in the high nibble of the second TPDU byte: 0xD0 means
            // Connection Confirm, and the low nibble is ignored.
            if (tpkt[0] != 3 || tpdu.length < 2 || (tpdu[1] & 0xF0) != 0xD0) {
                throw new IllegalStateException("No X.224 Connection Confirm from " + server);
            }
            socket = s;
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        } finally {
            // Closes the socket on every path that did not keep it, including the
            // IllegalStateException, which the IOException catch does not handle.
            if (socket != s) {
                disconnect(s);
            }
        }
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public void disconnect() {
        disconnect(socket);
        socket = null;
    }

    private static void disconnect(Socket s) {
        try {
            s.close();
        } catch (IOException ex) {
            // nothing left to release
        }
    }
}
