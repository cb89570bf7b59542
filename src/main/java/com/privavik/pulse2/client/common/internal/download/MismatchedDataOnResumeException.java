package com.privavik.pulse2.client.common.internal.download;

import java.io.IOException;

/**
 * Thrown when the bytes a resumed download sends again differ from the ones already written.
 */
public class MismatchedDataOnResumeException extends IOException {

    private static final long serialVersionUID = 1L;

    public MismatchedDataOnResumeException(String message) {
        super(message);
    }
}
