package com.privavik.pulse2.common.http.services;

import java.util.Date;

/**
 * A cookie sent to the hosts in its domain: the domain itself and its subdomains. Cookies of the
 * same name and domain are equal, whatever their value, so a container keeps one of them.
 */
public class Cookie implements Comparable<Cookie> {

    private final String name;
    private final String value;
    private final String domain;
    private final Date expiry;

    /**
     * @param expiry when the cookie expires; null for one that never does
     */
    public Cookie(String name, String value, String domain, Date expiry) {
        this.name = name;
        this.value = value;
        this.domain = domain;
        this.expiry = expiry;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isExpired() {
        return expiry != null && expiry.getTime() <= System.currentTimeMillis();
    }

    /**
     * Orders by domain, then by name.
     */
    public int compareTo(Cookie other) {
        int result = domain.compareTo(other.domain);
        return result != 0 ? result : name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Cookie && compareTo((Cookie) obj) == 0;
    }

    @Override
    public int hashCode() {
        return domain.hashCode() * 31 + name.hashCode();
    }
}
