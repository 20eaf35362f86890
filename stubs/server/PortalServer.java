// PortalServer: a stand-in replacement of the portal's servers, for running and testing the app here.
// The real servers can't be had; this small HTTP server answers the app's URLs on all its hosts.
// The app reaches it as an HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=<port>), so requests
// arrive in absolute form and are told apart by their Host header. Area routes live in *Routes.java.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class PortalServer {

	/** A route: returns false when the request is not its own (the next route is tried). */
	public interface Handler {
		boolean handle(Req req) throws Exception;
	}

	private static final class Route {
		final String host;
		final String path;
		final Handler handler;

		Route(String host, String path, Handler handler) {
			this.host = host;
			this.path = path;
			this.handler = handler;
		}
	}

	public final Store store;
	private final HttpServer http;
	private final ExecutorService pool;
	private final List<Route> routes = new CopyOnWriteArrayList<>();

	private PortalServer(HttpServer http, ExecutorService pool, Store store) {
		this.http = http;
		this.pool = pool;
		this.store = store;
	}

	/** Starts a server on 127.0.0.1:port (0 = any free port) with all area routes registered. */
	public static PortalServer start(int port) {
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (IOException e) {
			throw new RuntimeException("PortalServer: cannot bind port " + port, e);
		}
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "portal-server");
			t.setDaemon(true);
			return t;
		});
		PortalServer s = new PortalServer(http, pool, Store.load());
		http.createContext("/", s::dispatch);
		http.setExecutor(pool);
		MainRoutes.register(s);
		NewsRoutes.register(s);
		BbsRoutes.register(s);
		PcRoutes.register(s);
		DljyHdRoutes.register(s);
		SzbMallRoutes.register(s);
		s.on("*", "*", Images::route);
		http.start();
		return s;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/**
	 * Adds a route. host: exact host name (no port) or "*"; path: exact path ("/index.php") or "*".
	 * Routes are tried in the order they were added.
	 */
	public void on(String host, String path, Handler h) {
		routes.add(new Route(host.toLowerCase(), path, h));
	}

	private void dispatch(HttpExchange ex) throws IOException {
		Req req = null;
		try {
			req = new Req(ex, this);
			for (Route r : routes) {
				if (!r.host.equals("*") && !r.host.equals(req.host)) {
					continue;
				}
				if (!r.path.equals("*") && !r.path.equals(req.path)) {
					continue;
				}
				if (r.handler.handle(req)) {
					if (!req.sent()) {
						req.text("", "text/plain", "UTF-8");
					}
					return;
				}
			}
			System.err.println("PortalServer: no route for " + ex.getRequestMethod() + " " + req.host + req.path
					+ (req.query.isEmpty() ? "" : "?" + req.query));
			req.notFound();
		} catch (Throwable t) {
			System.err.println("PortalServer: error on " + ex.getRequestURI());
			t.printStackTrace();
			if (req == null || !req.sent()) {
				try {
					byte[] b = ("error: " + t).getBytes("UTF-8");
					ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
					ex.sendResponseHeaders(500, b.length);
					ex.getResponseBody().write(b);
				} catch (IOException ignored) {
					// headers already gone
				}
			}
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		PortalServer s = start(port);
		System.out.println("PortalServer on port " + s.port());
		try {
			Thread.currentThread().join();
		} catch (InterruptedException e) {
			s.stop();
		}
	}
}
