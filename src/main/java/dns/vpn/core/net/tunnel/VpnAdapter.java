/*
 * Lets callers start and stop a tunnel whichever factory built it.
 */
package dns.vpn.core.net.tunnel;

/**
 * A running VPN interface. start() begins answering DNS queries, stop() ends that and closes the
 * interface.
 */
public interface VpnAdapter {
    void start();

    void stop();
}
