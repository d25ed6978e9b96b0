package com.ixtanor.custom_scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Runs the agent in a process of its own, since removing its last scenario ends the process.
 */
class AgentTest {

    /**
     * The agent listens anew after each command, so a connection made before it does is refused,
     * or reset unread, and is made again.
     */
    private static String send(String command) throws Exception {
        for (int attempt = 0; attempt < 100; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", Main.PORT)) {
                new PrintWriter(socket.getOutputStream(), true).println(command);
                final String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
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
        for (int i = 0; i < 100 && "1 0".equals(result); i++) {
            Thread.sleep(100);
            result = send("4 " + id);
        }
        return result;
    }

    @Test
    void storesRunsAndRemovesScenariosOneAtATime() throws Exception {
        final String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        final Process agent = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                Main.class.getName(), "1").inheritIO().start();
        try {
            assertEquals("0", send("1 1 127.0.0.1 output.cpu = 7; output.state = 'up';"));
            assertEquals("1", send("1 2 127.0.0.1 var broken = ;"));
            assertEquals("0", send("3 1"));
            assertTrue(awaitResult(1).matches("0 \\d+ CPU=7 state=up"));
            assertEquals("1 0", send("4 1"));
            assertEquals("1", send("3 9"));

            // With one scenario at a time, the second starts only once the first has ended.
            assertEquals("0", send("1 3 127.0.0.1 java.lang.Thread.sleep(500); output.ended = java.lang.System.currentTimeMillis();"));
            assertEquals("0", send("1 4 127.0.0.1 output.began = java.lang.System.currentTimeMillis();"));
            assertEquals("0", send("3 3"));
            assertEquals("0", send("3 4"));
            final long ended = Long.parseLong(awaitResult(3).split("ended=")[1]);
            final long began = Long.parseLong(awaitResult(4).split("began=")[1]);
            assertTrue(began >= ended, began + " < " + ended);

            assertEquals("0", send("2 1"));
            assertEquals("1", send("2 2"));
            assertEquals("0", send("2 3"));
            assertEquals("0", send("2 4"));
            assertTrue(agent.waitFor(10, TimeUnit.SECONDS));
            assertEquals(0, agent.exitValue());
        } finally {
            agent.destroyForcibly();
        }
    }
}
