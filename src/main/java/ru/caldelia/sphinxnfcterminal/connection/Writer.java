/*
 * Pushes one packet's bytes to the channel across as many non-blocking writes as needed, keeping
 * the buffer position between calls.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

class Writer {
    private final OutPacket mPacket;
    private final ByteBuffer mBuffer;

    public Writer(OutPacket packet) {
        mPacket = packet;
        mBuffer = packet.toBuffer();
    }

    // return null if send is not ended
    public OutPacket write(SocketChannel channel) throws IOException {
        if (!mBuffer.hasRemaining()) {
            throw new IllegalStateException(); // nothing to write
        }
        int bytes = channel.write(mBuffer);
        if (bytes < 0) {
            throw new IOException("connection closed by remote side");
        }
        // A partial write leaves bytes in the buffer, and the caller calls again when the channel
        // is writable.
        if (!mBuffer.hasRemaining()) {
            return mPacket;
        }
        return null;
    }
}
