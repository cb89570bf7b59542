package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The client's own properties, kept in a properties file in the configuration directory. The file
 * is loaded on first use once the client paths are initialized, and written by {@link #persist()}.
 */
public class PulseClientProperties {

    private static final String FILE_NAME = "pulse.client.properties"; //$NON-NLS-1$

    private static Properties properties;

    /**
     * Before the paths are initialized there is no file, and an empty set is given.
     */
    private static synchronized Properties getProperties() {
        if (properties != null) {
            return properties;
        }
        if (!PulseClientPaths.isInitialized()) {
            return new Properties();
        }
        properties = new Properties();
        File file = getFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                Logger.getLogger(PulseClientProperties.class.getName()).log(Level.WARNING,
                        "Could not read " + file, e); //$NON-NLS-1$
            }
        }
        return properties;
    }

    private static File getFile() {
        return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), FILE_NAME);
    }

    /**
     * @return the value, or null when the property is not set
     */
    public static String getProperty(String key) {
        return getProperties().getProperty(key);
    }

    public static void setProperty(String key, String value) {
        getProperties().setProperty(key, value);
    }

    public static void clearProperty(String key) {
        getProperties().remove(key);
    }

    /**
     * Writes the properties to their file; failures are logged.
     */
    public static synchronized void persist() {
        if (!PulseClientPaths.isInitialized()) {
            return;
        }
        File file = getFile();
        try (OutputStream out = new FileOutputStream(file)) {
            getProperties().store(out, null);
        } catch (IOException e) {
            Logger.getLogger(PulseClientProperties.class.getName()).log(Level.WARNING,
                    "Could not write " + file, e); //$NON-NLS-1$
        }
    }
}
