/*
 * Checks the game's data against its code. Each of the 3 scene types loads all 14 levels without
 * printing an error, and every text index written as a literal in the sources names a non-empty
 * text in both languages. Every dialog that the scripts show has its text, and a saved game reads
 * back as its slot summary.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

// The game's data: every level of every mode loads, and the texts hold what the code reads
public class DataTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu(false);
    }

    @Test
    public void everyLevelOfEveryModeLoads() {
        // System.out is captured during the loads so that any printed line with "ERROR" fails the
        // test; finally puts the console back even when an assertion stops the loop.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        GameWorld2.exitState = 0;
        try {
            System.setOut(new PrintStream(printed));
            for (byte type = 0; type < 3; type++) {
                for (int level = 0; level < 14; level++) {
                    GameWorld2.sceneType = type;
                    MainCanvas.levelIndex = level;
                    GameWorld2 game = new GameWorld2((GameScreen) Phone.canvas);
                    game.initGame();
                    assertTrue(GameWorld2.layers[0].width > 0 && GameWorld2.layers[1].width > 0);
                    // Each scene type keeps its main actor in a static field of its own, so the
                    // check reads the one that belongs to the type just loaded.
                    assertNotNull(type == 0 ? GameWorld.player : type == 1 ? SceneOne.mallet : GameLevel.hero);
                    game.stop();
                }
            }
        } finally {
            System.setOut(out);
        }
        assertFalse(printed.toString(), printed.toString().contains("ERROR"));
        assertEquals(14, GameWorld2.type1Ops.length);
    }

    @Test
    public void textsHoldEveryIndexTheCodeReads() throws Exception {
        StringBuffer code = new StringBuffer();
        // Only the files directly in src/main/java are read, joined into one string so that each
        // pattern runs over all the sources at once.
        for (File f : new File("src/main/java").listFiles()) {
            code.append(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
        }
        String[] patterns = {"texts\\[(\\d+)\\]", "new DialogEntry\\(\\d, (\\d+)", "add\\(\\d, (\\d+), null\\)", "array\\[\\d\\] = (\\d+)",
            "array2\\[i\\] = (\\d+)", "new Menu\\([^;]*, \\d+, (\\d+)\\)"};
        for (int language = 0; language < 2; language++) {
            MainCanvas.languageIndex = (byte) language;
            MainCanvas.loadTexts();
            for (String pattern : patterns) {
                Matcher m = Pattern.compile(pattern).matcher(code);
                while (m.find()) {
                    // An index past the end of texts throws and so fails the test as well;
                    // m.group() puts the offending match in the failure message.
                    String text = MainCanvas.texts[Integer.parseInt(m.group(1))];
                    assertTrue(m.group(), text != null && text.length() > 0);
                }
            }
            GameScreen screen = (GameScreen) Phone.canvas;
            assertEquals(4, GameScreen.labels.length);
            assertEquals(17, screen.messages.length);
            // the dialogs that the scripts show
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/s"));
            // The resource starts with a script count; each script is a byte length followed by
            // length / 2 shorts.
            for (int s = in.readShort(); s > 0; s--) {
                short[] script = new short[in.readShort() / 2];
                for (int i = 0; i < script.length; i++) {
                    script[i] = in.readShort();
                }
                // Entries are read as triples from index 2; where a triple starts with 57, its
                // third value indexes extraStrings, which must then be non-empty.
                for (int i = 2; i < script.length; i += 3) {
                    if (script[i] == 57) {
                        assertTrue(screen.extraStrings[script[i + 2]].length() > 0);
                    }
                }
            }
        }
        // Language 0 is loaded again so that later tests see the texts they expect.
        MainCanvas.languageIndex = 0;
        MainCanvas.loadTexts();
    }

    @Test
    public void savedProgressReadsBackAsTheSlotsSummary() throws Exception {
        MainCanvas.levelIndex = 3;
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        GameWorld2.saveProgress(new DataOutputStream(saved));
        String[] summary = new String[2];
        // The save goes round through memory streams, and only the first summary line is checked.
        GameWorld2.readSaveInfo(new DataInputStream(new ByteArrayInputStream(saved.toByteArray())), summary);
        assertEquals("level:3", summary[0]);
    }
}
