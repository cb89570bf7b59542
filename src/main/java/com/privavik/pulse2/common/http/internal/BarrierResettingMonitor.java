/*
 * Wraps a progress monitor and forwards every call to it unchanged, except that cancelling also
 * resets the detection request's sequential-test barrier. Resetting a CyclicBarrier breaks it for
 * threads waiting on it, which then get BrokenBarrierException instead of staying blocked.
 */
package com.privavik.pulse2.common.http.internal;

import com.privavik.pulse2.common.http.ConnectionSettingsDetectionRequest;

import java.util.concurrent.CyclicBarrier;

import org.eclipse.core.runtime.IProgressMonitor;

public class BarrierResettingMonitor implements IProgressMonitor {

    private final IProgressMonitor delegate;
    private final ConnectionSettingsDetectionRequest request;

    public BarrierResettingMonitor( IProgressMonitor delegate, ConnectionSettingsDetectionRequest request ) {
        this.delegate = delegate;
        this.request = request;
    }

    public void beginTask( String name, int totalWork ) {
        delegate.beginTask( name, totalWork );
    }

    public void done() {
        delegate.done();
    }

    public void internalWorked( double work ) {
        delegate.internalWorked( work );
    }

    public boolean isCanceled() {
        return delegate.isCanceled();
    }

    public void setCanceled( boolean value ) {
        if( value == true ) {
            // The reset happens before the delegate learns of the cancel; a request without a
            // barrier only forwards the flag.
            CyclicBarrier b = request.getSequentialTestBarrier();
            if( b != null ) {
                b.reset();
            }
        }
        delegate.setCanceled( value );
    }

    public void setTaskName( String name ) {
        delegate.setTaskName( name );
    }

    public void subTask( String name ) {
        delegate.subTask( name );
    }

    public void worked( int work ) {
        delegate.worked( work );
    }

}
