package com.ixtanor.custom_scenario.adapters;

import java.net.MalformedURLException;

import jcifs.Config;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

/**
 * Adapter for working with Samba (Windows Shares).
 */
public class SambaAdapter implements AutoCloseable {

  /**
   * Null until addCredentials is called. Until then, getFile creates files without explicit
   * credentials.
   */
  private NtlmPasswordAuthentication auth;

  /**
   * Sets the value of a property to be used by the Samba NTLM authentication. <p><b>Note that all
   * Samba properties are cached at the time the Config class is loaded!</b> Some properties take
   * effect immediately (e.g. log levels) but others will require this setProperty method to be used
   * rather than the System.setProperty method. The properties file that is loaded can be overridden
   * by specifying the path to a properties file in the <tt>jcifs.properties</tt> system property.
   *
   * @param key   the property key, e.g. <tt>jcifs.smb.client.soTimeout</tt>
   * @param value the new value of the property
   */
  public void setProperty(String key, String value) {
    // jcifs Config is process-wide, so a property set here affects every SmbFile in the JVM, not
    // just this adapter.
    Config.setProperty(key, value);
  }

  /**
   * Managing authentication when working with samba resources.
   *
   * @param domain NTLMSSP domain for authentication (if any)
   * @param username NTLMSSP user name
   * @param password NTLMSSP password
   * @throws MalformedURLException if a malformed url was given
   * @throws SmbException throws an exception during file creation
   */
  public void addCredentials(String domain, String username, String password)
      throws MalformedURLException, SmbException {
    // Replaces any earlier credentials. Only files obtained afterwards use them.
    auth = new NtlmPasswordAuthentication(domain, username, password);
  }

  /**
   * Gets the samba file descriptor.
   *
   * @param url path to the samba file
   * @return SmbFile
   * @throws MalformedURLException if a malformed url was given
   * @throws SmbException throws an exception during file creation
   */
  public SmbFile getFile(String url) throws MalformedURLException, SmbException {
    return auth == null ? new SmbFile(url) : new SmbFile(url, auth);
  }

  /**
   * The adapter holds no connection of its own. SmbFile objects returned by getFile are left to
   * the caller.
   */
  @Override
  public void close() {
    // do nothing
  }
}
