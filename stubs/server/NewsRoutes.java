// NewsRoutes: routes of the news area for PortalServer, a stand-in replacement of the portal's servers
// for running and testing the app here. Register with s.on(host, path, req -> ...) below.
package server;

public final class NewsRoutes {

	private NewsRoutes() {
	}

	public static void register(PortalServer s) {
	}
}
