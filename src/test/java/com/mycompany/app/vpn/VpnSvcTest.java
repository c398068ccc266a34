/*
 * Runs VpnSvc end to end under Robolectric against a local DoH server. Raw IPv4/UDP packets are
 * written into the test's end of the interface socket that ShadowVpnBuilder hands out, and the
 * reply packets read back are checked byte by byte and parsed as DNS. A listener installed through
 * MainApp records every state number the service reports. Tests wait on that list, treating 2 as
 * connected and 0 as the end state. Further tests cover consent and connect failures,
 * notifications, revoke, loss of network, destroy, and a connect that races a disconnect.
 */
package com.mycompany.app.vpn;

import static com.mycompany.app.TestVpn.startRequestedService;
import static com.mycompany.app.TestVpn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.cloudflex.vpn.secured.R;
import com.mycompany.app.TestVpn;
import com.mycompany.app.main.DnsConfig;
import com.mycompany.app.main.MainApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.vpn.base.pref.AppPrefs;
import dns.vpn.core.net.tunnel.server.Server;
import doh.LocalDohServer;
import tun.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class VpnSvcTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Listener callbacks can arrive from service threads while waitFor reads on the test thread,
     * so a copy-on-write list lets both sides see a consistent list without locking.
     */
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private LocalDohServer doh;
    private ServiceController<VpnSvc> svc;

    @Before
    public void setUp() throws Exception {
        doh = TestVpn.localServer();
    }

    @After
    public void tearDown() {
        // The service is destroyed before the DoH server closes, so it does not keep querying a
        // server that is gone.
        if (svc != null) svc.destroy();
        doh.close();
    }

    /** A DNS query written into the interface is answered through the DoH server. */
    @Test
    public void dnsQueryIsAnsweredThroughTunnel() throws Exception {
        startConnected();

        Message query = Message.newQuery(Record.newRecord(
                Name.fromString("example.test."), Type.A, 1));
        ByteBuffer r = exchange(packet(query.toWire(), 53));
        // Byte 9 of the IPv4 header is the protocol; 17 means the reply is UDP.
        assertEquals(17, r.get(9));
        // A one's-complement sum over a 20-byte header that includes a correct checksum folds to
        // 0xffff.
        assertEquals(0xffff, sum(r.array(), 20)); // header checksum right
        assertEquals("[10, 111, -34, 2, 10, 111, -34, 1]",
                Arrays.toString(Arrays.copyOfRange(r.array(), 12, 20)));
        assertEquals(53, r.getShort(20));
        // The port is masked with 0xffff because 40000 is above 32767 and getShort would return it
        // as negative.
        assertEquals(40000, r.getShort(22) & 0xffff);
        // The DNS message starts at byte 28, after the 20-byte IP header and the 8-byte UDP
        // header, and ends at the reply's limit.
        Message answer = new Message(Arrays.copyOfRange(r.array(), 28, r.limit()));
        assertEquals(query.getHeader().getID(), answer.getHeader().getID());
        ARecord a = (ARecord) answer.getSection(Section.ANSWER).get(0);
        assertEquals("192.0.2.7", a.getAddress().getHostAddress());

        r = exchange(packet(Message.newQuery(Record.newRecord(
                Name.fromString("missing.test."), Type.A, 1)).toWire(), 53));
        assertEquals(Rcode.NXDOMAIN, new Message(
                Arrays.copyOfRange(r.array(), 28, r.limit())).getRcode());
    }

    /** Packets that are not IPv4/UDP to 10.111.222.2:53 get no reply, and the loop goes on. */
    @Test
    public void tunnelDropsOtherPackets() throws Exception {
        startConnected();
        byte[] dns = Message.newQuery(Record.newRecord(
                Name.fromString("example.test."), Type.A, 1)).toWire();
        byte[] otherHost = packet(dns, 53);
        // Byte 19 is the last byte of the destination address, so this packet is addressed to
        // 10.111.222.3.
        otherHost[19] = 3;
        byte[] fragment = packet(dns, 53);
        // Byte 6 holds the IP flags; 0x20 sets the more-fragments bit.
        fragment[6] = 0x20; // more fragments
        SocketChannel peer = ShadowVpnBuilder.peer;
        peer.configureBlocking(false);
        for (byte[] p : new byte[][]{packet(dns, 5353), otherHost, fragment}) {
            // The stand-in keeps no packet boundaries, so each is given time to be read alone.
            peer.write(ByteBuffer.wrap(p));
            Thread.sleep(200);
            // In non-blocking mode, read returns 0 when no reply bytes have arrived.
            assertEquals(0, peer.read(ByteBuffer.allocate(1500)));
        }
        // A normal query after the dropped ones still gets an answer, which shows the read loop
        // survived them.
        Message last = Message.newQuery(Record.newRecord(
                Name.fromString("missing.test."), Type.A, 1));
        ByteBuffer r = exchange(packet(last.toWire(), 53));
        assertEquals(Rcode.NXDOMAIN, new Message(
                Arrays.copyOfRange(r.array(), 28, r.limit())).getRcode());
    }

    /** No consent rolls back quietly; a bad URL or no interface toasts connect_fail. */
    @Test
    public void failedConnectEndsAtStateZero() {
        start();
        svc = startRequestedService();
        // The run must report at least state 1 before ending at 0; without the contains(1) check,
        // a 0 reported early would end the wait at once.
        waitFor(() -> states.contains(1) && last() == 0);
        assertFalse(AppPrefs.vpnEnabled);
        assertNull(ShadowToast.getLatestToast());

        ShadowVpnService.setPrepareResult(null);
        DnsConfig.urls[0] = "not a url";
        restart();
        assertEquals(app.getString(R.string.connect_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(AppPrefs.vpnEnabled);

        DnsConfig.urls[0] = doh.url();
        ShadowVpnBuilder.failEstablish(true);
        restart();
        // One toast comes from the bad URL and one from the failed establish; the consent failure
        // before them showed none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(AppPrefs.vpnEnabled);
    }

    /** Placeholder, then "VPN active" opening VpnActivity; revoke ends at state 0. */
    @Test
    public void notificationsAndRevoke() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        ShadowVpnService.setPrepareResult(null);
        start();
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        svc = Robolectric.buildService(VpnSvc.class, shadowOf(app).getNextStartedService())
                .create();
        // While the service is created, it shows a placeholder notification under id
        // Integer.MAX_VALUE; once connected, it shows the real one under id 1 and removes the
        // placeholder.
        assertNotNull(shadowOf(nm).getNotification(Integer.MAX_VALUE));
        // startCommand(0, 1) passes no flags and start id 1.
        svc.startCommand(0, 1);
        waitFor(() -> states.contains(2));
        Notification active = shadowOf(nm).getNotification(1);
        assertEquals(app.getString(R.string.vpn_active), shadowOf(active).getContentTitle());
        assertEquals(VpnActivity.class.getName(), shadowOf(active.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        assertNull(shadowOf(nm).getNotification(Integer.MAX_VALUE));

        svc.get().onRevoke();
        waitFor(() -> last() == 0);
        assertFalse(AppPrefs.vpnEnabled);
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    }

    /** With auto-connect on, losing the network disconnects and disables the VPN. */
    @Test
    public void goingOfflineDisablesVpn() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network is given the INTERNET capability, so the app sees itself as online
        // before auto-start.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), online);
        ShadowVpnService.setPrepareResult(null);
        AppPrefs.vpnEnabled = true;
        AppPrefs.save(app);
        app.onCreate(); // auto-start on: the service's own start leaves connecting to the listener
        svc = startRequestedService();
        start();
        waitFor(() -> last() == 2);
        // Going offline takes two steps: the active network info is cleared, and every registered
        // callback gets onLost, with null as the network.
        shadowOf(cm).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(null);
        }
        waitFor(() -> last() == 0);
        assertFalse(AppPrefs.vpnEnabled);
    }

    /** Destroying a connected service closes its server connection. */
    @Test
    public void destroyClosesServerConnection() throws Exception {
        startConnected();
        // The connection is taken before destroy, because the service may drop its own reference
        // afterwards.
        Server server = svc.get().getConnection();
        byte[] query = Message.newQuery(Record.newRecord(
                Name.fromString("example.test."), Type.A, 1)).toWire();
        svc.destroy();
        svc = null;
        // Closure is shown only by a query failing with IOException; the wait retries until one
        // does.
        waitFor(() -> {
            try {
                server.query(query);
                return false;
            } catch (IOException e) {
                return true;
            }
        });
    }

    /** A connect asked for while a disconnect is running ends connected and answering. */
    @Test
    public void connectDuringDisconnectEndsConnected() throws Exception {
        startConnected();
        // Clearing states makes the next wait see only what happens after this point.
        states.clear();
        svc.get().disconnect();
        svc.get().connect(false);
        // The run must pass through 0 before ending at 2; a list still ending at the old 2 would
        // not satisfy contains(0).
        waitFor(() -> states.contains(0) && last() == 2);
        assertTrue(AppPrefs.vpnEnabled);
        ByteBuffer r = exchange(packet(Message.newQuery(Record.newRecord(
                Name.fromString("example.test."), Type.A, 1)).toWire(), 53));
        assertEquals(Rcode.NOERROR, new Message(
                Arrays.copyOfRange(r.array(), 28, r.limit())).getRcode());
    }

    /**
     * Only sets vpnEnabled and installs the recording listener; the service start is left to each
     * test.
     */
    private void start() {
        AppPrefs.vpnEnabled = true;
        MainApp.from(app).setStateListener(new VpnSvc.VpnStateListener() {
            @Override
            public void onStateChanged(int state) {
                states.add(state);
            }

            @Override
            public void onDisposed() {
            }
        });
    }

    /** Starts the service with consent given and waits until it is connected. */
    private void startConnected() {
        ShadowVpnService.setPrepareResult(null);
        start();
        svc = startRequestedService();
        // A non-null peer means establish has run, so packets can be written at once.
        waitFor(() -> states.contains(2) && ShadowVpnBuilder.peer != null);
    }

    private void restart() {
        AppPrefs.vpnEnabled = true;
        states.clear();
        MainApp.from(app).startVpn();
        // Each restart is expected to fail, so it waits for the final 0.
        waitFor(() -> last() == 0);
    }

    private int last() {
        // -1 for an empty list keeps waits on last() == 0 from passing before any state is
        // reported.
        return states.isEmpty() ? -1 : states.get(states.size() - 1);
    }

    /** An IPv4/UDP packet from 10.111.222.1:40000 to 10.111.222.2:port carrying dns. */
    private static byte[] packet(byte[] dns, int port) {
        // The 28-byte prefix is a 20-byte IPv4 header plus an 8-byte UDP header; for example, a
        // 30-byte query makes a 58-byte packet with a UDP length of 38.
        ByteBuffer b = ByteBuffer.allocate(28 + dns.length);
        // 0x45 is version 4 with a 5-word header, then TOS 0, total length, a zero int for ID and
        // flags/offset (so byte 6 is the flags byte), TTL 64, protocol 17 and an IP checksum left
        // at 0.
        b.put((byte) 0x45).put((byte) 0).putShort((short) (28 + dns.length)).putInt(0)
                .put((byte) 64).put((byte) 17).putShort((short) 0)
                .put(new byte[]{10, 111, (byte) 222, 1, 10, 111, (byte) 222, 2})
                .putShort((short) 40000).putShort((short) port)
                .putShort((short) (8 + dns.length)).putShort((short) 0).put(dns);
        return b.array();
    }

    /** Writes one packet and returns the whole reply packet read back. */
    private static ByteBuffer exchange(byte[] packet) throws IOException {
        SocketChannel peer = ShadowVpnBuilder.peer;
        peer.configureBlocking(false);
        peer.write(ByteBuffer.wrap(packet));
        ByteBuffer r = ByteBuffer.allocate(1500);
        waitFor(() -> {
            try {
                peer.read(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The reply is complete once at least 4 bytes are in and the read count reaches the IP
            // total length at bytes 2 to 3; getShort(2) is an absolute read and does not move the
            // position.
            return r.position() >= 4 && r.position() >= (r.getShort(2) & 0xffff);
        });
        // flip sets the limit to the bytes read and the position to 0, so callers can use limit()
        // as the end of the packet.
        return r.flip();
    }

    private static int sum(byte[] b, int length) {
        int s = 0;
        // Adds big-endian 16-bit words over the first length bytes; length is taken to be even.
        for (int i = 0; i < length; i += 2) {
            s += (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
        }
        // Carries above 16 bits are folded back in until none remain, as the one's-complement sum
        // requires.
        while ((s >> 16) != 0) {
            s = (s & 0xffff) + (s >> 16);
        }
        return s;
    }
}
