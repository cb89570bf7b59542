/*
 * Every member is static. The class holds the active connection settings and the communications
 * library they carry, and all of its methods use that shared state. initialize (after an optional
 * setInitializationContext) picks the settings and hands them to setActiveConnectionSettings. From
 * then on the retrieval, browse and detection methods use the active settings' library factories.
 * To fetch content, an Eclipse Job sends an ECF request, a listener pipes the received bytes into
 * a PipedOutputStream, and the calling thread polls shared one-element arrays every 200 ms for the
 * send result and the transfer start before it returns the pipe's read end. The resume variant
 * reads the file length first, and when a transfer ends with an exception it asks again, through
 * the same output, for the range still missing. Failures are turned into user-facing
 * ConnectionStatus objects whose text comes from DelegatingPropertyService keys with built-in
 * defaults.
 */
package com.privavik.pulse2.common.http;

import com.privavik.pulse.compatibility.IProxyServiceCompatibility;
import com.privavik.pulse.compatibility.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.OnlineStatusService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.internal.download.PulseDownloadRepository;
import com.privavik.pulse2.common.http.internal.Activator;
import com.privavik.pulse2.common.http.internal.BarrierResettingMonitor;
import com.privavik.pulse2.common.http.internal.CompletionAccumulator;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsDetectionJob;
import com.privavik.pulse2.common.http.internal.ConnectionSettingsSerializer;
import com.privavik.pulse2.common.http.services.CommunicationsInitializationContext;
import com.privavik.pulse2.common.util.ConnectionStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CyclicBarrier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLException;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.util.ECFException;
import org.eclipse.ecf.core.util.Proxy;
import org.eclipse.ecf.core.util.ProxyAddress;
import org.eclipse.ecf.filetransfer.BrowseFileTransferException;
import org.eclipse.ecf.filetransfer.IFileRangeSpecification;
import org.eclipse.ecf.filetransfer.IFileTransferListener;
import org.eclipse.ecf.filetransfer.IRemoteFile;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemBrowserContainerAdapter;
import org.eclipse.ecf.filetransfer.IRemoteFileSystemListener;
import org.eclipse.ecf.filetransfer.IncomingFileTransferException;
import org.eclipse.ecf.filetransfer.events.IFileTransferEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDataEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveDoneEvent;
import org.eclipse.ecf.filetransfer.events.IIncomingFileTransferReceiveStartEvent;
import org.eclipse.ecf.filetransfer.events.IRemoteFileSystemBrowseEvent;
import org.eclipse.ecf.filetransfer.events.IRemoteFileSystemEvent;
import org.eclipse.ecf.filetransfer.identity.FileCreateException;
import org.eclipse.ecf.filetransfer.identity.FileIDFactory;
import org.eclipse.ecf.filetransfer.identity.IFileID;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransfer;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;
import org.eclipse.equinox.internal.p2.repository.AuthenticationFailedException;
import org.osgi.framework.BundleException;

/**
 * No instances are needed: all fields and methods are static, so the settings, server URIs, debug
 * flag, contributor and context below are shared process-wide by every caller.
 */
@SuppressWarnings("nls")
public class CommunicationsServices {
  /**
   * Filled once at class load; getLogger() asks java.util.logging for the same name, so both refer
   * to one logger.
   */
  private static final Logger LOGGER = getLogger();

  /**
   * Set by enableDebug and never cleared in this class; while true, each activation also turns on
   * debug output for the new library.
   */
  private static boolean DEBUG;

  /**
   * Written only in setActiveConnectionSettings, after activation and persistence succeed.
   * getActiveLibrary, the no-settings overloads, getFileInfo and FileInfoFileSystemListener all
   * read it.
   */
  private static AbstractConnectionSettings activeSettings;

  private static URI activeServerURI;

  /**
   * Makes initialize run its body once, and makes setInitializationContext reject calls that come
   * after it.
   */
  private static boolean isInitialized = false;

  private static URI preferredServerURI;

  private static URI fallbackServerURI;

  /**
   * Kept so that settings activated after enableDebug can be pointed at the same output file.
   */
  private static File debugFile;

  /**
   * Asked by isNonProxyHost whenever useDirectContributor is true; null means no contributor.
   */
  private static IDirectHostsContributor directHostsContributor;
  
  /**
   * When set before initialize, it supplies the library id and proxy data, and
   * autoDetectConnectionSettings returns mandated results instead of detecting.
   */
  private static CommunicationsInitializationContext context;

  /**
   * Defers persistence by passing true to the two-argument form.
   */
  public static synchronized void setActiveConnectionSettings(
      AbstractConnectionSettings settings) {
    setActiveConnectionSettings(settings, true);
  }

  /**
   * Synchronized on the class, the same lock getActiveLibrary uses, so readers of the library
   * never see a half-switched state. The order is: deactivate the old settings, activate the new
   * ones, persist them if asked, publish them, then update proxy properties, debug output, online
   * state and the download repository's proxy flag.
   */
  public static synchronized void setActiveConnectionSettings(
      AbstractConnectionSettings settings, boolean deferredPersistence) {
    // The old settings are deactivated first. If a later step throws, the catch block reactivates
    // them, because the field still refers to them until the assignment below.
    if (activeSettings != null)
      activeSettings.deactivate();
    try {
      settings.activate();
      // Only settings that ask to be persisted are saved as last known good, together with their
      // proxies and non-proxied hosts. The hosts save takes no deferral flag.
      if (settings.isPersistSettings()) {
        ConnectionSettingsSerializer.saveConnectionSettings(settings,
            deferredPersistence);
        ConnectionSettingsSerializer.saveLastGoodKnownProxies(
            settings.getProxies(), deferredPersistence);
        ConnectionSettingsSerializer
            .saveLastKnownGoodNonProxiedHosts(settings.getNonProxyHosts());
      }
      // Assigned only after activation and saving, so a RuntimeException in those steps leaves the
      // previous settings in place for the rollback.
      activeSettings = settings;
      if (settings.isPersistSettings()) {
        // The proxy chosen without a target URI, or null, becomes the network.proxy_* system
        // properties below; null clears them.
        IProxyData proxyData = settings.selectProxy();
        setMozillaProxyProperties(proxyData);
      }
      // enableDebug only reached the library that was active when it was called, so each newly
      // active library is switched on here.
      if (DEBUG) {
        getActiveLibrary().enableDebug(debugFile);
      }

      // A proxy counts as in use when selectProxy returns non-null; that boolean is what the
      // download repository receives.
      OnlineStatusService.setWasRecentlyOnline(true);
      PulseDownloadRepository.setProxyInUse(settings.selectProxy() != null);
      getLogger().log(Level.INFO,
          "Active connection settings changed to " + settings);
    } catch (RuntimeException e) {
      // The rollback reactivates the previous settings, not the failed new ones. A failure during
      // rollback is only logged, and the original exception is still rethrown.
      getLogger().log(Level.SEVERE,
          "Failed to switch active connection settings to " + settings, e);
      try {
        if (CommunicationsServices.activeSettings != null) {
          CommunicationsServices.activeSettings.activate();
          getLogger().log(
              Level.INFO,
              "Rolled back of active connection settings to "
                  + CommunicationsServices.activeSettings);
        }
      } catch (Throwable e1) {
        getLogger().log(
            Level.SEVERE,
            "Failed to rollback active connection settings to "
                + CommunicationsServices.activeSettings, e1);
      }
      // Rethrown so the caller learns the switch failed even when the rollback worked.
      throw e;
    }
  }

