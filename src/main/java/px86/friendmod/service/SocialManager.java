package px86.friendmod.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_642;

import px86.friendmod.FriendMod;
import px86.friendmod.client.FriendModSocialScreen;
import px86.friendmod.client.FriendNotificationToast;
import px86.friendmod.compat.MinecraftCompat;

/**
 * Keeps the client's social state: periodic presence and chat polling, unread tracking, and
 * locally persisted display settings. Polling runs from tick with in-flight flags and failure
 * backoff. Settings go to a properties file in the config directory.
 */
public final class SocialManager {
    private static final long PRESENCE_REFRESH_MILLIS = 15_000L;
    private static final long PRESENCE_LOCATION_REFRESH_MILLIS = 2_000L;
    private static final long PRESENCE_FAILURE_BACKOFF_MILLIS = 60_000L;
    private static final long CHAT_REFRESH_MILLIS = 3_000L;
    private static final long CHAT_FAILURE_BACKOFF_MILLIS = 15_000L;
    private static final Path SETTINGS_PATH = FabricLoader.getInstance().getConfigDir().resolve("friendmod-social.properties");
    private static final String PRESENCE_MODE_KEY = "presence_mode";
    private static final String SHOW_FRIEND_SERVERS_KEY = "show_friend_servers";
    private static final String HIDDEN_FRIEND_SERVERS_KEY = "hidden_friend_servers";
    private static final String SHOW_FEATURED_SERVERS_KEY = "show_featured_servers";
    private static final String HIDDEN_FEATURED_SERVERS_KEY = "hidden_featured_servers";
    private static final String LAST_SEEN_NEWS_ID_KEY = "last_seen_news_id";
    private static final String SHARE_FRIEND_WAYPOINTS_KEY = "share_friend_waypoints";

    private final BackendClient backendClient;
    private volatile String lastPresenceStatus = "";
    private volatile String lastPresenceServerName;
    private volatile String lastPresenceServerAddress;
    private volatile String lastPresenceWorldId;
    private volatile Integer lastPresenceBlockX;
    private volatile Integer lastPresenceBlockY;
    private volatile Integer lastPresenceBlockZ;
    private List<BackendClient.GroupResult> rememberedGroups;
    private volatile long lastPresenceAt;
    private volatile long nextPresenceAttemptAt;
    private volatile boolean presenceUpdateInFlight;
    private volatile long lastChatRefreshAt;
    private volatile long nextChatRefreshAttemptAt;
    private volatile boolean chatRefreshInFlight;
    private final Map<String, String> lastIncomingMessageIdByFriend;
    private final Set<String> unreadFriendNames;
    private volatile PresenceMode presenceMode;
    private volatile boolean showFriendServers;
    private volatile boolean showFeaturedServers;
    private volatile boolean shareFriendWaypoints;
    private volatile String lastSeenNewsId;
    private final Set<String> hiddenFriendServers;
    private final Set<String> hiddenFeaturedServers;
    private final Set<String> hiddenFriendOverlayAddresses;
    private final Map<String, BackendClient.FeaturedServerResult> featuredServersByAddress;
    private final Set<class_642> injectedFeaturedServers;
    private final Set<class_642> injectedFriendServers;
    private List<BackendClient.FeaturedServerResult> featuredServers;
    private List<BackendClient.FriendResult> rememberedFriends;
    private volatile int pendingFriendRequestCount;
    private volatile boolean chatStateInitialized;
    private volatile String playerName;

    public SocialManager(BackendClient backendClient) {
        this.backendClient = backendClient;
        this.lastIncomingMessageIdByFriend = new HashMap<>();
        this.unreadFriendNames = new HashSet<>();
        Properties settings = loadSettings();
        // Every setting is read once here; later changes update the field and save a single key.
        this.presenceMode = PresenceMode.fromStoredValue(settings.getProperty(PRESENCE_MODE_KEY));
        this.showFriendServers = loadShowFriendServers(settings);
        this.showFeaturedServers = loadShowFeaturedServers(settings);
        this.shareFriendWaypoints = loadShareFriendWaypoints(settings);
        this.lastSeenNewsId = settings.getProperty(LAST_SEEN_NEWS_ID_KEY, "");
        this.hiddenFriendServers = new HashSet<>(loadHiddenFriendServers(settings));
        this.hiddenFeaturedServers = new HashSet<>(loadHiddenFeaturedServers(settings));
        this.hiddenFriendOverlayAddresses = new HashSet<>();
        this.featuredServersByAddress = new HashMap<>();
        // The injected sets compare by reference, not equals. Only the exact instances that were
        // marked are recognised.
        this.injectedFeaturedServers = Collections.newSetFromMap(new IdentityHashMap<>());
        this.injectedFriendServers = Collections.newSetFromMap(new IdentityHashMap<>());
        this.featuredServers = List.of();
        this.rememberedFriends = List.of();
        this.rememberedGroups = List.of();
    }

