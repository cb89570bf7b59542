package com.privavik.pulse2.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.privavik.pulse2.common.http.ecf.NativeCommunicationsLibrary;
import com.privavik.pulse2.common.http.internal.Activator;
import com.privavik.pulse2.common.http.services.CommunicationsInitializationContext;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.eclipse.equinox.p2.core.UIServices;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

/**
 * The framework starts the bundle, and the libraries come from the extension registry.
 */
public class StartTest {

    @Test
    public void frameworkStartsBundleAndRegistryGivesLibraries() throws Exception {
        Framework framework = Equinox.start(Files.createTempDirectory("start").toFile());
        BundleContext context = framework.getBundleContext();
        Bundle bundle = null;
        for (Bundle b : context.getBundles()) {
            if (Activator.PLUGIN_ID.equals(b.getSymbolicName())) {
                bundle = b;
            }
        }
        assertEquals(Bundle.ACTIVE, bundle.getState());
        assertNotNull(context.getServiceReference(UIServices.class));
        // the bundle's own UIServices answers no prompt, and trusts no certificate nor unsigned content
        UIServices prompts = Activator.getDefault().getService(UIServices.class);
        assertEquals(null, prompts.getUsernamePassword("http://127.0.0.1/"));
        KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
        UIServices.TrustInfo trust = prompts.getTrustInfo(new Certificate[][] { { cacerts.getCertificate(
                cacerts.aliases().nextElement()) } }, new String[] { "unsigned.jar" });
        assertEquals(0, trust.getTrustedCertificates().length);
        assertFalse(trust.trustUnsignedContent());

        assertEquals(1, CommunicationsServices.getRegisteredLibraries().size());
        CommunicationsLibrary library = CommunicationsServices
                .getLibrary(CommunicationsInitializationContext.LIBRARY_NATIVE);
        assertTrue(library instanceof NativeCommunicationsLibrary);
        assertEquals(CommunicationsInitializationContext.LIBRARY_NATIVE, library.getId());
        assertEquals(100, library.getWeight());
        assertTrue(Activator.getDefault().getBestLibrary() instanceof NativeCommunicationsLibrary);
        framework.stop();
    }
}
