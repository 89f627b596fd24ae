/*
 * Static pass-throughs over the client object, its fields and a few other types, grouped in one
 * class that cannot be instantiated. Only dimensionId guards against null. Every other method
 * dereferences its arguments and fields as given.
 */
package px86.friendmod.compat;

import com.mojang.authlib.GameProfile;

import net.minecraft.class_1132;
import net.minecraft.class_1934;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_374;
import net.minecraft.class_437;
import net.minecraft.class_500;
import net.minecraft.class_636;
import net.minecraft.class_642;

/** Small shims over Minecraft client APIs. */
public final class MinecraftCompat {
    /**
     * The private constructor limits the class to its static calls.
     */
    private MinecraftCompat() {
    }

    public static class_437 screen(class_310 minecraft) {
        return minecraft.field_1755;
    }

    public static void setScreen(class_310 minecraft, class_437 screen) {
        minecraft.method_1507(screen);
    }

    public static class_374 toastManager(class_310 minecraft) {
        return minecraft.method_1566();
    }

    public static boolean publishLan(class_1132 server, class_1934 gameType, int port) {
        // The second argument is fixed at false, so only the game type and port vary between
        // calls.
        return server.method_3763(gameType, false, port);
    }

    public static class_636 gameMode(class_310 minecraft) {
        return minecraft.field_1761;
    }

    public static void setClipboard(class_310 minecraft, String text) {
        minecraft.field_1774.method_1455(text);
    }

    public static void sendSystemMessage(class_310 minecraft, class_2561 message) {
        minecraft.field_1724.method_7353(message, false);
    }

    public static void joinServer(class_500 screen, class_642 server) {
        screen.method_2548(server);
    }

    public static String dimensionId(class_310 minecraft) {
        // Returns an empty string instead of throwing when there is no client or its field_1687 is
        // null, so callers need no null check of their own.
        if (minecraft == null || minecraft.field_1687 == null) {
            return "";
        }
        return minecraft.field_1687.method_27983().method_29177().toString();
    }

    public static String profileName(GameProfile profile) {
        return profile.name();
    }
}
