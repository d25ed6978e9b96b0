/*
 * Keeps cookies in memory for a Netty HTTP client. handleResponse reads each Set-Cookie header of
 * a response and stores, replaces or drops the cookie. contributeRequest picks the stored cookies
 * whose domain and path fit a request URI and writes them into one Cookie header. Both calls share
 * the one set, so a response must be handled before any request that should carry its cookies.
 */
package com.ixtanor.custom_scenario.utils;

import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.cookie.ClientCookieDecoder;
import io.netty.handler.codec.http.cookie.ClientCookieEncoder;
import io.netty.handler.codec.http.cookie.Cookie;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CookieStore {
    private final Set<Cookie> cookies = new HashSet<>();

    public void handleResponse(HttpMessage httpResponse, URI url) {
        List<String> cookiesReceived = httpResponse.headers().getAll(HttpHeaderNames.SET_COOKIE);
        for (String header : cookiesReceived) {
            Cookie cookieReceived = ClientCookieDecoder.STRICT.decode(header);
            if (cookieReceived != null) {
                // A cookie without a Domain attribute stays with the host that set it.
                if (cookieReceived.domain() == null) {
                    cookieReceived.setDomain(url.getHost());
                }
                // HashSet.add keeps an existing equal element, so the old cookie is removed first
                // to let the new value and attributes take its place.
                if (cookies.contains(cookieReceived)) {
                    cookies.remove(cookieReceived);
                }
                // Max-Age zero or less, or an Expires in the past, deletes the cookie.
                if (cookieReceived.maxAge() > 0 || cookieReceived.maxAge() == Cookie.UNDEFINED_MAX_AGE) {
                    cookies.add(cookieReceived);
                }
            }
        }
    }

    private boolean isCookieEnabledForDomain(String cookieDomain, String host) { // check domain
        String noDotDomain = cookieDomain.charAt(0) == '.' ? cookieDomain.substring(1) : cookieDomain;
        int i = host.length() - noDotDomain.length();
        return i >= 0 &&
                (i == 0 || host.charAt(i - 1) == '.') &&
                noDotDomain.equals(host.substring(i));
    }

    public void contributeRequest(HttpMessage httpRequest, URI url) {
        final List<Cookie> toSend = new ArrayList<>();
        for (Cookie cookie : cookies) {
            // Every stored cookie has a domain, the one it named or its origin host.
            if (cookie.domain() != null && !isCookieEnabledForDomain(cookie.domain(), url.getHost())) {
                continue;
            }
            String path = cookie.path();
            if (path != null) {
                String requestPath = url.getRawPath();
                // A cookie passes when its path is "/", empty, or a prefix of the raw request
                // path; e.g. path "/app" fits "/app/login" but not "/other".
                if (!"/".equals(path) && !path.isEmpty() && !requestPath.equals(path) && !requestPath.startsWith(path)) {
                    continue;
                }
            }
            toSend.add(cookie);
        }
        if (!toSend.isEmpty()) {
            String headerValue = ClientCookieEncoder.STRICT.encode(toSend);
            httpRequest.headers().add(HttpHeaderNames.COOKIE, headerValue);
        }
    }

    public void clear() {
        cookies.clear();
    }


}
