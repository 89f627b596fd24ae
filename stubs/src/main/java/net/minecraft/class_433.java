// Stand-in for Minecraft's GameMenuScreen (pause menu): Back to Game and Disconnect, plus an inactive
// vanilla friends button kept in a declared field.
package net.minecraft;

public class class_433 extends class_437 {
	private class_437.FriendsButton friendsButton;

	public class_433(boolean showMenu) {
		super(class_2561.method_43471("menu.game"));
	}

	@Override
	protected void method_25426() {
		int x = field_22789 / 2 - 102;
		int y = field_22790 / 4 + 8;
		this.method_37063(class_4185.method_46430(class_2561.method_43471("menu.returnToGame"), button -> field_22787.method_1507(null))
			.method_46434(x, y, 204, 20).method_46431());
		friendsButton = this.method_37063(new class_437.FriendsButton(x, y + 24, 204, 20));
		this.method_37063(class_4185.method_46430(class_2561.method_43471("menu.disconnect"), button -> field_22787.disconnect())
			.method_46434(x, y + 96, 204, 20).method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, field_22789 / 2, 40, 0xFFFFFFFF);
	}
}
