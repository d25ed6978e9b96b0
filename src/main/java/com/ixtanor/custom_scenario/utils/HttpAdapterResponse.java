/*
 * Wraps a received Netty full response for scenario checks. The constructor copies the status and
 * headers, decodes the body with the Content-Type charset or the platform default, and works out
 * the redirect target. Queries and title checks use a jsoup document parsed lazily from that text.
 * The assert methods throw AssertionError, an Error, so it passes through handlers that catch only
 * Exception.
 */
package com.ixtanor.custom_scenario.utils;

import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;

import java.net.URI;
import java.nio.charset.Charset;

import javax.xml.xpath.XPathExpressionException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class HttpAdapterResponse {
    private final int responseCode;
    private final String responseContent;
    private final URI requestUri;
    private final HttpHeaders headers;
    private Document dom;
    private URI redirectUrl;

    public HttpAdapterResponse(FullHttpResponse response, URI requestUri) {
        this.requestUri = requestUri;
        this.responseCode = response.status().code();
        this.headers = response.headers();
        Charset charset = HttpUtil.getCharset(response, Charset.defaultCharset());
        // Decoded once here, so later calls work on this string rather than on the response
        // buffer.
        this.responseContent = response.content().toString(charset);
        // redirectUrl is set only for a 3xx with a Location header, with a relative location
        // resolved against the request URI. It stays null if the location does not parse.
        if (this.responseCode >= 300 && this.responseCode < 400) {
            CharSequence location = this.headers.get("location");
            // e.g. 304 Not Modified carries no location
            if (location != null) {
                this.redirectUrl = HttpUtil.combineUri(requestUri, location.toString());
            }
        }
    }

    public Elements getByQuery(String cssQuery) throws XPathExpressionException {
        return getAsXml().select(cssQuery);
    }

    /**
     * Demands exactly one match: zero or several throw an AssertionError carrying the query.
     */
    public String getElementAttribute(String cssQuery, String attributeKey) throws XPathExpressionException {
        Elements elements = getAsXml().select(cssQuery);
        if (elements.size() != 1) throw new AssertionError(cssQuery);
        return elements.get(0).attr(attributeKey);
    }

    /**
     * Plain substring check on the decoded body text, markup included.
     */
    public void assertContains(String innerText) {
        if (!getContent().contains(innerText)) {
            throw new AssertionError(innerText);
        }
    }

    public void assertTitle(String title) {
        // Compares the trimmed title exactly, case included.
        if (!getAsXml().title().trim().equals(title)) {
            throw new AssertionError(title);
        }
    }

    public void assertStatusCode(int code) {
        if (code != this.responseCode)
            throw new AssertionError(String.format("Asserion failed, status code is %d, but expected %d", this.responseCode, code));
    }

    public URI getRedirectUrl() {
        return redirectUrl;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getContent() {
        return responseContent;
    }

    /**
     * Parses on first use and caches the result, with the request URI as the base for resolving
     * relative links. If parsing throws, dom stays null and the next call parses again.
     */
    private Document getAsXml() {
        if (this.dom == null) {
            try {
                this.dom = Jsoup.parse(getContent(), this.requestUri.toString());
            } catch (Exception localException) {
            }
        }
        return this.dom;
    }

    @Override
    public String toString() {
        return "HttpAdapterResponse{" +
                "responseCode=" + responseCode +
                ", responseContent='" + responseContent + '\'' +
                ", requestUri=" + requestUri +
                ", headers=" + headers +
                ", dom=" + dom +
                ", redirectUrl=" + redirectUrl +
                '}';
    }
}
