/*
 * Stores cookies in a TreeSet, so Cookie's compareTo decides both their order and which cookies
 * count as duplicates. Every access to the set locks on the set itself. addCookie replaces an
 * equal cookie, and getCookies returns a copy that first drops expired cookies, but only after
 * setExpireCookies(true).
 */
package com.privavik.pulse2.common.http.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A container that allows storing, retrieving and banishing cookies.
 */
public class CookieContainer {

    private SortedSet<Cookie> cookies = new TreeSet<Cookie>();
    /**
     * Off by default, so expired cookies stay in the set until removed explicitly.
     */
    private boolean expireCookies = false;

    public void addCookie(Cookie cookie) {
        if (cookie == null)
            return;

        synchronized (cookies) {
            // TreeSet.add keeps the existing element when an equal one is present, so without this
            // removal the newer cookie would be dropped.
            cookies.remove(cookie);
            cookies.add(cookie);
        }
    }

    public boolean removeCookie(Cookie cookie) {
        synchronized (cookies) {
            return cookies.remove(cookie);
        }
    }

    public List<Cookie> getCookies() {
        synchronized (cookies) {
            // The empty case returns a shared immutable list and skips the expiry pass.
            if (cookies.isEmpty()) {
                return Collections.<Cookie> emptyList();
            }
            if (expireCookies) {
                removeExpiredCookies();
            }
            return new ArrayList<Cookie>(cookies);
        }
    }

    /**
     * The caller must already hold the lock on cookies, as getCookies does.
     */
    private void removeExpiredCookies() {
        Iterator<Cookie> iterator = cookies.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isExpired()) {
                iterator.remove();
            }
        }
    }

    /**
     * @return True, if there are cookies in the container.
     */
    public boolean hasCookies() {
        synchronized (cookies) {
            return !cookies.isEmpty();
        }
    }

    public void setExpireCookies(boolean expireCookies) {
        this.expireCookies = expireCookies;
    }

}
