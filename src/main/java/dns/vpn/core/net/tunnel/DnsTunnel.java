/*
 * Answers the device's DNS queries through a DoH Server by reading raw IPv4 packets from the VPN
 * interface and writing hand-built replies. newBuilder configures the interface and establish
 * wraps the descriptor; start() opens the shared output stream and starts the reader thread, and
 * stop() clears running, interrupts, stops the workers and closes the descriptor. The reader
 * parses each packet with queryOf and passes it to a pool of four workers. Each worker asks svc
 * for its current Server, builds the packet with replyTo, and writes it to out under a lock on
 * out.
 */
package dns.vpn.core.net.tunnel;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.mycompany.app.vpn.VpnSvc;

import dns.vpn.core.net.tunnel.server.Server;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The packet loop both factories share. The interface routes only DNS, so what it reads are the
 * device's DNS queries to that address. Each IPv4/UDP query to port 53 is sent to the server on a
 * worker, and the answer is written back as a packet from DNS port 53. Anything else is dropped.
 */
public class DnsTunnel implements VpnAdapter {
    public static final String ADDRESS = "10.111.222.1";
    public static final String DNS = "10.111.222.2";
    /**
     * The bytes of DNS, compared with each packet's destination in queryOf; it must be changed
     * together with DNS.
     */
    private static final byte[] DNS_BYTES = {10, 111, (byte) 222, 2};

    private final VpnSvc svc;
    private final ParcelFileDescriptor pfd;
    private final ThreadPoolExecutor workers;
    /**
     * IPv4 identification for replies; put16 keeps only the low 16 bits, so it wraps every 65536
     * replies.
     */
    private final AtomicInteger nextId = new AtomicInteger();
    private FileOutputStream out;
    private Thread reader;
    /**
     * Volatile because stop() writes it while the reader and workers read it.
     */
    private volatile boolean running;

