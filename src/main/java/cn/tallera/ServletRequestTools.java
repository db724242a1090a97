/*
 * Static helpers for servlet requests. One narrows a generic request to its HTTP form and yields
 * null otherwise. The other builds the request URL on top of it and falls back to an empty string,
 * so callers never receive null.
 */
package cn.tallera;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

/**
 * 接口 ServletRequest工具类
 */
public class ServletRequestTools {
    /**
     * 尝试将ServletRequest对象强制转换为HttpServletRequest对象
     *
     * @param request ServletRequest对象
     * @return HttpServletRequest对象，或者在转换失败时返回null
     */
    public static HttpServletRequest trans2HttpServletRequest(ServletRequest request) {
        if (request instanceof HttpServletRequest) {
            return (HttpServletRequest) request;
        }
        // 如果不是HttpServletRequest类型，返回null
        return null;
    }

    /**
     * 获取ServletRequest对象对应的请求URL
     *
     * @param request ServletRequest对象
     * @return 请求的URL字符串，如果request不是HttpServletRequest类型，则返回空字符串
     */
    public static String getRequestURL(ServletRequest request) {
        HttpServletRequest req = trans2HttpServletRequest(request);
        // 如果转换失败，返回空字符串
        if (req == null) {
            return "";
        }
        // 调用HttpServletRequest的getRequestURL方法获取请求URL
        return req.getRequestURL().toString();
    }
}
