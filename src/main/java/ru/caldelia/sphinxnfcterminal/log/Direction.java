/*
 * Integer codes for a pass direction, with N meaning none chosen. check tells whether a value is
 * one of the three.
 */
package ru.caldelia.sphinxnfcterminal.log;

public class Direction {
    private Direction() {

    }

    // no direction chosen yet
    public static final int N = -1;

    public static final int IN = 0;
    public static final int OUT = 1;

    public static boolean check(int direction) {
        return direction == N || direction == IN || direction == OUT;
    }
}