    DnsTunnel(VpnSvc svc, ParcelFileDescriptor pfd) {
        this.svc = svc;
        this.pfd = pfd;
        // At most four queries are answered at once and 64 wait; further ones make execute throw
        // and readLoop drops them.
        workers = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(64));
        // Idle workers end after 30 seconds, so a quiet tunnel holds no worker threads.
        workers.allowCoreThreadTimeOut(true);
    }

    /**
     * svc's builder with the private address, the DNS server and a route to it alone, and the
     * session named after the server.
     */
    public static VpnService.Builder newBuilder(VpnSvc svc) {
        VpnService.Builder builder = svc.createBuilder();
        builder.addAddress(ADDRESS, 32);
        builder.addDnsServer(DNS);
        // Only the DNS address is routed, so the only traffic entering the tunnel is traffic sent
        // to it.
        builder.addRoute(DNS, 32);
        builder.setSession(svc.getServerName());
        return builder;
    }

    /**
     * Returns null when the interface is not made.
     */
    public static VpnAdapter establish(VpnSvc svc, VpnService.Builder builder) {
        ParcelFileDescriptor pfd = builder.establish();
        return pfd == null ? null : new DnsTunnel(svc, pfd);
    }

    @Override
    public synchronized void start() {
        // A second start is ignored. stop() never resets reader, so a stopped tunnel can't be
        // started again; a new one must be established.
        if (reader != null) {
            return;
        }
        // out is set before the reader starts, and workers are created only by the reader, so
        // every write sees it.
        out = new FileOutputStream(pfd.getFileDescriptor());
        running = true;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, "DnsTunnel");
        reader.start();
    }

    @Override
    public void stop() {
        Thread thread;
        synchronized (this) {
            running = false;
            thread = reader;
        }
        if (thread != null) {
            thread.interrupt();
        }
        // shutdownNow interrupts workers waiting on the server and discards queued queries.
        workers.shutdownNow();
        // Closing the interface is what ends a blocked read.
        try {
            pfd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The join is skipped when stop() runs on the reader thread itself, which would otherwise
        // wait on itself; otherwise it waits at most one second.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void readLoop() {
        FileInputStream in = new FileInputStream(pfd.getFileDescriptor());
        // Each read yields one packet of at most 32767 bytes.
        byte[] buf = new byte[32767];
        while (running) {
            int n;
            try {
                n = in.read(buf);
            } catch (IOException e) {
                // Reading from the descriptor that stop() closed fails here and ends the loop.
                break;
            }
            if (n < 0) {
                break;
            }
            // Only the legacy factory's non-blocking interface returns 0, so the loop sleeps 20 ms
            // instead of spinning.
            if (n == 0) {
                // A non-blocking interface had nothing to read.
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }
            final byte[] query = queryOf(buf, n);
            if (query == null) {
                continue;
            }
            // buf is reused by the next read while the worker runs, so the packet is copied;
            // queryOf already returned its own copy of the payload.
            final byte[] packet = Arrays.copyOf(buf, n);
            try {
                workers.execute(new Runnable() {
                    @Override
                    public void run() {
                        answer(packet, query);
                    }
                });
            } catch (RejectedExecutionException e) {
                // Too many queries waiting, or stopping: this one is dropped.
            }
        }
    }

    private void answer(byte[] packet, byte[] query) {
        // Fetched per query, so a server switch applies to the next query; with no server the
        // query is dropped unanswered.
        Server server = svc.getConnection();
        if (server == null) {
            return;
        }
        try {
            byte[] reply = replyTo(packet, server.query(query), nextId.incrementAndGet());
            // Rechecked after the slow server call so nothing is written once stop() has begun
            // closing the interface.
            if (reply == null || !running) {
                return;
            }
            // Serialises workers so two replies are never interleaved in the stream.
            synchronized (out) {
                out.write(reply);
            }
        } catch (IOException e) {
            // Unanswered: the asker times out and retries.
        }
    }

    /**
     * The UDP payload of an IPv4/UDP packet to DNS port 53 in the first n bytes of p, or null.
     */
    static byte[] queryOf(byte[] p, int n) {
        // 28 bytes are a 20-byte IPv4 header plus an 8-byte UDP header; the version nibble must be
        // 4 and the protocol byte 17, UDP.
        if (n < 28 || (p[0] & 0xf0) != 0x40 || p[9] != 17) {
            return null;
        }
        // The header length is counted in 4-byte words, so a first byte of 0x45 gives 20.
        int ihl = (p[0] & 0x0f) * 4;
        int total = u16(p, 2);
        // Fragments (more-fragments flag or an offset) are not handled.
        if (ihl < 20 || total > n || total < ihl + 8 || (u16(p, 6) & 0x3fff) != 0) {
            return null;
        }
        for (int i = 0; i < 4; i++) {
            if (p[16 + i] != DNS_BYTES[i]) {
                return null;
            }
        }
        int udpLength = u16(p, ihl + 4);
        // udpLength includes its 8-byte header, so more than 8 means a payload. With ihl 20 and
        // udpLength 40 the payload is bytes 28 to 59, 32 bytes, and total must be at least 60.
        if (u16(p, ihl + 2) != 53 || udpLength <= 8 || ihl + udpLength > total) {
            return null;
        }
        return Arrays.copyOfRange(p, ihl + 8, ihl + udpLength);
    }

    /**
     * The IPv4/UDP packet carrying answer back to the sender of query packet q, or null if it
     * does not fit. The UDP checksum is left 0 (none), which IPv4 allows.
     */
    static byte[] replyTo(byte[] q, byte[] answer, int id) {
        // The reply has a fixed 20-byte IPv4 header with no options plus 8 bytes of UDP header.
        int length = 28 + answer.length;
        if (length > 0xffff) {
            return null;
        }
        // The query's own header length is needed to find its UDP source port, as its header may
        // carry options.
        int ihl = (q[0] & 0x0f) * 4;
        byte[] r = new byte[length];
        r[0] = 0x45;
        put16(r, 2, length);
        put16(r, 4, id);
        r[6] = 0x40; // don't fragment
        r[8] = 64; // TTL
        r[9] = 17; // UDP
        // Addresses are swapped: the query's destination becomes the source and its source the
        // destination.
        System.arraycopy(q, 16, r, 12, 4);
        System.arraycopy(q, 12, r, 16, 4);
        // Computed after every header field is set and while bytes 10 and 11 are still zero; the
        // UDP fields written next lie outside the first 20 bytes and do not affect it.
        put16(r, 10, checksum(r, 20));
        put16(r, 20, 53);
        // The query's source port becomes the reply's destination port.
        r[22] = q[ihl];
        r[23] = q[ihl + 1];
        put16(r, 24, 8 + answer.length);
        System.arraycopy(answer, 0, r, 28, answer.length);
        return r;
    }

    /**
     * The Internet checksum of the first length bytes of b (length even).
     */
    static int checksum(byte[] b, int length) {
        int sum = 0;
        // Sums big-endian 16-bit words; for a 20-byte header the int sum cannot overflow.
        for (int i = 0; i < length; i += 2) {
            sum += u16(b, i);
        }
        // Carries are folded back in and the sum complemented: 0x1fffe becomes 0xffff, giving 0.
        while ((sum >> 16) != 0) {
            sum = (sum & 0xffff) + (sum >> 16);
        }
        return ~sum & 0xffff;
    }

    private static int u16(byte[] b, int i) {
        // Reads an unsigned big-endian 16-bit value, so bytes 0xff 0xff give 65535, not -1.
        return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }

    private static void put16(byte[] b, int i, int v) {
        // Writes big-endian and drops bits above 16, so 65537 is stored as 1.
        b[i] = (byte) (v >> 8);
        b[i + 1] = (byte) v;
    }
}
