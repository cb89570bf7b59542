/*
 * Dialog contract whose open call returns RESULT_OK or RESULT_CANCEL.
 */
package com.privavik.pulse2.common.http;

public interface IProxyServerDialog {
    public static final int RESULT_CANCEL = -1;
    public static final int RESULT_OK = 0;
    public int open();
}
