// Stand-in for Minecraft's TitleScreen: Multiplayer and Quit Game buttons, plus an inactive vanilla
// friends button kept in a declared field.
package net.minecraft;

public class class_442 extends class_437 {
	private class_437.FriendsButton friendsButton;

	public class_442() {
		super(class_2561.method_43471("narrator.screen.title"));
	}

	@Override
	protected void method_25426() {
		int x = field_22789 / 2 - 100;
		int y = field_22790 / 4 + 48;
		// Singleplayer, Realms and Options buttons are absent here, unlike Minecraft's title
		// screen.
		this.method_37063(class_4185.method_46430(class_2561.method_43471("menu.multiplayer"), button -> field_22787.method_1507(new class_500(this)))
			.method_46434(x, y + 24, 200, 20).method_46431());
		friendsButton = this.method_37063(new class_437.FriendsButton(x, y + 48, 200, 20));
		this.method_37063(class_4185.method_46430(class_2561.method_43471("menu.quit"), button -> field_22787.method_1592())
			.method_46434(x, y + 84, 200, 20).method_46431());
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, class_2561.method_43470("MINECRAFT"), field_22789 / 2, 30, 0xFFFFFFFF);
	}

	@Override
	public boolean method_25422() {
		return false;
	}
}
