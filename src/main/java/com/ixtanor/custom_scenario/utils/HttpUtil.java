/*
 * Static helpers for the HTTP adapter classes: turning a Location value into an absolute URI, the
 * default port of a URI, the charset named in Content-Type, and a Basic Authorization value.
 */
package com.ixtanor.custom_scenario.utils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.base64.Base64;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.util.CharsetUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

public final class HttpUtil {

    private HttpUtil() {}

    /**
     * Returns null when the URI constructor rejects the built string, so callers must check for
     * null.
     */
    public static URI combineUri(URI baseUri, String location) {
        String absoluteLocation = getAbsoluteLocation(baseUri, location);
        try {
            return new URI(absoluteLocation);
        } catch (URISyntaxException | IllegalArgumentException ex) {
            // malformed location yields null
        }
        return null;
    }

    public static String getAbsoluteLocation(URI baseUri, String location) {
        String absoluteLocation;
        if (location.charAt(0) == '/' && !location.startsWith("//")) {
            final StringBuilder sb = new StringBuilder(baseUri.getScheme())
                    .append("://")
                    .append((baseUri.getUserInfo() != null && !baseUri.getUserInfo().isEmpty())? baseUri.getUserInfo() + "@": "")
                    .append(baseUri.getHost());
            if (baseUri.getPort() > 0) {
                sb.append(':').append(baseUri.getPort());
            }
            sb.append(location);
            absoluteLocation = sb.toString();
        } else {
            // An absolute location stands; a relative path, or a location with "//" and no scheme,
            // is resolved against the base.
            absoluteLocation = baseUri.resolve(location).toString();
        }
        return absoluteLocation;
    }

    public static int getPort(URI url) {
        return url.getPort() == -1? "https".equals(url.getScheme())? 443 : 80 : url.getPort();
    }

    public static Charset getCharset(HttpResponse response, Charset defaultValue) {
        Charset charset = defaultValue;
        // A missing header becomes the text "null", which has no charset part, so the default
        // stays. For "text/html; charset=UTF-8" the parts are "text/html" and "charset=UTF-8",
        // giving UTF-8. Only the first charset part is used, and an unknown or quoted name keeps
        // the default.
        String type = String.valueOf(response.headers().get("Content-Type"));
        for (String part : type.split(";\\s*")) {
            if (!part.startsWith("charset=")) continue;
            try {
                charset = Charset.forName(part.substring(8));
            } catch (UnsupportedCharsetException | IllegalCharsetNameException localCharsetException) {
            }
            break;
        }
        return charset;
    }

    /**
     * Encodes "user:password" as UTF-8 and then Base64 on one line. For example, "u:p" gives
     * "Basic dTpw".
     */
    public static String getBasicAuthHeaderValue(String user, String password) {
        String authString = user + ":" + password;
        ByteBuf authEncBytes = Unpooled.copiedBuffer(authString, CharsetUtil.UTF_8);
        ByteBuf encoded = Base64.encode(authEncBytes, false);
        String headerValue = "Basic " + encoded.toString(CharsetUtil.UTF_8);
        authEncBytes.release();
        encoded.release();
        return headerValue;
    }
}
