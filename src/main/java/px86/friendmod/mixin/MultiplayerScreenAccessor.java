/*
 * Mixin accessor that lets other code read the multiplayer screen's server list widget field
 * through a generated getter method.
 */
package px86.friendmod.mixin;

import net.minecraft.class_4267;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the multiplayer screen's server list widget. */
@Mixin(class_500.class)
public interface MultiplayerScreenAccessor {
    @Accessor("field_3043")
    class_4267 friendmod$getServerListWidget();
}
