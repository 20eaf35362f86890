// DljyHdRoutes: routes of the dljy/hd area for PortalServer, a stand-in replacement of the portal's servers
// for running and testing the app here. Register with s.on(host, path, req -> ...) below.
package server;

public final class DljyHdRoutes {

	private DljyHdRoutes() {
	}

	public static void register(PortalServer s) {
	}
}
