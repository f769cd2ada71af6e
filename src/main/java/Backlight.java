import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's music: tune 0 in the menus, 1 in a level, 2 and 3 the jingles of a level's two ending events.
// A tune plays only while the sound switch (MainCanvas flag 3) is on, and a new tune stops the one before.
public final class Backlight {
    // a tune is playing
    public static boolean held;
    public static int tune = -1;
    private static byte[][] tunes;
    private static Player player;

    // the tunes are MIDI files, each a short length and then its bytes
    public static void load(DataInputStream in) throws IOException {
        tunes = new byte[in.readByte()][];
        for (int i = 0; i < tunes.length; i++) {
            tunes[i] = new byte[in.readShort()];
            in.readFully(tunes[i]);
        }
    }

    public static void play(int n) {
        // With sound off the call does nothing, and a tune already playing is not stopped.
        if (MainCanvas.getFlag(3) == 0) {
            return;
        }
        stop();
        tune = n;
        held = true;
        // A bad tune number or unloaded tunes also end in the catch, leaving tune and held set.
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(tunes[n]), "audio/midi");
            // Tunes 0 and 1 loop without end (-1); the jingles play once.
            player.setLoopCount(n < 2 ? -1 : 1);
            player.start();
        } catch (Exception e) {
            // no sound device: the game goes on silent
        }
    }

    public static void stop() {
        held = false;
        tune = -1;
        if (player != null) {
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }
}
