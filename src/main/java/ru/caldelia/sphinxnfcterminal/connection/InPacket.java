/*
 * Wraps one received packet: the header fields plus a payload buffer that the extract methods
 * consume from the front, in order.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

// One packet read by Reader; the framing is described in OutPacket.
public class InPacket {

    private final int mType;
    private final int mCode;
    private final int mTrid;
    private final ByteBuffer mPayload;

    InPacket(int type, int code, int trid, ByteBuffer payload) {
        mType = type;
        mCode = code;
        mTrid = trid;
        mPayload = payload;
    }

    public int getType() {
        return mType;
    }

    public int getCode() {
        return mCode;
    }

    public int getTrid() {
        return mTrid;
    }

    /**
     * Each extract call advances the shared payload position, so fields must be read in the order
     * the sender put them. Reading past the end throws BufferUnderflowException.
     */
    public int extractInt() {
        return mPayload.getInt();
    }

    public void extractBytes(byte[] bytes) {
        mPayload.get(bytes);
    }

    public String extractString() {
        // A negative length prefix makes the allocation throw NegativeArraySizeException.
        byte[] bytes = new byte[extractInt()];
        extractBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public boolean hasRemaining() {
        return mPayload.hasRemaining();
    }

    @Override
    public String toString() {
        return "type=[" + mType + "]. code=[" + mCode + "]. trid=[" + mTrid
                + "]. payload length=[" + mPayload.limit() + "]";
    }
}
