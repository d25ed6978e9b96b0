/*
 * Exercises the text and SMTP adapters against local servers, using run to execute the scenario
 * script and read its leading status. The text test drives a line server from startLineServer()
 * through a plain exchange, a STARTTLS upgrade and a wrong expected reply. The SMTP test starts a
 * SubEthaSMTP server that requires TLS and login, then inspects the single captured message. It
 * also sends to closedPort() to see a failure.
 */
package com.ixtanor.custom_scenario.adapters;

import static com.ixtanor.custom_scenario.Scenarios.closedPort;
import static com.ixtanor.custom_scenario.Scenarios.run;
import static com.ixtanor.custom_scenario.Scenarios.serverTls;
import static com.ixtanor.custom_scenario.Scenarios.startLineServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

class TextAndMailAdaptersTest {

  @Test
  void textAdapterExchangesLinesPlainAndOverStartTls() throws Exception {
    final String open = "var t = manager.getTextAdapter(); t.open('localhost', " + startLineServer() + ");";
    // The expected replies show the server echoing each line, answering OK to starttls and marking
    // later echoes with tls. The last receive therefore passes only if the adapter really upgraded
    // the connection.
    assertTrue(run(open + "t.send('hello'); t.receive('ECHO hello'); t.send('starttls'); t.receive('OK');"
        + "t.send('secret'); t.receive('ECHO secret tls');").startsWith("0 "));
    // A reply that does not match the expected text must end the run with status 1.
    assertTrue(run(open + "t.send('hello'); t.receive('NOPE');").startsWith("1 "));
  }

  @Test
  void smtpAdapterSendsMailOverStartTls() throws Exception {
    // The message handler runs on the server's threads while the test thread reads the list, so
    // the list must be safe for concurrent use.
    final List<String> mails = new CopyOnWriteArrayList<>();
    // requireTLS makes the adapter switch to TLS through the serverTls() socket factory before it
    // can authenticate. The authenticator accepts only mailer with secret.
    final SMTPServer smtp = SMTPServer.port(0).bindAddress(InetAddress.getLoopbackAddress())
        .hostName("localhost").enableTLS().requireTLS().startTlsSocketFactory(serverTls())
        .authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((user, password, context) -> {
          if (!"mailer".equals(user) || !"secret".equals(password)) {
            throw new LoginFailedException();
          }
        }))
        .messageHandler((context, from, to, data) ->
            mails.add(from + " " + to + " " + new String(data, StandardCharsets.UTF_8)))
        .build();
    smtp.start();
    try {
      final String send = "manager.getSmtpAdapter().sendMail('localhost', %d, 'mailer', 'secret',"
          + "'agent@example.com', 'ops@example.com', 'All is well', 'Daily check');";
      assertTrue(run(String.format(send, smtp.getPortAllocated())).startsWith("0 "));
      // Exactly one message must arrive. The handler stored it as sender, recipient and raw data
      // joined by spaces, which the checks below rely on.
      assertEquals(1, mails.size());
      assertTrue(mails.get(0).startsWith("agent@example.com ops@example.com "), mails.get(0));
      assertTrue(mails.get(0).contains("Subject: Daily check"), mails.get(0));
      assertTrue(mails.get(0).contains("All is well"), mails.get(0));
      assertTrue(run(String.format(send, closedPort())).startsWith("1 "));
    } finally {
      smtp.stop();
    }
  }
}
