package com.ixtanor.custom_scenario.adapters;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTP adapter that is based on
 * <a href="https://hc.apache.org/httpcomponents-client-4.5.x/httpclient/">Apache HTTP client</a>.
 */
public class SimpleHttpAdapter implements AutoCloseable {

  private CloseableHttpClient client;

  public SimpleHttpAdapter() {
    // One default client per adapter, reused by every execute call until close.
    this.client = HttpClients.createDefault();
  }

  /**
   * Gets a new instance of {@link StringEntity}
   *
   * @param body the string to convert into string entity
   * @return {@link StringEntity}
   */
  public static StringEntity getStringEntity(String body) {
    // Encoded with the JVM default charset, so non-ASCII bodies depend on platform settings.
    return new StringEntity(body, Charset.defaultCharset());
  }

  /**
   * Gets a new instance of {@link HttpGet}
   *
   * @param uri the request uri
   * @return {@link HttpGet}
   */
  public static HttpGet getGet(String uri) {
    return new HttpGet(uri);
  }

  /**
   * Gets a new instance of {@link HttpPost}
   *
   * @param uri the request uri
   * @return {@link HttpPost}
   */
  public static HttpPost getPost(String uri) {
    return new HttpPost(uri);
  }

  /**
   * Executes a {@link HttpUriRequest} and gets {@link CloseableHttpResponse}
   *
   * @param request request to be executed
   * @return {@link CloseableHttpResponse}
   * @throws IOException if an error occurred during execution
   */
  public CloseableHttpResponse execute(HttpUriRequest request) throws IOException {
    // The caller must close the returned response to give its connection back to the client.
    // close() closed the last client, so a new one is built.
    if (client == null) {
      client = HttpClients.createDefault();
    }
    return client.execute(request);
  }

  /**
   * Gets the content of the response entity as a {@code String}
   *
   * @param response {@link HttpResponse}
   * @return The content of the entity.
   * @throws IOException if the stream could not be created
   */
  public static String getResponseContent(HttpResponse response) throws IOException {
    // Decoded with the default charset whatever the response's Content-Type says. A response
    // without an entity throws NullPointerException.
    return IOUtils.toString(response.getEntity().getContent(), Charset.defaultCharset());
  }

  @Override
  public void close() throws IOException {
    if (client != null) {
      client.close();
      client = null;
    }
  }
}
