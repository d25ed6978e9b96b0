package com.ixtanor.custom_scenario.adapters;

import static com.ixtanor.custom_scenario.Scenarios.closedPort;
import static com.ixtanor.custom_scenario.Scenarios.run;
import static com.ixtanor.custom_scenario.Scenarios.startLineServer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixtanor.custom_scenario.CustomScenario;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.crypto.digests.MD4Digest;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The HTTP, NTLM, web, simple HTTP and SOAP jobs against one server on 127.0.0.1.
 */
class HttpJobsTest {

  /**
   * The title carries spaces around Home, which assertTitle('Home') still accepts. The script sets
   * greeting for assertJS, and the form posts user and color to /submit, where the echo branch
   * returns them.
   */
  private static final String PAGE = "<html><head><title> Home </title>"
      + "<script>var greeting = 'hi';</script></head><body><a id='next' href='/form.html'>next</a>"
      + "<form action='/submit' method='post'><input name='user'><select name='color'>"
      + "<option>red</option><option>blue</option></select><input type='submit' id='go'></form>"
      + "</body></html>";

  /**
   * The fixed server challenge sent to NTLM clients, which the server also feeds into the proof it
   * expects back.
   */
  private static final byte[] CHALLENGE = {1, 2, 3, 4, 5, 6, 7, 8};

  /** The last request to each path: method, URI, cookie and body. */
  private static final Map<String, String> REQUESTS = new ConcurrentHashMap<>();

  private static HttpServer server;
  private static String base;

