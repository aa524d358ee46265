package com.fenvero.gamebox.ad;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Encodes a value for an application/x-www-form-urlencoded body.
 */
public class DataEncoder {

    /**
     * Spaces become '+', as form bodies expect, and UTF-8 is always supported.
     */
    public static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }
}
