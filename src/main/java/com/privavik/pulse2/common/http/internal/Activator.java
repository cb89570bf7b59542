/*
 * Ties the plug-in lifecycle to a UIServices registration that is published in start and withdrawn
 * in stop, and acts as the lookup point for communications libraries declared through this
 * plug-in's "communicationsLibraries" extension point. Each library lookup passes declarations
 * through isValidExtension before any attribute is parsed, then instantiates the declared class.
 * The bundle context saved in start backs getService and the lazily opened file-transfer factory
 * tracker, and stop tears both down.
 */
package com.privavik.pulse2.common.http.internal;

import com.privavik.pulse2.common.http.CommunicationsLibrary;

import java.security.cert.Certificate;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;
import org.eclipse.equinox.p2.core.UIServices;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;

public class Activator extends Plugin {
    private static final String LIBRARY_ATT_CLASS = "class";
    private static final String LIBRARY_ATT_WEIGHT = "weight";
    private static final String LIBRARY_ATT_ID = "id";
    public static final String PLUGIN_ID = "com.privavik.pulse2.common.http";

    /**
     * Set at the beginning of start and never cleared here, so getDefault returns null only before
     * the first start.
     */
    private static Activator plugin;

    private BundleContext context;
    /**
     * Created on the first getRetrieveFileTransferFactory call, then closed and nulled in stop, so
     * a later start reopens it on demand.
     */
    private ServiceTracker retrievalFactoryTracker;
    private ServiceRegistration serviceUIReg;

    @Override
    public void start( BundleContext context ) throws Exception {
        // Assigned before super.start so that static lookups made during startup already see this
        // instance.
        plugin = this;
        super.start( context );
        this.context = context;
        UIServices serviceUI = null;
        Bundle dialogBundle = Platform.getBundle( "org.eclipse.equinox.p2.ui" ); //$NON-NLS-1$
        if( dialogBundle != null ) {
            try {
                // Loaded reflectively so the p2 UI bundle stays optional; any failure, including a
                // missing class or a failed cast, leaves serviceUI null and falls through to the
                // default below.
                serviceUI = ( UIServices )dialogBundle.loadClass( "org.eclipse.equinox.internal.provisional.p2.ui.ValidationDialogServiceUI" ).newInstance();
            } catch( Exception e ) {
                //ignore
            }
        }
        if( serviceUI == null ) {
            //default service trusts no presented certificate and no unsigned content
            serviceUI = new UIServices() {

                @Override
                public TrustInfo getTrustInfo( Certificate[][] untrustedChain, String[] unsignedDetail ) {
                    return new TrustInfo( new Certificate[0], false, false );
                }

                @Override
                public AuthenticationInfo getUsernamePassword( String location, AuthenticationInfo previousInfo ) {
                    return null;
                }

                @Override
                public AuthenticationInfo getUsernamePassword( String location ) {
                    return null;
                }
            };
        }
        try {
            // A registration failure is logged rather than rethrown, so the bundle still starts
            // and serviceUIReg stays null, which stop and unregisterServiceUI both tolerate.
            serviceUIReg = context.registerService( UIServices.class.getName(), serviceUI, new Hashtable<String, String>() );
        } catch( Exception e ) {
            Logger.getLogger( Activator.class.getName() ).log( Level.SEVERE, "Could not active IServiceUI implementation", e );
        }
    }

    @Override
    public void stop( BundleContext context ) throws Exception {
        // Closing the tracker releases its tracked service; nulling it lets a restarted bundle
        // create a fresh one.
        if( retrievalFactoryTracker != null ) {
            retrievalFactoryTracker.close();
            retrievalFactoryTracker = null;
        }
        if( serviceUIReg != null ) {
            serviceUIReg.unregister();
            serviceUIReg = null;
        }
        super.stop( context );
    }

    /**
     * Lets callers withdraw the UIServices registration early; clearing the field keeps stop from
     * unregistering it a second time.
     */
    public void unregisterServiceUI() throws Exception {
        if( serviceUIReg != null ) {
            serviceUIReg.unregister();
            serviceUIReg = null;
        }
    }