  /**
   * A null proxyData clears both properties; otherwise the host and the port as a decimal string
   * are set, so port 8080 becomes "8080". Exceptions from System, such as a SecurityException, are
   * logged as warnings and not rethrown.
   */
  private static void setMozillaProxyProperties(IProxyData proxyData) {

    if (proxyData == null) {
      try {
        System.clearProperty("network.proxy_host");
        System.clearProperty("network.proxy_port");
      } catch (Exception e) {
        LOGGER.log(Level.WARNING,
            "Error while setting Linux SWT-Mozilla proxy preferences.", e);
      }
    } else {
      try {
        System.setProperty("network.proxy_host", proxyData.getHost());
        System.setProperty("network.proxy_port",
            String.valueOf(proxyData.getPort()));
      } catch (Exception e) {
        LOGGER.log(Level.WARNING,
            "Error while setting Linux SWT-Mozilla proxy preferences.", e);
      }

    }
  }

  /**
   * Null until some settings have been activated, that is before initialize or a direct
   * setActiveConnectionSettings call.
   */
  public static synchronized CommunicationsLibrary getActiveLibrary() {
    if (activeSettings == null)
      return null;
    return activeSettings.getLibrary();
  }

  /**
   * The flag and file are stored first so that settings activated later get debug output too. The
   * current library, if there is one, is switched on now, and its IOException goes to the caller.
   */
  public static void enableDebug(File out) throws IOException {
    DEBUG = true;
    CommunicationsServices.debugFile = out;
    if (getActiveLibrary() != null)
      getActiveLibrary().enableDebug(out);
  }

  public static boolean isDebugEnabled() {
    return DEBUG;
  }

  public static AbstractConnectionSettings getActiveSettings() {
    return activeSettings;
  }

  /**
   * Not synchronized and not checked. initialize resets it to the preferred URI.
   */
  public static void setActiveServerURI(URI serverURI) {
    activeServerURI = serverURI;
  }

  /**
   * @return active server URI if known, null otherwise
   */
  public static URI getActiveServerURI() {
    return activeServerURI;
  }

  /**
   * Returns at once after the first completed run. The library id comes from the context if there
   * is one, else from a property. The settings are the last known good ones when asked for;
   * failing that, settings built from the context's proxy data; failing that, system settings. A
   * named library that exists replaces the library of loaded settings.
   */
  public static void initialize(URI preferredServerURI, URI fallbackServerURI,
      boolean loadLastKnownSettings) {
    if (isInitialized)
      return;

    // With a context the id is its library, which setInitializationContext requires to be
    // non-null. Without one, a missing property yields null and no library is forced.
    String id = context == null ? DelegatingPropertyService.getInstance().getStringProperty(
          "com.privavik.pulse.client.http.library.id", null) : context.getCommunicationsLibrary();

    CommunicationsServices.preferredServerURI = preferredServerURI;
    CommunicationsServices.fallbackServerURI = fallbackServerURI;
    // The preferred URI is the active one until someone calls setActiveServerURI.
    activeServerURI = preferredServerURI;

    AbstractConnectionSettings settings = null;
    // The serializer gets both server URIs here, unlike getLastKnownGoodConnectionSettings, which
    // passes nulls.
    if (loadLastKnownSettings) {
      // try to create the last good known settings
      settings = ConnectionSettingsSerializer.getLastKnownGoodConnectionSettings(
          preferredServerURI, fallbackServerURI);
    }
    CommunicationsLibrary activeLibrary = null;
    // An id that names no registered library is only logged. activeLibrary stays null, so the
    // fallbacks below apply.
    if (id != null) {
      activeLibrary = getLibrary(id);
      if (activeLibrary == null) {
        LOGGER.warning("Specified library not available: " + id);
      }
    }

    if (settings == null) {
      // Context proxy data build ConnectionSettings with activeLibrary as is, which may be null
      // when the id did not resolve.
      if (context != null && context.hasProxyData())
        settings = new ConnectionSettings(activeLibrary, context.getProxyData(), context.getNonProxiedHosts(), preferredServerURI);
      else {
        // When no library was named, or the named one is missing, Activator's best library is used
        // for system settings.
        settings = new SystemConnectionSettings(activeLibrary == null ? Activator.getDefault().getBestLibrary()
            : activeLibrary, preferredServerURI);
      }
    } else if (activeLibrary != null) {
      // Loaded settings keep their own library unless a named library resolved.
      settings.setLibrary(activeLibrary);
    }
    if (activeLibrary != null) {
      LOGGER.info("Using only the "+id+" library.");
    }
    // Activation goes through the one-argument form, so persistence is deferred.
    setActiveConnectionSettings(settings);
    // The factory is looked up only so it can be logged. A BundleException is logged at INFO and
    // does not stop initialization.
    try {
      IRetrieveFileTransferFactory retrieveFactory = Activator.getDefault()
          .getRetrieveFileTransferFactory();
      getLogger().log(
          Level.INFO,
          "CommunicationsServices initialized using retrieval factory ["
              + retrieveFactory + "] for retrieval");
    } catch (BundleException e) {
      getLogger()
          .log(Level.INFO,
              "CommunicationsServices could not initialize the retrieval factory",
              e);
    }
    // Set last: if setActiveConnectionSettings throws, the flag stays false and initialize can be
    // called again.
    isInitialized = true;
  }

  /**
   * Passes null for both server URIs, whereas initialize passes the configured ones.
   */
  public static AbstractConnectionSettings getLastKnownGoodConnectionSettings() {
    return ConnectionSettingsSerializer.getLastKnownGoodConnectionSettings(
        null, null);
  }

  /**
   * Logger.getLogger returns the same instance for the same name, so repeated calls are cheap and
   * consistent with LOGGER.
   */
  private static Logger getLogger() {
    return Logger.getLogger(CommunicationsServices.class.getName());
  }

  public static URI getPreferredServerURI() {
    return preferredServerURI;
  }

  public static URI getFallbackServerURI() {
    return fallbackServerURI;
  }

  /**
   * Returns whatever Activator returns for the id; initialize treats a null result as a missing
   * library.
   */
  public static CommunicationsLibrary getLibrary(String id) {
    return Activator.getDefault().getLibrary(id);
  }

  public static SortedSet<CommunicationsLibrary> getRegisteredLibraries() {
    return Activator.getDefault().getAllRegisteredLibraries();
  }

  /**
   * With a context, no detection runs and mandated results are returned at once. Otherwise one
   * ConnectionSettingsDetectionJob per library is scheduled and the results object is returned
   * right away, while the jobs fill it in the background. The CompletionAccumulator listens to
   * every job with the expected job count and the earlier system-proxy state.
   */
  public static NetworkDetectionResults autoDetectConnectionSettings(
      ConnectionSettingsDetectionRequest detectionRequest,
      boolean proxyAuthNeededIsViable, IProgressMonitor monitor) {

    if (context != null) {
      return new MandatedNetworkSettingsResults(context, getPreferredServerURI());
    }
    
    // The caller's monitor is wrapped in BarrierResettingMonitor with the request before
    // SubMonitor conversion, so every child monitor given to the jobs goes through that wrapper.
    SubMonitor subMonitor = SubMonitor.convert(new BarrierResettingMonitor(monitor,
        detectionRequest));
    String autodetectTaskLabel = DelegatingPropertyService.getInstance().getStringProperty(
        "com.privavik.pulse.installer.commwizard.monitor.autodetect.text",
        "Automatically detecting connection settings...");
    // When the test is limited to the specified proxies, the task label switches to the
    // final-validation text; the label is all that changes here.
    if (detectionRequest.isLimitTestToSpecifiedProxies()) {
      // this is the final validation screen, indicate we are doing validation
      // instead of autodetection
      autodetectTaskLabel = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.installer.commwizard.monitor.final.validation.text",
              "Performing Final Connection test");
    }

