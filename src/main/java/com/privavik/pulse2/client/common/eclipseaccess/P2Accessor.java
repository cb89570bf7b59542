package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.FileNotFoundException;
import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.eclipse.equinox.internal.p2.transport.ecf.RepositoryStatusHelper;

/**
 * Reaches p2's internal transport helpers, so the rest of the client does not import them.
 */
@SuppressWarnings("restriction")
public class P2Accessor {

    /**
     * Throws AuthenticationFailedException when the exception stands for a refused login (401).
     */
    public static void RepositoryStatusHelper_checkPermissionDenied(Throwable t)
            throws AuthenticationFailedException {
        RepositoryStatusHelper.checkPermissionDenied(t);
    }

    /**
     * Throws FileNotFoundException when the exception stands for a missing file.
     */
    public static void RepositoryStatusHelper_checkFileNotFound(Throwable t, URI toDownload)
            throws FileNotFoundException {
        RepositoryStatusHelper.checkFileNotFound(t, toDownload);
    }

    public static Throwable RepositoryStatusHelper_unwind(Throwable t) {
        return RepositoryStatusHelper.unwind(t);
    }

    public static CoreException RepositoryStatusHelper_unwindCoreException(CoreException exception) {
        return RepositoryStatusHelper.unwindCoreException(exception);
    }

    public static CoreException RepositoryStatusHelper_wrap(Throwable t) {
        return RepositoryStatusHelper.wrap(t);
    }
}
