/*
 * Wraps a URLConnection so that the input it yields passes through a ThrottlingInputStream, while
 * request setup, headers, timeouts and the other calls go straight to the wrapped connection.
 * HTTP-only calls go through http(), which gives the delegate when it is an HttpURLConnection and
 * null otherwise. With null, the response code, response message and request method fall back to
 * this object's own HttpURLConnection behaviour, and the other HTTP-only calls do nothing or give
 * false or null.
 */
package com.privavik.pulse2.common.http.throttle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.Permission;
import java.util.List;
import java.util.Map;

/**
 * A connection that hands every call to the one it wraps and throttles what is read from it. It
 * is an HttpURLConnection, so callers keep reading response codes and setting the method through
 * that type; a wrapped connection of another protocol answers those as HttpURLConnection does.
 */
public class ThrottlingURLConnection extends HttpURLConnection {

    /**
     * The connection that every call goes to. This object never opens a connection of its own.
     */
    private final URLConnection delegate;

    public ThrottlingURLConnection(URLConnection delegate) {
        // HttpURLConnection needs a URL to be constructed, but getURL is overridden below, so
        // callers see the delegate's value, not this one.
        super(delegate.getURL());
        this.delegate = delegate;
    }

    /**
     * Checked on each call rather than stored. A null result marks a delegate without HTTP
     * features, and each method below has a branch for that case.
     */
    private HttpURLConnection http() {
        return delegate instanceof HttpURLConnection ? (HttpURLConnection) delegate : null;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Each call wraps a new throttling stream around the delegate's stream. The error stream
        // and the output stream are passed on unwrapped, so only normal response reads are
        // throttled.
        return new ThrottlingInputStream(delegate.getInputStream());
    }

    @Override
    public void connect() throws IOException {
        delegate.connect();
        // Sets the inherited flag so that code checking connected on this object sees it as open.
        // For example, HttpURLConnection's setRequestMethod, used for non-HTTP delegates, refuses
        // a change once connected.
        connected = true;
    }

    @Override
    public void disconnect() {
        // Only an HTTP delegate can be disconnected. For any other delegate this does nothing.
        if (http() != null) {
            http().disconnect();
        }
    }

    @Override
    public boolean usingProxy() {
        return http() != null && http().usingProxy();
    }

    @Override
    public int getResponseCode() throws IOException {
        // For a non-HTTP delegate, HttpURLConnection's own code reads the status line through the
        // overridden getInputStream and getHeaderField, and gives -1 when no HTTP code can be
        // found there.
        return http() != null ? http().getResponseCode() : super.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return http() != null ? http().getResponseMessage() : super.getResponseMessage();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        if (http() != null) {
            http().setRequestMethod(method);
        } else {
            // Keeps the method on this object, after HttpURLConnection checks that the name is a
            // known method and that the connection is not yet made.
            super.setRequestMethod(method);
        }
    }

    @Override
    public String getRequestMethod() {
        return http() != null ? http().getRequestMethod() : super.getRequestMethod();
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        // Dropped for a non-HTTP delegate. The getter then gives false rather than the class
        // default.
        if (http() != null) {
            http().setInstanceFollowRedirects(followRedirects);
        }
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return http() != null && http().getInstanceFollowRedirects();
    }

    @Override
    public InputStream getErrorStream() {
        // Null when the delegate is not HTTP. Unlike getInputStream, this stream is not wrapped.
        return http() != null ? http().getErrorStream() : null;
    }

    @Override
    public void setChunkedStreamingMode(int chunklen) {
        // Streaming modes are only passed to an HTTP delegate. Other delegates never see them.
        if (http() != null) {
            http().setChunkedStreamingMode(chunklen);
        }
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        if (http() != null) {
            http().setFixedLengthStreamingMode(contentLength);
        }
    }

    @Override
    public URL getURL() {
        // Reads the delegate's URL rather than the one given to the superclass constructor.
        return delegate.getURL();
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // Writes go directly to the delegate, with no throttling.
        return delegate.getOutputStream();
    }

    @Override
    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    @Override
    public String getHeaderField(int n) {
        return delegate.getHeaderField(n);
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return delegate.getHeaderFieldKey(n);
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return delegate.getHeaderFields();
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return delegate.getHeaderFieldDate(name, defaultValue);
    }

    @Override
    public int getContentLength() {
        return delegate.getContentLength();
    }

    @Override
    public long getContentLengthLong() {
        return delegate.getContentLengthLong();
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public String getContentEncoding() {
        return delegate.getContentEncoding();
    }

    @Override
    public long getLastModified() {
        return delegate.getLastModified();
    }

    @Override
    public long getDate() {
        return delegate.getDate();
    }

    @Override
    public long getExpiration() {
        return delegate.getExpiration();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        delegate.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        delegate.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return delegate.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return delegate.getRequestProperties();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        delegate.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return delegate.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        delegate.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return delegate.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doinput) {
        delegate.setDoInput(doinput);
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public void setDoOutput(boolean dooutput) {
        delegate.setDoOutput(dooutput);
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public void setUseCaches(boolean usecaches) {
        delegate.setUseCaches(usecaches);
    }

    @Override
    public boolean getUseCaches() {
        return delegate.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifmodifiedsince) {
        delegate.setIfModifiedSince(ifmodifiedsince);
    }

    @Override
    public long getIfModifiedSince() {
        return delegate.getIfModifiedSince();
    }

    @Override
    public void setAllowUserInteraction(boolean allowuserinteraction) {
        delegate.setAllowUserInteraction(allowuserinteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return delegate.getAllowUserInteraction();
    }

    @Override
    public Permission getPermission() throws IOException {
        return delegate.getPermission();
    }

    @Override
    public String toString() {
        // Shows the delegate's own string after this class's simple name.
        return getClass().getSimpleName() + ":" + delegate; //$NON-NLS-1$
    }
}
