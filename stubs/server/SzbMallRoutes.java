// SzbMallRoutes: routes of the szb/mall area for PortalServer, a stand-in replacement of the portal's servers
// for running and testing the app here. Register with s.on(host, path, req -> ...) below.
package server;

public final class SzbMallRoutes {

	private SzbMallRoutes() {
	}

	public static void register(PortalServer s) {
	}
}
