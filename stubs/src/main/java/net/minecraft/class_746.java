// Stand-in for Minecraft's ClientPlayerEntity: the local player; system chat messages are printed as
// "[chat] <text>".
package net.minecraft;

import com.mojang.authlib.GameProfile;

public class class_746 extends class_742 {
	public class_746(GameProfile profile) {
		super(profile);
	}

	@Override
	public void method_7353(class_2561 message, boolean overlay) {
		System.out.println("[chat] " + message.getString());
	}
}
