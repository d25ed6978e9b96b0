/*
 * Runs short scenario scripts through Scenarios.run against the RDP and PhantomJS adapters, then
 * checks the status prefix and output text of the string it returns. The RDP test uses one script
 * template for both a listening port and a closed one. The PhantomJS test serves a fixed page from
 * an in-process HTTP server on a free port and queries that page from the script.
 */
package com.ixtanor.custom_scenario.adapters;

import static com.ixtanor.custom_scenario.Scenarios.closedPort;
import static com.ixtanor.custom_scenario.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * RDP against xrdp on 127.0.0.1:3389, and PhantomJS through stubs/phantomjs at
 * /usr/local/bin/phantomjs, both set up by .ci/run.
 */
class RdpAndPhantomJsAdaptersTest {

  @Test
  void rdpAdapterConnectsToServer() throws Exception {
    final String connect = "var rdp = manager.getRdpAdapter(); rdp.connect(rdp.getOptions('127.0.0.1:%d'));";
    // A leading "0 " is the success status, and the same script against closedPort() must give "1
    // ".
    assertTrue(run(String.format(connect, 3389)).startsWith("0 "));
    assertTrue(run(String.format(connect, closedPort())).startsWith("1 "));
  }

  @Test
  void phantomJsAdapterFindsElementsAndWaitsForText() throws Exception {
    final byte[] page = ("<html><body><h1 id='status'>Service up</h1><p class='note'>All checks"
        + " passed</p></body></html>").getBytes(StandardCharsets.UTF_8);
    // Port 0 lets the system choose a free port, which is read back through getAddress() to build
    // the page URL. Backlog 0 asks for the default.
    final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // The fixed length gives the response a Content-Length, and closing the body stream
      // completes the exchange.
      exchange.sendResponseHeaders(200, page.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(page);
      }
    });
    server.start();
    try {
      final String result = run("var p = manager.getPhantomJsAdapter(true);"
          + "p.openPage('http://127.0.0.1:" + server.getAddress().getPort() + "/');"
          + "output.id = p.findElementById('status').getText() == 'Service up';"
          + "output.css = p.findElementByCssSelector('p.note').getText() == 'All checks passed';"
          + "output.shown = p.waitForText('checks passed', 100, 2);"
          + "output.absent = p.waitForText('Service down', 100, 2);");
      // The group repeated four times accepts the four output entries in any order. The absent
      // entry must be false because the page never contains that text.
      assertTrue(result.matches("0 \\d+( id=true| css=true| shown=true| absent=false){4}"), result);
    } finally {
      server.stop(0);
    }
  }
}