    IProxyService proxyService = Activator.getDefault().getService(
        IProxyService.class);
    // wereSystemProxiesEnabled records whether system proxies were enabled before this call. They
    // are switched on here when available so detection can test them, and the original state goes
    // to the CompletionAccumulator.
    boolean wereSystemProxiesEnabled = false;
    if (proxyService != null && IProxyServiceCompatibility.hasSystemProxies(proxyService))
    {
    	wereSystemProxiesEnabled = IProxyServiceCompatibility.isSystemProxiesEnabled(proxyService);
    	if (!wereSystemProxiesEnabled)
    		IProxyServiceCompatibility.setSystemProxiesEnabled(proxyService, true);
    }
    // Same property key that initialize reads without a context; the context case has already
    // returned above.
    String activeLibraryId = DelegatingPropertyService.getInstance().getStringProperty(
        "com.privavik.pulse.client.http.library.id", null);
    // A named library gets one unit of work, one job and an accumulator expecting one completion.
    // If the name resolves to nothing, the code falls through to scanning every registered
    // library.
    if (activeLibraryId != null) {
      CommunicationsLibrary library = getLibrary(activeLibraryId);
      subMonitor.beginTask(autodetectTaskLabel, 1);
      if (library != null) {
        CompletionAccumulator completionAccumulator = new CompletionAccumulator(
            1, wereSystemProxiesEnabled, subMonitor);
        ConnectionSettingsDetectionResults results = new ConnectionSettingsDetectionResults(
            new TreeSet<CommunicationsLibrary>(Arrays
                .asList(new CommunicationsLibrary[] { library })),
            proxyAuthNeededIsViable, subMonitor);
        ConnectionSettingsDetectionJob job = new ConnectionSettingsDetectionJob(
            library, detectionRequest, results, subMonitor.newChild(1));
        job.addJobChangeListener(completionAccumulator);
        job.schedule();
        return results;
      }
    }
    // Every registered library is tested, each as its own job; the set is sorted, which sets the
    // order the jobs are created in.
    SortedSet<CommunicationsLibrary> libraries = getRegisteredLibraries();
    ConnectionSettingsDetectionResults results = new ConnectionSettingsDetectionResults(
        libraries, proxyAuthNeededIsViable, subMonitor);

    // one unit of work per library scan
    subMonitor.beginTask(autodetectTaskLabel, libraries.size());

    // The accumulator expects one completion per library; three libraries mean three job-done
    // events.
    CompletionAccumulator completionAccumulator = new CompletionAccumulator(
        libraries.size(), wereSystemProxiesEnabled, subMonitor);

    /*
     * the barrier is used during detection to ensure that individual library
     * detection completes in sequence
     */
    detectionRequest.setSequentialTestBarrier(new CyclicBarrier(libraries
        .size()));

    // The CyclicBarrier set above is sized to the number of jobs created here. With zero
    // registered libraries the CyclicBarrier constructor throws IllegalArgumentException before
    // any job runs. Scheduling does not wait, so detection is still running when the results are
    // returned.
    for (CommunicationsLibrary library : libraries) {
      ConnectionSettingsDetectionJob job = new ConnectionSettingsDetectionJob(
          library, detectionRequest, results, subMonitor.newChild(1));
      job.addJobChangeListener(completionAccumulator);
      job.schedule();
    }

