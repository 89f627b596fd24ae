package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.FriendRequestsScreen;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.BackendClient.ChatMessageResult;
import px86.friendmod.service.BackendClient.FriendResult;
import px86.friendmod.service.SocialManager;

/** The rules the social jobs rest on: friend order, server addresses, status-line errors. */
class SocialRulesTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void gameDir() {
		// Paths the mod resolves through the Fabric game directory land in a temp directory during
		// this test.
		FabricLoaderImpl.INSTANCE.setGameDir(dir);
	}

	@Test
	void friendsSortByLatestActivityThenName() throws Exception {
		// A null parent is enough for the sorting and error methods used here.
		FriendModSocialScreen screen = new FriendModSocialScreen(null);
		List<FriendResult> friends = List.of(friend("dave"), friend("Carol"), friend("bob"), friend("Alice"));
		ChatMessageResult older = new ChatMessageResult("1", "Alice", null, "Me", "hi", null, null, false, "2025-01-01T10:00:00.000Z", null);
		// Carol's message was created earlier but dispatched later: dispatch time counts.
		ChatMessageResult later = new ChatMessageResult("2", "Me", null, "Carol", "yo", null, null, false, "2025-01-01T09:00:00.000Z", "2025-01-01T11:00:00.000Z");
		// The conversation type is private and nested, so it is reached by reflection; index 0
		// assumes it has one constructor.
		Constructor<?> conversation = Class.forName(FriendModSocialScreen.class.getName() + "$FriendConversation").getDeclaredConstructors()[0];
		conversation.setAccessible(true);
		List<Object> conversations = List.of(conversation.newInstance("Alice", List.of(older)), conversation.newInstance("Carol", List.of(later)),
			conversation.newInstance("bob", List.of()), conversation.newInstance("dave", List.of()));
		// Sort keys have to be computed before sorting; without them there is no activity to sort
		// by.
		method(FriendModSocialScreen.class, "updateConversationSortKeys", List.class, List.class).invoke(screen, friends, conversations);
		List<?> sorted = (List<?>) method(FriendModSocialScreen.class, "sortFriendsByActivity", List.class).invoke(screen, friends);
		// Carol's later dispatch puts her ahead of Alice; bob and dave have no messages and follow
		// by name.
		assertEquals(List.of("Carol", "Alice", "bob", "dave"), sorted.stream().map(f -> ((FriendResult) f).playerName()).toList());
	}

	@Test
	void serverAddressesNormalizeToHostAndPort() {
		// The address is trimmed and lower-cased, and the default port 25565 is added.
		assertEquals("play.example.com:25565", SocialManager.normalizeServerAddress(" Play.Example.COM "));
		assertEquals("mc.example.com:25570", SocialManager.normalizeServerAddress("mc.example.com:25570"));
		// The scheme prefix is dropped.
		assertEquals("127.0.0.1:25565", SocialManager.normalizeServerAddress("tcp://127.0.0.1"));
		// Something that is not a host is only lower-cased and gets no port.
		assertEquals("not a host", SocialManager.normalizeServerAddress("Not A Host"));
		// Blank and null input both give an empty string.
		assertEquals("", SocialManager.normalizeServerAddress("  "));
		assertEquals("", SocialManager.normalizeServerAddress(null));
	}

	@Test
	void statusLineErrors() throws Exception {
		Method social = method(FriendModSocialScreen.class, "formatError", String.class, Throwable.class);
		Method requests = method(FriendRequestsScreen.class, "formatError", String.class, Throwable.class);
		// The social screen cuts a backend error down to "Error" plus the status code and drops
		// the backend's wording.
		assertEquals("Failed to send message: Error 403", social.invoke(null, "send chat", backendError("HTTP 403: You can only message your friends")));
		assertEquals("Failed to remove friend: Sign in to Minecraft to use FriendMod.",
			social.invoke(null, "unfriend", new IllegalStateException("Sign in to Minecraft to use FriendMod.")));
		// With no status code the detail is just "Error".
		assertEquals("Failed to refresh friends list: Error", social.invoke(null, "refresh friends", new CompletionException(new ConnectException())));
		// The requests screen keeps the backend text in full.
		assertEquals("Failed to send friend request: HTTP 404: Unknown player Zed",
			requests.invoke(null, "send friend request", backendError("HTTP 404: Unknown player Zed")));
		// A connection failure there gives a sentence with no detail.
		assertEquals("Failed to reject request.", requests.invoke(null, "reject request", new CompletionException(new ConnectException())));
	}

	// ---- helpers ----

	private static FriendResult friend(String name) {
		return new FriendResult(name, null, "online", null, null, null, null, null, null, null, null, null, null);
	}

	private static CompletionException backendError(String message) {
		return new CompletionException(new BackendClient.BackendException(message));
	}

	/**
	 * The methods under test are private, so access is forced open.
	 */
	private static Method method(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
		Method method = type.getDeclaredMethod(name, parameters);
		method.setAccessible(true);
		return method;
	}
}
