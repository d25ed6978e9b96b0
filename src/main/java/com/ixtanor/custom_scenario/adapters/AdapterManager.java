package com.ixtanor.custom_scenario.adapters;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter manager that returns only one instance of every type of available adapters. Designed
 * specifically to be used in corresponding functions of-scenario executor.
 */
public class AdapterManager implements AutoCloseable {

  /**
   * Target address handed to WebAdapter.init on every getWebAdapter call; no other adapter
   * receives it.
   */
  private final String address;

  /**
   * Holds one adapter per requested class, created lazily. close() closes every instance held
   * here.
   */
  private final Map<Class<?>, AutoCloseable> usedAdapters = new HashMap<>();

  public AdapterManager(String address) {
    this.address = address;
  }

  /**
   * Constructs or retrieves an exists instance of {@link WebAdapter}.
   */
  public WebAdapter getWebAdapter(boolean enableCss, boolean enableJs,
      boolean enableApplet) {
    // The cached WebAdapter is reused, but init runs on every call, so each call reapplies the
    // address and the flags given.
    WebAdapter wa = (WebAdapter) getAdapter(WebAdapter.class);
    wa.init(address, enableCss, enableJs, enableApplet);
    return wa;
  }

  /**
   * Constructs or retrieves an exists instance of {@link WebAdapter} with proxy configuration.
   */
  public WebAdapter getWebAdapter(boolean enableCss, boolean enableJs,
      boolean enableApplet, String proxyHost, int proxyPort) {
    WebAdapter wa = (WebAdapter) getAdapter(WebAdapter.class);
    wa.init(address, enableCss, enableJs, enableApplet, proxyHost, proxyPort);
    return wa;
  }

  /**
   * Constructs or retrieves an exists instance of {@link JdbcAdapter}.
   */
  public JdbcAdapter getJdbcAdapter() {
    return (JdbcAdapter) getAdapter(JdbcAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link TextAdapter}.
   */
  public TextAdapter getTextAdapter() {
    return (TextAdapter) getAdapter(TextAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link LdapAdapter}.
   */
  public LdapAdapter getLdapAdapter() {
    return (LdapAdapter) getAdapter(LdapAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link SmtpAdapter}.
   */
  public SmtpAdapter getSmtpAdapter() {
    return (SmtpAdapter) getAdapter(SmtpAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link HttpAdapter}.
   */
  public HttpAdapter getHttpAdapter() {
    return (HttpAdapter) getAdapter(HttpAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link SimpleHttpAdapter}.
   */
  public SimpleHttpAdapter getSimpleHttpAdapter() {
    return (SimpleHttpAdapter) getAdapter(SimpleHttpAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link SambaAdapter}.
   */
  public SambaAdapter getSambaAdapter() {
    return (SambaAdapter) getAdapter(SambaAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link SshAdapter}.
   */
  public SshAdapter getSshAdapter() {
    return (SshAdapter) getAdapter(SshAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link RdpAdapter}.
   */
  public RdpAdapter getRdpAdapter() {
    return (RdpAdapter) getAdapter(RdpAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link SoapAdapter}.
   */
  public SoapAdapter getSoapAdapter() {
    return (SoapAdapter) getAdapter(SoapAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link FtpAdapter}.
   */
  public FtpAdapter getFtpAdapter() {
    return (FtpAdapter) getAdapter(FtpAdapter.class);
  }

  /**
   * Constructs or retrieves an exists instance of {@link PhantomJSAdapter}.
   */
  public PhantomJSAdapter getPhantomJsAdapter(boolean enableJs) {
    // Every call runs init on the shared instance, and init quits any running driver first, so a
    // WebDriver taken from an earlier call has been quit.
    PhantomJSAdapter adapter = (PhantomJSAdapter) getAdapter(PhantomJSAdapter.class);
    adapter.init(enableJs);
    return adapter;
  }

  /**
   * Constructs or retrieves an exists instance of {@link PhantomJSAdapter} with proxy configuration.
   */
  public PhantomJSAdapter getPhantomJsAdapter(boolean enableJs, String proxyHost,
      int proxyPort) {
    PhantomJSAdapter adapter = (PhantomJSAdapter) getAdapter(PhantomJSAdapter.class);
    adapter.init(enableJs, proxyHost, proxyPort);
    return adapter;
  }

  /**
   * Constructs or retrieves an exists instance of {@link CommandLineAdapter}.
   */
  public CommandLineAdapter getCommandLineAdapter() {
    return (CommandLineAdapter) getAdapter(CommandLineAdapter.class);
  }

  /**
   * Returns the cached instance for the exact class, or creates and caches one. Only the classes
   * listed below are accepted; any other class throws IllegalArgumentException and nothing is
   * cached. The HashMap is used without synchronization, so calls must come from one thread at a
   * time.
   */
  private AutoCloseable getAdapter(Class<?> adapterClass) {
    AutoCloseable adapter;
    if (usedAdapters.containsKey(adapterClass)) {
      adapter = usedAdapters.get(adapterClass);
    } else {
      if (adapterClass.equals(HttpAdapter.class)) {
        adapter = new HttpAdapter();
      } else if (adapterClass.equals(JdbcAdapter.class)) {
        adapter = new JdbcAdapter();
      } else if (adapterClass.equals(LdapAdapter.class)) {
        adapter = new LdapAdapter();
      } else if (adapterClass.equals(RdpAdapter.class)) {
        adapter = new RdpAdapter();
      } else if (adapterClass.equals(SambaAdapter.class)) {
        adapter = new SambaAdapter();
      } else if (adapterClass.equals(SimpleHttpAdapter.class)) {
        adapter = new SimpleHttpAdapter();
      } else if (adapterClass.equals(SmtpAdapter.class)) {
        adapter = new SmtpAdapter();
      } else if (adapterClass.equals(SshAdapter.class)) {
        adapter = new SshAdapter();
      } else if (adapterClass.equals(TextAdapter.class)) {
        adapter = new TextAdapter();
      } else if (adapterClass.equals(WebAdapter.class)) {
        adapter = new WebAdapter();
      } else if (adapterClass.equals(SoapAdapter.class)) {
        adapter = new SoapAdapter();
      } else if (adapterClass.equals(FtpAdapter.class)) {
        adapter = new FtpAdapter();
      } else if (adapterClass.equals(CommandLineAdapter.class)) {
        adapter = new CommandLineAdapter();
      } else if (adapterClass.equals(PhantomJSAdapter.class)) {
        adapter = new PhantomJSAdapter();
      } else {
        throw new IllegalArgumentException("Unknown adapter type: " + adapterClass.getSimpleName());
      }

      // Cached only after construction succeeds, so a constructor that throws leaves no entry and
      // the next call tries again.
      usedAdapters.put(adapterClass, adapter);
    }

    return adapter;
  }

  @Override
  public void close() {
    // Each close failure is swallowed so the remaining adapters are still closed. The map is not
    // cleared, so a later getter returns the already closed instance.
    usedAdapters.values().forEach(adapter -> {
      try {
        adapter.close();
      } catch (Exception e) { }
    });
  }
}
