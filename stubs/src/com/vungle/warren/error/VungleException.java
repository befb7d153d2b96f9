/*
 * Stand-in for the Vungle SDK's error (see Vungle.java): 1 no ad to serve, 9 not initialized,
 * 10 no ad loaded for the placement, 11 bad app id.
 */
package com.vungle.warren.error;

public class VungleException extends Exception {
    private final int code;

    public VungleException(int code) {
        super("Vungle error " + code);
        this.code = code;
    }

    public int getExceptionCode() {
        return code;
    }
}
