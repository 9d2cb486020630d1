/*
 * Runs the connection's I/O loop on a background thread over one socket channel and a selector.
 * The main thread queues packets through enqueue, which wakes the selector. Each loop pass picks
 * read or write interest, stamps the next queued packet with a transaction id, wraps it in a
 * Writer, then serves one ready key. Completed requests are parked in Transactions until a type 2
 * packet read back carries their id, while type 0 packets are told they were sent. The loop ends
 * on interrupt or I/O error, and the selector and channel are then closed.
 */
package ru.caldelia.sphinxnfcterminal.connection;

import android.os.AsyncTask;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import ru.caldelia.sphinxnfcterminal.util.Logger;
import ru.caldelia.sphinxnfcterminal.util.MainThread;

class Worker extends AsyncTask<SocketChannel, Void, Void> {
    private static final Logger sLogger = new Logger(Worker.class.getName());

    private BlockingQueue<OutPacket> mPackets;
    private Transactions mTransactions;
    private SocketChannel mChannel;
    private Selector mSelector;

    private Reader mReader;
    private Writer mWriter;

    public boolean enqueue(OutPacket packet) {
        MainThread.checkCurrent();
        if (!mPackets.offer(packet)) {
            return false;
        }
        // mSelector is set on the background thread; if it is still null, the packet waits in the
        // queue and is picked up on the loop's first pass.
        Selector selector = mSelector; // try to be thread safe
        if (selector != null) {
            selector.wakeup();
        }
        return true;
    }

    @Override
    protected void onPreExecute() {
        mPackets = new LinkedBlockingQueue<>();
        mTransactions = new Transactions();

        mReader = new Reader();
    }

    @Override
    protected Void doInBackground(SocketChannel... args) {
        publishProgress();
        try {
            mChannel = args[0];
            mSelector = Selector.open();
            while (true) {
                int ops = SelectionKey.OP_READ;
                // Interest is either read or write, never both, so nothing is read while a packet
                // is pending or partly written.
                if (mWriter != null || mPackets.peek() != null) {
                    ops = SelectionKey.OP_WRITE;
                }
                if (mChannel.isRegistered()) {
                    mChannel.keyFor(mSelector).interestOps(ops);
                } else {
                    mChannel.register(mSelector, ops);
                }
                // A new Writer is made only after the last one finished, so packets go out one at
                // a time in queue order.
                if (ops == SelectionKey.OP_WRITE && mWriter == null) {
                    OutPacket packet = mPackets.poll();
                    mTransactions.createTransaction(packet);
                    mWriter = new Writer(packet);
                }
                int select = mSelector.select();
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                // With a single registered channel, select can report only 0 or 1 ready keys; 0
                // happens after a wakeup and just restarts the pass with fresh interest.
                if (select < 0 || select > 1) {
                    throw new IllegalStateException();
                }
                Iterator<SelectionKey> i = mSelector.selectedKeys().iterator();
                if (i.hasNext()) {
                    SelectionKey key = i.next();
                    i.remove();
                    if (key.isReadable()) {
                        read();
                    } else if (key.isWritable()) {
                        write();
                    } else {
                        throw new IllegalStateException();
                    }
                }
            }
        } catch (IOException e) {
            sLogger.log("doInBackground(). got io exception");
        } finally {
            Nio.closeSelector(mSelector);
            Nio.closeChannel(mChannel);
        }
        return null;
    }

    private void read() throws IOException {
        InPacket packet = mReader.read(mChannel);
        if (packet == null) {
            return;
        }
        sLogger.log("read(). packet read. " + packet.toString());
        int type = packet.getType();
        if (type == 2) {
            mTransactions.handleResponse(packet);
        }
    }

    private void write() throws IOException {
        if (mWriter == null) {
            throw new IllegalStateException();
        }
        OutPacket packet = mWriter.write(mChannel);
        if (packet == null) {
            return;
        }
        sLogger.log("write().  packet written. " + packet.toString());
        // Clearing the writer lets the next pass take the next queued packet.
        mWriter = null;
        int type = packet.getType();
        if (type == 0) {
            ((Async) packet).notifySent();
        } else if (type == 1) {
            mTransactions.handleRequest((Request) packet);
        } else {
            throw new IllegalStateException();
        }
    }
}
