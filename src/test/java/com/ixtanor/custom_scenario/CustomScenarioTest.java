/*
 * Runs two scripts in process through Scenarios.run to check which output fields become metrics
 * and how the leading status digit is chosen.
 */
package com.ixtanor.custom_scenario;

import static com.ixtanor.custom_scenario.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CustomScenarioTest {

    @Test
    void resultAndMetricRules() throws Exception {
        // A CPU that is no whole number is left out; a false result or an exception gives 1.
        final String result = run("output.cpu = 'high'; output.hdd = '5'; result = false;");
        assertTrue(result.matches("1 \\d+ HDD=5"), result);
        // The exception gives 1 even though an output field was set before it.
        assertTrue(run("output.ram = 3; null.boom();").startsWith("1 "));
    }
}
