package ru.caldelia.sphinxnfcterminal.connection;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Wire framing between the app and the server (TCP port 3308).
 * All ints are 4-byte signed big-endian.
 * <pre>
 *   packet  = int length | int type | int code | int trid | payload
 *             length counts the bytes after it: 12 + the payload's length
 *   type    : 0 async, 1 request, 2 reply
 *   code    : what is asked or answered (e.g. request 29, reply 30)
 *   trid    : transaction id; Transactions numbers requests 1, 2, 3... per link and gives
 *             async packets 0; a reply carries the trid of the request it answers
 *   payload : putInt / extractInt         4-byte int
 *             putBytes / extractBytes     raw bytes, no length (callers write lengths themselves)
 *             putString / extractString   int byte length, then that many UTF-8 bytes
 * </pre>
 */
public class OutPacket {

    private final int mType;
    private final int mCode;
    private int mTrid;
    private final ByteArrayOutputStream mPayload;

    protected OutPacket(int type, int code) {
        mType = type;
        mCode = code;
        mTrid = 0;
        mPayload = new ByteArrayOutputStream();
    }

    public int getType() {
        return mType;
    }

    public int getTrid() {
        return mTrid;
    }

    void setTrid(int trid) {
        mTrid = trid;
    }

    public void putInt(int value) {
        putBytes(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(value).array());
    }

    public void putBytes(byte[] bytes) {
        mPayload.write(bytes, 0, bytes.length);
    }

    public void putString(String string) {
        byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
        putInt(bytes.length);
        putBytes(bytes);
    }

    ByteBuffer toBuffer() {
        byte[] payload = mPayload.toByteArray();
        ByteBuffer buffer = ByteBuffer.allocate(16 + payload.length);
        buffer.putInt(12 + payload.length);
        buffer.putInt(mType);
        buffer.putInt(mCode);
        buffer.putInt(mTrid);
        buffer.put(payload);
        ((Buffer) buffer).flip();
        return buffer;
    }

    @Override
    public String toString() {
        return "type=[" + mType + "]. code=[" + mCode + "]. trid=[" + mTrid
                + "]. payload length=[" + mPayload.size() + "]";
    }
}
