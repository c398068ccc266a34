/*
 * Builds a Server whose OkHttpClient resolves only the URL's own host, always to a copy of the
 * given addresses, and fails every other hostname with UnknownHostException instead of a system
 * lookup.
 */
package dns.vpn.core.net.tunnel.server;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class ServerFactory {
    private ServerFactory() {
    }

    /**
     * Returns a server for url whose host is reached only at the given addresses, so no lookup is
     * made while the VPN is up, or null when url can't be parsed or there is no address.
     */
    public static Server create(String url, List<InetAddress> addresses) {
        if (url == null || addresses == null || addresses.isEmpty()) {
            return null;
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return null;
        }
        final String host = httpUrl.host();
        // Copied so later changes to the caller's list never change where the server connects.
        final List<InetAddress> fixed = Collections.unmodifiableList(new ArrayList<>(addresses));
        Dns dns = new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                // Host names compare without case, so a differently cased host still gets the
                // fixed list.
                if (host.equalsIgnoreCase(hostname)) {
                    return fixed;
                }
                throw new UnknownHostException(hostname);
            }
        };
        // Each Server gets its own client, so close() on one cancels only that server's calls and
        // connections.
        OkHttpClient client = new OkHttpClient.Builder()
                .dns(dns)
                .build();
        return new Server(client, httpUrl);
    }
}
