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
        response.headers().add("Set-Cookie", "id=new; Domain=.example.com; Path=/app");
        store.handleResponse(response);
        assertEquals("id=new", cookieFor(store, "http://a.example.com/app/x"));
        assertEquals("id=new", cookieFor(store, "http://example.com/app"));
        assertNull(cookieFor(store, "http://badexample.com/app"));
        assertNull(cookieFor(store, "http://a.example.com/other"));
    }
}
