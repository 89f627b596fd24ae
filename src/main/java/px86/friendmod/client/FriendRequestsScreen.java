/*
 * Lets the player send a friend request by name and accept or reject up to six pending requests,
 * all through asynchronous SocialManager calls. Each completion handler runs inside
 * field_22787.execute, so the screen's fields are changed from that executor. On failure the
 * status line shows formatError's text. method_41843 rebuilds the widgets, keeping the name
 * field's text, cursor and focus across the rebuild and adding one Accept/Reject pair per listed
 * request. Init rebuilds and then reloads, and a successful reload replaces the list and rebuilds
 * again.
 */
package px86.friendmod.client;

import java.util.List;
import java.util.concurrent.CompletionException;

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

public final class FriendRequestsScreen extends class_437 {
    private final class_437 parent;
    private final SocialManager socialManager = FriendModServices.socialManager();
    private class_342 friendNameField;
    private List<BackendClient.FriendRequestResult> friendRequests = List.of();
    /**
     * Holds the typed name between rebuilds, because each rebuild creates a new text field.
     */
    private String pendingFriendName = "";
    /**
     * reloadRequests compares against the exact refreshing text, so that literal and this field
     * work together.
     */
    private String statusMessage = "Loading requests...";

    public FriendRequestsScreen(class_437 parent) {
        super(class_2561.method_43470("Add Friends"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.method_41843();
        this.reloadRequests();
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        if (this.field_22787 != null) {
            MinecraftCompat.setScreen(this.field_22787, this.parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_52752(context);
        super.method_25394(context, mouseX, mouseY, delta);
        this.renderForeground(new Draw(context));
    }

    private void renderForeground(Draw context) {
        int left = 16;
        int top = 40;
        context.pushScale(1.25f);
        // These coordinates are already in scaled space: 13 and 31 times 1.25 land near the
        // unscaled left margin of 16 and about 39 pixels down.
        context.text(this.field_22793, this.field_22785, 13, 31, 0xFFFFFFFF);
        context.pop();
        context.text(this.field_22793, class_2561.method_43470("Send a request"), left, top + 34, 0xFFFFD966);
        context.text(this.field_22793, class_2561.method_43470("Pending requests"), left, top + 96, 0xFFFFD966);

        if (!this.statusMessage.isBlank()) {
            context.text(this.field_22793, class_2561.method_43470(this.statusMessage), left, this.field_22790 - 18, 0xFFFFFFFF);
        }

        if (this.friendRequests.isEmpty()) {
            // Drawn at the same y as the first request row, and only when no rows exist.
            context.text(this.field_22793, class_2561.method_43470("No pending requests."), left, top + 122, 0xFFA0A0A0);
        }
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        if (this.submitOnEnter(keyInput.comp_4795())) {
            return true;
        }
        return super.method_25404(keyInput);
    }

    // Enter or keypad Enter submits while the name field is focused
    private boolean submitOnEnter(int keyCode) {
        if ((keyCode == 257 || keyCode == 335) && this.friendNameField != null && this.friendNameField.method_25370()) {
            this.sendFriendRequest();
            return true;
        }
        return false;
    }

    @Override
    protected void method_41843() {
        // Focus, cursor and text are read from the old field before the widgets are replaced,
        // otherwise they would be lost.
        boolean inputFocused = this.friendNameField != null && this.friendNameField.method_25370();
        int cursor = this.friendNameField != null ? this.friendNameField.method_1881() : 0;
        if (this.friendNameField != null) {
            this.pendingFriendName = this.friendNameField.method_1882();
        }
        this.method_37067();
        int left = 16;
        int top = 40;

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> this.method_25419())
            .method_46434(left, 10, 70, 20)
            .method_46431());

        this.friendNameField = this.method_37063(new class_342(this.field_22793, left, top + 54, 180, 20, class_2561.method_43470("Friend name")));
        this.friendNameField.method_1880(16);
        this.friendNameField.method_1852(this.pendingFriendName);
        // The saved cursor is clamped to the length of the restored text, so a shorter name never
        // gets a position past its end.
        this.friendNameField.method_1883(Math.min(cursor, this.pendingFriendName.length()), false);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Send Request"), button -> this.sendFriendRequest())
            .method_46434(left + 186, top + 54, 110, 20)
            .method_46431());

        // At most six rows are created, spaced 24 pixels apart from top+122; any further requests
        // are not shown.
        for (int index = 0; index < Math.min(this.friendRequests.size(), 6); index++) {
            BackendClient.FriendRequestResult request = this.friendRequests.get(index);
            int rowY = top + 122 + index * 24;
            // Each lambda captures its own request, so the button answers that request id even
            // after the list is replaced.
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Accept " + request.fromPlayerName()), button -> this.respondToRequest(request.requestId(), true))
                .method_46434(left, rowY, 160, 20)
                .method_46431());
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Reject"), button -> this.respondToRequest(request.requestId(), false))
                .method_46434(left + 166, rowY, 70, 20)
                .method_46431());
        }

