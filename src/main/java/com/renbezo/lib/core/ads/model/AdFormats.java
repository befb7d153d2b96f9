/*
 * Ad kinds; value is the int handed to AdListener2 calls, 0 for Null.
 */
package com.renbezo.lib.core.ads.model;

public class AdFormats {
    public enum AdFormat {
        Null(0), AD(1), Video(2), Banner(3);

        public final int value;

        AdFormat(int value) {
            this.value = value;
        }
    }
}
