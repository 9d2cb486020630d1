/*
 * Closes a channel or selector and only logs an IOException. A null argument is ignored, so
 * callbacks and cleanup paths can call it without checks.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import ru.caldelia.sphinxnfcterminal.util.Logger;

class Nio {
    private static final Logger sLogger = new Logger(Nio.class.getName());

    private Nio() {
    }

    static void closeChannel(SocketChannel channel) {
        if (channel == null) {
            return;
        }
        try {
            // An error on close is only logged, because the channel is being discarded either way.
            channel.close();
        } catch (IOException e) {
            sLogger.log("closeChannel(). got io exception", e);
        }
    }

    static void closeSelector(Selector selector) {
        if (selector == null) {
            return;
        }
        try {
            selector.close();
        } catch (IOException e) {
            sLogger.log("closeSelector(). got io exception", e);
        }
    }
}
