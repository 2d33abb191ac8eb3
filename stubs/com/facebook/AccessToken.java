// Stand-in for the Facebook Android SDK 4.x's AccessToken: the signed-in user's token, kept in
// memory (null until a login, cleared by LoginManager.logOut).
package com.facebook;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

	private static AccessToken currentAccessToken;

	private final String userId;
	private final Set<String> permissions;
	private final Date expires;

	public AccessToken(String userId, Collection<String> permissions, Date expires) {
		this.userId = userId;
		this.permissions = new HashSet<String>(permissions);
		this.expires = expires;
	}

	public static synchronized AccessToken getCurrentAccessToken() {
		return currentAccessToken;
	}

	public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
		currentAccessToken = accessToken;
	}

	public String getUserId() {
		return userId;
	}

	public Set<String> getPermissions() {
		return permissions;
	}

	public boolean isExpired() {
		return new Date().after(expires);
	}
}
