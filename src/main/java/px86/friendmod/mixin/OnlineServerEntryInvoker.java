/*
 * Exposes the class_4270 constructor as a static factory. The AssertionError body runs only if the
 * mixin was not applied.
 */
package px86.friendmod.mixin;

import net.minecraft.class_4267;
import net.minecraft.class_500;
import net.minecraft.class_642;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_4267.class_4270.class)
public interface OnlineServerEntryInvoker {
    @Invoker("<init>")
    static class_4267.class_4270 friendmod$create(class_4267 list, class_500 screen, class_642 serverData) {
        throw new AssertionError();
    }
}
