/*
 * Shows a news result as a word-wrapped, scrollable text panel with a Close button. On init it
 * wraps the news lines and computes scrollMax as total text height minus the visible text area,
 * then clamps the current offset to that limit. Mouse scrolling moves the offset within
 * 0..scrollMax, and rendering shifts the lines by it inside a scissor region. Closing by button or
 * Escape records the news id as seen before returning to the parent.
 */
package px86.friendmod.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11908;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

import px86.friendmod.compat.Draw;
import px86.friendmod.compat.MinecraftCompat;
import px86.friendmod.service.BackendClient;
import px86.friendmod.service.FriendModServices;

public final class FriendModNewsScreen extends class_437 {
    private static final int PANEL_WIDTH = 320;
    /**
     * Pixel height of one wrapped line; it is used both for layout and as the scroll step per
     * wheel notch.
     */
    private static final int LINE_HEIGHT = 12;
    private final class_437 parent;
    private final BackendClient.NewsResult news;
    private int scrollOffset;
    private int scrollMax;
    private List<String> wrappedLines = List.of();

    public FriendModNewsScreen(class_437 parent, BackendClient.NewsResult news) {
        super(class_2561.method_43470("What's New in FriendMod"));
        this.parent = parent;
        this.news = news;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
        this.wrappedLines = this.wrapNewsLines();
        // Example: screen height 300 gives panelHeight 240 and textAreaHeight 162. Twenty wrapped
        // lines need 240 pixels, so scrollMax is 78. Content that fits gives 0, which disables
        // scrolling and the scrollbar.
        this.scrollMax = Math.max(0, (this.wrappedLines.size() * LINE_HEIGHT) - this.textAreaHeight());
        // Re-running init, for example after a resize, can lower scrollMax, so the old offset is
        // clamped to stay in range.
        this.scrollOffset = Math.min(this.scrollOffset, this.scrollMax);
        int panelLeft = (this.field_22789 - PANEL_WIDTH) / 2;
        int panelTop = this.panelTop();
        // The Close button sits 28 pixels above the panel bottom, inside the 36-pixel strip left
        // below the text area.
        this.method_37063(class_4185.method_46430(class_2561.method_43470("Close"), button -> this.method_25419())
            .method_46434(panelLeft + 70, panelTop + this.panelHeight() - 28, 160, 20)
            .method_46431());
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        this.method_52752(context);
        Draw draw = new Draw(context);
        this.renderForeground(draw);
        // The superclass render runs after the panel fills, so the Close button is drawn over the
        // panel instead of being covered by it.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    private void renderForeground(Draw context) {
        int panelLeft = (this.field_22789 - PANEL_WIDTH) / 2;
        int panelTop = this.panelTop();
        int panelRight = panelLeft + PANEL_WIDTH;
        int panelBottom = panelTop + this.panelHeight();
        context.fill(panelLeft - 2, panelTop - 2, panelRight + 2, panelBottom + 2, 0xFF2A2A2A);
        context.fill(panelLeft, panelTop, panelRight, panelBottom, 0xFF141414);
        context.pushScale(1.2f);
        // Coordinates are divided by the 1.2 scale so they land on the intended screen position
        // once scaled. width/2.4 equals (width/2)/1.2; for a width of 480 that is 200, which
        // scales back to the centre at 240.
        context.centeredText(this.field_22793, this.field_22785, Math.round(this.field_22789 / 2.4f), Math.round((panelTop + 10) / 1.2f), 0xFFFFD966);
        context.pop();

        if (this.news.since() != null && !this.news.since().isBlank()) {
            context.centeredText(this.field_22793, class_2561.method_43470("since " + this.news.since()), this.field_22789 / 2, panelTop + 26, 0xFFB0B0B0);
        }

        // The text area runs from panelTop+42 to panelBottom-36, a height of panelHeight-78, which
        // matches textAreaHeight().
        int textTop = panelTop + 42;
        int textBottom = panelBottom - 36;
        context.enableScissor(panelLeft + 12, textTop, panelRight - 12, textBottom);
        int y = textTop - this.scrollOffset;
        for (String line : this.wrappedLines) {
            // Lines that are completely outside the area are skipped; lines that are partly
            // visible are drawn and trimmed by the scissor.
            if (y + LINE_HEIGHT >= textTop && y <= textBottom) {
                context.text(this.field_22793, class_2561.method_43470(line), panelLeft + 16, y, 0xFFE8E8E8);
            }
            y += LINE_HEIGHT;
        }

        context.disableScissor();

        if (this.scrollMax > 0) {
            int trackTop = textTop;
            int trackBottom = textBottom;
            int trackHeight = trackBottom - trackTop;
            // The thumb is sized as visible height over total height times the track, with a
            // minimum of 16. Example: 162/240*162 gives 109, so the travel is 53, and an offset of
            // 39 out of 78 places the thumb 26 pixels down. The Math.max(…,1) guards against
            // dividing by zero.
            int thumbHeight = Math.max(16, (int) ((double) this.textAreaHeight() / Math.max(this.wrappedLines.size() * LINE_HEIGHT, 1) * trackHeight));
            int thumbTravel = Math.max(1, trackHeight - thumbHeight);
            int thumbY = trackTop + (int) ((double) this.scrollOffset / this.scrollMax * thumbTravel);
            context.fill(panelRight - 10, trackTop, panelRight - 7, trackBottom, 0x33000000);
            context.fill(panelRight - 11, thumbY, panelRight - 6, thumbY + thumbHeight, 0x88FFFFFF);
        }
    }

