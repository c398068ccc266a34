// Stand-in for the device's VPN interface: under Robolectric, VpnService.Builder can't make one.
// Not the app's code.
package tun;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * establish() returns one end of a UNIX socket pair as the interface; peer is the test's end. It
 * is a stream: write one packet, then wait for its answer.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    // What the builder was given; addresses and routes as "ip/prefix". Cleared by reset().
    public static final List<String> addresses = new CopyOnWriteArrayList<>();
    public static final List<String> routes = new CopyOnWriteArrayList<>();
    public static final List<String> dnsServers = new CopyOnWriteArrayList<>();
    public static final List<String> disallowedApps = new CopyOnWriteArrayList<>();
    public static volatile String session;
    /** The test's end of the last established interface. */
    public static volatile SocketChannel peer;
    private static volatile int failMode; // 1 establish returns null, 2 it throws
    private static volatile ParcelFileDescriptor iface;

    @RealObject
    private VpnService.Builder realBuilder;

    /** From now until reset(), establish() returns null, or throws IllegalStateException. */
    public static void failEstablish(boolean withException) {
        failMode = withException ? 2 : 1;
    }

    public static synchronized void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        disallowedApps.clear();
        session = null;
        failMode = 0;
        try {
            if (iface != null) iface.close();
            if (peer != null) peer.close();
        } catch (IOException e) {
            // already closed
        }
        peer = null;
        iface = null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        // Addresses are recorded without checks here, unlike Android's builder, which throws
        // IllegalArgumentException for an invalid address or prefix.
        addresses.add(address + "/" + prefix);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        routes.add(address + "/" + prefix);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        // Any name is recorded here; Android's builder throws NameNotFoundException for a package
        // that is not installed.
        disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected synchronized ParcelFileDescriptor establish() {
        if (failMode != 0) {
            if (failMode == 2) throw new IllegalStateException("establish failed (stand-in)");
            return null;
        }
        try {
            Path dir = Files.createTempDirectory("tun");
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("s"));
            SocketChannel app;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                peer = SocketChannel.open(address);
                app = server.accept();
            } finally {
                Files.deleteIfExists(address.getPath());
                Files.delete(dir);
            }
            Field fd = app.getClass().getDeclaredField("fd");
            fd.setAccessible(true);
            iface = new Iface((FileDescriptor) fd.get(app), app);
            return iface;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closing shuts the socket first, which ends a read blocked on it. */
    private static class Iface extends ParcelFileDescriptor {
        private final SocketChannel channel;

        Iface(FileDescriptor fd, SocketChannel channel) {
            super(fd);
            this.channel = channel;
        }

        @Override
        public void close() throws IOException {
            try {
                channel.shutdownInput();
                channel.shutdownOutput();
            } catch (IOException e) {
                // already shut
            }
            // super.close() closes the descriptor and marks it invalid, so the channel's close
            // then doesn't close the same number again.
            try {
                super.close();
            } finally {
                channel.close();
            }
        }
    }
}
