// Stand-in for Minecraft's MultiplayerServerListWidget: the multiplayer screen's list of server rows.
// method_20125 (setServers) fills field_19109 with one row per server, then calls method_20131
// (updateEntries), which rebuilds the displayed rows from field_19109. Rows are 36 px high and 305 px
// wide, centred, starting at y = 32; clicking a row selects it (method_20122), which updates the
// screen's buttons.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_4267 extends class_339 {
	public static final int ROW_HEIGHT = 36;
	public static final int ROW_WIDTH = 305;

	private final class_500 field_19108;
	private final List<class_4270> field_19109 = new ArrayList<>();
	private final List<class_504> entries = new ArrayList<>();
	private class_504 selected;
	private double scroll;

	public class_4267(class_500 screen, class_310 client, int width, int height, int top) {
		super(0, top, width, height, class_2561.method_43473());
		this.field_19108 = screen;
	}

	public List<class_504> entries() {
		return entries;
	}

	public class_504 method_25334() {
		return selected;
	}

	public void method_20122(class_504 entry) {
		selected = entry;
		field_19108.method_20121();
	}

	public void method_20125(class_641 serverList) {
		field_19109.clear();
		for (int index = 0; index < serverList.method_2984(); index++) {
			field_19109.add(new class_4270(this, field_19108, serverList.method_2982(index)));
		}
		this.method_20131();
	}

	protected void method_20131() {
		entries.clear();
		// Only saved servers become rows here; Minecraft's list also adds a LAN scanning row and
		// any discovered LAN servers.
		entries.addAll(field_19109);
		if (selected instanceof class_4270 previous && !entries.contains(selected)) {
			selected = null;
			for (class_4270 entry : field_19109) {
				if (entry.method_20133() == previous.method_20133()) {
					selected = entry;
				}
			}
		}
		layout();
	}

	private void layout() {
		int maxScroll = Math.max(0, entries.size() * ROW_HEIGHT - field_22759);
		scroll = Math.max(0, Math.min(scroll, maxScroll));
		for (int index = 0; index < entries.size(); index++) {
			class_504 entry = entries.get(index);
			entry.x = field_22760 + field_22758 / 2 - ROW_WIDTH / 2;
			entry.y = field_22761 + index * ROW_HEIGHT - (int) scroll;
			entry.width = ROW_WIDTH;
			entry.height = ROW_HEIGHT;
		}
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		scroll -= verticalAmount * ROW_HEIGHT / 2.0;
		layout();
		return true;
	}

	@Override
	public boolean method_25402(class_11909 click, boolean doubled) {
		if (click.method_74245() != 0 || !method_25405(click.comp_4798(), click.comp_4799())) {
			return false;
		}
		for (class_504 entry : entries) {
			if (click.comp_4799() >= entry.y && click.comp_4799() < entry.y + entry.height
					&& click.comp_4798() >= entry.x && click.comp_4798() < entry.x + entry.width) {
				method_20122(entry);
				if (doubled && entry instanceof class_4270 server) {
					field_19108.method_2548(server.method_20133());
				}
				return true;
			}
		}
		return false;
	}

	@Override
	protected void method_48579(class_332 context, int mouseX, int mouseY, float delta) {
		layout();
		context.method_44379(field_22760, field_22761, field_22760 + field_22758, field_22761 + field_22759);
		for (class_504 entry : List.copyOf(entries)) {
			boolean hovered = mouseX >= entry.x && mouseX < entry.x + entry.width && mouseY >= entry.y && mouseY < entry.y + entry.height;
			if (entry == selected) {
				context.method_49601(entry.x, entry.y, entry.width, entry.height, 0xFFFFFFFF);
			}
			entry.method_25343(context, mouseX, mouseY, hovered, delta);
		}
		context.method_44380();
	}

	/** One row of the list, placed by the list before it renders. */
	public abstract static class class_504 {
		int x;
		int y;
		int width;
		int height;

		public int method_46426() {
			return x;
		}

		public int method_46427() {
			return y;
		}

		public int method_25368() {
			return width;
		}

		public int method_25364() {
			return height;
		}

		public int method_73380() {
			return x + 2;
		}

		public int method_73382() {
			return y + 2;
		}

		public int method_73389() {
			return x + width - 2;
		}

		public abstract void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta);
	}

	/** A saved server's row: its name and address, after a 32 px icon area. */
	public static class class_4270 extends class_504 {
		private final class_4267 list;
		private final class_500 screen;
		private final class_642 server;

		public class_4270(class_4267 list, class_500 screen, class_642 server) {
			this.list = list;
			this.screen = screen;
			this.server = server;
		}

		public class_642 method_20133() {
			return server;
		}

		@Override
		public void method_25343(class_332 context, int mouseX, int mouseY, boolean hovered, float delta) {
			class_327 font = class_310.method_1551().field_1772;
			int contentX = method_73380();
			int contentY = method_73382();
			// A plain grey square fills the icon area and the second line shows the address,
			// whereas Minecraft's row shows the server icon, its description and its ping status.
			context.method_25294(contentX, contentY, contentX + 32, contentY + 32, 0xFF3F3F3F);
			context.method_51433(font, server.field_3752 == null ? "" : server.field_3752, contentX + 35, contentY + 1, 0xFFFFFFFF, false);
			context.method_51433(font, server.field_3761 == null ? "" : server.field_3761, contentX + 35, contentY + 12, 0xFF808080, false);
		}
	}
}
