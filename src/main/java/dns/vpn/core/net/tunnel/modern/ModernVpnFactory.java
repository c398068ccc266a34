/*
 * Builds the DnsTunnel for Android M and later, like the legacy factory except that
 * setBlocking(true) makes reads wait for a packet instead of returning nothing, so the read loop
 * does not poll. Runtime errors from the builder are printed and become null, the same result as
 * an interface that was not established.
 */
package dns.vpn.core.net.tunnel.modern;

import android.annotation.TargetApi;
import android.net.VpnService;
import android.os.Build;

import com.mycompany.app.vpn.VpnSvc;

import dns.vpn.core.net.tunnel.DnsTunnel;
import dns.vpn.core.net.tunnel.VpnAdapter;

/**
 * Android M and later: the interface is made blocking, so the packet loop waits in read.
 */
@TargetApi(Build.VERSION_CODES.M)
public class ModernVpnFactory {
    private ModernVpnFactory() {
    }

    /**
     * Returns null when the interface can't be established.
     */
    public static VpnAdapter create(VpnSvc svc) {
        try {
            VpnService.Builder builder = DnsTunnel.newBuilder(svc);
            builder.setBlocking(true);
            return DnsTunnel.establish(svc, builder);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
