import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// The MIDlet that the phone starts: it sets the game's canvas going and keeps the images the game draws by index
public class GMIDlet extends MIDlet {
    public static GMIDlet instance;
    public static Graphics graphics;
    public static Image[] images;
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            instance = this;
            screen = new GameScreen(this);
            screen.startLoop();
        }
    }

    protected void pauseApp() {
        // the canvas pauses the game itself when it is hidden (MainCanvas.hideNotify)
    }

    public void destroyApp(boolean unconditional) {
        // ends the canvas loop, which releases the sound and tells the phone that the MIDlet is gone
        screen.runPhase = -1;
    }

    public static void initImages(byte count) {
        images = new Image[count];
    }

    // an image record is a short length and then PNG bytes; the image is stored at index when it is not negative
    public static Image loadImage(DataInputStream in, int index) throws IOException {
        byte[] data = new byte[in.readShort()];
        in.readFully(data);
        Image image = Image.createImage(data, 0, data.length);
        if (index >= 0) {
            images[index] = image;
        }
        return image;
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }
}
