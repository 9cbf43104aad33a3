package com.welvilio.agent.android.util;

import com.welvilio.agent.android.AgentContext;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Tells whether the network is good enough to upload: a TCP connect to one of the tcping
 * addresses ("ip:port") that AgentContext holds succeeds within a short timeout.
 */
public final class NativeTcpPing {

    /**
     * Applies to each address, so with three unreachable addresses the check can take about three
     * seconds.
     */
    private static final int TIMEOUT_MS = 1000;

    private static final NativeTcpPing instance = new NativeTcpPing();

    private NativeTcpPing() {
    }

    public static NativeTcpPing getInstance() {
        return instance;
    }

    public final boolean isNetAvailable() {
        Object[] addresses = AgentContext.getTcpingAddresses().toArray();
        for (Object address : addresses) {
            String hostPort = (String) address;
            int colon = hostPort.lastIndexOf(':');
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(hostPort.substring(0, colon),
                        Integer.parseInt(hostPort.substring(colon + 1))), TIMEOUT_MS);
                // The first address that connects decides; the remaining ones are not tried.
                return true;
            } catch (IOException e) {
                // try the next address
            }
        }
        // Also false when no tcping addresses are held.
        return false;
    }
}
