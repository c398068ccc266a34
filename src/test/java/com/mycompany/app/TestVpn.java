/*
 * Shared helpers for the VPN tests. localServer starts a LocalDohServer that answers one name and
 * points DnsConfig's first entry at it; callers must close it. waitFor polls a condition while
 * running the main looper. startRequestedService builds VpnSvc from the intent the app passed to
 * startService, since Robolectric does not create it.
 */
package com.mycompany.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.mycompany.app.main.DnsConfig;
import com.mycompany.app.vpn.VpnSvc;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import doh.LocalDohServer;
import tun.ShadowVpnBuilder;

/** What the VPN tests share: the local DoH stand-in, the started service, waiting on workers. */
public final class TestVpn {
    private TestVpn() {
    }

    /** Starts the DoH stand-in and points DnsConfig's first server at it, on this machine. */
    public static LocalDohServer localServer() throws IOException {
        ShadowVpnBuilder.reset();
        LocalDohServer doh = new LocalDohServer().put("example.test", "192.0.2.7").start();
        DnsConfig.urls[0] = doh.url();
        // The loopback address makes the first server's host resolve to this machine.
        DnsConfig.ips[0] = "127.0.0.1";
        return doh;
    }

    /** Runs the main looper until done holds, while VpnSvc's worker threads go on. */
    public static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about five seconds; a final idle and assert then fail the
        // test instead of letting it hang.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    /** Creates and starts the VpnSvc that the app asked Android to start, as Android would. */
    public static ServiceController<VpnSvc> startRequestedService() {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        // Flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(VpnSvc.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
    }
}
