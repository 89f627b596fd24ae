// Stand-in for Minecraft's MultiplayerScreen: the saved servers (class_641, loaded on first init) in a
// list widget (field_3043) with Join Server, Add Server, Edit, Delete and Back buttons. Selection
// updates the buttons through method_20121; Delete asks a confirm screen whose answer calls
// method_20377; Edit opens the server edit screen whose Done calls method_20378(true); Add Server opens
// the same screen for a new entry and saves it through the list's method_2983. method_2548 joins.
package net.minecraft;

public class class_500 extends class_437 {
	private final class_437 field_3049;
	protected class_4267 field_3043;
	private class_641 field_3040;
	private class_642 field_3051;
	private class_4185 field_3050;
	private class_4185 field_3041;
	private class_4185 field_3047;

	public class_500(class_437 parent) {
		super(class_2561.method_43471("multiplayer.title"));
		this.field_3049 = parent;
	}

	@Override
	protected void method_25426() {
		if (field_3040 == null) {
			field_3040 = new class_641(field_22787);
			field_3040.method_2981();
		}
		if (field_3043 == null) {
			field_3043 = new class_4267(this, field_22787, field_22789, field_22790 - 32 - 64, 32);
			field_3043.method_20125(field_3040);
		}
		// Only Join, Add, Edit, Delete and Back are built here, whereas Minecraft's screen also
		// has Direct Connect and Refresh buttons and looks for LAN games.
		this.method_37063(field_3043);
		int left = field_22789 / 2 - 154;
		field_3050 = this.method_37063(class_4185.method_46430(class_2561.method_43471("selectServer.select"), button -> joinSelected())
			.method_46434(left, field_22790 - 52, 100, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43471("selectServer.add"), button -> {
			field_3051 = new class_642("", "", class_642.class_8678.field_45611);
			field_22787.method_1507(new class_477(this, this::method_20379, field_3051));
		}).method_46434(left + 104, field_22790 - 52, 100, 20).method_46431());
		field_3041 = this.method_37063(class_4185.method_46430(class_2561.method_43471("selectServer.edit"), button -> {
			if (field_3043.method_25334() instanceof class_4267.class_4270 entry) {
				class_642 server = entry.method_20133();
				field_3051 = new class_642(server.field_3752, server.field_3761, class_642.class_8678.field_45611);
				field_3051.method_2996(server);
				field_22787.method_1507(new class_477(this, this::method_20378, field_3051));
			}
		}).method_46434(left, field_22790 - 28, 74, 20).method_46431());
		field_3047 = this.method_37063(class_4185.method_46430(class_2561.method_43471("selectServer.delete"), button -> {
			if (field_3043.method_25334() instanceof class_4267.class_4270 entry) {
				String name = entry.method_20133().field_3752;
				// The warning here is a fixed English literal, whereas Minecraft uses the
				// translatable selectServer.deleteWarning text with the server name.
				field_22787.method_1507(new class_410(this::method_20377, class_2561.method_43471("selectServer.deleteQuestion"),
					class_2561.method_43470("'" + name + "' will be lost forever! (A long time!)"),
					class_2561.method_43471("selectServer.deleteButton"), class_2561.method_43471("gui.cancel")));
			}
		}).method_46434(left + 78, field_22790 - 28, 74, 20).method_46431());
		this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), button -> this.method_25419())
			.method_46434(left + 156, field_22790 - 28, 100, 20).method_46431());
		this.method_20121();
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		super.method_25394(context, mouseX, mouseY, delta);
		context.method_27534(field_22793, field_22785, field_22789 / 2, 20, 0xFFFFFFFF);
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(field_3049);
	}

	public class_641 method_2529() {
		return field_3040;
	}

	public void method_20121() {
		field_3050.field_22763 = false;
		field_3041.field_22763 = false;
		field_3047.field_22763 = false;
		class_4267.class_504 entry = field_3043.method_25334();
		if (entry instanceof class_4267.class_4270) {
			field_3050.field_22763 = true;
			field_3041.field_22763 = true;
			field_3047.field_22763 = true;
		}
	}

	private void joinSelected() {
		if (field_3043.method_25334() instanceof class_4267.class_4270 entry) {
			method_2548(entry.method_20133());
		}
	}

	public void method_2548(class_642 server) {
		field_22787.connect(this, server);
	}

	public void method_20377(boolean confirmed) {
		if (confirmed && field_3043.method_25334() instanceof class_4267.class_4270 entry) {
			field_3040.removeServer(entry.method_20133());
			field_3040.method_2987();
			field_3043.method_20122(null);
			field_3043.method_20125(field_3040);
		}
		field_22787.method_1507(this);
	}

	public void method_20378(boolean confirmed) {
		if (confirmed && field_3043.method_25334() instanceof class_4267.class_4270 entry) {
			entry.method_20133().method_2996(field_3051);
			field_3040.method_2987();
			field_3043.method_20125(field_3040);
		}
		field_22787.method_1507(this);
	}

	public void method_20379(boolean confirmed) {
		if (confirmed) {
			field_3040.method_2983(field_3051);
			field_3043.method_20122(null);
			field_3043.method_20125(field_3040);
		}
		field_22787.method_1507(this);
	}
}
