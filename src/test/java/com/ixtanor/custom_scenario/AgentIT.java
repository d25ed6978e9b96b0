/*
 * Starts the packaged agent in a child JVM and drives it over its loopback command port, sending
 * one command line per connection and reading one reply line. The test stores scenarios, runs them
 * and polls their results. It checks that bad ids and non-loopback addresses are refused, that two
 * scenarios run one after the other, and that TLS works inside the jar. Finally it removes every
 * scenario, so the agent exits with status 0.
 */
package com.ixtanor.custom_scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs the agent from its jar, as the README starts it, in a process of its own, since removing
 * its last scenario ends the process. Runs in the verify phase, once the jar is built.
 */
class AgentIT {

    /**
     * The agent listens anew after each command, so a connection made before it does is refused,
     * or reset unread, and is made again.
     */
    private static String send(String command) throws Exception {
        // Up to 100 attempts, 100 ms apart, so about ten seconds in all before giving up with
        // ConnectException.
        for (int attempt = 0; attempt < 100; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", Main.PORT)) {
                socket.setSoTimeout(10_000);
                new PrintWriter(socket.getOutputStream(), true).println(command);
                final String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                // A null reply means the agent closed the connection before answering, so the
                // command is sent again.
                if (reply != null) {
                    return reply;
                }
            } catch (SocketException ex) {
                // not listening yet
            }
            Thread.sleep(100);
        }
        throw new ConnectException("no reply to " + command);
    }

    private static String awaitResult(long id) throws Exception {
        String result = send("4 " + id);
        // "1 0" is the reply while the agent holds no result, either before the run ends or after
        // the result was read. Polling stops after about ten seconds and returns the last reply.
        for (int i = 0; i < 100 && "1 0".equals(result); i++) {
            Thread.sleep(100);
            result = send("4 " + id);
        }
        return result;
    }

    @Test
    void storesRunsAndRemovesScenariosOneAtATime() throws Exception {
        // Started first, so the TLS scenario below has a local peer that switches to TLS on
        // request.
        final int linePort = Scenarios.startLineServer();
        // The trust store that Scenarios' static initializer set up is passed on, so the child JVM
        // trusts the generated localhost certificate as well.
        final Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=changeit", "-jar", "target/custom-scenario.jar", "1")
                .inheritIO().start();
        try {
            assertEquals("0", send("1 1 127.0.0.1 output.cpu = 7; output.state = 'up';"));
            // A script that does not parse is refused when stored, with reply 1.
            assertEquals("1", send("1 2 127.0.0.1 var broken = ;"));
            assertEquals("0", send("3 1"));
            // The result line holds the status, a number, and the output fields: cpu is shown as
            // CPU, while state keeps its name.
            assertTrue(awaitResult(1).matches("0 \\d+ CPU=7 state=up"));
            // Reading a result consumes it, so a second read gives 1 0.
            assertEquals("1 0", send("4 1"));
            // Running an id that was never stored fails.
            assertEquals("1", send("3 9"));
            // A command without an id, or with one that is no number, fails and the agent goes on.
            assertEquals("1", send("3"));
            assertEquals("1", send("4 x"));
            // Only this machine may send commands: the agent listens on the loopback address alone.
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        assertThrows(ConnectException.class, () -> new Socket(address, Main.PORT).close());
                    }
                }
            }

            // With one scenario at a time, the second starts only once the first has ended.
            assertEquals("0", send("1 3 127.0.0.1 java.lang.Thread.sleep(500); output.ended = java.lang.System.currentTimeMillis();"));
            assertEquals("0", send("1 4 127.0.0.1 output.began = java.lang.System.currentTimeMillis();"));
            assertEquals("0", send("3 3"));
            assertEquals("0", send("3 4"));
            // Scenario 3 records when it finished and scenario 4 when it started, so began >=
            // ended shows that 4 waited for 3.
            final long ended = Long.parseLong(awaitResult(3).split("ended=")[1]);
            final long began = Long.parseLong(awaitResult(4).split("began=")[1]);
            assertTrue(began >= ended, began + " < " + ended);

            // TLS in the jar needs the multi-release classes of BouncyCastle, which Main puts first.
            assertEquals("0", send("1 5 127.0.0.1 var t = manager.getTextAdapter(); t.open('localhost', " + linePort
                    + "); t.send('starttls'); t.receive('OK'); t.send('secret'); t.receive('ECHO secret tls');"));
            assertEquals("0", send("3 5"));
            assertTrue(awaitResult(5).startsWith("0 "));
            assertEquals("0", send("2 5"));

            assertEquals("0", send("2 1"));
            // Fails because the store of id 2 was refused above.
            assertEquals("1", send("2 2"));
            assertEquals("0", send("2 3"));
            assertEquals("0", send("2 4"));
            // Removing the last stored scenario makes the agent process end by itself, here within
            // ten seconds.
            assertTrue(agent.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, agent.exitValue());
        } finally {
            // Kills the agent when an assertion failed before it could exit.
            agent.destroyForcibly();
        }
    }
}
