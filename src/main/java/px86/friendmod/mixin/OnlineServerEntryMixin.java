/*
 * Draws a gold outline and an upper-cased badge label on featured server rows after vanilla
 * finishes rendering each row. The render-tail hook wraps the graphics in Draw and reads the row's
 * position, size and content bounds from the entry before handing them to the drawing overload.
 * Only rows with an address that the social manager marks as injected featured servers are
 * decorated, and only while featured servers are shown.
 */
package px86.friendmod.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4267;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import px86.friendmod.compat.Draw;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

/**
 * Featured-server row decoration: while featured servers are shown, injected featured rows get an
 * outline and a badge label drawn after the server name, if it fits before the status area.
 */
@Mixin(class_4267.class_4270.class)
public abstract class OnlineServerEntryMixin {
    private static final int FEATURED_OUTLINE = 0xFFFFC44D; // gold outline around the featured row
    private static final int FEATURED_TEXT = 0xFFFFE08A; // badge label colour

    @Shadow
    public abstract class_642 method_20133();

    @Inject(method = "method_25343", at = @At("TAIL"))
    private void friendmod$decorateFeaturedServer(class_332 graphics, int mouseX, int mouseY, boolean hovered, float tickDelta, CallbackInfo ci) {
        decorateFeaturedServer(new Draw(graphics));
    }

    private void decorateFeaturedServer(Draw graphics) {
        class_4267.class_4270 entry = (class_4267.class_4270)(Object)this;
        decorateFeaturedServer(
                graphics,
                entry.method_46426(),
                entry.method_46427(),
                entry.method_25368(),
                entry.method_25364(),
                entry.method_73380(),
                entry.method_73382(),
                entry.method_73389()
        );
    }

    private void decorateFeaturedServer(Draw graphics, int x, int y, int w, int h) {
        decorateFeaturedServer(graphics, x, y, w, h, x + 35, y + 1, x + w);
    }

    @SuppressWarnings({"ConstantConditions"})
    private void decorateFeaturedServer(Draw graphics, int x, int y, int w, int h, int contentX, int contentY, int contentRight) {
        class_4267.class_4270 entry = (class_4267.class_4270)(Object)this;
        class_642 server = entry.method_20133();
        if (server == null || server.field_3761 == null) return;

        SocialManager manager = FriendModServices.socialManager();
        if (!manager.showFeaturedServers() || !manager.isInjectedFeatured(server)) return;

        BackendClient.FeaturedServerResult meta = manager.featuredServer(server);

        // Inset by one pixel on each side, so the outline sits just inside the row's bounds.
        graphics.outline(x + 1, y + 1, w - 2, h - 2, FEATURED_OUTLINE);

        class_310 mc = class_310.method_1551();
        // Without a client or font the outline is still drawn, but the label is skipped because
        // its width cannot be measured.
        if (mc == null || mc.field_1772 == null) return;
        // With no backend metadata the label falls back to the fixed text, so a featured row is
        // never left unlabelled.
        String label = meta == null ? "FEATURED" : meta.badgeLabel().toUpperCase();
        String serverName = server.field_3752 == null ? "" : server.field_3752;

        int labelX = contentX + mc.field_1772.method_1727(serverName) + 6;
        // The label is dropped rather than clipped when it would cross into the last 78 pixels.
        // For example, contentX 100 and a name 60 wide give labelX 166; a label 50 wide ends at
        // 216, which fits if contentRight is 300 (limit 222).
        if (labelX + mc.field_1772.method_1727(label) > contentRight - 78) return;
        graphics.text(mc.field_1772, class_2561.method_43470(label), labelX, contentY, FEATURED_TEXT);
    }
}
