package px86.friendmod.compat;

import java.util.UUID;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_1068;
import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

/** Skin helpers for chat-head avatars. */
public final class SkinCompat {
    private SkinCompat() {
    }

    /**
     * Vanilla default skin, falling back to the default skin for the zero UUID if the no-arg
     * lookup fails.
     */
    public static class_8685 defaultSkin() {
        try {
            return class_1068.method_62620();
        } catch (RuntimeException ignored) {
            // Only RuntimeException is caught. The fallback lookup itself is not guarded, so
            // anything it throws propagates.
            return class_1068.method_4648(new UUID(0L, 0L));
        }
    }

    public static class_8685 defaultSkin(UUID profileUuid) {
        return class_1068.method_4648(profileUuid);
    }

    public static class_1043 dynamicTexture(String label, class_1011 image) {
        return new class_1043(() -> label, image);
    }

    /**
     * Register downloaded skin bytes and return a chat-avatar skin, with the profile's default
     * skin as fallback if decoding/registration fails.
     */
    public static class_8685 registerDownloaded(
            class_310 minecraft,
            String cacheKey,
            UUID profileUuid,
            byte[] imageBytes,
            String modelName
    ) {
        try {
            class_1011 image = class_1011.method_49277(imageBytes);
            class_2960 textureId = class_2960.method_60655(
                    "friendmod",
                    "chat_skin/" + cacheKey.replace(':', '_')
            );
            minecraft.method_1531().method_4616(
                    textureId,
                    dynamicTexture("friendmod-chat-skin-" + cacheKey, image)
            );
            return playerSkin(textureId, modelName);
        } catch (Exception exception) {
            return defaultSkin(profileUuid);
        }
    }

    /** Chat-avatar skin backed by the given texture; slim model only when requested. */
    public static class_8685 playerSkin(class_2960 textureId, String modelName) {
        // A null model counts as "default". Only "slim", in any letter case, picks field_41122;
        // every other value picks field_41123.
        String model = modelName == null ? "default" : modelName;
        return class_8685.method_74884(
                new class_12079.class_10726(textureId, textureId),
                null,
                null,
                "slim".equalsIgnoreCase(model) ? class_7920.field_41122 : class_7920.field_41123
        );
    }
}