    @Override
    public boolean method_25404(class_11908 keyInput) {
        // Escape closes the screen
        if (keyInput.comp_4795() == 256) {
            this.method_25419();
            return true;
        }
        return super.method_25404(keyInput);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.scrollMax > 0) {
            // A positive verticalAmount lowers the offset, moving the view toward the top. One
            // notch moves 12 pixels, and the result is clamped to 0..scrollMax.
            this.scrollOffset = Math.max(0, Math.min(this.scrollMax, this.scrollOffset - (int) Math.round(verticalAmount * LINE_HEIGHT)));
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25421() {
        return false;
    }

    @Override
    public void method_25419() {
        // The news id is marked seen on every close. Returning to the parent happens only when
        // both field_22787 and parent are non-null.
        FriendModServices.socialManager().markNewsSeen(this.news.id());
        if (this.field_22787 != null && this.parent != null) {
            MinecraftCompat.setScreen(this.field_22787, this.parent);
        }
    }

    /**
     * Each source line is wrapped and followed by an empty spacer line, and the final spacer is
     * then removed. Example: source lines "a" and "b" become "a", "", "b".
     */
    private List<String> wrapNewsLines() {
        List<String> wrapped = new ArrayList<>();
        int maxWidth = PANEL_WIDTH - 40;
        for (String line : this.news.lines()) {
            wrapped.addAll(this.wrapLine(line, maxWidth));
            wrapped.add("");
        }

        if (!wrapped.isEmpty() && wrapped.get(wrapped.size() - 1).isEmpty()) {
            wrapped.remove(wrapped.size() - 1);
        }

        return wrapped;
    }

    private List<String> wrapLine(String value, int maxWidth) {
        // Null and whitespace-only input both become one empty line, so a blank source line still
        // takes up a row.
        String remaining = value == null ? "" : value.trim();
        if (remaining.isEmpty()) {
            return List.of("");
        }

        List<String> lines = new ArrayList<>();
        while (!remaining.isEmpty()) {
            if (this.field_22793.method_1727(remaining) <= maxWidth) {
                lines.add(remaining);
                break;
            }

            // Break before the first character that overflows, preferring the last space
            int breakAt = remaining.length();
            // Widens the prefix one character at a time until it measures wider than maxWidth. The
            // break goes one character earlier, but never below 1, so a single over-wide character
            // still moves the loop forward. A space at or before that point is preferred. Example:
            // if "hello wo" overflows at index 8, breakAt is 7, the last space is at 5, and the
            // result is "hello" with "world" remaining.
            for (int index = 1; index <= remaining.length(); index++) {
                if (this.field_22793.method_1727(remaining.substring(0, index)) > maxWidth) {
                    breakAt = Math.max(1, index - 1);
                    int space = remaining.lastIndexOf(' ', breakAt);
                    if (space > 0) {
                        breakAt = space;
                    }
                    break;
                }
            }

            lines.add(remaining.substring(0, breakAt).trim());
            // Trimming the remainder removes the space at the break, so the next line does not
            // start with a blank.
            remaining = remaining.substring(breakAt).trim();
        }

        return lines;
    }

    private int panelTop() {
        // The panel is centred vertically but never starts higher than 20 pixels from the top.
        return Math.max(20, (this.field_22790 - this.panelHeight()) / 2);
    }

    private int panelHeight() {
        // Capped at 240 pixels, and kept 40 pixels shorter than the screen on small windows.
        return Math.min(240, this.field_22790 - 40);
    }

    private int textAreaHeight() {
        // At least one line tall, so the scroll maths still has a positive area on very short
        // screens.
        return Math.max(LINE_HEIGHT, this.panelHeight() - 78);
    }
}
