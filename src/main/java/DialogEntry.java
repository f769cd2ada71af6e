import javax.microedition.lcdui.Image;

// One entry of a Menu: a text (by id or given), a list of options, an image, or a soft key command.
// Kinds: 0 selectable, 1 and 2 text, 3 command that goes to its target menu, 4 image, 8 two-line save summary.
public class DialogEntry {
    public int kind;
    public int textId = -1;
    public String text;
    public String[] lines;
    public int[] options;
    public Image image;
    public Object target;
    public int action;
    public int selectedIndex;
    // y of the entry in its menu, set by Menu.layout
    public int top;
    // space below the entry
    public int spacing = 4;
    public int alignment;
    // soft key: 10 left, 11 and 12 right
    public int slot;

    public DialogEntry(int kind, int textId) {
        this.kind = kind;
        this.textId = textId;
    }

    public DialogEntry(int kind, int textId, Object target) {
        this(kind, textId);
        this.target = target;
    }

    public DialogEntry(int kind, int textId, String text) {
        this(kind, textId);
        this.text = text;
    }

    public DialogEntry(int kind, int[] options, Image image) {
        this.kind = kind;
        this.options = options;
        this.image = image;
    }

    public final boolean isSelectable() {
        return kind == 0 || kind == 8;
    }

    // the line shown for a text or an option entry
    public final String getText() {
        if (options != null) {
            return "< " + MainCanvas.texts[options[selectedIndex]] + " >";
        }
        if (text != null) {
            return text;
        }
        return textId >= 0 ? MainCanvas.texts[textId] : "";
    }

    public final int font() {
        return kind == 0 || kind == 1 ? kind : 2;
    }

    public final int getWidth() {
        if (image != null) {
            return image.getWidth();
        }
        int width = 0;
        String[] shown = lines != null ? lines : new String[] {getText()};
        for (int i = 0; i < shown.length; i++) {
            width = Math.max(width, Diagnostics.fonts[font()].stringWidth(shown[i]));
        }
        return width;
    }

    public final int getHeight() {
        if (image != null) {
            return image.getHeight();
        }
        return (lines != null ? lines.length : 1) * Diagnostics.fontHeight(font());
    }
}
