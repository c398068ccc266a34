/*
 * Builds the DnsTunnel for devices before Android M, leaving the interface non-blocking so the
 * read loop polls and sleeps. Any runtime error from the builder is printed and becomes null, the
 * same result as an interface that was not established.
 */
package dns.vpn.core.net.tunnel.legacy;

import com.mycompany.app.vpn.VpnSvc;

import dns.vpn.core.net.tunnel.DnsTunnel;
import dns.vpn.core.net.tunnel.VpnAdapter;

/**
 * Before Android M: only builder calls up to API 22. The interface stays non-blocking, and the
 * packet loop waits a little whenever a read finds nothing.
 */
public class LegacyVpnFactory {
    private LegacyVpnFactory() {
    }

    /**
     * Returns null when the interface can't be established.
     */
    public static VpnAdapter create(VpnSvc svc) {
        try {
            return DnsTunnel.establish(svc, DnsTunnel.newBuilder(svc));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
