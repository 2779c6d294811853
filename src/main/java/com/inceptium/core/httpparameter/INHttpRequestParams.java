package com.inceptium.core.httpparameter;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of a request URI: pairs separated by '&' or by "::", values URL-decoded ('+' is kept, for base64 values).
 */
public class INHttpRequestParams {

    private final Map<String, String> params = new LinkedHashMap<>();

    public INHttpRequestParams(String requestUri) {
        // Without '?' there are no parameters; a null URI is treated the same way.
        int start = requestUri == null ? -1 : requestUri.indexOf('?');
        if (start < 0) {
            return;
        }
        // E.g. "?a=1::b=2&c" gives a="1", b="2", c="".
        for (String pair : requestUri.substring(start + 1).split("&|::")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // putIfAbsent: for a repeated name, the first value is kept.
            params.putIfAbsent(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            // '+' is turned into %2B first, so decoding keeps it instead of making it a space. A
            // malformed escape leaves the text undecoded.
            return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            return text;
        }
    }

    /**
     * @return the value, or null when the parameter is absent
     */
    public String getParamValue(String name) {
        return params.get(name);
    }

    /**
     * @return the value, or "" when the parameter is absent
     */
    public String getNoNullParamValue(String name) {
        String value = params.get(name);
        return value == null ? "" : value;
    }
}
