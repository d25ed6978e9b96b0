package com.ixtanor.custom_scenario.adapters;

import static com.ixtanor.custom_scenario.Scenarios.closedPort;
import static com.ixtanor.custom_scenario.Scenarios.run;
import static com.ixtanor.custom_scenario.Scenarios.serverTls;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

class TextAndMailAdaptersTest {

  /**
   * Answers each line with "ECHO line", marked "tls" once "starttls" has switched the connection
   * to TLS.
   */
  private static int startLineServer() throws Exception {
    final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    final Thread thread = new Thread(() -> {
      while (true) {
        try (Socket socket = server.accept()) {
          Socket current = socket;
          BufferedReader in = new BufferedReader(new InputStreamReader(current.getInputStream()));
          PrintWriter out = new PrintWriter(current.getOutputStream(), true);
          for (String line = in.readLine(); line != null; line = in.readLine()) {
            if ("starttls".equals(line)) {
              out.println("OK starttls");
              current = serverTls().getSocketFactory().createSocket(socket, "localhost", 0, true);
              ((SSLSocket) current).setUseClientMode(false);
              in = new BufferedReader(new InputStreamReader(current.getInputStream()));
              out = new PrintWriter(current.getOutputStream(), true);
            } else {
              out.println("ECHO " + line + (current instanceof SSLSocket ? " tls" : ""));
            }
          }
        } catch (Exception ex) {
          // the next connection is served anew
        }
      }
    });
    thread.setDaemon(true);
    thread.start();
    return server.getLocalPort();
  }

  @Test
  void textAdapterExchangesLinesPlainAndOverStartTls() throws Exception {
    final String open = "var t = manager.getTextAdapter(); t.open('localhost', " + startLineServer() + ");";
    assertTrue(run(open + "t.send('hello'); t.receive('ECHO hello'); t.send('starttls'); t.receive('OK');"
        + "t.send('secret'); t.receive('ECHO secret tls');").startsWith("0 "));
    assertTrue(run(open + "t.send('hello'); t.receive('NOPE');").startsWith("1 "));
  }

  @Test
  void smtpAdapterSendsMailOverStartTls() throws Exception {
    final List<String> mails = new CopyOnWriteArrayList<>();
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
