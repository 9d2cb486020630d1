/*
 * A request packet whose caller blocks in get until the worker thread delivers the matching
 * response through notifyResponse, or until the timeout passes.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.caldelia.sphinxnfcterminal.util.Logger;

public class Request extends OutPacket {
    private static final Logger logger = new Logger(Request.class.getName());

    private final CountDownLatch mLatch;

    private InPacket mResponse;

    public Request(int code) {
        super(1, code);

        mLatch = new CountDownLatch(1);
        mResponse = null;
    }

    public InPacket get(long timeout, TimeUnit tunit) throws InterruptedException {
        // The await result is ignored, so on timeout this returns null.
        mLatch.await(timeout, tunit);
        return mResponse;
    }

    void notifyResponse(InPacket response) {
        // Assigned before countDown so the thread released from await sees the response.
        mResponse = response;
        mLatch.countDown();
    }
}
