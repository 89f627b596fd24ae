package px86.friendmod.mixin;

import java.util.List;

import net.minecraft.class_641;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import px86.friendmod.service.SocialManager;

/**
 * Keeps saved servers unique by address: when a server is added through {@code method_2983},
 * other saved entries with the same normalized address are removed first.
 */
@Mixin(class_641.class)
public abstract class ServerListMixin {
    @Shadow @Final private List<class_642> field_3749;

    @Inject(method = "method_2983", at = @At("HEAD"))
    private void friendmod$removeMatchingSavedServer(class_642 server, CallbackInfo ci) {
        if (server == null || server.field_3761 == null || server.field_3761.isBlank()) return;

        String normalized = SocialManager.normalizeServerAddress(server.field_3761);
        field_3749.removeIf(candidate -> candidate != server
                && SocialManager.normalizeServerAddress(candidate.field_3761).equals(normalized));
    }
}
