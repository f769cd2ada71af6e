/*
 * Holds a menu's entries in a Vector and places them top down in layout, which must run (through
 * onShow) before draw, since draw uses each entry's top. Up and down keys either move the focus
 * with nextSelectable or, on a text page, change the scroll offset. Left and right keys cycle an
 * option entry's choices. Fire keys hand the entry to the listener, then switch to the target menu
 * of a kind 3 command through the static canvas. The static focused entry is shared by all menus,
 * so only the menu shown last draws its selection frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A screen of entries: lays them out, draws them with the soft key labels at the bottom corners and answers the keys.
// flags: 0x1 the focus wraps around, 0x100 a text page that scrolls, 0x2000 drawn under the canvas's paint lock,
// 0x10000 language pictures (the canvas draws their pointer); the canvas reads the others.
public class Menu {
    public static MainCanvas canvas;
    /**
     * Set by onShow and by focus moves; draw compares it by identity with each entry.
     */
    public static DialogEntry focused;

    public int width;
    public int height;
    public int centerX;
    public int top;
    /**
     * Bottom of the visible entry area, used both as the clip height in draw and as the scroll
     * limit in layout; it starts at the full height.
     */
    public int maxY;
    // how far a text page is scrolled
    public int offset;
    public int flags;
    public int anchor = Graphics.TOP | Graphics.HCENTER;
    public int titleId;
    public Vector items = new Vector();
    public int selectedIndex;
    public DialogEntry leftCommand;
    public DialogEntry rightCommand;
    public MainCanvas listener;

    public Menu(int width, int height, int selectedIndex, int titleId) {
        this.width = width;
        this.height = height;
        this.maxY = height;
        // Entries are drawn at this x; for example, a width of 240 gives 120.
        this.centerX = width >> 1;
        this.selectedIndex = selectedIndex;
        this.titleId = titleId;
    }

    public final void add(DialogEntry entry) {
        items.addElement(entry);
    }

    public final void addAction(DialogEntry entry, int action) {
        entry.action = action;
        add(entry);
    }

    public final DialogEntry add(int kind, int textId, Object target) {
        DialogEntry entry = new DialogEntry(kind, textId, target);
        add(entry);
        return entry;
    }

    public final DialogEntry add(int kind, Image image) {
        DialogEntry entry = new DialogEntry(kind, null, image);
        add(entry);
        return entry;
    }

    public final DialogEntry add(int kind, String[] lines) {
        DialogEntry entry = new DialogEntry(kind, -1, (String) null);
        entry.lines = lines;
        add(entry);
        return entry;
    }

    public final void add(int kind, String text) {
        addText(kind, text, 0);
    }

    // adds the text as lines that fit the menu's width
    public final void addText(int kind, String text, int alignment) {
        // The temporary entry only turns the kind into its font: kinds 0 and 1 map to fonts 0 and
        // 1, any other kind to font 2.
        String[] lines = wrapText(text, width, new DialogEntry(kind, -1).font());
        for (int i = 0; i < lines.length; i++) {
            DialogEntry entry = new DialogEntry(kind, -1, lines[i]);
            entry.alignment = alignment;
            // No spacing, so the wrapped lines sit directly under each other.
            entry.spacing = 0;
            add(entry);
        }
    }

    // breaks the text at spaces into lines no wider than width in the font
    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.length();
            // Each pass shortens the line to the last space after start, or by one character when
            // there is none, so a word wider than the menu is cut mid-word.
            while (Diagnostics.fonts[font].substringWidth(text, start, end - start) > width) {
                int space = text.lastIndexOf(' ', end - 1);
                end = space > start ? space : end - 1;
            }
            lines.addElement(text.substring(start, end));
            start = end;
            // Leading spaces are skipped so the next line does not start with a blank.
            while (start < text.length() && text.charAt(start) == ' ') {
                start++;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final DialogEntry entry(int index) {
        return index >= 0 && index < items.size() ? (DialogEntry) items.elementAt(index) : null;
    }

    // places the entries from top down, keeps the scroll within the page and the focus on a selectable entry
    public final void layout() {
        int y = top;
        if (titleId >= 0) {
            // The title takes one line of font 0 plus 4 pixels.
            y += Diagnostics.fontHeight(0) + 4;
        }
        for (int i = 0; i < items.size(); i++) {
            DialogEntry entry = entry(i);
            entry.top = y;
            y += entry.getHeight() + entry.spacing;
        }
        // Keeps offset between 0 and the overflow; for example, content ending at 300 with maxY
        // 200 allows up to 100, and content shorter than maxY forces 0.
        offset = Math.max(0, Math.min(offset, y - maxY));
        DialogEntry selected = entry(selectedIndex);
        // An index of -1 (no focus) is kept; any other index that points past the list or at a
        // non-selectable entry moves to the first selectable entry.
        if (selectedIndex >= 0 && (selected == null || !selected.isSelectable())) {
            selectedIndex = nextSelectable(-1, 1);
        }
    }

    // the next selectable entry from index in the direction of step, -1 when there is none
    public final int nextSelectable(int index, int step) {
        // At most one pass over the list. Without the wrap flag the index can leave the range,
        // where entry returns null, so the search stops at the list's ends.
        for (int n = items.size(); n > 0; n--) {
            index += step;
            if ((flags & 0x1) != 0) {
                index = (index + items.size()) % items.size();
            }
            DialogEntry entry = entry(index);
            if (entry != null && entry.isSelectable()) {
                return index;
            }
        }
        return -1;
    }

    public final void onShow() {
        layout();
        focused = entry(selectedIndex);
    }

    public final void onKey(int key) {
        DialogEntry entry = entry(selectedIndex);
        switch (key) {
            case -1:
            case '2':
            case -2:
            case '8': {
                // -1 and '2' step up; -2 and '8' step down.
                int step = key == -1 || key == '2' ? -1 : 1;
                int next = nextSelectable(selectedIndex, step);
                // A text page scrolls by one small-font line, and layout clamps the result; the
                // focus does not move.
                if ((flags & 0x100) != 0) {
                    offset += step * Diagnostics.fontHeight(2);
                    layout();
                } else if (next >= 0) {
                    selectedIndex = next;
                    focused = entry(selectedIndex);
                }
                break;
            }
            case -3:
            case '4':
            case -4:
            case '6':
                if (entry != null && entry.options != null) {
                    change(entry, key == -3 || key == '4' ? -1 : 1);
                }
                break;
            case -5:
            case '5':
            case -6:
                // Runs the focused entry, or the left command when nothing is focused.
                run(entry != null ? entry : leftCommand);
                break;
            case -7:
                run(rightCommand);
                break;
        }
    }

    // an option entry steps through its choices and tells the listener
    private void change(DialogEntry entry, int step) {
        // Adding the length keeps the value non-negative: with 3 options, index 0 and step -1 give
        // 2.
        entry.selectedIndex = (entry.selectedIndex + step + entry.options.length) % entry.options.length;
        if (listener != null) {
            listener.onItemSelected(entry, this);
        }
    }

    private void run(DialogEntry entry) {
        if (entry == null) {
            return;
        }
        // Firing an option entry only advances its choice.
        if (entry.options != null) {
            change(entry, 1);
            return;
        }
        if (listener != null) {
            listener.onItemSelected(entry, this);
        }
        // The listener is told before the screen switches.
        if (entry.kind == 3 && entry.target != null) {
            canvas.setScreen((Menu) entry.target);
        }
    }

    public final void draw(Graphics g) {
        // Only the horizontal part of the anchor is kept; entries are always placed by their top.
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        if (titleId >= 0) {
            Diagnostics.drawText(0, MainCanvas.texts[titleId], centerX, top, h | Graphics.TOP);
        }
        // Clips entries at maxY so that scrolled content stays above that line.
        g.setClip(0, 0, MainCanvas.screenWidth, maxY);
        for (int i = 0; i < items.size(); i++) {
            DialogEntry entry = entry(i);
            int y = entry.top - offset;
            if (entry == focused) {
                // Moves the origin to the centre just below the focused entry, so the canvas draws
                // the frame relative to it; the next steps undo the move.
                g.translate(centerX, y + entry.getHeight());
                canvas.drawItemFrame(g, anchor, this, entry, true);
                g.translate(-centerX, -(y + entry.getHeight()));
            }
            if (entry.image != null) {
                g.drawImage(entry.image, centerX, y, h | Graphics.TOP);
            } else {
                String[] shown = entry.lines != null ? entry.lines : new String[] {entry.getText()};
                for (int j = 0; j < shown.length; j++) {
                    Diagnostics.drawText(entry.font(), shown[j], centerX, y, h | Graphics.TOP);
                    y += Diagnostics.fontHeight(entry.font());
                }
            }
        }
        // Restores the full clip so the soft key labels, 2 pixels in from the corners at the
        // menu's bottom, are not cut off.
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawCommand(g, leftCommand, 2, Graphics.LEFT);
        drawCommand(g, rightCommand, MainCanvas.screenWidth - 2, Graphics.RIGHT);
    }

    private void drawCommand(Graphics g, DialogEntry command, int x, int h) {
        if (command == null) {
            return;
        }
        if (command.image != null) {
            g.drawImage(command.image, x, height - 2, h | Graphics.BOTTOM);
        } else {
            Diagnostics.drawText(0, command.getText(), x, height - 2, h | Graphics.BOTTOM);
        }
    }
}
