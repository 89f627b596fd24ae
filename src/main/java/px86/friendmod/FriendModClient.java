/*
 * Client entry point that hooks FriendMod into the client tick loop and into screen
 * initialisation. On every end of client tick it advances four services in a fixed order and
 * refreshes the labels of the buttons it last added. After any screen initialises, it re-routes
 * button subclasses held in that screen's fields, adds its own buttons to class_500, class_442 and
 * class_433 screens, fetches news for class_442, and starts a refresh of friend and featured
 * entries for class_500. The two server lookups run asynchronously, and their results are merged
 * into the server list on the client thread only if the same screen is still showing.
 */
package px86.friendmod;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_641;
import net.minecraft.class_642;

import px86.friendmod.client.FriendModHomeScreen;
import px86.friendmod.client.FriendModNewsScreen;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.JoinCodeScreen;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.mixin.MultiplayerScreenAccessor;
import px86.friendmod.mixin.ScreenAccessor;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModClient implements ClientModInitializer {
	/**
	 * The last buttons this class created, kept so the tick handler can relabel them. Each is
	 * replaced whenever its screen initialises again.
	 */
	private static class_4185 titleFriendsButton;
	private static class_4185 multiplayerFriendsButton;
	private static class_4185 multiplayerFeaturedButton;

	@Override
	public void onInitializeClient() {
		// Services tick before the labels are rebuilt, so the attention marker and the
		// featured-visibility text reflect state from this same tick.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			FriendModServices.socialManager().tick(client);
			FriendModServices.worldSessionController().tick(client);
			FriendModServices.geyserLanController().tick(client);
			FriendModServices.friendLocatorController().tick(client);
			updateFriendsButtons();
		});

		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			hookVanillaFriendsButton(screen);
			if (screen instanceof class_500 multiplayerScreen) {
				addMultiplayerButtons(screen);
				refreshFriendWorlds(client, multiplayerScreen);
			}
			if (screen instanceof class_442) {
				addTitleMenuButton(screen);
				maybeShowNews(client, screen);
			}
			if (screen instanceof class_433) {
				addPauseMenuButton(screen);
			}
		});
	}

	private static void addMultiplayerButtons(class_437 screen) {
		// The three buttons sit in one row at y 8 with 4-pixel gaps: 8+84=92 to 96, 96+80=176 to
		// 180, and 180+92 ends at 272.
		class_4185 friendsButton = class_4185.method_46430(friendsButtonLabel(), button -> MinecraftCompat.setScreen(class_310.method_1551(), new FriendModSocialScreen(screen)))
			.method_46434(8, 8, 84, 20)
			.method_46431();
		class_339 joinCodeButton = class_4185.method_46430(class_2561.method_43470("Join Code"), button -> MinecraftCompat.setScreen(class_310.method_1551(), new JoinCodeScreen(screen)))
			.method_46434(96, 8, 80, 20)
			.method_46431();
		// The toggle flips the setting and relabels the button at once. It then starts a new fetch
		// so the list follows the new setting without reopening the screen.
		class_4185 featuredButton = class_4185.method_46430(FriendModServices.socialManager().featuredServerVisibilityButtonLabel(), button -> {
			FriendModServices.socialManager().toggleShowFeaturedServers();
			button.method_25355(FriendModServices.socialManager().featuredServerVisibilityButtonLabel());
			if (screen instanceof class_500 multiplayerScreen) {
				refreshFriendWorlds(class_310.method_1551(), multiplayerScreen);
			}
		})
			.method_46434(180, 8, 92, 20)
			.method_46431();
		// Stored so updateFriendsButtons can keep their labels current while the screen stays
		// open.
		multiplayerFriendsButton = friendsButton;
		multiplayerFeaturedButton = featuredButton;
		addScreenWidget(screen, friendsButton);
		addScreenWidget(screen, joinCodeButton);
		addScreenWidget(screen, featuredButton);
	}

	private static void maybeShowNews(class_310 client, class_437 titleScreen) {
		SocialManager socialManager = FriendModServices.socialManager();
		String modVersion = FriendMod.modVersion();
		// The request completes off the client thread, so the selection and screen change are
		// posted back through client.execute. The first post whose version equals the running mod
		// version exactly is chosen; later matches are ignored.
		FriendModServices.backendClient().getNews().thenAccept(posts -> client.execute(() -> {
			BackendClient.NewsResult news = posts.stream()
				.filter(post -> modVersion.equals(post.version()))
				.findFirst()
				.orElse(null);
			if (news == null || socialManager.hasSeenNews(news.id())) {
				return;
			}
			// Another screen may have opened while the request was pending; news only replaces a
			// class_442 screen.
			if (!(MinecraftCompat.screen(client) instanceof class_442)) {
				return;
			}
			MinecraftCompat.setScreen(client, new FriendModNewsScreen(titleScreen, news));
		})).exceptionally(throwable -> {
			FriendMod.LOGGER.warn("Failed to load FriendMod news", throwable);
			return null;
		});
	}

	public static void refreshServerOverlays(class_310 client, class_500 screen) {
		refreshFriendWorlds(client, screen);
	}

	/**
	 * Rebuilds from the remembered featured and friend lists without any network call, unlike
	 * refreshServerOverlays.
	 */
	public static void rebuildServerOverlays(class_310 client, class_500 screen) {
		SocialManager socialManager = FriendModServices.socialManager();
		applyServerOverlays(client, screen, socialManager.featuredServers(), socialManager.rememberedFriends());
	}

	private static void refreshFriendWorlds(class_310 client, class_500 screen) {
		SocialManager socialManager = FriendModServices.socialManager();
		// A disabled source becomes an already-completed empty list, so thenCombine always has two
		// futures and the merge still runs.
		CompletableFuture<List<BackendClient.FeaturedServerResult>> featuredFuture = socialManager.showFeaturedServers()
			? FriendModServices.backendClient().getFeaturedServers()
			: CompletableFuture.completedFuture(List.of());
		CompletableFuture<List<BackendClient.FriendResult>> friendsFuture = socialManager.showFriendServers()
			? socialManager.getFriends(client)
			: CompletableFuture.completedFuture(List.of());

		// The merge waits for both lookups. If either fails, the combiner is skipped and the
		// exceptionally handler logs the error instead.
		featuredFuture.thenCombine(friendsFuture, (featured, friends) -> {
			client.execute(() -> {
				try {
					// Results are dropped if a different screen object is showing, because they
					// belong to the screen that requested them.
					if (MinecraftCompat.screen(client) != screen) {
						return;
					}

					applyServerOverlays(client, screen, featured, friends);
				} catch (RuntimeException exception) {
					FriendMod.LOGGER.warn("Failed to apply featured or friend servers", exception);
				}
			});
			return null;
		}).exceptionally(throwable -> {
			FriendMod.LOGGER.warn("Failed to load featured or friend servers", throwable);
			return null;
		});
	}

	/**
	 * Builds a fresh list instead of editing the saved one, then installs it on the widget. The
	 * saved entries in screen.method_2529() are only read, and decorated entries are copies.
	 */
	private static void applyServerOverlays(class_310 client, class_500 screen, List<BackendClient.FeaturedServerResult> featuredServers, List<BackendClient.FriendResult> friends) {
		SocialManager socialManager = FriendModServices.socialManager();
		socialManager.rememberFeaturedServers(featuredServers);
		socialManager.rememberFriends(friends);
		// Injected markers are cleared first, because only overlays created in this pass should
		// carry them.
		socialManager.clearInjectedFriends();

		class_641 combined = new class_641(client);
		// Friends are grouped by normalized server address in first-seen order. Two friends whose
		// addresses normalize to the same key share one group of size 2, and friends without a
		// server address are left out.
		Map<String, List<BackendClient.FriendResult>> friendsByAddress = new LinkedHashMap<>();
		for (BackendClient.FriendResult friend : friends) {
			String address = preferredJoinAddress(friend);
			if (address == null || address.isBlank()) {
				continue;
			}

			friendsByAddress.computeIfAbsent(SocialManager.normalizeServerAddress(address), ignored -> new ArrayList<>()).add(friend);
		}

		class_641 existing = screen.method_2529();
		Set<String> renderedAddresses = new HashSet<>();
		for (int index = 0; index < existing.method_2984(); index++) {
			class_642 existingServer = existing.method_2982(index);
			String normalizedAddress = SocialManager.normalizeServerAddress(existingServer.field_3761);
			// While featured servers are shown, a saved entry at a featured join address is not
			// copied. Its address is still marked rendered, which stops a friend overlay being
			// added for it.
			if (socialManager.showFeaturedServers() && socialManager.isFeaturedJoinAddress(existingServer.field_3761)) {
				renderedAddresses.add(normalizedAddress);
				continue;
			}
			// Only the first saved entry for a normalized address is kept; later duplicates are
			// skipped.
			if (renderedAddresses.contains(normalizedAddress)) {
				continue;
			}

			List<BackendClient.FriendResult> matchingFriends = friendsByAddress.get(normalizedAddress);
			if (matchingFriends == null || matchingFriends.isEmpty()) {
				combined.method_2988(existingServer, false);
				renderedAddresses.add(normalizedAddress);
				continue;
			}

			// The entry is copied so the decorated name never changes the saved server's name.
			class_642 decorated = copyServer(existingServer);
			decorated.field_3752 = decorateServerName(existingServer.field_3752, matchingFriends);
			combined.method_2988(decorated, false);
			renderedAddresses.add(normalizedAddress);
		}

		// Receives every address friends are on now, so the social manager can expire hidden
		// overlays against the current set.
		socialManager.expireHiddenFriendOverlays(friendsByAddress.keySet());

		// Friend addresses not already covered by a saved entry and not hidden become synthetic
		// entries. These are added after all saved entries, in group order.
		for (Map.Entry<String, List<BackendClient.FriendResult>> entry : friendsByAddress.entrySet()) {
			if (renderedAddresses.contains(entry.getKey()) || socialManager.isFriendOverlayHidden(entry.getKey())) {
				continue;
			}

			List<BackendClient.FriendResult> matchingFriends = entry.getValue();
			BackendClient.FriendResult firstFriend = matchingFriends.get(0);
			// Joins use the first friend's raw address, not the normalized key.
			String address = preferredJoinAddress(firstFriend);
			if (address == null || address.isBlank()) {
				continue;
			}

			String label = syntheticServerLabel(firstFriend, matchingFriends.size());
			class_642 overlay = new class_642(label, address, class_642.class_8678.field_45611);
			socialManager.markInjectedFriend(overlay);
			combined.method_2988(overlay, false);
		}

		((MultiplayerScreenAccessor) screen).friendmod$getServerListWidget().method_20125(combined);
	}

	/**
	 * When every matching friend is in a world, the base name is replaced by a host label.
	 * Otherwise a count is appended: one friend gives "Name (1 Friend Playing)", three give "Name
	 * (3 Friends Playing)".
	 */
	private static String decorateServerName(String baseName, List<BackendClient.FriendResult> matchingFriends) {
		if (isFriendWorld(matchingFriends)) {
			return decorateWorldName(baseName, matchingFriends);
		}

		int friendCount = matchingFriends.size();
		return baseName + " (" + friendCount + " " + (friendCount == 1 ? "Friend" : "Friends") + " Playing)";
	}

	/**
	 * Only the first friend's fields choose the format; the count comes from the whole group. For
	 * example, host "H" with a group of 2 gives "H's World (2 Friends)". A server label falls back
	 * from server name to world host to player name.
	 */
	private static String syntheticServerLabel(BackendClient.FriendResult friend, int friendCount) {
		if (friend.currentWorldAddress() != null && !friend.currentWorldAddress().isBlank()) {
			String hostName = friend.currentWorldHost();
			if (hostName == null || hostName.isBlank()) {
				hostName = friend.playerName();
			}
			if (friendCount <= 1) {
				return hostName + "'s World";
			}
			return hostName + "'s World (" + friendCount + " Friends)";
		}

		String baseName = friend.currentServerName();
		if (baseName == null || baseName.isBlank()) {
			baseName = friend.currentWorldHost();
		}
		if (baseName == null || baseName.isBlank()) {
			baseName = friend.playerName();
		}
		return baseName + " (" + friendCount + " " + (friendCount == 1 ? "Friend" : "Friends") + " Playing)";
	}

	/**
	 * An empty list is never a friend world. A single friend without a world address makes the
	 * whole group a server.
	 */
	private static boolean isFriendWorld(List<BackendClient.FriendResult> matchingFriends) {
		return !matchingFriends.isEmpty()
			&& matchingFriends.stream().allMatch(friend -> friend.currentWorldAddress() != null && !friend.currentWorldAddress().isBlank());
	}

	private static String decorateWorldName(String baseName, List<BackendClient.FriendResult> matchingFriends) {
		BackendClient.FriendResult firstFriend = matchingFriends.get(0);
		String hostName = firstFriend.currentWorldHost();
		if (hostName == null || hostName.isBlank()) {
			hostName = firstFriend.playerName();
		}
		if (matchingFriends.size() <= 1) {
			return hostName + "'s World";
		}
		return hostName + "'s World (" + matchingFriends.size() + " Friends)";
	}

	/**
	 * Only the server address counts as a join address. A null or blank value returns null, so
	 * that friend is skipped during grouping.
	 */
	private static String preferredJoinAddress(BackendClient.FriendResult friend) {
		if (friend.currentServerAddress() != null && !friend.currentServerAddress().isBlank()) {
			return friend.currentServerAddress();
		}

		return null;
	}

	/**
	 * Placed at x 12, y 12, 110 wide; it opens the home screen, with the current screen passed in
	 * as parent.
	 */
	private static void addPauseMenuButton(class_437 screen) {
		class_339 friendModButton = class_4185.method_46430(class_2561.method_43470("FriendMod"), button -> MinecraftCompat.setScreen(class_310.method_1551(), new FriendModHomeScreen(screen)))
			.method_46434(12, 12, 110, 20)
			.method_46431();
		addScreenWidget(screen, friendModButton);
	}

	private static void addTitleMenuButton(class_437 screen) {
		class_4185 friendsButton = class_4185.method_46430(friendsButtonLabel(), button -> MinecraftCompat.setScreen(class_310.method_1551(), new FriendModSocialScreen(screen)))
			.method_46434(12, 12, 100, 20)
			.method_46431();
		titleFriendsButton = friendsButton;
		addScreenWidget(screen, friendsButton);
	}

	/**
	 * Runs every tick and rebuilds the label even when nothing changed. A null check skips buttons
	 * not created yet.
	 */
	private static void updateFriendsButtons() {
		class_2561 label = friendsButtonLabel();
		if (titleFriendsButton != null) {
			titleFriendsButton.method_25355(label);
		}
		if (multiplayerFriendsButton != null) {
			multiplayerFriendsButton.method_25355(label);
		}
		if (multiplayerFeaturedButton != null) {
			multiplayerFeaturedButton.method_25355(FriendModServices.socialManager().featuredServerVisibilityButtonLabel());
		}
	}

	/**
	 * The new entry starts with only the source's name and address. The remaining state is then
	 * copied from the source through method_44292 and method_2996.
	 */
	private static class_642 copyServer(class_642 source) {
		class_642 copy = new class_642(source.field_3752, source.field_3761, class_642.class_8678.field_45611);
		copy.method_44292(source);
		copy.method_2996(source);
		return copy;
	}

	private static class_2561 friendsButtonLabel() {
		// A "* " prefix appears while the social manager reports the friends button needs
		// attention.
		return class_2561.method_43470(FriendModServices.socialManager().hasFriendsButtonAttention() ? "* Friends" : "Friends");
	}

	private static void addScreenWidget(class_437 screen, class_339 widget) {
		((ScreenAccessor) screen).friendmod$addDrawableChild(widget);
	}

	/**
	 * Inspects only fields declared directly on the screen's runtime class, not inherited ones.
	 * Fields typed exactly as class_4185 are skipped, so only subclass-typed buttons are
	 * re-routed. This runs for every screen that initialises.
	 */
	private static void hookVanillaFriendsButton(class_437 screen) {
		for (Field field : screen.getClass().getDeclaredFields()) {
			if (!class_4185.class.isAssignableFrom(field.getType()) || field.getType() == class_4185.class) {
				continue;
			}

			// Fields that cannot be read are skipped rather than aborting the scan.
			field.setAccessible(true);
			Object value;
			try {
				value = field.get(screen);
			} catch (ReflectiveOperationException exception) {
				continue;
			}

			if (!(value instanceof class_4185 button)) {
				continue;
			}

			// Sets field_22763 before replacing the handler. On class_433 the button opens the
			// home screen; on any other screen it opens the social screen.
			button.field_22763 = true;
			replaceButtonPress(button, unused -> MinecraftCompat.setScreen(
				class_310.method_1551(),
				screen instanceof class_433 ? new FriendModHomeScreen(screen) : new FriendModSocialScreen(screen)
			));
		}
	}

	private static void replaceButtonPress(class_4185 button, class_4185.class_4241 onPress) {
		// Walks from class_4185 up to Object and overwrites the first class_4241-typed field that
		// accepts the new handler, then returns. If no field can be set, the button keeps its old
		// handler.
		for (Class<?> type = class_4185.class; type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (field.getType() != class_4185.class_4241.class) {
					continue;
				}

				field.setAccessible(true);
				try {
					field.set(button, onPress);
					return;
				} catch (ReflectiveOperationException ignored) {
					// Try the next matching field.
				}
			}
		}
	}
}
