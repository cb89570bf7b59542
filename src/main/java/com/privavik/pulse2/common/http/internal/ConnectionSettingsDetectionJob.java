/*
 * Runs one library's connection-settings auto-detection as a background Eclipse job, writing into
 * the shared results object and reporting to the SubMonitor supplied at construction. Any
 * Throwable from the library is printed and swallowed, so the job always ends with an OK status.
 */
package com.privavik.pulse2.common.http.internal;

import com.privavik.pulse2.common.http.CommunicationsLibrary;
import com.privavik.pulse2.common.http.ConnectionSettingsDetectionRequest;
import com.privavik.pulse2.common.http.ConnectionSettingsDetectionResults;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class ConnectionSettingsDetectionJob extends Job {
	private final CommunicationsLibrary library;
	private final ConnectionSettingsDetectionResults results;
	private final SubMonitor monitor;
	private final ConnectionSettingsDetectionRequest request;
	
	public ConnectionSettingsDetectionJob(CommunicationsLibrary library,
			ConnectionSettingsDetectionRequest request,
			ConnectionSettingsDetectionResults results, SubMonitor monitor) {
		super("Network settings detection");
		this.library = library;
		this.request = request;
		this.results = results;
		this.monitor = monitor;
	}

	protected IStatus run(IProgressMonitor monitor) {
		try {
			// Passes the SubMonitor given to the constructor, not the job's own monitor parameter,
			// which goes unused.
			library.autoDetectConnectionSettings(request, results, this.monitor);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		
		return Status.OK_STATUS;
	}

}
