/*
 * Holds one JavaScript scenario that Main queues and runs on its own thread, and turns each run
 * into a one-line text result. The constructor scans the script for output.<name> assignments,
 * wraps the script so it always yields a result and closes its adapter manager, and compiles it
 * once with Rhino. run executes it against a fresh scope holding the manager and a logger. It then
 * formats the pass flag, elapsed time and output metrics into lastResult and calls
 * Main.releaseActiveThreads so the next queued scenario can start. getLastResult hands that string
 * out once and resets it.
 */
package com.ixtanor.custom_scenario;

import com.google.common.collect.Sets;
import com.ixtanor.custom_scenario.adapters.AdapterManager;
import com.ixtanor.custom_scenario.utils.CustomLogger;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.sourceforge.htmlunit.corejs.javascript.Context;
import net.sourceforge.htmlunit.corejs.javascript.NativeObject;
import net.sourceforge.htmlunit.corejs.javascript.Script;
import net.sourceforge.htmlunit.corejs.javascript.Scriptable;
import net.sourceforge.htmlunit.corejs.javascript.ScriptableObject;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class CustomScenario implements Runnable {
    
    private static final String CPU = "cpu";
    private static final String HDD = "hdd";
    private static final String RAM = "ram";
    /**
     * run always formats these keys by name as CPU=, HDD= and RAM=. The constructor leaves them
     * out of customMetrics so they are not printed twice.
     */
    private static final Set<String> PRESERVED_METRICS = Sets.newHashSet(CPU, HDD, RAM);
    
    
    private final AdapterManager manager;
    private boolean active = false;
    private final Script compiledScript;
    /**
     * Holds the failure flag plus zero elapsed time, "1 0", until a run finishes, and again after
     * each read.
     */
    private String lastResult = getZeroResult();
    
    private final Set<String> customMetrics = new HashSet<>();
    
    public CustomScenario(String address, String scriptString) throws Exception {
        manager = new AdapterManager(address);
        // Example: "output.cpu = 5; output.load = 3" splits into "", ".cpu = 5; " and ".load = 3".
        // The text between the dot and the first '=' is trimmed to "cpu", which is skipped as
        // preserved, and to "load", which is added.
        final String[] tokenizedScript = scriptString.split("output");
        for (String tokenized : tokenizedScript) {
            if (tokenized.startsWith(".") && tokenized.contains("=")) {
                final String customMetric = tokenized.substring(1, tokenized.indexOf('=')).trim();
                if (!PRESERVED_METRICS.contains(customMetric)) {
                    customMetrics.add(customMetric);
                }
            }
        }
        
        // result starts as the marker 'none'. A script that finishes without setting it becomes
        // true, and one that throws is logged and becomes false. The finally clause always closes
        // the manager, and the trailing "result;" makes that value what exec returns.
        final String wrappedScript = "var swingNames = JavaImporter();\n" +
                "\n" +
                " swingNames.importPackage(com.ixtanor.custom_scenario.adapters);\n" +
                "var result = 'none';\n" +
                "var output = new Object();\n" +
                "try {\n" +
                scriptString +
                "if ('none' == result) {result = true};\n" +
                "} catch (ex) { \n" +
                "  logger.tryLog(ex); } finally { \n" +
                "if ('none' == result) {result = false};\n" +
                "manager.close();\n" +
                "};\n" +
                "result;";
        
        // Each Context.enter is paired with Context.exit in finally because the context is bound
        // to the calling thread. Compiling here lets every run reuse the same compiled script.
        final Context cx = Context.enter();
        cx.setOptimizationLevel(9);
        cx.setLanguageVersion(Context.VERSION_1_8);
        try {
            compiledScript = cx.compileString(wrappedScript, "test_script", 1, null);
        } catch (final Exception ex) {
            Main.LOGGER.tryLog(ex.getMessage());
            Main.LOGGER.tryLog(ExceptionUtils.getStackTrace(ex));
            // Callers only see a generic failure; the real message and stack trace go to
            // Main.LOGGER.
            throw new Exception("Compilation exception");
        } finally {
            Context.exit();
        }
    }
    
    @Override
    public void run() {
        Main.LOGGER.tryLog("started");
        active = true;
        Object result = Boolean.TRUE;
        boolean scriptPassed = false;
        NativeObject output = null;
        final Context cx = Context.enter();
        cx.setOptimizationLevel(9);
        cx.setLanguageVersion(Context.VERSION_1_8);
        long start, finish;
        // Both values start at the same instant, so an exception before exec still reports 0 ms.
        // Resetting them just before exec times only the script itself.
        start = finish = System.currentTimeMillis();
        try {
            final Scriptable scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "manager", Context.javaToJS(manager, scope));
            ScriptableObject.putProperty(scope, "logger", Context.javaToJS(new CustomLogger(false), scope));
            start = finish = System.currentTimeMillis();
            result = compiledScript == null ? null : compiledScript.exec(cx, scope);
            finish = System.currentTimeMillis();
            // output is read from the scope only after a normal exec; if exec throws, it stays
            // null and no metrics are printed.
            output = (NativeObject) ((NativeObject) scope).get("output");
            scriptPassed = true;
        } catch (Exception ex) {
            Main.LOGGER.tryLog(ex.getMessage());
            Main.LOGGER.tryLog(ExceptionUtils.getStackTrace(ex));
        } finally {
            // A run passes only when exec returned exactly Boolean TRUE; a string or number result
            // counts as failure. Example reply: "0 125 CPU=870 RAM=430 load=3".
            final StringBuilder sb = new StringBuilder(Main.getLiteralResult(scriptPassed && Boolean.TRUE.equals(result)));
            sb.append(' ').append(finish - start);
            Optional<Long> cpu = parseLong(output, CPU);
            cpu.ifPresent((aLong) -> sb.append(' ').append("CPU=").append(aLong));
            Optional<Long> hdd = parseLong(output, HDD);
            hdd.ifPresent((aLong) -> sb.append(' ').append("HDD=").append(aLong));
            Optional<Long> ram = parseLong(output, RAM);
            ram.ifPresent((aLong) -> sb.append(' ').append("RAM=").append(aLong));
            if (!customMetrics.isEmpty()) {
                for (String customMetric : customMetrics) {
                    Optional<String> value = parseValue(output, customMetric);
                    value.ifPresent((s) -> sb.append(' ').append(customMetric).append('=').append(s));
                }
            }
            // This is built in finally, so a failed run still replaces lastResult and the slot in
            // Main is always released.
            lastResult = sb.toString();
            Context.exit();
            active = false;
            // Frees this run's slot in Main and may start the next queued scenario.
            Main.releaseActiveThreads();
            Main.LOGGER.tryLog("finished");
        }
    }

    /**
     * Returns the latest result only once; a second call without a new run returns "1 0".
     */
    public String getLastResult() {
        final String result = lastResult;
        lastResult = getZeroResult();
        return result;
    }
    
    public boolean isActive() {
        return active;
    }
    
    /**
     * Numbers are truncated toward zero by longValue, so 870.6 gives 870. Other values must parse
     * as a whole long, so "870.6" or text with spaces yields empty and the metric is left out.
     */
    private static Optional<Long> parseLong(NativeObject output, String key) {
        if (output == null || key == null) {
            return Optional.empty();
        }
        
        final Object o = output.get(key);
        if (o == null) {
            return Optional.empty();
        }
        
        if (o instanceof Number) {
            return Optional.of(((Number) o).longValue());
        } else {
            final String str = o.toString();
            try {
                return Optional.of(Long.parseLong(str));
            } catch (final NumberFormatException nfe) {
                return Optional.empty();
            }
        }
    }

    /**
     * Any present value is printed through toString, so custom metrics are not limited to numbers.
     */
    private static Optional<String> parseValue(NativeObject output, String key) {
        if (output == null || key == null) {
            return Optional.empty();
        }

        final Object o = output.get(key);
        if (o == null) {
            return Optional.empty();
        }

        return Optional.of(o.toString());
    }
    
    private static String getZeroResult() {
        return Main.getLiteralResult(false) + " 0";
    }
}
