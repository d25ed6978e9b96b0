/*
 * Checks CookieStore's matching rules by feeding Set-Cookie headers through handleResponse
 * together with the response's URI. It then reads back the Cookie header that contributeRequest
 * writes for later URIs. The tests cover domain and path scoping, replacement of a cookie that has
 * the same name, host-only cookies, and removal through Max-Age or a past Expires date.
 */
package com.ixtanor.custom_scenario.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;

import org.junit.jupiter.api.Test;

class CookieStoreTest {

    /**
     * Builds a bare GET request, lets the store add cookies for url, and returns the Cookie
     * header. The header is null when the store added nothing.
     */
    private static String cookieFor(CookieStore store, String url) {
        final DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/");
        store.contributeRequest(request, URI.create(url));
        return request.headers().get("Cookie");
    }

    @Test
    void sendsCookiesOnlyToMatchingDomainAndPathAndKeepsNewestValue() {
        final CookieStore store = new CookieStore();
        final DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        response.headers().add("Set-Cookie", "id=old; Domain=.example.com; Path=/app");
        // This cookie has the same name, domain and path as the one above, so the later value
        // replaces the earlier one instead of both being sent.
        response.headers().add("Set-Cookie", "id=new; Domain=.example.com; Path=/app");
        store.handleResponse(response, URI.create("http://a.example.com/login"));
        assertEquals("id=new", cookieFor(store, "http://a.example.com/app/x"));
        // Domain .example.com covers the bare domain and its subdomains but not badexample.com,
        // which only ends in the same letters. Path /app excludes /other.
        assertEquals("id=new", cookieFor(store, "http://example.com/app"));
        assertNull(cookieFor(store, "http://badexample.com/app"));
        assertNull(cookieFor(store, "http://a.example.com/other"));
    }

    @Test
    void keepsCookieWithoutDomainToItsHostAndDropsExpiredOnes() {
        final CookieStore store = new CookieStore();
        final DefaultFullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // There is no Domain attribute, so the cookie stays with shop.example alone, as the
        // other.example lookup below shows.
        response.headers().add("Set-Cookie", "sid=1; Path=/");
        // Max-Age=0 and an Expires date in the past both keep these cookies out of the store.
        response.headers().add("Set-Cookie", "gone=1; Path=/; Max-Age=0");
        response.headers().add("Set-Cookie", "old=1; Path=/; Expires=Thu, 01 Jan 2015 00:00:00 GMT");
        store.handleResponse(response, URI.create("http://shop.example/"));
        assertEquals("sid=1", cookieFor(store, "http://shop.example/cart"));
        assertNull(cookieFor(store, "http://other.example/"));

        final DefaultFullHttpResponse logout = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
        // Max-Age=0 on an existing name deletes the stored sid, so the next cart request carries
        // no cookie.
        logout.headers().add("Set-Cookie", "sid=; Path=/; Max-Age=0");
        store.handleResponse(logout, URI.create("http://shop.example/logout"));
        assertNull(cookieFor(store, "http://shop.example/cart"));
    }
}
