package px86.friendmod.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_4185;
import net.minecraft.class_4267;
import net.minecraft.class_500;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import px86.friendmod.FriendModClient;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

/**
 * Interposes the server-list Edit/Delete handling for injected rows. Friends and featured servers
 * are runtime overlays rather than saved server-list entries, so their callbacks are handled here
 * and cancelled before vanilla sees them. Non-overlay entries are untouched and use vanilla.
 */
@Mixin(class_500.class)
public abstract class JoinMultiplayerScreenMixin {
    @Shadow protected class_4267 field_3043;
    @Shadow private class_642 field_3051;
    @Shadow private class_4185 field_3041;
    @Shadow private class_4185 field_3047;

    @Inject(method = "method_20121", at = @At("TAIL"))
    private void friendmod$updateOverlayActionButtons(CallbackInfo ci) {
        class_642 server = selectedServer();
        SocialManager social = FriendModServices.socialManager();
        boolean overlay = social.isInjectedFriend(server);
        if (field_3047 != null) {
            field_3047.method_25355(overlay ? class_2561.method_43470("Hide") : class_2561.method_43471("selectServer.delete"));
        }
        if (field_3041 != null && overlay) {
            field_3041.field_22763 = false;
        }
    }

    @Inject(method = "method_20378", at = @At("HEAD"), cancellable = true)
    private void friendmod$discardFeaturedEdits(boolean modify, CallbackInfo ci) {
        class_642 server = selectedServer();
        if (!FriendModServices.socialManager().isInjectedFeatured(server)) return;

        returnToThisScreen();
        ci.cancel();
    }

    @Inject(method = "method_20377", at = @At("HEAD"), cancellable = true)
    private void friendmod$handleOverlayDelete(boolean confirmed, CallbackInfo ci) {
        class_642 server = selectedServer();
        SocialManager social = FriendModServices.socialManager();

        if (social.isInjectedFriend(server)) {
            if (confirmed) hideSelectedFriendOverlay();
            returnToThisScreen();
            ci.cancel();
            return;
        }

        if (!social.isInjectedFeatured(server)) return;

        // Deleting a featured row turns the featured list off instead of removing a saved server;
        // the callback stays local so vanilla never touches the saved-server list for it.
        if (confirmed && social.showFeaturedServers()) {
            social.toggleShowFeaturedServers();
        }
        rebuildOverlays();
        returnToThisScreen();
        ci.cancel();
    }

    @Inject(method = "method_20377", at = @At("TAIL"))
    private void friendmod$restoreFriendOverlayAfterDelete(boolean confirmed, CallbackInfo ci) {
        if (confirmed) rebuildOverlays();
    }

    private class_642 selectedServer() {
        if (field_3043 == null) return null;
        class_4267.class_504 selected = field_3043.method_25334();
        return selected instanceof class_4267.class_4270 online
                ? online.method_20133()
                : null;
    }

    /** Hides the selected friend overlay without changing saved servers. */
    private boolean hideSelectedFriendOverlay() {
        class_642 server = selectedServer();
        SocialManager social = FriendModServices.socialManager();
        if (!social.isInjectedFriend(server) || server.field_3761 == null) return false;

        social.hideFriendOverlay(server.field_3761);
        rebuildOverlays();
        return true;
    }

    /** Clears the selection and rebuilds the injected overlay rows for this screen. */
    private void rebuildOverlays() {
        class_500 screen = (class_500)(Object)this;
        if (field_3043 != null) field_3043.method_20122(null);
        FriendModClient.rebuildServerOverlays(class_310.method_1551(), screen);
    }

    private void returnToThisScreen() {
        MinecraftCompat.setScreen(class_310.method_1551(), (class_500)(Object)this);
    }
}
