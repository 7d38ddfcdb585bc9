/*
 * Publishes two things through the HTTP service when the bundle starts: itself as a servlet at
 * /hello that answers every GET with the text "hello", and the bundle's /www resources under
 * /static.
 */
package com.zalnoren.mbs.test.bundles;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.http.HttpService;

/** A test bundle's activator: registers a servlet at /hello and the bundle's www folder at /static. */
public class HelloActivator extends HttpServlet implements BundleActivator {
	public void start(BundleContext context) throws Exception {
		// Needs an HttpService to be registered before this bundle starts.
		HttpService http = context.getService(context.getServiceReference(HttpService.class));
		http.registerServlet("/hello", this, null, null);
		http.registerResources("/static", "/www", null);
	}

	public void stop(BundleContext context) {
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.getWriter().print("hello");
	}
}
