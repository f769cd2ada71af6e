import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Draws the game's text in its three fonts: 0 menu entries and labels, 1 large figures, 2 small body text
public final class Diagnostics {
    public static Graphics graphics;
    static Font[] fonts;

    static {
        load(Diagnostics.class);
    }

    // (re)loads the fonts; MainCanvas calls it again once the language is known
    public static void load(Class owner) {
        fonts = new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)
        };
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }

    // light text with a dark shadow, readable on the menus' colours and on the darkened score page
    public static void drawText(int font, String text, int x, int y, int anchor) {
        graphics.setFont(fonts[font]);
        graphics.setColor(0x000000);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, anchor);
    }
}
