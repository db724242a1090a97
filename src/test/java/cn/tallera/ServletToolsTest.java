/*
 * Checks the header, content-type and URL helpers of HttpResponseTools, ServletResponseTools and
 * ServletRequestTools using Spring mocks. The response helpers act only on an HttpServletResponse;
 * a plain ServletResponseWrapper shows that other responses are left unchanged and raise no error.
 * The request URL helper likewise answers only for HTTP requests.
 */
package cn.tallera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponseWrapper;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * 响应头、ContentType与请求URL
 */
public class ServletToolsTest {

    @Test
    public void responseHeadersAndContentTypeAreSet() {
        MockHttpServletResponse response = new MockHttpServletResponse();

        // addHeader appends, so both cookies remain, whereas setHeader replaces, so only the last
        // X-Id value survives.
        HttpResponseTools.addHeader(response, "Set-Cookie", "a=1");
        HttpResponseTools.addHeader(response, "Set-Cookie", "b=2");
        HttpResponseTools.setHeader(response, "X-Id", "1");
        HttpResponseTools.setHeader(response, "X-Id", "2");
        ServletResponseTools.setHeader(response, "Cache-Control", "no-cache");
        ServletResponseTools.setContentType(response, "application/json;charset=utf-8");

        assertEquals(Arrays.asList("a=1", "b=2"), response.getHeaders("Set-Cookie"));
        assertEquals(Arrays.asList("2"), response.getHeaders("X-Id"));
        assertEquals("no-cache", response.getHeader("Cache-Control"));
        assertEquals("application/json;charset=utf-8", response.getContentType());
    }

    @Test
    public void responseThatIsNotHttpIsLeftAlone() {
        MockHttpServletResponse inner = new MockHttpServletResponse();
        ServletResponseWrapper plain = new ServletResponseWrapper(inner);

        // A ServletResponseWrapper is not an HttpServletResponse, so these calls change nothing on
        // the wrapped response and trans2HttpServletResponse returns null.
        ServletResponseTools.setHeader(plain, "X-Id", "1");
        ServletResponseTools.setContentType(plain, "text/plain");

        assertNull(ServletResponseTools.trans2HttpServletResponse(plain));
        assertNull(inner.getHeader("X-Id"));
        assertNull(inner.getContentType());
    }

    @Test
    public void requestUrlIsReadFromHttpRequestsOnly() {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/shop/items");
        request.setQueryString("page=2");

        // The returned URL excludes the query string. A non-HTTP request gives an empty string
        // from getRequestURL and null from the cast helper.
        assertEquals("http://localhost/shop/items", ServletRequestTools.getRequestURL(request));
        assertEquals("", ServletRequestTools.getRequestURL(new ServletRequestWrapper(request)));
        assertNull(ServletRequestTools.trans2HttpServletRequest(new ServletRequestWrapper(request)));
    }
}
