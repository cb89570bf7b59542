/*
 * Contract for a communications-failure dialog; the constants name the results open can report.
 */
package com.privavik.pulse2.common.proxy;

public interface ICommunicationsErrorDialog {
    public static final int RESULT_CANCEL = -1;
    public static final int RESULT_ENABLE_PROXY = 1;

    public void setFailure(String message);

    public int open(String text);
}
