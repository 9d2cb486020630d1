/*
 * Assigns transaction ids to outgoing packets and keeps sent requests until a response carrying
 * the same id arrives, then hands that response to the request and drops it from the list.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

class Transactions {
    private final List<Request> mRequests;
    private final ReentrantLock mLock;
    private int mId;

    public Transactions() {
        mId = 0;
        mLock = new ReentrantLock();
        mRequests = new LinkedList<>();
    }

    public void createTransaction(OutPacket packet) {
        if (packet.getType() == 1) {
            // Ids start at 1 and grow by one per request, so the first gets 1 and the next 2,
            // while all packets of type 0 share id 0.
            mId++;
            packet.setTrid(mId);
        } else if (packet.getType() == 0) {
            packet.setTrid(0); // default transaction id
        } else {
            throw new IllegalArgumentException();
        }
    }

    public void handleRequest(Request request) {
        mLock.lock();
        mRequests.add(request);
        mLock.unlock();
    }

    public void handleResponse(InPacket response) {
        mLock.lock();
        Request request = null;
        // Only the first pending request with a matching id is completed; a response with no match
        // is dropped without effect.
        for (Request r : mRequests) {
            if (r.getTrid() == response.getTrid()) {
                request = r;
                break;
            }
        }
        if (request != null) {
            request.notifyResponse(response);
            mRequests.remove(request);
        }
        mLock.unlock();
    }
}
