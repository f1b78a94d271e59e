/*
 * Probes every host address of an IPv4 /24 network for an open TCP port 445 in parallel.
 * scanSubnet builds each address from a copy of the given bytes, submits one HostProbeCallable per
 * address to a fixed pool and returns the futures at once. Each probe connects with a timeout,
 * calls the optional listener on success and yields a HostResult.
 */
package com.manager.smart.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SmbScanner {

    public static List<Future<HostResult>> scanSubnet(byte[] subnet, int timeout, int poolSize, HostFoundListener listener) {
        // Copied so the caller's array keeps its original last byte; at least four bytes are
        // needed since index 3 is overwritten.
        subnet = Arrays.copyOf(subnet, subnet.length);
        ExecutorService es = Executors.newFixedThreadPool(poolSize);
        List<Future<HostResult>> futures = new ArrayList<>();
        try {
            final long startTime = System.currentTimeMillis();
            for (int i = 1; i < 255; i++) {
                subnet[3] = (byte) i;
                InetAddress addr = InetAddress.getByAddress(subnet);
                String address = addr.getHostAddress();
                // Example: with poolSize 32 and timeout 200 ms, 254 probes run in 8 waves, about
                // 1.6 s at most when every connect times out.
                futures.add(probeHost(es, address, 445, timeout, listener));
            }
            // shutdown lets queued probes finish and then frees the threads; the returned futures
            // stay valid.
            es.shutdown();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return futures;
    }


    public static class HostResult {
        public String address;
        public boolean reachable;

        public HostResult(String address, boolean reachable) {
            this.address = address;
            this.reachable = reachable;
        }
    }

    /**
     * Submits one probe to the given ExecutorService.
     */
    public static Future<HostResult> probeHost(ExecutorService es, final String address, int port, final int timeout, HostFoundListener listener) {
        return es.submit(new HostProbeCallable(address, port, timeout, listener));
    }

    public interface HostFoundListener {
        void onHostFound(String address);
    }

    private static class HostProbeCallable implements Callable<HostResult> {
        private String host;
        private int port;
        private int timeout;
        private HostFoundListener listener;

        HostProbeCallable(String host, int port, int timeout, HostFoundListener listener) {
            this.host = host;
            this.port = port;
            this.timeout = timeout;
            this.listener = listener;
        }

        @Override
        public HostResult call() throws Exception {
            android.os.Process.setThreadPriority(PriorityAsyncTask.Priority.NORMAL.getValue());
            try {
                Socket sock = new Socket();
                // timeout is in milliseconds; 0 means no limit.
                sock.connect(new InetSocketAddress(host, port), timeout);
                sock.close();
                if (listener != null) {
                    // Runs on the pool thread, not on the caller's thread.
                    listener.onHostFound(host);
                }
                return new HostResult(host, true);
            } catch (Exception e) {
                return new HostResult(host, false);
            }
        }

    }
}