        if (inputFocused) {
            this.method_25395(this.friendNameField);
        }
    }

    private void reloadRequests() {
        if (this.field_22787 == null) {
            return;
        }

        this.statusMessage = "Refreshing requests...";
        // On failure the old list and widgets stay in place. On success the status is cleared only
        // if it still shows the refreshing text, so a message set in the meantime, such as a send
        // confirmation, survives.
        this.socialManager.getFriendRequests(this.field_22787).whenComplete((requests, throwable) -> this.field_22787.execute(() -> {
            if (throwable != null) {
                this.statusMessage = formatError("refresh requests", throwable);
                return;
            }

            this.friendRequests = requests;
            if (this.statusMessage.equals("Refreshing requests...")) {
                this.statusMessage = "";
            }
            this.method_41843();
        }));
    }

    private void sendFriendRequest() {
        if (this.field_22787 == null || this.friendNameField == null) {
            return;
        }

        // The name is trimmed, and a blank name sets a prompt without calling the service.
        String friendName = this.friendNameField.method_1882().trim();
        if (friendName.isBlank()) {
            this.statusMessage = "Enter a friend name first.";
            return;
        }

        this.socialManager.sendFriendRequest(this.field_22787, friendName).whenComplete((ignored, throwable) -> this.field_22787.execute(() -> {
            if (throwable != null) {
                this.statusMessage = formatError("send friend request", throwable);
                return;
            }

            // Both the saved name and the field are cleared; otherwise the rebuild started by the
            // reload would restore the old name.
            this.pendingFriendName = "";
            this.friendNameField.method_1852("");
            // The reload comes first because it sets the refreshing text. The confirmation written
            // next replaces it, and reloadRequests then leaves the confirmation in place.
            this.reloadRequests();
            this.statusMessage = "Friend request sent to " + friendName + ".";
        }));
    }

    private void respondToRequest(String requestId, boolean accept) {
        if (this.field_22787 == null) {
            return;
        }

        this.socialManager.respondToFriendRequest(this.field_22787, requestId, accept).whenComplete((ignored, throwable) -> this.field_22787.execute(() -> {
            if (throwable != null) {
                this.statusMessage = formatError(accept ? "accept request" : "reject request", throwable);
                return;
            }

            // Same order as after sending: the result message is written after the reload starts,
            // so the reload does not clear it.
            this.reloadRequests();
            this.statusMessage = accept ? "Friend request accepted." : "Friend request rejected.";
        }));
    }

    private static String formatError(String action, Throwable throwable) {
        // Removes one CompletionException wrapper to reach the message of the underlying error.
        // Example: "Failed to send friend request: timeout"; a null or blank message gives just
        // "Failed to send friend request."
        Throwable root = throwable instanceof CompletionException && throwable.getCause() != null ? throwable.getCause() : throwable;

        String message = root.getMessage();
        if (message != null && !message.isBlank()) {
            return "Failed to " + action + ": " + message;
        }

        return "Failed to " + action + ".";
    }

}
