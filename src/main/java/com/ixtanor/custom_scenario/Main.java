/*
 * Runs a loopback-only line server that stores, queues and runs CustomScenario objects by numeric
 * id. Each accepted connection is served one command line, whose first space-separated token picks
 * add, remove, start or read-last-result. The reply is one line: "0" for success, "1" for failure,
 * or a result string. Started scenarios wait in SCENARIO_EXECUTION_QUEUE, and
 * checkScriptQueueExecution runs them on new threads, at most PARALLEL_THREADS at once. Each
 * finishing scenario calls releaseActiveThreads to free its slot and pull the next id.
 */
package com.ixtanor.custom_scenario;

import com.ixtanor.custom_scenario.utils.CustomLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class Main {
    
    public static CustomLogger LOGGER = new CustomLogger(true);
    public static final int PORT = 5556;
    
    /**
     * Maximum number of scenario threads running at once; it is set from the first program
     * argument.
     */
    private static int PARALLEL_THREADS = 1;
    private static final Map<Long, CustomScenario> SCENARIOS_STORAGE = new ConcurrentHashMap<>();
    /**
     * Counts reserved run slots. It is raised before a thread starts and lowered when that thread
     * finishes or could not be started.
     */
    private static final AtomicInteger CURRENTLY_ACTIVE = new AtomicInteger(0);
    /**
     * Ids waiting for a free slot; startScenario keeps each id in it at most once.
     */
    private static final Queue<Long> SCENARIO_EXECUTION_QUEUE = new ConcurrentLinkedQueue<>();
    
    public static void main(String[] args) {
        // A non-numeric argument throws here and ends the program before the server starts.
        if (args.length > 0) {
            PARALLEL_THREADS = Integer.parseInt(args[0]);
        }
        // These levels silence HtmlUnit logging, leaving only warnings from its JavaScript engine.
        Logger jsLogger = Logger.getLogger("com.gargoylesoftware.htmlunit.javascript.JavaScriptEngine");
        jsLogger.setLevel(Level.WARNING);
        
        Logger cssErrorLogger = Logger.getLogger("com.gargoylesoftware.htmlunit.DefaultCssErrorHandler");
        cssErrorLogger.setLevel(Level.OFF);
        
        Logger jsErrorListenerLogger = Logger.getLogger("com.gargoylesoftware.htmlunit.javascript.DefaultJavaScriptErrorListener");
        jsErrorListenerLogger.setLevel(Level.OFF);
        
        Logger documentLogger = Logger.getLogger("com.gargoylesoftware.htmlunit.javascript.host.dom.Document");
        documentLogger.setLevel(Level.OFF);
        
        Logger incorrectnessLogger = Logger.getLogger("com.gargoylesoftware.htmlunit.IncorrectnessListenerImpl");
        incorrectnessLogger.setLevel(Level.OFF);
        
        // Position 1 puts Bouncy Castle ahead of every other installed security provider.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
        
        String input;
        
        while (true) {
            // Both sockets are closed however the connection ends, so the port can be bound again.
            try (ServerSocket serverSocket = new ServerSocket(Main.PORT, 50, InetAddress.getLoopbackAddress()); //Server socket, for this machine only
                 Socket clientSocket = serverSocket.accept()) { //accept the client connection
                BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())); //get the client message
                PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                while ((input = in.readLine()) != null) {
                    final String[] commandArray = input.split(" ");
                    String result = getLiteralResult(false);
                    // An unknown or empty command falls through with the default reply "1".
                    switch (commandArray[0]) {
                        case "1": // addScenario
                            result = addScenario(commandArray);
                            break;
                        case "2": // removeScenario
                            result = removeScenario(commandArray);
                            // Removing the last stored scenario sends the reply and then exits the
                            // whole process.
                            if (SCENARIOS_STORAGE.isEmpty()) {
                                out.println(result);
                                System.exit(0);
                            }
                            break;
                        case "3": // startScenario
                            result = startScenario(commandArray);
                            break;
                        case "4": // getLastResult
                            result = getLastResult(commandArray);
                            break;
                    }
                    out.println(result);
                    // Closing everything after the first reply limits each connection to one
                    // command. The next readLine then fails with an IOException, which the outer
                    // catch swallows before a new server socket is bound.
                    in.close();
                    out.close();
                    clientSocket.close();
                    serverSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }
    
    /**
     * Replies use "0" for true and "1" for false.
     */
    public static String getLiteralResult(boolean result) {
        return result ? "0" : "1";
    }
    
    private static String addScenario(String[] commands) {
        try {
            // The command layout is "1 <id> <address> <script...>". For example, "1 7 host var a =
            // 1;" gives id 7, address host and script "var a = 1;". The script tokens are rejoined
            // with single spaces, so the script must fit on one line, and an existing id is
            // replaced.
            final String script = StringUtils.join(Arrays.copyOfRange(commands, 3, commands.length), ' ');
            LOGGER.tryLog("Script to add: " + script);
            final CustomScenario cs = new CustomScenario(commands[2], script);
            SCENARIOS_STORAGE.put(Long.parseLong(commands[1]), cs);
            return getLiteralResult(true);
        } catch (Exception ex) {
            // Any failure, including too few tokens, a bad id or a compile error, is reported as
            // "1".
            return getLiteralResult(false);
        }
    }
    
    private static String removeScenario(String[] commands) {
        try {
            final long id = Long.parseLong(commands[1]);
            // Dropping the queued id too keeps a removed scenario from being started. The reply is
            // "0" only if the id was stored.
            SCENARIO_EXECUTION_QUEUE.remove(id);
            return getLiteralResult(SCENARIOS_STORAGE.remove(id) != null);
        } catch (Exception ex) {
            return getLiteralResult(false);
        }
    }
    
    private static String startScenario(String[] commands) {
        try {
            final long id = Long.parseLong(commands[1]);
            final CustomScenario cs = SCENARIOS_STORAGE.get(id);
            // Unknown ids and ids already waiting are rejected, so repeated starts do not queue
            // duplicates.
            if (cs != null && !SCENARIO_EXECUTION_QUEUE.contains(id)) {
                SCENARIO_EXECUTION_QUEUE.add(id);
                checkScriptQueueExecution();
                return getLiteralResult(true);
            } else {
                return getLiteralResult(false);
            }
        } catch (Exception ex) {
            return getLiteralResult(false);
        }
    }
    
    private static String getLastResult(String[] commands) {
        try {
            final CustomScenario cs = SCENARIOS_STORAGE.get(Long.parseLong(commands[1]));
            if (cs != null) {
                // Reading consumes the result; see CustomScenario.getLastResult.
                return cs.getLastResult();
            } else {
                return getLiteralResult(false);
            }
        } catch (Exception ex) {
            return getLiteralResult(false);
        }
    }
    
    /**
     * Synchronized because both the socket loop and finishing scenario threads call it. Each call
     * starts at most one scenario.
     */
    private static synchronized void checkScriptQueueExecution() {
        if ((!SCENARIO_EXECUTION_QUEUE.isEmpty()) && (CURRENTLY_ACTIVE.get() < PARALLEL_THREADS)) {
            CURRENTLY_ACTIVE.incrementAndGet();
            Long id = SCENARIO_EXECUTION_QUEUE.poll();
            // started records whether a thread took the reserved slot. An id whose scenario is
            // still running is dropped from the queue without starting a second thread.
            boolean started = false;
            if (id != null) {
                CustomScenario cs = SCENARIOS_STORAGE.get(id);
                // null when the scenario was removed after its id was queued
                if (cs != null && !cs.isActive()) {
                    new Thread(cs).start();
                    started = true;
                }
            }
            // the slot is only kept while a thread actually runs
            if (!started) {
                CURRENTLY_ACTIVE.decrementAndGet();
            }
        }
    }
    
    /**
     * Called from the finally block of CustomScenario.run, so the next queued scenario is started
     * as soon as one finishes.
     */
    public static void releaseActiveThreads() {
        CURRENTLY_ACTIVE.decrementAndGet();
        checkScriptQueueExecution();
    }
}
