package px86.friendmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletionException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_374;

import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.FriendRequestsScreen;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.BackendClient.ChatMessageResult;
import px86.friendmod.service.BackendClient.FriendResult;
import px86.friendmod.service.SocialManager;

/** The rules the social jobs rest on: unread marks and toasts, friend order, server addresses, status-line errors. */
class SocialRulesTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void gameDir() {
		FabricLoaderImpl.INSTANCE.setGameDir(dir);
	}

	@Test
	void newIncomingMessagesMarkUnreadAndToastUnlessViewedOrDoNotDisturb() throws Exception {
		SocialManager social = new SocialManager(new BackendClient());
		class_310 client = new class_310(dir, new class_320("Bob", UUID.randomUUID()));
		List<ChatMessageResult> chat = new ArrayList<>(List.of(message("1", "Alice", "old", null)));

		update(social, client, "Alice", chat);
		assertFalse(social.hasUnreadMessages("Alice"), "the first poll only notes what was there");
		assertEquals(List.of(), toasts(client));

		field(SocialManager.class, "chatStateInitialized").set(social, true);
		chat.add(message("2", "Alice", "new one", null));
		chat.add(message("3", "Bob", "mine", null));
		chat.add(message("4", "Alice", null, new BackendClient.ChatInviteResult("world", "ABC123", null, null, "Alice")));
		update(social, client, "Alice", chat);
		assertTrue(social.hasUnreadMessages("ALICE"));
		assertTrue(social.hasFriendsButtonAttention());
		assertEquals(List.of("new one", "Alice invited you"), toasts(client));
		update(social, client, "Alice", chat);
		assertEquals(2, toasts(client).size(), "no toast twice for one message");
		social.markChatRead("alice");
		assertFalse(social.hasFriendsButtonAttention());

		FriendModSocialScreen viewing = new FriendModSocialScreen(null);
		field(FriendModSocialScreen.class, "selectedFriendName").set(viewing, "alice");
		client.field_1755 = viewing;
		chat.add(message("5", "Alice", "seen", null));
		update(social, client, "Alice", chat);
		assertFalse(social.hasUnreadMessages("Alice"), "viewing the conversation reads it");
		assertEquals(2, toasts(client).size());

		client.field_1755 = null;
		while (social.currentPresenceMode() != SocialManager.PresenceMode.DO_NOT_DISTURB) {
			social.cyclePresenceMode();
		}
		chat.add(message("6", "Alice", "quiet", null));
		update(social, client, "Alice", chat);
		assertTrue(social.hasUnreadMessages("Alice"));
		assertEquals(2, toasts(client).size(), "no toast in Do Not Disturb");
	}

	@Test
	void groupMessagesFromOtherMembersMarkTheGroupUnreadAndToast() throws Exception {
		SocialManager social = new SocialManager(new BackendClient());
		class_310 client = new class_310(dir, new class_320("Bob", UUID.randomUUID()));
		field(SocialManager.class, "playerName").set(social, "Bob");
		String group = SocialManager.groupConversationKey("g1");
		List<ChatMessageResult> chat = new ArrayList<>(List.of(message("1", "Alice", "old", null)));
		update(social, client, group, chat);
		field(SocialManager.class, "chatStateInitialized").set(social, true);
		chat.add(message("2", "Bob", "mine", null));
		chat.add(message("3", "Carol", "hey all", null));
		update(social, client, group, chat);
		assertTrue(social.hasUnreadMessages(group));
		assertEquals(List.of("hey all"), toasts(client));
	}

	@Test
	void friendsSortByLatestActivityThenName() throws Exception {
		FriendModSocialScreen screen = new FriendModSocialScreen(null);
		List<FriendResult> friends = List.of(friend("dave"), friend("Carol"), friend("bob"), friend("Alice"));
		ChatMessageResult older = new ChatMessageResult("1", "Alice", null, "Me", "hi", null, null, false, "2025-01-01T10:00:00.000Z", null);
		// Carol's message was created earlier but dispatched later: dispatch time counts.
		ChatMessageResult later = new ChatMessageResult("2", "Me", null, "Carol", "yo", null, null, false, "2025-01-01T09:00:00.000Z", "2025-01-01T11:00:00.000Z");
		Constructor<?> conversation = Class.forName(FriendModSocialScreen.class.getName() + "$FriendConversation").getDeclaredConstructors()[0];
		conversation.setAccessible(true);
		List<Object> conversations = List.of(conversation.newInstance("Alice", List.of(older)), conversation.newInstance("Carol", List.of(later)),
			conversation.newInstance("bob", List.of()), conversation.newInstance("dave", List.of()));
		method(FriendModSocialScreen.class, "updateConversationSortKeys", List.class, List.class).invoke(screen, friends, conversations);
		List<?> sorted = (List<?>) method(FriendModSocialScreen.class, "sortFriendsByActivity", List.class).invoke(screen, friends);
		assertEquals(List.of("Carol", "Alice", "bob", "dave"), sorted.stream().map(f -> ((FriendResult) f).playerName()).toList());
	}

	@Test
	void serverAddressesNormalizeToHostAndPort() {
		assertEquals("play.example.com:25565", SocialManager.normalizeServerAddress(" Play.Example.COM "));
		assertEquals("mc.example.com:25570", SocialManager.normalizeServerAddress("mc.example.com:25570"));
		assertEquals("127.0.0.1:25565", SocialManager.normalizeServerAddress("tcp://127.0.0.1"));
		assertEquals("not a host", SocialManager.normalizeServerAddress("Not A Host"));
		assertEquals("", SocialManager.normalizeServerAddress("  "));
		assertEquals("", SocialManager.normalizeServerAddress(null));
	}

	@Test
	void statusLineErrors() throws Exception {
		Method social = method(FriendModSocialScreen.class, "formatError", String.class, Throwable.class);
		Method requests = method(FriendRequestsScreen.class, "formatError", String.class, Throwable.class);
		assertEquals("Failed to send message: Error 403", social.invoke(null, "send chat", backendError("HTTP 403: You can only message your friends")));
		assertEquals("Failed to remove friend: Sign in to Minecraft to use FriendMod.",
			social.invoke(null, "unfriend", new IllegalStateException("Sign in to Minecraft to use FriendMod.")));
		assertEquals("Failed to refresh friends list: Error", social.invoke(null, "refresh friends", new CompletionException(new ConnectException())));
		assertEquals("Failed to send friend request: HTTP 404: Unknown player Zed",
			requests.invoke(null, "send friend request", backendError("HTTP 404: Unknown player Zed")));
		assertEquals("Failed to reject request.", requests.invoke(null, "reject request", new CompletionException(new ConnectException())));
	}

	// ---- helpers ----

	/** One chat poll's result for a conversation, then the render-thread work it queued. */
	@SuppressWarnings("unchecked")
	private static void update(SocialManager social, class_310 client, String conversation, List<ChatMessageResult> chat) throws Exception {
		method(SocialManager.class, "handleConversationUpdate", class_310.class, String.class, List.class).invoke(social, client, conversation, List.copyOf(chat));
		Queue<Runnable> tasks = (Queue<Runnable>) field(class_310.class, "tasks").get(client);
		for (Runnable task; (task = tasks.poll()) != null; ) {
			task.run();
		}
	}

	/** The message line of each toast shown. */
	private static List<String> toasts(class_310 client) {
		List<String> lines = new ArrayList<>();
		for (class_374.Shown shown : client.method_1566().visible()) {
			class_332 frame = new class_332(new class_327());
			shown.toast().method_1986(frame, new class_327(), 0);
			lines.add(frame.ops().stream().filter(op -> op.kind().equals("text")).toList().get(1).text());
		}
		return lines;
	}

	private static ChatMessageResult message(String id, String from, String text, BackendClient.ChatInviteResult invite) {
		return new ChatMessageResult(id, from, null, null, text, null, invite, false, "2025-01-01T10:00:0" + id + ".000Z", null);
	}

	private static FriendResult friend(String name) {
		return new FriendResult(name, null, "online", null, null, null, null, null, null, null, null, null, null);
	}

	private static CompletionException backendError(String message) {
		return new CompletionException(new BackendClient.BackendException(message));
	}

	private static Method method(Class<?> type, String name, Class<?>... parameters) throws NoSuchMethodException {
		Method method = type.getDeclaredMethod(name, parameters);
		method.setAccessible(true);
		return method;
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
