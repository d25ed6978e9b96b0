package com.ixtanor.custom_scenario.adapters;

import com.ixtanor.custom_scenario.utils.CookieStore;
import com.ixtanor.custom_scenario.utils.HttpAdapterRequest;
import com.ixtanor.custom_scenario.utils.HttpAdapterResponse;
import com.ixtanor.custom_scenario.utils.HttpUtil;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerAdapter;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpContentDecompressor;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.HttpPostRequestEncoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.stream.ChunkedWriteHandler;

import io.netty.util.CharsetUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Minimalistic Netty-based asynchronous HTTP-client.
 */
public class HttpAdapter implements AutoCloseable {

  /**
   * waitToComplete waits in slices of this length, rechecking readyState at least once per second.
   */
  private static final long WAIT_NOTIFY_INTERVAL = 1_000;

  /**
   * Timeout used by the sendGet and sendPost overloads that take none: 35 seconds.
   */
  private static final long DEFAULT_TIMEOUT = 35_000;

  private Bootstrap b;

  private Channel ch;

  /**
   * Cleared by prepareSend and set back to true, with notifyAll under lock, only once a final
   * response has been handled.
   */
  private boolean readyState = true;

  private final Object lock = new Object();

  private final CookieStore cookieStore = new CookieStore();

  private final HttpAdapterRequest myRequest = new HttpAdapterRequest();

  /**
   * Written on the event loop in handleResponse and read by the caller after waitToComplete.
   * Cleared by prepareSend, so a request that gets no answer returns null.
   */
  private HttpAdapterResponse myResponse;

  private boolean keepConnection;

  private EventLoopGroup eventLoopGroup  = new NioEventLoopGroup();

  public HttpAdapter() {
    // Pipeline order matters: codec, then decompressor, then aggregator, so the handler receives
    // one FullHttpResponse per reply.
    ChannelInitializer<NioSocketChannel> initializer = new ChannelInitializer<NioSocketChannel>() {

      @Override
      protected void initChannel(final NioSocketChannel ch) {
        ChannelPipeline pipeline = ch.pipeline();

        pipeline.addLast("codec", new HttpClientCodec());
        pipeline.addLast(new ChunkedWriteHandler());
        pipeline.addLast(new HttpContentDecompressor());

        ChannelHandlerAdapter responseHandler = new SimpleChannelInboundHandler() {
          @Override
          public void channelRead0(final ChannelHandlerContext ctx, final Object msg) {
            handleResponse(ctx, msg);
          }

          @Override
          public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
            // The channel is closed on any pipeline exception. readyState is not set here, so a
            // waiting caller returns only at its timeout.
            ctx.close();
          }
        };

        // Responses over 1024 * 1024 = 1,048,576 bytes after decompression exceed the aggregator
        // limit and never reach handleResponse.
        pipeline.addLast(new HttpObjectAggregator(1024 * 1024));
        pipeline.addLast(responseHandler);
      }
    };

