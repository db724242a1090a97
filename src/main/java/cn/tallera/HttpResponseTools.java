/*
 * Thin static wrappers that set a response header; each returns false whatever happens.
 */
package cn.tallera;

import javax.servlet.http.HttpServletResponse;

public class HttpResponseTools {
    /**
     * addHeader appends a value, while setHeader replaces existing ones.
     */
    public static boolean addHeader(HttpServletResponse response, String key, String value) {
        response.addHeader(key, value);

        return false;
    }

    public static boolean setHeader(HttpServletResponse response, String key, String value) {
        response.setHeader(key, value);

        return false;
    }
}
