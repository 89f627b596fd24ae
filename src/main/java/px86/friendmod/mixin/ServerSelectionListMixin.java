package px86.friendmod.mixin;

import java.util.List;

import net.minecraft.class_4267;
import net.minecraft.class_500;
import net.minecraft.class_641;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

/**
 * Runtime-only featured-server rows. Previously injected featured rows are dropped and the
 * currently visible featured servers are prepended to the list; saved rows whose address matches
 * a featured server are hidden while featured servers are shown.
 */
@Mixin(class_4267.class)
public abstract class ServerSelectionListMixin {
    @Shadow @Final private class_500 field_19108;
    @Shadow @Final private List<class_4267.class_4270> field_19109;

    @Inject(
            method = "method_20125",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/class_4267;method_20131()V")
    )
    private void friendmod$prependFeaturedServers(class_641 serverList, CallbackInfo ci) {
        SocialManager social = FriendModServices.socialManager();
        if (field_19109 == null) return;

        List<BackendClient.FeaturedServerResult> featured = social.visibleFeaturedServers();

        field_19109.removeIf(entry -> {
            if (entry == null) return false;
            class_642 data = entry.method_20133();
            return social.isInjectedFeatured(data)
                    // If a featured address has also been saved, omit that saved duplicate from the
                    // displayed rows only; the saved-server list itself is not modified here.
                    || (!featured.isEmpty()
                    && social.isFeaturedJoinAddress(data == null ? null : data.field_3761));
        });
        social.clearInjectedFeatured();
        if (featured.isEmpty()) return;

        for (int i = featured.size() - 1; i >= 0; i--) {
            BackendClient.FeaturedServerResult featuredServer = featured.get(i);
            class_642 data = new class_642(featuredServer.name(), featuredServer.address(), class_642.class_8678.field_45611);
            social.markInjectedFeatured(data);
            // Inserting at the top in reverse keeps the featured order.
            field_19109.add(0, OnlineServerEntryInvoker.friendmod$create((class_4267)(Object)this, field_19108, data));
        }
    }
}
