// The stand-in client's window and hands: commands typed on standard input, one per line. Each command
// runs on the render thread; its output is followed by the line "> done <command>".
// Commands: screen, click <label>, clickat <x> <y>, type <text>, key enter|escape|backspace,
// scroll <n>, row <text>, world <name>, connect <host:port>, pause, leave, move <x> <y> <z>,
// wait <seconds>, quit. `screen` also lists the waypoints the client tracks ("[waypoint] <uuid> at x,y,z")
// and the outlines drawn ("[outline] x,y wxh #AARRGGBB").
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_1043;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_374;
import net.minecraft.class_4185;
import net.minecraft.class_4267;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_642;

final class Console implements Runnable {
	private final class_310 client;

	Console(class_310 client) {
		this.client = client;
	}

	@Override
	public void run() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				line = line.strip();
				if (line.isEmpty()) {
					continue;
				}
				String output;
				try {
					output = handle(line);
				} catch (Exception exception) {
					Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
					output = "[error] " + cause + "\n";
				}
				System.out.print(output);
				System.out.println("> done " + line);
				System.out.flush();
				if (line.equals("quit")) {
					break;
				}
			}
		} catch (Exception exception) {
			System.out.println("[error] console: " + exception);
		}
		client.method_1592();
	}

	private String handle(String line) throws Exception {
		int space = line.indexOf(' ');
		String command = space < 0 ? line : line.substring(0, space);
		String arg = space < 0 ? "" : line.substring(space + 1).strip();
		switch (command) {
			case "wait" -> {
				Thread.sleep((long) (Double.parseDouble(arg) * 1000));
				return "";
			}
			case "quit" -> {
				return "";
			}
			case "connect" -> {
				onRenderThread(() -> {
					class_500 screen = new class_500(new class_442());
					client.method_1507(screen);
					screen.method_2548(new class_642(arg, arg, class_642.class_8678.field_45611));
					return "";
				});
				boolean joined = client.lastConnect().get(30, TimeUnit.SECONDS);
				return joined ? "" : "[error] not connected\n";
			}
			default -> {
				return onRenderThread(() -> run(command, arg));
			}
		}
	}

	private String onRenderThread(java.util.concurrent.Callable<String> task) throws Exception {
		return client.submit(task).get(30, TimeUnit.SECONDS);
	}

	private String run(String command, String arg) {
		class_437 screen = client.field_1755;
		switch (command) {
			case "screen":
				return describe();
			case "world":
				client.startWorld(arg.isEmpty() ? "New World" : arg);
				return "";
			case "pause":
				client.method_1507(new class_433(true));
				return "";
			case "leave":
				client.disconnect();
				return "";
			case "move": {
				class_1657 player = client.field_1724;
				if (player == null) {
					return "[error] not in a world\n";
				}
				String[] parts = arg.split("\\s+");
				player.method_5814(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2]));
				return "";
			}
			default:
				break;
		}
		if (screen == null) {
			if (command.equals("key") && arg.equals("escape")) {
				client.method_1507(new class_433(true));
				return "";
			}
			return "[error] no screen open\n";
		}
		switch (command) {
			case "click":
				return click(screen, arg);
			case "clickat": {
				String[] parts = arg.split("\\s+");
				return clickAt(screen, Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
			}
			case "type": {
				if (!(screen.method_25399() instanceof class_342 field)) {
					return "[error] no focused text field\n";
				}
				for (char c : arg.toCharArray()) {
					field.method_1867(String.valueOf(c));
				}
				return "";
			}
			case "key": {
				int code = switch (arg) {
					case "enter" -> class_11908.ENTER;
					case "escape" -> class_11908.ESCAPE;
					case "backspace" -> class_11908.BACKSPACE;
					default -> -1;
				};
				if (code < 0) {
					return "[error] unknown key " + arg + "\n";
				}
				screen.method_25404(new class_11908(code));
				return "";
			}
			case "scroll":
				screen.method_25401(client.mouseX, client.mouseY, 0, Double.parseDouble(arg));
				return "";
			case "row":
				return selectRow(screen, arg);
			default:
				return "[error] unknown command " + command + "\n";
		}
	}

	private String click(class_437 screen, String label) {
		class_4185 inactive = null;
		for (boolean exact : new boolean[] {true, false}) {
			for (class_364 child : List.copyOf(screen.method_25396())) {
				if (child instanceof class_4185 button && button.field_22764) {
					String text = button.method_25369().getString();
					if (exact ? text.equals(label) : text.contains(label)) {
						if (!button.field_22763) {
							inactive = button;
							continue;
						}
						client.mouseX = button.method_46426() + button.method_25368() / 2;
						client.mouseY = button.method_46427() + button.method_25364() / 2;
						screen.method_25395(button);
						button.method_25306();
						return "";
					}
				}
			}
		}
		for (class_364 child : List.copyOf(screen.method_25396())) {
			if (child instanceof class_342 field && field.field_22764 && field.method_25369().getString().contains(label)) {
				clickAt(screen, field.method_46426() + field.method_25368() / 2, field.method_46427() + field.method_25364() / 2);
				if (client.field_1755 == screen && !field.method_25370()) {
					screen.method_25395(field);
				}
				return "";
			}
		}
		if (inactive != null) {
			return "[error] button \"" + inactive.method_25369().getString() + "\" is not active\n";
		}
		class_332 frame = new class_332(client.field_1772);
		screen.method_25394(frame, client.mouseX, client.mouseY, 1.0F);
		for (class_332.Op op : frame.ops()) {
			if (op.kind().equals("text") && op.text().contains(label)) {
				return clickAt(screen, op.x() + op.w() / 2, op.y() + op.h() / 2);
			}
		}
		return "[error] nothing labelled \"" + label + "\"\n";
	}

	private String clickAt(class_437 screen, int x, int y) {
		client.mouseX = x;
		client.mouseY = y;
		class_11909 click = new class_11909(x, y, 0);
		screen.method_25402(click, false);
		if (client.field_1755 == screen) {
			screen.method_25406(click);
		}
		return "";
	}

	private String selectRow(class_437 screen, String text) {
		if (!(screen instanceof class_500 multiplayer)) {
			return "[error] not on the multiplayer screen\n";
		}
		for (class_364 child : screen.method_25396()) {
			if (child instanceof class_4267 list) {
				for (class_4267.class_504 entry : list.entries()) {
					if (entry instanceof class_4267.class_4270 row && row.method_20133().field_3752 != null
							&& row.method_20133().field_3752.contains(text)) {
						list.method_20122(entry);
						multiplayer.method_20121();
						return "";
					}
				}
			}
		}
		return "[error] no row contains \"" + text + "\"\n";
	}

	private String describe() {
		StringBuilder out = new StringBuilder();
		out.append("[game] world=").append(client.field_1687 == null ? "-" : client.field_1687.name())
			.append(" singleplayer=").append(client.method_1542())
			.append(" server=").append(client.method_1558() == null ? "-" : client.method_1558().field_3761);
		if (client.field_1724 != null) {
			out.append(" player=").append(client.field_1724.method_31477()).append(',')
				.append(client.field_1724.method_31478()).append(',').append(client.field_1724.method_31479());
		}
		out.append('\n');
		if (client.method_1562() != null) {
			client.method_1562().method_70936().waypoints().forEach((id, waypoint) ->
				out.append("[waypoint] ").append(id).append(" at ").append(waypoint.pos()).append('\n'));
		}
		class_437 screen = client.field_1755;
		if (screen == null) {
			out.append("[screen] none\n");
		} else {
			out.append("[screen] ").append(screen.getClass().getName()).append(" \"").append(screen.method_25440().getString()).append("\"\n");
			for (class_364 child : screen.method_25396()) {
				if (child instanceof class_342 field) {
					out.append("[textfield] \"").append(field.method_25369().getString()).append("\" text=\"").append(field.method_1882())
						.append("\" active=").append(field.field_22763).append(" focused=").append(field.method_25370()).append('\n');
				} else if (child instanceof class_4267 list) {
					for (class_4267.class_504 entry : list.entries()) {
						if (entry instanceof class_4267.class_4270 row) {
							out.append("[row] \"").append(row.method_20133().field_3752).append("\" address=").append(row.method_20133().field_3761)
								.append(" selected=").append(list.method_25334() == entry).append('\n');
						}
					}
				} else if (child instanceof class_339 widget) {
					out.append(child instanceof class_4185 ? "[button] \"" : "[widget] \"").append(widget.method_25369().getString())
						.append("\" active=").append(widget.field_22763).append(" focused=").append(widget.method_25370())
						.append(" at ").append(widget.method_46426()).append(',').append(widget.method_46427())
						.append(' ').append(widget.method_25368()).append('x').append(widget.method_25364()).append('\n');
				}
			}
			class_332 frame = new class_332(client.field_1772);
			screen.method_25394(frame, client.mouseX, client.mouseY, 1.0F);
			appendOps(out, frame, "");
		}
		class_374 toasts = client.method_1566();
		long now = net.minecraft.class_156.method_658();
		for (class_374.Shown shown : toasts.visible()) {
			class_332 frame = new class_332(client.field_1772);
			shown.toast().method_1986(frame, client.field_1772, now - shown.addedAt());
			appendOps(out, frame, "[toast] ");
		}
		return out.toString();
	}

	private void appendOps(StringBuilder out, class_332 frame, String prefix) {
		for (class_332.Op op : frame.ops()) {
			if (op.kind().equals("text")) {
				out.append(prefix).append("[text] ").append(op.x()).append(',').append(op.y()).append(" \"").append(op.text()).append("\"\n");
			} else if (op.kind().equals("image")) {
				out.append(prefix).append("[image] ").append(op.x()).append(',').append(op.y()).append(' ')
					.append(op.w()).append('x').append(op.h()).append(' ').append(op.text());
				// A texture registered from an image also shows its top-left pixel (which frame is up).
				int colon = op.text().indexOf(':');
				if (colon > 0 && client.method_1531().method_4619(class_2960.method_60655(op.text().substring(0, colon), op.text().substring(colon + 1))) instanceof class_1043 texture
						&& texture.method_4525() != null) {
					out.append(String.format(" pixel=%06x", texture.method_4525().method_61940(0, 0) & 0xFFFFFF));
				}
				out.append('\n');
			} else if (op.kind().equals("outline")) {
				out.append(prefix).append(String.format("[outline] %d,%d %dx%d #%08X%n", op.x(), op.y(), op.w(), op.h(), op.color()));
			}
		}
	}
}
