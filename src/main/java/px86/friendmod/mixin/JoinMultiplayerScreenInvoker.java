/*
 * Exposes method_2548 of class_500 as friendmod$join, callable by casting a class_500 instance to
 * this interface.
 */
package px86.friendmod.mixin;

import net.minecraft.class_500;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_500.class)
public interface JoinMultiplayerScreenInvoker {
    @Invoker("method_2548")
    void friendmod$join(class_642 serverData);
}
