package ru.caldelia.sphinxnfcterminal.connection;

import ru.caldelia.sphinxnfcterminal.util.Logger;

public class Async extends OutPacket {
    private static final Logger sLogger = new Logger(Async.class.getName());

    public Async(int code) {
        super(0, code);
    }

    // Worker calls it once the whole packet is written; an async packet gets no reply
    void notifySent() {
        sLogger.log("notifySent(). " + toString());
    }
}
