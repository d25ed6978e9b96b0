/*
 * Holds the state of one outgoing Netty HTTP request: the URI, the built request, pending headers
 * and form fields, an optional NTLM session and a saved copy of the body. setRequest stores the
 * request, and addHeaders then moves the pending headers into it. On a 401 answer,
 * isNeedFurtherStep advances the NTLM handshake by setting Authorization, and reCreate builds a
 * fresh request to send again. reset releases the body and clears the pending data.
 */
package com.ixtanor.custom_scenario.utils;

import com.ixtanor.custom_scenario.utils.ntml.NtlmAuthenticator;
import com.ixtanor.custom_scenario.utils.ntml.NtlmSession;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.multipart.HttpData;
import io.netty.handler.codec.http.multipart.HttpPostRequestEncoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.binary.Base64;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import net.sourceforge.htmlunit.corejs.javascript.NativeObject;

public class HttpAdapterRequest {

    private URI uri;
    private DefaultFullHttpRequest request;
    /**
     * Pending headers and form fields, kept in key order; a repeated key overwrites the earlier
     * value.
     */
    private final Map<String, String> headers = new TreeMap<>();
    private final Map<String, String> postData = new TreeMap<>();
    private NtlmSession ntlmSession;
    /**
     * Taken in setRequest, before the request is written, so that reCreate can send the same body
     * again.
     */
    private ByteBuf content; // copy of initial content

    public void addNTCredentials(String host, String username, String password, String domain) {
        NtlmAuthenticator ntlmAuthenticator = new NtlmAuthenticator(NtlmAuthenticator.NtlmVersion.ntlmv2,
                NtlmAuthenticator.ConnectionType.connectionOriented, host, domain, username, password);
        this.ntlmSession = ntlmAuthenticator.createSession();
    }

    /**
     * Needs setRequest first, and returns false unless the status is 401 and addNTCredentials has
     * made a session. A bare "NTLM" header starts the handshake with a negotiate message. "NTLM
     * <base64>" is the server's challenge, which is decoded and answered with an authenticate
     * message. The first NTLM header that yields a message sets Authorization and returns true,
     * telling the caller to reCreate and resend.
     */
    public boolean isNeedFurtherStep(int responseCode, HttpHeaders headers) {
        if (401 == responseCode && this.ntlmSession != null) {
            final List<String> authHeaders = headers.getAll("WWW-Authenticate");
            for (final String s : authHeaders) {
                if (s.startsWith("NTLM")) {
                    byte[] msg = null;
                    if (s.length() == 4) {
                        msg = this.ntlmSession.generateNegotiateMessage();
                    } else if (s.startsWith("NTLM ") && s.length() > 5) {
                        final byte[] challenge = Base64.decodeBase64(s.substring(5));
                        this.ntlmSession.processChallengeMessage(challenge);
                        msg = this.ntlmSession.generateAuthenticateMessage();
                    }

                    if (msg != null) {
                        final String auth = new String(Base64.encodeBase64(msg), CharsetUtil.UTF_8);
                        request.headers().set("Authorization", "NTLM " +auth);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void reset() {
        // Releases by the full reference count, so the body is freed however many holders retained
        // it; uri, the NTLM session and the saved copy are left as they are.
        if (this.request != null && (this.request.content().refCnt() > 0)) {
            this.request.content().release(this.request.content().refCnt());
        }
        this.request = null;
        this.headers.clear();
        this.postData.clear();
    }

    public URI getUri() {
        return this.uri;
    }

    public void setUri(URI uri) {
        this.uri = uri;
    }

    public HttpRequest getRequest() {
        return this.request;
    }

    public void setRequest(DefaultFullHttpRequest request) {
        this.request = request;
        this.content = request.content().copy();
    }

    /**
     * Adds rather than sets, so calling it twice on the same request repeats each header; needs
     * setRequest first.
     */
    public void addHeaders() {
        for (Map.Entry<String, String> entry : this.headers.entrySet()) {
            this.request.headers().add(entry.getKey(), entry.getValue());
        }
    }

    public void addBasicAuthHeader(String user, String password) {
        // Takes effect only when addHeaders copies the pending map into the request.
        this.headers.put(HttpHeaderNames.AUTHORIZATION.toString(), HttpUtil.getBasicAuthHeaderValue(user, password));
    }

    public Map<String, String> getPostData() {
        return this.postData;
    }

    public void addPostData(String key, String value) {
        this.postData.put(key, value);
    }

    /**
     * Takes the name and value attributes of each element, e.g. form inputs; jsoup returns "" for
     * a missing attribute, and a repeated name keeps the last value.
     */
    public void addPostData(Elements elements) {
        for (Element el : elements)
            addPostData(el.attr("name"), el.attr("value"));
    }

    public void addPostData(NativeObject data) {
        for (Map.Entry el : data.entrySet())
            addPostData(el.getKey().toString(), el.getValue().toString());
    }

    public void addRequestHeader(String key, String value) {
        this.headers.put(key, value);
    }

    /**
     * Joins the encoder's body attributes that are HttpData into one buffer and decodes it as
     * UTF-8, giving the body text for the post data.
     */
    public String getRequestBody(HttpPostRequestEncoder encoder) throws IOException {
        List<InterfaceHttpData> chunks = encoder.getBodyListAttributes();
        ByteBuf[] buffers = new ByteBuf[chunks.size()];
        for (int i = 0; i < buffers.length; i++) {
            InterfaceHttpData data = chunks.get(i);
            if (data instanceof HttpData) {
                buffers[i] = ((HttpData) data).getByteBuf();
            }
        }
        ByteBuf content = Unpooled.wrappedBuffer(buffers);
        String contentStr = content.toString(CharsetUtil.UTF_8);
        content.release();
        return contentStr;
    }

    public void reCreate() {
        // Always HTTP/1.1. Sends a copy of the saved content, which writing the request releases,
        // and every current header, including an Authorization set during NTLM.
        final DefaultFullHttpRequest newRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1,
                this.request.method(), this.request.uri(), this.content.copy());

        for (final Map.Entry<String, String> entry : this.request.headers()) {
            newRequest.headers().add(entry.getKey(),entry.getValue());
        }

        this.request = newRequest;
    }

    @Override
    public String toString() {
        return "HttpAdapterRequest{" +
                "uri=" + uri +
                ", request=" + request +
                ", headers=" + headers +
                ", postData=" + postData +
                ", ntlmSession=" + ntlmSession +
                ", content=" + content +
                '}';
    }
}
