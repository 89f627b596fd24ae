package px86.friendmod.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.class_1011;
import net.minecraft.class_1068;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_642;
import net.minecraft.class_8685;

import org.w3c.dom.Node;

import px86.friendmod.FriendMod;
import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.compat.SkinCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;
import px86.friendmod.service.SocialManager;
import px86.friendmod.service.WorldSessionController;

public final class FriendModSocialScreen extends class_437 {
    /**
     * Number of method_25393 calls between full reloads.
     */
    private static final int AUTO_REFRESH_TICKS = 100;
    private static final int LEFT_PANE_WIDTH = 168;
    private static final int FRIEND_ROW_HEIGHT = 24;
    private static final float SIDEBAR_TITLE_SCALE = 1.2F;
    private static final int CHAT_PADDING = 10;
    private static final int CHAT_BUBBLE_PADDING = 6;
    private static final int CHAT_BUBBLE_SPACING = 8;
    private static final int CHAT_LINE_HEIGHT = 10;
    private static final int CHAT_HEAD_SIZE = 14;
    private static final int CHAT_HEAD_GAP = 4;
    private static final int CHAT_HEAD_TIME_GAP = 2;
    private static final float CHAT_HEAD_TIME_SCALE = 0.5F;
    private static final int CHAT_MEDIA_GAP = 6;
    private static final int CHAT_INVITE_GAP = 6;
    private static final int CHAT_INVITE_HEIGHT = 42;
    private static final int CHAT_INVITE_MAX_WIDTH = 148;
    private static final int CHAT_MEDIA_MAX_WIDTH = 176;
    private static final int CHAT_MEDIA_MAX_HEIGHT = 132;
    private static final int CHAT_MEDIA_PLACEHOLDER_WIDTH = 160;
    private static final int CHAT_MEDIA_PLACEHOLDER_HEIGHT = 112;
    private static final int CHAT_MEDIA_TEXTURE_MAX_WIDTH = 320;
    private static final int CHAT_MEDIA_TEXTURE_MAX_HEIGHT = 240;
    private static final int CHAT_VIDEO_CONTROLS_HEIGHT = 16;
    private static final int CHAT_VIDEO_PLAY_WIDTH = 14;

    private static final Pattern LINK_PATTERN = Pattern.compile("(https?://\\S+|www\\.\\S+)", Pattern.CASE_INSENSITIVE);
    /**
     * Any standalone three-digit number in an error message is taken as the status code.
     */
    private static final Pattern HTTP_STATUS_PATTERN = Pattern.compile("\\b(\\d{3})\\b");
    /**
     * Formats clock times such as 3:07 PM.
     */
    private static final DateTimeFormatter CHAT_TIME_FORMATTER = DateTimeFormatter.ofPattern("h:mm a");
    /**
     * Shared by all skin downloads. With NORMAL, redirects are followed except from HTTPS to HTTP.
     */
    private static final HttpClient SKIN_HTTP_CLIENT = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build();

    private final class_437 parent;
    private final BackendClient backendClient = FriendModServices.backendClient();
    private final SocialManager socialManager = FriendModServices.socialManager();
    private final WorldSessionController sessionController = FriendModServices.worldSessionController();

    private class_342 chatField;

    private List<BackendClient.FriendResult> friends = List.of();
    private List<BackendClient.GroupResult> groups = List.of();
    private List<BackendClient.FriendRequestResult> friendRequests = List.of();
    private List<BackendClient.ChatMessageResult> chatMessages = List.of();
    /**
     * Keyed by the trimmed, lowercased friend name.
     */
    private final Map<String, ConversationSortKey> conversationSortKeysByFriend = new HashMap<>();
    /**
     * Keyed by "uuid:lowercased name"; the in-flight set keeps downloads to one per key.
     */
    private final Map<String, class_8685> resolvedSkinTextures = new HashMap<>();
    private final Set<String> skinFetchesInFlight = new HashSet<>();
    /**
     * These three collections are keyed by mediaCacheKey. Nothing removes entries from
     * failedChatMedia, so a failed item is not retried while this screen lives.
     */
    private final Map<String, EmbeddedMediaTexture> resolvedChatMedia = new HashMap<>();
    private final Set<String> mediaFetchesInFlight = new HashSet<>();
    private final Set<String> failedChatMedia = new HashSet<>();
    /**
     * Optimistic sends awaiting their server copy; friendName holds a friend name or a group
     * conversation key.
     */
    private final List<PendingOutgoingMessage> pendingOutgoingMessages = new ArrayList<>();

    /**
     * An empty string means nothing is selected. The select methods keep at most one of the two
     * non-empty.
     */
    private String selectedFriendName = "";
    private String selectedGroupId = "";
    private String pendingChatMessage = "";
    private String statusMessage = "";

    private int refreshTicks;
    private int chatScrollOffset;
    private int chatScrollMax;
    private List<LinkHitbox> renderedLinks = List.of();
    private List<InviteHitbox> renderedInvites = List.of();
    private List<VideoControlHitbox> renderedVideoControls = List.of();
    private VideoControlHitbox draggingVideoSeek;
    /**
     * Null while there is nothing to scroll, so click handling skips the scrollbar.
     */
    private ScrollbarState chatScrollbarState;
    private boolean draggingChatScrollbar;
    private int chatScrollbarGrabOffset;
    private int friendScrollOffset;
    private ScrollbarState friendScrollbarState;
    private boolean draggingFriendScrollbar;
    private int friendScrollbarGrabOffset;

    public FriendModSocialScreen(class_437 parent) {
        super(class_2561.method_43470("Friends"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Widgets are built before the first reload so the screen is usable while requests run;
        // the reload rebuilds them when data arrives.
        super.method_25426();
        method_41843();
        reloadAll();
    }

    @Override
    public void method_25393() {
        refreshTicks++;
        if (refreshTicks >= AUTO_REFRESH_TICKS) {
            refreshTicks = 0;
            reloadAll();
        }
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // Video players are closed before the parent screen is restored.
        closeChatVideoPlayers();
        if (field_22787 != null) {
            MinecraftCompat.setScreen(this.field_22787, this.parent);
        }
    }

    private void closeChatVideoPlayers() {
        ChatVideoPlayer.pauseActive();
        for (EmbeddedMediaTexture texture : this.resolvedChatMedia.values()) {
            if (texture.video() != null) {
                texture.video().close(this.field_22787);
            }
        }
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        // The foreground is drawn after the superclass call, so chat text and titles end up on
        // top.
        method_52752(graphics);
        super.method_25394(graphics, mouseX, mouseY, delta);
        renderForeground(new Draw(graphics), mouseX, mouseY, delta);
    }

    private void renderForeground(Draw context, int mouseX, int mouseY, float delta) {
        // isWithinChatArea repeats these coordinates; change both together.
        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        int chatAreaTop = 58;
        int chatAreaBottom = this.field_22790 - 56;
        int chatAreaLeft = rightLeft - 4;
        int chatAreaRight = this.field_22789 - 12;
        BackendClient.FriendResult selectedFriend = selectedFriend();

        renderFriendScrollbar(context);
        context.fill(dividerX, 8, dividerX + 1, this.field_22790 - 8, 0x55FFFFFF);
        context.pushScale(SIDEBAR_TITLE_SCALE);
        // The y coordinate is divided by the scale so the text lands at the unscaled position; a
        // title top of 62 at 1.2 becomes 52.
        context.text(this.field_22793, class_2561.method_43470("Friends"), 10, Math.round(sidebarTitleTop() / SIDEBAR_TITLE_SCALE), 0xFFFFD966);
        context.pop();

        if (!this.statusMessage.isBlank()) {
            context.text(this.field_22793, class_2561.method_43470(this.statusMessage), 14, this.field_22790 - 18, 0xFFFFFFFF);
        }

        if (this.friends.isEmpty() && this.groups.isEmpty()) {
            context.text(this.field_22793, class_2561.method_43470("No friends yet."), 14, friendListTop(), 0xFFA0A0A0);
        }

        BackendClient.GroupResult selectedGroup = selectedGroup();
        if (selectedFriend == null && selectedGroup == null) {
            // Old hitboxes and scroll state are reset so clicks cannot hit links from a
            // conversation no longer shown.
            this.renderedLinks = List.of();
            this.renderedInvites = List.of();
            this.chatScrollMax = 0;
            this.chatScrollbarState = null;
            context.pushScale(1.15F);
            context.text(this.field_22793, this.field_22785, Math.round(rightLeft / 1.15F), 14, 0xFFFFFFFF);
            context.pop();
            context.text(
                this.field_22793,
                class_2561.method_43470("Pick a friend or group from the left to chat."),
                rightLeft,
                44,
                0xFFA0A0A0
            );
            return;
        }

        context.pushScale(1.15F);
        context.text(this.field_22793, class_2561.method_43470(selectedGroup != null ? selectedGroup.name() : selectedFriend.playerName()), Math.round(rightLeft / 1.15F), 14, 0xFFFFFFFF);
        context.pop();

        if (selectedGroup != null) {
            context.text(
                this.field_22793,
                class_2561.method_43470(String.join(", ", selectedGroup.memberNames())),
                rightLeft,
                32,
                0xFFD8D8D8
            );
        } else {
            context.text(this.field_22793, class_2561.method_43470(formatPresenceLabel(selectedFriend.status())), rightLeft, 32, statusColor(selectedFriend.status()));
            String hostLine = selectedFriendActivityLabel(selectedFriend);
            if (!hostLine.isBlank()) {
                context.text(this.field_22793, class_2561.method_43470(hostLine), rightLeft, 46, 0xFFD8D8D8);
            }
        }

        context.fill(chatAreaLeft, chatAreaTop - 6, chatAreaRight, chatAreaBottom, 0x22000000);
        if (this.chatMessages.isEmpty()) {
            // Same reset as with no selection, since there are no bubbles to hit.
            this.renderedLinks = List.of();
            this.renderedInvites = List.of();
            this.chatScrollMax = 0;
            this.chatScrollbarState = null;
            context.text(this.field_22793, class_2561.method_43470("No messages yet."), rightLeft + 8, chatAreaTop + 8, 0xFFA0A0A0);
        } else {
            renderChatMessages(context, mouseX, mouseY, selectedFriend, chatAreaLeft, chatAreaTop, chatAreaRight, chatAreaBottom);
        }
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        if (submitChatOnEnter(keyInput.comp_4795())) {
            return true;
        }
        return super.method_25404(keyInput);
    }

    private boolean submitChatOnEnter(int keyCode) {
        // Submits only while the chat field has focus, so these keys still reach other widgets.
        if ((keyCode == 257 || keyCode == 335) && this.chatField != null && this.chatField.method_25370()) {
            sendChat();
            return true;
        }
        return false;
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (isWithinFriendList(mouseX, mouseY) && friendScrollMax() > 0) {
            // The friend list moves one row per wheel event, whatever its size; scrolling up shows
            // earlier rows.
            int delta = verticalAmount > 0 ? -1 : verticalAmount < 0 ? 1 : 0;
            return setFriendScrollOffset(this.friendScrollOffset + delta);
        }

        if (isWithinChatArea(mouseX, mouseY) && this.chatScrollMax > 0) {
            // A positive wheel amount raises chatScrollOffset, which moves the bottom-anchored
            // chat down and shows older messages. Each wheel unit is 22 px, and the result stays
            // within 0..chatScrollMax.
            this.chatScrollOffset = clamp(this.chatScrollOffset + (int) Math.round(verticalAmount * 22), 0, this.chatScrollMax);
            return true;
        }

        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled) {
        // The superclass click is passed as a supplier so scrollbar drags win over widgets, while
        // widgets still win over chat links, invites and video controls.
        if (handleMouseClicked(click.comp_4798(), click.comp_4799(), click.method_74245(), () -> super.method_25402(click, doubled))) {
            return true;
        }
        // For the left button, handleMouseClicked has already run the superclass click through
        // superClick. Returning false here instead of calling super again keeps one click from
        // reaching the widgets twice.
        return click.method_74245() == 0 ? false : super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY) {
        if (handleMouseDragged(click.comp_4798(), click.comp_4799())) {
            return true;
        }
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (handleMouseReleased()) {
            return true;
        }
        return super.method_25406(click);
    }

    private boolean handleMouseClicked(double mouseX, double mouseY, int button, BooleanSupplier superClick) {
        if (button != 0) {
            return false;
        }

        if (this.friendScrollbarState != null && this.friendScrollbarState.containsTrack(mouseX, mouseY)) {
            this.draggingFriendScrollbar = true;
            // Grabbing the thumb keeps the pointer at the same spot on it while dragging. Clicking
            // elsewhere on the track centres the thumb under the pointer; for a 44 px thumb the
            // grab offset is 22.
            this.friendScrollbarGrabOffset = this.friendScrollbarState.containsThumb(mouseX, mouseY)
                ? (int) Math.round(mouseY) - this.friendScrollbarState.thumbTop()
                : this.friendScrollbarState.thumbHeight() / 2;
            updateFriendScrollFromMouse(mouseY);
            return true;
        }

        if (this.chatScrollbarState != null && this.chatScrollbarState.containsTrack(mouseX, mouseY)) {
            this.draggingChatScrollbar = true;
            this.chatScrollbarGrabOffset = this.chatScrollbarState.containsThumb(mouseX, mouseY)
                ? (int) Math.round(mouseY) - this.chatScrollbarState.thumbTop()
                : this.chatScrollbarState.thumbHeight() / 2;
            updateChatScrollFromMouse(mouseY);
            return true;
        }

        if (superClick.getAsBoolean()) {
            return true;
        }

        // Chat hitboxes count only inside the chat box, so parts of bubbles clipped by the scissor
        // are not clickable.
        if (!isWithinChatArea(mouseX, mouseY)) {
            return false;
        }

        // Video controls are checked first, then invites, then links; the first hit consumes the
        // click.
        for (VideoControlHitbox hitbox : this.renderedVideoControls) {
            if (hitbox.contains(mouseX, mouseY)) {
                if (hitbox.seek()) {
                    this.draggingVideoSeek = hitbox;
                    hitbox.player().seekToRatio(this.field_22787, hitbox.ratio(mouseX));
                } else {
                    hitbox.player().toggle(this.field_22787);
                }
                return true;
            }
        }

        for (InviteHitbox hitbox : this.renderedInvites) {
            if (hitbox.contains(mouseX, mouseY)) {
                // World invites join by code, and server invites need an address. Otherwise the
                // click is consumed without any action.
                if ("world".equals(hitbox.inviteType())) {
                    this.sessionController.beginJoinFlow(this.field_22787, hitbox.joinCode(), this::updateStatus);
                } else if (hitbox.serverAddress() != null) {
                    this.sessionController.beginJoinServerFlow(this.field_22787, hitbox.serverName(), hitbox.serverAddress(), this::updateStatus);
                }
                return true;
            }
        }

        for (LinkHitbox hitbox : this.renderedLinks) {
            if (hitbox.contains(mouseX, mouseY)) {
                class_156.method_668().method_673(hitbox.uri());
                return true;
            }
        }

        return false;
    }

    private boolean handleMouseDragged(double mouseX, double mouseY) {
        // Only one drag is active at a time, since the click that starts a drag returns at once.
        if (this.draggingFriendScrollbar && this.friendScrollbarState != null) {
            updateFriendScrollFromMouse(mouseY);
            return true;
        }

        if (this.draggingChatScrollbar && this.chatScrollbarState != null) {
            updateChatScrollFromMouse(mouseY);
            return true;
        }

        if (this.draggingVideoSeek != null) {
            this.draggingVideoSeek.player().seekToRatio(this.field_22787, this.draggingVideoSeek.ratio(mouseX));
            return true;
        }

        return false;
    }

    private boolean handleMouseReleased() {
        if (this.draggingFriendScrollbar) {
            this.draggingFriendScrollbar = false;
            return true;
        }
        if (this.draggingChatScrollbar) {
            this.draggingChatScrollbar = false;
            return true;
        }
        if (this.draggingVideoSeek != null) {
            this.draggingVideoSeek = null;
            return true;
        }
        return false;
    }

    /**
     * Re-creates every button and the chat field. The old field's text, cursor and focus are saved
     * first and restored on the new one.
     */
    protected void method_41843() {
        boolean chatFocused = this.chatField != null && this.chatField.method_25370();
        int chatCursor = this.chatField != null ? this.chatField.method_1881() : 0;
        if (this.chatField != null) {
            this.pendingChatMessage = this.chatField.method_1882();
        }

        this.method_37067();

        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        BackendClient.FriendResult selectedFriend = selectedFriend();

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Back"), button -> method_25419())
            .method_46434(12, 10, dividerX - 24, 20)
            .method_46431());
        // Hidden when the parent is a class_433; sidebarControlsBottom shrinks by 24 to match.
        if (!isPauseScreenParent()) {
            this.method_37063(class_4185.method_46430(this.socialManager.presenceButtonLabel(), button -> cyclePresenceMode())
                .method_46434(12, 34, dividerX - 24, 20)
                .method_46431());
        }
        // Group buttons are laid out right to left. On a 400 px screen, Leave spans 330-388, Add
        // 284-330 and Invite 218-284.
        if (selectedGroup() != null) {
            int actionRight = this.field_22789 - 12;
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Leave"), button -> leaveSelectedGroup())
                .method_46434(actionRight - 58, 10, 58, 20)
                .method_46431());
            actionRight -= 58;
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Add"), button -> promptAddGroupMember())
                .method_46434(actionRight - 46, 10, 46, 20)
                .method_46431());
            actionRight -= 46;
            if (canSendInvite()) {
                this.method_37063(class_4185.method_46430(class_2561.method_43470("Invite"), button -> sendInvite())
                    .method_46434(actionRight - 66, 10, 66, 20)
                    .method_46431());
            }
        } else if (selectedFriend != null) {
            // Join appears when any target exists. joinFriend picks the one that applies and may
            // still report the friend as unavailable.
            boolean canInvite = canSendInvite();
            boolean canJoin = selectedFriend.currentWorldJoinCode() != null
                || selectedFriend.currentServerAddress() != null
                || selectedFriend.currentWorldAddress() != null;
            int actionRight = this.field_22789 - 12;
            this.method_37063(class_4185.method_46430(class_2561.method_43470("Unfriend"), button -> unfriendSelected())
                .method_46434(actionRight - 70, 10, 70, 20)
                .method_46431());
            actionRight -= 70;
            if (canInvite) {
                actionRight -= 66;
                this.method_37063(class_4185.method_46430(class_2561.method_43470("Invite"), button -> sendInvite())
                    .method_46434(actionRight, 10, 66, 20)
                    .method_46431());
            }
            if (canJoin) {
                actionRight -= 66;
                this.method_37063(class_4185.method_46430(class_2561.method_43470("Join"), button -> joinFriend(selectedFriend))
                    .method_46434(actionRight, 10, 66, 20)
                    .method_46431());
            }
        }