  @BeforeAll
  static void start() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", HttpJobsTest::handle);
    server.start();
    // base starts with a quote, so a script can write base + "/path')" and get a complete
    // JavaScript string literal.
    base = "'http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stop() {
    server.stop(0);
  }

  private static void handle(HttpExchange exchange) throws IOException {
    final String path = exchange.getRequestURI().getPath();
    final String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
    final Headers in = exchange.getRequestHeaders();
    final Headers out = exchange.getResponseHeaders();
    // A request without a Cookie header is recorded with the word null, as the /echo check
    // expects.
    REQUESTS.put(path, exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
        + in.getFirst("Cookie") + " " + body);
    if ("/login".equals(path)) {
      // /login sets a cookie and redirects to /home, so the record for /home shows whether the
      // cookie was kept across the redirect.
      out.add("Set-Cookie", "session=s1; Path=/");
      out.add("Location", "/home");
      reply(exchange, 302, "");
    } else if (path.endsWith("/moved")) {
      // The query becomes the Location as it is. For example, ?next is relative and resolves to
      // /dir/next, while ?//localhost:port/far is scheme-relative and resolves to /far.
      out.add("Location", exchange.getRequestURI().getQuery());
      reply(exchange, 302, "");
    } else if ("/basic".equals(path)) {
      // The expected password is the query, so /basic?pw accepts only user:pw sent as a Basic
      // header in base64.
      final String user = "user:" + exchange.getRequestURI().getQuery();
      reply(exchange, ("Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)))
          .equals(in.getFirst("Authorization")) ? 200 : 401, "");
    } else if ("/ntlm".equals(path)) {
      ntlm(exchange, in.getFirst("Authorization"));
    } else if ("/soap".equals(path)) {
      reply(exchange, 200, "urn:ping".equals(in.getFirst("SOAPAction")) ? "<pong/>" : "<Fault/>");
    } else {
      // An empty body gets PAGE. Any other body is echoed with & turned into spaces, so
      // user=alice&color=blue comes back as user=alice color=blue.
      reply(exchange, 200, body.isEmpty() ? PAGE : "<html><p>" + body.replace('&', ' ') + "</p></html>");
    }
  }

  private static void ntlm(HttpExchange exchange, String authorization) throws IOException {
    // A request without Authorization starts the handshake with a bare NTLM challenge.
    if (authorization == null) {
      exchange.getResponseHeaders().add("WWW-Authenticate", "NTLM");
      reply(exchange, 401, "");
      return;
    }
    // substring(5) drops the "NTLM " prefix. Byte 8 is the message type, right after the 8-byte
    // NTLMSSP signature, and 1 means a negotiate message.
    final byte[] message = Base64.getDecoder().decode(authorization.substring(5));
    if (message[8] == 1) {
      final Type2Message challenge = new Type2Message(Type2Message.getDefaultFlags(), CHALLENGE, "DOM");
      exchange.getResponseHeaders().add("WWW-Authenticate",
          "NTLM " + Base64.getEncoder().encodeToString(challenge.toByteArray()));
      reply(exchange, 401, "");
      return;
    }
    // Anything that is not a negotiate message is parsed as the authenticate message.
    final Type3Message answer = new Type3Message(message);
    final byte[] nt = answer.getNTResponse();
    try {
      final MD4Digest md4 = new MD4Digest();
      // The NT hash is MD4 of the password encoded as UTF-16LE.
      final byte[] password = "secret".getBytes(StandardCharsets.UTF_16LE);
      final byte[] hash = new byte[16];
      md4.update(password, 0, password.length);
      md4.doFinal(hash, 0);
      final Mac mac = Mac.getInstance("HmacMD5");
      mac.init(new SecretKeySpec(hash, "HmacMD5"));
      // The NTLMv2 key is HMAC-MD5 over the upper-cased user name followed by the domain. The user
      // name is written here as ALICE, matching the alice check below.
      final byte[] key = mac.doFinal(("ALICE" + answer.getDomain()).getBytes(StandardCharsets.UTF_16LE));
      mac.init(new SecretKeySpec(key, "HmacMD5"));
      mac.update(CHALLENGE);
      // The proof is HMAC-MD5 of the server challenge and the client blob, which is everything
      // after the first 16 bytes. It must equal those first 16 bytes.
      mac.update(nt, 16, nt.length - 16);
      // Requiring more than 24 bytes rules out an NTLMv1 response, which is exactly 24 bytes long.
      final boolean valid = "alice".equals(answer.getUser()) && nt.length > 24
          && Arrays.equals(mac.doFinal(), Arrays.copyOf(nt, 16));
      // A wrong answer gets 403 rather than a new 401 challenge.
      reply(exchange, valid ? 200 : 403, "");
    } catch (Exception ex) {
      throw new IOException(ex);
    }
  }

  private static void reply(HttpExchange exchange, int code, String body) throws IOException {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
    // -1 tells HttpServer there is no body; 0 would mean a chunked body of unknown length.
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    try (OutputStream os = exchange.getResponseBody()) {
      os.write(bytes);
    }
  }

  @Test
  void getFollowsRedirectWithCookieAndResolvesRelativeUrl() throws Exception {
    // The script starts at /login, so the 200, the title and the link all come from /home after
    // the redirect. The second sendGet passes a relative URL that is resolved against the last
    // page.
    final String result = run("var c = manager.getHttpAdapter(); var r = c.sendGet(" + base + "/login');"
        + "r.assertStatusCode(200); r.assertTitle('Home');"
        + "output.href = r.getElementAttribute('a#next', 'href');"
        + "c.sendGet('/form.html').assertStatusCode(200);");
    assertTrue(result.matches("0 \\d+ href=/form.html"), result);
    // The cookie set by /login must appear on the redirected request.
    assertTrue(REQUESTS.get("/home").startsWith("GET /home session=s1"), REQUESTS.get("/home"));
    assertTrue(REQUESTS.get("/form.html").startsWith("GET /form.html "), REQUESTS.get("/form.html"));
    // A relative location is resolved against the request's path, a "//" one against its scheme.
    assertTrue(run("var c = manager.getHttpAdapter(); c.sendGet(" + base + "/dir/moved?next').assertStatusCode(200);"
        + "c.sendGet(" + base + "/moved?//localhost:" + server.getAddress().getPort() + "/far');").startsWith("0 "));
    // next, given relative to /dir/moved, lands under /dir.
    assertTrue(REQUESTS.get("/dir/next").startsWith("GET /dir/next "), REQUESTS.get("/dir/next"));
    assertTrue(REQUESTS.get("/far").startsWith("GET /far "), REQUESTS.get("/far"));
  }

  @Test
  void postsFormDataAndRawBody() throws Exception {
    // Each newRequest starts a fresh set of post data. The second post passes a JavaScript object,
    // the third asks for multipart, and the fourth sends a form of over 8 KB on a kept connection.
    final String result = run("var c = manager.getHttpAdapter();"
        + "c.newRequest().addPostData('user', 'alice'); c.sendPost(" + base + "/form', false);"
        + "c.newRequest().addPostData({color: 'blue'}); c.sendPost(" + base + "/object', false);"
        + "c.newRequest().addPostData('note', 'multi'); c.sendPost(" + base + "/upload', true);"
        + "c.setKeepConnection(true);"
        + "c.newRequest().addPostData('big', new Array(10001).join('x')); c.sendPost(" + base + "/big', false);"
        + "c.sendPost(" + base + "/raw', '{\"n\": 1}').assertContains('{\"n\": 1}');");
    assertTrue(result.startsWith("0 "), result);
    // Form bodies arrive URL-encoded as name=value.
    assertTrue(REQUESTS.get("/form").endsWith(" user=alice"), REQUESTS.get("/form"));
    assertTrue(REQUESTS.get("/object").endsWith(" color=blue"), REQUESTS.get("/object"));
    // Chunked bodies: multipart on a new channel, a form over 8 KB on the kept one.
    assertTrue(REQUESTS.get("/upload").matches("(?s).*name=\"note\".*multi.*"), REQUESTS.get("/upload"));
    // new Array(10001).join('x') gives 10000 x characters, the same string built here in Java.
    assertTrue(REQUESTS.get("/big").endsWith(" big=" + new String(new char[10000]).replace('\0', 'x')));
  }

  @Test
  void authenticatesWithBasicAndNtlm() throws Exception {
    // A long password still gives a header on one line.
    assertTrue(run("var c = manager.getHttpAdapter(); c.newRequest().addBasicAuthHeader('user', 'pw');"
        + "c.sendGet(" + base + "/basic?pw').assertStatusCode(200); var pw = new Array(61).join('p');"
        + "c.newRequest().addBasicAuthHeader('user', pw);"
        + "c.sendGet(" + base + "/basic?' + pw).assertStatusCode(200);").startsWith("0 "));
    // Each request is challenged anew; the form post's body goes out again on every leg.
    assertTrue(run("var c = manager.getHttpAdapter();"
        + "c.newRequest().addNTCredentials('WS', 'alice', 'secret', 'DOM');"
        + "c.sendGet(" + base + "/ntlm').assertStatusCode(200);"
        + "c.newRequest().addPostData('note', 'signed');"
        + "c.sendPost(" + base + "/ntlm', false, 5000).assertStatusCode(200);").startsWith("0 "));
    // The record for /ntlm is the last leg, the authenticate request, and it still carries the
    // form body.
    assertTrue(REQUESTS.get("/ntlm").endsWith(" note=signed"), REQUESTS.get("/ntlm"));
  }

  @Test
  void requestWithoutAnswerFailsTheScenario() throws Exception {
    // The silent socket accepts connections but never answers, so only the 1000 ms timeout ends
    // the second request and fails the scenario.
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      final String result = run("var c = manager.getHttpAdapter();"
          + "c.sendGet(" + base + "/home').assertStatusCode(200);"
          + "c.sendGet('http://127.0.0.1:" + silent.getLocalPort() + "/home', 1000).getContent();");
      assertTrue(result.startsWith("1 "), result);
    }
    // A refused connection fails at once, not at the end of the timeout.
    final String result = run("manager.getHttpAdapter().sendGet('http://127.0.0.1:" + closedPort()
        + "/home', 30000).getContent();");
    assertTrue(result.matches("1 \\d{1,4}"), result);
  }

  @Test
  void webAdapterFillsAndSubmitsFormAndAssertsJs() throws Exception {
    final String open = "var w = manager.getWebAdapter(false, true, false); w.openPage(" + base + "/home');";
    // fillSelect with index 1 picks blue. Clicking submit posts user and color to /submit, whose
    // echo page is what contains checks.
    assertTrue(run(open + "w.assertJS('greeting', 'hi'); w.fillInput('user', 'alice');"
        + "w.fillSelect('color', 1); w.click('input', 'id', 'go');"
        + "result = w.contains('user=alice color=blue');").startsWith("0 "));
    // A JavaScript value that differs from the page's makes the scenario fail with status 1.
    assertTrue(run(open + "w.assertJS('greeting', 'bye');").startsWith("1 "));
  }

  @Test
  void simpleHttpAndSoapAdaptersExchangeBodies() throws Exception {
    final String result = run("var h = manager.getSimpleHttpAdapter();"
        + "output.title = h.getResponseContent(h.execute(h.getGet(" + base + "/home'))).indexOf('Home') > 0;"
        + "var post = h.getPost(" + base + "/echo'); post.setEntity(h.getStringEntity('ping'));"
        + "output.echo = h.getResponseContent(h.execute(post)).indexOf('<p>ping</p>') > 0;"
        + "var s = manager.getSoapAdapter(); s.postData(" + base + "/soap', '<ping/>', 'urn:ping');"
        + "result = s.checkResponse('pong') && !s.checkResponse('Fault');");
    // The alternation accepts title and echo in either order.
    assertTrue(result.matches("0 \\d+ (title=true|echo=true| )+"), result);
    // The simple HTTP post sends the raw entity as its body and no cookie.
    assertEquals("POST /echo null ping", REQUESTS.get("/echo"));
  }

  @Test
  void adaptersEndTheirThreadsAndConnectionsOnCloseAndWorkAgain() throws Exception {
    // Event loop threads that were alive before the test are allowed; only threads started during
    // it must end.
    final Set<Thread> before = eventLoopThreads();
    // A server of its own, so that connections to the shared server from other tests do not show
    // up in the socket check.
    final HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    own.createContext("/", HttpJobsTest::handle);
    own.start();
    final String url = "'http://127.0.0.1:" + own.getAddress().getPort();
    // The agent runs a scenario again with the adapters its manager closed at the end of the last run.
    final CustomScenario scenario = new CustomScenario("127.0.0.1", "var t = manager.getTextAdapter();"
        + "t.open('localhost', " + startLineServer() + "); t.send('hi'); t.receive('ECHO hi');"
        + "manager.getHttpAdapter().sendGet(" + url + "/home').assertStatusCode(200);"
        + "var h = manager.getSimpleHttpAdapter(); h.getResponseContent(h.execute(h.getGet(" + url + "/home')));"
        + "manager.getSoapAdapter().postData(" + url + "/soap', '<ping/>', 'urn:ping');");
    try {
      // Two runs of the same scenario object show that adapters closed at the end of the first run
      // work again in the second.
      for (int run = 0; run < 2; run++) {
        scenario.run();
        final String result = scenario.getLastResult();
        assertTrue(result.startsWith("0 "), result);
      }
      // Threads may end shortly after close, so the check is retried for up to ten seconds.
      for (int wait = 0; wait < 100 && !before.containsAll(eventLoopThreads()); wait++) {
        Thread.sleep(100);
      }
      assertTrue(before.containsAll(eventLoopThreads()));
      // No connection to the server is left open (state 01 in /proc/net/tcp and tcp6).
      final String port = String.format(":%04X", own.getAddress().getPort());
      try (Stream<String> tcp = Stream.concat(Files.lines(Paths.get("/proc/net/tcp")),
          Files.lines(Paths.get("/proc/net/tcp6")))) {
        // Field 2 is the remote address, so this matches client sockets whose peer is the server's
        // port. Field 3 holds the connection state.
        assertFalse(tcp.map(line -> line.trim().split("\\s+")).anyMatch(f -> f[2].endsWith(port) && "01".equals(f[3])));
      }
    } finally {
      own.stop(0);
    }
  }

  private static Set<Thread> eventLoopThreads() {
    // Threads are matched by the nioEventLoopGroup name prefix alone, and collected into a new set
    // so the two snapshots can be compared.
    return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName()
        .startsWith("nioEventLoopGroup")).collect(Collectors.toCollection(HashSet::new));
  }
}
