/*
 * Sends DNS messages to one fixed DoH URL with OkHttp and returns the raw answers. query blocks
 * its calling thread, which is why DnsTunnel calls it from worker threads. close() sets a volatile
 * flag and cancels the client's calls, after which query throws IOException; the tunnel treats
 * that as an unanswered query.
 */
package dns.vpn.core.net.tunnel.server;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A DNS-over-HTTPS server (RFC 8484): each query is POSTed as application/dns-message and the reply
 * body is the answer. Made by ServerFactory.
 */
public class Server {
    private static final MediaType DNS_MESSAGE = MediaType.get("application/dns-message");

    private final OkHttpClient client;
    private final HttpUrl url;
    private volatile boolean closed;

    Server(OkHttpClient client, HttpUrl url) {
        this.client = client;
        this.url = url;
    }

    /**
     * Sends one DNS message and returns the answer message. Blocks until the answer arrives or a
     * timeout passes.
     */
    public byte[] query(byte[] message) throws IOException {
        // Checked only at entry; a query already past this point is stopped by close() cancelling
        // its call.
        if (closed) {
            throw new IOException("closed");
        }
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/dns-message")
                .post(RequestBody.create(message, DNS_MESSAGE))
                .build();
        // try-with-resources closes the response on every path so its connection is released.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body both become IOException carrying the status code.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code());
            }
            return body.bytes();
        }
    }

    /**
     * Cancels calls in flight and drops pooled connections. Later queries fail.
     */
    public void close() {
        closed = true;
        client.dispatcher().cancelAll();
        client.connectionPool().evictAll();
    }
}
