/*
 * Defines the integer access result codes and a test for whether an int is one of them. Deny
 * reasons fill one contiguous block from 0 to 34, while NA, ALLOW_HARD_FR and ALLOW sit apart at
 * 128, 254 and 255; check accepts exactly those values and rejects every other int.
 */
package ru.caldelia.sphinxnfcterminal.log;

public class Access {
    /**
     * Private so the class is never instantiated; it only groups the constants and the static
     * check.
     */
    private Access() {

    }

    public static final int DENY_PIN = 0;
    public static final int DENY_EXP = 1;
    public static final int DENY_SYS = 2;
    public static final int DENY_NOKEY = 3;
    public static final int DENY_RULEDENY = 4;
    public static final int DENY_APDENY = 5;
    public static final int DENY_TIMEDENY = 6;
    public static final int DENY_MASK = 7;
    public static final int DENY_EXTRDRREQ = 8;
    public static final int DENY_NORMRDRREQ = 9;
    public static final int DENY_RULECONFLICT = 10;
    public static final int DENY_LOCKED = 11;
    public static final int DENY_BLOCKBUTTON = 12;
    public static final int DENY_AIRLOCK = 13;
    public static final int DENY_PEOPLECNT = 14;
    public static final int DENY_OPRREJECT = 15;
    public static final int DENY_ALKO = 16;

    public static final int DENY_POLICYTIMEOUT = 17;
    public static final int DENY_ALKOTIMEOUT = 18;
    public static final int DENY_ESCORTTIMEOUT = 19;
    public static final int DENY_OPRTIMEOUT = 20;
    public static final int DENY_SECONDTIMEOUT = 21;
    public static final int DENY_REGDETACT = 22;
    public static final int DENY_PREVTRANS = 23;
    public static final int DENY_PAYRULE = 24;
    public static final int DENY_CARDWITHNOLPR = 25;
    public static final int DENY_SPECRESTR = 26;
    public static final int DENY_ITEMSASSIGNED = 27;
    public static final int DENY_NOFACE = 28;
    public static final int DENY_ABF = 29;
    public static final int DENY_WAITINGESCORT = 30;
    public static final int DENY_LPRDISABLED = 31;
    public static final int DENY_EXTSYSNOREPLY = 32;
    public static final int DENY_EXTSYS = 33;
    public static final int DENY_NOSERVER = 34;

    /**
     * Lies outside the deny block, so the range test in check does not cover it and it needs its
     * own branch.
     */
    public static final int NA = 128;

    public static final int ALLOW = 255;
    public static final int ALLOW_HARD_FR = 254;

    /**
     * Returns true only for a defined code. For example, 7 and 34 pass the range branch, and 128
     * and 254 pass their own branches, while -1, 35, 127 and 253 fall through to false.
     */
    public static boolean check(int access) {
        boolean result;
        // This bound relies on the deny codes staying contiguous; a deny code numbered past 34 is
        // rejected unless DENY_NOSERVER here is changed.
        if (DENY_PIN <= access && access <= DENY_NOSERVER) {
            result = true;
        } else if (access == NA) {
            result = true;
        } else if (access == ALLOW) {
            result = true;
        } else if (access == ALLOW_HARD_FR) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
