import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Runs the game as the phone does, inside the test's JVM: MicroEmulator's headless host starts GMIDlet from the
// classes on the class path, keys go in through the canvas and the game's own state is read back.
final class Phone {
    static MainCanvas canvas;

    static void start() {
        // Started once per JVM; every test class after the first reuses the running game.
        if (canvas != null) {
            return;
        }
        // Records are kept in memory only, so no saved state carries over between runs.
        // target/game.jad must already be built. With the system class loader, the statics the
        // tests read are the ones the game runs on.
        Headless.main(new String[] {"--rms", "memory", "--propertiesjad", "target/game.jad", "--appclassloader", "system", "GMIDlet"});
        await("the first menu", () -> MainCanvas.instance != null && MainCanvas.instance.currentScreen != null);
        canvas = MainCanvas.instance;
    }

    // answers the language menu (English) and the sound prompt
    static void toMainMenu(boolean sound) {
        start();
        // Flag 0x10000 marks the language menu; fire takes the focused entry, English.
        if ((screen().flags & 0x10000) != 0) {
            key(-5);
            await("the sound prompt", () -> screen().leftCommand != null && screen().leftCommand.action == 61);
        }
        // The left soft key -6 answers yes, the right one -7 answers no.
        key(sound ? -6 : -7);
        await("the main menu", () -> screen() == canvas.mainMenu);
    }

    static void key(int... codes) {
        for (int code : codes) {
            canvas.keyPressed(code);
            // The pauses let the game loop see the press and the release as separate events.
            sleep(150);
            canvas.keyReleased(code);
            sleep(250);
        }
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            key(keys.charAt(i));
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void await(String what, BooleanSupplier condition) {
        // 90 seconds at most, checked every 50 ms.
        long end = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            sleep(50);
        }
    }

    static Menu screen() {
        return canvas.currentScreen;
    }

    static String focusedText() {
        DialogEntry entry = screen().entry(screen().selectedIndex);
        return entry == null ? null : entry.getText();
    }

    // moves the focus down to the entry showing text and selects it
    static void choose(String text) {
        // At most one down press per entry. If the text still has no focus, the test fails instead
        // of pressing fire on the wrong entry.
        for (int i = 0; i < screen().items.size() && !text.equals(focusedText()); i++) {
            key(-2);
        }
        if (!text.equals(focusedText())) {
            fail("no entry " + text + " on the screen");
        }
        key(-5);
    }

    static Object field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            // Reads static fields only.
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // from the loading page: in the story waits for the Start command that GameWorld2.initGame puts there and presses
    // it; a level chosen in Level select starts by itself
    static void startScene() {
        if (GameWorld2.exitState == 1) {
            await("the Start command", () -> screen() != null && screen().leftCommand != null && screen().leftCommand.action == 58);
            key(-6);
        }
        await("the scene", () -> canvas.state == 1);
    }

    // the right soft key pauses a scene; in the pause menu fire on Back to game resumes it
    static void pause() {
        key(-7);
        await("the pause menu", () -> screen() == canvas.pauseMenu);
    }

    static void resume() {
        key(-5);
        await("the scene", () -> canvas.state == 1);
    }

    // presses Next through the story's pages up to the loading page
    static void nextPages() {
        // At most 20 pages. It stops at the Start command, 58, or once a scene is running.
        for (int i = 0; i < 20 && screen().leftCommand != null && screen().leftCommand.action != 58 && canvas.state != 1; i++) {
            key(-6);
        }
    }

    // presses 5 until no script's dialog has shown for a while
    static void dismissDialogs() {
        // quiet counts checks 100 ms apart with no dialog showing. After a press it restarts from
        // 0, so about 400 ms of quiet ends the loop. It also ends once the game is gone.
        for (int quiet = 0; quiet < 4 && GameWorld2.current != null; quiet++) {
            if (GameWorld2.current != null && GameWorld2.current.dialogLines != null) {
                key('5');
                quiet = -1;
            } else {
                sleep(100);
            }
        }
    }

    static boolean settled() {
        return !(Boolean) field(GameWorld.class, "isMoving") && !(Boolean) field(GameWorld.class, "isFalling") && !GameWorld2.playerBusy
            && GameWorld.player.active;
    }

    static int column() {
        // posX keeps 10 fraction bits. For example, 40960 is 40 pixels, column 2 with 16-pixel
        // cells.
        return ((Integer) field(GameWorld.class, "posX") >> 10) / Layer.cellSize;
    }

    // one jump in scene 0, then waits for the player to stand again
    static void jump(char key) {
        await("the player to stand", () -> settled() || GameWorld2.levelOver);
        dismissDialogs();
        key(key);
        // Gives the jump time to start, since settled() holds until it does.
        sleep(300);
        await("the jump to end", () -> settled() || GameWorld2.levelOver);
        dismissDialogs();
    }

    // scene 0's course from the start to the exit, past the gems, flags, checkpoint, moving platform, teleporter and launcher
    static void playScene0() {
        await("the player", () -> GameWorld.player != null);
        sleep(500);
        dismissDialogs();
        for (char move : "66636696666".toCharArray()) {
            int from = column();
            jump(move);
            // the falling blocks over columns 22 and 50 send a player they hit mid-jump a cell back
            // (GameWorld.checkActorHits): the rest of the jump is taken again, 4 columns with 6 or 3 with 3
            for (int tries = 0; tries < 5 && column() - from < 3; tries++) {
                jump(from + 4 - column() == 3 ? '3' : '6');
            }
        }
        // the launcher's platform crumbles a second after the landing
        await("the landing on the launcher's platform", () -> column() == 56 && settled());
        key('6');
        await("the level's end", () -> GameWorld2.levelOver);
    }

    // scene 1: presses the key of a standing target until the level is over
    static void playScene1() {
        long end = System.currentTimeMillis() + 90000;
        while (!GameWorld2.levelOver && System.currentTimeMillis() < end) {
            dismissDialogs();
            for (int t = 0; t < 8; t++) {
                int cell = SceneOne.targets[t];
                if (cell >= 0) {
                    key(keyOf(cell));
                    break;
                }
            }
            sleep(100);
        }
    }

    static int keyOf(int cell) {
        // Keys 1 to 9 form a 3 by 3 grid, and a smaller scene is centred on it. For example, with
        // 2 rows and 2 columns, cell 3 is on row 1, column 1, which is key 5.
        return '1' + (cell / SceneOne.sceneCols + (3 - SceneOne.sceneRows) / 2) * 3 + cell % SceneOne.sceneCols + (3 - SceneOne.sceneCols) / 2;
    }
}
