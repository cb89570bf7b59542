/*
 * Contract for an insecure-connection prompt whose show call reports OK or CANCEL.
 */
package com.privavik.pulse2.common.proxy;

public interface IUseInsecureConnectionMsg {
    public static final int OK = 0;
    public static final int CANCEL = -1;

    public int show();
}
