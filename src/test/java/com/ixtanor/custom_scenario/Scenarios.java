/*
 * Creates a fresh self-signed localhost key pair with keytool when the class is first used, and
 * points the JVM's default trust store at it. TLS servers built from serverTls are therefore
 * accepted by clients in this JVM, or in a child JVM given the same properties. run executes a
 * script in process, closedPort gives a port with no listener, and startLineServer runs a line
 * echo server that can switch a connection to TLS.
 */
package com.ixtanor.custom_scenario;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Runs a scenario script as the agent does, through CustomScenario and its AdapterManager, and
 * makes the certificate for localhost that the tests' TLS servers use and the JVM trusts.
 */
public final class Scenarios {

    private static final File KEY_STORE = new File("target/localhost.p12");

    static {
        // Deleting the old store first lets keytool create the alias again, since keytool refuses
        // an alias that already exists.
        KEY_STORE.delete();
        try {
            // The SAN entries make the certificate match both localhost and 127.0.0.1. waitFor
            // makes sure the store exists before the properties below point at it.
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", KEY_STORE.getPath(), "-storepass", "changeit").inheritIO().start().waitFor();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        // Set here, before any default SSL context is made in this JVM, because the default trust
        // store is read only once.
        System.setProperty("javax.net.ssl.trustStore", KEY_STORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    private Scenarios() {
    }

    /**
     * Returns the last result line, e.g. "0 12 CPU=3 name=value".
     */
    public static String run(String script) throws Exception {
        final CustomScenario scenario = new CustomScenario("127.0.0.1", script);
        scenario.run();
        return scenario.getLastResult();
    }

    /**
     * Builds a server-side TLS context from the generated key store. The null trust managers and
     * random source leave those parts to the JDK defaults.
     */
    public static SSLContext serverTls() throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEY_STORE)) {
            store.load(in, "changeit".toCharArray());
        }
        final KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        final SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public static int closedPort() throws Exception {
        // The port is free only until something else takes it. With this socket closed, a
        // connection to the port is refused at once.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Answers each line with "ECHO line", marked "tls" once "starttls" has switched the connection
     * to TLS.
     */
    public static int startLineServer() throws Exception {
        // Port 0 with backlog 5 on the loopback address only; the chosen port is returned at the
        // end.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final Thread thread = new Thread(() -> {
            while (true) {
                // Serves one connection at a time: the next accept waits until this client
                // disconnects or fails.
                try (Socket socket = server.accept()) {
                    Socket current = socket;
                    BufferedReader in = new BufferedReader(new InputStreamReader(current.getInputStream()));
                    PrintWriter out = new PrintWriter(current.getOutputStream(), true);
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        if ("starttls".equals(line)) {
                            out.println("OK starttls");
                            // The OK reply goes out in plain text before the switch. The TLS
                            // socket is layered over the accepted one with autoClose true, and
                            // server mode is set before the first read starts the handshake.
                            current = serverTls().getSocketFactory().createSocket(socket, "localhost", 0, true);
                            ((SSLSocket) current).setUseClientMode(false);
                            in = new BufferedReader(new InputStreamReader(current.getInputStream()));
                            out = new PrintWriter(current.getOutputStream(), true);
                        } else {
                            // For example, "hi" on a plain connection gives "ECHO hi", and
                            // "secret" after starttls gives "ECHO secret tls".
                            out.println("ECHO " + line + (current instanceof SSLSocket ? " tls" : ""));
                        }
                    }
                } catch (Exception ex) {
                    // the next connection is served anew
                }
            }
        });
        // A daemon thread, so the endless accept loop does not keep the JVM running after the
        // tests.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }
}
