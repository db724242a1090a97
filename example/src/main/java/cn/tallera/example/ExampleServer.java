package cn.tallera.example;

import cn.tallera.Common;
import cn.tallera.ServletResponseTools;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartResolver;

/**
 * 示例: 嵌入式Jetty, 每个请求读成参数Map并以JSON返回
 */
public class ExampleServer {
    public static void main(String[] args) throws Exception {
        // The first argument, if given, is the port. With no arguments the port is 8080, and a
        // non-numeric argument throws NumberFormatException before any server is built.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // Binding to the localhost address accepts connections from the same machine only.
        Server server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ParameterServlet()), "/*");
        server.setHandler(context);
        server.start();
        System.out.println("Listening on http://localhost:" + port + "/");
        // join blocks the main thread until the server stops, which keeps the process alive.
        server.join();
    }

    public static class ParameterServlet extends HttpServlet {
        /**
         * One resolver is shared by every request this servlet instance handles.
         */
        private final CommonsMultipartResolver multipartResolver = new CommonsMultipartResolver();

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // The encoding must be set before the body or parameters are read; after that the
            // servlet container ignores it.
            req.setCharacterEncoding(Common.getRequestEncoding());
            // Multipart bodies are parsed up front so the parameter map sees their fields and
            // files; other requests pass through unchanged.
            HttpServletRequest request = multipartResolver.isMultipart(req) ? multipartResolver.resolveMultipart(req) : req;

            try {
                Map<String, Object> params = Common.getParameterMap(request, null);

                // The content type with its charset is set before getWriter is called, so the
                // writer encodes the JSON as UTF-8.
                ServletResponseTools.setContentType(resp, "application/json;charset=utf-8");
                resp.getWriter().write(Common.toString(params));
            } finally {
                // Cleanup sits in finally so temporary upload data is released even when reading
                // or writing fails, and it is needed only when the resolver wrapped the request.
                if (request instanceof MultipartHttpServletRequest) {
                    multipartResolver.cleanupMultipart((MultipartHttpServletRequest) request);
                }
            }
        }
    }
}
