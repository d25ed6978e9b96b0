/*
 * Checks that the SSH and command-line adapters run a shell pipeline and return its printed result
 * as scenario output. The SSH test starts an embedded Apache SSHD server on a free loopback port
 * that accepts one user and password and runs each command through sh -c. A second connection with
 * a bad password must fail.
 */
package com.ixtanor.custom_scenario.adapters;

import static com.ixtanor.custom_scenario.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.junit.jupiter.api.Test;

class ShellAdaptersTest {

  @Test
  void sshAdapterRunsPipelineOnHost() throws Exception {
    final SshServer sshd = SshServer.setUpDefaultServer();
    sshd.setHost("127.0.0.1");
    sshd.setPort(0);
    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    sshd.setPasswordAuthenticator((user, password, session) ->
        "scenario".equals(user) && "secret".equals(password));
    // Passing the whole command to sh -c is what makes the pipe and the awk quoting work; 3 + 4
    // prints 7.
    sshd.setCommandFactory((channel, command) ->
        new ProcessShellFactory(command, "sh", "-c", command).createShell(channel));
    sshd.start();
    try {
      final String connect = "var ssh = manager.getSshAdapter(); ssh.connect('scenario', %s, '127.0.0.1', "
          + sshd.getPort() + ");";
      final String result = run(String.format(connect, "'secret'")
          + "output.cpu = ssh.exec(\"echo 3 4 | awk '{print $1 + $2}'\");");
      assertTrue(result.matches("0 \\d+ CPU=7"), result);
      // The same connect script with the wrong password must end with status 1.
      assertTrue(run(String.format(connect, "'wrong'")).startsWith("1 "));
    } finally {
      sshd.stop(true);
    }
  }

  @Test
  void commandLineAdapterRunsPipelineHere() throws Exception {
    final String result = run("output.ram = manager.getCommandLineAdapter().exec('seq 5 | tail -1');");
    // seq 5 prints 1 through 5 and tail -1 keeps the 5, all run on the local host.
    assertTrue(result.matches("0 \\d+ RAM=5"), result);
  }
}
