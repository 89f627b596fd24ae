/*
 * Each tick, places a waypoint for every remembered friend whose world id matches the local one,
 * using the friend's profile UUID as the waypoint id and the connection manager as the target.
 * Coordinates come from a loaded player matched by UUID or name, otherwise from the friend's
 * stored position. injectedWaypointIds is the state shared by tick, clear and
 * vanillaLocatorActive: it tells tick which waypoints to update and which to remove. When the
 * client lacks its player, world or connection, when method_1542 returns true, or when the manager
 * tracks ids not added here, every injected waypoint is removed instead.
 */
package px86.friendmod.service;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.MinecraftCompat;

public final class FriendLocatorController {
    /**
     * Ids added to the manager on the previous tick; replaced wholesale at the end of each
     * successful tick.
     */
    private final Set<UUID> injectedWaypointIds = new HashSet<>();

    public void tick(net.minecraft.class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null || client.method_1542()) {
            clear(client);
            return;
        }
        net.minecraft.class_634 connection = client.method_1562();
        if (connection == null) {
            clear(client);
            return;
        }

        net.minecraft.class_11264 manager = connection.method_70936();
        // Any tracked id not injected here makes the controller withdraw its own waypoints for
        // this tick.
        if (vanillaLocatorActive(client, manager)) {
            clear(client);
            return;
        }

        // Ids placed this tick; anything injected before but absent here is removed below.
        Set<UUID> keep = new HashSet<>();
        String localWorld = currentWorldId(client);
        for (BackendClient.FriendResult friend : FriendModServices.socialManager().rememberedFriends()) {
            if (!sameWorldLocation(friend, localWorld)) {
                continue;
            }
            UUID waypointId = profileUuid(friend.playerProfileId());
            if (waypointId == null) {
                continue;
            }
            // A loaded player's live block position takes priority over the backend's stored
            // coordinates.
            net.minecraft.class_1657 nearby = findLoadedPlayer(client, waypointId, friend.playerName());
            int x;
            int y;
            int z;
            if (nearby != null) {
                x = nearby.method_31477();
                y = nearby.method_31478();
                z = nearby.method_31479();
            } else {
                // Flooring before the cast rounds negatives down: posX -3.2 gives -4, where a
                // plain cast would give -3.
                x = (int) Math.floor(friend.posX());
                y = (int) Math.floor(friend.posY());
                z = (int) Math.floor(friend.posZ());
            }

            net.minecraft.class_11208.class_11209 icon = new net.minecraft.class_11208.class_11209();
            icon.field_60166 = net.minecraft.class_11299.field_60168;
            icon.field_59791 = Optional.of(colorForName(friend.playerName()));

            net.minecraft.class_11200 waypoint = net.minecraft.class_11200.method_70771(
                    waypointId,
                    icon,
                    new net.minecraft.class_2338(x, y, z)
            );
            // Ids already injected go to method_70956, new ones to method_70955.
            if (injectedWaypointIds.contains(waypointId)) {
                manager.method_70956(waypoint);
            } else {
                manager.method_70955(waypoint);
            }
            keep.add(waypointId);
        }

        // Stale ids, such as a friend who moved to another world, are removed from the manager.
        for (UUID previous : new HashSet<>(injectedWaypointIds)) {
            if (!keep.contains(previous)) {
                manager.method_70957(net.minecraft.class_11200.method_70768(previous));
            }
        }
        injectedWaypointIds.clear();
        injectedWaypointIds.addAll(keep);
    }

    public void clear(net.minecraft.class_310 client) {
        // With nothing injected, the client is not touched at all.
        if (injectedWaypointIds.isEmpty()) {
            return;
        }
        // Errors are only logged; the set is still emptied, so the next tick passes every friend
        // to method_70955 again.
        try {
            net.minecraft.class_634 connection = client == null ? null : client.method_1562();
            if (connection != null) {
                net.minecraft.class_11264 manager = connection.method_70936();
                for (UUID waypointId : injectedWaypointIds) {
                    manager.method_70957(net.minecraft.class_11200.method_70768(waypointId));
                }
            }
        } catch (RuntimeException exception) {
            FriendMod.LOGGER.warn("Failed to clear friend locator waypoints", exception);
        }
        injectedWaypointIds.clear();
    }

    // True when the manager tracks waypoints that were not injected by this controller.
    private boolean vanillaLocatorActive(net.minecraft.class_310 client, net.minecraft.class_11264 manager) {
        if (!manager.method_70952()) {
            return false;
        }
        Set<UUID> tracked = new HashSet<>();
        // Only the left-hand values of each waypoint's method_70763 result are collected.
        manager.method_70954(client.field_1724, waypoint -> waypoint.method_70763().ifLeft(tracked::add));
        for (UUID trackedId : tracked) {
            if (!injectedWaypointIds.contains(trackedId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean sameWorldLocation(BackendClient.FriendResult friend, String localWorld) {
        // All fields must be present and non-blank; world ids compare ignoring case.
        return friend != null
                && localWorld != null
                && !localWorld.isBlank()
                && friend.worldId() != null
                && !friend.worldId().isBlank()
                && friend.posX() != null
                && friend.posY() != null
                && friend.posZ() != null
                && localWorld.equalsIgnoreCase(friend.worldId());
    }

    private static String currentWorldId(net.minecraft.class_310 client) {
        try {
            return MinecraftCompat.dimensionId(client);
        } catch (RuntimeException exception) {
            // The empty string fails sameWorldLocation's blank check, so no friend gets a
            // waypoint.
            return "";
        }
    }

    private static net.minecraft.class_1657 findLoadedPlayer(net.minecraft.class_310 client, UUID profileId, String playerName) {
        // The first player matching either the UUID or the name, ignoring case, is returned.
        for (net.minecraft.class_742 player : client.field_1687.method_18456()) {
            if (player.method_5667().equals(profileId)
                    || MinecraftCompat.profileName(player.method_7334()).equalsIgnoreCase(playerName)) {
                return player;
            }
        }
        return null;
    }

    private static UUID profileUuid(String profileId) {
        if (profileId == null) {
            return null;
        }
        // Dashes are dropped and exactly 32 hex digits are required; each half parses as unsigned,
        // so "ffffffffffffffff" yields -1, and invalid hex returns null.
        String hex = profileId.replace("-", "").toLowerCase();
        if (hex.length() != 32) {
            return null;
        }
        try {
            return new UUID(
                    Long.parseUnsignedLong(hex.substring(0, 16), 16),
                    Long.parseUnsignedLong(hex.substring(16), 16)
            );
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static int colorForName(String name) {
        // floorMod keeps each channel within 0x50 to 0xDB even for negative hashes; a null name
        // gives hash 0 and colour 0x505050.
        int hash = name == null ? 0 : name.toLowerCase().hashCode();
        int red = 0x50 + Math.floorMod(hash, 0x8C);
        int green = 0x50 + Math.floorMod(hash / 7, 0x8C);
        int blue = 0x50 + Math.floorMod(hash / 13, 0x8C);
        return (red << 16) | (green << 8) | blue;
    }
}