    public static Activator getDefault() {
        return plugin;
    }

    public static BundleContext getContext() {
        // Requires start to have run; before that, getDefault returns null and this throws
        // NullPointerException.
        return getDefault().context;
    }

    /**
     * Returns the highest-ranked service registered under the class name, or null when the bundle
     * is not started or no such service is registered. The reference is released right after
     * fetching, so the caller gets the object without holding a use count on it.
     */
    public <E> E getService( Class<E> clazz ) {
        if( context == null )
            return null;
        ServiceReference ref = context.getServiceReference( clazz.getName() );
        if( ref == null ) {
            return null;
        }
        E service = ( E )context.getService( ref );
        context.ungetService( ref );
        return service;
    }

    /**
     * Returns the instance from the highest-weight valid declaration that can be created, moving
     * down the order when creation fails, and returns null if none can be created; throws
     * IllegalStateException when nothing is declared at all.
     */
    public CommunicationsLibrary getBestLibrary() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] configuredLibraries = registry.getConfigurationElementsFor( PLUGIN_ID, "communicationsLibraries" );
        if( configuredLibraries == null || configuredLibraries.length == 0 ) {
            throw new IllegalStateException( "No registered communications libraries" );
        }

        // Orders by weight descending, then by id ascending. For weights 10 and 5, compare gives 5
        // - 10 = -5, so the weight-10 element sorts first. Two elements with the same weight and
        // id compare as 0, and the set keeps only the first.
        SortedSet<IConfigurationElement> confElements = new TreeSet<IConfigurationElement>( new Comparator<IConfigurationElement>() {
            @Override
            public int compare( IConfigurationElement e1, IConfigurationElement e2 ) {
                int weight1 = getWeight( e1 );
                int weight2 = getWeight( e2 );

                int difference = weight2 - weight1;
                if( difference != 0 ) {
                    //we put highest weight first so that it is also retrieved
                    //first from the collection
                    return difference;
                }
                return e1.getAttribute( LIBRARY_ATT_ID ).compareTo( e2.getAttribute( LIBRARY_ATT_ID ) );
            }
        } );
        // Only valid elements are added because the comparator parses the weight and reads the id
        // without checks; an invalid element would fail inside compare.
        for( IConfigurationElement element : configuredLibraries ) {
            if( isValidExtension( element ) == true ) {
                confElements.add( element );
            }
        }

        for( IConfigurationElement element : confElements ) {
            try {
                return ( CommunicationsLibrary )element.createExecutableExtension( LIBRARY_ATT_CLASS );
            } catch( CoreException e ) {
                Logger.getLogger( Activator.class.getName() ).log( Level.SEVERE, "Could not instantiate " + element.getAttribute( LIBRARY_ATT_CLASS ), e );
            }
        }
        return null;
    }

    /**
     * Instantiates every valid declaration; failures are logged and skipped, so the set can be
     * empty. The set uses the libraries' natural ordering, and libraries that compare equal keep
     * only the first one added.
     */
    public SortedSet<CommunicationsLibrary> getAllRegisteredLibraries() {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] configuredLibraries = registry.getConfigurationElementsFor( PLUGIN_ID, "communicationsLibraries" );
        if( configuredLibraries == null || configuredLibraries.length == 0 ) {
            throw new IllegalStateException( "No registered communications libraries" );
        }

        SortedSet<CommunicationsLibrary> result = new TreeSet<CommunicationsLibrary>();

        for( IConfigurationElement element : configuredLibraries ) {
            if( isValidExtension( element ) == true ) {
                try {
                    CommunicationsLibrary library = ( CommunicationsLibrary )element.createExecutableExtension( LIBRARY_ATT_CLASS );
                    result.add( library );
                } catch( CoreException e ) {
                    Logger.getLogger( Activator.class.getName() ).log( Level.SEVERE, "Could not instantiate " + element.getAttribute( LIBRARY_ATT_CLASS ), e );
                }
            }
        }
        return result;
    }

    /**
     * Matches the id case-insensitively, so "Foo" finds a declaration with id "foo". A null id
     * matches nothing and yields null. If a matching declaration fails to instantiate, later
     * declarations with the same id are still tried.
     */
    public CommunicationsLibrary getLibrary( String id ) {
        IExtensionRegistry registry = Platform.getExtensionRegistry();
        IConfigurationElement[] configuredLibraries = registry.getConfigurationElementsFor( PLUGIN_ID, "communicationsLibraries" );
        if( configuredLibraries == null || configuredLibraries.length == 0 ) {
            throw new IllegalStateException( "No registered communications libraries" );
        }

        for( IConfigurationElement element : configuredLibraries ) {
            if( isValidExtension( element ) == true ) {
                try {
                    String extensionId = element.getAttribute( LIBRARY_ATT_ID );
                    CommunicationsLibrary library = null;
                    if( extensionId.equalsIgnoreCase( id ) ) {
                        library = ( CommunicationsLibrary )element.createExecutableExtension( LIBRARY_ATT_CLASS );
                    }
                    if( library != null ) {
                        return library;
                    }
                } catch( CoreException e ) {
                    Logger.getLogger( Activator.class.getName() ).log( Level.SEVERE, "Could not instantiate " + element.getAttribute( LIBRARY_ATT_CLASS ), e );
                }
            }
        }
        return null;
    }

    /**
     * A declaration is usable only with a non-blank id, a non-blank class and a weight that parses
     * as an int after trimming; " 10 " passes, while "ten" or "1.5" fails. Each rejection is
     * logged as a warning.
     */
    private boolean isValidExtension( IConfigurationElement element ) {
        String id = element.getAttribute( LIBRARY_ATT_ID );
        if( id == null || id.trim().length() == 0 ) {
            Logger.getLogger( Activator.class.getName() ).log( Level.WARNING, "No id attribute specified on communicationLibraries extension declared in " + element.getDeclaringExtension().getContributor().getName() );
            return false;
        }

        String className = element.getAttribute( LIBRARY_ATT_CLASS );
        if( className == null || className.trim().length() == 0 ) {
            Logger.getLogger( Activator.class.getName() ).log( Level.WARNING, "No class attribute specified on communicationLibraries extension with id " + id );
            return false;
        }

        String weightS = element.getAttribute( LIBRARY_ATT_WEIGHT );
        // The trimmed value is assigned back inside the condition, so the parse below sees it
        // without surrounding blanks.
        if( weightS == null || ( weightS = weightS.trim() ).length() == 0 ) {
            Logger.getLogger( Activator.class.getName() ).log( Level.WARNING, "No weight attribute specified on communicationLibraries extension with id " + id );
            return false;
        }
        try {
            Integer.parseInt( weightS );
        } catch( NumberFormatException e ) {
            Logger.getLogger( Activator.class.getName() ).log( Level.WARNING, "Invalid weight attribute specified on communicationLibraries extension " + id + ". Expected an integer, was " + weightS );
            return false;
        }
        return true;
    }

    /**
     * Assumes isValidExtension already passed for this element; otherwise a missing or non-numeric
     * weight throws here.
     */
    private int getWeight( IConfigurationElement element ) {
        return Integer.parseInt( element.getAttribute( LIBRARY_ATT_WEIGHT ).trim() );
    }

    /**
     * On the first call, starts the ECF file-transfer provider bundle with START_TRANSIENT, so the
     * start is not persisted across restarts, and opens a tracker for its factory service. Expects
     * that bundle to be installed. Returns null while no factory is registered.
     */
    public IRetrieveFileTransferFactory getRetrieveFileTransferFactory() throws BundleException {
        if( retrievalFactoryTracker == null ) {
            Bundle bundle = Platform.getBundle( "org.eclipse.ecf.provider.filetransfer" );
            bundle.start( Bundle.START_TRANSIENT );
            retrievalFactoryTracker = new ServiceTracker( context, IRetrieveFileTransferFactory.class.getName(), null );
            retrievalFactoryTracker.open();
        }

        return ( IRetrieveFileTransferFactory )retrievalFactoryTracker.getService();
    }

}
