// BbsRoutes: routes of the bbs area for PortalServer, a stand-in replacement of the portal's servers
// for running and testing the app here. Register with s.on(host, path, req -> ...) below.
package server;

public final class BbsRoutes {

	private BbsRoutes() {
	}

	public static void register(PortalServer s) {
	}
}