    b = new Bootstrap();
    b.group(eventLoopGroup)
        .channel(NioSocketChannel.class)
        .handler(initializer);
  }

  /**
   * Runs on the event loop. A redirect is followed with a GET, and a request that needs a further
   * step is re-sent on the same channel. Only when neither applies is the waiting caller released.
   * Exceptions while resending are dropped, leaving the caller to time out.
   */
  private void handleResponse(ChannelHandlerContext ctx, Object what) {
    if (!(what instanceof FullHttpResponse)) {
      throw new IllegalArgumentException(what.getClass().toString());
    }

    myResponse = new HttpAdapterResponse((FullHttpResponse) what, myRequest.getUri());
    // Cookies are stored before any redirect is followed, so the follow-up request carries cookies
    // set by the redirect response.
    cookieStore.handleResponse((HttpMessage) what, myRequest.getUri());
    try {
      if (myResponse.getRedirectUrl() != null) {
        sendGetNonBlocking(myResponse.getRedirectUrl().toString());
        return;
      }
      if (myRequest.isNeedFurtherStep(myResponse.getResponseCode(), myResponse.getHeaders())) {
        myRequest.reCreate();
        ch.writeAndFlush(myRequest.getRequest());
        return;
      }

      myRequest.reset();
      synchronized (lock) {
        readyState = true;
        lock.notifyAll();
      }
    } catch (URISyntaxException e) {
      // ignore
    } catch (InterruptedException e) {
      // ignore
    } catch (SSLException e) {
      // ignore
    }
  }

  /**
   * Initializes a new {@link HttpAdapterRequest} for further configuration.
   */
  public HttpAdapterRequest newRequest() {
    myRequest.reset();
    return myRequest;
  }

  /**
   * Set the 'keep connection' state (do reuse connection or not).
   *
   * @param keep whether the connection should be reused
   */
  public void setKeepConnection(boolean keep) {
    this.keepConnection = keep;
  }

  private ChannelFuture prepareSend(String url) throws InterruptedException,
        SSLException, URISyntaxException {
    ChannelFuture chf = null;
    // Sent as the Referer of this request; null when no previous URI is set.
    final URI oldUri = myRequest.getUri();

    // A url starting with '/' is resolved against the current URI; anything else must be absolute.
    // An empty url throws StringIndexOutOfBoundsException.
    if (url.charAt(0) == '/') {
      myRequest.setUri(HttpUtil.combineUri(myRequest.getUri(), url));
    } else {
      myRequest.setUri(new URI(url));
    }

    // reconnect if there are no active channel to reuse
    if (!keepConnection || ch == null || !ch.isWritable()) {
      if (ch != null) {
        ch.close();
      }
      // close() shut the event loop group down; the first connect after it starts a new one.
      if (eventLoopGroup.isShuttingDown()) {
        eventLoopGroup = new NioEventLoopGroup();
        b = b.clone(eventLoopGroup);
      }
      // connect is asynchronous. The returned future tells the caller to write only once the
      // connection completes.
      chf = b.connect(myRequest.getUri().getHost(), HttpUtil.getPort(myRequest.getUri()));
      ch = chf.channel();
    }

    // Cleared before the request is written, so waitToComplete cannot see the true, nor the caller
    // the response, left by the previous exchange.
    readyState = false;
    myResponse = null;

    // The 'ssl' handler is added or removed to match the scheme of the new URI, because a reused
    // channel may have served the other scheme.
    boolean hasSsl = null != ch.pipeline().get("ssl");
    boolean needSsl = "https".equals(myRequest.getUri().getScheme());

    if (!needSsl && hasSsl) {
      ch.pipeline().remove("ssl");
    } else if (needSsl && !hasSsl) {
      // Added first so TLS sits below the HTTP codec. Peer host and port are passed to the SSL
      // engine.
      SslContext sslCtx = SslContext.newClientContext();
      ch.pipeline().addFirst("ssl", sslCtx.newHandler(ch.alloc(), myRequest.getUri().getHost(),
          HttpUtil.getPort(myRequest.getUri())));
    }

    // The Host header carries the host name, and the port when the URI names one.
    myRequest.getRequest().headers().set(HttpHeaderNames.HOST, myRequest.getUri().getHost()
        + (myRequest.getUri().getPort() == -1 ? "" : ":" + myRequest.getUri().getPort()));
    myRequest.addHeaders();

    if (oldUri != null) {
      myRequest.getRequest().headers().set(HttpHeaderNames.REFERER, oldUri.toString());
    }
    cookieStore.contributeRequest(myRequest.getRequest(), myRequest.getUri());

    // A failed connect releases the waiting caller at once, with no response.
    if (chf != null) {
      chf.addListener((ChannelFutureListener) future -> {
        if (!future.isSuccess()) {
          synchronized (lock) {
            readyState = true;
            lock.notifyAll();
          }
        }
      });
    }
    return chf;
  }

  private void waitToComplete(long timeout, String format, Object... args)
      throws InterruptedException {
    // Example: 35_000 gives 35 one-second waits and no remainder; 2_500 gives 2 waits, then 500
    // ms.
    long intervals = timeout / WAIT_NOTIFY_INTERVAL;
    long lastTimeout = timeout % WAIT_NOTIFY_INTERVAL;

    synchronized (lock) {
      for (int i = 0; i < intervals; i++) {
        lock.wait(WAIT_NOTIFY_INTERVAL);
        // Checked after each wait, so a spurious wakeup just continues the loop. A timeout of 0
        // gives no wait at all.
        if (readyState) {
          break;
        }
      }

      if (!readyState && lastTimeout != 0) {
        lock.wait(lastTimeout);
      }
    }
  }

  private void sendGetNonBlocking(String url) throws URISyntaxException,
        InterruptedException, SSLException {
    // A relative url is itself the path; an absolute one's path starts after "scheme://host".
    int pathStart = url.charAt(0) == '/' ? 0 : url.indexOf('/', 9);

    final DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
        HttpMethod.GET, pathStart >= 0 ? url.substring(pathStart) : "/");
    myRequest.setRequest(request);

    ChannelFuture chf = prepareSend(url);

    // chf is null when an existing channel is reused, so the write can happen at once. Otherwise
    // it waits for the connect future.
    if (chf == null) {
      ch.writeAndFlush(request);
    } else {
      chf.addListener((ChannelFutureListener) future -> {
        ch.writeAndFlush(request);
      });
    }
  }

  /**
   * Sends a HTTP GET request to the given URL.
   *
   * @param url     address uri
   * @param timeout timeout for the query
   * @return {@link HttpAdapterResponse}
   */
  public HttpAdapterResponse sendGet(String url, long timeout)
      throws URISyntaxException, InterruptedException, SSLException {
    sendGetNonBlocking(url);
    waitToComplete(timeout, "GET %s", url);
    return myResponse;
  }

  /**
   * Sends a HTTP GET request to the given URL with the default timeout.
   *
   * @param url address uri
   * @return {@link HttpAdapterResponse}
   */
  public HttpAdapterResponse sendGet(String url)
      throws URISyntaxException, InterruptedException, SSLException {
    return sendGet(url, DEFAULT_TIMEOUT);
  }


  /**
   * Sends a HTTP POST request to the given URL with request-specific information
   * and timeout for the query wait.
   *
   * @param url       address uri
   * @param multiPart type of post data
   * @param timeout   timeout for the query wait
   * @return {@link HttpAdapterResponse}
   * @throws URISyntaxException       if wrong url was given
   * @throws InterruptedException     if the request was interrupted
   * @throws SSLException             if the url expects secure connection
   * @throws HttpPostRequestEncoder.ErrorDataEncoderException if an error occurred during encoding
   */
  public HttpAdapterResponse sendPost(String url, boolean multiPart, long timeout)
      throws InterruptedException, SSLException, URISyntaxException,
      HttpPostRequestEncoder.ErrorDataEncoderException {
    final DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
        HttpMethod.POST, url);
    myRequest.setRequest(request);

    ChannelFuture chf = prepareSend(url);
    // The encoder fills the body from postData. finalizeRequest may return a different request
    // object, and that object is what is written. A chunked body (multipart, or over 8 KB) is not
    // in it: the encoder itself follows it as a ChunkedInput.
    HttpPostRequestEncoder encoder = new HttpPostRequestEncoder(request, multiPart);
    for (Map.Entry<String, String> el : myRequest.getPostData().entrySet()) {
      encoder.addBodyAttribute(el.getKey(), el.getValue());
    }
    final HttpRequest finalRequest = encoder.finalizeRequest();
    // Saved again now that the body is in the request, so that an NTLM resend carries it.
    myRequest.setRequest(request);

    if (chf == null) {
      ch.write(finalRequest);
      if (encoder.isChunked()) {
        ch.write(encoder);
      }
      ch.flush();
    } else {
      chf.addListener((ChannelFutureListener) future -> {
        ch.write(finalRequest);
        if (encoder.isChunked()) {
          ch.write(encoder);
        }
        ch.flush();
      });
    }

    waitToComplete(timeout, "POST %s", url);
    return myResponse;
  }

  /**
   * Sends a HTTP POST request to the given URL with the default timeout.
   *
   * @param url       address uri
   * @param multiPart type of post data
   * @return {@link HttpAdapterResponse}
   */
  public HttpAdapterResponse sendPost(String url, boolean multiPart)
      throws InterruptedException, SSLException, URISyntaxException,
      HttpPostRequestEncoder.ErrorDataEncoderException {
    return sendPost(url, multiPart, DEFAULT_TIMEOUT);
  }

  /**
   * Sends a HTTP POST request to the given URL with request-specific information
   * and timeout for the query wait.
   *
   * @param url     address uri
   * @param content the string to convert into {@link ByteBuf}
   * @param timeout timeout for the query wait
   * @return {@link HttpAdapterResponse}
   */
  public HttpAdapterResponse sendPost(String url, String content, long timeout)
      throws InterruptedException, SSLException, URISyntaxException,
      HttpPostRequestEncoder.ErrorDataEncoderException {
    // Released after the wait with all its remaining references.
    final ByteBuf encoderContent = Unpooled.copiedBuffer(content, CharsetUtil.UTF_8);
    final DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
        HttpMethod.POST, url, encoderContent);
    request.headers().set(HttpHeaderNames.CONTENT_LENGTH, encoderContent.readableBytes());
    myRequest.setRequest(request);

    ChannelFuture chf = prepareSend(url);

    if (chf == null) {
      ch.write(request);
      ch.flush();
    } else {
      chf.addListener((ChannelFutureListener) future -> {
        ch.write(request);
        ch.flush();
      });
    }

    waitToComplete(timeout, "POST %s", url);

    // The refCnt check avoids IllegalReferenceCountException when the write has already released
    // the buffer.
    if (encoderContent.refCnt() > 0) {
      encoderContent.release(encoderContent.refCnt());
    }

    return myResponse;
  }
  /**
   * Sends a HTTP POST request to the given URL with the default timeout.
   *
   * @param url     address uri
   * @param content the string to convert into {@link ByteBuf}
   * @return {@link HttpAdapterResponse}
   */
  public HttpAdapterResponse sendPost(String url, String content)
      throws InterruptedException, SSLException, URISyntaxException,
      HttpPostRequestEncoder.ErrorDataEncoderException {
    return sendPost(url, content, DEFAULT_TIMEOUT);
  }

  /**
   * Reset the state of session cookie store.
   */
  public void clearCookies() {
    cookieStore.clear();
  }

  /**
   * Drops persisted connection and clears session cookie storage.
   */
  @Override
  public void close() {
    // Cookies are dropped as well, so a reused instance starts a new session. The event loop
    // group's threads end too, until the next send.
    if (ch != null) {
      ch.close();
    }
    clearCookies();
    eventLoopGroup.shutdownGracefully();
  }
}
