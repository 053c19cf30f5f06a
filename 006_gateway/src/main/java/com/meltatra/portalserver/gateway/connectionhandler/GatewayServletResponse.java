package com.meltatra.portalserver.gateway.connectionhandler;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * GatewayServletResponse -- the HttpServletResponse of a servlet that the
 * gateway runs itself (PLLNotificationServlet): the servlet's content type
 * and text are written straight to the browser's connection, which ends
 * with the text. The other servlet calls are not supported.
 */
public class GatewayServletResponse extends HttpServletResponseWrapper {

    private DataOutputStream out;
    private String contentType = "text/plain";

    public GatewayServletResponse(DataOutputStream out) {
	// The wrapper needs a non-null response. The proxy makes every call not overridden here throw
	// UnsupportedOperationException.
	super((HttpServletResponse) unsupported(HttpServletResponse.class));
	this.out = out;
    }

    /**
     * This must come before getWriter, which writes the type out.
     */
    public void setContentType(String type) {
	contentType = type;
    }

    public PrintWriter getWriter() throws IOException {
	// Every call writes a status line and headers, so getWriter must be called once. There is no
	// Content-Length, so the body ends when the connection closes.
	out.writeBytes("HTTP/1.0 200 OK\r\nContent-Type: " + contentType
	    + "\r\nConnection: close\r\n\r\n");
	// The caller must flush the writer. The text is UTF-8, but the content type names no charset
	// unless the servlet sets one.
	return new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
    }

    /** An object of the interface whose every method throws. */
    static Object unsupported(Class type) {
	return Proxy.newProxyInstance(type.getClassLoader(),
	    new Class[] { type }, new InvocationHandler() {
		public Object invoke(Object p, Method m, Object[] args) {
		    throw new UnsupportedOperationException(m.getName());
		}
	    });
    }
}
