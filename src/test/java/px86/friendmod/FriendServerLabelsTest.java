/*
 * Checks the labels produced by FriendModClient's private static label rules. decorateServerName
 * labels a saved row from the friends on it, and syntheticServerLabel labels a row built from one
 * friend and a count; both are called through reflection on fixture FriendResult records.
 */
package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import px86.friendmod.service.BackendClient.FriendResult;

/** The names FriendModClient gives server-list rows of friends (its private label rules). */
class FriendServerLabelsTest {
	/**
	 * A friend on a server: status, server name and address set, all world fields null.
	 */
	private static FriendResult onServer(String player, String serverName) {
		return new FriendResult(player, null, "online", serverName, "play.example", null, null, null, null, null, null, null, null);
	}

	/**
	 * A friend in a hosted world: host, world address, join code and session id set, no server
	 * name.
	 */
	private static FriendResult inWorld(String player, String host) {
		return new FriendResult(player, null, "online", null, "127.0.0.1:40000", host, "friendmod:ABC123", "ABC123", "s1", null, null, null, null);
	}

	/**
	 * Finds the method by exact parameter types, opens it with setAccessible and invokes it with a
	 * null target, so it must be static and return a String.
	 */
	private static String call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = FriendModClient.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return (String) method.invoke(null, args);
	}

	private static String decorate(String savedName, FriendResult... friends) throws Exception {
		return call("decorateServerName", new Class<?>[] {String.class, List.class}, savedName, List.of(friends));
	}

	private static String synthetic(FriendResult friend, int count) throws Exception {
		return call("syntheticServerLabel", new Class<?>[] {FriendResult.class, int.class}, friend, count);
	}

	@Test
	void savedRowsCountTheFriendsPlayingOrNameTheHostedWorld() throws Exception {
		// Friends on servers are counted whatever their server names; one in-world friend with no
		// host names that friend's world; two in Dan's world name Dan with a count; a mix falls
		// back to the playing count.
		assertEquals("Hub (2 Friends Playing)", decorate("Hub", onServer("Bob", "Lobby"), onServer("Carol", null)));
		assertEquals("Bob's World", decorate("Hub", inWorld("Bob", null)));
		assertEquals("Dan's World (2 Friends)", decorate("Hub", inWorld("Bob", "Dan"), inWorld("Carol", "Dan")));
		assertEquals("Hub (2 Friends Playing)", decorate("Hub", inWorld("Bob", "Dan"), onServer("Carol", null)));
	}

	@Test
	void friendRowsFallBackFromServerNameToPlayerName() throws Exception {
		// A blank server name " " falls back to the player's name, with the count taken from the
		// caller.
		assertEquals("Bob (3 Friends Playing)", synthetic(onServer("Bob", " "), 3));
		assertEquals("Bob's World", synthetic(inWorld("Bob", null), 1));
		assertEquals("Dan's World (2 Friends)", synthetic(inWorld("Bob", "Dan"), 2));
	}
}
