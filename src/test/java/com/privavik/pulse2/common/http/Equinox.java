/*
 * Boots an OSGi framework inside the current JVM and returns it started, with the class path
 * entries offered as bundles. start keeps all framework storage under the given folder and hands
 * over the password file before the framework starts. It then resolves the bundles and walks them
 * through startAfterProviders, a depth-first recursion that starts a bundle's providers before the
 * bundle itself. One visited set, shared across the whole walk, makes each bundle considered once.
 */
package com.privavik.pulse2.common.http;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.felix.atomos.Atomos;
import org.eclipse.osgi.internal.framework.EquinoxConfiguration;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleRevision;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Starts Eclipse Equinox in this JVM with the class path as its bundles (OSGi Connect through
 * Atomos), as the Pulse client's launcher does: every bundle is started after the bundles it is
 * wired to, and the secure storage password file is handed over as a program argument.
 */
@SuppressWarnings("restriction")
public class Equinox {

    /**
     * @param area a folder for the framework's storage and the password file
     */
    public static Framework start(File area) throws Exception {
        area.mkdirs();
        Map<String, String> config = new HashMap<String, String>();
        // Atomos is told not to start the content bundles itself; startAfterProviders starts them
        // below in wiring order.
        config.put(Atomos.ATOMOS_CONTENT_START, "false");
        config.put("osgi.framework.useSystemProperties", "true");
        config.put(Constants.FRAMEWORK_STORAGE, new File(area, "osgi").getAbsolutePath());
        // The osgi folder is cleaned when the framework is first initialized, so bundle state left
        // by an earlier run in the same area is not reused.
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        config.put("osgi.instance.area", new File(area, "instance").toURI().toString());
        Framework framework = Atomos.newAtomos().newFramework(config);
        // init comes before start so that the EnvironmentInfo service can be fetched and the
        // application arguments set before any bundle runs.
        framework.init();

        BundleContext context = framework.getBundleContext();
        File password = new File(area, "secure-storage.password");
        Files.write(password.toPath(), "pulse-secure-storage".getBytes("UTF-8"));
        // Only the internal EquinoxConfiguration type offers setAppArgs, hence the cast and the
        // class-level restriction suppression.
        EquinoxConfiguration environment = (EquinoxConfiguration) context
                .getService(context.getServiceReference(EnvironmentInfo.class));
        environment.setAppArgs(new String[] { "-eclipse.password", password.getAbsolutePath() });

        framework.start();
        // Passing null asks for every installed bundle to be resolved, so wirings exist for the
        // walk; a bundle that does not resolve has no wiring and is skipped there.
        framework.adapt(FrameworkWiring.class).resolveBundles(null);
        Set<Bundle> visited = new HashSet<Bundle>();
        for (Bundle bundle : context.getBundles()) {
            startAfterProviders(bundle, visited);
        }
        return framework;
    }

    private static void startAfterProviders(Bundle bundle, Set<Bundle> visited) {
        // visited.add returns false for a bundle already seen, which stops repeats and ends wiring
        // cycles; bundle id 0 is the system bundle, already started by framework.start.
        if (!visited.add(bundle) || bundle.getBundleId() == 0) {
            return;
        }
        BundleWiring wiring = bundle.adapt(BundleWiring.class);
        // Unresolved bundles, with no wiring, and fragments, which cannot be started, return
        // without starting.
        if (wiring == null || (bundle.adapt(BundleRevision.class).getTypes() & BundleRevision.TYPE_FRAGMENT) != 0) {
            return;
        }
        // getRequiredWires(null) returns wires of every namespace. In a cycle, a provider that is
        // already visited but not yet started is passed over, so one bundle of the cycle starts
        // before its provider.
        for (BundleWire wire : wiring.getRequiredWires(null)) {
            startAfterProviders(wire.getProvider().getBundle(), visited);
        }
        // A bundle that fails to start is logged as a warning and the walk carries on with the
        // remaining bundles.
        try {
            bundle.start();
        } catch (Exception e) {
            Logger.getLogger(Equinox.class.getName()).log(Level.WARNING,
                    "Could not start " + bundle.getSymbolicName(), e);
        }
    }
}
