// Stand-in for the Facebook account behind the Facebook Android SDK 4.x stand-in: the one local
// test user every login signs in as, and that user's friends. The game-server stand-in seeds
// players with the friends' ids.
package com.facebook;

public final class LocalTestUser {

	public static final String ID = "100000000000001";
	public static final String FIRST_NAME = "Tess";
	public static final String LAST_NAME = "Player";
	public static final String EMAIL = "tess.player@example.com";

	public static final String[] FRIEND_IDS = { "100000000000002", "100000000000003" };
	public static final String[] FRIEND_NAMES = { "Anna", "Ben" };

	private LocalTestUser() {
	}
}