    return results;
  }

  /**
   * Uses the active settings; they must be non-null, because the main overload calls
   * settings.getLibrary().
   */
  public static InputStream getContents(URI location, IConnectContext context,
      IProgressMonitor monitor) throws IOException,
      AuthenticationRequiredException, CoreException {
    return getContents(location, getActiveSettings(), context, monitor);
  }

  /**
   * Same as the form above but with no caller connect context.
   */
  public static InputStream getContents(URI location, IProgressMonitor monitor)
      throws IOException, AuthenticationRequiredException, CoreException {
    return getContents(location, getActiveSettings(), null, monitor);
  }

  /**
   * The pipe joins the ECF transfer thread, which writes, and the caller, who reads the returned
   * stream. The calling thread waits in two 200 ms polling loops: first for the job to report
   * whether the request was sent, then for the start event or an exceptional end. A cancelled
   * monitor ends either wait with OperationCanceledException.
   */
  public static InputStream getContents(URI location,
      AbstractConnectionSettings settings, IConnectContext connectContext,
      IProgressMonitor monitor) throws CoreException, ConnectException {
    // PipedInputStream has a small fixed buffer, so the transfer's writes block once it is full
    // until the caller reads. The returned stream must therefore be consumed, or the transfer
    // stalls.
    final PipedInputStream input = new PipedInputStream();
    final CancellableStream output;
    try {
      // The monitor goes to CancellableStream, and the BufferedOutputStream cuts down on small
      // writes into the pipe.
      output = new CancellableStream(
          new BufferedOutputStream(new PipedOutputStream(input)), monitor);
    } catch (IOException ex) {
      throw new CoreException(new Status(IStatus.ERROR,
          "com.privavik.pulse2.common.http",
          "Could not create a piped output stream", ex));
    }
    // A new container comes from the given settings' library on every call, which need not be the
    // active settings.
    final IRetrieveFileTransfer retrievalContainer = settings.getLibrary()
        .getRetrieveFileTransferFactory().newInstance();
    // One-element final arrays let the anonymous listener and job hand values to this thread. The
    // arrays also serve as the wait/notify monitors.
    final boolean received[] = new boolean[1];
    final Exception exc[] = new Exception[1];
    final IFileTransferListener transferListener = new IFileTransferListener() {
      public void handleTransferEvent(IFileTransferEvent event) {
        // The done event's exception, null for a clean end, stays in exc[0] for both the wait loop
        // below and the returned stream.
        if (event instanceof IIncomingFileTransferReceiveDoneEvent) {
          // Set before closing, so the reader that reaches the end sees how the transfer ended.
          exc[0] = ((IIncomingFileTransferReceiveDoneEvent) event)
              .getException();
            // Closing the write end lets the reader get -1 after the buffered bytes, which is
            // where contentsStream checks exc[0].
            try {
              output.flush();
              output.close();
            } catch (IOException e) {
              LOGGER.log(Level.WARNING, "Could not flush or close the output stream", e);
            }
        } else if (event instanceof IIncomingFileTransferReceiveStartEvent) {
          // receive(output) gives the transfer its target. Only after that does received turn true
          // and wake the caller, so the returned stream is never handed out before bytes can flow.
          try {
            ((IIncomingFileTransferReceiveStartEvent) event).receive(output);
            received[0] = true;
            synchronized (received) {
              received.notifyAll();
            }
          } catch (IOException e) {
            LOGGER.log(Level.WARNING,
                "Could not receive the bytes from the transfer start event", e);
          }
        } else if (event instanceof IIncomingFileTransferReceiveDataEvent) {
          try {
            output.flush();
          } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not flush the output stream", e);
          }
        }
      }
    };
    // Built from both the settings and the caller's context; the job installs it on the container
    // before sending.
    SettingsAwareConnectContext settingsAwareContext = new SettingsAwareConnectContext(
        settings, connectContext);
    // The proxy is chosen for this location before the job starts; null means the container gets
    // no proxy.
    IProxyData selectedProxy = settings.selectProxy(location);
    final IStatus[] connectionResult = new IStatus[1];
    Job job = new Job("Retreiving the contents of " + location) {
      // OK_STATUS only means sendRetrieveRequest returned, not that data arrived. The three caught
      // failures become a status, and the job itself always reports OK, so its outcome is read
      // only from connectionResult.
      protected IStatus run(IProgressMonitor monitor) {
        try {
          retrievalContainer.setConnectContextForAuthentication(settingsAwareContext);
          IFileID source = FileIDFactory.getDefault().createFileID(
              retrievalContainer.getRetrieveNamespace(), URIUtil.toURL(location));
          if (selectedProxy != null)
            retrievalContainer.setProxy(createProxy(selectedProxy));
          retrievalContainer.sendRetrieveRequest(source, transferListener, null);
          connectionResult[0] = Status.OK_STATUS;
        } catch (IncomingFileTransferException e) {
          connectionResult[0] = e.getStatus();
        } catch (FileCreateException e) {
          connectionResult[0] = e.getStatus();
        } catch (IOException e) {
          connectionResult[0] = new Status(IStatus.ERROR,
              "com.privavik.pulse2.common.http", "Could not connect to "
                  + URIUtil.toUnencodedString(location), e);
        }
        // Notifying under the array's lock wakes the caller, who waits on the same array.
        synchronized (connectionResult) {
          connectionResult.notifyAll();
        }
        return Status.OK_STATUS;
      }
    };
    // Checked before scheduling, so a call that is already cancelled starts no job.
    if (monitor.isCanceled())
      throw new OperationCanceledException();
    // System jobs are not shown in the progress UI.
    job.setSystem(true);
    job.schedule();
    // The 200 ms timed wait lets cancellation be noticed within about that long, and a notify sent
    // before the wait began costs at most one interval. Interrupts are swallowed and the loop goes
    // on.
    while (connectionResult[0] == null) {
      synchronized (connectionResult) {
        try {
          connectionResult.wait(200);
        } catch (InterruptedException e) {
          // ignore
        }
        if (monitor.isCanceled())
          throw new OperationCanceledException();
      }
    }
    // A failed send is rethrown with the job's status, for example the status of an
    // IncomingFileTransferException.
    if (!connectionResult[0].isOK())
      throw new CoreException(connectionResult[0]);
    // Ends when the start event arrives, or fails when an exceptional done event sets exc[0].
    // ECFException is rethrown as is under the CoreException clause, ConnectException as is, and
    // anything else is wrapped with the location.
    while (!received[0]) {
      if (monitor.isCanceled())
        throw new OperationCanceledException();
      if (exc[0] != null) {
        if (exc[0] instanceof ECFException)
          throw (ECFException) exc[0];
        else if (exc[0] instanceof ConnectException)
          throw (ConnectException) exc[0];
        else
          throw new CoreException(new Status(IStatus.ERROR,
              "com.privavik.pulse2.common.http",
              "Could not get the contents of "
                  + URIUtil.toUnencodedString(location), exc[0]));
      }
      synchronized (received) {
        try {
          received.wait(200);
        } catch (InterruptedException e) {
          // ignore
        }
      }
    }
    // The stream is returned once the transfer has started; its remaining bytes keep arriving on
    // the transfer thread.
    return contentsStream(input, exc, location);
  }
  
  /**
   * Resume variant using the active settings and no caller connect context.
   */
  public static InputStream getContentsWithResume(URI location,
      IProgressMonitor monitor) throws IOException,
      AuthenticationRequiredException, CoreException {
    return getContentsWithResume(location, getActiveSettings(), null, monitor);
  }
  
  /**
   * Resume variant using the active settings and the caller's connect context.
   */
  public static InputStream getContentsWithResume(URI location, IConnectContext context,
      IProgressMonitor monitor) throws IOException,
      AuthenticationRequiredException, CoreException {
    return getContentsWithResume(location, getActiveSettings(), context, monitor);
  }
  
  /**
   * The file length is read first so the output stream knows the total. Each request asks for a
   * range taken from that stream, and an exceptional end triggers a new ranged request into the
   * same output, so the caller sees one continuous stream. The send and start waits work as in
   * getContents.
   */
  public static InputStream getContentsWithResume(final URI location,
      final AbstractConnectionSettings settings, IConnectContext connectContext,
      final IProgressMonitor monitor) throws CoreException, ConnectException,
      AuthenticationFailedException, FileNotFoundException {
    
    // The browse uses the active settings and their proxy choice even when a different settings
    // object is passed in.
    IRemoteFile fileInfo[] = getFileInfo(location, connectContext, monitor);
    // A missing or empty listing is a CoreException; only the first entry's length is used after
    // this.
    if (fileInfo == null || fileInfo.length == 0) {
      throw new CoreException(new Status(IStatus.ERROR,
          "com.privavik.pulse2.common.http", "Could not find file at " + location));
    }
    final long length = fileInfo[0].getInfo().getLength();
    
    final PipedInputStream input = new PipedInputStream();
    final CancellableResumeStream output;
    try {
      // The stream gets the total length and the monitor; every prepareResume call below reads its
      // state.
      output = new CancellableResumeStream(
          new BufferedOutputStream(new PipedOutputStream(input)), length,
          monitor);
    } catch (IOException ex) {
      throw new CoreException(new Status(IStatus.ERROR,
          "com.privavik.pulse2.common.http",
          "Could not create a piped output stream", ex));
    }
    final IRetrieveFileTransfer retrievalContainer = settings.getLibrary()
        .getRetrieveFileTransferFactory().newInstance();
    final boolean received[] = new boolean[1];
    final Exception exc[] = new Exception[1];
    final IFileTransferListener transferListener = new IFileTransferListener() {
      // Both counters belong to this one listener and persist across retries: retry counts
      // attempts for this call, and currentProgress is the last progress already reported to the
      // monitor.
      int retry = 0;
      int currentProgress = 0;
      public void handleTransferEvent(IFileTransferEvent event) {
        if (event instanceof IIncomingFileTransferReceiveDoneEvent) {
          exc[0] = ((IIncomingFileTransferReceiveDoneEvent) event)
          .getException();
          // An exceptional end with fewer than 50 retries so far starts another attempt on the
          // thread that delivered the event. Each later done event overwrites exc[0], so a retry
          // that ends cleanly clears it before the reader reaches the end of the pipe.
          if (exc[0]!=null && retry<50) {
            retry++;doRetry(location, settings, connectContext, monitor, output);
          } else {
            // Reaching this branch with retry at 10 or more logs a warning before the stream is
            // flushed and closed.
            if (retry >= 10) {
              LOGGER.log(Level.WARNING, "Could not flush or close the output stream");
            }
            try {
              output.flush();
              output.close();
            } catch (IOException e) {
              LOGGER.log(Level.WARNING, "Could not flush or close the output stream", e);
            }
          }
        } else {
          // diff is taken before the event is handled. Example: currentProgress 1024 and stream
          // progress 4096 give worked(3072), after which currentProgress becomes the stream's
          // current value.
          int diff = output.getProgress()- currentProgress;
          if (event instanceof IIncomingFileTransferReceiveStartEvent) {
            try {
              ((IIncomingFileTransferReceiveStartEvent) event).receive(output);
              // As in getContents, received turns true only after the output is handed to the
              // transfer; the progress report comes before the waiting caller is woken.
              received[0] = true;
              if (currentProgress != output.getProgress()) {
                monitor.worked(diff);
                currentProgress = output.getProgress();
              }
              synchronized (received) {
                received.notifyAll();
              }
            } catch (IOException e) {
              LOGGER.log(Level.WARNING,
                  "Could not receive the bytes from the transfer start event", e);
            }
          } else if (event instanceof IIncomingFileTransferReceiveDataEvent) {
            try {
              // The monitor is told only when progress has moved since the last report, then the
              // bytes are pushed on into the pipe.
              if (currentProgress != output.getProgress()) {
                monitor.worked(diff);
                currentProgress = output.getProgress();
              }
              output.flush();
            } catch (IOException e) {
              LOGGER.log(Level.WARNING, "Could not flush the output stream", e);
            }
          }
        }
      }
      
      // Waits 10 s, then sends a new ranged request with the same listener and output. If sending
      // throws, it retries again. Those repeats increment retry too, and once retry is 10 or more
      // the output is flushed and closed instead.
      private void doRetry(final URI location,
          final AbstractConnectionSettings settings, final IConnectContext connectContext,
          final IProgressMonitor monitor, final CancellableResumeStream output) {
        // The ten-second sleep blocks the thread that delivered the done event. An interrupt is
        // logged and the retry goes ahead anyway.
        try {
          Thread.sleep(10000);
        } catch (Exception e) {
          LOGGER.log(Level.WARNING,"Error while waiting for retry", e);
        }
        try {
          // retryGetContents returns once the new transfer has started or ended. From then on this
          // same listener handles its events, including a later failed end that leads back here.
          retryGetContents(output, this, location, settings, connectContext, monitor);
        } catch (Exception e) {
          if (++retry >= 10) {
            try {
              output.flush();
              output.close();
            } catch (IOException e1) {
              LOGGER.log(Level.WARNING, "Could not flush or close the output stream", e1);
            }
            return;
          }
          doRetry(location, settings, connectContext, monitor, output);
        }
      }
    };
    // Built once and shared by the first request; retryGetContents builds its own for each retry.
    final SettingsAwareConnectContext settingsAwareContext = new SettingsAwareConnectContext(
        settings, connectContext);
    final IProxyData selectedProxy = settings.selectProxy(location);
    final IStatus[] connectionResult = new IStatus[1];
    Job job = new Job("Retreiving the contents of " + location) {
      protected IStatus run(IProgressMonitor monitor) {
        try {
          retrievalContainer.setConnectContextForAuthentication(settingsAwareContext);
          IFileID source = FileIDFactory.getDefault().createFileID(
              retrievalContainer.getRetrieveNamespace(), URIUtil.toURL(location));
          if (selectedProxy != null)
            retrievalContainer.setProxy(createProxy(selectedProxy));
          
          // Both the first request and every retry take their range from prepareResume on the same
          // output object.
          IFileRangeSpecification resumeSpecification = output.prepareResume();
          
          retrievalContainer.sendRetrieveRequest(source, resumeSpecification, transferListener, null);
          
          // As in getContents, OK only records that the ranged request was sent.
          connectionResult[0] = Status.OK_STATUS;
        } catch (IncomingFileTransferException e) {
          connectionResult[0] = e.getStatus();
        } catch (FileCreateException e) {
          connectionResult[0] = e.getStatus();
        } catch (IOException e) {
          connectionResult[0] = new Status(IStatus.ERROR,
              "com.privavik.pulse2.common.http", "Could not connect to "
                  + URIUtil.toUnencodedString(location), e);
        }
        synchronized (connectionResult) {
          connectionResult.notifyAll();
        }
        return Status.OK_STATUS;
      }
    };
    // Cancellation before scheduling starts no job.
    if (monitor.isCanceled())
      throw new OperationCanceledException();
    job.setSystem(true);
    job.schedule();
    // Same 200 ms polling on the job's send result as in getContents, with cancellation checked
    // each round.
    while (connectionResult[0] == null) {
      synchronized (connectionResult) {
        try {
          connectionResult.wait(200);
        } catch (InterruptedException e) {
          // ignore
        }
        if (monitor.isCanceled())
          throw new OperationCanceledException();
      }
    }
    if (!connectionResult[0].isOK())
      throw new CoreException(connectionResult[0]);
    // Waits for the first start or an exceptional end. A failed first transfer may already have
    // started a retry on the transfer thread while this loop throws exc[0].
    while (!received[0]) {
      if (monitor.isCanceled())
        throw new OperationCanceledException();
      if (exc[0] != null) {
        if (exc[0] instanceof ECFException)
          throw (ECFException) exc[0];
        else if (exc[0] instanceof ConnectException)
          throw (ConnectException) exc[0];
        else
          throw new CoreException(new Status(IStatus.ERROR,
              "com.privavik.pulse2.common.http",
              "Could not get the contents of "
                  + URIUtil.toUnencodedString(location), exc[0]));
      }
      synchronized (received) {
        try {
          received.wait(200);
        } catch (InterruptedException e) {
          // ignore
        }
      }
    }
    // The end-of-stream check in contentsStream makes a transfer that finally ended with an
    // exception fail the caller's last read.
    return contentsStream(input, exc, location);
  }

  /**
   * The stream the caller reads. At its end, a transfer that ended with an exception fails the read,
   * so a cut transfer does not pass for the whole file.
   */
  private static InputStream contentsStream(PipedInputStream input,
      final Exception[] exc, final URI location) {
    return new BufferedInputStream(input) {
      // Both read forms are synchronized like BufferedInputStream's own and pass through checkEnd,
      // so an end of data after a failed transfer becomes an IOException.
      public synchronized int read() throws IOException {
        return checkEnd(super.read());
      }

      public synchronized int read(byte[] b, int off, int len) throws IOException {
        return checkEnd(super.read(b, off, len));
      }

      // Example: the transfer ended with a SocketTimeoutException. Once the buffered bytes are
      // drained, read returns -1 and this throws an IOException with that timeout as cause. With
      // exc[0] null, -1 passes through as a normal end.
      private int checkEnd(int read) throws IOException {
        if (read == -1 && exc[0] != null)
          throw new IOException("Could not get all the contents of "
              + URIUtil.toUnencodedString(location), exc[0]);
        return read;
      }
    };
  }

  /**
   * Sends one more ranged request into the caller's output on a fresh container, with the proxy
   * chosen again for the location. It blocks until that request's transfer starts or ends, or
   * until the monitor is cancelled, and delivers no data itself: the bytes reach output through
   * the caller's listener.
   */
  private static void retryGetContents(final CancellableResumeStream output, final IFileTransferListener listener, final URI location,
      final AbstractConnectionSettings settings, IConnectContext connectContext,
      final IProgressMonitor monitor) throws CoreException, ConnectException,
      AuthenticationFailedException, FileNotFoundException {

    // A new container each time, taken from the passed settings' library, so the failed transfer's
    // container is not reused.
    final IRetrieveFileTransfer retrievalContainer = settings.getLibrary()
        .getRetrieveFileTransferFactory().newInstance();
    final boolean received[] = new boolean[1];
    final Exception exc[] = new Exception[1];
    // The caller's listener handles the transfer; once it gets the start or the end of it, the
    // wait below is over.
    final IFileTransferListener retryListener = new IFileTransferListener() {
      public void handleTransferEvent(IFileTransferEvent event) {
        if (event instanceof IIncomingFileTransferReceiveStartEvent
            || event instanceof IIncomingFileTransferReceiveDoneEvent) {
          synchronized (received) {
            received[0] = true;
            received.notifyAll();
          }
        }
        listener.handleTransferEvent(event);
      }
    };
    final SettingsAwareConnectContext settingsAwareContext = new SettingsAwareConnectContext(
        settings, connectContext);
    // Chosen again on every retry from the settings passed in.
    final IProxyData selectedProxy = settings.selectProxy(location);
    final IStatus[] connectionResult = new IStatus[1];
    Job job = new Job("Retreiving the contents of " + location) {
      protected IStatus run(IProgressMonitor monitor) {
        try {
          retrievalContainer.setConnectContextForAuthentication(settingsAwareContext);
          IFileID source = FileIDFactory.getDefault().createFileID(
              retrievalContainer.getRetrieveNamespace(), URIUtil.toURL(location));
          if (selectedProxy != null)
            retrievalContainer.setProxy(createProxy(selectedProxy));
          
          // The range comes from the same output the earlier transfers wrote to, through
          // prepareResume.
          IFileRangeSpecification resumeSpecification = output.prepareResume();
          
          // retryListener wraps the caller's listener, so the caller's retry and progress handling
          // also covers this request.
          retrievalContainer.sendRetrieveRequest(source, resumeSpecification, retryListener, null);
          
          connectionResult[0] = Status.OK_STATUS;
        } catch (IncomingFileTransferException e) {
          connectionResult[0] = e.getStatus();
        } catch (FileCreateException e) {
          connectionResult[0] = e.getStatus();
        } catch (IOException e) {
          connectionResult[0] = new Status(IStatus.ERROR,
              "com.privavik.pulse2.common.http", "Could not connect to "
                  + URIUtil.toUnencodedString(location), e);
        }
        synchronized (connectionResult) {
          connectionResult.notifyAll();
        }
        return Status.OK_STATUS;
      }
    };
    if (monitor.isCanceled())
      throw new OperationCanceledException();
    job.setSystem(true);
    job.schedule();
    // Same 200 ms polling as the other senders; a cancelled monitor throws
    // OperationCanceledException, which doRetry's catch treats like any other failed send.
    while (connectionResult[0] == null) {
      synchronized (connectionResult) {
        try {
          connectionResult.wait(200);
        } catch (InterruptedException e) {
          // ignore
        }
        if (monitor.isCanceled())
          throw new OperationCanceledException();
      }
    }
    // A failed send is thrown as a CoreException; doRetry catches it and counts it as another
    // retry.
    if (!connectionResult[0].isOK())
      throw new CoreException(connectionResult[0]);
    // received is set by retryListener on a start or a done event, so an end without a start also
    // finishes this wait.
    while (!received[0]) {
      if (monitor.isCanceled())
        throw new OperationCanceledException();
      if (exc[0] != null) {
        if (exc[0] instanceof ECFException)
          throw (ECFException) exc[0];
        else if (exc[0] instanceof ConnectException)
          throw (ConnectException) exc[0];
        else
          throw new CoreException(new Status(IStatus.ERROR,
              "com.privavik.pulse2.common.http",
              "Could not get the contents of "
                  + URIUtil.toUnencodedString(location), exc[0]));
      }
      synchronized (received) {
        try {
          received.wait(200);
        } catch (InterruptedException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Null input gives null. The SOCKS proxy type maps to Proxy.Type.SOCKS and every other type to
   * HTTP. Host, port, user and password come from the serializer's copy with cached credentials
   * filled in, not from the argument itself.
   */
  public static Proxy createProxy(IProxyData activeProxyData) {
    if (activeProxyData == null)
      return null;
    Proxy.Type proxyType = Proxy.Type.HTTP;
    if (activeProxyData.getType().equals(IProxyData.SOCKS_PROXY_TYPE))
      proxyType = Proxy.Type.SOCKS;
    // The argument is passed as a one-element array and element 0 of the result is used.
    IProxyData activeData = ConnectionSettingsSerializer
        .updateWithCachedCredentials(new IProxyData[] { activeProxyData })[0];
    ProxyAddress proxyAddress = new ProxyAddress(activeData.getHost(),
        activeData.getPort());
    return new Proxy(proxyType, proxyAddress, activeData.getUserId(),
        activeData.getPassword());
  }

  /**
   * Leaves the direct-hosts contributor in the proxy choice.
   */
  public static IRemoteFile[] getFileInfo(URI uri, IConnectContext context,
      IProgressMonitor monitor) throws CoreException,
      AuthenticationFailedException, FileNotFoundException {
    return getFileInfo(uri, context, true, monitor);
  }

  /**
   * The proxy is chosen by the active settings; useDirectContributor false leaves the direct-hosts
   * contributor out of that choice.
   */
  public static IRemoteFile[] getFileInfo(URI uri, IConnectContext context,
      boolean useDirectContributor, IProgressMonitor monitor) throws CoreException,
      AuthenticationFailedException, FileNotFoundException {
    // Without active settings no proxy is chosen, and the next overload then throws its
    // CoreException for the missing settings.
    return getFileInfo(uri, context, activeSettings == null ? null
        : activeSettings.selectProxy(uri, useDirectContributor), monitor);
  }

  /**
   * Sends one browse request through the active library's browser factory and blocks until the
   * listener has files or an exception. A non-null failure is converted by checkException;
   * otherwise the listener's files are returned. The selectedProxy argument decides the proxy,
   * while authentication uses the active settings.
   */
  public static IRemoteFile[] getFileInfo(final URI uri,
      IConnectContext context, final IProxyData selectedProxy,
      IProgressMonitor monitor) throws CoreException, FileNotFoundException,
      AuthenticationFailedException {
    if (activeSettings == null)
      throw new CoreException(new Status(IStatus.ERROR,
          "com.privavik.pulse2.common.http", "Could communications library"));
    // The adapter always comes from the active settings' library, even when the caller chose the
    // proxy from other settings.
    IRemoteFileSystemBrowserContainerAdapter adapter = activeSettings
        .getLibrary().getRemoteFileSystemBrowserFactory().newInstance();
    if (adapter == null)
      throw new CoreException(new Status(IStatus.ERROR,
          "com.privavik.pulse2.common.http",
          "Could not get Remote File Browser Container from factory"));
    // The caller's context may be null; it is wrapped together with the active settings, as in the
    // retrieval methods.
    adapter.setConnectContextForAuthentication(new SettingsAwareConnectContext(
        activeSettings, context));
    // Unlike the retrieval methods, monitor may be null here; the listener also checks for null
    // before reporting work.
    if (monitor != null && monitor.isCanceled())
      throw new OperationCanceledException();
    FileInfoFileSystemListener listener = new FileInfoFileSystemListener(
        monitor);
    // A send failure is kept rather than thrown. No browse event follows it, so the listener is
    // waited on only when the request was sent.
    Exception e = null;
    try {
      IFileID target = FileIDFactory.getDefault().createFileID(
          adapter.getBrowseNamespace(), uri.toString());
      if (selectedProxy != null)
        adapter.setProxy(createProxy(selectedProxy));
      // Results come back through listener events, which waitForResults waits on.
      adapter.sendBrowseRequest(target, listener);
    } catch (Exception e1) {
      e = e1;
    }
    if (e == null) {
      listener.waitForResults();
      e = listener.getException();
    }
    // Throws on any recorded failure; when it returns, the browse succeeded.
    checkException(uri, e);
    return listener.getRemoteFiles();
  }

  /**
   * The p2 helpers run in a fixed order: permission-denied check, file-not-found check, then
   * unwinding. An unwound CoreException is rethrown through the unwinding helper, and anything
   * else is wrapped. The true result is only reached with no exception, and the caller ignores it.
   */
  private static boolean checkException(URI ecfUri, Throwable exception)
      throws CoreException, FileNotFoundException,
      AuthenticationFailedException {
    if (exception != null) {
      P2Accessor.RepositoryStatusHelper_checkPermissionDenied(exception);
      P2Accessor.RepositoryStatusHelper_checkFileNotFound(exception, ecfUri);
      Throwable unwound = P2Accessor.RepositoryStatusHelper_unwind(exception);
      if (unwound instanceof CoreException)
        throw P2Accessor
            .RepositoryStatusHelper_unwindCoreException((CoreException) unwound);
      throw P2Accessor.RepositoryStatusHelper_wrap(exception);
    }
    return true;
  }

  /**
   * Only the https protocol counts: an http URI gives false and an https URI true. A
   * MalformedURLException from toURL is logged and also gives false, as does a null URI.
   */
  public static boolean isUriSecure(URI uri) {
    if (uri == null)
      return false;
    try {
      if (!"https".equals(uri.toURL().getProtocol()))
        return false;
      else {
        return true;
      }
    } catch (MalformedURLException e) {
      getLogger().log(
          Level.WARNING,
          "Unable to determine if Url is secure: " + uri.toString(), e);
      return false;
    }
  }

  /**
   * Checks run in this order: connected means false; the explicit proxy-authorization flag means
   * true; an ECF exception with error code 407 means true; the exception's message containing "407
   * " means true; the status message containing "407 " means true. Example: "HTTP 407 Proxy
   * Authentication Required" matches, but a message ending in "407" with no space after does not.
   */
  public static boolean isProxyAuthenticationFailure(
      ConnectionStatus connectionValidation) {
    if (connectionValidation.isConnected()) {
      return false;
    }
    if (connectionValidation.requiresProxyAuthorization()) {
      return true;
    }

    // look for a 407 status in the exception chain and the status message
    Throwable exception = connectionValidation.getException();
    if (exception instanceof IncomingFileTransferException) {
      if (((IncomingFileTransferException) exception).getErrorCode() == 407) {
        return true;
      } else {
        IStatus status = ((IncomingFileTransferException) exception)
            .getStatus();
        // When the ECF exception carries a status, its nested exception replaces it, and that may
        // be null. The message test below is then skipped and only the status message is checked.
        exception = status == null ? exception : status.getException();
      }
    } else if (exception instanceof BrowseFileTransferException) {
      if (((BrowseFileTransferException) exception).getErrorCode() == 407) {
        return true;
      } else {
        IStatus status = ((BrowseFileTransferException) exception)
            .getStatus();
        exception = status == null ? exception : status.getException();
      }
    }
    if (exception != null) {
      if (exception.getMessage() != null
          && exception.getMessage().indexOf("407 ") >= 0) {
        return true;
      }
    }

    String errorMessage = connectionValidation.getMessage();
    if (errorMessage != null && errorMessage.indexOf("407 ") >= 0) {
      return true;
    }

    return false;
  }

  /**
   * Unwraps to the innermost cause, then picks a message and summary by type. The specific
   * IOException subclasses (malformed URL, unknown host, SSL, timeout, connect, no route,
   * unreachable port) are tested before the general IOException branch, which would otherwise
   * catch them all. The text comes from property keys, with the built-in defaults shown.
   */
  public static ConnectionStatus getExplanationForConnectivityException(
      URI testUri, Throwable e) {
    String displayUri = testUri.getScheme() + "://" + testUri.getHost()
        + (testUri.getPort() == -1 ? "" : ":" + testUri.getPort());
    String message;
    String type;
    boolean proxyAuthNeeded = false;
    // Stays 0 unless an IncomingFileTransferException supplies an HTTP code.
    int errorCode = 0;

    e = unwrapException(e);
    if (e instanceof URISyntaxException) {
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.urx.syntax",
              "Pulse has been unable to contact the server at {0}; an invalid {1} was constructed as part of the attempt to connect to the Pulse server.\n\nURI error was {2}");
      // The URI and URL branches share one template and summary and differ only in the word put
      // into {1}.
      message = MessageFormat.format(message, new Object[] { displayUri,
          "URI", e.getMessage() });
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.urx.syntax.summary",
              "Server URL is invalid");
    } else if (e instanceof MalformedURLException) {
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.urx.syntax",
              "Pulse has been unable to contact the server at {0}; an invalid {1} was constructed as part of the attempt to connect to the Pulse server.\n\nURI error was {2}");
      message = MessageFormat.format(message, new Object[] { displayUri,
          "URL", e.getMessage() });
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.urx.syntax.summary",
              "Server URL is invalid");
    } else if (e instanceof UnknownHostException) {
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.unknown.host",
              "Pulse has been unable to resolve the IP address for {0}; the hostname could not be resolved, please verify your DNS server or network configuration.");
      // Here {0} is filled from the exception's message rather than from displayUri.
      message = MessageFormat.format(message, new Object[] { e.getMessage() });
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.unknown.host.summary",
              "Unable to resolve IP address; DNS unavailable");
    } else if (e instanceof SSLException) {
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.ssl",
              "Pulse has received an error talking to the server at {0}; an unexpected SSL exception occurred while attempting to connect to the Pulse server.\n\nSSL error was {1}: {2}");
      message = MessageFormat.format(message, new Object[] { displayUri,
          e.getClass().getSimpleName(), e.getMessage() });
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.ssl.summary",
              "SSL handshake error talking to server");
    } else if (e instanceof SocketTimeoutException) {
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.timeout",
              "Pulse is receiving connection timeouts trying to contact the server at {0}; it appears your network settings are not allowing the server to be correctly contacted.");
      message = MessageFormat.format(message, new Object[] { displayUri });
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.timeout.summary",
              "Timeout occurred talking to server");
    } else if (e instanceof ConnectException) {
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.connecting",
              "Pulse has been unable to contact the server at {0}; at this time it appears your network settings are not allowing the server to be correctly contacted.");
      message = MessageFormat.format(message, new Object[] { displayUri });
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.connecting.summary",
              "Unable to connect to server");
    } else if (e instanceof NoRouteToHostException) {
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.no.route",
              "Pulse has been unable to connect to the server at {0}; no route to host {1} could be established from this network location.");
      message = MessageFormat.format(message, new Object[] { displayUri,
          testUri.getHost() });
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.no.route.summary",
              "No route to host");
    } else if (e instanceof PortUnreachableException) {
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.unreachable.port",
              "Pulse has been unable to connect to the server at {0}; the port {1} on host {2} is not reachable from this network location.");
      message = MessageFormat.format(message, new Object[] { displayUri,
          String.valueOf(testUri.getPort()), testUri.getHost() });
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.unreachable.port.summary",
              "Port is not reachable");
    } else if (e instanceof IOException) {
      // Matches 407 with a space on either side, so both "407 Proxy" and "status 407" count. This
      // check decides between the proxy-auth text and the generic unexpected-error text.
      if ((e.getMessage() != null)
          && ((e.getMessage().indexOf(" 407") >= 0) || (e.getMessage()
              .indexOf("407 ") >= 0))) {
        String proxyAuth = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.proxy.auth.needed",
                "the proxy server you are connecting through requires authentication to proceed.");
        message = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.unable.to.contact.server",
                "Pulse has been unable to contact the server at {0}; ");
        // The template and the proxy-auth text are joined before MessageFormat runs, so both are
        // subject to its quote and brace rules.
        message = MessageFormat.format(message + proxyAuth,
            new Object[] { displayUri });
        type = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.proxy.auth.needed.summary",
                "Proxy authentication required");
        proxyAuthNeeded = true;
      } else {
        message = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.unexpected",
                "Pulse has received an error talking to the server at {0}; an unexpected network error occurred attempting to connect to the server.\n\nThe error is {1}: {2}");
        message = MessageFormat.format(message, new Object[] { displayUri,
            e.getClass().getSimpleName(), e.getMessage() });
        type = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.unexpected.summary",
                "Unexpected failure: ")
            + e.getClass().getSimpleName();
      }
    } else if (e instanceof IncomingFileTransferException) {
      // Only this branch sets errorCode; the switch fills serverError and type, and the shared
      // template below wraps serverError.
      errorCode = ((IncomingFileTransferException) e).getErrorCode();
      String serverError;
      switch (errorCode) {
      case 407: {
        proxyAuthNeeded = true;
        serverError = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.proxy.auth.needed",
                "the proxy server you are connecting through requires authentication to proceed.");
        type = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.proxy.auth.needed.summary",
                "Proxy authentication required");
        break;
      }
      case 500: {
        serverError = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.internal.server",
                "the Pulse server or gateway encountered an internal error processing the connection validation request.  Please try again later.");
        type = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.internal.server.summary",
                "Internal server error occurred (500)");
        break;
      }
      case 502: {
        serverError = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.bad.gateway",
                "the gateway server for the Pulse server is not responding as expected.  Please try again later.");
        type = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.bad.gateway.summary",
                "Bad gateway configuration (502)");
        break;
      }
      case 503: {
        serverError = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.service.unavailable",
                "the Pulse server is unavailable or otherwise not reachable by the gateway.  Please try again later.");
        type = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.service.unavailable.summary",
                "Service unavailable (503)");
        break;
      }
      case 504: {
        serverError = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.gateway.timeout",
                "a timeout occurred contacting the gateway for the Pulse server.  Please try again later.");
        type = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.gateway.timeout.summary",
                "Gateway timeout occurred (504)");
        break;
      }
      default: {
        serverError = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.unexpected.http",
                "a status code of {0} was returned by the server or your proxy.");
        // Any code not listed, such as 404, goes into both the message and the summary, giving "a
        // status code of 404 was returned by the server or your proxy."
        serverError = MessageFormat.format(serverError,
            new Object[] { errorCode });
        type = DelegatingPropertyService
            .getInstance()
            .getStringProperty(
                "com.privavik.pulse.client.commservice.error.unexpected.http.summary",
                "HTTP error occurred ({0})");
        type = MessageFormat.format(type, new Object[] { errorCode });
        break;
      }
      }
      // The default template here has no trailing space, so one is added before serverError and
      // the result is formatted with displayUri.
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.unable.to.contact.server",
              "Pulse has been unable to contact the server at {0};");
      message = MessageFormat.format(message + " " + serverError,
          new Object[] { displayUri });
    } else if ((e.getMessage() != null)
        && (e.getMessage().indexOf("407 ") >= 0)) {
      // Any other exception type whose message contains "407 " is also treated as needing proxy
      // authentication, with the same texts as the IOException case.
      String proxyAuth = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.proxy.auth.needed",
              "the proxy server you are connecting through requires authentication to proceed.");
      proxyAuthNeeded = true;
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.proxy.auth.needed.summary",
              "Proxy authentication required");
      message = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.unable.to.contact.server",
              "Pulse has been unable to contact the server at {0}; ");
      message = MessageFormat.format(message + proxyAuth,
          new Object[] { displayUri });
    } else {
      // This fallback message is a fixed string and is not looked up from properties, unlike its
      // summary.
      message = "Pulse has been unable to contact the server at {0}; an unexpected exception occurred while attempting to connect to the Pulse server.\n\nThe error detected was {1}: {2}";
      message = MessageFormat.format(message, new Object[] { displayUri,
          e.getClass().getSimpleName(), e.getMessage() });
      type = DelegatingPropertyService
          .getInstance()
          .getStringProperty(
              "com.privavik.pulse.client.commservice.error.unexpected.summary",
              "Unexpected failure: ")
          + e.getClass().getSimpleName();
    }
    // Always reports not connected, carrying the unwrapped exception rather than the original one.
    return new ConnectionStatus(false, testUri,
        type, message, proxyAuthNeeded, e, errorCode);
  }

  private static Throwable unwrapException(final Throwable embedded) {
    // The list starts with the given throwable, so a chain that points back to it stops there.
    return unwrapException(embedded, new ArrayList<Throwable>(Arrays.asList(embedded)));
  }

  /**
   * For a CoreException the status's exception is followed first, then getCause; for anything else
   * only getCause. The list of already-seen throwables stops cycles. Example: a CoreException
   * whose status holds an IOException caused by an UnknownHostException unwinds to the
   * UnknownHostException.
   */
  private static Throwable unwrapException(final Throwable embedded, List<Throwable> exceptionsInChain) {
    if (embedded instanceof CoreException) {
      CoreException core = (CoreException) embedded;
      Throwable additional = core.getStatus().getException();
      if (additional != null && !exceptionsInChain.contains(additional)) {
        exceptionsInChain.add(additional);
        return unwrapException(additional, exceptionsInChain);
      }
      additional = core.getCause();
      if (additional != null && !exceptionsInChain.contains(additional)) {
        exceptionsInChain.add(additional);
        return unwrapException(additional, exceptionsInChain);
      }
    } else {
      Throwable cause = embedded.getCause();
      if (cause != null && !exceptionsInChain.contains(cause)) {
        exceptionsInChain.add(cause);
        return unwrapException(cause, exceptionsInChain);
      }
    }
    return embedded;
  }

  public static boolean isHttpHEADEnabled() {
    // Defaults to true when the property is not set.
    return DelegatingPropertyService
        .getInstance()
        .getBooleanProperty(
            "com.privavik.pulse.client.communications.use.head.requests", true);
  }
  public static boolean isNonProxyHost(URI uri) {
    // Uses the active settings and lets the direct-hosts contributor decide for hosts not on the
    // list.
    return isNonProxyHost(uri, getActiveSettings(), true);
  }

  /**
   * A URI or host that is null gives false; the host is null, for example, for URIs without an
   * authority. The settings' list is matched by exact, case-sensitive string equality, with no
   * wildcards, so "build.local" does not match "*.local". After that, the contributor's answer is
   * returned as is.
   */
  public static boolean isNonProxyHost(URI uri, AbstractConnectionSettings settings,
      boolean useDirectContributor) {
    if (uri == null) {
      return false;
    }

    String host = uri.getHost();
    if (host == null) {
      return false;
    }
    if (settings != null) {
      String[] nonProxyHosts = settings.getNonProxyHosts();
      if (nonProxyHosts != null) {
        for (String h : nonProxyHosts) {
          if (host.equals(h)) {
            return true;
          }
        }
      }
    }
    if (useDirectContributor) {
      // Copied into a local so a concurrent setDirectHostsContributor cannot null the field
      // between the check and the call.
      IDirectHostsContributor contributor = directHostsContributor;
      if (contributor != null) {
        return contributor.isDirectHost(host);
      }
    }
    return false;
  }

  public static void setDirectHostsContributor(
      IDirectHostsContributor contributor) {
    // Null removes the contributor, which makes hasDirectHostsDelegate false.
    directHostsContributor = contributor;
  }
  
  public static boolean hasDirectHostsDelegate() {
    return directHostsContributor != null;
  }
  
  /**
   * Collects the outcome of one browse request for getFileInfo: an exception or the listed remote
   * files, whichever the events deliver. waitForResults blocks the sender until one is set.
   */
  private static final class FileInfoFileSystemListener implements
      IRemoteFileSystemListener {
    private final IProgressMonitor monitor;
    private IRemoteFile[] remoteFiles;
    private Exception exception;

    private FileInfoFileSystemListener(IProgressMonitor monitor) {
      this.monitor = monitor;
    }

    /**
     * An event with an exception records it. A browse event's files are kept only while no
     * exception has been seen, and each kept result counts one unit on the monitor, if there is
     * one.
     */
    public void handleRemoteFileEvent(IRemoteFileSystemEvent event) {
      if (event.getException() != null) {
        setException(event.getException());
      }
      if (exception == null && event instanceof IRemoteFileSystemBrowseEvent) {
        setRemoteFiles(((IRemoteFileSystemBrowseEvent) event).getRemoteFiles());
        if (monitor != null)
          monitor.worked(1);
      }
    }

    /**
     * Setting the field and calling notifyAll under the object's lock wakes waitForResults.
     */
    private void setException(Exception exception) {
      synchronized (this) {
        this.exception = exception;
        notifyAll();
      }
    }

    private void setRemoteFiles(IRemoteFile[] remoteFiles) {
      synchronized (this) {
        this.remoteFiles = remoteFiles;
        notifyAll();
      }
    }

    /**
     * Read without locking after waitForResults returns; null when the wait was interrupted before
     * any result.
     */
    public IRemoteFile[] getRemoteFiles() {
      return remoteFiles;
    }

    public Exception getException() {
      return exception;
    }

    /**
     * Waits in slices of the active settings' connect timeout and rechecks both fields after each
     * one. A timeout of 0 means Object.wait waits until notified. An interrupt returns early and
     * may leave both fields null.
     */
    public void waitForResults() {
      while (remoteFiles == null && exception == null) {
        synchronized (this) {
          try {
            wait(getActiveSettings().getConnectTimeout());
          } catch (InterruptedException e) {
            return;
          }
        }
      }
    }
  }

  /**
   * Must be called before initialize, and the context must name a library. It replaces any earlier
   * context, which initialize and autoDetectConnectionSettings then read.
   */
  public static void setInitializationContext(CommunicationsInitializationContext context) {
    if (isInitialized) 
      throw new IllegalStateException("Initialization has already occured");
    if (context.getCommunicationsLibrary() == null)
      throw new IllegalStateException("Communications library must be specified");
    CommunicationsServices.context = context;
  }
  
  /**
   * True only after initialize has finished without throwing.
   */
  public static boolean isInitialized() {
    return isInitialized;
  }
}
