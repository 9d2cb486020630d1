/*
 * Reassembles packets from a non-blocking channel across calls. The 4-byte length goes into
 * mLength first, then a buffer of that size holds the rest, and partial progress in either buffer
 * survives until the next call.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

// Reads the framing described in OutPacket from a non-blocking channel.
class Reader {
    private final ByteBuffer mLength;
    private ByteBuffer mRest;

    public Reader() {
        mLength = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
        mRest = null;
    }

    // return null if the packet is not read whole yet
    public InPacket read(SocketChannel channel) throws IOException {
        if (mRest == null) {
            if (channel.read(mLength) < 0) {
                throw new IOException("connection closed by remote side");
            }
            if (mLength.hasRemaining()) {
                return null;
            }
            ((Buffer) mLength).flip();
            int length = mLength.getInt();
            ((Buffer) mLength).clear();
            // The length counts type, code and trid, so 12 gives an empty payload. A value under
            // 12 makes the getInt calls below throw, and a negative one makes allocate throw.
            mRest = ByteBuffer.allocate(length);
        }
        if (channel.read(mRest) < 0) {
            throw new IOException("connection closed by remote side");
        }
        if (mRest.hasRemaining()) {
            return null;
        }
        ((Buffer) mRest).flip();
        int type = mRest.getInt();
        int code = mRest.getInt();
        int trid = mRest.getInt();
        ByteBuffer payload = mRest.slice();
        // Clearing mRest makes the next call start by reading a new length prefix.
        mRest = null;
        return new InPacket(type, code, trid, payload);
    }
}
