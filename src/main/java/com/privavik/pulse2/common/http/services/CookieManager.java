package com.privavik.pulse2.common.http.services;

/**
 * A class that holds the CookieContainer. Cookies are shared.
 */
public class CookieManager {

    /**
     * This is null until setCookieContainer is called. All callers share one container.
     */
    private static CookieContainer cookieContainer;
    
    public static synchronized CookieContainer getCookieContainer() {
        return cookieContainer;
    }
    
    public static synchronized void setCookieContainer(CookieContainer container) {
        cookieContainer = container;
    }
    
}
