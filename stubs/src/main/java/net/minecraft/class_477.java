// Stand-in for Minecraft's AddServerScreen (used for Add Server and Edit): name and address fields and
// Done/Cancel; Done writes the fields into the given server entry and answers true to the callback.
package net.minecraft;

import java.util.function.Consumer;

public class class_477 extends class_437 {
	private final class_437 parent;
	private final Consumer<Boolean> callback;
	private final class_642 server;
	private class_342 nameField;
	private class_342 addressField;

	public class_477(class_437 parent, Consumer<Boolean> callback, class_642 server) {
		super(class_2561.method_43471("manageServer.title"));
		this.parent = parent;
		this.callback = callback;
		this.server = server;
	}

	@Override
	protected void method_25426() {
		nameField = this.method_37063(new class_342(field_22793, field_22789 / 2 - 100, 66, 200, 20, class_2561.method_43471("manageServer.enterName")));
		nameField.method_1880(128);
		nameField.method_1852(server.field_3752);
		nameField.method_1887(server.field_3752.isEmpty() ? class_2477.translate("selectServer.defaultName") : null);
		addressField = this.method_37063(new class_342(field_22793, field_22789 / 2 - 100, 106, 200, 20, class_2561.method_43471("manageServer.enterIp")));
		addressField.method_1880(128);
		addressField.method_1852(server.field_3761);
		// Done is always clickable here, whereas Minecraft's screen keeps it inactive until the
		// address is valid and the name is not empty.
		this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.done"), button -> {
			server.field_3752 = nameField.method_1882().isBlank() ? class_2477.translate("selectServer.defaultName") : nameField.method_1882();
			server.field_3761 = addressField.method_1882();
			callback.accept(true);
		}).method_46434(field_22789 / 2 - 100, field_22790 / 4 + 96 + 18, 200, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> callback.accept(false))
			.method_46434(field_22789 / 2 - 100, field_22790 / 4 + 120 + 18, 200, 20).method_46431());
		this.method_48265(nameField);
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, field_22789 / 2, 17, 0xFFFFFFFF);
		context.method_51439(field_22793, class_2561.method_43471("manageServer.enterName"), field_22789 / 2 - 100, 53, 0xFFA0A0A0, true);
		context.method_51439(field_22793, class_2561.method_43471("manageServer.enterIp"), field_22789 / 2 - 100, 94, 0xFFA0A0A0, true);
	}

	/**
	 * Closing here goes straight back to the parent screen, whereas Minecraft's screen answers
	 * false to the callback.
	 */
	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}
}
