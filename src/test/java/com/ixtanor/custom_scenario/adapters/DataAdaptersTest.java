/*
 * Runs scenario scripts against local servers: an in-memory H2 database, an in-memory LDAP
 * directory, an embedded FTP server, and a Samba share started outside the JVM. Each test checks
 * the result line of a working script. The LDAP, FTP and Samba tests also check that a wrong
 * password makes the run report status 1.
 */
package com.ixtanor.custom_scenario.adapters;

import static com.ixtanor.custom_scenario.Scenarios.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The JDBC, LDAP, FTP and SMB jobs. The SMB share is Samba's, which .ci/run starts on 127.0.0.1
 * with src/test/resources/samba/smb.conf.
 */
class DataAdaptersTest {

  @Test
  void jdbcAdapterQueriesTable() throws Exception {
    // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so the
    // scenario's own connection to jdbc:h2:mem:jobs still sees the table and its row.
    try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:jobs;DB_CLOSE_DELAY=-1")) {
      connection.createStatement().execute(
          "CREATE TABLE hosts(name VARCHAR(20), busy INT); INSERT INTO hosts VALUES('db', 12)");
    }
    // The script loads the driver by class name and reads busy from the one row, 12. It sets that
    // value as cpu, which the result shows as CPU=12.
    final String result = run("var db = manager.getJdbcAdapter(); db.initDriver('org.h2.Driver');"
        + "db.connect('jdbc:h2:mem:jobs', '', ''); var rows = db.query('SELECT busy FROM hosts');"
        + "rows.next(); output.cpu = rows.getInt(1);");
    assertTrue(result.matches("0 \\d+ CPU=12"), result);
  }

  @Test
  void ldapAdapterBindsAndSearches() throws Exception {
    final InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 on the loopback address lets the listener pick a free port, which getListenPort reads
    // back below.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
        InetAddress.getLoopbackAddress(), 0, null));
    final InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
    ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    ldap.add("dn: uid=alice,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: alice",
        "cn: Alice", "sn: A", "userPassword: secret");
    ldap.startListening();
    try {
      // The bind prefix is shared so the same script can end with either the right or the wrong
      // password.
      final String bind = "var ctx = manager.getLdapAdapter().connect('ldap://127.0.0.1:"
          + ldap.getListenPort() + "', 'uid=alice,dc=example,dc=com', ";
      final String result = run(bind + "'secret'); var found = ctx.search('dc=example,dc=com',"
          + "'(uid=alice)', new javax.naming.directory.SearchControls());"
          + "output.cn = found.next().getAttributes().get('cn').get();");
      // Unlike cpu, the cn field keeps its lower-case name in the result.
      assertTrue(result.matches("0 \\d+ cn=Alice"), result);
      // A refused bind throws from connect, which gives the scenario status 1.
      assertTrue(run(bind + "'wrong');").startsWith("1 "));
    } finally {
      ldap.shutDown(true);
    }
  }

  @Test
  void ftpAdapterLogsInAndLists(@TempDir Path home) throws Exception {
    Files.write(home.resolve("report.txt"), "ok".getBytes());
    final FtpServerFactory factory = new FtpServerFactory();
    final ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    // Port 0 picks a free port. The port actually chosen is read back from the started server's
    // default listener below.
    listener.setPort(0);
    factory.addListener("default", listener.createListener());
    final BaseUser user = new BaseUser();
    user.setName("scenario");
    user.setPassword("secret");
    // The temporary home holds only report.txt, so that is the first and only name the listing can
    // return.
    user.setHomeDirectory(home.toString());
    factory.getUserManager().save(user);
    final FtpServer ftp = factory.createServer();
    ftp.start();
    try {
      final String login = "var ftp = manager.getFtpAdapter().connect('127.0.0.1', "
          + ((DefaultFtpServer) ftp).getListener("default").getPort() + ", 'scenario', ";
      // Passive mode makes the client open the data connection for the listing to the server.
      final String result = run(login + "'secret'); ftp.enterLocalPassiveMode();"
          + "output.file = ftp.listNames()[0];");
      assertTrue(result.matches("0 \\d+ file=report.txt"), result);
      // A refused login throws IOException from connect, carrying the server's reply, which gives
      // status 1.
      assertTrue(run(login + "'wrong');").startsWith("1 "));
    } finally {
      ftp.stop();
    }
  }

  @Test
  void sambaAdapterListsShare() throws Exception {
    final String login = "var smb = manager.getSambaAdapter(); smb.addCredentials('WORKGROUP', 'scenario', ";
    // The result status comes from exists(), so a missing hello.txt would give 1 even when the
    // listing worked.
    final String result = run(login + "'secret'); output.first = smb.getFile('smb://127.0.0.1/scenario/').list()[0];"
        + "result = smb.getFile('smb://127.0.0.1/scenario/hello.txt').exists();");
    assertTrue(result.matches("0 \\d+ first=hello.txt"), result);
    // With the wrong password the listing throws, which gives status 1.
    assertTrue(run(login + "'wrong'); smb.getFile('smb://127.0.0.1/scenario/').list();").startsWith("1 "));
  }
}
