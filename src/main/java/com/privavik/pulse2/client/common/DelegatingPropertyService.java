package com.privavik.pulse2.client.common;

/**
 * Reads a property from the client's properties, else from the Java system properties, else
 * gives the default. A value that does not parse gives the default.
 */
public class DelegatingPropertyService {

    private static final DelegatingPropertyService instance = new DelegatingPropertyService();

    public static DelegatingPropertyService getInstance() {
        return instance;
    }

    public String getStringProperty(String key, String defaultValue) {
        String value = PulseClientProperties.getProperty(key);
        if (value == null) {
            value = System.getProperty(key);
        }
        return value == null ? defaultValue : value;
    }

    /**
     * Only "true" and "false", in any case, parse.
     */
    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getStringProperty(key, null);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if ("true".equalsIgnoreCase(value)) { //$NON-NLS-1$
            return true;
        }
        if ("false".equalsIgnoreCase(value)) { //$NON-NLS-1$
            return false;
        }
        return defaultValue;
    }

    public Integer getIntegerProperty(String key, Integer defaultValue) {
        String value = getStringProperty(key, null);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
