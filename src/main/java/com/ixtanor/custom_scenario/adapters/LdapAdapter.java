/*
 * Binds to an LDAP server through JNDI with simple authentication, returns the bound directory
 * context and keeps it for close. A failed bind throws from the InitialDirContext constructor
 * before the assignment, so the field keeps whatever it held before.
 */
package com.ixtanor.custom_scenario.adapters;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * Simple JNDI-based LDAP client.
 */
public class LdapAdapter implements AutoCloseable {

  private DirContext context;

  /**
   * Binds to the given LDAP URL with simple authentication.
   *
   * @param url       LDAP URL, e.g. {@code ldap://host:389}
   * @param principal the DN to bind as
   * @param password  the password of the DN
   * @return the bound {@link DirContext}
   * @throws NamingException if the server can't be reached or the bind fails
   */
  public DirContext connect(String url, String principal, String password)
      throws NamingException {
    Hashtable<String, String> env = new Hashtable<>();
    // The JDK's built-in LDAP provider is named by its class name as a string, so the code needs
    // no compile-time dependency on it.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, url);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, principal);
    env.put(Context.SECURITY_CREDENTIALS, password);
    // The context is kept for close(). Calling connect again replaces the reference.
    return context = new InitialDirContext(env);
  }

  @Override
  public void close() throws NamingException {
    if (context != null) {
      context.close();
      // Clearing the field makes a second close do nothing.
      context = null;
    }
  }
}
