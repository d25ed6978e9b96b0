package com.ixtanor.custom_scenario.adapters;

import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.By;
import org.openqa.selenium.Proxy;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.phantomjs.PhantomJSDriver;
import org.openqa.selenium.remote.CapabilityType;
import org.openqa.selenium.remote.DesiredCapabilities;

/**
 * PhantomJS adapter used as a headless web browser for Web UI testing.
 *
 * @see {@link org.openqa.selenium.phantomjs.PhantomJSDriver}
 * @see {@link WebAdapter}
 */
public class PhantomJSAdapter implements AutoCloseable {

  private PhantomJSDriver webDriver;
  /**
   * True until init creates a driver. It guards quit so that each driver is quit only once.
   */
  private boolean closed = true;

  /**
   * Initialize PhantomJS with default capabilities.
   *
   * @param proxyHost proxy host
   * @param proxyPort proxy port
   */
  public void init(boolean enableJS, String proxyHost, int proxyPort) {
    Map<String, Object> capabilitiesMap = new HashMap<>(3);

    // Add capabilities for the PhantomJS binary and its command line.
    capabilitiesMap.put("phantomjs.binary.path", "/usr/local/bin/phantomjs");
    capabilitiesMap.put("acceptSslCerts", false);
    capabilitiesMap.put("phantomjs.cli.args", new String[]{"--web-security=no",
        "--ignore-ssl-errors=no",
        "--ssl-protocol=any",
        "--webdriver-loglevel=NONE"});

    DesiredCapabilities capabilities = new DesiredCapabilities(capabilitiesMap);

    // The previous driver is quit before a new one is created, so repeated init does not leave an
    // earlier PhantomJS process running.
    if (!closed) {
      webDriver.quit();
    }

    // A null host means no proxy. proxyPort is used only together with a host, as "host:port".
    if (proxyHost != null) {
      Proxy proxy = new Proxy();
      proxy.setHttpProxy(proxyHost + ':' + proxyPort);
      capabilities.setCapability(CapabilityType.PROXY, proxy);
    }

    capabilities.setJavascriptEnabled(enableJS);
    webDriver = new PhantomJSDriver(capabilities);
    closed = false;
  }

  /**
   * Initialize PhantomJS with default capabilities.
   */
  public void init(boolean enableJS) {
    init(enableJS, null, 0);
  }

  /**
   * Gets PhantomJS web driver, which in its base represents class {@link PhantomJSDriver} yet
   * casting all the time is something meaningless.
   *
   * @return PhantomJS web driver.
   */
  public WebDriver getWebDriver() {
    return webDriver;
  }

  /**
   * Open a page at the given url.
   *
   * @param url the web page URL
   */
  public void openPage(String url) {
    webDriver.get(url);
  }

  /**
   * Find the first {@link WebElement} using the given method.
   *
   * @param selector The css selector to use
   * @return {@link WebElement}
   */
  public WebElement findElementByCssSelector(String selector) {
    return webDriver.findElement(By.cssSelector(selector));
  }

  /**
   * Find the first {@link WebElement} using the given id.
   *
   * @param id The id of the element to find
   * @return {@link WebElement}
   */
  public WebElement findElementById(String id) {
    return webDriver.findElement(By.id(id));
  }

  /**
   * Waits for the text to present on a page.
   *
   * @return true if the string is found and false otherwise
   */
  public boolean waitForText(String text, int timeout, int attempts) {
    // The page is checked once before any sleep, so the total wait is at most attempts × timeout
    // ms; 10 attempts of 500 ms wait up to 5 seconds. On interruption the last result is returned.
    boolean result = webDriver.getPageSource().contains(text);
    int retriesCount = 0;
    while (!result && retriesCount < attempts) {
      try {
        Thread.sleep(timeout);
      } catch (InterruptedException e) {
        return result;
      }
      result = webDriver.getPageSource().contains(text);
      retriesCount++;
    }

    return result;
  }

  @Override
  public void close() {
    if (!closed) {
      try {
        // Errors from quit are ignored; the adapter is marked closed regardless.
        webDriver.quit();
      } catch (Exception e) {
        // do nothing
      }
      closed = true;
    }
  }
}