    public void tick(class_310 client) {
        String playerName = resolvePlayerName(client);
        if (playerName == null) {
            return;
        }
        this.playerName = playerName;

        long now = System.currentTimeMillis();
        if (now >= this.nextPresenceAttemptAt) {
            String desiredStatus = this.presenceMode.resolveEffectiveStatus(client);
            // An "offline" status, which INVISIBLE resolves to, never reports a server or
            // coordinates, so hidden players leak no location.
            String currentServerName = "offline".equals(desiredStatus) ? null : normalizeServerValue(currentServerName(client));
            String currentServerAddress = "offline".equals(desiredStatus) ? null : normalizeServerValue(currentServerAddress(client));
            boolean shareWaypoints = this.shareFriendWaypoints && !"offline".equals(desiredStatus);
            String worldId = shareWaypoints ? currentWorldId(client) : null;
            Integer blockX = shareWaypoints && worldId != null && client.field_1724 != null ? client.field_1724.method_31477() : null;
            Integer blockY = shareWaypoints && worldId != null && client.field_1724 != null ? client.field_1724.method_31478() : null;
            Integer blockZ = shareWaypoints && worldId != null && client.field_1724 != null ? client.field_1724.method_31479() : null;
            // Coordinates count as changed when the world or any axis differs, including a
            // null/non-null switch when sharing toggles. The snapshot values above are captured
            // before the async call, so the success callback stores exactly what was sent, not
            // what the client shows by then.
            boolean locationChanged = !Objects.equals(worldId, this.lastPresenceWorldId)
                || !Objects.equals(blockX, this.lastPresenceBlockX)
                || !Objects.equals(blockY, this.lastPresenceBlockY)
                || !Objects.equals(blockZ, this.lastPresenceBlockZ);
            boolean serverChanged = !Objects.equals(currentServerName, this.lastPresenceServerName)
                || !Objects.equals(currentServerAddress, this.lastPresenceServerAddress);
            // Sharing coordinates while connected to a server resends every 2 s so friends'
            // waypoints follow the player. Otherwise an unchanged presence is resent every 15 s.
            long refreshAfter = shareWaypoints && currentServerAddress != null ? PRESENCE_LOCATION_REFRESH_MILLIS : PRESENCE_REFRESH_MILLIS;
            if (!this.presenceUpdateInFlight
                && (!desiredStatus.equals(this.lastPresenceStatus) || serverChanged || locationChanged || now - this.lastPresenceAt >= refreshAfter)) {
                // The resend interval is measured from the start of the request, not its
                // completion. A request that takes 3 s with a 15 s interval is next due 12 s after
                // it finishes.
                this.lastPresenceAt = now;
                this.presenceUpdateInFlight = true;
                this.backendClient.ensureAuthenticated(client)
                    .thenCompose(auth -> this.backendClient.updatePresence(auth, desiredStatus, currentServerName, currentServerAddress, worldId, blockX, blockY, blockZ))
                    .thenRun(() -> {
                        this.lastPresenceStatus = desiredStatus;
                        this.lastPresenceServerName = currentServerName;
                        this.lastPresenceServerAddress = currentServerAddress;
                        this.lastPresenceWorldId = worldId;
                        this.lastPresenceBlockX = blockX;
                        this.lastPresenceBlockY = blockY;
                        this.lastPresenceBlockZ = blockZ;
                        this.nextPresenceAttemptAt = 0L;
                    })
                    .whenComplete((ignored, throwable) -> {
                        if (throwable != null) {
                            this.nextPresenceAttemptAt = System.currentTimeMillis() + PRESENCE_FAILURE_BACKOFF_MILLIS;
                        }

                        this.presenceUpdateInFlight = false;
                    });
            }
        }

        // Until the first full poll succeeds, the 3 s interval is ignored and a refresh runs on
        // every tick outside backoff. The in-flight flag keeps two refreshes from overlapping.
        if (!this.chatRefreshInFlight && now >= this.nextChatRefreshAttemptAt && (now - this.lastChatRefreshAt >= CHAT_REFRESH_MILLIS || !this.chatStateInitialized)) {
            this.chatRefreshInFlight = true;
            this.lastChatRefreshAt = now;
            this.backendClient.ensureAuthenticated(client)
                .thenCompose(auth -> this.backendClient.getFriendRequests(auth).thenCompose(requests -> {
                    this.pendingFriendRequestCount = requests.size();
                    return this.backendClient.getFriends(auth).thenCompose(friends -> {
                        this.rememberFriends(friends);
                        return this.backendClient.getGroups(auth).thenCompose(groups -> {
                            this.rememberGroups(groups);
                            return this.pollIncomingMessages(client, auth, friends, groups);
                        });
                    });
                }))
                .whenComplete((ignored, throwable) -> client.execute(() -> {
                    if (throwable != null) {
                        this.nextChatRefreshAttemptAt = System.currentTimeMillis() + CHAT_FAILURE_BACKOFF_MILLIS;
                    } else {
                        this.nextChatRefreshAttemptAt = 0L;
                    }

                    this.chatRefreshInFlight = false;
                }));
        }
    }

    public CompletableFuture<BackendClient.AuthenticatedSession> ensureAuthenticated(class_310 client) {
        return this.backendClient.ensureAuthenticated(client);
    }

    public CompletableFuture<List<BackendClient.FriendResult>> getFriends(class_310 client) {
        return this.ensureAuthenticated(client).thenCompose(this.backendClient::getFriends);
    }

