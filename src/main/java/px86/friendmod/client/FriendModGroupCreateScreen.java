/*
 * A screen that either creates a new group from a comma-separated list of player names or adds one
 * typed player to an existing group, depending on whether an existing group was passed in. The
 * text field and the button both lead to submit(), which also runs when Enter is pressed while the
 * field has focus. Each request goes through the shared social manager asynchronously, and its
 * completion is handed back to the client's executor. There, a failure becomes the status line and
 * a success returns to the parent screen.
 */
package px86.friendmod.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;

public final class FriendModGroupCreateScreen extends class_437 {
	private final class_437 parent;
	private final List<BackendClient.FriendResult> friends;
	private final BackendClient.GroupResult existingGroup;
	private final SocialManager socialManager = FriendModServices.socialManager();

	private class_342 nameField;
	private String statusMessage;

	public FriendModGroupCreateScreen(class_437 parent, List<BackendClient.FriendResult> friends) {
		this(parent, friends, null);
	}

	public FriendModGroupCreateScreen(
			class_437 parent,
			List<BackendClient.FriendResult> friends,
			BackendClient.GroupResult existingGroup
	) {
		super(class_2561.method_43470(existingGroup == null ? "New Group" : "Add to Group"));
		this.parent = parent;
		// A null friend list becomes an empty one, so renderForeground can iterate it without a
		// null check.
		this.friends = friends == null ? List.of() : friends;
		this.existingGroup = existingGroup;
		this.statusMessage = existingGroup == null
				? "Add your friends, separated by commas."
				: "Type a friend's name to add.";
	}

	@Override
	protected void method_25426() {
		super.method_25426();
		method_37067();
		method_37063(
				class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
					.method_46434(12, 10, 70, 20)
					.method_46431()
		);
		nameField = method_37063(new class_342(
				field_22793,
				16,
				80,
				field_22789 - 32,
				20,
				class_2561.method_43470(existingGroup == null ? "Members" : "Player")
		));
		// A create request takes a comma-separated list and gets room for 96 characters, while a
		// single player name is held to 16.
		nameField.method_1880(existingGroup == null ? 96 : 16);
		method_37063(
				class_4185.method_46430(class_2561.method_43470(existingGroup == null ? "Create" : "Add"), button -> submit())
					.method_46434(16, 108, 80, 20)
					.method_46431()
		);
	}

	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25419() {
		// With no client reference there is nothing to switch screens on, so closing does nothing.
		if (field_22787 != null) {
			MinecraftCompat.setScreen(field_22787, parent);
		}
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		method_52752(graphics);
		super.method_25394(graphics, mouseX, mouseY, partialTick);
		renderForeground(new Draw(graphics));
	}

	private void renderForeground(Draw graphics) {
		graphics.pushScale(1.25f);
		graphics.text(this.field_22793, this.field_22785, 13, 31, 0xFFFFFFFF);
		graphics.pop();
		String memberLabel = existingGroup == null ? "Member names" : "Add " + existingGroup.name();
		graphics.text(this.field_22793, class_2561.method_43470(memberLabel), 16, 64, 0xFFFFD966);
		// The hint listing known friends appears only when creating a group and only when at least
		// one friend exists.
		if (existingGroup == null && !friends.isEmpty()) {
			List<String> names = new ArrayList<>();
			for (BackendClient.FriendResult friend : friends) {
				names.add(friend.playerName());
			}
			graphics.text(this.field_22793, class_2561.method_43470("Friends: " + String.join(", ", names)), 16, 140, 0xFFA0A0A0);
		}
		if (statusMessage != null && !statusMessage.isBlank()) {
			// The status line sits 18 pixels above the bottom edge, so it follows the screen
			// height.
			graphics.text(this.field_22793, class_2561.method_43470(statusMessage), 16, this.field_22790 - 18, 0xFFFFFFFF);
		}
	}

	@Override
	public boolean method_25404(class_11908 keyEvent) {
		if (submitOnEnter(keyEvent.comp_4795())) {
			return true;
		}
		return super.method_25404(keyEvent);
	}

	// 257 and 335 are the Enter and keypad Enter key codes.
	private boolean submitOnEnter(int keyCode) {
		// Keys other than Enter return false, so the default handler still delivers typing to the
		// field.
		if (keyCode != 257 && keyCode != 335) {
			return false;
		}
		// Enter submits only while the name field has focus; otherwise it falls through to the
		// default handling.
		if (nameField == null || !nameField.method_25370()) {
			return false;
		}
		submit();
		return true;
	}

	private void submit() {
		if (field_22787 == null || nameField == null) {
			return;
		}
		String value = nameField.method_1882().trim();
		if (value.isBlank()) {
			statusMessage = "Type at least one name.";
			return;
		}
		// Adding to a group sends the whole trimmed text as one name, without splitting on commas.
		if (existingGroup != null) {
			// Both the status message and the screen change run inside execute. A failure with no
			// exception message falls back to a fixed text.
			socialManager.addGroupMember(field_22787, existingGroup.groupId(), value).whenComplete((ignored, throwable) -> field_22787.execute(() -> {
				if (throwable != null) {
					statusMessage = throwable.getMessage() == null ? "Couldn't add them." : throwable.getMessage();
					return;
				}
				method_25419();
			}));
			return;
		}
		List<String> members = new ArrayList<>();
		// For example, "Ann, ,Bob" splits into "Ann", " ", "Bob"; trimming and skipping blanks
		// gives [Ann, Bob]. Text made only of commas passes the blank check but yields an empty
		// list.
		for (String part : value.split(",")) {
			String name = part.trim();
			if (!name.isBlank()) {
				members.add(name);
			}
		}
		socialManager.createGroup(field_22787, null, members).whenComplete((group, throwable) -> field_22787.execute(() -> {
			if (throwable != null) {
				statusMessage = throwable.getMessage() == null ? "Couldn't create the group." : throwable.getMessage();
				return;
			}
			method_25419();
		}));
	}
}
