/*
 * Stand-in for the Facebook Audience Network's rewarded native ad object, whose method a()
 * gives the ad's command (click) URL; FacebookHelper reads it by reflection.
 */
package com.facebook.ads.internal.adapters.a;

public class e {
    private final String command;

    public e(String command) {
        this.command = command;
    }

    public String a() {
        return command;
    }
}
