/* Stand-in for the platform's HttpHelper service. It stands between the bundles and the served Felix
 * HTTP service (whose own registration it hides from them), so that it knows the alias that each
 * bundle registers, and it holds the redirect page: while one is set and no bundle holds the alias /,
 * a servlet of its own at / redirects a request for / to it. */
package com.zalnoren.stubs;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.http.HttpContext;
import org.osgi.service.http.HttpService;
import org.osgi.service.http.NamespaceException;

import com.zalnoren.mbs.services.http.AliasProperties;
import com.zalnoren.mbs.services.http.HttpHelper;

class HttpAliases extends Replacement<HttpService> implements HttpHelper {
	private final Map<String, Alias> aliases = new ConcurrentHashMap<String, Alias>();
	private volatile String redirectPage;
	/** Whether the redirect servlet is registered at /. */
	private boolean redirecting;
	private final Servlet redirect = new HttpServlet() {
		@Override
		protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
			String page = redirectPage;
			String path = request.getServletPath() + (request.getPathInfo() != null ? request.getPathInfo() : "");
			if (page != null && (path.isEmpty() || "/".equals(path))) {
				response.sendRedirect(page);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	};

	HttpAliases(BundleContext context) {
		super(context, HttpService.class, new String[] { HttpService.class.getName() }, ranking());
		context.registerService(HttpHelper.class, this, null);
	}

	private static Dictionary<String, Object> ranking() {
		Hashtable<String, Object> properties = new Hashtable<String, Object>();
		properties.put(Constants.SERVICE_RANKING, Integer.MAX_VALUE);
		return properties;
	}

	boolean hiddenFrom(Bundle bundle) {
		return true;
	}

	public AliasProperties[] getAliases() {
		Collection<Alias> all = aliases.values();
		return all.toArray(new AliasProperties[all.size()]);
	}

	public String getRedirectPage() {
		return redirectPage;
	}

	public void setRedirectPage(String page) {
		redirectPage = page;
		redirect(null);
	}

	/** Holds the redirect servlet at / while a page is set and no bundle holds / or is about to (alias). */
	private synchronized void redirect(String alias) {
		boolean wanted = served != null && redirectPage != null && !aliases.containsKey("/") && !"/".equals(alias);
		try {
			if (wanted && !redirecting) {
				served.registerServlet("/", redirect, null, null);
				redirecting = true;
			} else if (!wanted && redirecting) {
				redirecting = false;
				served.unregister("/");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** @return the factory of the HTTP service as each bundle sees it. */
	@Override
	Object replacement() {
		return new ServiceFactory<HttpService>() {
			public HttpService getService(Bundle bundle, ServiceRegistration<HttpService> registration) {
				return serve(bundle);
			}

			public void ungetService(Bundle bundle, ServiceRegistration<HttpService> registration, HttpService service) {
				release(bundle, service);
			}
		};
	}

	/** @return the HTTP service as the bundle sees it: each alias it registers is recorded under its ID. */
	HttpService serve(final Bundle bundle) {
		return new HttpService() {
			public void registerServlet(String alias, Servlet servlet, Dictionary initparams, HttpContext context)
					throws ServletException, NamespaceException {
				redirect(alias);
				try {
					served.registerServlet(alias, servlet, initparams, context != null ? context : createDefaultHttpContext());
					aliases.put(alias, new Alias(alias, null, bundle.getBundleId()));
				} finally {
					redirect(null);
				}
			}

			public void registerResources(String alias, String name, HttpContext context) throws NamespaceException {
				redirect(alias);
				try {
					served.registerResources(alias, name, context != null ? context : createDefaultHttpContext());
					aliases.put(alias, new Alias(alias, name, bundle.getBundleId()));
				} finally {
					redirect(null);
				}
			}

			public void unregister(String alias) {
				served.unregister(alias);
				aliases.remove(alias);
				redirect(null);
			}

			/** @return a context that finds resources in the bundle. */
			public HttpContext createDefaultHttpContext() {
				return new HttpContext() {
					public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response) {
						return true;
					}

					public URL getResource(String name) {
						return bundle.getResource(name);
					}

					public String getMimeType(String name) {
						return null;
					}
				};
			}
		};
	}

	/** Unregisters what the bundle left registered. */
	void release(Bundle bundle, HttpService service) {
		for (Alias alias : aliases.values()) {
			if (alias.bundleId == bundle.getBundleId()) {
				try {
					service.unregister(alias.alias);
				} catch (IllegalArgumentException gone) {
					aliases.remove(alias.alias);
				}
			}
		}
	}

	private static class Alias implements AliasProperties {
		final String alias;
		final String resourcePath;
		final long bundleId;

		Alias(String alias, String resourcePath, long bundleId) {
			this.alias = alias;
			this.resourcePath = resourcePath;
			this.bundleId = bundleId;
		}

		public String getAlias() {
			return alias;
		}

		public String getResourcePath() {
			return resourcePath;
		}

		public long getBundleId() {
			return bundleId;
		}
	}
}
