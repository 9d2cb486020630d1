/*
 * Opens a non-blocking TCP channel to the given host on a fixed port, on a background thread. It
 * takes three arguments in this order: the host as a String, a Long timeout and its TimeUnit. If
 * the connect does not finish at once, it polls finishConnect every 50 ms until it completes or
 * the deadline passes. Every failure path (unresolved host, timeout, I/O error, interrupt) closes
 * the channel and yields null, so the result is either a connected channel or null.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.TimeUnit;

import ru.caldelia.sphinxnfcterminal.util.Logger;

class Provider extends AsyncTask<Object, Void, SocketChannel> {
    private static final Logger sLogger = new Logger(Provider.class.getName());
    private static final int port = 3308;

    @Override
    protected SocketChannel doInBackground(Object... args) {
        SocketChannel channel = null;
        String address = (String) args[0];
        long timeout = (Long) args[1];
        TimeUnit timeunit = (TimeUnit) args[2];
        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            InetSocketAddress target = new InetSocketAddress(address, port);
            // An unresolved address is turned into an IOException so it shares the
            // close-and-return-null path below.
            if (target.isUnresolved()) {
                throw new IOException("address [" + address + ":" + port + "] is unresolved");
            }
            if (channel.connect(target)) {
                return channel;
            }
            publishProgress(); // connecting
            long timeoutnanos = timeunit.toNanos(timeout);
            // Example: a timeout of 5 with SECONDS gives 5,000,000,000 ns, so the loop allows
            // roughly 100 polls of 50 ms before giving up.
            long deadlinenanos = nowInNanos() + timeoutnanos;
            while (!channel.finishConnect()) {
                long nownanos = nowInNanos();
                if (nownanos > deadlinenanos) {
                    Nio.closeChannel(channel);
                    return null;
                }
                TimeUnit.MILLISECONDS.sleep(50); // 50 ms
            }
            return channel;
        } catch (IOException e) {
            sLogger.log("doInBackground(). got io exception", e);
            Nio.closeChannel(channel);
            return null;
        } catch (InterruptedException e) {
            sLogger.log("doInBackground(). got interrupted exception");
            Nio.closeChannel(channel);
            return null;
        }
    }

    private long nowInNanos() {
        return System.nanoTime();
    }
}
