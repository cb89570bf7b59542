package com.privavik.pulse2.common.http;

import java.util.Set;

import org.eclipse.ecf.core.security.Callback;

/**
 * Exception thrown to indicate that authentication is required when requesting
 * credentials. The
 * {@link #AuthenticationRequiredException(Set) constructor} takes a set of
 * callbacks to be invoked later. When a user session gets established, the
 * previously recorded callbacks should be executed.
 * 
 * @see #getSavedCallbacks()
 */
public class AuthenticationRequiredException extends Exception {

	/**
	 * Serialized form version; the saved callbacks are serialized with the exception.
	 */
	private static final long serialVersionUID = 2894776868749494843L;

	private final Set<Callback> savedCallbacks;

	/**
	 * Exception thrown to indicate that authentication is required when
	 * requesting credentials.
	 * 
	 * @param savedCallbacks
	 *            a set of callbacks to be executed later.
	 */
	public AuthenticationRequiredException(Set<Callback> savedCallbacks) {
		super();
		// The set is stored as given, not copied, and getSavedCallbacks returns that same
		// instance, which may be null.
		this.savedCallbacks = savedCallbacks;
	}

	/**
	 * Returns the set of callbacks to be executed when the given user is
	 * authenticated.
	 * 
	 * @return the set of callbacks to be executed when the given user is
	 *         authenticated.
	 */
	public Set<Callback> getSavedCallbacks() {
		return this.savedCallbacks;
	}

}
