package com.privavik.pulse2.common.http.internal;

import com.privavik.pulse.compatibility.IProxyServiceCompatibility;

import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;

/**
 * 
 * Accumulates the completion of the configuration detection jobs
 * and disables the system proxies after they are all finished
 * if they were not enabled before.
 * 
 *
 */
public class CompletionAccumulator implements IJobChangeListener {

	private int count = 0;
	private int totalWork;
	private final SubMonitor progress;
	private final boolean wereSystemProxiesEnabled;
	
	public CompletionAccumulator(int totalWork, boolean wereSystemProxiesEnabled, SubMonitor progress) {
		this.totalWork = totalWork;
		this.wereSystemProxiesEnabled = wereSystemProxiesEnabled;
		this.progress = progress;
	}
	
	public void sleeping(IJobChangeEvent event) {
		// nothing to do
	}

	public void scheduled(IJobChangeEvent event) {
		// nothing to do
	}

	public void running(IJobChangeEvent event) {
		// nothing to do
	}

	public synchronized void done(IJobChangeEvent event) {
		count++;
		if(count >= totalWork) {
			progress.done();
			
			// all done
			IProxyService service = Activator.getDefault().getService(IProxyService.class);
			if (service != null && IProxyServiceCompatibility.hasSystemProxies(service)
					&& !wereSystemProxiesEnabled){
				IProxyServiceCompatibility.setSystemProxiesEnabled(service,
						false);
			}
		}
	}

	public void awake(IJobChangeEvent event) {
		// nothing to do
	}

	public void aboutToRun(IJobChangeEvent event) {
		// nothing to do
	}

}
