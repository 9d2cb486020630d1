/*
 * Integer constants for the three link states that ConnectionService stores and broadcasts.
 */
package ru.caldelia.sphinxnfcterminal.connection;

public class ConnectionState {

    public static final int IN_PROGRESS = 1;
    public static final int CONNECTED = 2;
    public static final int DISCONNECTED = 3;

    private ConnectionState() {
    }
}
