package cn.tallera;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * 接口 ServletResponse工具类
 */
public class ServletResponseTools {
    /**
     * 将ServletResponse对象转换为HttpServletResponse对象
     *
     * @param resp 待转换的ServletResponse对象
     * @return 转换结果，如果对象类型匹配则返回HttpServletResponse对象，否则返回null
     */
    public static HttpServletResponse trans2HttpServletResponse(ServletResponse resp) {
        // 使用instanceof操作符检查resp是否是HttpServletResponse的一个实例
        if (resp instanceof HttpServletResponse) {
            // 如果是，则进行类型转换并返回
            return (HttpServletResponse) resp;
        }
        // 如果不是HttpServletResponse的实例，则返回null
        return null;
    }


    /**
     * 设置ServletResponse响应的Header信息
     *
     * @param resp  ServletResponse对象
     * @param name  Header的名称
     * @param value Header的值
     */
    public static void setHeader(ServletResponse resp, String name, String value) {
        // 尝试将ServletResponse转换为HttpServletResponse
        HttpServletResponse response = trans2HttpServletResponse(resp);
        // 如果转换失败，则直接返回，不执行任何操作
        if (response == null) {
            return;
        }
        // 设置HTTP响应的Header信息
        response.setHeader(name, value);
    }


    /**
     * 设置HTTP响应的ContentType。
     * 该方法首先尝试将ServletResponse转换为HttpServletResponse，然后设置响应的ContentType。
     * 如果转换失败，则直接返回，不进行任何操作。
     *
     * @param resp 待设置ContentType的响应对象
     * @param type 设置的ContentType类型，例如"text/html", "application/json"等
     */
    public static void setContentType(ServletResponse resp, String type) {
        // 尝试将ServletResponse转换为HttpServletResponse
        HttpServletResponse response = trans2HttpServletResponse(resp);

        // 如果转换失败，直接返回，不执行任何操作
        if (response == null) {
            return;
        }

        // 设置HTTP响应的ContentType
        response.setContentType(type);
    }


}
