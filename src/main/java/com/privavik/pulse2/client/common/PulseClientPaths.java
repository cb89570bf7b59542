package com.privavik.pulse2.client.common;

import java.io.File;

/**
 * The folders of the Pulse client: its configuration and its logs, below the client's folder.
 * The start of the client calls {@link #initialize(File)} once.
 */
public class PulseClientPaths {

    private static PulseClientPaths instance;

    private final File configurationDirectory;
    private final File logsDirectory;

    private PulseClientPaths(File clientDirectory) {
        configurationDirectory = new File(clientDirectory, "configuration"); //$NON-NLS-1$
        logsDirectory = new File(clientDirectory, "logs"); //$NON-NLS-1$
        configurationDirectory.mkdirs();
        logsDirectory.mkdirs();
    }

    /**
     * Sets the client's folder; the configuration and logs folders are made below it.
     */
    public static synchronized void initialize(File clientDirectory) {
        instance = new PulseClientPaths(clientDirectory);
    }

    public static synchronized boolean isInitialized() {
        return instance != null;
    }

    /**
     * @throws IllegalStateException before {@link #initialize(File)}
     */
    public static synchronized PulseClientPaths getInstance() {
        if (instance == null) {
            throw new IllegalStateException("The client paths are not initialized"); //$NON-NLS-1$
        }
        return instance;
    }

    public File getConfigurationDirectory() {
        return configurationDirectory;
    }

    public File getLogsDirectory() {
        return logsDirectory;
    }
}
