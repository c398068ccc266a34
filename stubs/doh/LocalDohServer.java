// Stand-in for a public DNS-over-HTTPS server (RFC 8484) on 127.0.0.1, for tests. Not the app's code.
package doh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/** Answers A queries from its own table of names; other names get NXDOMAIN. */
public class LocalDohServer implements AutoCloseable {
    private final Map<String, InetAddress> table = new ConcurrentHashMap<>();
    private HttpServer server;

    /** Maps name (final dot optional) to an IPv4 literal such as "192.0.2.1". */
    public LocalDohServer put(String name, String ipv4) throws IOException {
        table.put(key(name), InetAddress.getByName(ipv4));
        return this;
    }

    public LocalDohServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/dns-query", this::handle);
        server.start();
        return this;
    }

    public String url() {
        // The URL is plain HTTP, unlike a public DoH server, which serves only over HTTPS.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dns-query";
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
            server = null;
        }
    }

    private static String key(String name) {
        name = name.toLowerCase();
        return name.endsWith(".") ? name : name + ".";
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            // Only POST is answered; GET with a dns query parameter, which public DoH servers also
            // accept, gets 415 in this stub.
            if (!"POST".equals(ex.getRequestMethod()) || !"application/dns-message".equals(
                    ex.getRequestHeaders().getFirst("Content-Type"))) {
                ex.sendResponseHeaders(415, -1);
                return;
            }
            Message query;
            try {
                query = new Message(body);
            } catch (IOException e) {
                ex.sendResponseHeaders(400, -1);
                return;
            }
            byte[] answer = answer(query).toWire();
            ex.getResponseHeaders().set("Content-Type", "application/dns-message");
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
        }
    }

    private Message answer(Message query) {
        Message reply = new Message(query.getHeader().getID());
        reply.getHeader().setFlag(Flags.QR);
        reply.getHeader().setFlag(Flags.RD);
        reply.getHeader().setFlag(Flags.RA);
        Record question = query.getQuestion();
        if (question == null) {
            reply.getHeader().setRcode(Rcode.FORMERR);
            return reply;
        }
        reply.addRecord(question, Section.QUESTION);
        InetAddress address = table.get(key(question.getName().toString()));
        if (address == null) {
            reply.getHeader().setRcode(Rcode.NXDOMAIN);
        } else if (question.getType() == Type.A) {
            reply.addRecord(new ARecord(question.getName(), DClass.IN, 60, address),
                    Section.ANSWER);
        }
        return reply;
    }
}