    public CompletableFuture<Void> unfriend(class_310 client, String friendName) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.unfriend(auth, friendName));
    }

    public CompletableFuture<BackendClient.FriendRequestResult> sendFriendRequest(class_310 client, String friendName) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.sendFriendRequest(auth, friendName));
    }

    public CompletableFuture<List<BackendClient.FriendRequestResult>> getFriendRequests(class_310 client) {
        return this.ensureAuthenticated(client).thenCompose(this.backendClient::getFriendRequests);
    }

    public CompletableFuture<BackendClient.FriendRequestResult> respondToFriendRequest(class_310 client, String requestId, boolean accept) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.respondToFriendRequest(auth, requestId, accept));
    }

    public CompletableFuture<List<BackendClient.FriendWorldResult>> getFriendWorlds(class_310 client) {
        return this.ensureAuthenticated(client).thenCompose(this.backendClient::getFriendWorlds);
    }

    public CompletableFuture<List<BackendClient.ChatMessageResult>> getChatMessages(class_310 client, String friendName) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.getChatMessages(auth, friendName));
    }

    /**
     * The conversation is cleared from the unread set only after the backend accepts the message;
     * a failed send leaves it unread. The two invite methods below follow the same rule.
     */
    public CompletableFuture<BackendClient.ChatMessageResult> sendChatMessage(class_310 client, String friendName, String message) {
        return this.ensureAuthenticated(client)
            .thenCompose(auth -> this.backendClient.sendChatMessage(auth, friendName, message))
            .thenApply(result -> {
                this.markResponded(friendName);
                return result;
            });
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendWorldInvite(class_310 client, String friendName, String sessionId) {
        return this.ensureAuthenticated(client)
            .thenCompose(auth -> this.backendClient.sendWorldInvite(auth, friendName, sessionId))
            .thenApply(result -> {
                this.markResponded(friendName);
                return result;
            });
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendServerInvite(class_310 client, String friendName, String serverName, String serverAddress) {
        return this.ensureAuthenticated(client)
            .thenCompose(auth -> this.backendClient.sendServerInvite(auth, friendName, serverName, serverAddress))
            .thenApply(result -> {
                this.markResponded(friendName);
                return result;
            });
    }

    public void markChatRead(String friendName) {
        synchronized (this.unreadFriendNames) {
            this.unreadFriendNames.remove(normalizeName(friendName));
        }
    }

    /**
     * Storing the newest incoming id keeps the next poll from announcing messages the user has
     * already seen here.
     */
    public void markConversationRead(String friendName, List<BackendClient.ChatMessageResult> messages) {
        String normalizedFriend = normalizeName(friendName);
        BackendClient.ChatMessageResult latestIncoming = latestIncomingMessage(friendName, messages);
        if (latestIncoming != null) {
            synchronized (this.lastIncomingMessageIdByFriend) {
                this.lastIncomingMessageIdByFriend.put(normalizedFriend, latestIncoming.messageId());
            }
        }

        synchronized (this.unreadFriendNames) {
            this.unreadFriendNames.remove(normalizedFriend);
        }
    }

    public void markResponded(String friendName) {
        this.markChatRead(friendName);
    }

    public boolean hasUnreadMessages(String friendName) {
        synchronized (this.unreadFriendNames) {
            return this.unreadFriendNames.contains(normalizeName(friendName));
        }
    }

    public boolean hasFriendsButtonAttention() {
        synchronized (this.unreadFriendNames) {
            return this.pendingFriendRequestCount > 0 || !this.unreadFriendNames.isEmpty();
        }
    }

    public PresenceMode currentPresenceMode() {
        return this.presenceMode;
    }

    public class_2561 presenceButtonLabel() {
        return class_2561.method_43470("Status: " + this.presenceMode.buttonLabel());
    }

    /**
     * Cycles in declaration order and wraps from DO_NOT_DISTURB back to AUTO. Clearing both
     * timestamps sends on the next tick even when the new mode resolves to the same status, and it
     * ends any failure backoff.
     */
    public String cyclePresenceMode() {
        PresenceMode[] modes = PresenceMode.values();
        PresenceMode nextMode = modes[(this.presenceMode.ordinal() + 1) % modes.length];
        this.presenceMode = nextMode;
        savePresenceMode(nextMode);
        this.nextPresenceAttemptAt = 0L;
        this.lastPresenceAt = 0L;
        return nextMode.displayLabel();
    }

    /**
     * A null or blank id never counts as seen and is never stored.
     */
    public boolean hasSeenNews(String newsId) {
        return newsId != null && !newsId.isBlank() && newsId.equals(this.lastSeenNewsId);
    }

    public void markNewsSeen(String newsId) {
        if (newsId == null || newsId.isBlank() || newsId.equals(this.lastSeenNewsId)) {
            return;
        }

        this.lastSeenNewsId = newsId;
        saveLastSeenNewsId(newsId);
    }

    public boolean showFriendServers() {
        return this.showFriendServers;
    }

    public class_2561 friendServerVisibilityButtonLabel() {
        return class_2561.method_43470("Show Friend Servers: " + (this.showFriendServers ? "On" : "Off"));
    }

    public boolean toggleShowFriendServers() {
        this.showFriendServers = !this.showFriendServers;
        saveShowFriendServers(this.showFriendServers);
        return this.showFriendServers;
    }

    /**
     * Persisted at once. Nothing is written when the address is blank or already hidden.
     */
    public void hideDisplayedServer(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return;
        }

        synchronized (this.hiddenFriendServers) {
            if (!this.hiddenFriendServers.add(normalized)) {
                return;
            }

            saveHiddenFriendServers(this.hiddenFriendServers);
        }
    }

    public void rememberFriends(List<BackendClient.FriendResult> friends) {
        this.rememberedFriends = friends == null ? List.of() : List.copyOf(friends);
    }

    public List<BackendClient.FriendResult> rememberedFriends() {
        return this.rememberedFriends;
    }

    public void rememberGroups(List<BackendClient.GroupResult> groups) {
        this.rememberedGroups = groups == null ? List.of() : List.copyOf(groups);
    }

    public List<BackendClient.GroupResult> rememberedGroups() {
        return this.rememberedGroups;
    }

    public CompletableFuture<List<BackendClient.GroupResult>> getGroups(class_310 client) {
        return this.ensureAuthenticated(client).thenCompose(this.backendClient::getGroups);
    }

    public CompletableFuture<BackendClient.GroupResult> createGroup(class_310 client, String name, List<String> memberNames) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.createGroup(auth, name, memberNames));
    }

    public CompletableFuture<BackendClient.GroupResult> addGroupMember(class_310 client, String groupId, String playerName) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.addGroupMember(auth, groupId, playerName));
    }

    public CompletableFuture<Void> leaveGroup(class_310 client, String groupId) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.leaveGroup(auth, groupId));
    }

    public CompletableFuture<List<BackendClient.ChatMessageResult>> getGroupMessages(class_310 client, String groupId) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.getGroupMessages(auth, groupId));
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendGroupMessage(class_310 client, String groupId, String message) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.sendGroupMessage(auth, groupId, message));
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendGroupWorldInvite(class_310 client, String groupId, String sessionId) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.sendGroupWorldInvite(auth, groupId, sessionId));
    }

    public CompletableFuture<BackendClient.ChatMessageResult> sendGroupServerInvite(class_310 client, String groupId, String serverName, String serverAddress) {
        return this.ensureAuthenticated(client).thenCompose(auth -> this.backendClient.sendGroupServerInvite(auth, groupId, serverName, serverAddress));
    }

    public void markInjectedFriend(class_642 server) {
        if (server == null) {
            return;
        }

        synchronized (this.injectedFriendServers) {
            this.injectedFriendServers.add(server);
        }
    }

    public boolean isInjectedFriend(class_642 server) {
        if (server == null) {
            return false;
        }

        synchronized (this.injectedFriendServers) {
            return this.injectedFriendServers.contains(server);
        }
    }

    public void clearInjectedFriends() {
        synchronized (this.injectedFriendServers) {
            this.injectedFriendServers.clear();
        }
    }

    public void hideFriendOverlay(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return;
        }

        synchronized (this.hiddenFriendOverlayAddresses) {
            this.hiddenFriendOverlayAddresses.add(normalized);
        }
    }

    public boolean isFriendOverlayHidden(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return false;
        }

        synchronized (this.hiddenFriendOverlayAddresses) {
            return this.hiddenFriendOverlayAddresses.contains(normalized);
        }
    }

    /**
     * Hidden overlays are kept in memory only and dropped once their address is no longer active.
     * The stored entries are normalized, so the caller's set must hold normalized addresses or
     * every entry is removed.
     */
    public void expireHiddenFriendOverlays(Set<String> activeFriendAddresses) {
        synchronized (this.hiddenFriendOverlayAddresses) {
            this.hiddenFriendOverlayAddresses.removeIf(address -> !activeFriendAddresses.contains(address));
        }
    }

    public boolean showFeaturedServers() {
        return this.showFeaturedServers;
    }

    public class_2561 featuredServerVisibilityButtonLabel() {
        return class_2561.method_43470("Featured: " + (this.showFeaturedServers ? "On" : "Off"));
    }

    /**
     * Turning featured servers back on also clears every individually hidden featured server, and
     * that cleared list is saved too.
     */
    public boolean toggleShowFeaturedServers() {
        this.showFeaturedServers = !this.showFeaturedServers;
        if (this.showFeaturedServers) {
            synchronized (this.hiddenFeaturedServers) {
                this.hiddenFeaturedServers.clear();
                saveHiddenFeaturedServers(this.hiddenFeaturedServers);
            }
        }
        saveShowFeaturedServers(this.showFeaturedServers);
        return this.showFeaturedServers;
    }

    public boolean shareFriendWaypoints() {
        return this.shareFriendWaypoints;
    }

    public class_2561 friendWaypointButtonLabel() {
        return class_2561.method_43470("Share Waypoint: " + (this.shareFriendWaypoints ? "On" : "Off"));
    }

    /**
     * Clearing the last sent location makes re-enabling send coordinates even if the player has
     * not moved. The zeroed timestamps force an immediate send either way.
     */
    public boolean toggleShareFriendWaypoints() {
        this.shareFriendWaypoints = !this.shareFriendWaypoints;
        saveShareFriendWaypoints(this.shareFriendWaypoints);
        this.nextPresenceAttemptAt = 0L;
        this.lastPresenceAt = 0L;
        this.lastPresenceWorldId = null;
        this.lastPresenceBlockX = null;
        this.lastPresenceBlockY = null;
        this.lastPresenceBlockZ = null;
        return this.shareFriendWaypoints;
    }

    /**
     * Rebuilds the lookup from scratch; entries with a null or blank address are dropped. When two
     * entries normalize to the same address, the later one wins in the map while both stay in the
     * list.
     */
    public void rememberFeaturedServers(List<BackendClient.FeaturedServerResult> featuredServers) {
        List<BackendClient.FeaturedServerResult> visible = new ArrayList<>();
        synchronized (this.featuredServersByAddress) {
            this.featuredServersByAddress.clear();
            if (featuredServers != null) {
                for (BackendClient.FeaturedServerResult featured : featuredServers) {
                    if (featured == null || featured.address() == null || featured.address().isBlank()) {
                        continue;
                    }

                    visible.add(featured);
                    String joinAddress = normalizeServerAddress(featured.address());
                    if (!joinAddress.isEmpty()) {
                        this.featuredServersByAddress.put(joinAddress, featured);
                    }
                }
            }

            // The list is swapped under the same lock as the map, so readers of featuredServers()
            // never see a list from a different refresh than the map.
            this.featuredServers = List.copyOf(visible);
        }
    }

    public List<BackendClient.FeaturedServerResult> featuredServers() {
        synchronized (this.featuredServersByAddress) {
            return this.featuredServers;
        }
    }

    /**
     * Returns a new list, empty when featured servers are switched off. An entry is left out if
     * either its address or its visibleAddress is hidden.
     */
    public List<BackendClient.FeaturedServerResult> visibleFeaturedServers() {
        if (!this.showFeaturedServers) {
            return List.of();
        }

        List<BackendClient.FeaturedServerResult> visible = new ArrayList<>();
        for (BackendClient.FeaturedServerResult featured : this.featuredServers()) {
            if (!this.isFeaturedServerHidden(featured.address()) && !this.isFeaturedServerHidden(featured.visibleAddress())) {
                visible.add(featured);
            }
        }
        return visible;
    }

    public boolean isFeaturedServer(String address) {
        return this.featuredServer(address) != null;
    }

    public boolean isFeaturedJoinAddress(String address) {
        return this.featuredServer(address) != null;
    }

    public boolean isInjectedFeatured(class_642 server) {
        if (server == null) {
            return false;
        }

        synchronized (this.injectedFeaturedServers) {
            return this.injectedFeaturedServers.contains(server);
        }
    }

    public void markInjectedFeatured(class_642 server) {
        if (server == null) {
            return;
        }

        synchronized (this.injectedFeaturedServers) {
            this.injectedFeaturedServers.add(server);
        }
    }

    public void clearInjectedFeatured() {
        synchronized (this.injectedFeaturedServers) {
            this.injectedFeaturedServers.clear();
        }
    }

    public BackendClient.FeaturedServerResult featuredServer(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return null;
        }

        synchronized (this.featuredServersByAddress) {
            return this.featuredServersByAddress.get(normalized);
        }
    }

    /**
     * Only objects previously passed to markInjectedFeatured are matched.
     */
    public BackendClient.FeaturedServerResult featuredServer(class_642 server) {
        if (!this.isInjectedFeatured(server)) {
            return null;
        }

        return this.featuredServer(server.field_3761);
    }

    /**
     * Hides the entry under the address given and also under the featured record's address and
     * displayAddress. It stays hidden whichever form is checked later. The file is written only if
     * some form was new.
     */
    public void hideFeaturedServer(String address) {
        // The featured lookup is done before taking the hidden-set lock. This method and
        // isFeaturedServerHidden never hold the featured-map lock and the hidden-set lock at the
        // same time.
        BackendClient.FeaturedServerResult featured = this.featuredServer(address);
        synchronized (this.hiddenFeaturedServers) {
            boolean changed = this.hiddenFeaturedServers.add(normalizeServerAddress(address));
            if (featured != null) {
                changed = this.hiddenFeaturedServers.add(normalizeServerAddress(featured.address())) || changed;
                changed = this.hiddenFeaturedServers.add(normalizeServerAddress(featured.displayAddress())) || changed;
            }
            if (changed) {
                saveHiddenFeaturedServers(this.hiddenFeaturedServers);
            }
        }
    }

    public boolean isFeaturedServerHidden(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return false;
        }

        synchronized (this.hiddenFeaturedServers) {
            if (this.hiddenFeaturedServers.contains(normalized)) {
                return true;
            }
        }

        // Not hidden directly; also checks the aliases of the matching featured record, so hiding
        // one form of its address hides the others.
        BackendClient.FeaturedServerResult featured = this.featuredServer(address);
        if (featured == null) {
            return false;
        }

        synchronized (this.hiddenFeaturedServers) {
            return this.hiddenFeaturedServers.contains(normalizeServerAddress(featured.address()))
                || this.hiddenFeaturedServers.contains(normalizeServerAddress(featured.displayAddress()));
        }
    }

    public boolean isDisplayedServerHidden(String address) {
        String normalized = normalizeServerAddress(address);
        if (normalized.isEmpty()) {
            return false;
        }

        synchronized (this.hiddenFriendServers) {
            return this.hiddenFriendServers.contains(normalized);
        }
    }

    public static String normalizeServerAddress(String value) {
        if (value == null) {
            return "";
        }

        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            return "";
        }

        try {
            URI uri = trimmed.contains("://") ? URI.create(trimmed) : URI.create("tcp://" + trimmed);
            String host = uri.getHost();
            int port = uri.getPort();
            if (host == null || host.isBlank()) {
                return trimmed.toLowerCase();
            }

            // URI.getPort returns -1 when no port is given, so any non-positive value takes 25565.
            return host.toLowerCase() + ":" + (port > 0 ? port : 25565);
        } catch (IllegalArgumentException exception) {
            return trimmed.toLowerCase();
        }
    }

    public String resolvePlayerName(class_310 client) {
        if (client == null || client.method_1548() == null) {
            return null;
        }

        String username = client.method_1548().method_1676();
        return username == null || username.isBlank() ? null : username;
    }

    private static String currentServerName(class_310 client) {
        class_642 server = currentServer(client);
        if (server == null || server.field_3752 == null || server.field_3752.isBlank()) {
            return null;
        }

        return server.field_3752;
    }

    private static String currentServerAddress(class_310 client) {
        class_642 server = currentServer(client);
        if (server == null || server.field_3761 == null || server.field_3761.isBlank()) {
            return null;
        }

        return server.field_3761;
    }

    /**
     * Any runtime failure yields null, which also keeps tick from sending coordinates.
     */
    private static String currentWorldId(class_310 client) {
        if (client == null || client.field_1687 == null) {
            return null;
        }

        try {
            return normalizeServerValue(MinecraftCompat.dimensionId(client));
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static class_642 currentServer(class_310 client) {
        if (client == null || client.field_1687 == null || client.method_1542()) {
            return null;
        }

        return client.method_1558();
    }

    private static String normalizeServerValue(String value) {
        if (value == null) {
            return null;
        }

        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Polls every friend and group conversation in parallel. If any one fetch fails, allOf fails,
     * chatStateInitialized stays false, and the whole refresh goes into backoff.
     */
    private CompletableFuture<Void> pollIncomingMessages(class_310 client, BackendClient.AuthenticatedSession auth, List<BackendClient.FriendResult> friends, List<BackendClient.GroupResult> groups) {
        List<CompletableFuture<Void>> tasks = new ArrayList<>();
        for (BackendClient.FriendResult friend : friends) {
            tasks.add(this.backendClient.getChatMessages(auth, friend.playerName())
                .thenAccept(messages -> this.handleConversationUpdate(client, friend.playerName(), messages)));
        }
        for (BackendClient.GroupResult group : groups) {
            tasks.add(this.backendClient.getGroupMessages(auth, group.groupId())
                .thenAccept(messages -> this.handleConversationUpdate(client, groupConversationKey(group.groupId()), messages)));
        }

        // With no friends and no groups, nothing is fetched, and the state counts as initialized
        // at once.
        if (tasks.isEmpty()) {
            this.chatStateInitialized = true;
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.allOf(tasks.toArray(CompletableFuture[]::new))
            .thenRun(() -> this.chatStateInitialized = true);
    }

    /**
     * The "group:" prefix keeps group keys apart from friend names in the shared id and unread
     * maps. isIncoming relies on the same prefix to switch rules.
     */
    public static String groupConversationKey(String groupId) {
        return "group:" + groupId;
    }

    /**
     * Records the newest incoming id before checking initialization. The first poll therefore only
     * sets a baseline: messages already present at startup never produce toasts or unread marks.
     */
    private void handleConversationUpdate(class_310 client, String friendName, List<BackendClient.ChatMessageResult> messages) {
        BackendClient.ChatMessageResult latestIncoming = latestIncomingMessage(friendName, messages);
        if (latestIncoming == null) {
            return;
        }

        String normalizedFriend = normalizeName(friendName);
        String previousMessageId;
        synchronized (this.lastIncomingMessageIdByFriend) {
            previousMessageId = this.lastIncomingMessageIdByFriend.put(normalizedFriend, latestIncoming.messageId());
        }

        // Before the first complete poll, a conversation is only baselined, never announced.
        if (!this.chatStateInitialized) {
            return;
        }

        // Runs on the future's completion thread. The screen check, unread set and toasts are
        // handed to client.execute below.
        List<BackendClient.ChatMessageResult> newIncomingMessages = collectNewIncomingMessages(friendName, messages, previousMessageId);
        if (newIncomingMessages.isEmpty()) {
            return;
        }

        client.execute(() -> {
            try {
                // A conversation that is open on screen is marked read instead of unread. For
                // groups this only matches if viewedFriendName returns the same "group:" key.
                if (isViewingFriendConversation(currentScreenOrNull(client), friendName)) {
                    this.markChatRead(friendName);
                    return;
                }

                synchronized (this.unreadFriendNames) {
                    this.unreadFriendNames.add(normalizedFriend);
                }

                // Do Not Disturb still records the conversation as unread. It only suppresses the
                // toasts.
                if (this.presenceMode == PresenceMode.DO_NOT_DISTURB) {
                    return;
                }

                for (BackendClient.ChatMessageResult newIncomingMessage : newIncomingMessages) {
                    showIncomingMessageToast(client, newIncomingMessage.fromPlayerName(), newIncomingMessage);
                }
            } catch (RuntimeException exception) {
                FriendMod.LOGGER.warn("Failed to show incoming chat notification", exception);
            }
        });
    }

    /**
     * Scans from the end, so the message list is expected oldest first. Returns null when the
     * conversation has no incoming message.
     */
    private BackendClient.ChatMessageResult latestIncomingMessage(String friendName, List<BackendClient.ChatMessageResult> messages) {
        for (int index = messages.size() - 1; index >= 0; index--) {
            BackendClient.ChatMessageResult message = messages.get(index);
            if (isIncoming(message, friendName)) {
                return message;
            }
        }

        return null;
    }

    /**
     * Returns the incoming messages that follow previousMessageId, in list order. With incoming
     * ids [a, b, c]: previous b gives [c], previous c gives [], and a null or blank previous id
     * gives all three. A previous id that is no longer in the list gives [], so nothing is
     * announced.
     */
    private List<BackendClient.ChatMessageResult> collectNewIncomingMessages(String friendName, List<BackendClient.ChatMessageResult> messages, String previousMessageId) {
        List<BackendClient.ChatMessageResult> incomingMessages = new ArrayList<>();
        for (BackendClient.ChatMessageResult message : messages) {
            if (isIncoming(message, friendName)) {
                incomingMessages.add(message);
            }
        }

        if (incomingMessages.isEmpty()) {
            return List.of();
        }

        if (previousMessageId == null || previousMessageId.isBlank()) {
            return incomingMessages;
        }

        for (int index = 0; index < incomingMessages.size(); index++) {
            if (previousMessageId.equals(incomingMessages.get(index).messageId())) {
                if (index + 1 >= incomingMessages.size()) {
                    return List.of();
                }

                // subList is a view of the local list, which no other code holds.
                return incomingMessages.subList(index + 1, incomingMessages.size());
            }
        }

        return List.of();
    }

    // In a group conversation every message not sent by this player is incoming.
    private boolean isIncoming(BackendClient.ChatMessageResult message, String conversation) {
        // For groups this compares against the name stored by tick, which always runs before a
        // poll is started.
        return conversation.startsWith("group:")
            ? !message.fromPlayerName().equalsIgnoreCase(this.playerName)
            : message.fromPlayerName().equalsIgnoreCase(conversation);
    }

    private static class_437 currentScreenOrNull(class_310 client) {
        try {
            return MinecraftCompat.screen(client);
        } catch (RuntimeException exception) {
            FriendMod.LOGGER.warn("Failed to resolve current screen for chat notifications", exception);
            return null;
        }
    }

    private static boolean isViewingFriendConversation(class_437 screen, String friendName) {
        if (screen instanceof FriendModSocialScreen socialScreen) {
            String viewedFriend = socialScreen.viewedFriendName();
            return viewedFriend != null && viewedFriend.equalsIgnoreCase(friendName);
        }

        return false;
    }

    private static void showIncomingMessageToast(class_310 client, String friendName, BackendClient.ChatMessageResult message) {
        String preview;
        if (message.invite() != null) {
            preview = friendName + " invited you";
        } else {
            // Newlines become spaces so a multi-line message fits a one-line preview.
            preview = message.message() == null ? "" : message.message().replace('\n', ' ').trim();
        }
        // Long previews are cut to exactly 80 characters: a 100-character message becomes its
        // first 77 characters plus "...".
        if (preview.length() > 80) {
            preview = preview.substring(0, 77) + "...";
        }

        MinecraftCompat.toastManager(client)
            .method_1999(new FriendNotificationToast(class_2561.method_43470(friendName), class_2561.method_43470(preview)));
    }

    private static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * A missing file gives empty settings; an unreadable one also gives empty settings, without
     * logging.
     */
    private static Properties loadSettings() {
        Properties properties = new Properties();
        if (!Files.exists(SETTINGS_PATH)) {
            return properties;
        }

        try (InputStream input = Files.newInputStream(SETTINGS_PATH)) {
            properties.load(input);
            return properties;
        } catch (IOException exception) {
            return new Properties();
        }
    }

    /**
     * A missing or blank value means true. Any other value is true only if it is "true" in any
     * case.
     */
    private static boolean loadShowFriendServers(Properties properties) {
        String value = properties.getProperty(SHOW_FRIEND_SERVERS_KEY);
        return value == null || value.isBlank() || Boolean.parseBoolean(value);
    }

    private static boolean loadShowFeaturedServers(Properties properties) {
        String value = properties.getProperty(SHOW_FEATURED_SERVERS_KEY);
        return value == null || value.isBlank() || Boolean.parseBoolean(value);
    }

    private static boolean loadShareFriendWaypoints(Properties properties) {
        String value = properties.getProperty(SHARE_FRIEND_WAYPOINTS_KEY);
        return value == null || value.isBlank() || Boolean.parseBoolean(value);
    }

    private static Set<String> loadHiddenFeaturedServers(Properties properties) {
        return loadAddressSet(properties.getProperty(HIDDEN_FEATURED_SERVERS_KEY, ""));
    }

    private static Set<String> loadHiddenFriendServers(Properties properties) {
        return loadAddressSet(properties.getProperty(HIDDEN_FRIEND_SERVERS_KEY, ""));
    }

    /**
     * The stored list is comma-separated and normalized on load, so hand-edited entries match the
     * lookups.
     */
    private static Set<String> loadAddressSet(String value) {
        Set<String> addresses = new HashSet<>();
        if (value == null || value.isBlank()) {
            return addresses;
        }

        for (String part : value.split(",")) {
            String normalized = normalizeServerAddress(part);
            if (!normalized.isEmpty()) {
                addresses.add(normalized);
            }
        }

        return addresses;
    }

    /**
     * Each save rereads the file and rewrites it whole with one key changed, so the other settings
     * are kept.
     */
    private static void savePresenceMode(PresenceMode mode) {
        Properties properties = loadSettings();
        properties.setProperty(PRESENCE_MODE_KEY, mode.name());
        saveSettings(properties);
    }

    private static void saveShowFriendServers(boolean showFriendServers) {
        Properties properties = loadSettings();
        properties.setProperty(SHOW_FRIEND_SERVERS_KEY, Boolean.toString(showFriendServers));
        saveSettings(properties);
    }

    private static void saveHiddenFriendServers(Set<String> hiddenFriendServers) {
        Properties properties = loadSettings();
        properties.setProperty(HIDDEN_FRIEND_SERVERS_KEY, String.join(",", hiddenFriendServers));
        saveSettings(properties);
    }

    private static void saveLastSeenNewsId(String newsId) {
        Properties properties = loadSettings();
        properties.setProperty(LAST_SEEN_NEWS_ID_KEY, newsId);
        saveSettings(properties);
    }

    private static void saveShowFeaturedServers(boolean showFeaturedServers) {
        Properties properties = loadSettings();
        properties.setProperty(SHOW_FEATURED_SERVERS_KEY, Boolean.toString(showFeaturedServers));
        saveSettings(properties);
    }

    private static void saveShareFriendWaypoints(boolean shareFriendWaypoints) {
        Properties properties = loadSettings();
        properties.setProperty(SHARE_FRIEND_WAYPOINTS_KEY, Boolean.toString(shareFriendWaypoints));
        saveSettings(properties);
    }

    private static void saveHiddenFeaturedServers(Set<String> hiddenFeaturedServers) {
        Properties properties = loadSettings();
        properties.setProperty(HIDDEN_FEATURED_SERVERS_KEY, String.join(",", hiddenFeaturedServers));
        saveSettings(properties);
    }

    /**
     * A failed write is logged and ignored; the in-memory value stays changed for this session.
     */
    private static void saveSettings(Properties properties) {
        try {
            Files.createDirectories(SETTINGS_PATH.getParent());
            try (OutputStream output = Files.newOutputStream(SETTINGS_PATH)) {
                properties.store(output, "FriendMod social settings");
            }
        } catch (IOException e) {
            FriendMod.LOGGER.warn("Failed to save FriendMod settings", e);
        }
    }

    /**
     * Declaration order is the order cyclePresenceMode steps through.
     */
    public enum PresenceMode {
        AUTO("Auto", "Auto"),
        ONLINE("Online", "Online"),
        AWAY("Away", "Away"),
        INVISIBLE("Invisible", "Invisible"),
        DO_NOT_DISTURB("DND", "Do Not Disturb");

        private final String buttonLabel;
        private final String displayLabel;

        PresenceMode(String buttonLabel, String displayLabel) {
            this.buttonLabel = buttonLabel;
            this.displayLabel = displayLabel;
        }

        public String buttonLabel() {
            return this.buttonLabel;
        }

        public String displayLabel() {
            return this.displayLabel;
        }

        /**
         * Matches constant names case-insensitively after trimming. A blank or unknown value falls
         * back to AUTO, as does a stored name after its constant is renamed.
         */
        private static PresenceMode fromStoredValue(String value) {
            if (value == null || value.isBlank()) {
                return AUTO;
            }

            try {
                return PresenceMode.valueOf(value.trim().toUpperCase());
            } catch (IllegalArgumentException exception) {
                return AUTO;
            }
        }

        /**
         * INVISIBLE reports "offline", which tick also uses to withhold server and coordinates.
         */
        private String resolveEffectiveStatus(class_310 client) {
            return switch (this) {
                case AUTO -> client != null && client.method_1569() ? "online" : "away";
                case ONLINE -> "online";
                case AWAY -> "away";
                case INVISIBLE -> "offline";
                case DO_NOT_DISTURB -> "do_not_disturb";
            };
        }
    }
}