        // The offset is clamped before slicing, since a reload may have removed entries.
        clampFriendScroll();
        int visibleRows = friendListVisibleRows();
        int start = this.friendScrollOffset;
        List<SidebarEntry> entries = sidebarEntries();
        int end = Math.min(entries.size(), start + visibleRows);
        // Rows are narrower while the scrollbar shows: 12 + 134 ends at 146, left of the track at
        // 158. Otherwise rows end at 156.
        int buttonWidth = friendScrollMax() > 0 ? 134 : 144;
        for (int index = start; index < end; index++) {
            SidebarEntry entry = entries.get(index);
            int rowY = friendListTop() + ((index - start) * FRIEND_ROW_HEIGHT);
            class_5250 buttonText = class_2561.method_43473();
            // Unread conversations get a red "* " prefix.
            if (this.socialManager.hasUnreadMessages(entry.conversationKey())) {
                buttonText = buttonText.method_10852(
                    class_2561.method_43470("* ").method_27694(style -> style.method_36139(0xFF5555))
                );
            }
            StringBuilder label = new StringBuilder(entry.label());
            if (entry.friend() != null) {
                BackendClient.FriendResult friend = entry.friend();
                // The offline and DND labels take the place of the hosting star.
                if ("offline".equalsIgnoreCase(friend.status())) {
                    label.append(" [offline]");
                } else if ("do_not_disturb".equalsIgnoreCase(friend.status())) {
                    label.append(" [DND]");
                } else if (friend.currentWorldJoinCode() != null) {
                    label.append(" *");
                }
            }
            // Labels longer than 22 characters are cut to 19 plus "...".
            buttonText = buttonText.method_10852(class_2561.method_43470(trimLine(label.toString(), 22)));
            if (entry.selected(this.selectedFriendName, this.selectedGroupId)) {
                buttonText = buttonText.method_27661().method_27694(style -> style.method_36139(0x55FF55));
            }
            this.method_37063(class_4185.method_46430(buttonText, button -> selectSidebarEntry(entry))
                .method_46434(12, rowY, buttonWidth, 20)
                .method_46431());
        }

        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("New Group"),
                button -> MinecraftCompat.setScreen(this.field_22787, new FriendModGroupCreateScreen(this, this.friends))
            )
            .method_46434(12, this.field_22790 - 96, dividerX - 24, 20)
            .method_46431());

        this.method_37063(class_4185.method_46430(
                addFriendsButtonLabel(),
                button -> MinecraftCompat.setScreen(this.field_22787, new FriendRequestsScreen(this))
            )
            .method_46434(12, this.field_22790 - 72, dividerX - 24, 20)
            .method_46431());
        this.method_37063(class_4185.method_46430(
                class_2561.method_43470("Options"),
                button -> MinecraftCompat.setScreen(this.field_22787, new FriendModOptionsScreen(this))
            )
            .method_46434(12, this.field_22790 - 48, dividerX - 24, 20)
            .method_46431());

        // The field ends at width - 98, leaving 16 px before the 70 px Send button.
        this.chatField = this.method_37063(new class_342(
            this.field_22793,
            rightLeft,
            this.field_22790 - 40,
            this.field_22789 - rightLeft - 98,
            20,
            class_2561.method_43470("Message")
        ));
        this.chatField.method_1880(200);
        this.chatField.method_1852(this.pendingChatMessage);
        // The restored text may be shorter than the old cursor position, for example empty after a
        // send.
        this.chatField.method_1883(Math.min(chatCursor, this.pendingChatMessage.length()), false);
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Send"), button -> sendChat())
            .method_46434(this.field_22789 - 82, this.field_22790 - 40, 70, 20)
            .method_46431());

        if (chatFocused) {
            this.method_25395(this.chatField);
        }
    }

    private void reloadAll() {
        if (this.field_22787 == null) {
            return;
        }

        // The key is captured before any request. If the user switches conversation while the
        // refresh is in flight, the fetched messages are then not shown in the newly opened one.
        String refreshedConversationKey = viewedConversationKey();
        CompletableFuture<FriendRefreshResult> friendsFuture = this.socialManager.getFriends(this.field_22787)
            .thenCompose(this::loadFriendRefreshResult);
        CompletableFuture<List<BackendClient.FriendRequestResult>> requestsFuture = this.socialManager.getFriendRequests(this.field_22787);
        CompletableFuture<List<BackendClient.GroupResult>> groupsFuture = this.socialManager.getGroups(this.field_22787);

        // allOf fails if any of the three requests fails. In that case only the status line
        // changes, and the previous friends, groups and requests stay on screen. The join calls
        // below cannot throw, because allOf completed normally.
        CompletableFuture.allOf(friendsFuture, requestsFuture, groupsFuture)
            .whenComplete((ignored, throwable) -> this.field_22787.execute(() -> {
                if (throwable != null) {
                    this.statusMessage = formatError("refresh friends", throwable);
                    return;
                }

                FriendRefreshResult refreshResult = friendsFuture.join();
                this.friends = refreshResult.friends();
                this.groups = groupsFuture.join();
                this.socialManager.rememberGroups(this.groups);
                this.friendRequests = requestsFuture.join();
                // If the viewed conversation changed in the meantime, chatMessages is left alone;
                // selectFriend or selectGroup fills it with its own request.
                if (refreshedConversationKey.equals(viewedConversationKey())) {
                    this.chatMessages = refreshResult.selectedChatMessages();
                }
                pruneDeliveredPendingMessages(this.chatMessages);
                String conversationKey = viewedConversationKey();
                // Read state is only updated when there are messages to mark.
                if (!conversationKey.isBlank() && !this.chatMessages.isEmpty()) {
                    this.socialManager.markConversationRead(conversationKey, this.chatMessages);
                }

                // Selections that vanished from the fresh lists are cleared. Friend names match
                // case-insensitively, group ids exactly.
                if (!this.selectedFriendName.isBlank() && this.friends.stream().noneMatch(friend -> friend.playerName().equalsIgnoreCase(this.selectedFriendName))) {
                    this.selectedFriendName = "";
                    this.chatMessages = List.of();
                }
                if (!this.selectedGroupId.isBlank() && this.groups.stream().noneMatch(group -> group.groupId().equals(this.selectedGroupId))) {
                    this.selectedGroupId = "";
                    if (this.selectedFriendName.isBlank()) {
                        this.chatMessages = List.of();
                    }
                }

                // A successful refresh clears any earlier error.
                this.statusMessage = "";
                method_41843();
            }));
    }

    private void selectSidebarEntry(SidebarEntry entry) {
        if (entry.group() != null) {
            selectGroup(entry.group());
            return;
        }
        selectFriend(entry.friend().playerName());
    }

    /**
     * Selection state changes at once, while the previous conversation's messages stay until the
     * new ones arrive.
     */
    private void selectGroup(BackendClient.GroupResult group) {
        this.selectedGroupId = group.groupId();
        this.selectedFriendName = "";
        this.statusMessage = "";
        this.pendingChatMessage = "";
        this.chatScrollOffset = 0;

        if (this.field_22787 == null) {
            return;
        }

        this.socialManager.getGroupMessages(this.field_22787, group.groupId())
            .whenComplete((messages, throwable) -> this.field_22787.execute(() -> {
                // Responses for a group that is no longer selected are dropped before the error is
                // checked, so a late failure never overwrites the status of the current
                // conversation.
                if (!group.groupId().equals(this.selectedGroupId)) {
                    return;
                }
                if (throwable != null) {
                    this.statusMessage = formatError("load chat", throwable);
                    return;
                }

                this.chatMessages = messages;
                pruneDeliveredPendingMessages(messages);
                this.socialManager.markConversationRead(group.conversationKey(), messages);
                this.statusMessage = "";
                method_41843();
            }));
    }

    private void selectFriend(String friendName) {
        this.selectedFriendName = friendName;
        this.selectedGroupId = "";
        this.statusMessage = "";
        this.pendingChatMessage = "";
        this.chatScrollOffset = 0;

        if (this.field_22787 == null) {
            return;
        }

        this.socialManager.getChatMessages(this.field_22787, friendName)
            .whenComplete((messages, throwable) -> this.field_22787.execute(() -> {
                // Same stale-response guard as selectGroup. The comparison here is exact, so it
                // passes only for the string this call stored.
                if (!friendName.equals(this.selectedFriendName)) {
                    return;
                }
                if (throwable != null) {
                    this.statusMessage = formatError("load chat", throwable);
                    return;
                }

                this.chatMessages = messages;
                pruneDeliveredPendingMessages(messages);
                this.socialManager.markConversationRead(friendName, messages);
                this.statusMessage = "";
                method_41843();
            }));
    }

    /**
     * The text is trimmed, cleared from the field before the request and restored on failure. The
     * view jumps back to the newest message.
     */
    private void sendChat() {
        if (this.field_22787 == null || this.chatField == null) {
            return;
        }

        if (this.selectedFriendName.isBlank() && this.selectedGroupId.isBlank()) {
            this.statusMessage = "Select a friend or group first.";
            return;
        }

        String message = this.chatField.method_1882().trim();
        if (message.isBlank()) {
            this.statusMessage = "Type a chat message first.";
            return;
        }

        this.pendingChatMessage = "";
        this.chatField.method_1852("");
        this.chatScrollOffset = 0;

        if (!this.selectedGroupId.isBlank()) {
            sendGroupChat(message);
            return;
        }

        String friendName = this.selectedFriendName;
        // The optimistic copy is shown at once in the pending colour. localId only needs to differ
        // among this screen's pending messages, because sameMessage compares nothing else.
        PendingOutgoingMessage pendingMessage = new PendingOutgoingMessage(
            String.valueOf(System.nanoTime()),
            currentClientProfileId(),
            currentClientPlayerName(),
            friendName,
            message,
            true,
            null,
            null,
            null,
            Instant.now().toString(),
            null
        );
        this.pendingOutgoingMessages.add(pendingMessage);
        // Re-sorting now uses the pending message's createdAt, so the friend moves to the top of
        // the sidebar before the server answers.
        sortFriendsByConversation(List.of(new FriendConversation(friendName, this.chatMessages)));
        method_41843();

        this.socialManager.sendChatMessage(this.field_22787, friendName, message)
            .whenComplete((sentMessage, throwable) -> this.field_22787.execute(() -> {
                if (throwable != null) {
                    // On failure the optimistic copy is removed and the friend order is recomputed
                    // without it.
                    this.pendingOutgoingMessages.removeIf(existing -> existing.sameMessage(pendingMessage));
                    sortFriendsByConversation(List.of(new FriendConversation(friendName, this.chatMessages)));
                    method_41843();
                    // The text is put back only after method_41843, which copies the then-empty
                    // field into pendingChatMessage. In the other order the restored text would be
                    // overwritten.
                    this.pendingChatMessage = message;
                    this.chatField.method_1852(message);
                    this.statusMessage = formatError("send chat", throwable);
                    return;
                }

                // withServerState sets pending to the queued flag, so a queued message keeps the
                // pending colour. It leaves pendingOutgoingMessages only when a later fetch
                // returns its server id.
                PendingOutgoingMessage serverTrackedMessage = pendingMessage.withServerState(
                    sentMessage.messageId(),
                    sentMessage.media(),
                    sentMessage.invite(),
                    sentMessage.queued(),
                    sentMessage.createdAt(),
                    sentMessage.dispatchAt()
                );
                replacePendingMessage(pendingMessage, serverTrackedMessage);
                this.statusMessage = "";
                sortFriendsByConversation(List.of(new FriendConversation(friendName, this.chatMessages)));
                method_41843();
                // A delivered message is re-fetched so the server copy replaces the local one.
                // Pruning runs before the list is swapped in, so this update does not show both
                // copies.
                if (!sentMessage.queued()) {
                    this.socialManager.getChatMessages(this.field_22787, friendName)
                        .whenComplete((messages, refreshThrowable) -> this.field_22787.execute(() -> {
                            if (refreshThrowable != null) {
                                this.statusMessage = formatError("refresh chat", refreshThrowable);
                                return;
                            }

                            pruneDeliveredPendingMessages(messages);
                            // Names are compared trimmed and lowercased. If the user has moved to
                            // another conversation, only the sort keys are updated.
                            if (normalizeName(friendName).equals(normalizeName(this.selectedFriendName))) {
                                this.chatMessages = messages;
                            }
                            sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                        }));
                }
            }));
    }

    /**
     * An active world invite takes precedence over the current server.
     */
    private void sendInvite() {
        if (this.field_22787 == null || (this.selectedFriendName.isBlank() && this.selectedGroupId.isBlank())) {
            return;
        }

        if (!this.selectedGroupId.isBlank()) {
            sendGroupInvite();
            return;
        }

        String friendName = this.selectedFriendName;
        WorldSessionController.ActiveInvite activeInvite = this.sessionController.activeInvite();
        CompletableFuture<BackendClient.ChatMessageResult> inviteFuture;
        if (activeInvite != null) {
            inviteFuture = this.socialManager.sendWorldInvite(
                this.field_22787,
                friendName,
                activeInvite.sessionId()
            );
        } else {
            ServerInviteTarget server = currentServerInviteTarget();
            if (server == null || server.address() == null || server.address().isBlank()) {
                this.statusMessage = "That world is unavailable right now";
                return;
            }

            inviteFuture = this.socialManager.sendServerInvite(
                this.field_22787,
                friendName,
                server.name(),
                server.address()
            );
        }

        inviteFuture.whenComplete((message, throwable) -> this.field_22787.execute(() -> {
                if (throwable != null) {
                    this.statusMessage = formatError("send invite", throwable);
                    return;
                }

                this.statusMessage = "";
                // The chat is refreshed only when the invite went to this friend, with names
                // compared trimmed and lowercased.
                if (normalizeName(friendName).equals(normalizeName(message.toPlayerName()))) {
                    this.socialManager.getChatMessages(this.field_22787, friendName)
                        .whenComplete((messages, refreshThrowable) -> this.field_22787.execute(() -> {
                            if (refreshThrowable != null) {
                                this.statusMessage = formatError("refresh chat", refreshThrowable);
                                return;
                            }

                            if (normalizeName(friendName).equals(normalizeName(this.selectedFriendName))) {
                                this.chatMessages = messages;
                            }
                            sortFriendsByConversation(List.of(new FriendConversation(friendName, messages)));
                            method_41843();
                        }));
                }
            }));
    }

    /**
     * Order matters: first a session with an address, then a server, then a join code. An address
     * alone is reported as unavailable.
     */
    private void joinFriend(BackendClient.FriendResult friend) {
        if (friend.currentWorldSessionId() != null && friend.currentWorldAddress() != null) {
            this.sessionController.beginJoinFriendFlow(this.field_22787, friend.currentWorldSessionId(), friend.playerName(), this::updateStatus);
            return;
        }

        if (friend.currentServerAddress() != null) {
            this.sessionController.beginJoinServerFlow(this.field_22787, friend.currentServerName(), friend.currentServerAddress(), this::updateStatus);
            return;
        }

        if (friend.currentWorldJoinCode() != null) {
            this.sessionController.beginJoinFlow(this.field_22787, friend.currentWorldJoinCode(), this::updateStatus);
            return;
        }

        if (friend.currentWorldAddress() != null) {
            this.statusMessage = "That friend is unavailable right now.";
            return;
        }

        this.statusMessage = "That friend is not hosting a world.";
    }

    private void unfriendSelected() {
        BackendClient.FriendResult selectedFriend = selectedFriend();
        if (selectedFriend == null || this.field_22787 == null) {
            return;
        }

        // The selection is cleared only after the server confirms, and then everything reloads.
        this.socialManager.unfriend(this.field_22787, selectedFriend.playerName())
            .whenComplete((ignored, throwable) -> this.field_22787.execute(() -> {
                if (throwable != null) {
                    this.statusMessage = formatError("unfriend", throwable);
                    return;
                }

                this.selectedFriendName = "";
                this.chatMessages = List.of();
                this.statusMessage = "";
                reloadAll();
            }));
    }

    private void updateStatus(String status) {
        this.statusMessage = status;
    }

    private void cyclePresenceMode() {
        // Widgets are rebuilt so the presence button shows the new label.
        this.statusMessage = "Status set to " + this.socialManager.cyclePresenceMode() + ".";
        method_41843();
    }

    private class_2561 addFriendsButtonLabel() {
        class_5250 label = class_2561.method_43473();
        if (!this.friendRequests.isEmpty()) {
            label = label.method_10852(class_2561.method_43470("* ").method_27694(style -> style.method_36139(0xFF5555)));
        }
        return label.method_10852(class_2561.method_43470("Add Friends"));
    }

    private boolean isPauseScreenParent() {
        return this.parent instanceof class_433;
    }

    /**
     * Matches case-insensitively; returns null when the friend is no longer in the list.
     */
    private BackendClient.FriendResult selectedFriend() {
        if (this.selectedFriendName.isBlank()) {
            return null;
        }

        return this.friends.stream()
            .filter(friend -> friend.playerName().equalsIgnoreCase(this.selectedFriendName))
            .findFirst()
            .orElse(null);
    }

    /**
     * Returns the conversation key, which is the group key while a group is selected.
     */
    public String viewedFriendName() {
        return viewedConversationKey();
    }

    public String viewedConversationKey() {
        if (!this.selectedGroupId.isBlank()) {
            return SocialManager.groupConversationKey(this.selectedGroupId);
        }
        return this.selectedFriendName;
    }

    private BackendClient.GroupResult selectedGroup() {
        if (this.selectedGroupId.isBlank()) {
            return null;
        }

        return this.groups.stream()
            .filter(group -> group.groupId().equals(this.selectedGroupId))
            .findFirst()
            .orElse(null);
    }

    /**
     * Friends come first in activity order, then groups in server order. Scroll offsets index into
     * this list, which is rebuilt on every call.
     */
    private List<SidebarEntry> sidebarEntries() {
        List<SidebarEntry> entries = new ArrayList<>();
        for (BackendClient.FriendResult friend : this.friends) {
            entries.add(SidebarEntry.friend(friend));
        }
        for (BackendClient.GroupResult group : this.groups) {
            entries.add(SidebarEntry.group(group));
        }
        return entries;
    }

    /**
     * Like sendChat, but the pending copy is keyed by the group conversation key and nothing is
     * re-sorted. Messages are re-fetched even when the send was queued.
     */
    private void sendGroupChat(String message) {
        String groupId = this.selectedGroupId;
        String conversationKey = SocialManager.groupConversationKey(groupId);
        PendingOutgoingMessage pendingMessage = new PendingOutgoingMessage(
            String.valueOf(System.nanoTime()),
            currentClientProfileId(),
            currentClientPlayerName(),
            conversationKey,
            message,
            true,
            null,
            null,
            null,
            Instant.now().toString(),
            null
        );
        this.pendingOutgoingMessages.add(pendingMessage);
        method_41843();
        this.socialManager.sendGroupMessage(this.field_22787, groupId, message)
            .whenComplete((sentMessage, throwable) -> this.field_22787.execute(() -> {
                if (throwable != null) {
                    this.pendingOutgoingMessages.removeIf(existing -> existing.sameMessage(pendingMessage));
                    method_41843();
                    this.pendingChatMessage = message;
                    this.chatField.method_1852(message);
                    this.statusMessage = formatError("send chat", throwable);
                    return;
                }

                replacePendingMessage(
                    pendingMessage,
                    pendingMessage.withServerState(
                        sentMessage.messageId(),
                        sentMessage.media(),
                        sentMessage.invite(),
                        sentMessage.queued(),
                        sentMessage.createdAt(),
                        sentMessage.dispatchAt()
                    )
                );
                this.statusMessage = "";
                this.socialManager.getGroupMessages(this.field_22787, groupId)
                    .whenComplete((messages, refreshThrowable) -> this.field_22787.execute(() -> {
                        if (refreshThrowable != null) {
                            this.statusMessage = formatError("refresh chat", refreshThrowable);
                            return;
                        }
                        pruneDeliveredPendingMessages(messages);
                        if (groupId.equals(this.selectedGroupId)) {
                            this.chatMessages = messages;
                        }
                        method_41843();
                    }));
            }));
    }

    /**
     * sendInvite has already checked field_22787 and the selection.
     */
    private void sendGroupInvite() {
        String groupId = this.selectedGroupId;
        WorldSessionController.ActiveInvite activeInvite = this.sessionController.activeInvite();
        CompletableFuture<BackendClient.ChatMessageResult> inviteFuture;
        if (activeInvite != null) {
            inviteFuture = this.socialManager.sendGroupWorldInvite(this.field_22787, groupId, activeInvite.sessionId());
        } else {
            ServerInviteTarget server = currentServerInviteTarget();
            if (server == null || server.address() == null || server.address().isBlank()) {
                this.statusMessage = "That world is unavailable right now";
                return;
            }
            inviteFuture = this.socialManager.sendGroupServerInvite(this.field_22787, groupId, server.name(), server.address());
        }

        inviteFuture.whenComplete((message, throwable) -> this.field_22787.execute(() -> {
                if (throwable != null) {
                    this.statusMessage = formatError("send invite", throwable);
                    return;
                }

                this.statusMessage = "";
                this.socialManager.getGroupMessages(this.field_22787, groupId)
                    .whenComplete((messages, refreshThrowable) -> this.field_22787.execute(() -> {
                        if (refreshThrowable != null) {
                            this.statusMessage = formatError("refresh chat", refreshThrowable);
                            return;
                        }
                        if (groupId.equals(this.selectedGroupId)) {
                            this.chatMessages = messages;
                        }
                        method_41843();
                    }));
            }));
    }

    private void leaveSelectedGroup() {
        BackendClient.GroupResult group = selectedGroup();
        if (group == null || this.field_22787 == null) {
            return;
        }

        this.socialManager.leaveGroup(this.field_22787, group.groupId())
            .whenComplete((ignored, throwable) -> this.field_22787.execute(() -> {
                if (throwable != null) {
                    this.statusMessage = formatError("leave group", throwable);
                    return;
                }

                this.selectedGroupId = "";
                this.chatMessages = List.of();
                reloadAll();
            }));
    }

    private void promptAddGroupMember() {
        BackendClient.GroupResult group = selectedGroup();
        if (group == null || this.field_22787 == null) {
            return;
        }
        MinecraftCompat.setScreen(this.field_22787, new FriendModGroupCreateScreen(this, this.friends, group));
    }

    /**
     * Issues one getChatMessages request per friend so every conversation's latest activity can
     * drive the sort. A single failed request fails the whole refresh.
     */
    private CompletableFuture<FriendRefreshResult> loadFriendRefreshResult(List<BackendClient.FriendResult> friends) {
        if (this.field_22787 == null) {
            return CompletableFuture.completedFuture(new FriendRefreshResult(friends, List.of()));
        }

        // With no friends there is nothing to sort, but a selected group still needs its messages.
        if (friends.isEmpty()) {
            if (this.selectedGroupId.isBlank()) {
                return CompletableFuture.completedFuture(new FriendRefreshResult(friends, List.of()));
            }
            return this.socialManager.getGroupMessages(this.field_22787, this.selectedGroupId)
                .thenApply(messages -> new FriendRefreshResult(friends, messages));
        }

        List<CompletableFuture<FriendConversation>> conversationFutures = friends.stream()
            .map(friend -> this.socialManager.getChatMessages(this.field_22787, friend.playerName())
                .thenApply(messages -> new FriendConversation(friend.playerName(), messages)))
            .toList();
        CompletableFuture<List<BackendClient.ChatMessageResult>> selectedGroupMessages = this.selectedGroupId.isBlank()
            ? CompletableFuture.completedFuture(List.of())
            : this.socialManager.getGroupMessages(this.field_22787, this.selectedGroupId);

        return CompletableFuture.allOf(conversationFutures.toArray(CompletableFuture[]::new))
            .thenCombineAsync(selectedGroupMessages, (ignored, groupMessages) -> {
                List<FriendConversation> conversations = conversationFutures.stream()
                    .map(CompletableFuture::join)
                    .toList();
                updateConversationSortKeys(friends, conversations);
                List<BackendClient.FriendResult> sortedFriends = sortFriendsByActivity(friends);
                List<BackendClient.ChatMessageResult> selectedMessages;
                // A selected group takes precedence. Otherwise the selected friend's messages come
                // from the conversations already fetched, matched case-insensitively, or an empty
                // list.
                if (!this.selectedGroupId.isBlank()) {
                    selectedMessages = groupMessages;
                } else {
                    selectedMessages = conversations.stream()
                        .filter(conversation -> conversation.friendName().equalsIgnoreCase(this.selectedFriendName))
                        .map(FriendConversation::messages)
                        .findFirst()
                        .orElse(List.of());
                }
                return new FriendRefreshResult(sortedFriends, selectedMessages);
            }, this.field_22787);
    }

    private void sortFriendsByConversation(List<FriendConversation> updatedConversations) {
        updateConversationSortKeys(this.friends, updatedConversations);
        this.friends = sortFriendsByActivity(this.friends);
    }

    private List<BackendClient.FriendResult> sortFriendsByActivity(List<BackendClient.FriendResult> friends) {
        return friends.stream()
            .sorted((left, right) -> compareFriends(left, right))
            .toList();
    }

    /**
     * The latest dispatchAt across messages and pending sends, using createdAt where dispatchAt is
     * blank; "" when there is none.
     */
    private ConversationSortKey buildSortKey(
        String friendName,
        List<BackendClient.ChatMessageResult> messages
    ) {
        String latestActivityAt = "";

        for (BackendClient.ChatMessageResult message : messages) {
            String messageActivityAt = firstNonBlank(message.dispatchAt(), message.createdAt());
            latestActivityAt = laterTimestamp(latestActivityAt, messageActivityAt);
        }

        // Pending outgoing messages count as activity, so a friend moves up as soon as a message
        // is sent, before the server copy exists.
        latestActivityAt = laterTimestamp(latestActivityAt, latestPendingOutgoingActivityAt(friendName));
        return new ConversationSortKey(latestActivityAt);
    }

    private void updateConversationSortKeys(
        List<BackendClient.FriendResult> friends,
        List<FriendConversation> conversations
    ) {
        Set<String> activeFriendNames = new HashSet<>();
        for (BackendClient.FriendResult friend : friends) {
            activeFriendNames.add(normalizeName(friend.playerName()));
        }
        // Keys for names no longer in the friend list are dropped before the new keys are stored.
        this.conversationSortKeysByFriend.keySet().removeIf(friendName -> !activeFriendNames.contains(friendName));
        for (FriendConversation conversation : conversations) {
            this.conversationSortKeysByFriend.put(
                normalizeName(conversation.friendName()),
                buildSortKey(conversation.friendName(), conversation.messages())
            );
        }
    }

    private String latestPendingOutgoingActivityAt(String friendName) {
        String normalizedFriendName = normalizeName(friendName);
        String latestActivityAt = "";
        for (PendingOutgoingMessage pendingMessage : this.pendingOutgoingMessages) {
            if (!normalizeName(pendingMessage.friendName()).equals(normalizedFriendName)) {
                continue;
            }
            latestActivityAt = laterTimestamp(
                latestActivityAt,
                firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt())
            );
        }
        return latestActivityAt;
    }

    /**
     * Timestamps compare as plain strings. This matches time order only while both values share
     * one layout, such as ISO-8601 in UTC with the same number of fraction digits. A blank or null
     * candidate never replaces the current value, and a blank current value is always replaced.
     */
    private static String laterTimestamp(String current, String candidate) {
        if (candidate == null || candidate.isBlank()) {
            return current;
        }
        if (current == null || current.isBlank() || candidate.compareTo(current) > 0) {
            return candidate;
        }
        return current;
    }

    private int compareFriends(BackendClient.FriendResult left, BackendClient.FriendResult right) {
        ConversationSortKey leftKey = this.conversationSortKeysByFriend.getOrDefault(
            normalizeName(left.playerName()),
            ConversationSortKey.EMPTY
        );
        ConversationSortKey rightKey = this.conversationSortKeysByFriend.getOrDefault(
            normalizeName(right.playerName()),
            ConversationSortKey.EMPTY
        );

        // Right is compared to left so the newest activity comes first. Friends without a key have
        // "" and sort after every friend that has one. Ties, including two empty keys, fall back
        // to case-insensitive name order.
        int activityCompare = rightKey.latestActivityAt().compareTo(leftKey.latestActivityAt());
        if (activityCompare != 0) {
            return activityCompare;
        }

        return left.playerName().compareToIgnoreCase(right.playerName());
    }

    private void renderChatMessages(
        Draw context,
        int mouseX,
        int mouseY,
        BackendClient.FriendResult selectedFriend,
        int areaLeft,
        int areaTop,
        int areaRight,
        int areaBottom
    ) {
        // Both sides reserve room for a sender head, and the right side also for the time gap. On
        // a 400 px wide screen the area runs from 180 to 388, so bubbles stay within 208 to 358,
        // 150 px wide.
        int innerLeft = areaLeft + CHAT_PADDING + CHAT_HEAD_SIZE + CHAT_HEAD_GAP;
        int innerRight = areaRight - CHAT_PADDING - CHAT_HEAD_SIZE - CHAT_HEAD_GAP - CHAT_HEAD_TIME_GAP;
        int innerWidth = innerRight - innerLeft;

        List<MessageBubbleLayout> layouts = new ArrayList<>();
        int contentHeight = 0;
        List<DisplayedChatMessage> displayedMessages = collectDisplayedMessages(selectedFriend);
        for (DisplayedChatMessage message : displayedMessages) {
            // A message that fails to lay out is logged and left out, so one bad message does not
            // blank the whole conversation.
            try {
                MessageBubbleLayout layout = buildBubbleLayout(message, innerLeft, innerRight, innerWidth);
                layouts.add(layout);
                contentHeight += layout.height() + CHAT_BUBBLE_SPACING;
            } catch (Exception exception) {
                FriendMod.LOGGER.warn("Failed to layout chat message from {}", message.senderName(), exception);
            }
        }

        if (!layouts.isEmpty()) {
            // Spacing goes only between bubbles: three bubbles add two gaps.
            contentHeight -= CHAT_BUBBLE_SPACING;
        }

        // The viewport leaves 12 px of the area unused, 8 of them below the newest bubble. An area
        // from 58 to 244 gives a 174 px viewport, and 250 px of content then gives chatScrollMax
        // 76.
        int viewportHeight = areaBottom - areaTop - 12;
        this.chatScrollMax = Math.max(0, contentHeight - viewportHeight);
        this.chatScrollOffset = clamp(this.chatScrollOffset, 0, this.chatScrollMax);

        // Layout is anchored to the bottom. With chatScrollOffset 0 the newest bubble sits 8 px
        // above areaBottom, and a larger offset pushes everything down to reveal older bubbles
        // above.
        int currentY = areaBottom - 8 + this.chatScrollOffset;
        List<LinkHitbox> linkHitboxes = new ArrayList<>();
        List<InviteHitbox> inviteHitboxes = new ArrayList<>();
        List<VideoControlHitbox> videoHitboxes = new ArrayList<>();

        // The scissor clips bubbles that straddle the edges. The finally block turns it off even
        // if drawing throws, so later drawing is not clipped.
        context.enableScissor(areaLeft, areaTop, areaRight, areaBottom);
        try {
            // The last layout is the newest and is placed first, at the bottom.
            for (int index = layouts.size() - 1; index >= 0; index--) {
                MessageBubbleLayout layout = layouts.get(index);
                currentY -= layout.height();
                int bubbleTop = currentY;
                int bubbleBottom = bubbleTop + layout.height();

                // Only bubbles touching the area are drawn and get hitboxes, so off-screen links
                // cannot be clicked. The loop still walks every layout to keep currentY right.
                if (bubbleBottom >= areaTop && bubbleTop <= areaBottom) {
                    context.fill(layout.left(), bubbleTop, layout.right(), bubbleBottom, layout.bubbleColor());
                    int contentY = bubbleTop + CHAT_BUBBLE_PADDING;

                    if (layout.media() != null) {
                        int mediaLeft = layout.left() + CHAT_BUBBLE_PADDING;
                        int mediaTop = contentY;
                        renderEmbeddedMedia(context, layout.media(), mediaLeft, mediaTop);
                        ChatVideoPlayer video = layout.media().video();
                        // A non-looping video gets three hitboxes. The frame and the play button
                        // toggle playback, and the bar seeks. Looping media falls through to the
                        // link hitbox, like a still image.
                        if (video != null && !video.looping()) {
                            int videoHeight = layout.media().videoHeight();
                            videoHitboxes.add(new VideoControlHitbox(
                                video, false, mediaLeft, mediaTop, layout.media().displayWidth(), videoHeight, mediaLeft, layout.media().displayWidth()
                            ));
                            // The seek hitbox starts 2 px right of the play button and is at least
                            // 8 px wide. A 176 px video gives a bar from mediaLeft + 16, 158 px
                            // wide.
                            int barLeft = mediaLeft + CHAT_VIDEO_PLAY_WIDTH + 2;
                            int barWidth = Math.max(8, layout.media().displayWidth() - CHAT_VIDEO_PLAY_WIDTH - 4);
                            videoHitboxes.add(new VideoControlHitbox(
                                video, true, barLeft, mediaTop + videoHeight, barWidth, CHAT_VIDEO_CONTROLS_HEIGHT, barLeft, barWidth
                            ));
                            // The play-button hitbox carries the bar geometry only so all hitboxes
                            // share one shape; toggles never call ratio.
                            videoHitboxes.add(new VideoControlHitbox(
                                video, false, mediaLeft, mediaTop + videoHeight, CHAT_VIDEO_PLAY_WIDTH, CHAT_VIDEO_CONTROLS_HEIGHT, barLeft, barWidth
                            ));
                        } else if (layout.media().clickUri() != null) {
                            linkHitboxes.add(new LinkHitbox(
                                layout.media().clickUri(),
                                mediaLeft,
                                mediaTop,
                                layout.media().displayWidth(),
                                layout.media().displayHeight()
                            ));
                        }
                        // displayHeight already includes the controls strip of a non-looping
                        // video.
                        contentY += layout.media().displayHeight();
                        if (!layout.lines().isEmpty()) {
                            contentY += CHAT_MEDIA_GAP;
                        }
                    }

                    if (layout.invite() != null) {
                        int inviteLeft = layout.left() + CHAT_BUBBLE_PADDING;
                        int inviteTop = contentY;
                        renderInviteCard(context, layout.invite(), inviteLeft, inviteTop);
                        inviteHitboxes.add(new InviteHitbox(
                            layout.invite().invite().inviteType(),
                            layout.invite().invite().joinCode(),
                            layout.invite().invite().serverName(),
                            layout.invite().invite().serverAddress(),
                            inviteLeft,
                            inviteTop,
                            layout.invite().width(),
                            layout.invite().height()
                        ));
                        contentY += layout.invite().height();
                        if (!layout.lines().isEmpty()) {
                            contentY += CHAT_INVITE_GAP;
                        }
                    }

                    for (int lineIndex = 0; lineIndex < layout.lines().size(); lineIndex++) {
                        MessageLineLayout line = layout.lines().get(lineIndex);
                        int lineY = contentY + lineIndex * CHAT_LINE_HEIGHT;

                        for (RenderedSegment segment : line.segments()) {
                            int segmentX = layout.left() + CHAT_BUBBLE_PADDING + segment.xOffset();
                            boolean hovered = segment.uri() != null
                                && mouseX >= segmentX
                                && mouseX <= segmentX + segment.width()
                                && mouseY >= lineY
                                && mouseY <= lineY + CHAT_LINE_HEIGHT;
                            int color = segment.uri() == null
                                ? 0xFFFFFFFF
                                : hovered ? 0xFFFFFFFF : 0xFFBFD8FF;
                            class_2561 segmentText = class_2561.method_43470(segment.text());
                            if (hovered) {
                                segmentText = segmentText.method_27661().method_27694(style -> style.method_30938(true));
                            }
                            context.text(this.field_22793, segmentText, segmentX, lineY, color);

                            if (segment.uri() != null) {
                                linkHitboxes.add(new LinkHitbox(segment.uri(), segmentX, lineY, segment.width(), CHAT_LINE_HEIGHT));
                            }
                        }
                    }

                    // Only the last bubble of a run from one speaker shows the head and time. They
                    // are drawn on the outer side of the bubble and aligned with its bottom.
                    if (layout.message().showHead()) {
                        int headX = layout.message().ownMessage()
                            ? layout.right() + CHAT_HEAD_GAP
                            : layout.left() - CHAT_HEAD_GAP - CHAT_HEAD_SIZE;
                        int headY = bubbleBottom - CHAT_HEAD_SIZE;
                        String timeLabel = formatChatTimestamp(layout.message().timestamp());
                        if (!timeLabel.isBlank()) {
                            int scaledTimeWidth = Math.max(1, Math.round(this.field_22793.method_1727(timeLabel) * CHAT_HEAD_TIME_SCALE));
                            int scaledTimeHeight = Math.max(1, Math.round(this.field_22793.field_2000 * CHAT_HEAD_TIME_SCALE));
                            // The label is drawn at half scale and centred over the head. A label
                            // 30 px wide scales to 15, so timeX = headX + (14 - 15) / 2 = headX
                            // with integer division. timeY is kept at or below areaTop.
                            int timeX = headX + ((CHAT_HEAD_SIZE - scaledTimeWidth) / 2);
                            int timeY = Math.max(areaTop, headY - scaledTimeHeight - CHAT_HEAD_TIME_GAP);
                            context.pushScale(CHAT_HEAD_TIME_SCALE);
                            context.text(
                                this.field_22793,
                                class_2561.method_43470(timeLabel),
                                Math.round(timeX / CHAT_HEAD_TIME_SCALE),
                                Math.round(timeY / CHAT_HEAD_TIME_SCALE),
                                0xFFB9C3D0
                            );
                            context.pop();
                        }
                        // resolveSkinTextures returns a fallback skin until its download finishes,
                        // then the cached result.
                        context.playerFace(
                            resolveSkinTextures(layout.message().senderProfileId(), layout.message().senderName()),
                            headX,
                            headY,
                            CHAT_HEAD_SIZE
                        );
                    }
                }

                currentY -= CHAT_BUBBLE_SPACING;
            }
        } finally {
            context.disableScissor();
        }

        // These lists are what the click handlers test, so clicks hit what the last frame drew.
        this.renderedLinks = linkHitboxes;
        this.renderedInvites = inviteHitboxes;
        this.renderedVideoControls = videoHitboxes;

        if (this.chatScrollMax > 0) {
            int trackTop = areaTop + 6;
            int trackBottom = areaBottom - 6;
            int trackHeight = trackBottom - trackTop;
            int thumbHeight = Math.max(18, (int) ((double) viewportHeight / Math.max(contentHeight, 1) * trackHeight));
            int thumbTravel = Math.max(1, trackHeight - thumbHeight);
            // The chat thumb runs opposite to the offset: offset 0 (newest) puts the thumb at the
            // bottom of the track. With a 174 px viewport and track and 250 px of content, the
            // thumb is 121 px with 53 px of travel, and offset 38 of 76 places it 27 px below
            // trackTop.
            int thumbY = trackTop + thumbTravel - (int) (((double) this.chatScrollOffset / this.chatScrollMax) * thumbTravel);
            this.chatScrollbarState = new ScrollbarState(areaRight - 6, areaRight - 2, trackTop, trackBottom, thumbY, thumbY + thumbHeight, thumbHeight, thumbTravel);
            context.fill(areaRight - 5, trackTop, areaRight - 3, trackBottom, 0x33000000);
            context.fill(areaRight - 6, thumbY, areaRight - 2, thumbY + thumbHeight, 0x88FFFFFF);
        } else {
            this.chatScrollbarState = null;
        }
    }

    private void updateChatScrollFromMouse(double mouseY) {
        if (this.chatScrollbarState == null || this.chatScrollMax <= 0) {
            return;
        }
        int thumbTop = clamp(
            (int) Math.round(mouseY) - this.chatScrollbarGrabOffset,
            this.chatScrollbarState.trackTop(),
            this.chatScrollbarState.trackBottom() - this.chatScrollbarState.thumbHeight()
        );
        // Inverse of the thumb placement in renderChatMessages. A thumb resting at the bottom
        // gives ratio 0 and offset 0; a thumb at trackTop gives ratio 1 and chatScrollMax.
        double ratio = (double) (this.chatScrollbarState.trackBottom() - this.chatScrollbarState.thumbHeight() - thumbTop)
            / this.chatScrollbarState.thumbTravel();
        this.chatScrollOffset = clamp((int) Math.round(ratio * this.chatScrollMax), 0, this.chatScrollMax);
    }

    private MessageBubbleLayout buildBubbleLayout(
        DisplayedChatMessage message,
        int innerLeft,
        int innerRight,
        int innerWidth
    ) {
        // Text may use up to 64 px less than the inner width, but never less than 120. On narrow
        // screens a bubble can therefore be wider than the inner area; with innerWidth 150 the
        // limit is 120.
        int maxTextWidth = Math.max(120, innerWidth - 64);
        List<MessageLineLayout> lines = wrapMessageSegments(message.message(), maxTextWidth);
        int longestLineWidth = lines.stream().mapToInt(MessageLineLayout::width).max().orElse(0);
        ChatMediaLayout mediaLayout = buildMediaLayout(message.media(), maxTextWidth);
        ChatInviteLayout inviteLayout = buildInviteLayout(message.invite(), maxTextWidth);
        int bubbleContentWidth = Math.max(
            longestLineWidth,
            Math.max(mediaLayout == null ? 0 : mediaLayout.displayWidth(), inviteLayout == null ? 0 : inviteLayout.width())
        );
        int bubbleWidth = bubbleContentWidth + (CHAT_BUBBLE_PADDING * 2);
        // Own messages hug the right edge, others the left.
        int bubbleLeft = message.ownMessage() ? innerRight - bubbleWidth : innerLeft;
        // wrapMessageSegments always returns at least one line, so textHeight is at least 10 here.
        // The media and invite gaps apply even when the displayed text is empty.
        int textHeight = lines.isEmpty() ? 0 : lines.size() * CHAT_LINE_HEIGHT;
        int mediaHeight = mediaLayout == null ? 0 : mediaLayout.displayHeight();
        int inviteHeight = inviteLayout == null ? 0 : inviteLayout.height();
        int gapHeight = mediaLayout == null || textHeight <= 0 ? 0 : CHAT_MEDIA_GAP;
        int inviteGapHeight = inviteLayout == null || textHeight <= 0 ? 0 : CHAT_INVITE_GAP;
        int bubbleHeight = (CHAT_BUBBLE_PADDING * 2) + textHeight + mediaHeight + inviteHeight + gapHeight + inviteGapHeight;
        // The pending colour wins over the own-message colour.
        int bubbleColor = message.pending() ? 0xCC5E7694 : message.ownMessage() ? 0xCC2A62B8 : 0xCC214981;
        return new MessageBubbleLayout(message, bubbleLeft, bubbleLeft + bubbleWidth, bubbleHeight, bubbleColor, lines, mediaLayout, inviteLayout);
    }

    private List<DisplayedChatMessage> collectDisplayedMessages(BackendClient.FriendResult selectedFriend) {
        // Server messages come first, in the order received, then this conversation's pending
        // ones. Optimistic sends therefore appear below all server messages.
        List<DisplayedChatMessage> displayedMessages = new ArrayList<>(this.chatMessages.size() + this.pendingOutgoingMessages.size());

        for (BackendClient.ChatMessageResult message : this.chatMessages) {
            // A server message counts as own when its sender name matches currentClientPlayerName,
            // ignoring case.
            displayedMessages.add(new DisplayedChatMessage(
                message.fromPlayerName(),
                resolveDisplayedProfileId(message.fromPlayerProfileId(), message.fromPlayerName(), selectedFriend),
                displayedChatText(message.message(), message.media()),
                message.fromPlayerName().equalsIgnoreCase(currentClientPlayerName()),
                false,
                message.media(),
                message.invite(),
                firstNonBlank(message.dispatchAt(), message.createdAt()),
                false
            ));
        }

        // Pending messages store the friend name or group key as given, so both sides are
        // normalized before comparing.
        String conversationKey = normalizeName(viewedConversationKey());
        for (PendingOutgoingMessage pendingMessage : this.pendingOutgoingMessages) {
            if (normalizeName(pendingMessage.friendName()).equals(conversationKey)) {
                displayedMessages.add(new DisplayedChatMessage(
                    pendingMessage.playerName(),
                    resolveDisplayedProfileId(pendingMessage.profileId(), pendingMessage.playerName(), selectedFriend),
                    displayedChatText(pendingMessage.message(), pendingMessage.media()),
                    true,
                    pendingMessage.pending(),
                    pendingMessage.media(),
                    pendingMessage.invite(),
                    firstNonBlank(pendingMessage.dispatchAt(), pendingMessage.createdAt()),
                    false
                ));
            }
        }

        List<DisplayedChatMessage> groupedMessages = new ArrayList<>(displayedMessages.size());
        for (int index = 0; index < displayedMessages.size(); index++) {
            DisplayedChatMessage current = displayedMessages.get(index);
            // The head shows on the last message of the list and wherever the next message has
            // another speaker.
            boolean showHead = index == displayedMessages.size() - 1
                || !current.sameSpeaker(displayedMessages.get(index + 1));
            groupedMessages.add(current.withShowHead(showHead));
        }

        return groupedMessages;
    }

    /**
     * Replaces by localId. If the pending copy was already removed, nothing happens.
     */
    private void replacePendingMessage(
        PendingOutgoingMessage previous,
        PendingOutgoingMessage updated
    ) {
        for (int index = 0; index < this.pendingOutgoingMessages.size(); index++) {
            if (this.pendingOutgoingMessages.get(index).sameMessage(previous)) {
                this.pendingOutgoingMessages.set(index, updated);
                return;
            }
        }
    }

    /**
     * Media without a proxy URL, or whose key failed, gets no slot. Until the texture arrives the
     * placeholder size is used: 160 x 112 with a 120 px text limit scales to 120 x 84.
     */
    private ChatMediaLayout buildMediaLayout(BackendClient.ChatMediaResult media, int maxTextWidth) {
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank() || chatMediaFailed(media)) {
            return null;
        }

        EmbeddedMediaTexture texture = resolveEmbeddedMedia(media);
        int sourceWidth = texture == null ? CHAT_MEDIA_PLACEHOLDER_WIDTH : texture.width();
        int sourceHeight = texture == null ? CHAT_MEDIA_PLACEHOLDER_HEIGHT : texture.height();

        int[] scaledSize = scaleMedia(
            sourceWidth,
            sourceHeight,
            Math.min(maxTextWidth, CHAT_MEDIA_MAX_WIDTH),
            CHAT_MEDIA_MAX_HEIGHT
        );
        // Inline videos get a playback-controls strip beneath the frame.
        int controlsHeight = (texture != null && texture.video() != null && !texture.video().looping())
            ? CHAT_VIDEO_CONTROLS_HEIGHT : 0;
        // displayHeight includes the controls strip; videoHeight is the frame alone. failed is
        // always false here, because failed media returned null above.
        return new ChatMediaLayout(media, texture, scaledSize[0], scaledSize[1] + controlsHeight, scaledSize[1], safeUri(media.originalUrl()), false);
    }

    private ChatInviteLayout buildInviteLayout(BackendClient.ChatInviteResult invite, int maxTextWidth) {
        if (invite == null) {
            return null;
        }

        // Only complete world or server invites get a card; anything else shows as text only.
        boolean worldInvite = "world".equals(invite.inviteType()) && invite.joinCode() != null && !invite.joinCode().isBlank();
        boolean serverInvite = "server".equals(invite.inviteType())
            && invite.serverAddress() != null
            && !invite.serverAddress().isBlank();
        if (!worldInvite && !serverInvite) {
            return null;
        }

        // Cards are at most 148 px wide and always 42 px tall.
        return new ChatInviteLayout(invite, Math.min(maxTextWidth, CHAT_INVITE_MAX_WIDTH), CHAT_INVITE_HEIGHT);
    }

    private void renderInviteCard(Draw context, ChatInviteLayout invite, int x, int y) {
        context.fill(x, y, x + invite.width(), y + invite.height(), 0x66000000);
        // "Click to Join" is drawn inside this 14 px bottom band.
        context.fill(x, y + invite.height() - 14, x + invite.width(), y + invite.height(), 0xAA3EA65A);
        boolean worldInvite = "world".equals(invite.invite().inviteType());
        String title = worldInvite ? "World Invite" : "Server Invite";
        // Host and server names are trimmed to 18 characters. Missing names read "Friend" or
        // "Friend Server".
        String detail = worldInvite
            ? trimLine(invite.invite().hostPlayerName() == null ? "Friend" : invite.invite().hostPlayerName(), 18)
            : trimLine(invite.invite().serverName() == null || invite.invite().serverName().isBlank() ? "Friend Server" : invite.invite().serverName(), 18);
        context.text(this.field_22793, class_2561.method_43470(title), x + 6, y + 6, 0xFFFFFFFF);
        context.text(this.field_22793, class_2561.method_43470(detail), x + 6, y + 18, 0xFFD8E9FF);
        context.text(this.field_22793, class_2561.method_43470("Click to Join"), x + 6, y + invite.height() - 11, 0xFFFFFFFF);
    }

    private void renderEmbeddedMedia(Draw context, ChatMediaLayout media, int x, int y) {
        if (media.failed()) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x66000000);
            context.centeredText(
                this.field_22793,
                class_2561.method_43470("Can't load media"),
                x + (media.displayWidth() / 2),
                y + (media.displayHeight() / 2) - 4,
                0xFFFF8080
            );
            return;
        }

        // No texture yet means the download is still pending.
        if (media.texture() == null) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x33000000);
            context.centeredText(
                this.field_22793,
                class_2561.method_43470("Loading media"),
                x + (media.displayWidth() / 2),
                y + (media.displayHeight() / 2) - 4,
                0xFFA0A0A0
            );
            return;
        }

        class_2960 frameTexture = media.texture().currentFrameTexture(this.field_22787);
        // A texture with no frame to show yet is drawn as a dark box without a label.
        if (frameTexture == null) {
            context.fill(x, y, x + media.displayWidth(), y + media.displayHeight(), 0x33000000);
            return;
        }

        int videoHeight = media.videoHeight();
        // The frame is scaled from the full texture size into displayWidth x videoHeight. The
        // scissor keeps it off the controls strip.
        context.enableScissor(x, y, x + media.displayWidth(), y + videoHeight);
        try {
            context.blit(frameTexture, x, y, 0.0F, 0.0F, media.displayWidth(), videoHeight, media.texture().width(), media.texture().height(), media.texture().width(), media.texture().height());
        } finally {
            context.disableScissor();
        }

        ChatVideoPlayer video = media.video();
        // Non-looping videos show controls instead of the badge.
        if (video != null && !video.looping()) {
            renderVideoControls(context, video, x, y, media.displayWidth(), videoHeight);
            return;
        }

        String badge = mediaBadgeLabel(media.media());
        if (badge != null) {
            int badgeWidth = this.field_22793.method_1727(badge) + 6;
            int badgeLeft = x + 2;
            int badgeTop = y + 2;
            context.fill(badgeLeft, badgeTop, badgeLeft + badgeWidth, badgeTop + 10, 0xAA000000);
            context.text(this.field_22793, class_2561.method_43470(badge), badgeLeft + 3, badgeTop + 1, 0xFFFFFFFF);
        }
    }

    /**
     * Draws the inline video player: a centered play button over a paused
     * frame plus a controls strip below it (play/pause, a seek bar with a
     * progress fill, and the handle). The matching clickable hitboxes are
     * recorded by {@link #renderChatMessages}.
     */
    private void renderVideoControls(Draw context, ChatVideoPlayer video, int x, int y, int width, int videoHeight) {
        if (!video.playing()) {
            int playSize = 18;
            int playLeft = x + (width - playSize) / 2;
            int playTop = y + (videoHeight - playSize) / 2;
            context.fill(playLeft, playTop, playLeft + playSize, playTop + playSize, 0xAA000000);
            context.text(this.field_22793, class_2561.method_43470(">"), playLeft + 6, playTop + 5, 0xFFFFFFFF);
        }

        int barTop = y + videoHeight;
        context.fill(x, barTop, x + width, barTop + CHAT_VIDEO_CONTROLS_HEIGHT, 0xCC111111);

        // Play/pause glyph.
        context.text(this.field_22793, class_2561.method_43470(video.playing() ? "||" : ">"),
            x + 3, barTop + 4, 0xFFFFFFFF);

        // Seek bar: track + progress fill + handle tick.
        int trackLeft = x + CHAT_VIDEO_PLAY_WIDTH + 2;
        int trackRight = x + width - 3;
        int trackY = barTop + CHAT_VIDEO_CONTROLS_HEIGHT / 2 - 1;
        context.fill(trackLeft, trackY, trackRight, trackY + 3, 0xFF3A3A3A);
        // With a 157 px track and progress 0.5, the fill reaches trackLeft + 79 (78.5 rounded).
        // Only the lower end is clamped to trackLeft. The handle is 3 px wide around the fill end.
        int filled = trackLeft + Math.round((trackRight - trackLeft) * video.progress());
        context.fill(trackLeft, trackY, Math.max(trackLeft, filled), trackY + 3, 0xFF6CB6FF);
        context.fill(Math.max(trackLeft, filled) - 1, trackY - 2, Math.max(trackLeft, filled) + 2, trackY + 5, 0xFFFFFFFF);
    }

    private static boolean isLoopingChatMedia(BackendClient.ChatMediaResult media) {
        if (media == null) {
            return false;
        }

        String kind = media.kind();
        // GIF media always loops. Other animated media loops only when its original URL contains
        // one of these host fragments or ".gif", by plain substring.
        if (kind != null && kind.equalsIgnoreCase("gif")) {
            return true;
        }

        String original = media.originalUrl() == null ? "" : media.originalUrl().toLowerCase();
        return media.animated() && (
            original.contains("giphy.")
                || original.contains("tenor.")
                || original.contains("klipy.")
                || original.contains(".gif")
                || original.contains("makeagif.")
                || original.contains("gifer.")
        );
    }

    private static String mediaBadgeLabel(BackendClient.ChatMediaResult media) {
        if (media == null) {
            return null;
        }

        String kind = media.kind();
        // Video wins over GIF; a still image gets no badge.
        if (kind != null && kind.equalsIgnoreCase("video")) {
            return "VIDEO";
        }

        if (media.animated() || (kind != null && kind.equalsIgnoreCase("gif"))) {
            return "GIF";
        }

        return null;
    }

    /**
     * Returns the texture once it is ready, and null while loading or after a failure. At most one
     * download per key runs, and a failed key is not retried for this screen.
     */
    private EmbeddedMediaTexture resolveEmbeddedMedia(BackendClient.ChatMediaResult media) {
        if (media == null || media.proxyUrl() == null || media.proxyUrl().isBlank() || this.field_22787 == null) {
            return null;
        }

        String mediaKey = mediaCacheKey(media);
        EmbeddedMediaTexture cached = this.resolvedChatMedia.get(mediaKey);
        if (cached != null) {
            return cached;
        }
        if (this.failedChatMedia.contains(mediaKey)) {
            return null;
        }

        if (this.mediaFetchesInFlight.add(mediaKey)) {
            // The texture name is a name-based UUID of the cache key with the dashes removed. The
            // path then depends only on the key and holds only 32 lowercase hex digits.
            String cacheKey = UUID.nameUUIDFromBytes(mediaKey.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
            CompletableFuture.supplyAsync(() -> downloadEmbeddedMedia(media))
                .whenComplete((payload, throwable) -> {
                    // If field_22787 is gone, the key stays in mediaFetchesInFlight, so this
                    // screen never fetches it again.
                    if (this.field_22787 == null) {
                        return;
                    }

                    this.field_22787.execute(() -> {
                        this.mediaFetchesInFlight.remove(mediaKey);
                        // A failed download or registration puts the key in failedChatMedia.
                        // buildMediaLayout then drops the slot, and displayedChatText keeps the
                        // link in the text.
                        if (throwable != null || payload == null) {
                            FriendMod.LOGGER.warn("Failed to download chat media from {}", media.proxyUrl(), throwable);
                            this.failedChatMedia.add(mediaKey);
                            return;
                        }

                        EmbeddedMediaTexture texture = registerEmbeddedMedia(cacheKey, payload);
                        if (texture == null) {
                            FriendMod.LOGGER.warn("Failed to register chat media from {}", media.proxyUrl());
                            this.failedChatMedia.add(mediaKey);
                            return;
                        }
                        this.resolvedChatMedia.put(mediaKey, texture);
                    });
                });
        }

        return null;
    }

    /**
     * Runs on the common pool through supplyAsync. The checks go in order: video pack by content
     * type or byte sniffing, GIF by content type or header, then any ImageIO format. Every failure
     * returns null instead of throwing.
     */
    private DecodedMediaPayload downloadEmbeddedMedia(BackendClient.ChatMediaResult media) {
        String proxyUrl = media.proxyUrl();
        boolean looping = isLoopingChatMedia(media);
        try {
            BackendClient.MediaDownload download = this.backendClient.downloadMedia(proxyUrl);
            // A missing content type counts as generic binary, and the type is lowercased so the
            // checks below ignore case.
            String contentType = download.contentType() == null ? "application/octet-stream" : download.contentType().toLowerCase();

            // Streamed video packs are parsed chunk by chunk; others are parsed whole.
            if (contentType.contains("friendmod-video") || ChatVideoPlayer.isVideoBytes(download.body())) {
                // A stream pack needs both the stream flag and a positive chunk length. Otherwise
                // the body is parsed as a complete pack.
                ChatVideoPlayer video = download.stream() && download.chunkMs() > 0
                    ? ChatVideoPlayer.parseStream(download.body(), download.durationMs(), download.chunkMs(), proxyUrl, this.backendClient)
                    : ChatVideoPlayer.parse(download.body());
                if (video == null) {
                    FriendMod.LOGGER.warn("Rejected chat video pack from {} ({} bytes)", proxyUrl, download.body().length);
                }
                return video == null ? null : DecodedMediaPayload.video(video, looping);
            }

            if (contentType.startsWith("image/gif") || isGifBytes(download.body())) {
                return decodeGif(download.body());
            }

            BufferedImage image = ImageIO.read(new ByteArrayInputStream(download.body()));
            if (image == null) {
                FriendMod.LOGGER.warn("Chat media from {} was not a readable image ({})", proxyUrl, contentType);
                return null;
            }
            BufferedImage scaled = scaleBufferedImage(image, CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT);
            // A still image becomes a one-frame animation with a 100 ms duration.
            return DecodedMediaPayload.images(List.of(scaled), List.of(100), scaled.getWidth(), scaled.getHeight());
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Chat media download failed for {}", proxyUrl, exception);
            return null;
        }
    }

    /**
     * Texture ids are friendmod:chat_media/<key>_video for a video and <key>_<index> for each
     * frame. Any error returns null, which marks the key failed.
     */
    private EmbeddedMediaTexture registerEmbeddedMedia(String cacheKey, DecodedMediaPayload payload) {
        try {
            if (payload.video() != null) {
                class_2960 textureId = class_2960.method_60655("friendmod", "chat_media/" + cacheKey + "_video");
                payload.video().attachTexture(this.field_22787, textureId, cacheKey);
                // Looping media starts playing right away; other videos wait for a click.
                if (payload.looping()) {
                    payload.video().setLooping(true);
                    payload.video().play(this.field_22787);
                }
                return new EmbeddedMediaTexture(List.of(textureId), List.of(), payload.width(), payload.height(), payload.video());
            }

            List<class_2960> frameTextures = new ArrayList<>(payload.frames().size());
            for (int index = 0; index < payload.frames().size(); index++) {
                class_2960 textureId = class_2960.method_60655("friendmod", "chat_media/" + cacheKey + "_" + index);
                this.field_22787.method_1531().method_4616(textureId, SkinCompat.dynamicTexture("friendmod-chat-media-" + cacheKey + "-" + index, nativeImageFromBuffered(payload.frames().get(index))));
                frameTextures.add(textureId);
            }
            return new EmbeddedMediaTexture(frameTextures, payload.frameDurationsMs(), payload.width(), payload.height(), null);
        } catch (Exception exception) {
            FriendMod.LOGGER.warn("Failed to register chat media {}", cacheKey, exception);
            return null;
        }
    }

    /**
     * Decodes a GIF into fully composed frames, since a frame may cover only part of the canvas
     * and depends on how the previous frame was disposed. Any error yields null.
     */
    private static DecodedMediaPayload decodeGif(byte[] gifBytes) {
        try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(gifBytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                return null;
            }

            ImageReader reader = readers.next();
            try {
                reader.setInput(stream, false, false);
                // getNumImages(true) scans the whole stream to count frames. Zero frames, or a
                // failure caught below, means no image.
                int frameCount = reader.getNumImages(true);
                if (frameCount <= 0) {
                    return null;
                }

                int canvasWidth = reader.getWidth(0);
                int canvasHeight = reader.getHeight(0);
                if (canvasWidth <= 0 || canvasHeight <= 0) {
                    return null;
                }

                List<BufferedImage> frames = new ArrayList<>(frameCount);
                List<Integer> delays = new ArrayList<>(frameCount);
                BufferedImage composedFrame = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
                Rectangle previousBounds = null;
                String previousDisposal = "none";
                BufferedImage restoreSnapshot = null;

                for (int index = 0; index < frameCount; index++) {
                    // The previous frame's disposal is applied before drawing the current one.
                    // restoreToBackgroundColor clears the previous frame's rectangle to
                    // transparent; restoreToPrevious rolls the canvas back to the snapshot taken
                    // before that frame was drawn.
                    if ("restoreToBackgroundColor".equals(previousDisposal) && previousBounds != null) {
                        Graphics2D graphics = composedFrame.createGraphics();
                        try {
                            graphics.setComposite(AlphaComposite.Clear);
                            graphics.fillRect(previousBounds.x, previousBounds.y, previousBounds.width, previousBounds.height);
                        } finally {
                            graphics.dispose();
                        }
                    } else if ("restoreToPrevious".equals(previousDisposal) && restoreSnapshot != null) {
                        composedFrame = copyBufferedImage(restoreSnapshot);
                    }

                    GifFrameMetadata metadata = readGifFrameMetadata(reader, index);
                    if (metadata == null) {
                        // Without readable metadata, a frame is drawn at the origin over the full
                        // canvas with no disposal and a 100 ms delay.
                        metadata = new GifFrameMetadata(0, 0, canvasWidth, canvasHeight, "none", 100);
                    }

                    BufferedImage frame = reader.read(index);
                    if (frame == null) {
                        // A frame that fails to read is skipped without touching previousBounds or
                        // previousDisposal, so the earlier frame's disposal still applies to the
                        // next one.
                        continue;
                    }

                    // The snapshot must be taken before drawing, because restoreToPrevious means
                    // undoing this frame once it has been shown.
                    if ("restoreToPrevious".equals(metadata.disposalMethod())) {
                        restoreSnapshot = copyBufferedImage(composedFrame);
                    } else {
                        restoreSnapshot = null;
                    }

                    Graphics2D graphics = composedFrame.createGraphics();
                    try {
                        graphics.setComposite(AlphaComposite.SrcOver);
                        graphics.drawImage(frame, metadata.left(), metadata.top(), null);
                    } finally {
                        graphics.dispose();
                    }

                    // composedFrame keeps changing, so each emitted frame is a copy, then shrunk
                    // to at most 320 x 240. Frame delays below 50 ms are raised to 50.
                    frames.add(scaleBufferedImage(copyBufferedImage(composedFrame), CHAT_MEDIA_TEXTURE_MAX_WIDTH, CHAT_MEDIA_TEXTURE_MAX_HEIGHT));
                    delays.add(Math.max(50, metadata.delayMillis()));

                    // The rectangle to clear is clipped to the canvas and kept at least 1 px. A 20
                    // px wide frame at x 90 on a 100 px canvas yields a width of 10.
                    previousBounds = new Rectangle(
                        metadata.left(),
                        metadata.top(),
                        Math.max(1, Math.min(frame.getWidth(), canvasWidth - metadata.left())),
                        Math.max(1, Math.min(frame.getHeight(), canvasHeight - metadata.top()))
                    );
                    previousDisposal = metadata.disposalMethod();
                }

                if (frames.isEmpty()) {
                    return null;
                }

                BufferedImage firstFrame = frames.get(0);
                return DecodedMediaPayload.images(frames, delays, firstFrame.getWidth(), firstFrame.getHeight());
            } finally {
                reader.dispose();
            }
        } catch (Exception exception) {
            // The caller treats null as a failed download.
            return null;
        }
    }

    private static GifFrameMetadata readGifFrameMetadata(ImageReader reader, int frameIndex) {
        try {
            // Looks the nodes up in the standard per-frame GIF metadata tree. findChildNode
            // searches depth-first, so the nesting depth does not matter.
            Node root = reader.getImageMetadata(frameIndex).getAsTree("javax_imageio_gif_image_1.0");
            Node descriptor = findChildNode(root, "ImageDescriptor");
            Node graphicControl = findChildNode(root, "GraphicControlExtension");
            int left = parseGifMetadataInt(descriptor, "imageLeftPosition", 0);
            int top = parseGifMetadataInt(descriptor, "imageTopPosition", 0);
            int width = parseGifMetadataInt(descriptor, "imageWidth", reader.getWidth(frameIndex));
            int height = parseGifMetadataInt(descriptor, "imageHeight", reader.getHeight(frameIndex));
            // The GIF delay is stored in hundredths of a second, hence the factor 10. A missing
            // value gives 100 ms, and a stored 4 becomes 40 ms, later raised to 50.
            int delayMillis = parseGifMetadataInt(graphicControl, "delayTime", 10) * 10;
            String disposalMethod = parseGifMetadataString(graphicControl, "disposalMethod", "none");
            return new GifFrameMetadata(left, top, width, height, disposalMethod, delayMillis);
        } catch (Exception exception) {
            return null;
        }
    }

    private static Node findChildNode(Node root, String name) {
        if (root == null) {
            return null;
        }
        if (Objects.equals(root.getNodeName(), name)) {
            return root;
        }
        for (int index = 0; index < root.getChildNodes().getLength(); index++) {
            Node child = root.getChildNodes().item(index);
            Node match = findChildNode(child, name);
            if (match != null) {
                return match;
            }
        }
        return null;
    }

    private static int parseGifMetadataInt(Node node, String attributeName, int fallback) {
        String value = parseGifMetadataString(node, attributeName, null);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static String parseGifMetadataString(Node node, String attributeName, String fallback) {
        if (node == null || node.getAttributes() == null) {
            return fallback;
        }
        Node attribute = node.getAttributes().getNamedItem(attributeName);
        return attribute == null ? fallback : attribute.getNodeValue();
    }

    /**
     * Accepts only the six-byte header GIF87a or GIF89a.
     */
    private static boolean isGifBytes(byte[] bytes) {
        return bytes.length >= 6
            && bytes[0] == 'G'
            && bytes[1] == 'I'
            && bytes[2] == 'F'
            && bytes[3] == '8'
            && (bytes[4] == '7' || bytes[4] == '9')
            && bytes[5] == 'a';
    }

    private static class_1011 nativeImageFromBuffered(BufferedImage image) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Frames are converted by encoding to PNG and reading back through
            // class_1011.method_49277. If that throws, the pixels are copied one by one instead.
            ImageIO.write(image, "png", output);
            return class_1011.method_49277(output.toByteArray());
        } catch (Exception exception) {
            class_1011 nativeImage = new class_1011(class_1011.class_1012.field_4997, image.getWidth(), image.getHeight(), false);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    nativeImage.method_61941(x, y, image.getRGB(x, y));
                }
            }
            return nativeImage;
        }
    }

    private static BufferedImage nativeImageToBufferedImage(class_1011 image) {
        BufferedImage buffered = new BufferedImage(image.method_4307(), image.method_4323(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.method_4323(); y++) {
            for (int x = 0; x < image.method_4307(); x++) {
                buffered.setRGB(x, y, image.method_61940(x, y));
            }
        }
        return buffered;
    }

    /**
     * Fits the source into the box, keeping the aspect ratio and never enlarging. Each side is
     * then raised to at least 24, so extreme shapes lose their ratio: 640 x 480 into 176 x 132
     * becomes 176 x 132, while 10 x 1000 becomes 24 x 132. Non-positive sizes give the 160 x 112
     * placeholder.
     */
    private static int[] scaleMedia(int sourceWidth, int sourceHeight, int maxWidth, int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            return new int[]{CHAT_MEDIA_PLACEHOLDER_WIDTH, CHAT_MEDIA_PLACEHOLDER_HEIGHT};
        }

        double scale = Math.min((double) maxWidth / sourceWidth, (double) maxHeight / sourceHeight);
        scale = Math.min(scale, 1.0D);
        return new int[]{Math.max(24, (int) Math.round(sourceWidth * scale)), Math.max(24, (int) Math.round(sourceHeight * scale))};
    }

    private static String mediaCacheKey(BackendClient.ChatMediaResult media) {
        String original = media.originalUrl();
        if (original == null || original.isBlank()) {
            return media.proxyUrl();
        }
        return normalizeUrl(original).toLowerCase();
    }

    private boolean chatMediaFailed(BackendClient.ChatMediaResult media) {
        return media != null && this.failedChatMedia.contains(mediaCacheKey(media));
    }

    /**
     * When the media failed, the link stays in the text so the user can still open it.
     */
    private String displayedChatText(String message, BackendClient.ChatMediaResult media) {
        if (chatMediaFailed(media)) {
            return message;
        }

        return stripEmbeddedMediaLink(message, media);
    }

    private static String stripEmbeddedMediaLink(String message, BackendClient.ChatMediaResult media) {
        if (message == null || message.isBlank()) {
            return message;
        }

        String targetUrl = media != null && media.originalUrl() != null && !media.originalUrl().isBlank()
            ? normalizeUrl(media.originalUrl()).toLowerCase()
            : null;
        Matcher matcher = LINK_PATTERN.matcher(message);
        StringBuilder sanitized = new StringBuilder();
        int cursor = 0;

        while (matcher.find()) {
            String rawUrl = matcher.group();
            String normalizedUrl = normalizeUrl(rawUrl).toLowerCase();
            // Only the link matching the embedded media, and links containing /chat/media/, are
            // removed; other links stay.
            if (!normalizedUrl.equals(targetUrl) && !isFriendModMediaUrl(normalizedUrl)) {
                continue;
            }

            sanitized.append(message, cursor, matcher.start());
            cursor = matcher.end();
        }

        sanitized.append(message.substring(cursor));
        // Removing a link leaves double spaces or blank lines. Runs of spaces and tabs collapse to
        // one space, and three or more newlines become two, so "look <link>  wow" becomes "look
        // wow".
        return sanitized.toString()
            .replaceAll("[ \\t]{2,}", " ")
            .replaceAll("\\n{3,}", "\n\n")
            .trim();
    }

    /**
     * The output is always TYPE_INT_ARGB. Images already within the limits are returned unscaled.
     */
    private static BufferedImage scaleBufferedImage(BufferedImage image, int maxWidth, int maxHeight) {
        image = ensureArgbBufferedImage(image);
        if (image.getWidth() <= maxWidth && image.getHeight() <= maxHeight) {
            return image;
        }

        int[] scaled = scaleMedia(image.getWidth(), image.getHeight(), maxWidth, maxHeight);
        BufferedImage output = new BufferedImage(scaled[0], scaled[1], BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = output.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(image, 0, 0, scaled[0], scaled[1], null);
        } finally {
            graphics.dispose();
        }
        return output;
    }

    private static BufferedImage ensureArgbBufferedImage(BufferedImage image) {
        if (image.getType() == BufferedImage.TYPE_INT_ARGB) {
            return image;
        }

        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    private static BufferedImage copyBufferedImage(BufferedImage image) {
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = copy.createGraphics();
        try {
            graphics.setComposite(AlphaComposite.Src);
            graphics.drawImage(image, 0, 0, null);
        } finally {
            graphics.dispose();
        }
        return copy;
    }

    /**
     * A link is clickable only for an absolute URI with both a scheme and a host. Null leaves the
     * text in the plain colour and without a hitbox.
     */
    private static URI safeUri(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (uri.getScheme() == null || host == null || host.isBlank()) {
                return null;
            }
            return uri;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static String cleanUrl(String value) {
        String trimmed = value == null ? "" : value.strip();
        // Trailing punctuation is stripped repeatedly, so ")." loses both characters. The
        // displayed text keeps them; only the URI drops them.
        while (!trimmed.isEmpty() && ".,);]>\"'".indexOf(trimmed.charAt(trimmed.length() - 1)) >= 0) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }
        return normalizeUrl(trimmed);
    }

    private static boolean isFriendModMediaUrl(String value) {
        String normalized = value == null ? "" : value.toLowerCase();
        return normalized.contains("/chat/media/");
    }

    /**
     * Greedy word wrap in pixels, with widths from field_22793.method_1727. A newline token ends
     * the line. Whitespace at the start of a line or at a break is dropped. A word wider than
     * maxWidth is split into chunks. The result always holds at least one line.
     */
    private List<MessageLineLayout> wrapMessageSegments(String message, int maxWidth) {
        List<MessageLineLayout> lines = new ArrayList<>();
        List<RenderedSegment> currentSegments = new ArrayList<>();
        int currentWidth = 0;

        for (MessageToken token : tokenizeMessage(message)) {
            if ("\n".equals(token.text())) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                continue;
            }

            if (token.width() > maxWidth && !token.whitespace()) {
                for (String chunk : splitToken(token.text(), maxWidth)) {
                    MessageToken splitToken = new MessageToken(chunk, token.uri(), false, this.field_22793.method_1727(chunk));
                    // A chunk starts a new line only when the current line has content and would
                    // overflow.
                    if (currentWidth > 0 && currentWidth + splitToken.width() > maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }
                    currentSegments.add(new RenderedSegment(splitToken.text(), splitToken.uri(), currentWidth, splitToken.width()));
                    currentWidth += splitToken.width();
                    // A chunk that fills the line exactly closes it at once.
                    if (currentWidth >= maxWidth) {
                        lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                        currentSegments.clear();
                        currentWidth = 0;
                    }
                }
                continue;
            }

            if (token.whitespace() && currentSegments.isEmpty()) {
                continue;
            }

            if (currentWidth > 0 && currentWidth + token.width() > maxWidth) {
                lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
                currentSegments.clear();
                currentWidth = 0;
                if (token.whitespace()) {
                    continue;
                }
            }

            currentSegments.add(new RenderedSegment(token.text(), token.uri(), currentWidth, token.width()));
            currentWidth += token.width();
        }

        if (!currentSegments.isEmpty() || lines.isEmpty()) {
            lines.add(new MessageLineLayout(List.copyOf(currentSegments), currentWidth));
        }

        return lines;
    }

    /**
     * A link becomes a single token carrying its URI, which is null when safeUri rejects it. The
     * text between links is split into alternating whitespace and non-whitespace runs plus newline
     * tokens.
     */
    private List<MessageToken> tokenizeMessage(String message) {
        List<MessageToken> tokens = new ArrayList<>();
        Matcher matcher = LINK_PATTERN.matcher(message);
        int cursor = 0;

        while (matcher.find()) {
            if (matcher.start() > cursor) {
                addPlainTokens(tokens, message.substring(cursor, matcher.start()));
            }

            String rawUrl = matcher.group();
            tokens.add(new MessageToken(rawUrl, safeUri(cleanUrl(rawUrl)), false, this.field_22793.method_1727(rawUrl)));
            cursor = matcher.end();
        }

        if (cursor < message.length()) {
            addPlainTokens(tokens, message.substring(cursor));
        }

        return tokens;
    }

    private void addPlainTokens(List<MessageToken> tokens, String plainText) {
        StringBuilder buffer = new StringBuilder();
        boolean whitespace = false;

        for (int index = 0; index < plainText.length(); index++) {
            char current = plainText.charAt(index);
            // A newline ends the current run and becomes its own zero-width token, which wrapping
            // breaks on.
            if (current == '\n') {
                flushToken(tokens, buffer, whitespace);
                tokens.add(new MessageToken("\n", null, false, 0));
                whitespace = false;
                continue;
            }

            boolean currentWhitespace = Character.isWhitespace(current);
            if (buffer.isEmpty()) {
                whitespace = currentWhitespace;
            } else if (whitespace != currentWhitespace) {
                flushToken(tokens, buffer, whitespace);
                whitespace = currentWhitespace;
            }
            buffer.append(current);
        }

        flushToken(tokens, buffer, whitespace);
    }

    private void flushToken(List<MessageToken> tokens, StringBuilder buffer, boolean whitespace) {
        if (buffer.isEmpty()) {
            return;
        }

        String text = buffer.toString();
        tokens.add(new MessageToken(text, null, whitespace, this.field_22793.method_1727(text)));
        buffer.setLength(0);
    }

    private List<String> splitToken(String token, int maxWidth) {
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        for (int index = 0; index < token.length(); index++) {
            char currentChar = token.charAt(index);
            // Greedy per character. The first character of a chunk is always kept, so a single
            // character wider than maxWidth still forms its own chunk and the loop always ends.
            if (!current.isEmpty() && this.field_22793.method_1727(current.toString() + currentChar) > maxWidth) {
                chunks.add(current.toString());
                current.setLength(0);
            }
            current.append(currentChar);
        }
        if (!current.isEmpty()) {
            chunks.add(current.toString());
        }
        return chunks;
    }

    private boolean isWithinChatArea(double mouseX, double mouseY) {
        int dividerX = LEFT_PANE_WIDTH;
        int rightLeft = dividerX + 16;
        // These bounds repeat the chat box from renderForeground, with the top at 52, the top edge
        // of the shaded box. Keep the two in step.
        return mouseX >= rightLeft - 4
            && mouseX <= this.field_22789 - 12
            && mouseY >= 52.0D
            && mouseY <= this.field_22790 - 56;
    }

    private boolean isWithinFriendList(double mouseX, double mouseY) {
        // Bounds of the sidebar list; the bottom edge is exclusive.
        return mouseX >= 8.0D
            && mouseX <= LEFT_PANE_WIDTH
            && mouseY >= friendListTop()
            && mouseY < friendListBottom();
    }

    /**
     * When the profile id is missing or not a UUID and the name matches currentClientPlayerName,
     * the id from field_22787.method_1548().method_44717() is used. With no UUID at all, the
     * default skin is returned.
     */
    private class_8685 resolveSkinTextures(String profileId, String playerName) {
        UUID profileUuid = parseProfileUuid(profileId);
        if (profileUuid == null && this.field_22787 != null && this.field_22787.method_1548() != null && playerName.equalsIgnoreCase(this.field_22787.method_1548().method_1676())) {
            profileUuid = this.field_22787.method_1548().method_44717();
        }

        if (profileUuid == null) {
            return SkinCompat.defaultSkin();
        }

        if (this.field_22787 == null) {
            return class_1068.method_4648(profileUuid);
        }

        UUID resolvedProfileUuid = profileUuid;
        String cacheKey = resolvedProfileUuid + ":" + playerName.toLowerCase();
        class_8685 cached = this.resolvedSkinTextures.get(cacheKey);
        if (cached != null) {
            return cached;
        }

        // One download runs per "uuid:name" key. Until it finishes, the class_1068.method_4648
        // fallback is returned. A failed download is cached as that fallback, so it is not
        // retried.
        if (this.skinFetchesInFlight.add(cacheKey)) {
            CompletableFuture.supplyAsync(() -> downloadSkinPayload(resolvedProfileUuid))
                .whenComplete((skinPayload, throwable) -> {
                    if (this.field_22787 == null) {
                        return;
                    }

                    this.field_22787.execute(() -> {
                        this.skinFetchesInFlight.remove(cacheKey);
                        class_8685 resolved = skinPayload != null
                            ? registerDownloadedSkin(cacheKey, resolvedProfileUuid, skinPayload)
                            : class_1068.method_4648(resolvedProfileUuid);
                        this.resolvedSkinTextures.put(cacheKey, resolved);
                    });
                });
        }

        return class_1068.method_4648(resolvedProfileUuid);
    }

    /**
     * A missing profile id is filled first from the local player, then from the selected friend.
     * In a group, other senders keep a missing id.
     */
    private String resolveDisplayedProfileId(String profileId, String senderName, BackendClient.FriendResult selectedFriend) {
        if (profileId != null && !profileId.isBlank()) {
            return profileId;
        }

        String currentPlayerName = currentClientPlayerName();
        if (!currentPlayerName.isBlank() && senderName.equalsIgnoreCase(currentPlayerName)) {
            return currentClientProfileId();
        }

        if (selectedFriend != null && senderName.equalsIgnoreCase(selectedFriend.playerName())) {
            return selectedFriend.playerProfileId();
        }

        return profileId;
    }

    private String currentClientProfileId() {
        if (this.field_22787 != null && this.field_22787.method_1548() != null && this.field_22787.method_1548().method_44717() != null) {
            // parseProfileUuid accepts this compact lowercase form back.
            return this.field_22787.method_1548().method_44717().toString().replace("-", "").toLowerCase();
        }
        return "";
    }

    private String currentClientPlayerName() {
        if (this.field_22787 != null && this.field_22787.method_1548() != null && this.field_22787.method_1548().method_1676() != null) {
            return this.field_22787.method_1548().method_1676();
        }
        return "";
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static String normalizeName(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    private static String formatError(String action, Throwable throwable) {
        // Unwraps one level of CompletionException so the message comes from the underlying
        // failure. A standalone three-digit number wins, as in "Failed to send message: Error
        // 403". Otherwise the message is flattened to one line and trimmed to 64 characters.
        Throwable root = throwable instanceof CompletionException && throwable.getCause() != null
            ? throwable.getCause()
            : throwable;
        String message = root.getMessage();
        final String actionLabel = switch (action) {
            case "refresh friends" -> "refresh friends list";
            case "load chat" -> "load chat";
            case "send chat" -> "send message";
            case "send invite" -> "send invite";
            case "refresh chat" -> "refresh chat";
            case "unfriend" -> "remove friend";
            default -> action;
        };
        if (message != null) {
            Matcher matcher = HTTP_STATUS_PATTERN.matcher(message);
            if (matcher.find()) {
                return "Failed to " + actionLabel + ": Error " + matcher.group(1);
            }

            String trimmed = trimLine(message.replaceAll("[\\r\\n]+", " ").trim(), 64);
            if (!trimmed.isBlank()) {
                return "Failed to " + actionLabel + ": " + trimmed;
            }
        }
        return "Failed to " + actionLabel + ": Error";
    }

    /**
     * The result is at most maxLength long: a 25-character name with a limit of 22 becomes 19
     * characters plus "...".
     */
    private static String trimLine(String value, int maxLength) {
        if (value.length() <= maxLength) {
            return value;
        }
        return value.substring(0, Math.max(0, maxLength - 3)) + "...";
    }

    private static String normalizeUrl(String value) {
        return value.startsWith("http://") || value.startsWith("https://")
            ? value
            : "https://" + value;
    }

    private static String formatPresenceLabel(String status) {
        // Unknown or null statuses show as Offline, drawn in grey by statusColor.
        return switch (normalizeName(status)) {
            case "online" -> "Online";
            case "away" -> "Away";
            case "do_not_disturb" -> "Do Not Disturb";
            default -> "Offline";
        };
    }

    private static int statusColor(String status) {
        return switch (normalizeName(status)) {
            case "online" -> 0xFFA0FFA0;
            case "away" -> 0xFFFFD966;
            case "do_not_disturb" -> 0xFFFF8B8B;
            default -> 0xFFA0A0A0;
        };
    }

    private int friendListTop() {
        return sidebarTitleTop() + Math.round(this.field_22793.field_2000 * SIDEBAR_TITLE_SCALE) + 12;
    }

    private int friendListBottom() {
        return this.field_22790 - 104;
    }

    /**
     * At least one row, even when the list has no room. A 110 px list fits 4 rows.
     */
    private int friendListVisibleRows() {
        return Math.max(1, (friendListBottom() - friendListTop()) / FRIEND_ROW_HEIGHT);
    }

    private int friendScrollMax() {
        // 10 entries with 4 visible rows allow offsets 0 to 6.
        return Math.max(0, sidebarEntries().size() - friendListVisibleRows());
    }

    private void clampFriendScroll() {
        this.friendScrollOffset = clamp(this.friendScrollOffset, 0, friendScrollMax());
    }

    /**
     * Returns true while the list can scroll, even at the ends, so wheel events over the list are
     * not passed on. Widgets are rebuilt only when the offset actually changes, because each
     * visible row is a button.
     */
    private boolean setFriendScrollOffset(int offset) {
        int next = clamp(offset, 0, friendScrollMax());
        if (next == this.friendScrollOffset) {
            return friendScrollMax() > 0;
        }
        this.friendScrollOffset = next;
        method_41843();
        return true;
    }

    private void renderFriendScrollbar(Draw context) {
        int max = friendScrollMax();
        if (max <= 0) {
            this.friendScrollbarState = null;
            return;
        }

        int trackLeft = LEFT_PANE_WIDTH - 10;
        int trackRight = LEFT_PANE_WIDTH - 4;
        int trackTop = friendListTop();
        int trackBottom = friendListBottom();
        int trackHeight = Math.max(1, trackBottom - trackTop);
        int visibleRows = friendListVisibleRows();
        int thumbHeight = Math.max(18, (int) ((double) visibleRows / Math.max(sidebarEntries().size(), 1) * trackHeight));
        int thumbTravel = Math.max(1, trackHeight - thumbHeight);
        // Unlike the chat thumb, this one is not inverted: offset 0 puts the thumb at trackTop.
        // For 10 entries, 4 visible rows and a 110 px track, the thumb is max(18, 44) = 44 px with
        // 66 px of travel, and offset 3 of 6 sets it 33 px down.
        int thumbY = trackTop + (int) (((double) this.friendScrollOffset / max) * thumbTravel);
        this.friendScrollbarState = new ScrollbarState(
            trackLeft,
            trackRight,
            trackTop,
            trackBottom,
            thumbY,
            thumbY + thumbHeight,
            thumbHeight,
            thumbTravel
        );

        context.fill(trackLeft + 1, trackTop, trackRight - 1, trackBottom, 0x33000000);
        context.fill(trackLeft, thumbY, trackRight, thumbY + thumbHeight, 0x88FFFFFF);
    }

    private void updateFriendScrollFromMouse(double mouseY) {
        if (this.friendScrollbarState == null || friendScrollMax() <= 0) {
            return;
        }
        int thumbTop = clamp(
            (int) Math.round(mouseY) - this.friendScrollbarGrabOffset,
            this.friendScrollbarState.trackTop(),
            this.friendScrollbarState.trackBottom() - this.friendScrollbarState.thumbHeight()
        );
        // Maps the thumb position straight to a row offset. With 66 px of travel and a maximum of
        // 6, a thumb 33 px down gives ratio 0.5 and offset 3.
        double ratio = (double) (thumbTop - this.friendScrollbarState.trackTop()) / this.friendScrollbarState.thumbTravel();
        setFriendScrollOffset((int) Math.round(ratio * friendScrollMax()));
    }

    private int sidebarTitleTop() {
        return sidebarControlsBottom() + 8;
    }

    private int sidebarControlsBottom() {
        // 30 without the presence button and 54 with it, so the title starts at 38 or 62.
        return isPauseScreenParent() ? 30 : 54;
    }

    private String selectedFriendActivityLabel(BackendClient.FriendResult friend) {
        // A join code wins. A server name shows only when showFriendServers is on; otherwise the
        // empty label hides the line.
        if (friend.currentWorldJoinCode() != null) {
            return "Hosting now: " + friend.currentWorldJoinCode();
        }

        if (friend.currentServerName() != null && !friend.currentServerName().isBlank()) {
            return this.socialManager.showFriendServers() ? "Playing on: " + friend.currentServerName() : "";
        }

        return "Not hosting a world.";
    }

    /**
     * Tries timestamps with an offset first, then plain instants. Anything else gives "" and no
     * label is drawn. Output is in the system time zone.
     */
    private static String formatChatTimestamp(String timestamp) {
        if (timestamp == null || timestamp.isBlank()) {
            return "";
        }
        try {
            return OffsetDateTime.parse(timestamp)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(CHAT_TIME_FORMATTER);
        } catch (Exception ignored) {
            try {
                return Instant.parse(timestamp)
                    .atZone(ZoneId.systemDefault())
                    .format(CHAT_TIME_FORMATTER);
            } catch (Exception ignoredAgain) {
                return "";
            }
        }
    }

    /**
     * Returns the secondary value, possibly null or blank, whenever the primary is blank.
     */
    private static String firstNonBlank(String primary, String secondary) {
        if (primary == null || primary.isBlank()) {
            return secondary;
        }
        return primary;
    }

    private boolean canSendInvite() {
        return this.sessionController.activeInvite() != null || currentServerInviteTarget() != null;
    }

    private ServerInviteTarget currentServerInviteTarget() {
        // No target when field_22787.field_1687 is null or method_1542() returns true.
        if (this.field_22787 == null || this.field_22787.field_1687 == null || this.field_22787.method_1542()) {
            return null;
        }

        // The entry from method_1558 comes first, falling back to method_1562().method_45734().
        class_642 server = this.field_22787.method_1558();
        if (server == null && this.field_22787.method_1562() != null) {
            server = this.field_22787.method_1562().method_45734();
        }
        if (server != null && server.field_3761 != null && !server.field_3761.isBlank()) {
            // Relay connections, matched by name or by an address a friend is hosting on, are not
            // offered as server invites.
            if (isFriendWorldRelay(server.field_3752, server.field_3761)) {
                return null;
            }

            String serverName = server.field_3752 == null || server.field_3752.isBlank()
                ? "Current Server"
                : server.field_3752;
            return new ServerInviteTarget(serverName, server.field_3761);
        }

        if (this.field_22787.method_1562() != null) {
            // Without a usable entry, the raw connection address is used under the name "Current
            // Server".
            String address = this.field_22787.method_1562().method_48296().method_52909(false);
            if (address != null && !address.isBlank() && !isFriendWorldRelay("FriendMod Relay", address)) {
                return new ServerInviteTarget("Current Server", address);
            }
        }

        return null;
    }

    private boolean isFriendWorldRelay(String serverName, String serverAddress) {
        if (serverName != null && serverName.equalsIgnoreCase("FriendMod Relay")) {
            return true;
        }

        // Addresses compare trimmed and lowercased; a blank address is never a relay.
        String normalizedCurrent = normalizeAddressValue(serverAddress);
        if (normalizedCurrent.isBlank()) {
            return false;
        }

        for (BackendClient.FriendResult friend : this.friends) {
            String friendWorldAddress = normalizeAddressValue(friend.currentWorldAddress());
            if (!friendWorldAddress.isBlank() && friendWorldAddress.equalsIgnoreCase(normalizedCurrent)) {
                return true;
            }
        }

        return false;
    }

    private static String normalizeAddressValue(String value) {
        return value == null ? "" : value.trim().toLowerCase();
    }

    /**
     * Exactly one of friend and group is non-null; the two factories guarantee it.
     */
    private record SidebarEntry(
        BackendClient.FriendResult friend,
        BackendClient.GroupResult group
    ) {
        private static SidebarEntry friend(BackendClient.FriendResult friend) {
            return new SidebarEntry(friend, null);
        }

        private static SidebarEntry group(BackendClient.GroupResult group) {
            return new SidebarEntry(null, group);
        }

        private String conversationKey() {
            // For a friend, the raw player name serves as the conversation key, as passed to
            // hasUnreadMessages.
            return this.group != null ? this.group.conversationKey() : this.friend.playerName();
        }

        private String label() {
            return this.group != null ? "+ " + this.group.name() : this.friend.playerName();
        }

        private boolean selected(String friendName, String groupId) {
            if (this.group != null) {
                return this.group.groupId().equals(groupId);
            }
            return this.friend.playerName().equalsIgnoreCase(friendName);
        }
    }

    private void pruneDeliveredPendingMessages(List<BackendClient.ChatMessageResult> messages) {
        // Only pending messages with a server id can be pruned, and only when that id appears in
        // the given list. Messages without an id stay.
        this.pendingOutgoingMessages.removeIf(pending ->
            pending.serverMessageId() != null
                && messages.stream().anyMatch(message -> message.messageId().equals(pending.serverMessageId()))
        );
    }

    /**
     * Accepts dashed or compact 32-character ids and rebuilds the 8-4-4-4-12 dashed form. Anything
     * else gives null.
     */
    private static UUID parseProfileUuid(String profileId) {
        if (profileId == null || profileId.isBlank()) {
            return null;
        }

        String compact = profileId.replace("-", "");
        if (compact.length() != 32) {
            return null;
        }

        String dashed = compact.substring(0, 8)
            + "-" + compact.substring(8, 12)
            + "-" + compact.substring(12, 16)
            + "-" + compact.substring(16, 20)
            + "-" + compact.substring(20);

        try {
            return UUID.fromString(dashed);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Two blocking requests, run on the common pool. The first fetches the public session-server
     * profile, whose Base64 "textures" property holds JSON with the skin URL and model. The second
     * fetches the skin image. Any error or non-2xx status gives null, which the caller turns into
     * the fallback skin. The model defaults to "default".
     */
    private static DownloadedSkinPayload downloadSkinPayload(UUID profileUuid) {
        try {
            String compactUuid = profileUuid.toString().replace("-", "");
            HttpRequest profileRequest = HttpRequest.newBuilder(
                    URI.create("https://sessionserver.mojang.com/session/minecraft/profile/" + compactUuid)
                )
                .GET()
                .build();
            HttpResponse<String> profileResponse = SKIN_HTTP_CLIENT.send(profileRequest, HttpResponse.BodyHandlers.ofString());
            if (profileResponse.statusCode() < 200 || profileResponse.statusCode() >= 300) {
                return null;
            }

            JsonObject root = JsonParser.parseString(profileResponse.body()).getAsJsonObject();
            JsonArray properties = root.getAsJsonArray("properties");
            if (properties == null) {
                return null;
            }

            String encodedTextures = null;
            for (int index = 0; index < properties.size(); index++) {
                JsonObject property = properties.get(index).getAsJsonObject();
                if (property.has("name") && "textures".equals(property.get("name").getAsString())) {
                    encodedTextures = property.get("value").getAsString();
                    break;
                }
            }

            if (encodedTextures == null || encodedTextures.isBlank()) {
                return null;
            }

            String decodedTextures = new String(Base64.getDecoder().decode(encodedTextures), StandardCharsets.UTF_8);
            JsonObject texturesRoot = JsonParser.parseString(decodedTextures).getAsJsonObject();
            JsonObject textures = texturesRoot.getAsJsonObject("textures");
            if (textures == null || !textures.has("SKIN")) {
                return null;
            }

            JsonObject skinObject = textures.getAsJsonObject("SKIN");
            String skinUrl = skinObject.get("url").getAsString();
            String modelMetadata = "default";
            if (skinObject.has("metadata")) {
                JsonObject metadata = skinObject.getAsJsonObject("metadata");
                if (metadata != null && metadata.has("model")) {
                    modelMetadata = metadata.get("model").getAsString();
                }
            }

            HttpRequest skinRequest = HttpRequest.newBuilder(URI.create(skinUrl)).GET().build();
            HttpResponse<byte[]> skinResponse = SKIN_HTTP_CLIENT.send(skinRequest, HttpResponse.BodyHandlers.ofByteArray());
            if (skinResponse.statusCode() < 200 || skinResponse.statusCode() >= 300) {
                return null;
            }

            return new DownloadedSkinPayload(skinResponse.body(), modelMetadata);
        } catch (Exception exception) {
            return null;
        }
    }

    private class_8685 registerDownloadedSkin(String cacheKey, UUID profileUuid, DownloadedSkinPayload payload) {
        return SkinCompat.registerDownloaded(this.field_22787, cacheKey, profileUuid, payload.imageBytes(), payload.model());
    }

    private record DownloadedSkinPayload(byte[] imageBytes, String model) {
    }

    private record FriendConversation(String friendName, List<BackendClient.ChatMessageResult> messages) {
    }

    private record FriendRefreshResult(
        List<BackendClient.FriendResult> friends,
        List<BackendClient.ChatMessageResult> selectedChatMessages
    ) {
    }

    private record ConversationSortKey(
        String latestActivityAt
    ) {
        /**
         * "" sorts after any real timestamp in compareFriends.
         */
        private static final ConversationSortKey EMPTY = new ConversationSortKey("");
    }

    /**
     * width is in pixels. uri is null for plain text and for links safeUri rejected.
     */
    private record MessageToken(String text, URI uri, boolean whitespace, int width) {
    }

    /**
     * xOffset is measured from the left edge of the bubble's content.
     */
    private record RenderedSegment(String text, URI uri, int xOffset, int width) {
    }

    private record MessageLineLayout(List<RenderedSegment> segments, int width) {
    }

    private record MessageBubbleLayout(
        DisplayedChatMessage message,
        int left,
        int right,
        int height,
        int bubbleColor,
        List<MessageLineLayout> lines,
        ChatMediaLayout media,
        ChatInviteLayout invite
    ) {
    }

    /**
     * displayHeight equals videoHeight plus the controls strip for a non-looping video; otherwise
     * the two are equal.
     */
    private record ChatMediaLayout(
        BackendClient.ChatMediaResult media,
        EmbeddedMediaTexture texture,
        int displayWidth,
        int displayHeight,
        int videoHeight,
        URI clickUri,
        boolean failed
    ) {
        private ChatVideoPlayer video() {
            return texture == null ? null : texture.video();
        }
    }

    private record ChatInviteLayout(
        BackendClient.ChatInviteResult invite,
        int width,
        int height
    ) {
    }

    private record InviteHitbox(
        String inviteType,
        String joinCode,
        String serverName,
        String serverAddress,
        int x,
        int y,
        int width,
        int height
    ) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x
                && mouseX <= this.x + this.width
                && mouseY >= this.y
                && mouseY <= this.y + this.height;
        }
    }

    private record ScrollbarState(
        int left,
        int right,
        int trackTop,
        int trackBottom,
        int thumbTop,
        int thumbBottom,
        int thumbHeight,
        int thumbTravel
    ) {
        private boolean containsTrack(double mouseX, double mouseY) {
            return mouseX >= this.left
                && mouseX <= this.right
                && mouseY >= this.trackTop
                && mouseY <= this.trackBottom;
        }

        private boolean containsThumb(double mouseX, double mouseY) {
            return mouseX >= this.left
                && mouseX <= this.right
                && mouseY >= this.thumbTop
                && mouseY <= this.thumbBottom;
        }
    }

    /**
     * Identified only by localId. pending takes the queued flag once the server answers.
     */
    private record PendingOutgoingMessage(
        String localId,
        String profileId,
        String playerName,
        String friendName,
        String message,
        boolean pending,
        BackendClient.ChatMediaResult media,
        BackendClient.ChatInviteResult invite,
        String serverMessageId,
        String createdAt,
        String dispatchAt
    ) {
        private PendingOutgoingMessage withServerState(
            String serverMessageId,
            BackendClient.ChatMediaResult media,
            BackendClient.ChatInviteResult invite,
            boolean queued,
            String createdAt,
            String dispatchAt
        ) {
            return new PendingOutgoingMessage(
                this.localId,
                this.profileId,
                this.playerName,
                this.friendName,
                this.message,
                queued,
                media,
                invite,
                serverMessageId,
                createdAt,
                dispatchAt
            );
        }

        private boolean sameMessage(PendingOutgoingMessage other) {
            return Objects.equals(this.localId, other.localId);
        }
    }

    private record DisplayedChatMessage(
        String senderName,
        String senderProfileId,
        String message,
        boolean ownMessage,
        boolean pending,
        BackendClient.ChatMediaResult media,
        BackendClient.ChatInviteResult invite,
        String timestamp,
        boolean showHead
    ) {
        /**
         * Two messages share a speaker only when ownership, normalized name and profile id all
         * agree.
         */
        private boolean sameSpeaker(DisplayedChatMessage other) {
            return this.ownMessage == other.ownMessage
                && normalizeName(this.senderName).equals(normalizeName(other.senderName))
                && Objects.equals(this.senderProfileId, other.senderProfileId);
        }

        private DisplayedChatMessage withShowHead(boolean showHead) {
            return new DisplayedChatMessage(
                this.senderName,
                this.senderProfileId,
                this.message,
                this.ownMessage,
                this.pending,
                this.media,
                this.invite,
                this.timestamp,
                showHead
            );
        }
    }

    /**
     * Holds either frames with their durations or a video; each factory leaves the other part
     * empty.
     */
    private record DecodedMediaPayload(
        List<BufferedImage> frames,
        List<Integer> frameDurationsMs,
        int width,
        int height,
        ChatVideoPlayer video,
        boolean looping
    ) {
        private static DecodedMediaPayload images(List<BufferedImage> frames, List<Integer> frameDurationsMs, int width, int height) {
            return new DecodedMediaPayload(frames, frameDurationsMs, width, height, null, false);
        }

        private static DecodedMediaPayload video(ChatVideoPlayer video, boolean looping) {
            return new DecodedMediaPayload(List.of(), List.of(), video.width(), video.height(), video, looping);
        }
    }

    private record GifFrameMetadata(
        int left,
        int top,
        int width,
        int height,
        String disposalMethod,
        int delayMillis
    ) {
    }

    /**
     * Holds one texture per frame for images, or a single id for a video whose player supplies the
     * current frame.
     */
    private record EmbeddedMediaTexture(
        List<class_2960> frameTextures,
        List<Integer> frameDurationsMs,
        int width,
        int height,
        ChatVideoPlayer video
    ) {
        private class_2960 currentFrameTexture(class_310 minecraft) {
            if (this.video != null) {
                return this.video.currentFrameTexture(minecraft);
            }
            if (this.frameTextures.isEmpty()) {
                return null;
            }
            // A single frame or missing durations means a still image.
            if (this.frameTextures.size() == 1 || this.frameDurationsMs.isEmpty()) {
                return this.frameTextures.get(0);
            }

            long totalDuration = 0;
            for (Integer duration : this.frameDurationsMs) {
                // In the total, each frame counts for at least 50 ms and a null duration counts as
                // 100 ms.
                totalDuration += Math.max(50, duration == null ? 100 : duration);
            }
            if (totalDuration <= 0) {
                return this.frameTextures.get(0);
            }

            // The frame is picked from class_156.method_658() modulo the loop length. Durations
            // 100, 100 and 200 give a 400 ms loop; position 250 passes cursors 100 and 200 and
            // lands on the third frame.
            long position = class_156.method_658() % totalDuration;
            long cursor = 0;
            for (int index = 0; index < this.frameTextures.size(); index++) {
                cursor += Math.max(50, this.frameDurationsMs.get(Math.min(index, this.frameDurationsMs.size() - 1)));
                if (position < cursor) {
                    return this.frameTextures.get(index);
                }
            }
            return this.frameTextures.get(this.frameTextures.size() - 1);
        }
    }

    private record LinkHitbox(URI uri, int x, int y, int width, int height) {
        /**
         * All edges are inclusive.
         */
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x
                && mouseX <= this.x + this.width
                && mouseY >= this.y
                && mouseY <= this.y + this.height;
        }
    }

    /** A clickable video control: play/pause toggle (seek=false) or scrub to a point (seek=true). */
    private record VideoControlHitbox(
        ChatVideoPlayer player,
        boolean seek,
        int x,
        int y,
        int width,
        int height,
        int barLeft,
        int barWidth
    ) {
        private boolean contains(double mouseX, double mouseY) {
            return mouseX >= this.x
                && mouseX <= this.x + this.width
                && mouseY >= this.y
                && mouseY <= this.y + this.height;
        }

        /**
         * Clamped to 0..1. With barLeft 200 and width 158, a mouse at 279 gives 0.5.
         */
        private double ratio(double mouseX) {
            if (this.barWidth <= 0) {
                return 0.0D;
            }
            return Math.max(0.0D, Math.min(1.0D, (mouseX - this.barLeft) / this.barWidth));
        }
    }

    private record ServerInviteTarget(String name, String address) {
    }
}
